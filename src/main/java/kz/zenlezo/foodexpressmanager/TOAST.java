/*
 * Shows the given text as a long toast in the given context.
 */
package kz.zenlezo.foodexpressmanager;

import android.content.Context;
import android.widget.Toast;

public class TOAST {
    public static void TOAST(Context activity, String string){
        Toast toast = Toast.makeText(activity,
                string, Toast.LENGTH_LONG);
        toast.show();
    }
}
