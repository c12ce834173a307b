package kz.zenlezo.foodexpressmanager;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Small helpers shared by the screens.
 */
public class FUNCTION {
    private static final String TAG = "FUNCTIONlog";

    public interface AlertDialogFuncPos {
        void PositiveButton();

        void NegativeButton();
    }

    public static String stripNonDigits(String input) {
        return input.replaceAll("\\D", "");
    }

    /**
     * The server's reply as text; it is also logged.
     */
    public static String getStringResponce(byte[] responseBody) {
        String responce = new String(responseBody, StandardCharsets.UTF_8);
        Log.d(TAG, "getStringResponce() returned: " + responce);
        return responce;
    }

    /**
     * A yes/no question; the chosen button calls PositiveButton or NegativeButton.
     */
    public static void showDialog(Context context, int stringId, final AlertDialogFuncPos func) {
        new AlertDialog.Builder(context, R.style.MyDialogTheme)
                .setMessage(stringId)
                .setPositiveButton("ДА", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        func.PositiveButton();
                    }
                })
                .setNegativeButton("НЕТ", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        func.NegativeButton();
                    }
                })
                .show();
    }

    /**
     * The current time in the given pattern, for example "HH.mm" gives "14.05".
     */
    public static String getDataFormat(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }
}
