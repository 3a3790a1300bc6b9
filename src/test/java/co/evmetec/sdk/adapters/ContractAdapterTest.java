/*
 * Tests static helpers of ContractAdapter on hand-built catalogue rows and card contracts:
 * matching a contract on the card to its catalogue entry, filtering the catalogue by a holder's
 * profiles, the window in which a charge can be cancelled, and the plain contract title. catalogue
 * builds a ContractDetails the way the DAO fills one, and charged builds a contract as read from
 * the card with a given event time.
 */
package co.evmetec.sdk.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import co.evmetec.sdk.R;
import co.evmetec.sdk.database.entities.Contract;
import co.evmetec.sdk.database.entities.ContractDetails;
import co.evmetec.sdk.database.entities.ContractInfo;
import co.evmetec.sdk.database.entities.CustomerProfile;
import co.evmetec.sdk.database.entities.PredefinedContract;
import co.evmetec.sdk.hravkav.HORKProfileDate;
import co.evmetec.sdk.hravkav.RavKavParser;
import co.evmetec.sdk.hravkav.TransferContract;
import co.evmetec.sdk.network.v1.NamedIdItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContractAdapterTest {
    /**
     * Milliseconds in a day, held as a long so products such as 5000 * DAY are computed in long
     * arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** A catalogue row as ContractDaoImpl reads it: etta_id into type, ettb_id into price. */
    private static ContractDetails catalogue(int id, int ettA, int ettB, int profileId, Integer... excludedProfiles) {
        Contract contract = new Contract();
        contract.id = id;
        contract.type = ettA;
        contract.price = ettB;
        contract.code = 22500;
        contract.routeIds = new ArrayList<>(Arrays.asList(excludedProfiles));
        contract.info = new ContractInfo();
        contract.info.isEnabled = true;
        contract.info.note = "2024-01-01";
        contract.info.extra = "2030-12-31";
        PredefinedContract predefined = new PredefinedContract();
        predefined.id = 142;
        predefined.name = "Monthly pass";
        ContractDetails details = new ContractDetails();
        details.contract = contract;
        details.customers = Collections.singletonList(new CustomerProfile(profileId, "Regular"));
        details.predefinedContracts = Collections.singletonList(predefined);
        return details;
    }

    private static TransferContract charged(long eventTime) {
        // ETT A 2 and ETT B 0 match catalogue entries built with ettA 2 and ettB 0, and share code
        // 142 matches the predefined contract of every catalogue row.
        return new TransferContract.TransferContractBuilder().setEttA(2).setEttB(0).setShareCode(142)
                .setEventTime(eventTime).setEventCode(0x0D).setEventContractPointer(1).setEventDevice(0x0FFA).build();
    }

    @Test
    public void cardContractRowShowsItsCatalogueContract() {
        Context context = RuntimeEnvironment.getApplication();
        ContractDetails monthly = catalogue(2, 2, 0, 0);
        NamedIdItem regular = new NamedIdItem();
        regular.name = "Regular";
        ArrayList<TransferContract> onCard = new ArrayList<>(Collections.singletonList(charged(System.currentTimeMillis())));

        // The catalogue has id 1 with (1, 1) and id 2 with (2, 0); the card contract carries (2,
        // 0), so the row must hold the very id 2 object, checked with assertSame.
        ContractAdapter.ContractRow row = ContractAdapter.getCardContractDisplayList(context, Collections.singletonList(regular),
                onCard, Arrays.asList(catalogue(1, 1, 1, 0), monthly), null, false).get(0);

        assertSame(monthly, row.contract);
        assertEquals("Monthly pass", row.predefinedName);
        assertEquals(context.getString(R.string.rk_exp_date), row.title);
    }

    @Test
    public void contractsCheaperForAHoldersProfileAreLeftOut() {
        // The holder has profile 10, valid for about 5000 more days.
        ArrayList<HORKProfileDate> holder = new ArrayList<>(Collections.singletonList(new HORKProfileDate(10, new Date(System.currentTimeMillis() + 5000 * DAY))));
        // Id 1 is for profile 0 but lists profile 10 as excluded, id 2 is for profile 10, and id 3
        // is for profile 5, so only id 2 is expected.
        List<ContractDetails> offered = ContractAdapter.getUserRelatedContracts(
                Arrays.asList(catalogue(1, 2, 0, 0, 10), catalogue(2, 2, 0, 10), catalogue(3, 2, 0, 5)), holder, null);

        assertEquals(1, offered.size());
        assertEquals(2, offered.get(0).getId());
    }

    @Test
    public void onlyAChargeOfTheLastWeekCanBeCancelled() {
        // A charge one day old can be cancelled and one eight days old cannot.
        assertTrue(ContractAdapter.isCancelable(charged(System.currentTimeMillis() - DAY)));
        assertFalse(ContractAdapter.isCancelable(charged(System.currentTimeMillis() - 8 * DAY)));
    }

    @Test
    public void monthlyPassWithoutAStartDateKeepsItsPlainTitle() {
        Context context = RuntimeEnvironment.getApplication();
        ContractDetails monthly = catalogue(2, 2, 0, 0);
        // With no start date in the info note, the title must be just the ETT description for (2,
        // 0).
        monthly.contract.info.note = null;
        assertEquals(RavKavParser.getEttDescription(context, 2, 0), ContractAdapter.getContractDisplayTitle(monthly, context, false));
    }
}
