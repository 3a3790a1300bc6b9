/*
 * Exercises the SDK's launcher window and its POS screens. The first test starts the app from its
 * launcher intent with no session, follows each drawer entry while checking the started activity
 * and the pre-paid mode flag, opens payments without a login, and moves the cash switch in both
 * directions against the repository. The second logs in, opens the POS main screen's drawer, sets
 * cash and checks that quit ends the app task. The third buys a contract for cash through the REST
 * client, then finds it on the cash tab of the purchase history and reprints it on a simulated
 * terminal.
 */
package co.evmetec.sdk.activity;

import static co.evmetec.sdk.TestSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.R;
import co.evmetec.sdk.TestSession;
import co.evmetec.sdk.network.v1.BuyContractWithCashRequestBody;
import co.evmetec.sdk.repository.EvmeTecRepository;
import co.evmetec.sdk.secure.SecureStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Collections;

import simcard.SimulatedTopwiseDevice;

/** The POS screens and the SDK's own launcher window. */
@RunWith(RobolectricTestRunner.class)
public class PosScreensTest {

    /**
     * The Robolectric application; each test gets a fresh instance of this class and so a fresh
     * field.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherSetsTheSdkUpAndItsDrawerOpensEachScreen() throws Exception {
        TestSession.prepare(app);
        SecureStorage.getInstance(app).clear3(); // no session kept from an earlier test
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Built from the package's launch intent, so the next assert shows the manifest names
        // VanillaActivity as the launcher.
        VanillaActivity activity = Robolectric.buildActivity(VanillaActivity.class, launch).setup().get();
        assertEquals(VanillaActivity.class.getName(), launch.getComponent().getClassName());
        // Setting up the launcher is enough to point the SDK at the application.
        assertSame(app, HORavKavSdk.getInstance().getBaseContext());
        EvmeTecRepository repository = HORavKavSdk.getInstance().getRepository();

        NavigationView drawer = activity.findViewById(R.id.nav_view);
        // Each row holds the drawer item id, the activity it should start, and the isPrePaidMode
        // value expected afterwards, or null where the mode is not checked.
        Object[][] entries = {{R.id.nav_gallery, HOMainActivity.class, false}, {R.id.nav_slideshow, PaymentActivity.class, null},
                {R.id.nav_tools, PrePaidMapActivity.class, null}, {R.id.nav_share, POSKPurchaseHistoryActivity.class, null},
                {R.id.nav_send, POSKehilotMainActivity.class, true}};
        Intent payment = null;
        for (Object[] entry : entries) {
            drawer.getMenu().performIdentifierAction((Integer) entry[0], 0);
            // The drawer starts its screen from the launcher activity, so the intent is read from
            // that activity's shadow.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(((Class<?>) entry[1]).getName(), started.getComponent().getClassName());
            if (entry[2] != null) assertEquals(entry[2], repository.isPrePaidMode());
            // Kept so the payments screen below opens with the extras the drawer gave it.
            if (entry[1] == PaymentActivity.class) payment = started;
        }

        // Payment before login: its refused request leads to the login screen, and no card row shows.
        PaymentActivity cards = Robolectric.buildActivity(PaymentActivity.class, payment).setup().get();
        // The progress view turns INVISIBLE, not GONE, once the refused request has been handled.
        await(() -> cards.findViewById(R.id.progress).getVisibility() == View.INVISIBLE);
        // The login screen is started through the application context, hence the application's
        // shadow.
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, ((ListView) cards.findViewById(R.id.credit_cards_list)).getCount());

        Switch cash = activity.findViewById(R.id.cashSwitch);
        cash.performClick();
        // Clicking the switch writes the cash flag to the repository; await returns the LiveData
        // value once it is set.
        assertEquals(Boolean.TRUE, await(repository.getCashEnabled()));
        repository.setCashEnabled(false);
        // Changing the flag in the repository flows back to the switch, so the switch follows the
        // repository and not only its own clicks.
        await(() -> !cash.isChecked());
        assertFalse(cash.isChecked());
    }

    @Test
    public void posMainScreenDrawerSetsCashAndQuitLeavesTheSdk() throws Exception {
        HORavKavSdk sdk = TestSession.login(app);
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        // Gives the activity manager one app task, so quit has a task to finish and remove.
        shadowOf(app.getSystemService(ActivityManager.class)).setAppTasks(Collections.singletonList(task));
        POSKehilotMainActivity activity = Robolectric.buildActivity(POSKehilotMainActivity.class).setup().get();

        // The home item opens the drawer and reports the event as handled.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        // Looked up under the drawer container, the view that holds the drawer's controls.
        Switch cash = activity.findViewById(R.id.drawerContainer).findViewById(R.id.cashSwitch);
        cash.performClick();
        assertEquals(Boolean.TRUE, await(sdk.getRepository().getCashEnabled()));

        activity.findViewById(R.id.action_quit_app).performClick();
        assertTrue(shadowOf(task).isFinishedAndRemoved());
    }

    @Test
    public void cashPurchaseIsListedUnderCashAndReprints() throws Exception {
        HORavKavSdk sdk = TestSession.login(app);
        BuyContractWithCashRequestBody body = new BuyContractWithCashRequestBody.Builder()
                .setContractId(1).setCardSerial(123456789L).setPinCode("1234").build();
        // The purchase is made straight through the REST API; an error code of 0 is what the test
        // accepts as success.
        assertEquals(0, sdk.getRestClient().api.buyContractWithCash(body).execute().body().status.errorCode);

        // ShadowMediaPlayer needs media info for any source it is given; an empty info for every
        // source lets the screens' sounds load.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // The returned device records each printout in its printed list.
        SimulatedTopwiseDevice device = TestSession.posTerminal(app);

        POSKPurchaseHistoryActivity activity = Robolectric.buildActivity(POSKPurchaseHistoryActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.container);
        // Tab 1 is the cash purchases tab, which is where the cash purchase above should be
        // listed.
        pager.setCurrentItem(1);
        ListView cash = rows(activity, 1);
        assertEquals(1, cash.getCount());

        shadowOf(cash).populateItems();
        // Rows of a list are not laid out under Robolectric until populateItems, so only after it
        // does getChildAt find the row's print button.
        cash.getChildAt(0).findViewById(R.id.action_print).performClick();
        await(() -> !device.printed.isEmpty());
        assertFalse(device.printed.isEmpty());
    }

    /** The purchase list of one tab, once its rows have arrived. */
    private static ListView rows(POSKPurchaseHistoryActivity activity, int tab) throws InterruptedException {
        // FragmentPagerAdapter tags its fragments as "android:switcher:", the pager's view id, ":"
        // and the position, so this finds the page fragment for the tab.
        String tag = "android:switcher:" + R.id.container + ":" + tab;
        // Pages are created lazily after setCurrentItem, so the fragment is awaited before its
        // view is read.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        View view = activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
        ListView list = view.findViewById(R.id.purchase_history_list);
        // Waits for the purchase rows to be loaded, so callers can count and click them.
        await(() -> list.getCount() > 0);
        return list;
    }
}
