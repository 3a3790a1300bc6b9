/*
 * Runs the purchase flow end to end under Robolectric, with ShadowSimulatedIsoDep answering for
 * the card. setUp logs in and opens RKActivity on a card read from file. Helpers move from the
 * store to a type's contracts and on to a contract's details by clicking views and waiting on the
 * fragment in the main content container. Each purchase path then reaches the card write screen,
 * whose writeType argument tells which stage it shows: the phone checkout with a saved credit
 * card, POS swipe, typed or terminal-stripe payment, the cash code, and coupons. Tests share app,
 * activity and card; the inserted card and relay approval are static and reset after each test.
 */
package co.evmetec.sdk.fragment;

import static co.evmetec.sdk.TestSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.INfcTag;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import co.evmetec.sdk.adapters.ContractTypeAdapter;
import co.evmetec.sdk.repository.CardDetails;

import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.R;
import co.evmetec.sdk.Receipt;
import co.evmetec.sdk.TestSession;
import co.evmetec.sdk.activity.PaymentActivity;
import co.evmetec.sdk.activity.RKActivity;
import co.evmetec.sdk.hravkav.RavKavParser;
import co.evmetec.sdk.hravkav.ShadowSimulatedIsoDep;
import co.evmetec.sdk.network.v1.models.Coupon;

import com.squareup.picasso.PicassoProvider;
import com.zenvovel.calypso.RavKavReader;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNfcAdapter;

import com.topwise.cloudpos.aidl.magcard.TrackData;

import simcard.SimulatedCalypsoCard;
import simcard.SimulatedTopwiseDevice;
import stubs.server.CreditGuardRelay;

