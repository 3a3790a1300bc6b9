package co.evmetec.sdk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static co.evmetec.sdk.TestSession.await;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.TextView;

import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.R;
import co.evmetec.sdk.TestSession;
import co.evmetec.sdk.activity.HOMainActivity;
import co.evmetec.sdk.activity.PrePaidMapActivity;
import co.evmetec.sdk.adapters.StationListAdapter;
import co.evmetec.sdk.repository.CardDetails;
import co.evmetec.sdk.repository.EvmeTecRepository;
import co.evmetec.sdk.ui.hoponui.RoundedTextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.CreditGuardRelay;
import stubs.server.StandInServer;

/**
 * A logged-in phone without a reader: the main screen offers the prepaid flow against the
 * stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class PrePaidFlowTest {

    /**
     * Static so it outlives the per-test instance; each setUp increments it, so the tests get
     * different phones, such as 52000001 and then 52000002.
     */
    private static int users;
    private HOMainActivity activity;
    private EvmeTecRepository repository;

    /** Each test is a new user of the stand-in, with no saved numbers or cards. */
    @Before
    public void setUp() throws Exception {
        TestSession.prepare(RuntimeEnvironment.getApplication());
        String phone = "5200000" + (++users);
        // The repository is taken only after the SDK has been started for login.
        HORavKavSdk.getInstance().startForLogin(RuntimeEnvironment.getApplication(), "user-1", "client-key");
        repository = HORavKavSdk.getInstance().getRepository();
        await(repository.requestSmsCode("972", phone));
        await(repository.verifySmsCode("972", phone, StandInServer.smsCode(phone)));
    }

    private void startMainScreen() {
        // Built only when a test calls it, after the numbers or cards that test needs are saved.
        activity = Robolectric.buildActivity(HOMainActivity.class).setup().get();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content_fragment);
    }

    /** Types a number on the add screen and taps add. */
    private void addNumber(String number) {
        ((EditText) activity.findViewById(R.id.ravkavNumberEdit)).setText(number);
        activity.findViewById(R.id.addRavkavAction).performClick();
    }

    private static String dialogMessage() {
        // Returns null when no dialog has shown or the dialog has no message view, so await
        // conditions can compare before a dialog exists.
        TextView message = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void numberGivenIsAddedAndAWrongOneShowsItsMessage() throws Exception {
        startMainScreen();
        await(() -> shown() instanceof AddRavkavFragment);
        addNumber("12345678901");
        // The expected text is the no-retry error message formatted with the argument 2.
        String message = activity.getString(R.string.server_alert_dialog_error_without_retry_message, 2);
        await(() -> message.equals(dialogMessage()));
        assertEquals(message, dialogMessage());

        addNumber("20000001");
        // A valid number moves on to ChooseProfileFragment, whose list must reach its three rows.
        await(() -> shown() instanceof ChooseProfileFragment && ((ListView) activity.findViewById(R.id.customerList)).getCount() == 3);
        assertEquals("20000001", ((TextView) activity.findViewById(R.id.ravkavNumber)).getText().toString());
        assertEquals(3, ((ListView) activity.findViewById(R.id.customerList)).getCount()); // Anonymous and the catalogue's two
    }

    @Test
    public void savedNumberIsRemoved() throws Exception {
        // Saved through the repository before the screen starts, so the main screen shows it with
        // an info action.
        await(repository.checkRavkavNumber("20000003"));
        startMainScreen();
        await(() -> activity.findViewById(R.id.infoAction) != null);
        activity.findViewById(R.id.infoAction).performClick();
        await(() -> shown() instanceof PrePaidRavkavInfoFragment);
        assertEquals("20000003", ((TextView) activity.findViewById(R.id.ravkavNumber)).getText().toString());

        // Remove asks for confirmation, and removeCardAction is the button that confirms it.
        activity.findViewById(R.id.removeAction).performClick();
        await(() -> activity.findViewById(R.id.removeCardAction) != null);
        activity.findViewById(R.id.removeCardAction).performClick();
        // A return to PrePaidMainFragment with no info action means no saved number is left, which
        // the repository then confirms.
        await(() -> shown() instanceof PrePaidMainFragment && activity.findViewById(R.id.infoAction) == null);
        assertTrue(await(repository.getPrepaidContracts()).isEmpty());
        assertNull(activity.findViewById(R.id.infoAction));
    }

    /** The name on each row of the stations list, top to bottom. */
    private static List<String> rows(RecyclerView list) {
        // Measured and laid out at a fixed 480×2000 so the RecyclerView binds child views; only
        // rows that fit within 2000 pixels are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.station_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void stationsAreListedByDistanceWithAMarkerEach() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PrePaidMapActivity stations = Robolectric.buildActivity(PrePaidMapActivity.class).setup().get();
        await(() -> stations.findViewById(R.id.pre_paid_station_list) != null);
        RecyclerView list = stations.findViewById(R.id.pre_paid_station_list);
        // Stations arrive asynchronously, so all three must be loaded before the location is set.
        await(() -> list.getAdapter().getItemCount() == 3);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(32.09);
        here.setLongitude(34.80);
        // The simulated fix must reorder the list by distance from this point.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        await(() -> rows(list).get(0).equals("Savidor"));
        assertEquals(Arrays.asList("Savidor", "Central Station", "Jerusalem Central"), rows(list));
        ((SearchView) stations.findViewById(R.id.station_search)).setQuery("Tel Aviv", false);
        await(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("Savidor", "Central Station"), rows(list));

        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so this
        // finds the page at position 0, which holds the map.
        Fragment mapPage = stations.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pre_paid_view_pager + ":0");
        // A one-element array lets the async callback hand the map back to the test.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) mapPage.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        await(() -> map[0] != null);
        // The map still has three markers after the search left two rows in the list.
        assertEquals(3, map[0].getMarkers().size());
    }

    @Test
    public void anEmptyStationSearchBeforeTheStationsArriveListsNone() throws Exception {
        StationListAdapter adapter = new StationListAdapter();
        boolean[] done = new boolean[1];
        // The filter reports through this listener when it finishes, and done records that the
        // listener was called.
        adapter.getFilter().filter("", count -> done[0] = true);
        await(() -> done[0]);
        assertTrue(done[0]);
        // With no stations loaded, an empty query leaves the adapter empty.
        assertEquals(0, adapter.getItemCount());
    }

    /** The position of the row whose item id is the given one (any row when negative), or -1. */
    private int rowOf(int listId, long itemId) {
        ListView list = activity.findViewById(listId);
        // A missing list gives -1, so await conditions can call this before the fragment's view
        // exists.
        for (int i = 0; list != null && i < list.getCount(); i++) {
            if (itemId < 0 || list.getItemIdAtPosition(i) == itemId) return i;
        }
        return -1;
    }

    /** Taps the row of the list whose item id is the given one (or the first row). */
    private void tapRow(int listId, long itemId) {
        ListView list = activity.findViewById(listId);
        // The same forced layout as rows() makes getChildAt return the row views. Because the list
        // is laid out from its top, the child index equals the position.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getCount(); i++) {
            if (itemId < 0 || list.getItemIdAtPosition(i) == itemId) {
                // When the row view handles no click itself, ListView.performItemClick calls the
                // list's item-click listener instead.
                if (!list.getChildAt(i).performClick()) list.performItemClick(list.getChildAt(i), i, itemId);
                return;
            }
        }
        throw new AssertionError("no row " + itemId);
    }

    /** With a saved credit card and number: the main screen → the number → its first profile → the store's type. */
    private void chooseType(String number, long typeId) throws Exception {
        // The payment relay is set to approve cards before the card is added.
        CreditGuardRelay.approveCards(true);
        CardDetails card = new CardDetails();
        card.setCode("4580000000000001");
        card.setExpiry(0, 2030);
        card.setType("123");
        card.setToken("user@example.com");
        card.setNumber("Dana");
        card.setHolder("Levi");
        // The card must be accepted (ok) before the flow starts, since checkout pays with it.
        assertTrue(await(repository.addCreditCard(card)).ok);
        await(repository.checkRavkavNumber(number));
        startMainScreen();

        await(() -> activity.findViewById(R.id.infoAction) != null);
        // -1 taps the first saved number; the next tap picks the profile row whose item id is 0.
        tapRow(R.id.ravkavList, -1);
        await(() -> shown() instanceof ChooseProfileFragment && ((ListView) activity.findViewById(R.id.customerList)).getCount() > 0);
        tapRow(R.id.customerList, 0);
        // The wait includes the type's row, since the store's types load after the fragment shows.
        await(() -> shown() instanceof ContractStoreFragment && rowOf(R.id.contract_types_list, typeId) >= 0);
        tapRow(R.id.contract_types_list, typeId);
    }

    /** Pays on the checkout for the number; the finish screen shows and the stand-in holds the pre-order. */
    private void payReachesFinish(String number) throws Exception {
        // Checkout counts as ready only when it shows this number and a non-empty plan title.
        await(() -> shown() instanceof PrePaidCheckoutFragment && number.equals(((TextView) activity.findViewById(R.id.ravkavNumber)).getText().toString())
                && ((TextView) activity.findViewById(R.id.plan_title)).length() > 0);
        activity.findViewById(R.id.purchase_action).performClick();

        // The success animation view marks the finish screen, and its type is checked after.
        await(() -> activity.findViewById(R.id.img_gif_success_bus) != null);
        assertTrue(shown() instanceof PrePaidFinishFragment);
        assertEquals(1, await(repository.fetchCards(Long.parseLong(number))).size());
    }

    @Test
    public void contractPreOrderedForASavedNumberReachesTheFinishScreen() throws Exception {
        // Type 6 leads to PrePaidValueFragment, a plain list of contracts, and its first row is
        // taken.
        chooseType("20000002", 6);
        await(() -> shown() instanceof PrePaidValueFragment && ((ListView) activity.findViewById(R.id.contracts_list)).getCount() > 0);
        tapRow(R.id.contracts_list, -1);
        payReachesFinish("20000002");
        activity.findViewById(R.id.rk_pre_paid_finish_action_done).performClick();
        // Done must start PrePaidMapActivity.
        assertEquals(PrePaidMapActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void preOrderRefusedNamesTheAmountPaid() throws Exception {
        chooseType("20000005", 6);
        await(() -> shown() instanceof PrePaidValueFragment && ((ListView) activity.findViewById(R.id.contracts_list)).getCount() > 0);
        tapRow(R.id.contracts_list, -1);
        await(() -> shown() instanceof PrePaidCheckoutFragment && ((TextView) activity.findViewById(R.id.plan_title)).length() > 0);
        // While checkout is showing, the saved number (the second of the first saved pair) is
        // removed, so the purchase's pre-order finds no number.
        await(repository.removeCard(await(repository.getPrepaidContracts()).get(0).second)); // the pre-order finds no number
        activity.findViewById(R.id.purchase_action).performClick();
        await(() -> activity.findViewById(R.id.error_text) != null);
        // The error text must name the amount of the checkout's contract.
        assertEquals("The payment of ₪50.00 failed.", ((TextView) activity.findViewById(R.id.error_text)).getText().toString());
    }

    @Test
    public void agencyChipRecolouredAfterItWasDrawnIsDrawnAgain() {
        RoundedTextView chip = (RoundedTextView) LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.rk_agency, null);
        chip.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        chip.layout(0, 0, 100, 40);
        // Drawing once clears the dirty state, so the assertion shows that the recolour
        // invalidated the view.
        chip.draw(new Canvas(Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888)));
        chip.setRoundedBackgroundColor(Color.RED); // as the checkout colours the chip for its agency
        assertTrue(chip.isDirty());
    }

    @Test
    public void contractChosenByAreaIsPreOrderedToTheFinishScreen() throws Exception {
        // Type 1 leads to ContractAreasFragment, an expandable list grouped by area.
        chooseType("20000004", 1);
        await(() -> shown() instanceof ContractAreasFragment
                && ((ExpandableListView) activity.findViewById(R.id.contracts_list)).getExpandableListAdapter().getGroupCount() > 0);
        ExpandableListView areas = activity.findViewById(R.id.contracts_list);
        // The adapter's first child view of the first group is clicked directly, with no group
        // expanded first.
        areas.getExpandableListAdapter().getChildView(0, 0, true, null, areas).performClick();
        payReachesFinish("20000004");
    }
}
