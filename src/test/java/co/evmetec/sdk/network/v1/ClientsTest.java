/*
 * Runs a login and then a REST call against a local server started on port 3322. DashClient and
 * EvmeTecClient take their URLs from the Environment that AppLaunchConfig builds for the app. The
 * order matters: the SMS code exists only after createUser, and the token and user secret from
 * createToken are what let the signed getKiosk succeed.
 */
package co.evmetec.sdk.network.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import co.evmetec.sdk.environment.AppLaunchConfig;
import co.evmetec.sdk.environment.Environment;
import co.evmetec.sdk.network.v1.models.AuthPayload;
import co.evmetec.sdk.network.v1.models.DashPhone;
import co.evmetec.sdk.network.v1.models.DashTokenParameters;
import co.evmetec.sdk.network.v1.responses.KioskResponse;
import co.evmetec.sdk.secure.Credentials;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ClientsTest {

    /** The manifest's host setting leads both clients to the stand-in; REST calls are signed. */
    @Test
    public void loginThenSignedRestCall() throws Exception {
        // The port must match the host the app's Environment resolves to, or neither client
        // reaches this server.
        StandInServer.start(3322);
        Application app = RuntimeEnvironment.getApplication();
        Environment env = AppLaunchConfig.getInstance(app).getEnvironment();
        DashClient dash = new DashClient(app, env.getHostUrl(), null);

        assertEquals(0, dash.dashApi.createUser(new DashPhone("501234567", "key", "972")).execute().body().status.errorCode);
        // Takes the code the server recorded for this phone, in place of an SMS.
        String code = StandInServer.smsCode("501234567");
        AuthPayload auth = dash.dashApi.createToken(new DashTokenParameters("501234567", "972", code, "key")).execute().body();
        assertNotNull(auth.data.token);

        EvmeTecClient unsigned = new EvmeTecClient(app, env.getBaseUrl(), null);
        // Without credentials the kiosk request is refused with error code 1.
        assertEquals(1, unsigned.api.getKiosk().execute().body().status.errorCode);

        // Same base URL, now with the token and user secret from createToken; the third credential
        // is left null.
        EvmeTecClient client = new EvmeTecClient(app, env.getBaseUrl(), new Credentials(auth.data.token, auth.data.userSecret, null));
        KioskResponse kiosk = client.api.getKiosk().execute().body();
        assertEquals(0, kiosk.status.errorCode);
        assertNotNull(kiosk.data.kiosk);
    }
}
