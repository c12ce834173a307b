/*
 * Starts MY_SERVICE whenever any broadcast it is registered for arrives; it ignores the intent's
 * contents and only logs afterward.
 */
package kz.zenlezo.foodexpressmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class START_SERVICE  extends BroadcastReceiver {
    private static final String TAG = "START_SERVICElog";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, MY_SERVICE.class);
        context.startService(service);
        Log.d(TAG, "onReceive() returned:servise destroy  ");
    }
}
