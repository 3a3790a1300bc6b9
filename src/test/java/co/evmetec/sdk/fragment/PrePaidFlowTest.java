package co.evmetec.sdk.fragment;

import static org.junit.Assert.assertEquals;
import static co.evmetec.sdk.TestSession.await;

import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import co.evmetec.sdk.R;
import co.evmetec.sdk.TestSession;
import co.evmetec.sdk.activity.HOMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A logged-in phone without a reader: the main screen offers the prepaid flow against the
 * stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class PrePaidFlowTest {

    private HOMainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSession.login(RuntimeEnvironment.getApplication());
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
        await(() -> shown() instanceof AddRavkavFragment);
        addNumber("12345678901");
        String message = activity.getString(R.string.server_alert_dialog_error_without_retry_message, 2);
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(message, ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        addNumber("20000001");
        await(() -> shown() instanceof ChooseProfileFragment);
        assertEquals("20000001", ((TextView) activity.findViewById(R.id.ravkavNumber)).getText().toString());
    }
}
