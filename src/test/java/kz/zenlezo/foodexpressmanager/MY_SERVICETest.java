/*
 * Checks MY_SERVICE, which the tests show storing the firm's newest order id from order_push. A
 * new order gives one notification with sound and a tap action, and sound switched off gives no
 * notification while the id still advances. An unchanged id gives nothing new, a reply that is not
 * a number does not stop the service, and a boot broadcast starts it.
 */
package kz.zenlezo.foodexpressmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MY_SERVICETest extends StandIn {
    private ServiceController<MY_SERVICE> service;

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    /** Signs in as firm 42 and starts the service the way MAINACTIVITY_ADMIN asks for it. */
    private MAINACTIVITY_ADMIN signInAndStart(boolean soundOff) throws Exception {
        MAINACTIVITY_ADMIN main = signIn("pizza@manager.example", "secret42").get();
        // showFirm starts the service only after the login reply, so this waits for that request
        // to finish.
        waitFor(() -> shadowOf(main).peekNextStartedService() != null);
        if (soundOff) {
            RoboMenuItem sound = new RoboMenuItem(R.id.push_sound);
            sound.setChecked(true);
            main.onOptionsItemSelected(sound);
        }
        // The service gets the same intent the activity asked for; startCommand(0, 1) runs
        // onStartCommand with no flags and start id 1.
        service = Robolectric.buildService(MY_SERVICE.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        return main;
    }

    /**
     * Reads the last order id the service saved, through a separate DB handle that is closed
     * again.
     */
    private static int storedId() {
        DB db = new DB(RuntimeEnvironment.getApplication());
        db.open();
        Cursor cursor = db.getLastIdFromDB();
        cursor.moveToFirst();
        int id = cursor.getInt(cursor.getColumnIndex(DB.FE_ORDER_ID_COLUMN_LAST_ID));
        db.close();
        return id;
    }

    private static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    @Test
    public void anOrderAddedWhileRunningIsNotifiedOnceAndStored() throws Exception {
        signInAndStart(false);
        // The seed's newest order for firm 42 is 103, so the first id stored is 103.
        waitFor(() -> storedId() == 103);
        assertEquals("НОВЫЙ ЗАКАЗ №103", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Without an _id, the server numbers the order one past the newest order of any firm, so
        // the id is only known from this return value.
        String id = server.addOrder(Map.of("real_id", "42", "user_name", "Дана", "user_phone", "77010000001"));
        waitFor(() -> storedId() == Integer.parseInt(id));
        Notification notification = notifications().get(0);
        // There is still one notification, because the notice for the new order takes the place of
        // the one for 103.
        assertEquals(1, notifications().size());
        assertEquals("НОВЫЙ ЗАКАЗ №" + id, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The sound URI ends in the raw resource id of alert.
        assertTrue(notification.sound.toString().endsWith("/" + R.raw.alert));
        assertEquals("kz.zenlezo.foodexpressmanager.MAIN_ACTIVITY",
                shadowOf(notification.contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void withTheSoundOffThereIsNoNotificationButTheIdAdvances() throws Exception {
        signInAndStart(true);
        waitFor(() -> storedId() == 103);
        // The id is stored even though no notice is posted.
        assertEquals(0, notifications().size());
    }

    @Test
    public void noNewerOrderNoNewNotification() throws Exception {
        signInAndStart(false);
        waitFor(() -> storedId() == 103);
        // The first service is stopped and its notice cleared, so that any notice seen afterwards
        // could only come from the second service.
        service.destroy();
        ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        // Built without an intent; the stored id and the server's newest id are both 103, so
        // nothing is new.
        service = Robolectric.buildService(MY_SERVICE.class).create().startCommand(0, 1);
        // There is no event to wait for, so the test sleeps for a while and then checks that
        // nothing happened.
        Thread.sleep(2500);
        assertEquals(0, notifications().size());
        assertEquals(103, storedId());
    }

    @Test
    public void aReplyThatIsNoNumberSkipsOnlyThatPoll() throws Exception {
        signInAndStart(false);
        // URL_UPDATE is a private static field, so reflection points it at the host root for a
        // while.
        Field url = MY_SERVICE.class.getDeclaredField("URL_UPDATE");
        url.setAccessible(true);
        Object orderPush = url.get(null);
        url.set(null, "http://fe.foodorders.example/"); // the host's own page, "ok", for the first poll
        Thread.sleep(2000);
        // Restoring the address lets a later request reach order_push; reaching 103 shows that the
        // service carried on after the bad reply.
        url.set(null, orderPush);
        waitFor(() -> storedId() == 103);
    }

    @Test
    public void bootBroadcastStartsTheService() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to the app's boot receiver before the
        // check runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MY_SERVICE.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
