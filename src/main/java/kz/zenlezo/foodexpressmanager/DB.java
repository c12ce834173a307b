/*
 * Wraps one SQLite file, femanager.db, opened through the inner DBHelper, and holds string
 * constants that serve as table names, column names and map keys. Callers must call open before
 * any query method, because mDB is assigned only there, and should call close when done.
 * fe_order_id stores a firm id and a last order id per row, fe_firm_table stores registered
 * account rows, and temp_order stores order ids added by temp_insert so that hasTempOrder can look
 * them up. DBHelper creates all three tables in a new file and adds temp_order when an older file
 * is upgraded.
 */
package kz.zenlezo.foodexpressmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;

public class DB {

    public static final String URL_BASE = "http://manager.example/";
    public static final String ORDER_STATUS_NEW = "0";
    public static final String ORDER_STATUS_PROCESSING = "1";
    public static final String ORDER_STATUS_DELIVERED = "2";
    public static final String ORDER_STATUS_CANCEL = "3";
    public static final String ORDER_STATUS_TEST = "4";
    public static final String USER_PHONE = "user_phone";
    public static final String USER_EMAIL = "email";
    /**
     * OREDER_ID and ORDER_ID hold different strings, so they work as two separate keys and must
     * not be swapped.
     */
    public static final String OREDER_ID = "oreder_id";
    public static final String ORDER_ID = "order_id";
    public static final String VERSIONCODE = "versionCode";
    public static final String PUSH_SOUND = "push_sound";
    public static final String SETTING = "setting";
    public static final String USER_BONUS = "user_bonus";
    public static final String USER_BONUS_SPEND = "user_bonus_spend";
    public static final String USER_BONUS_JOURNAL = "user_bonus_journal";
    public static final String FE_ORDER_ID_TABLE = "fe_order_id";
    public static final String FE_FIRM_TABLE = "fe_firm_table";
    /**
     * FE_ORDER_ID_COLUMN_ID, FE_FIRM_ID, TEMP_ID and AKMART_CART_ORDER_ID all equal "_id", so they
     * name the same column text in SQL.
     */
    public static final String FE_ORDER_ID_COLUMN_ID = "_id";
    public static final String FE_ORDER_ID_COLUMN_FIRM_ID = "firm_id";
    public static final String FE_ORDER_ID_COLUMN_LAST_ID = "order_last_id";
    public static final String FE_FIRM_ID = "_id";
    public static final String FE_FIRM_NAME = "name";
    public static final String FE_FIRM_USER = "user";
    public static final String FE_FIRM_MAIL = "mail";
    public static final String FE_FIRM_REAL_ID = "real_id";
    public static final String FE_FIRM_PAR_ID = "parent_id";
    public static final String FE_FIRM_PASSWORD = "password";

    public static final String USER_BB = "BB";
    public static final String TEMP_TABLE = "temp_order";
    public static final String TEMP_ID = "_id";
    public static final String TEMP_ORDER_ID = "order_id";
    public static final String AKMART_CART_ORDER_FIRM_NAME = "firm_name";
    public static final String AKMART_CART_ORDER_USER_NAME = "user_name";
    public static final String AKMART_CART_ORDER_STATUS = "status";
    public static final String AKMART_CART_ORDER_VIEW = "view";
    public static final String AKMART_CART_CANCELLREASON = "cancellReason";
    public static final String AKMART_CART_COMMENT = "comment";
    public static final String AKMART_CART_ORDER_ORDER_HTML_MESSAGE = "order_html_message";
    public static final String AKMART_CART_ORDER_RING = "ring";
    public static final String AKMART_CART_ORDER_DATA = "data";
    public static final String DEBITCREDIT = "DebitCredit";
    public static final String BBBEFORE = "BBbefore";
    public static final String BBAFTER = "BBafter";
    public static final String AKMART_CART_ORDER_ID = "_id";
    public static final String AKMART_CART_ORDER_PARENT_ID = "parent_id";
    public static final String AKMART_CART_ORDER_USER = "user";

    private static final String TAG = "DBlog";
    private static final int MILLISEC = 1000 * 120;
    private static final String DB_NAME = "femanager.db";
    public DBHelper mDBHelper;
    private SQLiteDatabase mDB;
    /**
     * Passed to DBHelper; when an existing file has a lower stored version, SQLiteOpenHelper calls
     * onUpgrade.
     */
    private int DB_VERSION = 2;
    private final Context mCtx;
    private int fullupdate = 0;


