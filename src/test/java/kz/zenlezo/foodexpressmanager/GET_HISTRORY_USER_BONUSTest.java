/*
 * Drives GET_HISTRORY_USER_BONUS, either from ORDER_MORE_ADMIN or from a hand-made intent, and
 * checks what the screen shows for the seeded journal, for an order with no phone and for a failed
 * request.
 */
package kz.zenlezo.foodexpressmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GET_HISTRORY_USER_BONUSTest extends StandIn {

    @Test
    public void showsTheBonusAndPagesTheJournalAsItScrolls() throws Exception {
        // showHistoryBonus is called with a null view, so it must not depend on the clicked
        // button.
        ORDER_MORE_ADMIN order = openOrder("pizza@manager.example", "secret42", 2);
        order.showHistoryBonus(null);
        // The history screen is built from the very intent the order screen started, so it
        // receives the phone and firm that the order screen put in.
        GET_HISTRORY_USER_BONUS history = Robolectric.buildActivity(GET_HISTRORY_USER_BONUS.class,
                shadowOf(order).getNextStartedActivity()).setup().get();
        ListView lv = history.findViewById(R.id.ghlv);
        waitFor(() -> lv.getAdapter() != null);

        // The header joins the customer's login with the balance from the reply's bonus element,
        // which the server takes from the newest journal entry.
        assertEquals("Логин: 77011234567\nБонус: 120 BB",
                ((TextView) history.findViewById(R.id.loginBonus)).getText().toString());
        View newest = lv.getAdapter().getView(0, null, lv);
        assertEquals("Заказ №92", ((TextView) newest.findViewById(R.id.lv_tv_name)).getText().toString());
        // Selecting the last row must make the screen ask for the next page; the server gives at
        // most 10 entries per page, so reaching 12 entries needs a second request.
        lv.setSelection(lv.getCount() - 1);
        waitFor(() -> lv.getAdapter().getCount() == 12 + 1);
        View oldest = lv.getAdapter().getView(11, null, lv);
        // Position 11 is the oldest entry, which only the second page contains.
        assertEquals("+10 BB\n0 / 10", ((TextView) oldest.findViewById(R.id.tvBonusPlus)).getText().toString());
    }

    @Test
    public void anOrderWithoutPhoneHasNoHistory() throws Exception {
        // Row 0 is an order without a customer phone, so the screen must toast and start nothing.
        ORDER_MORE_ADMIN order = openOrder("pizza@manager.example", "secret42", 0);
        order.showHistoryBonus(null);
        assertEquals("Пользователь не зарегистрирован", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(order).getNextStartedActivity());
    }

    @Test
    public void aFailedRequestOffersARetryWithTheSameCustomer() throws Exception {
        // No seeded firm has parent_id 99, and for such a firm the server's history answers 404,
        // which makes the request fail.
        Intent intent = new Intent().putExtra("user_phone", "77011234567").putExtra("parent_id", "99");
        GET_HISTRORY_USER_BONUS history = Robolectric.buildActivity(GET_HISTRORY_USER_BONUS.class, intent).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        // While the error dialog is up, the list stays hidden.
        assertEquals(View.GONE, history.findViewById(R.id.ghlv).getVisibility());
        // Answering yes restarts the screen with the same extras and finishes this one.
        clickYes();
        Intent retry = shadowOf(history).getNextStartedActivity();
        assertEquals("77011234567", retry.getStringExtra("user_phone"));
        assertEquals("99", retry.getStringExtra("parent_id"));
        assertTrue(history.isFinishing());
    }
}
