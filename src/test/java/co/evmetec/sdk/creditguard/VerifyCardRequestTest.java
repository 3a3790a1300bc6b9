package co.evmetec.sdk.creditguard;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.CreditGuardRelay;
import stubs.server.StandInServer;

/** Card verification through CreditGuardService and the ksoap2 stand-in, against the relay stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VerifyCardRequestTest {

    private static VerifyResponse verify(String path) throws Exception {
        return new VerifyCardRequest.Builder()
                .setEndpointUrl("http://127.0.0.1:" + StandInServer.start(0) + path)
                .setTerminalNumber("0962832").setLanguage("HEB")
                .setCardNo("4580123412341234").setCardExpiration("0130").setCvv("123")
                .build().verify();
    }

    @After
    public void decline() {
        // Approval is static relay state, so it is reset after each test.
        CreditGuardRelay.approveCards(false);
    }

    @Test
    public void relayDeclinesUnlessApproved() throws Exception {
        VerifyResponse declined = verify("/xpo/services/Relay");
        // Result code 6 with the relay's message is the declined answer.
        assertEquals(6, declined.resultCode);
        assertEquals("Declined", declined.userMessage);

        CreditGuardRelay.approveCards(true);
        VerifyResponse approved = verify("/xpo/services/Relay");
        assertEquals(0, approved.resultCode);
        // The mask keeps the first six and last four digits of the number sent.
        assertEquals("458012******1234", approved.cardMask);
        assertEquals("Visa", approved.cardBrand);
        assertEquals(true, approved.cardId.endsWith("1234"));
    }

    @Test
    public void transportFailureIsServerError() throws Exception {
        // No service answers on this path, so the request fails in transport rather than with a
        // relay answer.
        VerifyResponse response = verify("/no/such/service");
        assertEquals(-1, response.resultCode);
        assertEquals("Server Error", response.userMessage);
    }
}
