/*
 * Runs the card-reading screen: on creation it decides whether a reader is available and then
 * shows either the card-read fragment or the prepaid contract screens. Three card sources feed it:
 * the POS wrapper, RavkavWrapper and the USB NFC wrapper, each added as a lifecycle observer. Read
 * objects go through RavKavParser.toBundle into an RKActivity intent, and parser failures send the
 * read fragment back to its waiting state. The `supported` id is kept across recreation, and a
 * weak reference to the read fragment is shared by all callbacks. onCreate must build the views
 * before the toolbar and create the POS wrapper before onResume starts it.
 */
package co.evmetec.sdk.activity;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;

import co.evmetec.sdk.ActivityHelper;
import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.R;
import co.evmetec.sdk.RavKavLoader;
import co.evmetec.sdk.blueposwrapper.BluePOSWrapperAbs;
import co.evmetec.sdk.blueposwrapper.BluePOSWrapperBuilder;
import co.evmetec.sdk.database.entities.NfcSupport;
import co.evmetec.sdk.fragment.AddRavkavFragment;
import co.evmetec.sdk.fragment.HoCardReadFragment;
import co.evmetec.sdk.fragment.PrePaidMainFragment;
import co.evmetec.sdk.hravkav.HOUSBNFCWrapper;
import co.evmetec.sdk.hravkav.RavKavParser;
import co.evmetec.sdk.hravkav.RavkavWrapper;
import co.evmetec.sdk.ui.hoponui.DialogBuilder;
import co.evmetec.sdk.viewmodel.ContractsViewModel;
import co.evmetec.sdk.viewmodel.PrepaidViewModel;

