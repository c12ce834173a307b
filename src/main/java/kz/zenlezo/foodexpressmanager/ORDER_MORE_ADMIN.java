/*
 * Shows one order to an admin and sends status changes for it to the server. onCreate reads the
 * order fields from the serialized "map" extra, renders the order HTML in a WebView, and may post
 * a view mark to view.php. The confirm, deliver, cancel and test actions each create a blocking
 * progress dialog and set a toast text in shared fields, then post to status.php through
 * mySyncHTMLclient. That handler's callbacks dismiss the dialog, judge the reply with success()
 * and return to MAINACTIVITY_ADMIN. A menu item captures the screen and hands it to WhatsApp.
 */
package kz.zenlezo.foodexpressmanager;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ORDER_MORE_ADMIN extends AppCompatActivity {
    /**
     * Opened in onCreate and used later by postView and by the MySyncHTML_VIEW success callback.
     */
    private DB db;
    /**
     * Relative endpoint posted to by all four status actions; view marks go to view.php instead.
     */
    String URL = "status.php";
    /**
     * Replaced by each status action just before its request. MySyncHTML calls isShowing() on it
     * without a null check, so every post through mySyncHTMLclient must create it first, as all
     * four actions do.
     */
    private ProgressDialog progressDialog;
    /**
     * Order fields keyed by name; "_id" from this map is sent with every status request.
     */
    private HashMap<String, String> hashMap;
    private String htmlMess;
    private LinearLayout btn_ll;
    private String user_phone;
    private MySyncHTML mySyncHTMLclient;
    private String parentId;
    private String bonus;
    private String status;
    private String orderNumber;
    private String user_bonus_spend;
    private String firmName;
    private static final String TAG = "ORDER_MORE_ADMINlog";
    private String bonusJournal;
    private String idOrder;
    private String user;
    private MySyncHTML_VIEW mySyncHTMLclientView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_order_more_admin);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mySyncHTMLclientView = new MySyncHTML_VIEW();
        mySyncHTMLclient = new MySyncHTML();
        WebView wv = findViewById(R.id.wv);
        Intent intent = getIntent();

        // An unchecked cast: the extra under "map" must be a HashMap<String, String>. If it is
        // absent the map is null and the next line throws.
        hashMap = (HashMap<String, String>) intent.getSerializableExtra("map");
        orderNumber = hashMap.get("_id");
        status = hashMap.get("status");
        setTitle("Заказ №" + orderNumber);
        htmlMess = hashMap.get("order_html_message");
        user_phone = hashMap.get("user_phone");
        bonus = hashMap.get("user_bonus");
        user_bonus_spend = hashMap.get("user_bonus_spend");
        parentId = hashMap.get("parent_id");
        firmName = hashMap.get("firm_name");
        Log.d(TAG, "onCreate() returned: " + firmName);
        idOrder = hashMap.get("_id");
        bonusJournal = bonus;

        Log.d(TAG, "onCreate() returned: " + user_phone);
        Log.d(TAG, "onCreate() returned: " + bonus);
        Log.d(TAG, "onCreate() returned: " + parentId);
        wv.loadDataWithBaseURL(null, htmlMess, "text/html", "utf-8", null);
        TextView tv = findViewById(R.id.commenttv);
        btn_ll = findViewById(R.id.btn_ll);
        Button btn_test = findViewById(R.id.btn_test);
        tv.setText(hashMap.get("comment"));

        db = new DB(this);
        db.open();
        // The clear runs before postView below, which consults hasTempOrder(idOrder).
        db.delete("temp_order");
        Cursor cursor = db.getFullData("fe_firm_table");
        // Only the first row of fe_firm_table is read. With an empty table real_id keeps its
        // default 0, so the test button stays hidden and postView runs; with real_id 1 in the
        // first row the button is shown and no view mark is posted.
        if (cursor.getCount() > 0) {
            mySyncHTMLclient = new MySyncHTML();
            cursor.moveToFirst();
            real_id = cursor.getInt(cursor.getColumnIndex("real_id"));

            if (real_id == 1) {
                btn_test.setVisibility(View.VISIBLE);
            }
        }
        cursor.close();
        String view = hashMap.get("view");
        user = intent.getStringExtra("user");
        Log.d(TAG, "onCreate() returned: " + view);
        Log.d(TAG, "onCreate() returned: " + user);


        if (real_id != 1) {
            postView(view, user);
        }
    }

    /**
     * Rebuilt by each status action and passed to the same shared handler.
     */
    private RequestParams params;

    /**
     * Click handler: after the user confirms, it posts status ORDER_STATUS_PROCESSING for this
     * order; declining does nothing.
     */
    public void confirmation(View view) {
        FUNCTION.showDialog(this, R.string.confirm, new FUNCTION.AlertDialogFuncPos() {
            @Override
            public void PositiveButton() {
                progressDialog = new ProgressDialog(ORDER_MORE_ADMIN.this);
                progressDialog.setCanceledOnTouchOutside(false);
                // Not cancelable, so the screen stays blocked until a MySyncHTML callback
                // dismisses the dialog.
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Подождите, идет загрузка");
                progressDialog.show();
                // Must be set before the post, because MySyncHTML.onSuccess shows whatever
                // statusToast holds when the reply arrives.
                statusToast = "Заказ подтвержден";
                params = new RequestParams();
                params.put("_id", hashMap.get("_id"));
                params.put("status", DB.ORDER_STATUS_PROCESSING);
                LOOPJ_HTTP_CLIENT.post(URL, params, mySyncHTMLclient);
            }

            @Override
            public void NegativeButton() {

            }
        });

    }

    /**
     * Same flow as confirmation, but it sends ORDER_STATUS_DELIVERED with the STATUS_DELIVERY
     * toast.
     */
    public void delivery(View view) {
        FUNCTION.showDialog(this, R.string.confDelivery, new FUNCTION.AlertDialogFuncPos() {
            @Override
            public void PositiveButton() {
                progressDialog = new ProgressDialog(ORDER_MORE_ADMIN.this);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Подождите, идет загрузка");
                progressDialog.show();
                statusToast = STATUS_DELIVERY;
                params = new RequestParams();
                params.put("_id", hashMap.get("_id"));
                params.put("status", DB.ORDER_STATUS_DELIVERED);
                LOOPJ_HTTP_CLIENT.post(URL, params, mySyncHTMLclient);
            }

            @Override
            public void NegativeButton() {

            }
        });

    }

    /**
     * Opens COMMENT with only the order id; no status request is made here.
     */
    public void comment(View view) {
        Intent intent = new Intent(this, COMMENT.class);
        intent.putExtra("_id", hashMap.get("_id"));
        startActivity(intent);
    }

    public void showHistoryBonus(View view) {
        // An empty phone is treated as an unregistered customer, so no bonus history screen is
        // opened.
        if (user_phone.isEmpty()) {
            TOAST.TOAST(ORDER_MORE_ADMIN.this, "Пользователь не зарегистрирован");
        } else {
            Intent intent = new Intent(ORDER_MORE_ADMIN.this, GET_HISTRORY_USER_BONUS.class);
            intent.putExtra("user_phone", user_phone);
            intent.putExtra("parent_id", parentId);
            intent.putExtra("user", user);
            startActivity(intent);
        }

    }

    private String STATUS_DELIVERY = "Заказ доставлен";
    private String STATUS_CANCEL = "Заказ отменен";

    /**
     * Asks for a cancellation reason in a custom dialog and only posts once a non-blank reason is
     * entered.
     */
    public void cancel(View view) {
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog, null);
        final EditText acceptUserInput = dialogView.findViewById(R.id.comment_et);

        String title = "Действительно хотите отменить заказ?";

        // Any value other than exactly "0", for example "150", switches to the title that mentions
        // returning points.
        if (user_bonus_spend.compareTo("0") != 0)
            title = "Действительно хотите отменить заказ и вернуть баллы?";

        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(false)
                .setMessage(title)
                .setPositiveButton("ОТМЕНИТЬ ЗАКАЗ", null) //Set to null. We override the onclick
                .setNegativeButton("НАЗАД", null)
                .create();

        // The buttons exist only after the dialog is shown, so the listeners are attached here.
        // Replacing the positive button's listener keeps the dialog open on an empty reason, which
        // the default button handling would not do.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {

                Button buttonPositive = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                buttonPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Trimmed, so a reason of only spaces counts as empty.
                        String reason = acceptUserInput.getText().toString().trim();
                        if (TextUtils.isEmpty(reason)) {
                            TOAST.TOAST(ORDER_MORE_ADMIN.this, "Укажите причину отмены");
                        } else {
                            cancelWithReason(reason);
                            alertDialog.dismiss();
                        }

                    }
                });

                Button buttonNegative = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                buttonNegative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });

            }
        });

        alertDialog.show();
    }

    /**
     * Like the other status actions, but it also sends the reason in a "comment" parameter with a
     * fixed prefix.
     */
    private void cancelWithReason(String reason) {
        progressDialog = new ProgressDialog(ORDER_MORE_ADMIN.this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Подождите, идет загрузка");
        progressDialog.show();
        statusToast = STATUS_CANCEL;
        params = new RequestParams();
        params.put("_id", hashMap.get("_id"));
        params.put("comment", "причина отмены: " + reason);
        params.put("status", DB.ORDER_STATUS_CANCEL);
        LOOPJ_HTTP_CLIENT.post(URL, params, mySyncHTMLclient);
    }

    /**
     * Reachable only when real_id is 1, because only then is btn_test made visible. It posts
     * ORDER_STATUS_TEST.
     */
    public void test(View view) {
        FUNCTION.showDialog(this, R.string.test, new FUNCTION.AlertDialogFuncPos() {
            @Override
            public void PositiveButton() {
                progressDialog = new ProgressDialog(ORDER_MORE_ADMIN.this);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Подождите, идет загрузка");
                progressDialog.show();
                statusToast = "установка теста";
                params = new RequestParams();
                params.put("_id", hashMap.get("_id"));
                params.put("status", DB.ORDER_STATUS_TEST);
                LOOPJ_HTTP_CLIENT.post(URL, params, mySyncHTMLclient);
            }

            @Override
            public void NegativeButton() {

            }
        });

    }

    /**
     * Shared reply handler for every status.php post. On an HTTP success it checks the body; on a
     * successful result it shows statusToast and returns to MAINACTIVITY_ADMIN.
     */
    class MySyncHTML extends AsyncHttpResponseHandler {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            Log.d(TAG, "onSuccess() called with: statusCode = [" + statusCode + "], headers = [" + headers + "], responseBody = [" + responseBody + "]");
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            FUNCTION.getStringResponce(responseBody);
            if (success(responseBody)) {
                TOAST.TOAST(ORDER_MORE_ADMIN.this, statusToast);
                Intent intent = new Intent(ORDER_MORE_ADMIN.this, MAINACTIVITY_ADMIN.class);
                // CLEAR_TOP finishes the activities above an existing MAINACTIVITY_ADMIN, this
                // screen included, so the order list is shown again.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                // Here only the retry toast is shown, and this screen stays open.
                Intent intent = new Intent(ORDER_MORE_ADMIN.this, MAINACTIVITY_ADMIN.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                TOAST.TOAST(ORDER_MORE_ADMIN.this, "попробуйте еще раз");

            }

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            Log.d(TAG, "onFailure() called with: statusCode = [" + statusCode + "], headers = [" + headers + "], responseBody = [" + responseBody + "], error = [" + error + "]");
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // On any HTTP failure the app also returns to MAINACTIVITY_ADMIN, then shows a retry
            // toast.
            Intent intent = new Intent(ORDER_MORE_ADMIN.this, MAINACTIVITY_ADMIN.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            TOAST.TOAST(ORDER_MORE_ADMIN.this, "404, попробуйте еще раз");
        }

    }


    /**
     * Joins all lines of the body without separators, so a trailing newline does not affect the
     * result.
     */
    boolean success(byte[] responseBody) {
        InputStream is = new ByteArrayInputStream(responseBody);
        StringBuffer buffer_food;
        BufferedReader reader_food =
                new BufferedReader(new InputStreamReader(is));
        buffer_food = new StringBuffer();
        String line_food = null;
        try {
            while ((line_food = reader_food.readLine()) != null) {
                buffer_food.append(line_food);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "success() returned:1 " + buffer_food.toString());
        String digits = FUNCTION.stripNonDigits(buffer_food.toString());
        // Only a result equal to the string "1" counts as success; any other text, including an
        // empty string, gives false.
        return (digits.compareTo("1") == 0);
    }


    // the part after ':' in the href of the last link in the order html
    private String getPhone(String html) {
        Document doc = Jsoup.parse(html);
        Elements links = doc.getElementsByTag("a");
        String linkHref = "";
        for (Element link : links) {
            linkHref = link.attr("href");
        }
        // Only the first segment after the first colon is returned; for href "tel:123" the result
        // is "123". With no links the href stays empty, the split gives one element and [1]
        // throws, which takeScreenshot catches, so nothing is sent.
        String[] number = linkHref.split(":");
        return number[1];
    }


    /**
     * setPackage limits the share to that one app. If the app cannot take the intent, the
     * exception is caught and nothing else happens.
     */
    private void sendWhatsApp(File imagePath, String textMess) {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setPackage("com.whatsapp");

            sendIntent.putExtra(Intent.EXTRA_TEXT, textMess);
            sendIntent.putExtra(Intent.EXTRA_STREAM,
                    Uri.fromFile(imagePath));

            sendIntent.setType("image/*");
            startActivity(sendIntent);
        } catch (Exception e) {

        }
    }

    ////screenshot
    public void takeScreenshot() {
        // The capture file is named from this Date's toString() below.
        Date now = new Date();
        android.text.format.DateFormat.format("yyyy-MM-dd_hh:mm:ss", now);

        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int res = ActivityCompat.checkSelfPermission(this, permission);
        // requestPermissions only starts the system prompt and returns at once, so the capture
        // below runs in this same call whatever the answer.
        if (res != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, 123);


        }

        try {
            // image naming and path  to include sd card  appending name you choose for file
            String dirPath = Environment.getExternalStorageDirectory().toString() + "/feorder/";
            String filePath = Environment.getExternalStorageDirectory().toString() + "/feorder/" + now + ".jpg";

            // create bitmap screen capture
            View rootView = getWindow().getDecorView().getRootView();
            rootView.setDrawingCacheEnabled(true);
            // The copy is made while the drawing cache is enabled, because disabling it on the
            // next line releases the cached bitmap.
            Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
            rootView.setDrawingCacheEnabled(false);

            File dir = new File(dirPath);
            dir.mkdirs();

            File imageFile = new File(filePath);

            FileOutputStream outputStream = new FileOutputStream(imageFile);
            int quality = 100;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            outputStream.flush();
            outputStream.close();

            // The text passed to sendWhatsApp comes from the last link in the order HTML.
            String phoneNumber = getPhone(htmlMess);

            sendWhatsApp(imageFile, phoneNumber);

        } catch (Throwable e) {
            // Several error may come out with file handling or DOM
            e.printStackTrace();
        }

    }


    /**
     * Read from the first row of fe_firm_table in onCreate; the value 1 enables the test action
     * and suppresses the view mark.
     */
    private int real_id;


    /**
     * The success toast text for the request that is in flight; each status action sets it.
     */
    String statusToast;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mainactivityadm, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.sendwhatsapp:
                // The screenshot and WhatsApp send run synchronously on the UI thread.
                handled = true;
                takeScreenshot();
                break;
            default:
                handled = super.onOptionsItemSelected(item);

        }
        return handled;
    }


    /**
     * Posts a view mark for this order unless one is already recorded locally or the server's view
     * string already contains this user. The user value is tagged with the current time and date,
     * e.g. "<user>_(HH.mm-dd.MM.yy)".
     */
    private void postView(String view, String user) {

            if (!db.hasTempOrder(idOrder) && !view.contains(user)) {
                Log.d(TAG, "postView() returned: !view.contains(user)");
                RequestParams viewParams = new RequestParams();
                viewParams.put("_id", idOrder);
                viewParams.put("user", user + "_(" + FUNCTION.getDataFormat("HH.mm") + "-" + FUNCTION.getDataFormat("dd.MM.yy") + ")");

                LOOPJ_HTTP_CLIENT.post("view.php", viewParams, mySyncHTMLclientView);
            }

    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume() returned: 45");

    }

    /**
     * Handles view.php replies. Only a success records the order with temp_insert, which
     * hasTempOrder then reports in postView; a failure is only logged.
     */
    class MySyncHTML_VIEW extends AsyncHttpResponseHandler {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            Log.d(TAG, "onSuccess() called with: statusCode = [" + statusCode + "], headers = [" + headers + "], responseBody = [" + responseBody + "]");
            FUNCTION.getStringResponce(responseBody);
            db.temp_insert(idOrder);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            Log.d(TAG, "onFailure() called with: statusCode = [" + statusCode + "], headers = [" + headers + "], responseBody = [" + responseBody + "], error = [" + error + "]");
        }

    }
}
