package co.evmetec.sdk.activity;

import static co.evmetec.sdk.TestSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.R;
import co.evmetec.sdk.TestSession;
import co.evmetec.sdk.network.v1.CreditCard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubs.server.CreditGuardRelay;

/** Payment cards from navigateToPayments: add (declined, then approved), make default, delete. */
@RunWith(RobolectricTestRunner.class)
public class PaymentCardsTest {

    /**
     * Set by openPayments; each helper finds its views through it.
     */
    private PaymentActivity activity;

    @After
    public void declineAgain() {
        // Approval stays set in the relay across tests, so without this a later test expecting
        // "Declined" would get an approval.
        CreditGuardRelay.approveCards(false);
    }

    /**
     * Returns once the progress view is no longer visible, meaning the card request has been
     * answered. The shadow then builds the row views, so getChildAt on the result returns rows.
     */
    private ListView list() throws InterruptedException {
        ListView list = activity.findViewById(R.id.credit_cards_list);
        await(() -> activity.findViewById(R.id.progress).getVisibility() != android.view.View.VISIBLE);
        shadowOf(list).populateItems();
        return list;
    }

    /** Logs a new user in and opens the payment cards as navigateToPayments does. */
    private void openPayments() throws Exception {
        TestSession.login(RuntimeEnvironment.getApplication());
        // A plain activity stands in as the host app's screen that calls the SDK.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        HORavKavSdk.getInstance().navigateToPayments(caller);
        // The intent navigateToPayments started from the caller is read from the caller's shadow,
        // so PaymentActivity gets exactly the extras the SDK put in it.
        activity = Robolectric.buildActivity(PaymentActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
    }

    private void openAddCard() {
        shadowOf(activity).clickMenuItem(R.id.add_payment_item);
        // Runs the form's fragment transaction at once; otherwise its fields could not be found on
        // the next line.
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    /** Picks January 2030 on the expiry date picker. */
    private void pickExpiry() {
        activity.findViewById(R.id.credit_card_exp_date_overlay_button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month argument is zero-based, so 0 is shown as month 01 in the expiry field.
        picker.updateDate(2030, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(); // the dialog hands its click over through the main looper
    }

    /**
     * Fills every field with values the form accepts, then checks that the picked expiry reached
     * the form's text field.
     */
    private void fillCard(String number) {
        openAddCard();
        ((EditText) activity.findViewById(R.id.first_name_input)).setText("Dana");
        ((EditText) activity.findViewById(R.id.last_name_input)).setText("Levi");
        ((EditText) activity.findViewById(R.id.credit_card_number)).setText(number);
        ((EditText) activity.findViewById(R.id.cvv_number)).setText("123");
        ((EditText) activity.findViewById(R.id.email)).setText("dana@example.com");
        pickExpiry();
        // Runs the main looper's posts due within the next 300 ms, so the form's delayed updates
        // land before the expiry text is checked.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals("01/30", ((TextView) activity.findViewById(R.id.credit_card_exp_date)).getText().toString());
    }

    /**
     * Clicks the given button on the row at that index, counted from the top of the list, and
     * accepts the confirmation dialog the click opens.
     */
    private void confirm(int row, int button) throws InterruptedException {
        list().getChildAt(row).findViewById(button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void addMakeDefaultAndDeleteCards() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        openPayments();
        // A newly logged-in user has no cards yet.
        assertEquals(0, list().getCount());

        fillCard("4580000000001234");
        EditText firstName = activity.findViewById(R.id.first_name_input);
        // A name of one space is refused with the too-short error, and the confirm button stays
        // disabled until a real name is typed again.
        firstName.setText(" ");
        TextInputLayout firstNameLayout = activity.findViewById(R.id.first_name_input_layout);
        assertEquals(app.getString(R.string.payment_input_error_field_too_short), firstNameLayout.getError());
        assertTrue(!activity.findViewById(R.id.confirmationButton).isEnabled());
        firstName.setText("Dana");
        activity.findViewById(R.id.confirmationButton).performClick();
        // The relay declines by default, so submitting shows an alert carrying the relay's own
        // message.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Declined", message.getText().toString());

        CreditGuardRelay.approveCards(true);
        activity.findViewById(R.id.confirmationButton).performClick();
        // The card list view exists again only after the form has closed, which happens once the
        // approved card has been saved.
        await(() -> activity.findViewById(R.id.credit_cards_list) != null);
        fillCard("5326000000005678");
        activity.findViewById(R.id.confirmationButton).performClick();
        await(() -> {
            ListView cards = activity.findViewById(R.id.credit_cards_list);
            // The second card is awaited on the adapter's count, since the view may exist before
            // the new row has arrived.
            return cards != null && cards.getAdapter() != null && cards.getAdapter().getCount() == 2;
        });
        ListView list = list();
        assertEquals(2, list.getCount());
        // The first card saved is the default and sits at position 0.
        assertTrue(((CreditCard) list.getItemAtPosition(0)).isDefaultCard());

        confirm(1, R.id.default_card_indicator);
        // The lambda holds the list view found earlier; it still answers because the adapter is
        // refreshed in place.
        await(() -> ((CreditCard) list.getItemAtPosition(1)).isDefaultCard());
        assertTrue(!((CreditCard) list().getItemAtPosition(0)).isDefaultCard());

        // Deleting the old row 0 leaves only the card ending in 5678.
        confirm(0, R.id.delete_card_button);
        await(() -> list.getCount() == 1);
        assertEquals("5678", ((CreditCard) list().getItemAtPosition(0)).getLastFourDigits());
    }

    @Test
    public void addCardFormLeftRightAfterPickingADateReturnsToTheCards() throws Exception {
        openPayments();
        openAddCard();
        pickExpiry();
        // Leaving the form right after the date picker has posted its result must still land back
        // on the card list.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertNotNull(activity.findViewById(R.id.credit_cards_list));
    }
}
