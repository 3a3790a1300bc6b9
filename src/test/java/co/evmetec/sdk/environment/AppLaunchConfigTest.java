package co.evmetec.sdk.environment;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLaunchConfigTest {

    @Test
    public void hostSettingPointsEveryServiceAtThisMachine() {
        Environment2 env = AppLaunchConfig.getInstance(RuntimeEnvironment.getApplication()).getEnvironment();

        assertEquals("http://127.0.0.1:18080/v0.15/1/isr/", env.getBaseUrl());
        assertEquals("http://127.0.0.1:18080/", env.getHostUrl());
        assertEquals("http://127.0.0.1:18080/xpo/services/Relay", env.merchantConfig.relayUrl);
        assertEquals("http://127.0.0.1", env.hostOverride);
    }
}
