/*
 * Shows a paged list of one customer's bonus history, picked by the user_phone and parent_id
 * extras, with the login and bonus total above it. onCreate posts the first request and shows a
 * blocking progress dialog. The shared MySyncHTML handler sends the first successful response to
 * setItemToLv, which builds the adapter and the scroll listener, and every later one to
 * addItemToLv, which appends. Both parse through getMapFromNet. Reaching the list's end posts the
 * next page number, and canLoadMore keeps one page request in flight at a time.
 */
package kz.zenlezo.foodexpressmanager;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GET_HISTRORY_USER_BONUS extends AppCompatActivity {
    private final String TAG = "GET_HISTRORYlog";
    private ListView lv;
    private GET_HISTORY_BON_ADAPTER adapter;
    private MySyncHTML mySyncHTMLclient;
    private String login;
    private String parentId;
    private TextView emailtv;
    private String URL;
    private ProgressBar prBar;
    private ArrayList<Map<String, String>> data_total;
    /**
     * Replaced with a new list on each parse, so it holds the latest page; the first page's list
     * object is the one handed to the adapter.
     */
    private ArrayList<Object> data;
    private ArrayList page;
    /**
     * Set false when a page request goes out and set back by addItemToLv once that page is parsed,
     * so a burst of onScroll calls at the bottom sends only one request.
     */
    private boolean canLoadMore = true;
    /**
     * Picks the callback path in MySyncHTML: false until the first successful response has been
     * handled.
     */
    private boolean firstPageShown;
    private ProgressDialog progressDialog;
    /**
     * One instance reused for every request, so limitFromGet, once added, rides along with
     * parent_id and user_phone on each later page.
     */
    private RequestParams params;
    /**
     * Page 1 is the first request, which carries no limitFromGet; the first scroll to the end
     * sends 2, the next 3.
     */
    private int pageNumber = 1;

    private TextView loginBonus;
    private String bonus;

    private String user;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get__histrory__user__bonus);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        lv = findViewById(R.id.ghlv);
        Intent intent = getIntent();
        login = intent.getStringExtra("user_phone");
        parentId = intent.getStringExtra("parent_id");
        user = intent.getStringExtra("user");
        Log.d(TAG, "onCreate() returned:login " + login);
        Log.d(TAG, "onCreate() returned:login " + parentId);
        setTitle(login);
        params = new RequestParams();
        params.put("parent_id", parentId);
        params.put("user_phone", login);
        mySyncHTMLclient = new MySyncHTML();
        URL = "get_history_bonus.php";
        // The response handler is created on the main thread, so loopj posts its callbacks there
        // and they cannot run before onCreate returns; by then data_total, prBar, loginBonus and
        // progressDialog are all set.
        LOOPJ_HTTP_CLIENT.post(URL, params, mySyncHTMLclient);
        data_total = new ArrayList<>();
        View viewPrBar = LayoutInflater.from(this).inflate(R.layout.lv_footer_prbar, null);
        // The footer is added before any adapter is set, and the progress bar is then looked up in
        // the activity, not in the footer view; a ListView's lookup covers its footer views too.
        lv.addFooterView(viewPrBar);
        prBar = findViewById(R.id._prbar);
        loginBonus = findViewById(R.id.loginBonus);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Подождите, идет загрузка");
        // The dialog cannot be dismissed by the user; only the first success or a failure in
        // MySyncHTML closes it.
        progressDialog.show();
        // Shows only the login until the first page parses and setItemToLv adds the bonus.
        showBonus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = true;
        // The action bar's up arrow acts as the back button.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    @SuppressWarnings("ConstantConditions")
    private void setItemToLv(byte[] responseBody) {
        try {
            ArrayList dataToAdapter = getMapFromNet(responseBody);
            Log.d(TAG, "setItemToLv() returned: " + 12);
            adapter = new GET_HISTORY_BON_ADAPTER(this, dataToAdapter);
            lv.setAdapter(adapter);
            lv.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                    Log.d(TAG, "onScrollStateChanged() called with: " + "view = [" + view + "], scrollState = [" + scrollState + "]");
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    Log.d(TAG, "onScroll() called with: " + "view = [" + view + "], firstVisibleItem = [" + firstVisibleItem + "], visibleItemCount = [" + visibleItemCount + "], totalItemCount = [" + totalItemCount + "]");
                    // True when the last visible row is the last row. With firstVisibleItem 5,
                    // visibleItemCount 10 and totalItemCount 15 it fires. The count includes the
                    // footer, so a first page that fits on screen asks for page 2 at once.
                    if ((firstVisibleItem + visibleItemCount == totalItemCount) && (totalItemCount != 0) && canLoadMore) {
                        prBar.setVisibility(View.VISIBLE);
                        Log.d(TAG, "onScroll() returned: " + pageNumber);
                        pageNumber++;
                        params.put("limitFromGet", pageNumber);
                        LOOPJ_HTTP_CLIENT.post(URL, params, mySyncHTMLclient);
                        canLoadMore = false;
                    }
                }
            });
            // bonus is whatever the latest parse found, or stays from an earlier one if this
            // response had no bonus element.
            if (bonus != null) {
                loginBonus.setText("Логин: " + login + "\n" + "Бонус: " + bonus + " BB");
            }
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
            Log.e(TAG, "setItemToLv: " + e);
        }
        registerForContextMenu(lv);
    }

    /**
     * Appends the next page. An empty page stops further paging for good, because nothing else
     * sets canLoadMore back to true.
     */
    private void addItemToLv(byte[] responseBody) {
        // If parsing throws, canLoadMore stays false and paging stops.
        try {
            page = getMapFromNet(responseBody);
            canLoadMore = true;
            if (page.size() > 0) {
                adapter.addAll(page);
                adapter.notifyDataSetChanged();
                canLoadMore = true;
            } else {
                canLoadMore = false;
            }
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole body line by line, joining lines with no separator, then walks every parser
     * event until END_DOCUMENT. Each start tag named data becomes a map from attribute name to
     * value, added to a fresh list that is returned and also stored in data. A repeated attribute
     * name keeps the last value.
     */
    private ArrayList getMapFromNet(byte[] responseBody) throws IOException, XmlPullParserException {
        InputStream is = new ByteArrayInputStream(responseBody);
        String line_food;
        StringBuilder buffer_food;
        BufferedReader reader_food;
        data = new ArrayList<>();
        buffer_food = new StringBuilder();
        // No charset is given, so the platform default is used, which is UTF-8 on Android.
        reader_food = new BufferedReader(new InputStreamReader(is));
        while ((line_food = reader_food.readLine()) != null) {
            buffer_food.append(line_food);
        }
        Log.d(TAG, "getMapFromNet() returned: " + buffer_food.toString());
        XmlPullParser xpp = PREPARE_XPP.prepareXpp(buffer_food.toString());
        while (!(xpp.getEventType() == XmlPullParser.END_DOCUMENT)) {
            if (xpp.getEventType() == XmlPullParser.START_TAG) {
                if (xpp.getName().compareTo("data") == 0) {
                    Map<String, String> m = new HashMap<>();
                    for (int i = 0; i < xpp.getAttributeCount(); i++) {
                        m.put(xpp.getAttributeName(i), xpp.getAttributeValue(null, xpp.getAttributeName(i)));
                    }
                    data.add(m);
                    data_total.add(m);
                }
                if (xpp.getName().compareTo("bonus") == 0) {
                    Log.d(TAG, "getMapFromNet() returned: " + xpp.getAttributeValue(null, "bonus"));
                    // A bonus element without a bonus attribute makes getAttributeValue return
                    // null, which clears the stored bonus.
                    bonus = xpp.getAttributeValue(null, "bonus");
                }
            }
            // next() runs on every pass, including non-start events, so the loop always moves
            // forward.
            xpp.next();
        }
        return data;
    }

    private void showDialog() {
        // The dialog cannot be cancelled, so retry is the only way out besides leaving the app.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        builder.setIcon(R.drawable.no_connect);
        builder.setTitle("Проверьте соединение с интернетом или попробуйте еще раз")
                .setCancelable(false)
                .setPositiveButton("ПОПРОБОВАТЬ СНОВА", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        tryAgain();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Retry restarts this activity with this one's extras, so the new instance asks again for the
     * same customer's history.
     */
    private void tryAgain() {
        // putExtras(Intent) copies this activity's extras, so the new instance asks for the same
        // customer and starts again from page 1.
        Intent refresh = new Intent(GET_HISTRORY_USER_BONUS.this, this.getClass()).putExtras(getIntent());
        startActivity(refresh);//Start the same Activity
        this.finish();
    }

    private void showBonus() {
        loginBonus.setText("Логин: " + login);
    }

    /**
     * One instance serves the first page and every later page, so firstPageShown is the only way
     * to tell the responses apart.
     */
    class MySyncHTML extends AsyncHttpResponseHandler {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            Log.d(TAG, "onSuccess() called with: " + "statusCode = [" + statusCode + "], headers = [" + headers + "], responseBody = [" + responseBody + "]");
            FUNCTION.getStringResponce(responseBody);
            if (!firstPageShown) {
                Log.d(TAG, "onSuccess() returned: " + 1);
                setItemToLv(responseBody);
                firstPageShown = true;
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } else {
                Log.d(TAG, "onSuccess() returned:" + 2 + " " + 2);
                // If this runs before setItemToLv has set the adapter, adapter is null.
                addItemToLv(responseBody);
                // Hides the footer spinner that onScroll showed when it requested this page.
                prBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            Log.d(TAG, "onFailure() called with: " + "statusCode = [" + statusCode + "], headers = [" + headers + "], responseBody = [" + responseBody + "], error = [" + error + "]");
            // A failure on any page, not just the first, hides the list and offers a retry that
            // restarts the activity.
            lv.setVisibility(View.GONE);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            showDialog();

        }

    }
}