    /**
     * _id is a plain integer primary key, so SQLite assigns the rowid when an insert leaves it
     * out, and update explicitly targets row 1.
     */
    private static final String FE_ORDER_ID_TABLE_CREATE =
            "create table " + FE_ORDER_ID_TABLE + "("
                    + FE_ORDER_ID_COLUMN_ID + " integer primary key  ,"
                    + FE_ORDER_ID_COLUMN_FIRM_ID + " integer,"
                    + FE_ORDER_ID_COLUMN_LAST_ID + " integer" +
                    ");";
    private static final String FE_FIRM_TABLE_CREATE =
            "create table " + FE_FIRM_TABLE + "("
                    + FE_FIRM_ID + " integer primary key ,"
                    + FE_FIRM_NAME + " text,"
                    + FE_FIRM_REAL_ID + " integer,"
                    + FE_FIRM_USER + " text,"
                    + FE_FIRM_MAIL + " text,"
                    + FE_FIRM_PASSWORD + " text);";

    /**
     * With autoincrement, SQLite never reuses a deleted _id for a new row.
     */
    private static final String TEMP_TABLE_CREATE =
            "create table " + TEMP_TABLE + "("
                    + TEMP_ID + " integer primary key autoincrement,"
                    + TEMP_ORDER_ID + " integer" +
                    ");";


    public DB(Context ctx) {
        mCtx = ctx;
    }

    /**
     * Builds a new helper on each call; getWritableDatabase creates or upgrades the file when
     * needed, which runs the DBHelper callbacks on first use.
     */
    public void open() {
        mDBHelper = new DBHelper(mCtx, DB_NAME, null, DB_VERSION);
        mDB = mDBHelper.getWritableDatabase();
    }

    public void close() {
        // Does nothing if open was never called; otherwise it closes the helper and its database.
        if (mDBHelper != null) mDBHelper.close();
    }

    /**
     * Returns every row of the named table, or null if the query throws (for example, on an
     * unknown table name), so callers must check for null and close the cursor.
     */
    public Cursor getFullData(String table) {
        Cursor cursor = null;
        try {
            cursor = mDB.query(
                    table, null, null, null, null, null, null);
        } catch (Exception e) {
            Log.d(TAG, "getFullData() returned: " + e);
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Same full-table read of fe_order_id, but with no catch, so query errors reach the caller.
     */
    public Cursor getLastIdFromDB() {
        return mDB.query(
                FE_ORDER_ID_TABLE, null, null, null, null, null, null);
    }

    /**
     * Writes cv only to the fe_order_id row whose _id is 1 and returns the count of changed rows;
     * it returns 0 and inserts nothing if that row is missing.
     */
    public int update(ContentValues cv) {
        return mDB.update(FE_ORDER_ID_TABLE, cv, FE_ORDER_ID_COLUMN_ID + "=?", new String[]{"1"});
    }

    /**
     * Every call inserts a new row with a SQLite-assigned _id; because of integer affinity, a
     * numeric real_id such as "42" is stored as the integer 42.
     */
    public void register(String email, String password, String deviceName, String real_id) {
        ContentValues cv = new ContentValues();
        cv.put(FE_FIRM_USER, deviceName);
        cv.put(FE_FIRM_MAIL, email);
        cv.put(FE_FIRM_PASSWORD, password);
        cv.put(FE_FIRM_REAL_ID, real_id);
        mDB.insert(FE_FIRM_TABLE, null, cv);
    }

    public void exit() {
        // Removes every row but keeps the table.
        mDB.delete(FE_FIRM_TABLE, null, null);
    }

    /**
     * order_id has no unique constraint, so inserting the same id twice stores two rows.
     */
    public void temp_insert(String id) {
        ContentValues cv = new ContentValues();
        cv.put(TEMP_ORDER_ID, id);
        mDB.insert(TEMP_TABLE, null, cv);

    }


    /**
     * Returns true when at least one temp_order row has order_id equal to idOrder.
     */
    public boolean hasTempOrder(String idOrder) {
        Cursor res = mDB.query(TEMP_TABLE, null, TEMP_ORDER_ID + "=?", new String[]{idOrder}, null, null, null);
        boolean found = res.getCount() > 0;
        res.close();
        return found;
    }

    public void delete(String table) {
        // Clears every row of whichever table name is passed in.
        mDB.delete(table, null, null);
    }

    private boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }


    public class DBHelper extends SQLiteOpenHelper {

        public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                        int version) {
            super(context, name, factory, version);
        }

        /**
         * Runs only when the database file does not exist yet, and creates all three tables.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            ContentValues firstRow = new ContentValues();

            db.execSQL(FE_ORDER_ID_TABLE_CREATE);
            db.execSQL(FE_FIRM_TABLE_CREATE);
            db.execSQL(TEMP_TABLE_CREATE);
            // Row 1 of fe_order_id, which update and MY_SERVICE rely on: no order seen yet.
            firstRow.put(FE_ORDER_ID_COLUMN_LAST_ID, 0);
            db.insert(FE_ORDER_ID_TABLE, null, firstRow);


        }

        /**
         * Runs when the stored version is below DB_VERSION; it only adds temp_order and leaves the
         * other tables and their rows untouched.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(TAG, "onUpgrade() called with: db = [" + db + "], oldVersion = [" + oldVersion + "], newVersion = [" + newVersion + "]");
            db.execSQL(TEMP_TABLE_CREATE);

        }
    }

}
