/*
 * Drives the card read screen by switching between the no-support, waiting, reading, card-error
 * and NFC-off panels of one layout. onResume copies the support flag from the arguments into the
 * static mSupported, which decides whether the waiting or the no-support panel shows. While the
 * fragment is started, a receiver follows the NFC adapter state and toggles the waiting and
 * NFC-off panels. While it is resumed, a Wi-Fi network receiver restarts the host activity on
 * network changes. Outside code calls showReading, showCardError and showWaitForRead to move
 * between panels, and these need the view to exist.
 */
package co.evmetec.sdk.fragment;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.R;
import co.evmetec.sdk.RavKavLoader;
import co.evmetec.sdk.ui.common.HOCrashManager;
import co.evmetec.sdk.ui.hoponui.FillDrawable;

import java.util.Locale;

@Keep
public class HoCardReadFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "HoCardReadFragment";

    private static final String SUPPORTED = "Supported";
    public static int mSupported;
    private static final long FAKE_CARD_READ_TIME = 500;
    /*
     * Broadcast receiver for the nfc state
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing state extra is read as STATE_OFF. The turning-on and turning-off states
            // change nothing.
            if (intent.getAction().equals(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)) {
                int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
                switch (state) {
                    // vHolder is used without a null check; the receiver is unregistered in
                    // onStop, which comes before onDestroyView clears vHolder.
                    case NfcAdapter.STATE_OFF:
                        // NFC off put open nfc proposal
                        vHolder.waitingContainer.setVisibility(View.GONE);
                        vHolder.errorContainer.setVisibility(View.GONE);
                        vHolder.nfcOffView.setVisibility(View.VISIBLE);
                        break;
                    case NfcAdapter.STATE_ON:
                        vHolder.waitingContainer.setVisibility(View.VISIBLE);
                        vHolder.errorContainer.setVisibility(View.GONE);
                        vHolder.nfcOffView.setVisibility(View.GONE);

                        break;
                }
            }
        }
    };
    /*
     * NFC intent filter listening to NfcAdapter.ACTION_ADAPTER_STATE_CHANGED
     */
    private IntentFilter nfcIntentFilter;
    private ViewHolder vHolder;
    private ObjectAnimator cardReadAnimation;
    private FillDrawable backgroundFillDrawable;


    /**
     * Restarts the host activity when the Wi-Fi network state changes while this screen is
     * resumed.
     */
    private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().matches("android.net.wifi.STATE_CHANGE")) {
                Log.d(TAG, "mNetworkReceiver: network state has changed");

                // The action is a sticky broadcast, so registering in onResume delivers the
                // current state at once. That first delivery only sets the flag, and later ones
                // restart the activity.
                if (!shouldCallWifiBroadcastOnReceive) {
                    shouldCallWifiBroadcastOnReceive = true;
                } else {
                    // Finishes and then starts the same intent, with zero transitions on both
                    // sides so the restart shows no animation.
                    getActivity().finish();
                    getActivity().overridePendingTransition(0, 0);
                    getActivity().startActivity(getActivity().getIntent());
                    getActivity().overridePendingTransition(0, 0);
                }
            }
        }
    };

    private boolean shouldCallWifiBroadcastOnReceive = false;

    /**
     * Sync mode and POS devices count as enabled whatever the NFC hardware reports. Otherwise a
     * device with no adapter gives false.
     */
    private boolean isNfcAdapterEnabled() {
        final RavKavLoader ravKavLoader = RavKavLoader.getInstance();
        if (ravKavLoader.isSyncEnabled()) return true;
        final HORavKavSdk sdk = HORavKavSdk.getInstance();
        if (sdk.getRepository().isPosDevice()) return true;

        final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getContext());
        return nfcAdapter != null && nfcAdapter.isEnabled();
    }

    public static HoCardReadFragment newInstance(int supported) {
        Bundle bundle = new Bundle();
        HoCardReadFragment fragment = new HoCardReadFragment();
        bundle.putInt(SUPPORTED, supported);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Reads the static mSupported. The NFC-A or NFC-B flag goes to showWaitForRead, which shows
     * the waiting or NFC-off panel. 0 or 9 shows the no-support panel, and any other value leaves
     * the panels as they are.
     */
    private void updateSupported() {
        if (mSupported == NfcAdapter.FLAG_READER_NFC_A || mSupported == NfcAdapter.FLAG_READER_NFC_B) {
            showWaitForRead();
        } else if (mSupported == 0 || mSupported == 9) {
            vHolder.noSupportView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Opens the system NFC settings. When the user turns NFC on, the NFC state receiver switches
     * back to the waiting panel.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rk_nfc_on) {
            startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once per instance. onStart and onStop skip the NFC receiver whenever this is null.
        nfcIntentFilter = new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.rk_card_read, container, false);

        this.vHolder = new ViewHolder(layout);
        if (vHolder.cardImage != null) {
            backgroundFillDrawable = new FillDrawable(ContextCompat.getColor(getContext(), R.color.rk_card_fill));
            vHolder.cardImage.setBackground(backgroundFillDrawable);
        }
        // Runs with whatever mSupported was last stored, which can come from an earlier instance
        // because the field is static. onResume then sets it from this instance's arguments and
        // runs the update again.
        updateSupported();
        layout.findViewById(R.id.rk_nfc_on).setOnClickListener(this);
        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        nfcIntentFilter = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The show methods need a live view after this point; only showWaitForRead checks for
        // null.
        vHolder = null;
        backgroundFillDrawable = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mNetworkReceiver != null) {
            getActivity().unregisterReceiver(mNetworkReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the flag so the first network broadcast after each registration is skipped.
        shouldCallWifiBroadcastOnReceive = false;
        getActivity().registerReceiver(mNetworkReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        // The arguments must be present, as newInstance sets them.
        mSupported = getArguments().getInt(SUPPORTED);
        updateSupported();
        if (getActivity() != null) {
            // The title is cleared while resumed and set back to the main title in onStop.
            getActivity().setTitle("");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (nfcIntentFilter != null) {
            // Paired with onStop, so the NFC receiver is registered only between start and stop.
            getActivity().registerReceiver(broadcastReceiver, nfcIntentFilter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (nfcIntentFilter != null) {
            getActivity().unregisterReceiver(broadcastReceiver);
        }
        if (getActivity() != null) {
            getActivity().setTitle(R.string.ho_main_activity_title);
        }
    }

    /**
     * Hides every other panel except the NFC-off view, whose visibility is left as is. stringResId
     * becomes the error subtitle.
     */
    public void showCardError(int stringResId) {
        vHolder.noSupportView.setVisibility(View.GONE);
        vHolder.readingContainer.setVisibility(View.GONE);
        vHolder.waitingContainer.setVisibility(View.GONE);
        vHolder.errorContainer.setVisibility(View.VISIBLE);
        vHolder.subtitle.setText(stringResId);
    }

    public void showReading() {
        vHolder.noSupportView.setVisibility(View.GONE);
        vHolder.readingContainer.setVisibility(View.VISIBLE);
        vHolder.waitingContainer.setVisibility(View.GONE);
        vHolder.errorContainer.setVisibility(View.GONE);

        // Animates the card background fill from empty to full over 500 ms. backgroundFillDrawable
        // exists only when the layout has a cardImage view.
        cardReadAnimation = ObjectAnimator.ofFloat(backgroundFillDrawable, FillDrawable.FILL_PROGRESS, 0.0f, 1.0f);
        cardReadAnimation.setDuration(FAKE_CARD_READ_TIME);
        cardReadAnimation.start();
    }

    public void showWaitForRead() {
        // With no view, the problem is reported to the crash manager as a NullPointerException and
        // the call returns without changing panels.
        if (vHolder == null) {
            String str = "%s:showWaitForRead:vHolder ==null";
            String formatted = String.format(Locale.ENGLISH, str, TAG);
            NullPointerException npe = new NullPointerException(formatted);
            HOCrashManager.getInstance().logException(npe);
            return;
        }
        vHolder.noSupportView.setVisibility(View.GONE);
        vHolder.readingContainer.setVisibility(View.GONE);

        if (isNfcAdapterEnabled()) {
            vHolder.waitingContainer.setVisibility(View.VISIBLE);
            vHolder.errorContainer.setVisibility(View.GONE);
            vHolder.nfcOffView.setVisibility(View.GONE);
        } else {
            // The error panel keeps its current visibility when NFC is off.
            vHolder.waitingContainer.setVisibility(View.GONE);
            vHolder.nfcOffView.setVisibility(View.VISIBLE);

        }
    }

    private static class ViewHolder {

        private final View noSupportView, waitingContainer,
                readingContainer, errorContainer, nfcOffView, cardImage;
        private final TextView subtitle;

        ViewHolder(View layout) {
            noSupportView = layout.findViewById(R.id.rk_no_support);
            waitingContainer = layout.findViewById(R.id.readWaitingContainer);
            readingContainer = layout.findViewById(R.id.readReadingContainer);
            errorContainer = layout.findViewById(R.id.cardErrorContainer);
            nfcOffView = layout.findViewById(R.id.rk_nfc_is_off);
            cardImage = layout.findViewById(R.id.cardImage);
            // subtitle is searched only inside the error container, so that container must exist
            // in rk_card_read.
            subtitle = (TextView) errorContainer.findViewById(R.id.subtitle);
        }
    }
}