import com.zenvovel.calypso.rav_kav_objects.RavKavObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class HOMainActivity extends AppCompatActivity {
    /**
     * Started on every resume and restarted after a blocked-card dialog callback or a parser
     * failure; onDestroy sets it to null.
     */
    private BluePOSWrapperAbs posWrapper;
    private RavkavWrapper ravkavWrapper;
    private ToolbarHolder views;
    private HOUSBNFCWrapper usbNfcWrapper;

    /**
     * Support id handed to HoCardReadFragment; it starts at 1, can be restored from saved state,
     * and is replaced by the id from the contract settings once they arrive.
     */
    private int supported;
    /**
     * Null until showReadFragment runs; because the reference is weak, get() can return null after
     * the fragment is collected, so every use checks it.
     */
    private WeakReference<HoCardReadFragment> fragmentRef;

    /**
     * A null emission leaves the progress view visible and shows no fragment; any non-null support
     * hides progress and stores its id before choosing a screen.
     */
    private void handleNfcSupport(NfcSupport support) {
        Log.d(TAG, "isNFCSupported: " + support);

        if (support != null) {
            views.progressView.setVisibility(View.GONE);
            supported = support.getId();
            // support state 9 falls back to the prepaid contracts instead of the card reader
            if (9 == supported) {
                observePrepaidContracts();
                return;
            }
            showReadFragment();
        }
    }

    /**
     * Matches the BlockedCardCallback shape; message and code are ignored, the fragment returns to
     * waiting and POS reading restarts.
     */
    private void showWaitAndResetPos(String message, int code) {
        HoCardReadFragment fragment = fragmentRef == null ? null : fragmentRef.get();
        if (fragment != null) fragment.showWaitForRead();
        posWrapper.start();
    }

    private void handleRavkavData(ArrayList<RavKavObject> objects) {
        startRavkavActivity(objects);
    }

    /**
     * Null or empty contracts, e.g. size 0, lead to the add-card screen; one or more contracts
     * lead to PrePaidMainFragment.newInstance(true).
     */
    private void onContractsLoaded(List<?> contracts) {
        views.progressView.setVisibility(View.GONE);
        if (contracts == null || contracts.size() == 0) {
            showAddRavkavFragment();
            return;
        }
        showPrepaidFragment();
    }

    private static final String TAG = "HOMainActivity";

    /**
     * Only a busy signal of true changes the UI; false is ignored here, as in onRavkavReadState
     * and onUsbStateChanged.
     */
    private void refreshReadingIfNeeded(boolean isBusy) {
        if (isBusy) showReadingIfVisible();
    }

    @IdRes
    public int getContentFragmentId() {
        return R.id.main_content_fragment;
    }

    private void showPrepaidFragment() {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(getContentFragmentId(), PrePaidMainFragment.newInstance(true))
                .commit();
    }

    private void onRavkavReadState(boolean isBusy) {
        if (isBusy) showReadingIfVisible();
    }

    private void showAddRavkavFragment() {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(getContentFragmentId(), AddRavkavFragment.newInstance())
                .commit();
    }

    /**
     * Busy changes update the reading indicator, and results go to handleRavkavData and then
     * startRavkavActivity.
     */
    private void setupRavkavWrapper() {
        ravkavWrapper = new RavkavWrapper(HOMainActivity.this, 1);
        getLifecycle().addObserver(ravkavWrapper);
        ravkavWrapper.setBusyListener(this::onRavkavReadState);
        ravkavWrapper.setResultListener(this::handleRavkavData);
    }

    /**
     * Shared by RavkavWrapper, the USB wrapper and RavKavLoader; unlike launchRavkavActivity, none
     * of its error paths restart the POS wrapper.
     */
    private void startRavkavActivity(ArrayList<RavKavObject> objects) {
        Log.v(TAG, "startRavkavActivity");

        try {
            Intent intent = new Intent(getBaseContext(), RKActivity.class);
            Bundle bundle = RavKavParser.toBundle(objects);
            intent.putExtras(bundle);
            startActivity(intent);
        } catch (RavKavParser.ContractException ce) {
            Log.w(TAG, "RKParser.getRavkavBundle2", ce);
            HoCardReadFragment fragment = fragmentRef == null ? null : fragmentRef.get();
            if (fragment != null) {
                // The error appears at once on the next step; after 5000 ms this runnable reads
                // the weak reference again and switches back to waiting only if the fragment still
                // exists.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        HoCardReadFragment fragment = fragmentRef.get();
                        if (fragment != null) fragment.showWaitForRead();
                    }
                }, 5000);

                fragment.showCardError(R.string.rk_card_error_invalid);
            }
        } catch (RavKavParser.EventException ee) {
            Log.w(TAG, "RKParser.getRavkavBundle2", ee);
            HoCardReadFragment fragment = fragmentRef == null ? null : fragmentRef.get();
            if (fragment != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        HoCardReadFragment fragment = fragmentRef.get();
                        if (fragment != null) fragment.showWaitForRead();
                    }
                }, 5000);

                // The dialog gets no callback here, so the return to waiting comes only from the
                // delayed runnable above.
                showCardBlockedDialog(null);
            }
        } catch (RavKavParser.RavKavException re) {
            // Any other parser failure sends the fragment straight back to waiting without showing
            // an error.
            Log.w(TAG, "RKParser.getRavkavBundle2", re);
            if (fragmentRef != null) {
                HoCardReadFragment fragment = fragmentRef.get();
                if (fragment != null) fragment.showWaitForRead();
            }
        }
    }

    /**
     * The dialog is shown through the fragment manager under the tag "cardIsBlocked"; the callback
     * is passed through and may be null.
     */
    private void showCardBlockedDialog(DialogBuilder.BlockedCardCallback callback) {
        new DialogBuilder.AlertDialogBuilder(getBaseContext(), 0)
                .setTitle(R.string.rk_read_alert_card_is_blocked_title)
                .setMessage(R.string.rk_read_alert_card_is_blocked_message)
                .setPositiveButton(R.string.rk_read_alert_card_is_blocked_positive_button)
                .show(getSupportFragmentManager(), "cardIsBlocked", callback);
    }

    /**
     * Keeps the toolbar and progress view found by id once in onCreate; the progress view stays
     * visible until a settings or contracts result hides it.
     */
    private static class ToolbarHolder {
        private final Toolbar toolbar;
        private View progressView;


        ToolbarHolder(Activity activity) {
            toolbar = activity.findViewById(R.id.hotoolbar);
            progressView = activity.findViewById(R.id.progress);
        }

    }

    private void onUsbStateChanged(boolean isBusy) {
        if (isBusy) showReadingIfVisible();
    }

    private void onReaderStateChanged(boolean enabled) {

    }

    private void resetRepository() {
        HORavKavSdk.getInstance().getRepository().reset();
    }

    /**
     * Checks run in order: a POS device always counts as supported; otherwise a cached loader flag
     * decides through isSyncEnabled; otherwise the NFC system feature or a Topwise device is
     * required.
     */
    private boolean isReaderSupported() {
        if (HORavKavSdk.getInstance().getRepository().isPosDevice()) return true;
        if (RavKavLoader.getInstance().isCachedFlag())
            return RavKavLoader.getInstance().isSyncEnabled();
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)
                || BluePOSWrapperAbs.isTopwiseDevice();
    }

    private void onReadyToRead() {
        observeCardData();
    }

    /**
     * Shows the reading state and starts the loader only when validation is enabled; loaded cards
     * go to startRavkavActivity.
     */
    private void observeCardData() {
        if (RavKavLoader.getInstance().isValidationEnabled()) {
            showReadingIfVisible();
            RavKavLoader.getInstance().load(this::startRavkavActivity);
        }
    }

    private void setupToolbar() {
        setSupportActionBar(views.toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        // setSupportActionBar on the line before must have set the bar, otherwise creation fails
        // here.
        if (supportActionBar == null) throw new RuntimeException("getSupportActionBar return null");
        supportActionBar.setHomeButtonEnabled(true);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        setTitle("");
        if (null != views.toolbar) {
            views.toolbar.setNavigationIcon(R.drawable.arrow_right);
            views.toolbar.setNavigationOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The arrow first pops fragment back-stack entries and only falls through to
                    // the activity's back handling when the stack is empty.
                    if (getSupportFragmentManager().getBackStackEntryCount() > 0)
                        getSupportFragmentManager().popBackStack();
                    else onBackPressed();
                }
            });
        }
    }

    /**
     * The data listener also receives an errorType, which launchRavkavActivity uses to pick the
     * blocked-card callback.
     */
    private void setupPosWrapper() {
        posWrapper = new BluePOSWrapperBuilder().setEnabled(true)
                .build(getBaseContext());
        getLifecycle().addObserver(posWrapper);

        posWrapper.setDataListener(this::launchRavkavActivity);
        posWrapper.setReadStateListener(this::refreshReadingIfNeeded);
        posWrapper.setCardReadListener(
                this::onReaderStateChanged);
    }

    private void launchRavkavActivity(ArrayList<RavKavObject> objects, int errorType) {
        Log.v("HOMainActivity", "StartRavkavActivity");
        try {
            Intent intent = new Intent(getBaseContext(), RKActivity.class);
            Bundle bundle = RavKavParser.toBundle(objects);
            intent.putExtras(bundle);
            startActivity(intent);
        } catch (RavKavParser.ContractException ce) {
            Log.w("HOMainActivity", "RKParser.getRavkavBundle2", ce);
            HoCardReadFragment fragment = fragmentRef == null ? null : fragmentRef.get();
            if (fragment != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        HoCardReadFragment fragment = fragmentRef.get();
                        if (fragment != null) fragment.showWaitForRead();
                    }
                }, 5000);

                fragment.showCardError(R.string.rk_card_error_invalid);
            }
        } catch (RavKavParser.EventException ee) {
            // Type 1 and type 2 each show the blocked dialog with their own callback; any other
            // value shows no dialog and is only logged.
            switch (errorType) {
                case 1: {
                    showCardBlockedDialog(this::showWaitAndResetPos);
                    break;
                }
                case 2: {
                    showCardBlockedDialog(this::showWaitAndResetPosFromAlert);
                    break;
                }
            }
            Log.e("HOMainActivity", "StartRavkavActivity", ee);

        } catch (RavKavParser.RavKavException re) {
            // Any other parser failure just resumes POS reading.
            Log.w("HOMainActivity", "StartRavkavActivity", re);
            posWrapper.start();
        }
    }

    private void showWaitAndResetPosFromAlert(String message, int code) {
        HoCardReadFragment fragment = fragmentRef == null ? null : fragmentRef.get();
        if (fragment != null) fragment.showWaitForRead();
        posWrapper.start();
    }

    /**
     * A USB reader error sends the fragment back to waiting, and its status value is not used.
     */
    private void setupUsbNfcWrapper() {
        usbNfcWrapper = new HOUSBNFCWrapper(getBaseContext(), 1);
        getLifecycle().addObserver(usbNfcWrapper);
        usbNfcWrapper.setReaderStateListener(this::onUsbStateChanged);
        usbNfcWrapper.setCardReadListener(this::handleRavkavData);
        usbNfcWrapper.setErrorListener(status -> {
            HoCardReadFragment fragment = fragmentRef == null ? null : fragmentRef.get();
            if (fragment != null) fragment.showWaitForRead();
        });
    }

    /**
     * The reading state is shown only when the fragment is still alive and visible, so signals
     * that arrive before the fragment is attached are dropped.
     */
    private void showReadingIfVisible() {
        if (fragmentRef != null) {
            HoCardReadFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.isVisible()) fragment.showReading();
        }
    }

    /**
     * runOnCommit calls onReadyToRead only after the replace has been committed, so the fragment
     * exists before loading starts.
     */
    private void showReadFragment() {
        HoCardReadFragment fragment = HoCardReadFragment.newInstance(supported);
        fragmentRef = new WeakReference<>(fragment);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(getContentFragmentId(), fragment)
                .runOnCommit(this::onReadyToRead).commit();
    }

    /**
     * The observer follows the activity lifecycle, and each emission runs onContractsLoaded again,
     * replacing the content fragment.
     */
    private void observePrepaidContracts() {
        PrepaidViewModel model = ViewModelProviders.of(this).get(PrepaidViewModel.class);
        model.getPrepaidContracts().observe(this, this::onContractsLoaded);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ho_main);
        views = new ToolbarHolder(this);
        setupToolbar();
        setupRavkavWrapper();
        setupPosWrapper();
        setupUsbNfcWrapper();
        // The repository reset runs before isReaderSupported, which asks the same repository
        // whether this is a POS device.
        resetRepository();

        // The restored value is used only if no settings arrive; handleNfcSupport overwrites it
        // with each non-null support.
        supported = 1;
        if (savedInstanceState != null) {
            supported = savedInstanceState.getInt(SAVED_SUPPORTED_KEY, 1);
        }

        views.progressView.setVisibility(View.VISIBLE);

        // When no reader is available, the prepaid contract screens are shown instead.
        if (isReaderSupported()) {
            ViewModelProviders.of(this).get(ContractsViewModel.class).getContractSettings().observe(this, this::handleNfcSupport);
        } else {
            observePrepaidContracts();
        }

        ActivityHelper.observeLoginRequirement(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Setting these to null drops the references after destruction; onResume reads posWrapper,
        // so it must not run after this point.
        views = null;
        posWrapper = null;
        ravkavWrapper = null;
    }

    static private final String SAVED_SUPPORTED_KEY = "savedSupported";

    @Override
    protected void onResume() {
        super.onResume();
        posWrapper.start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore it under the same key after recreation.
        outState.putInt(SAVED_SUPPORTED_KEY, supported);
    }
}
