/*
 * Decides on every resume between the sign-in form and the order list by whether fe_firm_table
 * holds a row, so signing in and signing out both end by calling showFirm again rather than
 * switching views themselves. The sign-in path runs login, then the MySyncHTML_LOGIN reply, which
 * stores the account and re-enters showFirm. The list path posts the stored real_id and lets
 * MySyncHTML_ORDERS build a fresh adapter from the reply. The DB handle opened in onCreate serves
 * all these steps until onDestroy closes it. The adapter and user fields carry the latest list and
 * device name to the row-tap handler.
 */
package kz.zenlezo.foodexpressmanager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * The start. Without an account in fe_firm_table it shows the sign-in form and posts email and
 * password to login.php, whose reply is the firm's real_id ("0" when refused); with an account it
 * lists the firm's orders from orders.php and keeps MY_SERVICE running. Its menu signs out and
 * switches the new-order notifications' sound.
 */
public class MAINACTIVITY_ADMIN extends AppCompatActivity {
    private static final String TAG = "MAINACTIVITY_ADMINlog";
    /**
     * Opened in onCreate and closed in onDestroy; showFirm, the login reply and sign-out all use
     * this one handle.
     */
    private DB db;
    private ListView lv;
    private View login_ll;
    /**
     * Null until the first orders reply arrives; the row-tap handler reads its items from here.
     */
    private MAIN_LIST_ADAPTER_ADMIN adapter;
    /**
     * email, password and namedevice keep the form's values from login until MySyncHTML_LOGIN
     * stores them, because the reply arrives later on another callback.
     */
    private String email;
    private String password;
    private String namedevice;
    /**
     * Device name of the stored account, passed to the order screen as the "user" extra.
     */
    private String user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_admin);
        lv = findViewById(R.id.mainlv);
        login_ll = findViewById(R.id.login_ll);
        db = new DB(this);
        db.open();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MAINACTIVITY_ADMIN.this, ORDER_MORE_ADMIN.class);
                // The extra is that row's attribute map as parsed from orders.php.
                intent.putExtra("map", adapter.getItem(position));
                intent.putExtra("user", user);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume means that returning from an order screen shows the changed
        // statuses.
        showFirm();
    }

    /**
     * Shows the sign-in form, or the stored account's orders, which are loaded anew each time.
     */
    private void showFirm() {
        Cursor cursor = db.getFullData(DB.FE_FIRM_TABLE);
        // moveToFirst is false for an empty table, meaning no account, so only the form is shown.
        boolean registered = cursor.moveToFirst();
        login_ll.setVisibility(registered ? View.GONE : View.VISIBLE);
        lv.setVisibility(registered ? View.VISIBLE : View.GONE);
        if (registered) {
            user = cursor.getString(cursor.getColumnIndex(DB.FE_FIRM_USER));
            RequestParams params = new RequestParams();
            // The stored real_id is sent under the same name that the table's column has.
            params.put(DB.FE_FIRM_REAL_ID, cursor.getString(cursor.getColumnIndex(DB.FE_FIRM_REAL_ID)));
            LOOPJ_HTTP_CLIENT.post("orders.php", params, new MySyncHTML_ORDERS());
            // This runs on every resume; if the service is already running, Android only delivers
            // another start command to it.
            startService(new Intent(this, MY_SERVICE.class));
        }
        cursor.close();
    }

    public void login(View view) {
        email = ((EditText) findViewById(R.id.email)).getText().toString().trim();
        // Unlike the email and the device name, the password is not trimmed, so leading and
        // trailing spaces are sent.
        password = ((EditText) findViewById(R.id.password)).getText().toString();
        namedevice = ((EditText) findViewById(R.id.namedevice)).getText().toString().trim();
        RequestParams params = new RequestParams();
        params.put(DB.USER_EMAIL, email);
        params.put(DB.FE_FIRM_PASSWORD, password);
        LOOPJ_HTTP_CLIENT.post("login.php", params, new MySyncHTML_LOGIN());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_admin, menu);
        // With no saved value, the sound counts as on.
        menu.findItem(R.id.push_sound).setChecked(getSharedPreferences(DB.SETTING, Context.MODE_PRIVATE)
                .getBoolean(DB.PUSH_SOUND, true));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.push_sound:
                // The item's state is flipped first and the new state is then saved, so the menu
                // and the preference agree.
                item.setChecked(!item.isChecked());
                SharedPreferences.Editor editor = getSharedPreferences(DB.SETTING, Context.MODE_PRIVATE).edit();
                editor.putBoolean(DB.PUSH_SOUND, item.isChecked()).apply();
                return true;
            case R.id.exite:
                db.exit();
                stopService(new Intent(this, MY_SERVICE.class));
                // showFirm reads the table again and shows the form once no account row is left.
                showFirm();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        db.close();
        super.onDestroy();
    }

    class MySyncHTML_LOGIN extends AsyncHttpResponseHandler {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // Only digits are kept, so a reply of 42 followed by a newline gives "42"; an empty
            // result or "0" means the sign-in was refused.
            String real_id = FUNCTION.stripNonDigits(FUNCTION.getStringResponce(responseBody));
            if (real_id.isEmpty() || real_id.compareTo("0") == 0) {
                TOAST.TOAST(MAINACTIVITY_ADMIN.this, "Неверный email или пароль");
            } else {
                db.register(email, password, namedevice, real_id);
                showFirm();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            Log.d(TAG, "onFailure() called with: statusCode = [" + statusCode + "], error = [" + error + "]");
            // loopj calls this on a non-2xx status or a connection error; the toast says 404
            // whatever the status was.
            TOAST.TOAST(MAINACTIVITY_ADMIN.this, "404, попробуйте еще раз");
        }
    }

    /**
     * Each "data" element of the reply is one order, its attributes the row's keys.
     */
    class MySyncHTML_ORDERS extends AsyncHttpResponseHandler {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // For a reply <orders><data _id="103"/></orders>, the list holds one map {_id=103}.
            ArrayList<HashMap<String, String>> orders = new ArrayList<>();
            try {
                XmlPullParser xpp = PREPARE_XPP.prepareXpp(FUNCTION.getStringResponce(responseBody));
                for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
                    // Only the attributes of data elements are read; their text and all other
                    // elements are ignored.
                    if (event == XmlPullParser.START_TAG && xpp.getName().compareTo("data") == 0) {
                        HashMap<String, String> order = new HashMap<>();
                        for (int i = 0; i < xpp.getAttributeCount(); i++) {
                            order.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
                        }
                        orders.add(order);
                    }
                }
            } catch (Exception e) {
                // On a parse error, the orders read up to that point are still shown.
                Log.e(TAG, "onSuccess: " + e);
            }
            // Every reply replaces the old adapter with a new one, even when the list is empty.
            adapter = new MAIN_LIST_ADAPTER_ADMIN(MAINACTIVITY_ADMIN.this, orders);
            lv.setAdapter(adapter);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            Log.d(TAG, "onFailure() called with: statusCode = [" + statusCode + "], error = [" + error + "]");
            TOAST.TOAST(MAINACTIVITY_ADMIN.this, "404, попробуйте еще раз");
        }
    }
}
