package kz.zenlezo.foodexpressmanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.ManagerServer;

/**
 * Shared by the tests: the server stand-in with its seed loaded anew, and the app's main looper
 * run until loopj's answers have arrived.
 */
public abstract class StandIn {
    protected ManagerServer server;

    @Before
    public void startServer() throws Exception {
        server = ManagerServer.start(Path.of("stubs/seed.txt"));
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Starts MAINACTIVITY_ADMIN and signs in on its form, as a manager would. */
    protected static ActivityController<MAINACTIVITY_ADMIN> signIn(String email, String password) {
        ActivityController<MAINACTIVITY_ADMIN> controller = Robolectric.buildActivity(MAINACTIVITY_ADMIN.class).setup();
        MAINACTIVITY_ADMIN activity = controller.get();
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        ((EditText) activity.findViewById(R.id.namedevice)).setText("kassa");
        activity.login(null);
        return controller;
    }

    /** Signs in, waits for the orders list and taps the row at position: the order screen. */
    protected static ORDER_MORE_ADMIN openOrder(String email, String password, int position) throws Exception {
        return tapOrder(signIn(email, password).get(), position);
    }

    protected static ORDER_MORE_ADMIN tapOrder(MAINACTIVITY_ADMIN main, int position) throws Exception {
        return Robolectric.buildActivity(ORDER_MORE_ADMIN.class, tap(main, position)).setup().get();
    }

    /** Waits for the orders list and taps the row at position; returns the intent that starts. */
    protected static Intent tap(MAINACTIVITY_ADMIN main, int position) throws Exception {
        ListView lv = main.findViewById(R.id.mainlv);
        waitFor(() -> lv.getAdapter() != null);
        shadowOf(lv).performItemClick(position);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Answers the latest dialog with its positive button. */
    protected static void clickYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
