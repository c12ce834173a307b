/*
 * Checks the start screen against the server: signing in stores one account row and lists that
 * firm's orders, a refused sign-in stores nothing, tapping a row passes on the order and the
 * device name, signing out empties the table, and the sound switch writes the shared preference.
 */
package kz.zenlezo.foodexpressmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MAINACTIVITY_ADMINTest extends StandIn {

    /**
     * Counts the rows of fe_firm_table through a second DB handle on the same context; this is how
     * each test sees whether login or sign-out changed the stored account.
     */
    private static int accounts(Context context) {
        DB db = new DB(context);
        db.open();
        return db.getFullData(DB.FE_FIRM_TABLE).getCount();
    }

    @Test
    public void signInStoresTheFirmAndListsItsOrders() throws Exception {
        MAINACTIVITY_ADMIN activity = signIn("pizza@manager.example", "secret42").get();
        ListView lv = activity.findViewById(R.id.mainlv);
        waitFor(() -> lv.getAdapter() != null);

        assertEquals(View.GONE, activity.findViewById(R.id.login_ll).getVisibility());
        // The server lists a firm's orders newest first, so row 0 is order 103 and row 2 is the
        // oldest, which is still new.
        assertEquals(3, lv.getAdapter().getCount());
        View first = lv.getAdapter().getView(0, null, lv);
        assertEquals("Заказ №103", ((TextView) first.findViewById(R.id.lv_tv_name)).getText().toString());
        assertEquals("ДОСТАВЛЕН", ((TextView) first.findViewById(R.id.lv_status)).getText().toString());
        View last = lv.getAdapter().getView(2, null, lv);
        assertEquals("НОВЫЙ ЗАКАЗ", ((TextView) last.findViewById(R.id.lv_status)).getText().toString());
        assertEquals("Айгерим | 77011234567", ((TextView) last.findViewById(R.id.user)).getText().toString());

        // There is exactly one row, even though showFirm runs both on resume and after the login
        // reply.
        assertEquals(1, accounts(activity));
        // showFirm starts MY_SERVICE as soon as it finds an account.
        assertEquals(MY_SERVICE.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void refusedSignInStoresNothing() throws Exception {
        // With a wrong password, login.php answers "0", which the activity treats as a refusal.
        MAINACTIVITY_ADMIN activity = signIn("pizza@manager.example", "wrong").get();
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Неверный email или пароль", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_ll).getVisibility());
        assertEquals(0, accounts(activity));
    }

    @Test
    public void tapOpensTheOrderWithTheDeviceName() throws Exception {
        Intent intent = tap(signIn("pizza@manager.example", "secret42").get(), 1);
        assertEquals(ORDER_MORE_ADMIN.class.getName(), intent.getComponent().getClassName());
        // Row 1 is order 102, and the map extra carries that row's attributes.
        assertEquals("102", ((HashMap<?, ?>) intent.getSerializableExtra("map")).get("_id"));
        // "kassa" is the device name that StandIn.signIn types; it is stored at login and read
        // back as user.
        assertEquals("kassa", intent.getStringExtra("user"));
    }

    @Test
    public void signOutForgetsTheAccount() throws Exception {
        MAINACTIVITY_ADMIN activity = signIn("pizza@manager.example", "secret42").get();
        waitFor(() -> ((ListView) activity.findViewById(R.id.mainlv)).getAdapter() != null);
        // Called directly with a fake item, because the test never opens the options menu.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.exite));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_ll).getVisibility());
        assertEquals(0, accounts(activity));
    }

    @Test
    public void soundSwitchWritesThePreferenceMyServiceReads() throws Exception {
        MAINACTIVITY_ADMIN activity = signIn("pizza@manager.example", "secret42").get();
        RoboMenuItem item = new RoboMenuItem(R.id.push_sound);
        // The item starts checked, so the first call unchecks it and stores false; the reads below
        // use the opposite default, so each passes only if a value was really written.
        item.setCheckable(true);
        item.setChecked(true);
        activity.onOptionsItemSelected(item);

        assertFalse(activity.getSharedPreferences(DB.SETTING, Context.MODE_PRIVATE).getBoolean(DB.PUSH_SOUND, true));
        activity.onOptionsItemSelected(item);
        assertTrue(activity.getSharedPreferences(DB.SETTING, Context.MODE_PRIVATE).getBoolean(DB.PUSH_SOUND, false));
    }
}
