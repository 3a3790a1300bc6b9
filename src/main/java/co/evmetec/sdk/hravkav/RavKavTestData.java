/*
 * Builds lists of card objects (environment, events, contracts) whose dates are set relative to
 * the current clock, for use as sample card contents. createSampleData assembles one fixed list in
 * a single pass. buildTestData instead creates an instance, fills its environment, events and
 * contracts fields, and then lets getObjects join them. getObjects adds whatever those fields
 * hold, so the three create steps must run before it. setCardNumber changes a static field of
 * RavKavCardNumber through reflection.
 */
package co.evmetec.sdk.hravkav;

import com.zenvovel.calypso.rav_kav_objects.RavKavCardNumber;
import com.zenvovel.calypso.rav_kav_objects.RavKavContract;
import com.zenvovel.calypso.rav_kav_objects.RavKavCounter;
import com.zenvovel.calypso.rav_kav_objects.RavKavEnvironment;
import com.zenvovel.calypso.rav_kav_objects.RavKavEvent;
import com.zenvovel.calypso.rav_kav_objects.RavKavObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;

public class RavKavTestData {
    private RavKavEnvironment environment;
    private ArrayList<RavKavContract> contracts;
    private ArrayList<RavKavEvent> events;

    /**
     * Because the field is static, set is called with a null target. A missing field or refused
     * access is only printed. The call then returns with the value unchanged, and nothing tells
     * the caller.
     */
    public static void setCardNumber(long cardNumber) {
        try {
            Field field = RavKavCardNumber.class.getDeclaredField("cardNumber");
            field.setAccessible(true);
            field.set(null, cardNumber);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public static ArrayList<RavKavObject> createSampleData() {
        ArrayList<RavKavObject> objects = new ArrayList<>();

        // The environment ends three days after the moment this runs.
        RavKavEnvironment env = new RavKavEnvironment(0x85);
        env.HolderNumber = 32978392;
        Calendar envEnd = Calendar.getInstance();
        envEnd.add(Calendar.DAY_OF_MONTH, 3);
        env.EnvEndDate = envEnd.getTimeInMillis();
        objects.add(env);


        RavKavEvent event1 = new RavKavEvent(1, false);
        objects.add(event1);
        event1.EventCode = 13;
        event1.EventContractPointer = 1;
        event1.EventDevice = 4090;
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR, -3);
        event1.EventDateFirstTimeStamp = calendar.getTimeInMillis();


       RavKavContract contract1 = new RavKavContract(1);
        contract1.ContractSaleDate = Calendar.getInstance().getTimeInMillis();
        contract1.ContractProvider = 5;
        contract1.EttCode = 20;

        // Contract 1 ends one day from now, so its end still lies ahead.
        Calendar cal1 = Calendar.getInstance();
        cal1.add(Calendar.DAY_OF_MONTH, 1);
        contract1.ContractValidityEndDate = cal1.getTimeInMillis();
        contract1.Predefined = 150;

        objects.add(contract1);

        RavKavContract contract2 = new RavKavContract(2);
        contract2.ContractSaleDate = Calendar.getInstance().getTimeInMillis();
        contract2.ContractProvider = 5;
        contract2.EttCode = 22;

        // Contract 2 ends at hour 23 of the previous day and keeps the current minutes, which
        // always falls before now. Run at 09:15, the end is yesterday at 23:15, ten hours earlier.
        Calendar cal2 = Calendar.getInstance();
        cal2.add(Calendar.DAY_OF_MONTH, -1);
        cal2.set(Calendar.HOUR_OF_DAY, 23);
        contract2.ContractValidityEndDate = cal2.getTimeInMillis();
        contract2.Predefined = 141;

        objects.add(contract2);

        // Contract 3 sets a customer profile and no validity dates.
        RavKavContract contract3 = new RavKavContract(3);
        contract3.ContractSaleDate = Calendar.getInstance().getTimeInMillis();
        contract3.ContractProvider = 5;
        contract3.EttCode = 60;
        contract3.Predefined = 200;
        contract3.ContractCustomerProfile = 0x13;

        objects.add(contract3);

        RavKavCounter cont1 = new RavKavCounter(1);
        cont1.addCounter(0);

        RavKavCounter cont2 = new RavKavCounter(2);
        cont2.addCounter(0);

        RavKavCounter cont3 = new RavKavCounter(3);
        cont3.addCounter(4500);


        return objects;
    }

    /**
     * The three create calls must all finish before getObjects, since each one fills the field
     * that getObjects reads.
     */
    public static ArrayList<RavKavObject> buildTestData() {
        RavKavTestData rk = new RavKavTestData();
        rk.createEnvironment();
        rk.createEvents();
        rk.createContracts();

        return rk.getObjects();
    }


    // private api
    private void addValidContract() {
        RavKavContract contract = new RavKavContract(1);
        contract.ContractSaleDate = Calendar.getInstance().getTimeInMillis();
        contract.ContractProvider = 5;
        contract.EttCode = 20;

        // The start is the first day of the current month at the current time of day. The end
        // moves to the first of next month, sets the hour to 0 and adds one hour. Run on the 15th
        // at 14:20, the start is the 1st at 14:20 and the end is the 1st of next month at 01:20,
        // because minutes and seconds are kept.
        Calendar calS = Calendar.getInstance();
        calS.set(Calendar.DAY_OF_MONTH, 1);
        contract.ContractValidityStartDate = calS.getTimeInMillis();

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.add(Calendar.HOUR, 1);

        contract.ContractValidityEndDate = cal.getTimeInMillis();
        contract.Predefined = 141;
        contracts.add(contract);

        RavKavCounter cont = new RavKavCounter(1);
        cont.addCounter(0);
    }

    /**
     * Ends exactly one day before now, so the end date is already past.
     */
    private void addExpiredContract() {
        RavKavContract contract = new RavKavContract(2);
        contract.ContractSaleDate = Calendar.getInstance().getTimeInMillis();
        contract.ContractProvider = 5;
        contract.EttCode = 20;

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -1);

        contract.ContractValidityEndDate = cal.getTimeInMillis();
        contract.Predefined = 151;
        contracts.add(contract);

        RavKavCounter cont = new RavKavCounter(2);
        cont.addCounter(0);
    }



