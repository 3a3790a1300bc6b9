/*
 * Main POS screen: it provides a settings drawer, a quit button and a progress indicator, and it
 * opens POSKehilotRKActivity when a card is read. The POS wrapper, RavkavWrapper, the USB NFC
 * wrapper and RavKavLoader all feed launchRavkavActivity. A blocked-card overlay is shown either
 * at once, with refreshPending set until the POS card-read listener reports false, or with a
 * five-second fade. onResume clears the pending flag, restarts POS reading and subscribes to the
 * loader again.
 */
package co.evmetec.sdk.activity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import co.evmetec.sdk.ActivityHelper;
import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.R;
import co.evmetec.sdk.RavKavLoader;
import co.evmetec.sdk.blueposwrapper.BluePOSWrapperAbs;
import co.evmetec.sdk.blueposwrapper.BluePOSWrapperBuilder;
import co.evmetec.sdk.fragment.KehilotDrawerFragment;
import co.evmetec.sdk.hravkav.HOUSBNFCWrapper;
import co.evmetec.sdk.hravkav.RavKavParser;
import co.evmetec.sdk.hravkav.RavkavWrapper;

import com.zenvovel.calypso.rav_kav_objects.RavKavObject;

import java.util.ArrayList;

public class POSKehilotMainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set only when the overlay is shown at once for errorType 1; onPosEnabledChanged clears it
     * when it hides the overlay, and onResume also resets it.
     */
    private boolean refreshPending;
    private MainViews views;

    private BluePOSWrapperAbs posWrapper;
    private RavkavWrapper ravkavWrapper;
    private HOUSBNFCWrapper usbNfcWrapper;

    /**
     * Called on every resume; cards load only while validation is enabled and arrive through
     * onCardsReceived with errorType 0.
     */
    private void subscribeToCards() {
        if (RavKavLoader.getInstance().isValidationEnabled()) {
            RavKavLoader.getInstance().load(this::onCardsReceived);
        }
    }

    /**
     * errorType 0 matches no case in the switch, so a blocked-card event from these sources is
     * only logged and no overlay appears.
     */
    private void handleRavkavData(ArrayList<RavKavObject> objects) {
        launchRavkavActivity(objects, 0);
    }

    private void launchRavkavActivity(ArrayList<RavKavObject> objects, int errorType) {
        Log.v("POSMainActivity", "StartRavkavActivity");
        try {
            Intent intent = new Intent(getBaseContext(), POSKehilotRKActivity.class);
            Bundle bundle = RavKavParser.toBundle(objects);
            intent.putExtras(bundle);
            // toBundle has already succeeded at this point, so progress is hidden only when the
            // next activity is actually started.
            setViewsVisible(false);
            startActivity(intent);
        } catch (RavKavParser.EventException ee) {
            // Type 1 leaves the overlay fully opaque until the POS card-read listener reports
            // false; type 2 fades it from alpha 1 through 0.8 to 0 over 5000 ms. Both restart POS
            // reading.
            switch (errorType) {
                case 1: {
                    refreshPending = true;
                    views.showBlockedContainerImmediate();
                    posWrapper.start();
                    break;
                }
                case 2: {
                    views.showBlockedContainer();
                    posWrapper.start();
                    break;
                }
            }
            Log.e("POSMainActivity", "StartRavkavActivity", ee);

        } catch (RavKavParser.RavKavException re) {
            Log.w("POSMainActivity", "StartRavkavActivity", re);
            posWrapper.start();
        }
    }

    private void setupHomeButton() {
        ActionBar supportActionBar = getSupportActionBar();
        // Fails fast if setSupportActionBar in onCreate did not install a bar; it must run after
        // that call.
        if (supportActionBar == null) throw new RuntimeException("getSupportActionBar return null");
        supportActionBar.setHomeButtonEnabled(true);
    }

    private void onCardsReceived(ArrayList<RavKavObject> objects) {
        launchRavkavActivity(objects, 0);
    }

    /**
     * Only a false value with a pending immediate overlay hides it; true values are ignored.
     */
    private void onPosEnabledChanged(boolean enabled) {
        if (!enabled) {
            if (views != null && refreshPending) {
                refreshPending = false;
                views.hideBlockedContainer();
            }
        }
    }

    private void setupPosWrapper() {
        posWrapper = new BluePOSWrapperBuilder().setEnabled(true)
                .build(getBaseContext());
        getLifecycle().addObserver(posWrapper);

        posWrapper.setDataListener(this::launchRavkavActivity);
        // The POS read state controls progress directly: true shows it and false hides it.
        posWrapper.setReadStateListener((isBusy) -> setViewsVisible(isBusy));
        posWrapper.setCardReadListener(
                this::onPosEnabledChanged);
    }

    private void onRavkavStateChanged(boolean isBusy) {
        if (isBusy) setViewsVisible(true);
    }

    private void setupRavkavWrapper() {
        ravkavWrapper = new RavkavWrapper(this, 1);
        getLifecycle().addObserver(ravkavWrapper);
        ravkavWrapper.setBusyListener(this::onRavkavStateChanged);
        ravkavWrapper.setResultListener(this::handleRavkavData);
    }

    private void onUsbStateChanged(boolean isBusy) {
        if (isBusy) setViewsVisible(true);
    }

    private void setupUsbNfcWrapper() {
        usbNfcWrapper = new HOUSBNFCWrapper(getBaseContext(), 1);
        getLifecycle().addObserver(usbNfcWrapper);
        usbNfcWrapper.setReaderStateListener(this::onUsbStateChanged);
        usbNfcWrapper.setCardReadListener(this::handleRavkavData);
        // A USB reader error hides the progress view.
        usbNfcWrapper.setErrorListener(status -> setViewsVisible(false));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pos_kehilot_activity_main);
        views = new MainViews(this);
        findViewById(R.id.action_quit_app).setOnClickListener(this);
        setSupportActionBar(views.toolbar);
        setupHomeButton();

        views.toolbar.setNavigationIcon(R.drawable.ic_settings_white_24dp);
        KehilotDrawerFragment fragment = KehilotDrawerFragment.newInstance();
        // The drawer layout from MainViews is bound before the fragment is committed into
        // drawerContainer.
        fragment.bindDrawerLayout(views.drawer);
        getSupportFragmentManager().beginTransaction().replace(R.id.drawerContainer, fragment).commit();
        views.toolbar.setNavigationIcon(R.drawable.ic_settings_white_24dp);
        setupPosWrapper();
        setupRavkavWrapper();
        setupUsbNfcWrapper();

        Log.w("POSMainActivity", Build.MANUFACTURER);

        ActivityHelper.observeLoginRequirement(this);
    }

    /**
     * Returns quietly once onDestroy has cleared views; INVISIBLE keeps the progress view's layout
     * space.
     */
    public void setViewsVisible(boolean isReading) {
        if (views == null) return;
        views.progressView.setVisibility(isReading ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.action_quit_app) {
            HORavKavSdk.getInstance().quitRKSDK();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        views = null;

        posWrapper = null;
        ravkavWrapper = null;
        usbNfcWrapper = null;
    }

    private static class MainViews {
        private final Toolbar toolbar;
        private final DrawerLayout drawer;
        private View progressView;
        private View blockedContainer;
        private ObjectAnimator blockedAnimator;


        MainViews(Activity activity) {
            toolbar = activity.findViewById(R.id.hotoolbar);
            drawer = activity.findViewById(R.id.sideDrawer);
            progressView = activity.findViewById(R.id.progress);
            blockedContainer = activity.findViewById(R.id.ravkav_blocked_container);
            // The overlay starts invisible; after a fade its alpha stays at 0, which is why
            // showBlockedContainerImmediate sets alpha back to 1.
            blockedAnimator = ObjectAnimator.ofFloat(blockedContainer, View.ALPHA, 1.0f, 0.8f, 0.0f);
            blockedAnimator.setDuration(5000);
            blockedContainer.setVisibility(View.INVISIBLE);
        }

        public void hideBlockedContainer() {
            blockedContainer.setVisibility(View.INVISIBLE);
        }

        public void showBlockedContainer() {
            blockedContainer.setVisibility(View.VISIBLE);
            blockedAnimator.start();
        }

        public void showBlockedContainerImmediate() {
            blockedContainer.setVisibility(View.VISIBLE);
            blockedContainer.setAlpha(1.0f);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The home button opens the settings drawer from its start edge instead of navigating
            // back.
            views.drawer.openDrawer(Gravity.START);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v("POSMainActivity", "POSMainActivity:onResume");
        refreshPending = false;

        // Restarts POS reading on every resume before subscribing to loader cards.
        posWrapper.start();
        subscribeToCards();
    }
}