/**
 * From the card contents screen of a card read from stubs/ravkav-card.txt: the store, the phone
 * and POS checkouts, and the write onto the card through the remote SAM stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSimulatedIsoDep.class)
public class BuyFlowTest {

    /**
     * Set in setUp; the other helpers read resources and the NFC adapter through it.
     */
    private Application app;
    private RKActivity activity;
    /**
     * The card last opened; writes tap this same card.
     */
    private SimulatedCalypsoCard card;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Gives any sound source empty media info, so the screens' sounds load under
        // ShadowMediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo());
        ShadowNfcAdapter.setNfcHardwareExists(true);
        // NFC is enabled both in the NFC shadow and as a package feature, so the activity and the
        // write screen find an NFC adapter.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        TestSession.login(app);
        open(SimulatedCalypsoCard.load("stubs/ravkav-card.txt"));
    }

    /** Reads the card and opens its contents screen. */
    private void open(SimulatedCalypsoCard read) throws Exception {
        card = read;
        // The inserted card is the one the shadowed IsoDep answers for; the reader reads it
        // through tagFor, and its bundle becomes the activity's extras.
        SimulatedCalypsoCard.insert(card);
        Intent intent = new Intent(app, RKActivity.class)
                .putExtras(RavKavParser.toBundle(new RavKavReader().readCard(ShadowSimulatedIsoDep.tagFor(card))));
        activity = Robolectric.buildActivity(RKActivity.class, intent).setup().get();
    }

    @After
    public void removeCard() {
        // Static state, cleared so no card and no approval leak into the next test.
        SimulatedCalypsoCard.insert(null);
        CreditGuardRelay.approveCards(false);
    }

    /**
     * The fragment in the main content container; most waits in this class test its class.
     */
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content_fragment);
    }

    /** Store → the type row (etta, ettb) → the list of that type's contracts. */
    private ExpandableListView openType(int etta, int ettb) throws Exception {
        clickType(etta, ettb);
        await(() -> shown() instanceof ContractListFragment);
        ExpandableListView list = activity.findViewById(R.id.contracts_list);
        // The adapter is awaited until it has a group, so child 0 of group 0 exists for the
        // callers.
        await(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0);
        return list;
    }

    private void clickType(int etta, int ettb) throws Exception {
        activity.findViewById(R.id.contracts_store_button).performClick();
        await(() -> shown() instanceof ContractsStoreFragment);
        ListView types = activity.findViewById(R.id.contract_types_list);
        await(() -> types.getCount() > 0);
        for (int i = 0; i < types.getCount(); i++) {
            ContractTypeAdapter.TypeRow row = (ContractTypeAdapter.TypeRow) types.getItemAtPosition(i);
            // ETT B must match exactly, including the -1 passed for type 6.
            if (row.typeId == etta && row.subtype == ettb) {
                types.performItemClick(null, i, 0);
            }
        }
    }

    /** Picks the first contract of the type and returns the details screen it opens, once it shows the contract. */
    private Fragment openContract(int etta, int ettb) throws Exception {
        ExpandableListView list = openType(etta, ettb);
        // Builds the row view for child 0 of group 0 straight from the adapter and clicks it,
        // which fires the row's own listener.
        list.getExpandableListAdapter().getChildView(0, 0, true, null, list).performClick();
        // Either details screen may open; a filled price field shows that the contract has loaded.
        await(() -> (shown() instanceof ContractDetailsFragment || shown() instanceof PrePaidContractDetailsFragment)
                && ((TextView) activity.findViewById(R.id.plan_price)).getText().length() > 0);
        return shown();
    }

    @Test
    public void storeListsTheCatalogueByType() throws Exception {
        ExpandableListView list = openType(2, 2);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        View row = adapter.getChildView(0, 0, true, null, list);
        assertEquals("₪225", ((TextView) row.findViewById(R.id.contract_price)).getText().toString());
        // The system installs the manifest's providers; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(PicassoProvider.class, "co.evmetec.sdk.com.squareup.picasso");
        row.findViewById(R.id.contract_area_map_button).performClick();
        await(() -> shown() instanceof ContractAreasMapFragment && shown().getView() != null);
        assertTrue(shown() instanceof ContractAreasMapFragment);

        // Pops the back stack up to and including the "ContractsSearch" entry, so the store button
        // can be pressed again for another type.
        activity.getSupportFragmentManager().popBackStackImmediate("ContractsSearch", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        clickType(6, -1);
        // Rows of type 6 open ChargeContractsFragment with a plain list of values.
        await(() -> shown() instanceof ChargeContractsFragment);
        ListView values = activity.findViewById(R.id.contracts_list);
        await(() -> values.getAdapter() != null && values.getAdapter().getCount() > 0);
        View value = values.getAdapter().getView(0, null, values);
        assertEquals("₪50", ((TextView) value.findViewById(R.id.contract_price)).getText().toString());
    }

    @Test
    public void mapTappedBeforeTheContractHasLoadedKeepsTheDetails() throws Exception {
        ExpandableListView list = openType(2, 2);
        list.getExpandableListAdapter().getChildView(0, 0, true, null, list).performClick();
        // Shows the details screen at once, before its contract has loaded.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(shown() instanceof ContractDetailsFragment);
        activity.findViewById(R.id.action_map).performClick();
        ShadowLooper.idleMainLooper();
        // Tapping the map that early must leave the details screen in place.
        assertTrue(shown() instanceof ContractDetailsFragment);
    }

    @Test
    public void cardWithEightValidContractsIsRefusedTheStore() throws Exception {
        SimulatedCalypsoCard full = new SimulatedCalypsoCard(123456789L)
                .record(0x3C, "0000000000000001770000000000000000000000000000000000000000")
                .record(0xCC, "0009C4".repeat(8))
                .record(0x44, "00621B9BFD308337FA61012000000207FD000000000000000000000000");
        // Eight records in file 0x4C fill the card with valid contracts.
        for (int i = 0; i < 8; i++) {
            full.record(0x4C, "0E6B818068C9C190010024000000000000000000000000000000000000"); // stored value (ETT 60)
        }
        open(full);
        activity.findViewById(R.id.contracts_store_button).performClick();
        ShadowLooper.idleMainLooper();
        // The store refuses with its dialog, and the card contents stay shown.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("DialogTooManyContracts"));
        assertTrue(shown() instanceof RKCardContentFragment);
    }

    /** Takes the picker's answer, as the contract screens do. */
    public static class PickerHost extends Fragment implements CouponPickerDialog.PaymentPickListener {
        /**
         * Starts at -2, so reading 7 afterwards proves that the callback ran.
         */
        int chosen = -2;

        @Override
        public void onPaymentChosen(int couponId) {
            chosen = couponId;
        }
    }

    @Test
    public void confirmingThePreCheckedFirstCouponReportsItsCode() throws Exception {
        PickerHost host = new PickerHost();
        // commitNow adds the host at once, so its child fragment manager can show the dialog
        // straight away.
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
        ArrayList<Coupon> two = new ArrayList<>();
        for (int code : new int[] {7, 8}) {
            Coupon coupon = new Coupon();
            coupon.instituteCode = code;
            coupon.instituteName = "City coupon";
            coupon.value = 600;
            two.add(coupon);
        }
        // Two coupons, institute codes 7 and 8, each of value 600.
        CouponPickerDialog.newInstance(590, two, false).show(host.getChildFragmentManager(), "askCouponsOrPayment");
        ShadowLooper.idleMainLooper();
        CouponPickerDialog picker = (CouponPickerDialog) host.getChildFragmentManager().findFragmentByTag("askCouponsOrPayment");
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming without touching the list reports the first coupon, which starts out checked.
        assertEquals(7, host.chosen);
    }

    /** Accepts each dialog the flow asks on the way (start date, its date, number of payments). */
    private void confirmDialogs(Class<? extends Fragment> until) throws Exception {
        // At most six rounds; each accepts the newest showing dialog, either the support or the
        // framework AlertDialog, and stops early once the wanted fragment shows.
        for (int i = 0; i < 6 && !until.isInstance(shown()); i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else if (dialog instanceof android.app.AlertDialog && dialog.isShowing()) {
                ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            // Waits for the wanted fragment or a different dialog, so the next round does not
            // click the same dialog twice.
            await(() -> until.isInstance(shown()) || ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        }
    }

    /**
     * Null while the main container holds anything other than the write container.
     */
    private WritingNestedFragment writeScreen() {
        Fragment write = shown();
        return write instanceof CardWriteContainerFragment
                ? (WritingNestedFragment) write.getChildFragmentManager().findFragmentById(R.id.ravkav_interaction_content) : null;
    }

    /** Waits for the write's result screen (type above 2 but 12), letting its animations run. */
    private WritingNestedFragment awaitWriteResult() throws Exception {
        await(() -> {
            // Each poll advances the main looper by 100 ms, so the write screens' delayed steps
            // and animations move on while waiting.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return writeScreen() != null && writeScreen().getArguments().getInt("writeType") > 2
                    && writeScreen().getArguments().getInt("writeType") != 12; // 12: a pre-order writing
        });
        return writeScreen();
    }

    /** The card write screen with the card tapped on the phone; returns the result screen. */
    private WritingNestedFragment writeOnPhone() throws Exception {
        await(() -> shown() instanceof CardWriteContainerFragment);
        // Dispatching the card's tag starts the write.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(ShadowSimulatedIsoDep.tagFor(card));
        return awaitWriteResult();
    }

    /** Saves a credit card as AddCreditCardFragment fills it (number = first name, code = card number, type = cvv). */
    private static void saveCreditCard() throws Exception {
        // Approval is switched on before the save and stays on for the purchase that follows.
        CreditGuardRelay.approveCards(true);
        CardDetails saved = new CardDetails();
        saved.setNumber("Dana");
        saved.setHolder("Levi");
        saved.setCode("4580123412341234");
        saved.setExpiry(0, 2030);
        saved.setType("123");
        // Blocks on the LiveData addCreditCard returns until it holds a value.
        await(HORavKavSdk.getInstance().getRepository().addCreditCard(saved));
    }

    /** Buys the first contract of the type with the saved card and goes on to the card write. */
    private void buyOnPhone(int etta, int ettb) throws Exception {
        openContract(etta, ettb);
        activity.findViewById(R.id.purchase_action).performClick();
        // The purchase asks through dialogs before the loading screen; each one is accepted.
        confirmDialogs(LoadingFragment.class);
        await(() -> activity.findViewById(R.id.goToChargingAction) != null);
        // The charging action appears once the payment has gone through, and it opens the write
        // screen.
        activity.findViewById(R.id.goToChargingAction).performClick();
        await(() -> shown() instanceof CardWriteContainerFragment);
    }

    @Test
    public void phonePurchaseWritesTheCard() throws Exception {
        saveCreditCard();
        buyOnPhone(2, 2);
        // 5 is what each completed write in this class reports.
        assertEquals(5, writeOnPhone().getArguments().getInt("writeType"));
    }

    @Test
    public void phonePurchaseWithoutSavedCardLeadsToPayments() throws Exception {
        openContract(1, 1);
        activity.findViewById(R.id.purchase_action).performClick();
        CharSequence message = app.getText(R.string.payment_credit_card_error);
        // Without a saved card the purchase stops with the credit card error.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message.toString(), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent started;
        do {
            started = shadowOf(app).getNextStartedActivity();
        } while (started != null && !PaymentActivity.class.getName().equals(started.getComponent().getClassName()));
        assertNotNull(started);
    }

    /** A card taken off the phone while the write runs. */
    private WritingNestedFragment writeFails() throws Exception {
        // A tag whose every transceive reports the tag lost, as when the card leaves the phone
        // mid-write.
        Tag lost = new Tag(new byte[] {1}, new int[] {TagTechnology.ISO_DEP}, new Bundle[] {new Bundle()}, 1, 0L,
                new INfcTag.Default() {
                    @Override
                    public TransceiveResult transceive(int handle, byte[] data, boolean raw) {
                        return new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
                    }

                    @Override
                    public boolean isTagUpToDate(long cookie) {
                        // Marks the tag as current, so its calls reach transceive.
                        return true;
                    }
                });
        shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(lost);
        WritingNestedFragment failed = awaitWriteResult();
        // 3 is the failed write's result screen.
        assertEquals(3, failed.getArguments().getInt("writeType"));
        return failed;
    }

    @Test
    public void failedWriteOffersRetryThatWritesTheCard() throws Exception {
        saveCreditCard();
        buyOnPhone(1, 1);
        writeFails().getView().findViewById(R.id.retry_button).performClick();
        // Retry brings the write back to type 1 before the card is tapped again.
        await(() -> writeScreen().getArguments().getInt("writeType") == 1);
        assertEquals(5, writeOnPhone().getArguments().getInt("writeType"));
    }

    @Test
    public void failedWriteCanBeCancelled() throws Exception {
        saveCreditCard();
        buyOnPhone(1, 1);
        writeFails().getView().findViewById(R.id.cancelAndRefundAction).performClick();
        // The cancel first raises one dialog answered with the negative button, then one answered
        // with the positive button, after which the activity finishes.
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            ShadowLooper.idleMainLooper();
        }
        assertTrue(activity.isFinishing());
    }

    /** On the POS checkout of the first single-ride contract, the card swiped through a keyboard-wedge reader. */
    private void swipeAtPos() throws Exception {
        // POS mode is set before the contract opens, so its details show the POS payment actions.
        HORavKavSdk.getInstance().getRepository().setPosMode(true);
        openContract(1, 1);
        activity.findViewById(R.id.credit_card_action).performClick();
        EditText swipe = activity.findViewById(R.id.credit_card_raw_input);
        await(() -> swipe.isShown());
        // Typed as one swipe of a keyboard-wedge reader; setting the text alone starts the
        // checkout.
        swipe.setText(";4580123412341234=30011011234500000000?");
    }

    @Test
    public void posSwipePurchaseWritesTheCard() throws Exception {
        CreditGuardRelay.approveCards(true);
        swipeAtPos();
        assertEquals(5, writeOnPhone().getArguments().getInt("writeType"));
    }

    @Test
    public void posDeclinedCardShowsCreditGuardsMessage() throws Exception {
        // Approval stays off here, so the relay's decline message is shown.
        swipeAtPos();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Declined", message.getText().toString());
    }

    @Test
    public void posTypedCardPurchaseWritesTheCard() throws Exception {
        CreditGuardRelay.approveCards(true);
        HORavKavSdk.getInstance().getRepository().setPosMode(true);
        openContract(1, 1);
        activity.findViewById(R.id.credit_card_action).performClick();
        activity.findViewById(R.id.action_manual_credit_card).performClick();
        ShadowLooper.idleMainLooper();
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.credit_card_number)).setText("4580 1234 1234 1234");
        ((EditText) form.findViewById(R.id.credit_card_cvv)).setText("123");
        ((EditText) form.findViewById(R.id.credit_card_exp_date_month)).setText("01");
        ((EditText) form.findViewById(R.id.credit_card_exp_date_year)).setText("30");
        form.findViewById(R.id.next).performClick();
        assertEquals(5, writeOnPhone().getArguments().getInt("writeType"));
    }

    @Test
    public void posStripePurchaseWritesOnTheTerminalAndPrintsTheReceipt() throws Exception {
        SimulatedTopwiseDevice device = TestSession.posTerminal(app);
        CreditGuardRelay.approveCards(true);
        HORavKavSdk.getInstance().getRepository().setPosMode(true);
        openContract(1, 1);
        activity.findViewById(R.id.credit_card_action).performClick();
        // The swipe comes from the simulated terminal's magnetic reader, not from a text field.
        device.swipe(new TrackData("B4580123412341234^LEVI/DANA^3001", "4580123412341234=3001", "4580123412341234", "3001"));
        await(() -> shown() instanceof CardWriteContainerFragment);
        // No tag is dispatched here; the write finishes without the phone's NFC.
        assertEquals(5, awaitWriteResult().getArguments().getInt("writeType"));
        await(() -> device.printed.size() >= 2);
        // The receipt of the purchase, then the balance line read from the card.
        assertEquals(2, device.printed.size());

        // The next rider's paid pre-order, loaded from the contents screen, prints nothing of that sale.
        TestSession.preOrder(123456789L, 2);
        // Reopening the same card reads it again, so its contents screen shows the pre-order.
        open(card);
        View preOrders = activity.findViewById(R.id.card_content_pre_orders_container);
        await(preOrders::isShown);
        preOrders.performClick();
        assertEquals(5, awaitWriteResult().getArguments().getInt("writeType"));
        // A full second of looper time lets any delayed printout happen before the count is
        // checked again.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(2, device.printed.size());
    }

    /**
     * Puts one digit into each child field, so the code must have at least as many digits as the
     * widget has fields.
     */
    private void typeCashCode(String digits) {
        ViewGroup code = activity.findViewById(R.id.digitCodeWidget);
        for (int i = 0; i < code.getChildCount(); i++) {
            ((EditText) code.getChildAt(i)).setText(String.valueOf(digits.charAt(i)));
        }
    }

    @Test
    public void cashPurchaseWithTheKioskCodeWritesTheCard() throws Exception {
        HORavKavSdk.getInstance().getRepository().setPosMode(true);
        openContract(1, 1);
        activity.findViewById(R.id.cash_action).performClick();
        await(() -> shown() instanceof ContractDetailsCashFragment);
        await(() -> ((TextView) activity.findViewById(R.id.price)).getText().length() > 0);
        // 4321 is refused with the invalid-code dialog, which must be dismissed before 1234 is
        // typed.
        typeCashCode("4321");
        String wrongCode = app.getString(R.string.rk_contract_details_cash_invalide_code_message);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(wrongCode, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        typeCashCode("1234");
        assertEquals(5, writeOnPhone().getArguments().getInt("writeType"));
    }

    @Test
    public void posCouponsCoveringThePriceBuyWithoutPayment() throws Exception {
        SimulatedTopwiseDevice device = TestSession.posTerminal(app);
        HORavKavSdk.getInstance().getRepository().setPosMode(true);
        openContract(1, 1);
        View coupons = activity.findViewById(R.id.pay_with_coupon_action);
        // The coupon action shows only after the coupons have loaded.
        await(() -> coupons.getVisibility() == View.VISIBLE);
        coupons.performClick();
        await(() -> shown() instanceof CardWriteContainerFragment);
        assertEquals(5, awaitWriteResult().getArguments().getInt("writeType"));
        await(() -> device.printed.size() >= 2);
        // The sale's own receipt (the card, the coupon paying the price), then the balance line.
        Receipt receipt = HORavKavSdk.getInstance().getRepository().getReceipt().getValue();
        assertEquals("123456789", receipt.ravKavNumber);
        // The coupon is charged the contract's price, so no card payment is taken.
        assertEquals("₪5.90", receipt.couponCharge);
        assertEquals(2, device.printed.size());
    }
}
