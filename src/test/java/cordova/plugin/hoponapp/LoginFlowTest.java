package cordova.plugin.hoponapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static co.evmetec.sdk.TestSession.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.R;
import co.evmetec.sdk.TestSession;
import co.evmetec.sdk.activity.HOMainActivity;
import co.evmetec.sdk.activity.LoginActivity;
import co.evmetec.sdk.activity.POSKPurchaseHistoryActivity;
import co.evmetec.sdk.secure.Credentials;
import co.evmetec.sdk.secure.SecureStorage;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;

/**
 * The host's JavaScript starts the SDK through the plugin; the user logs in by SMS code against
 * the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs before every test, so each starts from the state TestSession sets up on the
        // Robolectric application.
        TestSession.prepare(app);
    }

    @Test
    public void startForLoginThenSmsCodeReachesMainScreen() throws Exception {
        HostExample host = HostExample.startForLogin("user-1", "client-key");
        ShadowLooper.idleMainLooper();
        // The id is "EvmetecApp1" because a new host's counter starts at zero and startForLogin is
        // its first exec. getStatus returns an int, which is why the enum's ordinal is compared.
        assertEquals(PluginResult.Status.OK.ordinal(), host.results.get("EvmetecApp1").getStatus());
        // getNextStartedActivity removes the intent from the queue, so later checks see only
        // activities started afterwards.
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, login).setup();
        LoginActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.phone_number_input)).setText(TestSession.PHONE);
        activity.findViewById(R.id.send_button).performClick();
        // The code field is only looked up after the send request finishes, so the test polls
        // until it exists.
        await(() -> activity.findViewById(R.id.sms_code_entry) != null);

        EditText code = activity.findViewById(R.id.sms_code_entry);
        String sent = StandInServer.smsCode(TestSession.PHONE);
        // This always picks a code that differs from the one sent: "1111" if "0000" was sent,
        // otherwise "0000". No click follows, so the dialog is expected from the text change
        // alone.
        code.setText("0000".equals(sent) ? "1111" : "0000");
        String badCode = app.getString(R.string.login_bad_code);
        await(() -> badCode.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals(badCode, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        code.setText(sent);
        // peek leaves the intent queued, so the getNextStartedActivity call below still returns
        // it.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);

        assertEquals(HOMainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(SecureStorage.getInstance(app).getToken());
    }

    /** The login screen the host's startForLogin opens. */
    private LoginActivity loginScreen() throws Exception {
        HostExample.startForLogin("user-1", "client-key");
        ShadowLooper.idleMainLooper();
        // The host is discarded; only the LoginActivity intent that startForLogin queued is used
        // to build the screen.
        return Robolectric.buildActivity(LoginActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test
    public void keyboardNextActionOnThePhoneNumberKeepsTheScreen() throws Exception {
        LoginActivity activity = loginScreen();
        EditText phone = activity.findViewById(R.id.phone_number_input);
        phone.setText(TestSession.PHONE);
        phone.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.findViewById(R.id.send_button));
    }

    @Test
    public void sixthCodeRequestForOnePhoneShowsTooManyAttempts() throws Exception {
        LoginActivity activity = loginScreen();
        String phone = "509999999";
        // Five requests go straight through the repository, each awaited. The click below is
        // therefore the sixth request for this number.
        for (int i = 0; i < 5; i++) {
            await(HORavKavSdk.getInstance().getRepository().requestSmsCode("972", phone));
        }
        ((EditText) activity.findViewById(R.id.phone_number_input)).setText(phone);
        activity.findViewById(R.id.send_button).performClick();
        String tooMany = app.getString(R.string.login_too_many_login_attempts);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && tooMany.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals(tooMany, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void loginExternalAnswersJavaScript() throws Exception {
        HostExample host = HostExample.startForLogin("user-1", "client-key");
        // This is the host's second exec, so its id is "EvmetecApp2". The reply may come later,
        // hence the wait.
        String callbackId = host.exec("loginExternal", new JSONArray());
        await(() -> host.results.containsKey(callbackId));
        assertEquals("true", host.results.get(callbackId).getStrMessage());
    }

    @Test
    public void unauthorizedReplySendsUserBackToLoginUntilLoggedInAgain() throws Exception {
        HORavKavSdk sdk = TestSession.login(app);
        // Replaces the logged-in credentials. The screen built next is expected to finish and open
        // LoginActivity.
        sdk.getRestClient().setCredentials(new Credentials("expired", "secret", null));
        // Clears earlier intents so the one checked below comes from the history screen.
        shadowOf(app).clearNextStartedActivities();
        POSKPurchaseHistoryActivity screen = Robolectric.buildActivity(POSKPurchaseHistoryActivity.class).setup().get();
        await(screen::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        TestSession.login(app);
        HOMainActivity main = Robolectric.buildActivity(HOMainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // After logging in again, the main screen must stay open.
        assertFalse(main.isFinishing());
    }

    @Test
    public void topupParametersRefusedWithoutDataCrashNoThread() throws Exception {
        HORavKavSdk sdk = TestSession.login(app);
        sdk.getRestClient().setCredentials(new Credentials("expired", "secret", null));
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Collects errors that escape any thread. The previous handler is restored in the finally
        // block so later tests keep it.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> uncaught.add(error));
        // A refusal is recognised only by this log message on the "DataRepository" tag.
        BooleanSupplier refusalTaken = () -> ShadowLog.getLogsForTag("DataRepository").stream()
                .anyMatch(log -> log.msg.equals("fail fetchRavkavParams"));
        try {
            sdk.getRepository().getRavkavParameters();
            // The wait ends on either outcome, so a crash is reported instead of waiting for a log
            // line that never comes.
            await(() -> !uncaught.isEmpty() || refusalTaken.getAsBoolean());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Comparing against an empty list puts any caught errors into the failure message.
        assertEquals(Collections.emptyList(), uncaught);
        assertTrue(refusalTaken.getAsBoolean());
    }

    @Test
    public void missingKeyComesBackAsError() {
        HostExample host = Robolectric.buildActivity(HostExample.class).setup().get();
        // The argument object has neither text nor clientKey. The error result is checked
        // immediately, without awaiting.
        String callbackId = host.exec("startForLogin", new JSONArray().put(new org.json.JSONObject()));
        assertEquals(PluginResult.Status.ERROR.ordinal(), host.results.get(callbackId).getStatus());
    }
}
