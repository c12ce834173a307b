/*
 * Polls a web endpoint every seven seconds for the newest order number and raises a sounding
 * notification when it is higher than the number stored locally. onCreate opens the DB and builds
 * the firm-specific URL. onStartCommand schedules the timer task once, and each tick reopens the
 * DB, runs checkForNewOrder and closes it again. checkForNewOrder reads the stored id, calls
 * isConnected and getUpdateData, compares the two values, calls sendNotif and writes the new id
 * back. The timer thread and the lifecycle callbacks share the db field, and onDestroy cancels the
 * timer before closing it.
 */
package kz.zenlezo.foodexpressmanager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParserException;

public class MY_SERVICE extends Service {
    private Map mapVersion;
    private Cursor cursor;
    /**
     * Keeps the last fetched body between ticks, so a tick that fetches nothing (offline or
     * failed) compares the earlier value again.
     */
    private String lastIdFromServer;
    private int lastIdFromServerInt;
    TimerTask tTask; //задача с расписнием
    /**
     * Set on the first onStartCommand so that later start requests do not schedule a second task
     * on the same timer.
     */
    private boolean mRunning;
    Timer timer;
    DB db;
    NotificationManager nm;
    private static final String URL_UPDATE_BASE = "http://fe.foodorders.example/order_push/";
    /**
     * Static, so the firm-specific URL built in onCreate is what getUpdateData reads on every
     * tick.
     */
    private static String URL_UPDATE = URL_UPDATE_BASE;
    private int fe_firm_real_id;
    public static final String TAG = "MY_SERVICElog";



    @Override
    public void onCreate() {

        Log.d(TAG, "onCreate");
        super.onCreate();
        nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        timer = new Timer();
        db = new DB(getApplicationContext());

        mRunning=false;

        // If the DB cannot be opened, onCreate returns here, and URL_UPDATE keeps the bare base
        // address.
        try {
            db.open();
        } catch (SQLiteException e) {
            e.printStackTrace();
            return;
        }

        final Cursor firmCursor = db.getFullData("fe_firm_table");

        // With an empty firm table the URL also stays at the base address; only the first row is
        // used.
        if (firmCursor.getCount() > 0) {

            firmCursor.moveToFirst();

            fe_firm_real_id = firmCursor.getInt(firmCursor.getColumnIndex("real_id"));
            // For example, real_id 42 gives the base address followed by "42/order_push.html".
            URL_UPDATE = URL_UPDATE_BASE + fe_firm_real_id + "/order_push.html";
        }
        firmCursor.close();

    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, "onStartCommand() returned: " + "onStartCommand");
        if(!mRunning){
           mRunning=true;

            // On the first start tTask is still null; this cancels any task left from an earlier
            // run before it is replaced.
            if(tTask != null){
                tTask.cancel();
            }

            tTask = new TimerTask() {

                        @Override
                        public void run() {
                            Log.d(TAG, "TimerTask()run()");
                            try {
                                db.open();
                            } catch (SQLiteException e) {
                                e.printStackTrace();
                                return;
                            }
                            checkForNewOrder();
                            db.close();
                        }
                    };



            timer.schedule(tTask, 1000, 7000); // старт 1секунда, период 7 секунд

        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again.
        return START_STICKY;
    }

    private void checkForNewOrder() {
        Log.d(TAG, "checkForNewOrder onStartCommand");

        // Assumes the table returned here has at least one row, since moveToFirst's result is not
        // checked.
        cursor = db.getLastIdFromDB();
        cursor.moveToFirst();
        int lastIdFromDB = cursor.getInt(cursor.getColumnIndex("order_last_id"));
        cursor.close();

        try {
            if (isConnected(this)) {
                Log.d(TAG, "checkForNewOrder() returned: " + "isConnected");
                lastIdFromServer = getUpdateData();

            }else {
                Log.d(TAG, "checkForNewOrder() returned: " + "!isConnected");
            }
        }
        catch (IOException e) {
            Log.d(TAG, "checkForNewOrder() returned:Exception " + e);
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            Log.d(TAG, "checkForNewOrder() returned: " + e);
        }

        if (lastIdFromServer != null) {
            // The body must be an integer, blanks around it aside; anything else skips this tick
            // and the timer goes on polling.
            try {
                lastIdFromServerInt = Integer.parseInt(lastIdFromServer.trim());
            } catch (NumberFormatException e) {
                Log.d(TAG, "checkForNewOrder() returned: " + e);
                return;
            }
            Log.d(TAG, "checkForNewOrder() returned: " + lastIdFromServerInt + lastIdFromDB);
            // For example, if the server returns "105" and the DB holds 103, the order is new: the
            // user may be notified and 105 is stored. A server value of 103 or lower does nothing.
            if (lastIdFromServerInt > lastIdFromDB){
                // MODE_MULTI_PROCESS makes the preferences reload from disk, so a setting changed
                // in another process is seen. A missing key counts as sound on.
                SharedPreferences sp = getApplicationContext().getSharedPreferences("setting", Context.MODE_MULTI_PROCESS);
                boolean pushSound = sp.getBoolean("push_sound", true);
                Log.d(TAG, "sendNotif() returned: " + pushSound);
                if (pushSound) {
                    sendNotif(lastIdFromServerInt);
                }
                // запоминаем последний полученный номер заказа
                ContentValues cv = new ContentValues();
                cv.put("order_last_id", lastIdFromServerInt);
                // The id is stored even when sound is off, so a later tick with the same server
                // value does not notify again.
                db.update(cv);
            }
        }
    }

