package kz.zenlezo.foodexpressmanager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * One shared loopj client; every post goes to a script under DB.URL_BASE.
 */
public class LOOPJ_HTTP_CLIENT {
    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.post(DB.URL_BASE + url, params, responseHandler);
    }
}
