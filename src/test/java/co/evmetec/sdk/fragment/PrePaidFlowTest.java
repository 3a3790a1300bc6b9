package co.evmetec.sdk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static co.evmetec.sdk.TestSession.await;

import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.R;
import co.evmetec.sdk.TestSession;
import co.evmetec.sdk.activity.HOMainActivity;
import co.evmetec.sdk.repository.EvmeTecRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StandInServer;

/**
 * A logged-in phone without a reader: the main screen offers the prepaid flow against the
 * stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class PrePaidFlowTest {

    private static int users;
    private HOMainActivity activity;
    private EvmeTecRepository repository;

    /** Each test is a new user of the stand-in, with no saved numbers or cards. */
    @Before
    public void setUp() throws Exception {
        TestSession.prepare(RuntimeEnvironment.getApplication());
        String phone = "5200000" + (++users);
        HORavKavSdk.getInstance().startForLogin(RuntimeEnvironment.getApplication(), "user-1", "client-key");
        repository = HORavKavSdk.getInstance().getRepository();
        await(repository.requestSmsCode("972", phone));
        await(repository.verifySmsCode("972", phone, StandInServer.smsCode(phone)));
    }

    private void startMainScreen() {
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

    @Test
    public void numberGivenIsAddedAndAWrongOneShowsItsMessage() throws Exception {
        startMainScreen();
        await(() -> shown() instanceof AddRavkavFragment);
        addNumber("12345678901");
        String message = activity.getString(R.string.server_alert_dialog_error_without_retry_message, 2);
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(message, ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        addNumber("20000001");
        await(() -> shown() instanceof ChooseProfileFragment);
        assertEquals("20000001", ((TextView) activity.findViewById(R.id.ravkavNumber)).getText().toString());
    }

    @Test
    public void savedNumberIsRemoved() throws Exception {
        await(repository.checkRavkavNumber("20000003"));
        startMainScreen();
        await(() -> activity.findViewById(R.id.infoAction) != null);
        activity.findViewById(R.id.infoAction).performClick();
        await(() -> shown() instanceof PrePaidRavkavInfoFragment);
        assertEquals("20000003", ((TextView) activity.findViewById(R.id.ravkavNumber)).getText().toString());

        activity.findViewById(R.id.removeAction).performClick();
        await(() -> activity.findViewById(R.id.removeCardAction) != null);
        activity.findViewById(R.id.removeCardAction).performClick();
        await(() -> shown() instanceof PrePaidMainFragment && activity.findViewById(R.id.noCards) != null);
        assertTrue(await(repository.getPrepaidContracts()).isEmpty());
        assertNull(activity.findViewById(R.id.infoAction));
    }
}