    void sendNotif(int id) {

       final Notification.Builder builder = new Notification.Builder(this);
        Intent intent = new Intent("kz.zenlezo.foodexpressmanager.MAIN_ACTIVITY");

        // Taps open the activity registered for this action string.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent,
                Intent.FLAG_ACTIVITY_NEW_TASK);

        builder.setSmallIcon(R.mipmap.ic_launcher)
               .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
               .setTicker("НОВЫЙ ЗАКАЗ №" + id)
               .setAutoCancel(true)
               .setContentTitle("foodEXPRESS")
               .setContentText("НОВЫЙ ЗАКАЗ №" + id)
               .setContentIntent(pIntent);

        // The pattern alternates off and on times in milliseconds, starting with a one-second
        // delay.
        builder.setVibrate(new long[] { 1000, 1000, 1000, 1000, 1000 });
        // Blinks magenta LEDs, 800 ms on and 500 ms off.
        builder.setLights(0xffff00ff, 800, 500);

        Notification notification;
        // build() exists only from API 16, so API 15 uses the older getNotification().
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            notification = builder.getNotification();
        } else {
            notification = builder.build();
        }
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // FLAG_INSISTENT repeats the sound until the notification is cancelled or opened.
        notification.flags |= Notification.FLAG_INSISTENT;

        Uri soundUri = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.alert);
        notification.sound = soundUri;
        // The fixed id 1 makes each new order replace the previous notification instead of adding
        // another.
        nm.notify(1, notification);
    }

    @Override
    public IBinder onBind (Intent  arg0){

        return null;
    }


    private String getUpdateData() throws IOException, XmlPullParserException {
        String  line_food="";
        Log.d(TAG, "getUpdateData() returned: " + MY_SERVICE.URL_UPDATE);

        URL url_food = new URL(MY_SERVICE.URL_UPDATE);
        Log.d(TAG, "getUpadate() returned: " + "get  HttpURLConnection urlConnection_food");
        HttpURLConnection urlConnection_food = (HttpURLConnection) url_food.openConnection();
        Log.d(TAG, "getUpadate() returned: " + "get   urlConnection_food.setRequestMethod(\"GET\");");
        urlConnection_food.setRequestMethod("GET");
        Log.d(TAG, "getUpadate() returned: " + "get   urlConnection_food.connect()");
        urlConnection_food.connect();
        Log.d(TAG, "getUpadate() returned: " + "get  urlConnection_food.getInputStream()");
        // For HTTP error statuses, getInputStream throws an IOException, which checkForNewOrder
        // logs.
        InputStream inputStream_food =    urlConnection_food.getInputStream();
        Log.d(TAG, "getUpadate() returned: " + "get ufferedReader");
        StringBuffer buffer_food = new StringBuffer();
        BufferedReader reader_food = new BufferedReader(new InputStreamReader(inputStream_food));
        Log.d(TAG, "getUpadate() returned: " + "get  while ((line_food = reader_food.readLine()) != null)");

        // Lines are joined without separators, so a body of "12\n" becomes "12" before it is
        // parsed.
        while ((line_food = reader_food.readLine()) != null) {
            buffer_food.append(line_food);
        }
        reader_food.close();
        urlConnection_food.disconnect();
        return buffer_food.toString();
    }

    @Override
    public void onDestroy() {
        // Cancelling stops further ticks before the DB is closed.
        this.timer.cancel();
        this.db.close();
        super.onDestroy();
    }


    /**
     * Checking needs both an active network and a real request to the host, so a network without
     * internet access still counts as disconnected.
     */
    public static boolean isConnected(Context context) {

        boolean connected = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork != null && activeNetwork.isConnected()) {
            try {
                URL url = new URL("http://foodorders.example/");
                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                urlc.setRequestProperty("User-Agent", "test");
                urlc.setRequestProperty("Connection", "close");
                // Sets only the connect timeout; each polling tick waits at most 5 seconds to
                // connect here.
                urlc.setConnectTimeout(5000);
                urlc.connect();

                // Only status 200 counts as connected; redirects or errors give false, and so does
                // any IOException below.
                if (urlc.getResponseCode() == 200) {
                    connected = true;
                }
                urlc.disconnect();
            } catch (IOException e) {
                Log.i("warning", "Error checking internet connection", e);
            }
        }
        return connected;
    }
}