    /**
     * Uses provider 4 where the other contracts use 5; its end date is one day back.
     */
    private void addZeroBalanceContract() {
        RavKavContract contract = new RavKavContract(3);
        contract.ContractSaleDate = Calendar.getInstance().getTimeInMillis();
        contract.ContractProvider = 4;
        contract.EttCode = 60;

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -1);

        contract.ContractValidityEndDate = cal.getTimeInMillis();
        contract.Predefined = 200;
        contracts.add(contract);

        RavKavCounter cont = new RavKavCounter(3);
        cont.addCounter(20000);

    }

    private void addContractWithCounter() {
        RavKavContract contract = new RavKavContract(4);
        contract.ContractSaleDate = Calendar.getInstance().getTimeInMillis();
        contract.ContractProvider = 5;
        contract.EttCode = 22;

        // Start and end are read from the same calendar, so both equal five days ahead. The
        // validity window therefore has zero length and opens after now.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, 5);

        contract.ContractValidityStartDate = cal.getTimeInMillis();
        contract.ContractValidityEndDate = cal.getTimeInMillis();
        contract.Predefined = 200;
        contracts.add(contract);

        RavKavCounter cont = new RavKavCounter(3);
        cont.addCounter(20000);

    }

    /**
     * Starts a fresh list on each call, so repeated calls do not pile up contracts. Ids 1 to 4 are
     * added in that order.
     */
    private void createContracts() {
        contracts = new ArrayList<>();
        addValidContract();
        addExpiredContract();
        addZeroBalanceContract();
        addContractWithCounter();
    }


    /**
     * Order is environment, then events, then contracts. addAll throws NullPointerException if
     * createEvents or createContracts has not run, while the environment slot would just hold
     * null.
     */
    public ArrayList<RavKavObject> getObjects() {
        ArrayList<RavKavObject> objects = new ArrayList<>();
        objects.add(environment);

        objects.addAll(events);

        objects.addAll(contracts);

        return objects;
    }

    /**
     * EnvEndDate lies three days ahead and HolderProf1Date 120 days ahead with HolderProf1Code 0.
     * A new Calendar is taken between them so the two offsets do not add up.
     */
    public void createEnvironment() {
        environment = new RavKavEnvironment(0x85);
        environment.HolderNumber = 32978392;

        Calendar cal = Calendar.getInstance();

        cal.add(Calendar.DAY_OF_MONTH, 3);

        environment.EnvEndDate = cal.getTimeInMillis();

        cal = Calendar.getInstance();

        cal.add(Calendar.DAY_OF_MONTH, 120);

        environment.HolderProf1Date = cal.getTimeInMillis();
        environment.HolderProf1Code = 0;
    }

    /**
     * Recreates the list and adds two events, pointing to contracts 1 and 3, both stamped three
     * hours before now.
     */
    public void createEvents() {
        events = new ArrayList<>();

        RavKavEvent event;
        event = new RavKavEvent(1, false);
        event.EventCode = 13;
        event.EventContractPointer = 1;
        event.EventDevice = 4090;

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR, -3);
        event.EventDateFirstTimeStamp = calendar.getTimeInMillis();
        events.add(event);


        event = new RavKavEvent(2, false);
        event.EventCode = 13;
        event.EventContractPointer = 3;
        event.EventDevice = 4090;


        calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR, -3);
        event.EventDateFirstTimeStamp = calendar.getTimeInMillis();
        events.add(event);


    }
}
