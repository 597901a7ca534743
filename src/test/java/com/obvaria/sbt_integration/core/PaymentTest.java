/*
 * Runs payment flows against the stub server: a student topping up the balance, and a parent
 * paying a payment request that was reached from the notifications panel. Both flows end on the
 * payment screen, where a card is picked and an AlertDialog is confirmed. The test then checks the
 * toast, whether the screen finished, and the server's stored payments or user credit. Only tests
 * that call acceptPayments first make the provider accept; the others expect a decline.
 */
package com.obvaria.sbt_integration.core;

import static com.obvaria.sbt_integration.AppDriver.click;
import static com.obvaria.sbt_integration.AppDriver.string;
import static com.obvaria.sbt_integration.AppDriver.type;
import static com.obvaria.sbt_integration.StubServerRule.idleUntil;
import static com.obvaria.sbt_integration.core.Core.inRow;
import static com.obvaria.sbt_integration.core.Core.record;
import static com.obvaria.sbt_integration.AppDriver.row;
import static com.obvaria.sbt_integration.core.Core.rows;
import static com.obvaria.sbt_integration.core.Core.started;
import static com.obvaria.sbt_integration.core.Core.text;
import static com.obvaria.sbt_integration.core.Core.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonObject;
import com.obvaria.sbt_integration.AppDriver;
import com.obvaria.sbt_integration.R;
import com.obvaria.sbt_integration.StubServerRule;
import com.obvaria.sbt_integration.ui.ManageBalanceActivity;
import com.obvaria.sbt_integration.ui.PaymentActivity;
import com.obvaria.sbt_integration.ui.PaymentDetailsActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Topping up the balance, paying a payment request, and the payment screen with its cards. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    private static void acceptPayments() {
        // This sets a flag on the stub server by reflection, passing a boolean parameter type and
        // the value true.
        StubServerRule.call("setPaymentsAccepted", new Class<?>[]{boolean.class}, true);
    }

    /**
     * The latest dialog is expected to be an androidx AlertDialog. The button argument is one of
     * its BUTTON_ constants.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idleUntil(() -> true);
    }

    private static Activity manageBalance() {
        Activity home = AppDriver.logIn("student");
        // The balance screen is reached through the boarding pass that the floating button opens
        // on the home screen.
        click(home, "fab");
        click(home, "btnManage");
        Activity balance = AppDriver.next(home);
        assertTrue(balance instanceof ManageBalanceActivity);
        return balance;
    }

    @Test
    public void topUpPaysTheBalanceWithANewCard() {
        acceptPayments();
        Activity balance = manageBalance();
        type(balance, "txtValue", "20");
        click(balance, "btnAddBalance");
        Intent intent = started(balance);
        // The code extra tells the payment screen that this is a top-up. The typed text arrives as
        // a double price.
        assertEquals("balance", intent.getStringExtra("code"));
        assertEquals(20.0, intent.getDoubleExtra("price", 0), 0);
        Activity payment = AppDriver.open(intent);
        assertEquals("20.00 €", text(payment, "lblTotalPrice"));

        // The student has no saved card, so the test waits for the empty-cards label before adding
        // one through the dialog.
        idleUntil(() -> AppDriver.view(payment, "lblEmptyCards").isShown());
        click(payment, "btnAddCard");
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.txtCardNumber)).setText("4000 0566 5566 5556");
        answer(AlertDialog.BUTTON_POSITIVE);
        toast(string(R.string.card_added));
        RecyclerView cards = rows(payment, "recyCards", 1);
        // Only a substring check is made, because the card label is expected to show the last four
        // digits of the typed number.
        assertTrue(String.valueOf(((TextView) inRow(cards, 0, "lblCard")).getText()).contains("5556"));
        inRow(cards, 0, "lblPayCard").performClick();
        answer(AlertDialog.BUTTON_POSITIVE);

        toast(string(R.string.payment_done));
        assertTrue(payment.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        // The stored credit goes from the test user's starting value to the paid 20.0.
        assertEquals(20.0, record("users", "username", "student").get("credit").getAsDouble(), 0);
    }

    @Test
    public void topUpNeedsAValue() {
        Activity balance = manageBalance();
        click(balance, "btnAddBalance");

        // An empty value and a lone "." are both rejected with their own toast, and neither starts
        // the payment screen.
        toast("The value must not be empty");
        assertNull(shadowOf(balance).getNextStartedActivity());

        type(balance, "txtValue", ".");
        click(balance, "btnAddBalance");
        toast("The value must be a valid number");
        assertNull(shadowOf(balance).getNextStartedActivity());
    }

    /** The parent's payment request, from the notifications panel to the payment screen. */
    private static Activity paymentRequest() {
        Activity home = AppDriver.logIn("parent");
        shadowOf(home).clickMenuItem(R.id.app_bar_notification);
        // Row 2 of the parent's five notifications is the payment request, the same row that the
        // home test opens.
        row(rows(home, "recyNotifications", 5), 2).findViewById(R.id.viewNotify).performClick();
        Activity details = AppDriver.next(home);
        assertTrue(details instanceof PaymentDetailsActivity);
        assertEquals("School trip bus", text(details, "txtReasonChangeRouteSbt"));
        assertEquals("£15.50", text(details, "lblTotalPrice"));
        click(details, "btnRequest");
        Intent intent = started(details);
        assertEquals(PaymentActivity.class.getName(), intent.getComponent().getClassName());
        // Paying a request uses the code manualPay and passes the request's id as idBuy, not a
        // price.
        assertEquals("manualPay", intent.getStringExtra("code"));
        assertEquals(1, intent.getIntExtra("idBuy", 0));
        return AppDriver.open(intent);
    }

    /** Pays with the parent's saved card. */
    private static Activity payWithSavedCard() {
        Activity payment = paymentRequest();
        assertEquals("£15.50", text(payment, "lblTotalPrice"));
        // The parent already has exactly one saved card, so no card is added here.
        RecyclerView cards = rows(payment, "recyCards", 1);
        assertEquals("Visa •••• 4242  09/28", String.valueOf(((TextView) inRow(cards, 0, "lblCard")).getText()));
        inRow(cards, 0, "lblPayCard").performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        return payment;
    }

    @Test
    public void paymentRequestIsPaidWhenTheProviderAccepts() {
        acceptPayments();
        Activity payment = payWithSavedCard();

        toast(string(R.string.payment_done));
        assertTrue(payment.isFinishing());
        JsonObject paid = record("payments", "code", "manualPay");
        assertEquals(1, paid.get("id").getAsInt());
        // The displayed £15.50 is stored as the number 15.5, together with the token of the saved
        // card.
        assertEquals(15.5, paid.get("amount").getAsDouble(), 0);
        assertEquals("card_1", paid.get("cardToken").getAsString());
    }

    @Test
    public void declinedPaymentKeepsThePaymentScreen() {
        Activity payment = payWithSavedCard();

        toast(string(R.string.payment_failed));
        assertFalse(payment.isFinishing());
        // A declined payment leaves the server's payments collection as an empty JSON array.
        assertEquals("[]", StubServerRule.data("payments"));
    }
}
