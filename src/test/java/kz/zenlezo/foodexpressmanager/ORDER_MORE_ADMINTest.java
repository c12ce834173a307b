/*
 * Checks the order screen against the server: it shows the order and reports the view once;
 * confirm, deliver, cancel and the test firm's test set statuses 1, 2, 3 and 4; a reply other than
 * "1" keeps the screen; the comment is sent; and the order is shared to WhatsApp. Rows are listed
 * newest first, so positions 2, 1 and 0 open orders 101, 102 and, for the test firm, 104.
 */
package kz.zenlezo.foodexpressmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ORDER_MORE_ADMINTest extends StandIn {

    @Test
    public void orderScreenShowsTheOrderAndReportsTheViewOnce() throws Exception {
        ORDER_MORE_ADMIN order = openOrder("pizza@manager.example", "secret42", 2);
        assertEquals("Заказ №101", order.getTitle().toString());
        assertTrue(shadowOf((WebView) order.findViewById(R.id.wv))
                .getLastLoadDataWithBaseURL().data.contains("Пицца Маргарита"));
        // view.php stores the user value the app sends, which begins with the device name typed at
        // sign-in.
        waitFor(() -> server.order("101").get("view").startsWith("kassa_("));
        DB db = new DB(order);
        db.open();
        // Once the view is reported, the screen also keeps the order in the local DB; this is
        // checked through a separate handle.
        waitFor(() -> db.hasTempOrder("101"));

        // The list loaded anew holds the view, so opening the order again reports nothing.
        tapOrder(Robolectric.buildActivity(MAINACTIVITY_ADMIN.class).setup().get(), 2);
        // Nothing signals that a request did not happen, so the test waits and drains the looper
        // before checking.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // The server joins repeated reports with ", ", so the absence of a comma means there was
        // only one report.
        assertFalse(server.order("101").get("view").contains(","));
        // btn_test is hidden for an ordinary firm.
        assertEquals(View.GONE, order.findViewById(R.id.btn_test).getVisibility());
    }

    @Test
    public void confirmChangesTheStatusAndListsItAgain() throws Exception {
        ORDER_MORE_ADMIN order = openOrder("pizza@manager.example", "secret42", 2);
        // Null stands in for the clicked view; the screen opens a dialog, and clickYes answers it.
        order.confirmation(null);
        clickYes();
        waitFor(() -> "Заказ подтвержден".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", server.order("101").get("status"));

        // On a "1" reply, the screen starts the list activity, and building the activity from that
        // intent reloads the list.
        Intent back = shadowOf(order).getNextStartedActivity();
        assertEquals(MAINACTIVITY_ADMIN.class.getName(), back.getComponent().getClassName());
        MAINACTIVITY_ADMIN main = Robolectric.buildActivity(MAINACTIVITY_ADMIN.class, back).setup().get();
        ListView lv = main.findViewById(R.id.mainlv);
        waitFor(() -> lv.getAdapter() != null);
        // Row 2 is still order 101, now shown with its new status.
        View row = lv.getAdapter().getView(2, null, lv);
        assertEquals("ГОТОВИТСЯ К ОТПРАВКЕ", ((TextView) row.findViewById(R.id.lv_status)).getText().toString());
    }

    @Test
    public void deliverSetsStatusTwo() throws Exception {
        ORDER_MORE_ADMIN order = openOrder("pizza@manager.example", "secret42", 1);
        order.delivery(null);
        clickYes();
        waitFor(() -> "Заказ доставлен".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("2", server.order("102").get("status"));
    }

    @Test
    public void testButtonShowsForTheTestFirmAndSetsStatusFour() throws Exception {
        ORDER_MORE_ADMIN order = openOrder("test@manager.example", "test1", 0);
        // Only the test firm's account sees the test button.
        assertEquals(View.VISIBLE, order.findViewById(R.id.btn_test).getVisibility());
        order.test(null);
        clickYes();
        waitFor(() -> "установка теста".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("4", server.order("104").get("status"));
        // The test firm never reports a view.
        assertEquals("", server.order("104").get("view"));
    }

    @Test
    public void cancelRefusesAnEmptyReasonThenSendsIt() throws Exception {
        ORDER_MORE_ADMIN order = openOrder("pizza@manager.example", "secret42", 1);
        order.cancel(null);
        // Idling lets the reason dialog appear before the test fetches it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        clickYes();
        assertEquals("Укажите причину отмены", ShadowToast.getTextOfLatestToast());
        // An empty reason produces a toast, and the dialog stays open.
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.comment_et)).setText("клиент не отвечает");
        clickYes();
        assertFalse(dialog.isShowing());
        waitFor(() -> "Заказ отменен".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("3", server.order("102").get("status"));
        // status.php stores the comment parameter as cancellReason, so this shows that the app
        // sends the reason with its prefix.
        assertEquals("причина отмены: клиент не отвечает", server.order("102").get("cancellReason"));
    }

    @Test
    public void aReplyOtherThanOneKeepsTheScreen() throws Exception {
        Intent intent = tap(signIn("pizza@manager.example", "secret42").get(), 0);
        ((HashMap<String, String>) intent.getSerializableExtra("map")).put("_id", "999");
        ORDER_MORE_ADMIN order = Robolectric.buildActivity(ORDER_MORE_ADMIN.class, intent).setup().get();
        order.confirmation(null);
        clickYes();
        waitFor(() -> "попробуйте еще раз".equals(ShadowToast.getTextOfLatestToast()));
        // With a reply other than "1", the screen stays and starts nothing.
        assertNull(shadowOf(order).getNextStartedActivity());
    }

    @Test
    public void commentIsStoredAndTheListOpens() throws Exception {
        ORDER_MORE_ADMIN order = openOrder("pizza@manager.example", "secret42", 2);
        order.comment(null);
        // The comment screen is built from the intent that the order screen started.
        COMMENT comment = Robolectric.buildActivity(COMMENT.class, shadowOf(order).getNextStartedActivity()).setup().get();
        ((EditText) comment.findViewById(R.id.comment)).setText("позвонить за час");
        comment.send(null);
        waitFor(() -> "Комментарий отправлен".equals(ShadowToast.getTextOfLatestToast()));

        // comment.php replaces the order's comment with the text sent.
        assertEquals("позвонить за час", server.order("101").get("comment"));
        assertTrue(comment.isFinishing());
        assertEquals(MAINACTIVITY_ADMIN.class.getName(),
                shadowOf(comment).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareSendsTheScreenshotAndPhoneToWhatsApp() throws Exception {
        ORDER_MORE_ADMIN order = openOrder("pizza@manager.example", "secret42", 2);
        order.onOptionsItemSelected(new RoboMenuItem(R.id.sendwhatsapp));

        Intent send = shadowOf(order).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share goes to the WhatsApp package, with the customer's phone prefixed by + as the
        // text and a non-empty screenshot file as the stream.
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals("+77011234567", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
    }
}
