/*
 * Turns the list of Rav-Kav objects read from a card into a CardData whose TransferContracts join
 * each contract with its matching event, priority and counter. parseCard is the core: it picks out
 * the environment and events, checks the first event, and builds one TransferContract per usable
 * contract. toBundle and getLastCounterValue sit on top of it. The remaining static helpers turn a
 * TransferContract's ettA/ettB codes, counter and end date into display text through Android
 * string resources, and map operation error codes to messages.
 */
package co.evmetec.sdk.hravkav;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import co.evmetec.sdk.R;
import co.evmetec.sdk.adapters.ContractAdapter;

import com.zenvovel.calypso.rav_kav_objects.RavKavCardNumber;
import com.zenvovel.calypso.rav_kav_objects.RavKavContract;
import com.zenvovel.calypso.rav_kav_objects.RavKavCounter;
import com.zenvovel.calypso.rav_kav_objects.RavKavEnvironment;
import com.zenvovel.calypso.rav_kav_objects.RavKavEvent;
import com.zenvovel.calypso.rav_kav_objects.RavKavObject;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class RavKavParser {

    // Internal Exception

    public static class RavKavException extends Exception {

        public RavKavException() { }

        public RavKavException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Thrown by parseCard when the contract builder rejects a contract's fields. It carries no
     * message or cause.
     */
    public static class ContractException extends RavKavException { }

    /**
     * Thrown by checkEvent when the card's first event has EventCode 15, which stops parseCard.
     */
    public static class EventException extends RavKavException { }

    /**
     * True only for ettA 2 and 4. For these contracts the counter text shows an end date instead
     * of an amount or trip count.
     */
    public static boolean isSpecialEtt(int ettA) {
        switch (ettA) {
            case 2 :
            case 4 :
                return true;
            default : return false;
        }
    }

    /**
     * Same test as isSpecialEtt, applied to a contract's ettA.
     */
    public static boolean isTransferEtt(TransferContract transferContract) {
        switch (transferContract.ettA) {
            case 2 :
            case 4 :
                return true;
            default : return false;
        }
    }

    /**
     * Because && binds tighter than ||, a countable contract must have eventValid and also meet
     * one of two conditions. Either it is ettA 2 or 4 and not past its end date, or it has any
     * other ettA with rawCounter above 0. For example, ettA 6 with counter 0 is not countable, and
     * ettA 2 past its end date is not countable whatever its counter.
     */
    public static boolean isCountable(TransferContract transferContract) {
        return (transferContract.eventValid
                && (isEtt2Active(transferContract)
                    || isEtt4Active(transferContract)
                    || !(isEtt2(transferContract) || isEtt4(transferContract)) && transferContract.rawCounter > 0));
    }

    /**
     * amount is in hundredths. For example, 500 gives "5" and 1250 gives "12.50", and the result
     * is wrapped in the shekel format. The DecimalFormat separator follows the default locale.
     */
    public static String formatAmount(Context context, int amount) {
        String amountString;
        if (amount % 100 == 0) {
            amountString = String.valueOf(amount / 100);
        } else {
            DecimalFormat df = new DecimalFormat("0.00");
            amountString = df.format((float) amount / 100);
        }

        return getShekelText(context, amountString);
    }

    /**
     * A two-level lookup: ettGroup picks the table and ettType picks the entry inside it. An
     * unknown type falls back to the group's ettA string, group 6 ignores the type, and any other
     * group gives ett0. For example, (2, 3) gives ettB23 and (2, 9) gives ettA2.
     */
    public static String getEttDescription(final Context context, int ettGroup, int ettType) {
        int ettDescriptionResource;
        switch (ettGroup) {
            case 1 : switch (ettType) {
                case (0) : ettDescriptionResource = R.string.ettB10; break;
                case (1) : ettDescriptionResource = R.string.ettB11; break;
                case (2) : ettDescriptionResource = R.string.ettB12; break;
                case (3) : ettDescriptionResource = R.string.ettB13; break;
                case (4) : ettDescriptionResource = R.string.ettB14; break;
                case (5) : ettDescriptionResource = R.string.ettB15; break;
                case (6) : ettDescriptionResource = R.string.ettB16; break;
                case (7) : ettDescriptionResource = R.string.ettB17; break;
                default : ettDescriptionResource = R.string.ettA1; break;
            } break;
            case 2 : switch (ettType) {
                case (0) : ettDescriptionResource = R.string.ettB20; break;
                case (1) : ettDescriptionResource = R.string.ettB21; break;
                case (2) : ettDescriptionResource = R.string.ettB22; break;
                case (3) : ettDescriptionResource = R.string.ettB23; break;
                case (4) : ettDescriptionResource = R.string.ettB24; break;
                case (5) : ettDescriptionResource = R.string.ettB25; break;
                default : ettDescriptionResource = R.string.ettA2; break;
            } break;
            case 4 : switch (ettType) {
                case (0) : ettDescriptionResource = R.string.ettB40; break;
                case (1) : ettDescriptionResource = R.string.ettB41; break;
                case (2) : ettDescriptionResource = R.string.ettB42; break;
                default : ettDescriptionResource = R.string.ettA4; break;
            } break;
            case 6 : ettDescriptionResource = R.string.ettA6; break;
            case 7 : switch (ettType) {
                case (0) : ettDescriptionResource = R.string.ettB70; break;
                case (1) : ettDescriptionResource = R.string.ettB71; break;
                case (2) : ettDescriptionResource = R.string.ettB72; break;
                case (3) : ettDescriptionResource = R.string.ettB73; break;
                default : ettDescriptionResource = R.string.ettA7; break;
            } break;
            default: ettDescriptionResource = R.string.ett0; break;
        }
        return context.getString(ettDescriptionResource);
    }

    /**
     * A contract counts as in use on the card when the event's priority table marks it valid.
     */
    public static boolean hasEvent(TransferContract transferContract) {
        return transferContract.eventValid;
    }

    public static String getBalanceLabel(Context context, TransferContract contract) {
        // Uses the same ettA 2/4 split as getCounterText, so the label matches the kind of value
        // shown next to it.
        return context.getString(isSpecialEtt(contract.ettA) ? R.string.rk_exp_date : R.string.rk_balance);
    }

    public static String getShekelText(Context context, String amount) {
        // rk_shekel is a format string that takes the amount text as its single argument.
        return context.getString(R.string.rk_shekel, amount);
    }

    /**
     * Keeps each holder profile whose date is set (above 0) and not later than now, giving 0 to 2
     * entries. It returns null rather than an empty list when none qualify. Dates equal to now
     * land here and not in getFutureProfileDates.
     */
    private static ArrayList<HORKProfileDate> getPastProfileDates(RavKavEnvironment env) {
        ArrayList<HORKProfileDate> dates = new ArrayList<>();
        if (env.HolderProf1Date > 0 && env.HolderProf1Date <= System.currentTimeMillis()) {
            Date date = new Date(env.HolderProf1Date);
            dates.add(new HORKProfileDate(env.HolderProf1Code, date));
        }

        if (env.HolderProf2Date > 0 && env.HolderProf2Date <= System.currentTimeMillis()) {
            Date date = new Date(env.HolderProf2Date);
            dates.add(new HORKProfileDate(env.HolderProf2Code, date));
        }

        return dates.size() > 0 ? dates : null;
    }

    private static boolean isEtt2(TransferContract contract) {
        return contract.ettA == 2;
    }

    private static boolean isEtt4(TransferContract contract) {
        return contract.ettA == 4;
    }

    private static void checkEvent(RavKavEvent event) throws EventException {
        // A null event passes silently; parseCard rejects a null event before calling this.
        if (event == null) return;
        if (event.EventCode == 15) {
            throw new EventException();
        }
    }

    @NonNull
    private static Date getEndDate(TransferContract transferContract) {
        // endDate is read as epoch milliseconds.
        return new Date(transferContract.endDate);
    }

    private static boolean isNotExpired(TransferContract transferContract) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The time zone setting does not change the instant returned by getTime. An end date equal
        // to now still counts as not expired.
        return !calendar.getTime().after(getEndDate(transferContract));
    }

    private static boolean isEtt4Active(TransferContract transferContract) {
        return transferContract.ettA == 4 && isNotExpired(transferContract);
    }

    private static boolean isEtt2Active(TransferContract transferContract) {
        return transferContract.ettA == 2 && isNotExpired(transferContract);
    }

    /**
     * Returns a CardData, or throws RavKavException when the list has no event or no environment,
     * and ContractException or EventException for a bad contract or event. Contracts keep the
     * order they had in the input list.
     */
    public static CardData parseCard(ArrayList<RavKavObject> ravkavObjectsList) throws RavKavParser.RavKavException {
        CardData cardData = new CardData();
        ArrayList<RavKavContract> ravKavContracts = new ArrayList<>();
        ArrayList<RavKavEvent> ravKavEvents = new ArrayList<>();
        ArrayList<TransferContract> transferContracts = new ArrayList<>();

        RavKavEvent event = null;
        RavKavEnvironment env = null;

        // The card number comes from RavKavCardNumber's static state, not from the list passed in.
        cardData.cardNumber = RavKavCardNumber.getCardNumber();

        for (RavKavObject obj : ravkavObjectsList) {
            if (obj instanceof RavKavEnvironment) {
                // If the list holds several environments, each one overwrites the CardData fields
                // set here, so the last one wins.
                env = (RavKavEnvironment) obj;
                Log.v("RKParser", "RavKavEnvironment:" + env.toString());
                cardData.profileDates = getFutureProfileDates(env);
                cardData.profileHistory = getPastProfileDates(env);
                // Card validity is whatever ContractAdapter.isAnonymous returns for the holder
                // number.
                cardData.valid = ContractAdapter.isAnonymous(env.HolderNumber);
                cardData.date = new Date(env.EnvEndDate);
            }
            if (obj instanceof RavKavContract) {
                ravKavContracts.add((RavKavContract) obj);
            }
            if (obj instanceof RavKavEvent) {
                ravKavEvents.add((RavKavEvent) obj);
            }
            // Only the first event in the list is kept here. Its EventBestContractPriority table
            // is indexed for every contract below.
            if (event == null && obj instanceof RavKavEvent) {
                event = (RavKavEvent) obj;
            }
        }

        // Both are required: the event supplies the priority table and the environment supplies
        // the profile and end dates.
        if (event == null) throw new RavKavException("ravKavEvent == null");
        if (env == null) throw new RavKavException("ravKavEnvironment == null");

        checkEvent(event);

        RavKavEvent currentEvent;

        for (RavKavContract ravKavContract : ravKavContracts) {
            // Contracts with EttCode 0 or below produce no TransferContract.
            if (ravKavContract.EttCode <= 0) continue;
            // contracts with a priority above 13 are skipped; priority 13 is kept but marked as not valid
            if (event.EventBestContractPriority[ravKavContract.getId() - 1] > 13) {
                continue;
            }
            currentEvent = null;
            // Links the contract to the first event whose EventContractPointer equals its id. If
            // none matches, the event fields are left unset on the builder.
            for (RavKavEvent ravKavEvent : ravKavEvents) {
                if (ravKavContract.getId() == ravKavEvent.EventContractPointer) {
                    currentEvent = ravKavEvent;
                    break;
                }
            }

            TransferContract.TransferContractBuilder transferContractBuilder = new TransferContract.TransferContractBuilder();
            // EttCode splits into tens and units, so 63 gives ettA 6 and ettB 3. eventValid holds
            // only for priority below 13. A code the builder refuses (below 10, so ettA 0) makes
            // the contract, and the card, invalid.
            try {
            transferContractBuilder
                    .setSaleDate(ravKavContract.ContractSaleDate)
                    .setEttA(ravKavContract.EttCode / 10)
                    .setEttB(ravKavContract.EttCode % 10)
                    .setShareCode(ravKavContract.Predefined)
                    .setProvider(ravKavContract.ContractProvider)
                    .setCustomerProfile(ravKavContract.ContractCustomerProfile)
                    .setStartDate(ravKavContract.ContractValidityStartDate)
                    .setEndDate(ravKavContract.ContractValidityEndDate)
                    .setRawCounter(RavKavCounter.getCounter(ravKavContract.getId() - 1))
                    .setEventValid(event.EventBestContractPriority[ravKavContract.getId() - 1] < 13)
                    .setContractId(ravKavContract.getId());
            } catch (IllegalArgumentException e) {
                // The builder's message is dropped, so callers see only the exception type.
                throw new ContractException();
            }

            if (currentEvent != null) {
                transferContractBuilder.setEventTime(currentEvent.EventDateFirstTimeStamp);
                transferContractBuilder.setEventCode(currentEvent.EventCode);
                transferContractBuilder.setEventContractPointer(currentEvent.EventContractPointer);
                transferContractBuilder.setEventDevice(currentEvent.EventDevice);
            }

            transferContracts.add(transferContractBuilder.build());

            Log.v("RKParser", ravKavContract.toString());
        }

        // Contracts that were skipped are simply absent; the list may be empty.
        cardData.contracts = transferContracts;

        return cardData;
    }

    /**
     * @param ravkavObjectsList to scan
     * @return the highest counter of a countable points contract (ettA = 6), or 0 if none was found
     *         or the card could not be parsed
     */
    public static int getLastCounterValue(ArrayList<RavKavObject> ravkavObjectsList) {
        int last = 0;
        try {
            // A parse failure is caught below and leaves last at 0.
            CardData card = parseCard(ravkavObjectsList);
            for (TransferContract transferContract : card.contracts) {
                if (transferContract.ettA != 6) {
                    // not points
                    continue;
                }
                if (!isCountable(transferContract)) {
                    // not valid
                    continue;
                }
                // Countable ettA 6 contracts always have rawCounter above 0, so the result is
                // never negative.
                if (transferContract.rawCounter > last) {
                    last = transferContract.rawCounter;
                }
            }
        } catch (RavKavException e) {
            e.printStackTrace();
        }
        return last;
    }

    /**
     * Collects the profile dates that lie in the future
     *
     * @param env where to search for future dates
     * @return array list of future profile dates if has, null in other case
     */
    private static ArrayList<HORKProfileDate> getFutureProfileDates(RavKavEnvironment env) {
        ArrayList<HORKProfileDate> dates = new ArrayList<>();
        // Strictly after now. Combined with getPastProfileDates, every date above 0 falls into
        // exactly one of the two lists, and unset dates fall into neither.
        if (env.HolderProf1Date > System.currentTimeMillis()) {
            Date date = new Date(env.HolderProf1Date);
            dates.add(new HORKProfileDate(env.HolderProf1Code, date));
        }

        if (env.HolderProf2Date > System.currentTimeMillis()) {
            Date date = new Date(env.HolderProf2Date);
            dates.add(new HORKProfileDate(env.HolderProf2Code, date));
        }

        return dates.size() > 0 ? dates : null;
    }

    /**
     * Exceptions from parseCard propagate. On success the bundle holds only the CardData, under
     * the key "hRavkavCard".
     */
    public static Bundle toBundle(ArrayList<RavKavObject> ravkavObjectsList) throws RavKavException {
        Bundle bundle = new Bundle();
        CardData cardData = parseCard(ravkavObjectsList);
        bundle.putParcelable("hRavkavCard", cardData);
        return bundle;
    }

    /**
     * Formats as day/month/two-digit year using the configuration locale and the default time
     * zone. For ettB 0 or 2, three hours are subtracted first. For example, an end time of 02:00
     * on the 15th prints as the 14th.
     */
    private static String formatEndDate(Context context, TransferContract transferContract) {
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yy", context.getResources().getConfiguration().locale);
        Date endDate = getEndDate(transferContract);

        Calendar cal = Calendar.getInstance();
        cal.setTime(endDate);

        if (transferContract.ettB == 2 || transferContract.ettB == 0) {
            cal.add(Calendar.HOUR_OF_DAY, -3);
            endDate = cal.getTime();
        }

        return df.format(endDate);
    }

    /**
     * Picks the display text by ettA. Group 0 gives an empty string, 1 and 7 give a plural trip
     * count, 2 and 4 give the end date, 6 gives a money amount in hundredths, and any other group
     * gives the raw counter. For example, ettA 6 with counter 1250 shows 12.50 shekels.
     */
    public static String getCounterText(Context context, TransferContract transferContract) {
        String text;
        switch (transferContract.ettA) {
            case 0:
                text = "";
                break;
            case 1:
            case 7:
                Resources res = context.getResources();
                text = res.getQuantityString(R.plurals.rk_trips_format, transferContract.rawCounter, transferContract.rawCounter);
                break;
            case 2:
            case 4:
                text = formatEndDate(context, transferContract);
                break;
            case 6:
                text = formatAmount(context, transferContract.rawCounter);
                break;
            default:
                text = String.valueOf(transferContract.rawCounter);
                break;
        }
        return text;
    }

    /**
     * Only cardType 2 is mapped: chargeCode 0 gives 30 days, 1 gives 7 and 2 gives 1. Every other
     * combination returns -1, for example (2, 5) or (3, 0).
     */
    public static int getValidityDays(int cardType, int chargeCode) {
        int days = -1;
        switch (cardType) {
            case 2:
                switch (chargeCode) {
                    case 0:
                        days = 30;
                        break;
                    case 2:
                        days = 1;
                        break;
                    case 1:
                        days = 7;
                        break;
                }
                break;
        }
        return days;
    }

    /**
     * Builds a fresh map from operation result codes to display messages on each call. The nine
     * codes put first always have text; the rest depend on testEnv.
     */
    public static Map<Integer, String> getErrorMessages(final Context context, final boolean testEnv) {
        Map<Integer, String> errorMessages = new HashMap<>();
        errorMessages.put(11, context.getString(R.string.rk_error_duplicate_contract_found));
        errorMessages.put(7, context.getString(R.string.rk_error_full_profile));
        errorMessages.put(8, context.getString(R.string.rk_error_cancel_future_use));
        errorMessages.put(9, context.getString(R.string.rk_error_expired_student_beyond_extendable_time));
        errorMessages.put(20, context.getString(R.string.rk_error_card_not_supported));
        errorMessages.put(21, context.getString(R.string.rk_error_card_expired));
        errorMessages.put(22, context.getString(R.string.rk_error_contract_profile_not_compatible_with_card_profile));
        errorMessages.put(23, context.getString(R.string.rk_error_profile_expired));
        errorMessages.put(9009, context.getString(R.string.rk_error_card_blocked));
        if (testEnv) {
            // In the test environment these codes are still present as keys, so containsKey is
            // true, but get returns null instead of a message.
            errorMessages.put(-1, null);
            errorMessages.put(10, null);
            errorMessages.put(-3, null);
            errorMessages.put(99, null);
            errorMessages.put(-2, null);
            errorMessages.put(12, null);
            errorMessages.put(3, null);
            errorMessages.put(0, null);
            errorMessages.put(1, null);
            errorMessages.put(2, null);
            errorMessages.put(4, null);
            errorMessages.put(5, null);
            errorMessages.put(6, null);
            errorMessages.put(27, null);

        } else {
            errorMessages.put(-1, context.getString(R.string.rk_fail_reason_open_write_service));
            errorMessages.put(10, context.getString(R.string.rk_error_card_read_error));
            errorMessages.put(-3, context.getString(R.string.rk_error_failed_writing));
            errorMessages.put(99, context.getString(R.string.rk_error_card_unknown_error));
            errorMessages.put(-2, context.getString(R.string.rk_error_unsupported_error_code));
            errorMessages.put(12, context.getString(R.string.rk_error_card_write_error));
            errorMessages.put(3, context.getString(R.string.rk_error_failed_to_get_token));
            errorMessages.put(0, context.getString(R.string.rk_error_timeout));
            errorMessages.put(1, context.getString(R.string.rk_error_incompatible_token));
            errorMessages.put(2, context.getString(R.string.rk_error_incompatible_operator_id));
            errorMessages.put(4, context.getString(R.string.rk_error_general_error));
            errorMessages.put(5, context.getString(R.string.rk_error_contract_id_not_found));
            errorMessages.put(6, context.getString(R.string.rk_error_contract_not_enabled_for_updating_profile));
            errorMessages.put(27, context.getString(R.string.rk_error_credit_value_limit));
        }

        return errorMessages;
    }
}
