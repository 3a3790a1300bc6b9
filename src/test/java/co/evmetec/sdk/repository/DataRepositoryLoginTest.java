package co.evmetec.sdk.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.arch.lifecycle.LiveData;

import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.secure.SecureStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.StandInServer;

/**
 * Login by SMS code through the SDK's repository against the stand-in backend: a wrong code is
 * refused with count 1, the code the stand-in sent logs in and stores the credentials.
 */
@RunWith(RobolectricTestRunner.class)
public class DataRepositoryLoginTest {

    @Test
    public void smsLoginStoresCredentials() throws Exception {
        StandInServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        HORavKavSdk.getInstance().startForLogin(app, "", "test-client");
        EvmeTecRepository repository = HORavKavSdk.getInstance().getRepository();

        OptionState sent = await(repository.requestSmsCode("972", "501234567"));
        assertTrue(sent.enabled);

        FlagAndCount wrong = await(repository.verifySmsCode("972", "501234567", "xxxx"));
        assertFalse(wrong.enabled);
        assertEquals(1, wrong.count);

        FlagAndCount ok = await(repository.verifySmsCode("972", "501234567", StandInServer.smsCode("501234567")));
        assertTrue(ok.enabled);
        assertNotNull(SecureStorage.getInstance(app).getToken());
        assertEquals("501234567", repository.getUserName());
    }

    private static <T> T await(LiveData<T> data) throws InterruptedException {
        for (int i = 0; i < 100 && data.getValue() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return data.getValue();
    }
}
