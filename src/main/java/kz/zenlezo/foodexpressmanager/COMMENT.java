/*
 * Lets the user type a comment for a record whose id arrives in the launching intent, posts it to
 * the server and reacts to the reply. onCreate stores the "_id" extra and builds one response
 * handler, and send shows a blocking progress dialog and posts "_id" and "comment" to
 * "comment.php" through LOOPJ_HTTP_CLIENT. The inner handler closes the dialog, then success reads
 * the reply body. If the stripped reply equals "1", it shows statusToast, finishes this screen and
 * opens MAINACTIVITY_ADMIN; any other reply, or a failed request, shows a retry toast.
 */
package kz.zenlezo.foodexpressmanager;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class COMMENT extends AppCompatActivity {
    private final String TAG = "COMMENTlog";
    /**
     * Read from the "_id" extra in onCreate and sent unchanged as the "_id" request parameter; it
     * is null if the launching intent carried no such extra.
     */
    private String id;
    /**
     * Created anew by each send call; both handler callbacks read it, so they depend on send
     * having run first.
     */
    private ProgressDialog progressDialog;
    private RequestParams params;
    private MySyncHTML mySyncHTMLclient;
    /**
     * Set by send and shown by onSuccess only when the server reply is accepted.
     */
    private String statusToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lyout_activity_comment);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // One handler instance is reused for every send, and as an inner class it reaches this
        // activity's fields, such as progressDialog.
        mySyncHTMLclient = new MySyncHTML();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        id = getIntent().getStringExtra("_id");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void send(View view) {
        EditText ed = findViewById(R.id.comment);

        String comment = ed.getText().toString();

        progressDialog = new ProgressDialog(this);
        // Touches outside the dialog and Back are both ignored, so the user waits until onSuccess
        // or onFailure closes it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Подождите, идет загрузка");
        progressDialog.show();

        statusToast = "Комментарий отправлен";

        params = new RequestParams();
        params.put("_id", id);
        params.put("comment", ed.getText());
        LOOPJ_HTTP_CLIENT.post("comment.php", params, mySyncHTMLclient);
    }

    /**
     * Joins every line of the body into one string with the line breaks dropped, passes it through
     * FUNCTION.stripNonDigits and accepts only an exact match with "1". For example, a reply with
     * the lines "1" and "0" joins to "10", which does not equal "1", so the result is false.
     */
    boolean success(byte[] responseBody) {

        InputStream is = new ByteArrayInputStream(responseBody);
        StringBuffer buffer_food = new StringBuffer();
        BufferedReader reader_food = new BufferedReader(new InputStreamReader(is));
        try {
            for (String line_food; (line_food = reader_food.readLine()) != null; ) {
                buffer_food.append(line_food);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "success() returned:1 " + buffer_food.toString());

        return FUNCTION.stripNonDigits(buffer_food.toString()).compareTo("1") == 0;
    }

    class MySyncHTML extends AsyncHttpResponseHandler {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            Log.d(TAG, "onSuccess() called with: statusCode = [" + statusCode + "], headers = [" + headers + "], responseBody = [" + responseBody + "]");
            // Closing the dialog first unblocks the screen whether the reply is accepted or
            // rejected.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Log.d(TAG, "onSuccess() returned: " + success(responseBody));
            if (success(responseBody)) {
                TOAST.TOAST(COMMENT.this, statusToast);
                // finish removes this screen from the back stack before the admin screen opens.
                finish();
                Intent intent = new Intent(COMMENT.this, MAINACTIVITY_ADMIN.class);
                intent.putExtra("", "");
                startActivity(intent);
            } else
                TOAST.TOAST(COMMENT.this, "попробуйте еще раз");
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            Log.d(TAG, "onFailure() called with: statusCode = [" + statusCode + "], headers = [" + headers + "], responseBody = [" + responseBody + "], error = [" + error + "]");
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // The library routes transport errors and non-2xx statuses here, and the same message
            // is shown whatever statusCode holds.
            TOAST.TOAST(COMMENT.this, "404, попробуйте еще раз");
        }
    }
}
