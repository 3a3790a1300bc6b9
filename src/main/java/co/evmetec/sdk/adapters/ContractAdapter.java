/*
 * Turns contract data read from a card, plus the catalog of sellable contracts, into rows, titles,
 * date strings and sale decisions for display. getCardContractDisplayList copies the card's
 * transfer contracts and sorts them newest sale first. It pairs each one with a catalog entry
 * through isMatching and isUserRelated, then builds ContractRow objects ordered by customer
 * profile, which getRavKavCardDisplayContracts later splits in two. ProfileMatcher and the
 * getUserRelatedContracts variants filter the catalog by the holder's profile ids or profile dates
 * and keep at most one free contract. The other static helpers classify contracts by their
 * ettA/ettB pair, format dates and titles, and select coupons, sharing only the constants.
 */
package co.evmetec.sdk.adapters;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import co.evmetec.sdk.PredicateFilter;
import co.evmetec.sdk.R;
import co.evmetec.sdk.database.entities.ContractDetails;
import co.evmetec.sdk.hravkav.ContractInfo;
import co.evmetec.sdk.hravkav.HORKProfileDate;
import co.evmetec.sdk.hravkav.ProfileInfo;
import co.evmetec.sdk.hravkav.RavKavParser;
import co.evmetec.sdk.hravkav.TransferContract;
import co.evmetec.sdk.network.v1.NamedIdItem;
import co.evmetec.sdk.network.v1.PredefinedContract;
import co.evmetec.sdk.network.v1.models.Coupon;
import co.evmetec.sdk.ui.common.HOCrashManager;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;

import org.apache.commons.collections4.Predicate;
import org.threeten.bp.LocalDate;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;

@Keep
public class ContractAdapter {

    private static final String TAG = "ContractAdapter";

    /**
     * Regex for a run of two or more whitespace characters, collapsed to a single space when
     * predefined names are cleaned.
     */
    private static final String REG_X_AT_LEAST_2_SPACE = "(\\s{2,})";

    /**
     * Predefined-contract id compared by isBneiBrak against getPredefinedContract().getId().
     */
    private static final int PREDEFINED_BNEI_BRAK = 137;

    /**
     * Output pattern for dates shown to the user; day and month carry no leading zeros.
     */
    private static final String DATE_PATTERN_NORMAL_WITH_DOTS = "d.M.yyyy";

    /**
     * Pattern of the date strings stored in a card record's note (validity start) and extra
     * (validity end), and the pattern getDateFromLong writes.
     */
    private static final String DATE_PATTERN_SERVER = "yyyy-MM-dd";

    /**
     * Catalog filter with two modes, set by whichever constructor was used. With a single profile
     * id it delegates to matchesProfile. With a list of profile dates it also checks each
     * contract's expiration against each profile's date.
     */
    static class ProfileMatcher implements Predicate<ContractDetails> {
        @Nullable
        private ArrayList<HORKProfileDate> profileDates;
        @Nullable
        private Integer profileId;

        ProfileMatcher(int profileId) {
            this.profileId = profileId;
        }

        ProfileMatcher(ArrayList<HORKProfileDate> profileDates) {
            this.profileDates = profileDates;
        }

        @Override
        public boolean evaluate(ContractDetails object) {
            if (object == null) {
                return false;
            }
            boolean matchesAtLeastOne = false;
            // Single-id mode returns at once; the profile-dates logic below is used only when the
            // list constructor was called.
            if (profileId != null) {
                return matchesProfile(object);
            }
            if (profileDates != null) {
                // Any overlap between the contract's excluded profile ids and the held profiles
                // rejects the contract outright, before any positive match is looked for.
                for (Integer profileIdForContract : object.getExcludedProfileIds()) {
                    for (HORKProfileDate profileDate : profileDates) {
                        if (profileDate.id == profileIdForContract) {
                            // excluded
                            return false;
                        }
                    }
                }
                // Only held profiles whose id equals the contract's profile id can produce a
                // positive match; one passing entry is enough.
                for (HORKProfileDate profileDate : profileDates) {
                    if (profileDate.id == object.getProfile().getId()) {
                        boolean validInTime = false;
                        // With no card record or no expiration string the contract counts as valid
                        // in time.
                        if (object.getCardRecord() == null || object.getCardRecord().extra == null) {
                            validInTime = true;
                        } else {
                            try {
                                Date expDate = new SimpleDateFormat(DATE_PATTERN_SERVER, Locale.ENGLISH).parse(object.getCardRecord().extra);
                                // The contract must expire on or before the profile's date. If the
                                // profile holds until date D, a contract ending the day after D is
                                // rejected, while one ending on D passes.
                                validInTime = !expDate.after(profileDate.date);
                            } catch (ParseException ignored) {
                                // an unparsable expiration date counts as not valid
                            }
                        }
                        boolean isOldAge = true;

                        // For free TimeBase contracts (ettA 4, ettB 1), only profile entries with
                        // id 19 or 3 can match. For every other contract this check lets the match
                        // through.
                        if (object.getEttA() == 4 /*TimeBase*/ && object.getEttB() == 1 /*free*/) {
                            if (profileDate.id == 19 || profileDate.id == 3) {
                                isOldAge = true;
                            } else {
                                isOldAge = false;
                            }
                        }

                        if (validInTime && isOldAge) {
                            matchesAtLeastOne = true;
                        }

                    }
                }
            }

            // Anonymous contracts match regardless of the held profiles, unless they are TimeBase.
            // Exclusions were already applied above.
            boolean matchesAnonymous =
                    object.getProfile().getId() == 0 && object.getEttA() != 4; // Exclude TimeBase from anonymous

            return matchesAtLeastOne || matchesAnonymous;
        }

        /**
         * Single-id check used by the int constructor. For example, with profileId 5, a contract
         * with profile 0 and ettA 2 matches as anonymous, and a contract with profile 5 matches
         * directly.
         */
        private boolean matchesProfile(ContractDetails object) {
            if (profileId == null) {
                return false;
            }
            // An excluded id wins over both a direct and an anonymous match.
            for (Integer profileIdForContract : object.getExcludedProfileIds()) {
                if (profileId.equals(profileIdForContract)) {
                    return false;
                }
            }

            boolean matchesProfileLimitation = profileId.intValue() == object.getProfile().getId();

            boolean matchesAnonymous =
                    object.getProfile().getId() == 0 && object.getEttA() != 4; // Exclude TimeBase from anonymous

            // Free TimeBase contracts are refused for every profile id except 19 and 3, even when
            // the contract's own profile id equals profileId.
            if (object.getEttA() == 4 /*TimeBase*/ && object.getEttB() == 1 /*free*/) {
                if (profileId.intValue() != 19 && profileId.intValue() != 3) {
                    return false;
                }
            }

            return matchesProfileLimitation || matchesAnonymous;
        }
    }

    /**
     * Selectors passed to getDate. START reads the card record's note and END reads its extra.
     */
    public static final int DATE_VALIDITY_START = 1;
    public static final int DATE_VALIDITY_END = 2;

    /**
     * Returns how many payments may be offered, at least 1. It counts the calendar months from now
     * to the card record's expiration date. Semester passes are capped at 4 and yearly passes at
     * 6. For example, 9 months left on a semester pass gives 4, and 2 months left on a yearly pass
     * gives 2. Every other type, and any missing or unparsable date, gives 1.
     */
    public static int calculateMaxNumberOfPayments(ContractInfo contract) {
        if (contract == null || contract.getCardRecord() == null || contract.getCardRecord().extra == null) {
            return 1;
        }

        int numberOfMonths = 0;

        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN_SERVER, Locale.ENGLISH);
        try {
            Log.d(TAG, "storeContract expiration date: " + contract.getCardRecord().extra);
            Date exipreDate = dateFormat.parse(contract.getCardRecord().extra);
            Date currentDate = new Date();
            // Counts whole calendar months only, so an expiration later in the current month gives
            // 0.
            numberOfMonths = monthsBetweenDates(currentDate, exipreDate);
        } catch (ParseException | NullPointerException e) {
            Log.w(TAG, "calculateMaxNumberOfPayments", e);
            return 1;
        }

        // Expirations in the past give a negative difference, which is clamped here. It then falls
        // to the single-payment return below.
        numberOfMonths = numberOfMonths > 0 ? numberOfMonths : 0;

        if (numberOfMonths < 1) {
            return 1;
        }

        Log.d(TAG, "months left in storeContract: " + numberOfMonths);

        if (isSemesterPass(contract)) {
            int maxForSemester = 4;
            return Math.min(maxForSemester, numberOfMonths);
        } else if (isYearlyPass(contract)) {
            int maxForYear = 6;
            return Math.min(maxForYear, numberOfMonths);
        }
        return 1;
    }

    /**
     * True only if one coupon alone covers the price; coupons are never added together. With price
     * 500, coupons of 300 and 300 give false, while a single coupon of 500 gives true.
     */
    public static boolean canUseCouponsOnly(ContractInfo contract, ArrayList<Coupon> coupons) {
        if (coupons == null) {
            return false;
        }

        for (Coupon coupon : coupons) {
            // A coupon is tied to the contract when its operatorId appears in the contract's
            // station-name list.
            if (contract.getStationNames().contains(coupon.operatorId)) { // right operator
                if (coupon.value >= contract.getPriceCode()) { // right value
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Finds the catalog entry whose predefined contract id equals the card contract's shareCode.
     * It returns the first hit or null. Its name is used for the row's predefinedName even when
     * isMatching rejects the entry.
     */
    private static ProfileInfo findMatchinPreDefinedContract(TransferContract transferContract, List<ContractDetails> details) {
        for (ContractDetails contractDetails : details) {
            if (contractDetails.getPredefinedContract() != null) {
                if (contractDetails.getPredefinedContract().getId() == transferContract.shareCode) {
                    return contractDetails.getPredefinedContract();
                }
            }
        }
        return null;
    }

    /**
     * Returns the first catalog entry that isMatching accepts for this card contract, or null, so
     * the order of details decides between several candidates.
     */
    private static ContractInfo findMatchingContract(TransferContract transferContract, List<ContractDetails> details, ArrayList<HORKProfileDate> profileDates, boolean pinPadSupported) {
        for (ContractDetails contractDetails : details) {
            if (isMatching(contractDetails, transferContract, profileDates, pinPadSupported)) {
                return contractDetails;
            }
        }
        return null;
    }

    /**
     * Builds ettA and ettB with no separator between them, then the predefined id and the profile
     * id. For example, ettA 2, ettB 0, predefined id 50 and profile 3 give "20-50-3". It returns
     * null when there is no predefined contract or no profile.
     */
    public static String getAnalyticsId(ContractInfo contractInfo) {
        return contractInfo.getPredefinedContract() == null || contractInfo.getProfile() == null ? null : String.format(Locale.ENGLISH, "%d%d-%d-%d", contractInfo.getEttA(), contractInfo.getEttB(), contractInfo.getPredefinedContract().getId(), contractInfo.getProfile().getId());
    }

    /**
     * Filters by a single profile id through ProfileMatcher. It then keeps only the first free
     * TimeBase contract (ettA 4, ettB 1) it meets and drops later ones; all other contracts pass
     * through unchanged.
     */
    public static List<ContractDetails> getAnonymousUserRelatedContracts(@NonNull List<ContractDetails> list, int profileId, List<ContractDetails> matchingTransfered) {
        boolean foundFree = false;
        List<ContractDetails> filtered = new ArrayList<>();
        List<ContractDetails> listByProfile = new PredicateFilter<>(new ProfileMatcher(profileId)).filter(list);
        for (ContractDetails d : listByProfile) {
            if (isFreeContract(d)) {
                if (!foundFree) {
                    filtered.add(d);
                    foundFree = true;
                } else {
                    //remove
                    Log.d(TAG, "non-duplicates - found duplicate: " + d.getEttB());
                }
            } else {
                filtered.add(d);
            }
        }
        return filtered;
    }

    /**
     * Builds one display row per card contract. It returns null when the card supplied no list,
     * and rows without a catalog match when details is null. Synchronized on the class, so
     * concurrent calls build their lists one at a time.
     */
    public static synchronized List<ContractRow> getCardContractDisplayList(Context context, List<NamedIdItem> profileNames, ArrayList<TransferContract> transferContracts, @Nullable List<ContractDetails> details, ArrayList<HORKProfileDate> profileDates, boolean pinPadSupported) {
        if (transferContracts == null) {
            return null;
        }

        List<ContractRow> contractList = new ArrayList<>();
        // Sorted as a copy: this runs off the main thread while the screen reads the card's list.
        transferContracts = new ArrayList<>(transferContracts);
        // Newest sale first. The per-row sort below orders by customer profile, and
        // Collections.sort is stable, so rows within one profile keep this newest-first order.
        Collections.sort(transferContracts, new Comparator<TransferContract>() {
            @Override
            public int compare(TransferContract transferContract, TransferContract transferContract2) {
                return Long.compare(transferContract2.saleDate, transferContract.saleDate);
            }
        });

        // Each card contract yields exactly one row, whether or not a catalog match exists.
        for (TransferContract transferContract : transferContracts) {
            // contract row
            ContractInfo contract = null;
            ProfileInfo matchedPredefinedContract = null;
            if (details != null) {
                contract = findMatchingContract(transferContract, details, profileDates, pinPadSupported);
                matchedPredefinedContract = findMatchinPreDefinedContract(transferContract, details);
            }

            final int customerProfile = transferContract.customerProfile;
            ContractRow row = new ContractRow();
            row.transferContract = transferContract;
            row.contractName = transferContract.getContractName(context);
            row.title = RavKavParser.getBalanceLabel(context, transferContract);
            row.subtitle = RavKavParser.getCounterText(context, transferContract);
            row.hasEvent = RavKavParser.hasEvent(transferContract);
            // A customer profile below 1 is always valid for the owner. A positive profile must be
            // among the held profile dates.
            row.validForOwner = isValidForOwner(profileDates, customerProfile);
            // Marks rows bound to a personal profile the holder does not have; anonymous rows
            // (profile 0) are never foreign.
            row.foreignOwner = customerProfile != 0 && !row.validForOwner;
            row.profileDescription = getProfileDescription(profileNames, transferContract.customerProfile);
            row.customerProfile = transferContract.customerProfile;
            if (matchedPredefinedContract != null) {
                row.predefinedName = matchedPredefinedContract.getName();
            }
            // Start and end dates are formatted in GMT, so they show the UTC calendar day of the
            // stored milliseconds.
            row.saleDate = getDateFromLong(context, transferContract.saleDate);
            row.contractId = transferContract.contractId;
            row.startDate = getDateFromLong(context, transferContract.startDate);
            row.endDate = getDateFromLong(context, transferContract.endDate);

            Date saleDate = new Date(transferContract.saleDate);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", context.getResources().getConfiguration().locale);
            // This second assignment replaces the GMT sale date with one formatted in the device's
            // default time zone, so near midnight the two can differ by a day.
            row.saleDate = sdf.format(saleDate);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(transferContract.endDate);
            // row.contract ends as the matched catalog entry, or null when nothing matched.
            if (calendar.get(Calendar.DAY_OF_MONTH) == 1 || contract != null) {
                row.contract = contract;
            }

            // Rows with no catalog match are never for sale.
            row.forSale = isForSale(row.contract);
            contractList.add(row);
            // Re-sorts after every insertion so the list is ordered by customer profile, highest
            // first, at each step.
            Collections.sort(contractList);
        }


        return contractList;
    }

    /**
     * Looks up the predefined contract by shareCode and returns its cleaned name. It returns an
     * empty string, with a verbose log, when no id matches.
     */
    private static String getCleanPredefinedName(Context context, int shareCode, PredefinedContract[] predeDefinedContract) {
        for (PredefinedContract predefinedContract : predeDefinedContract) {
            if (shareCode == predefinedContract.id) {
                return getCleanPredefinedName(context, predefinedContract.name);
            }
        }
        Log.v(TAG, String.format(Locale.ENGLISH, "getCleanPredefinedName:no Match for shareCode:%d", shareCode));
        return "";
    }

    /**
     * Each resource entry is applied with replaceAll, so it is read as a regular expression, not
     * as literal text.
     */
    private static String getCleanPredefinedName(Context context, String predefinedName) {
        String[] rkRemoveFromPredefinedName = context.getResources().getStringArray(R.array.rk_remove_from_predfined_name);

        for (String itemToRemove : rkRemoveFromPredefinedName) {
            predefinedName = predefinedName.replaceAll(itemToRemove, "");
        }

        // "<>" and "_" become spaces, then runs of two or more whitespace collapse to one space.
        // For example, "A_<>B" becomes "A  B" and then "A B". Leading and trailing spaces are
        // kept.
        return predefinedName.replaceAll("<>", " ").replaceAll("_", " ").replaceAll(REG_X_AT_LEAST_2_SPACE, " ");
    }

    public static String getCleanPredefinedName(ContractInfo contract, Context context) {
        return getCleanPredefinedName(context, contract.getPredefinedContract().getName());
    }

    /**
     * Passes -1 as the start date, which the next overload treats as "use the dates on the card".
     */
    public static String getComment(ContractInfo contract, Context context, boolean pinPadSupported) {
        return getComment(contract, context, -1, pinPadSupported);
    }

    /**
     * Order of checks: an empty comment gives "", a flexible contract gives the raw comment, ettA
     * 6 gives the loaded-value text, and pass types give a "valid from-to" text. Anything else
     * gives the raw comment. A positive expectedStartDate replaces the card's start date and
     * derives the end date from ettB.
     */
    public static String getComment(ContractInfo contract, Context context, long expectedStartDate, boolean pinPadSupported) {
        if (contract.getPredefinedContract().getComment() == null || contract.getPredefinedContract().getComment().trim().isEmpty()) {
            return "";
        }

        // isFlexable is true for every contract when pinPadSupported is set, so that flag alone
        // makes the raw comment be returned.
        if (isFlexable(contract, pinPadSupported)) {
            // use the contract provided comment straight forward without any calculations
            return contract.getPredefinedContract().getComment();
        }

        if (contract.getEttA() == 6) { // ettA
            // The value shown is the contract status formatted as an amount, not the price code.
            return context.getString(R.string.rk_will_be_loaded, getValueDisplay(contract, context));
        } else if (isMonthlyPass(contract) || isSemesterPass(contract) || isYearlyPass(contract) || isFreePass(contract)) {
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN_NORMAL_WITH_DOTS, Locale.ENGLISH);
            Date startDate0 = getDate(contract, DATE_VALIDITY_START);
            Date endDate0 = getDate(contract, DATE_VALIDITY_END);

            Date startDate = startDate0;
            Date endDate = endDate0;

            if (expectedStartDate > 0) {
                startDate = new Date(expectedStartDate);

                Calendar cal = Calendar.getInstance();
                cal.setTime(startDate);

                // For ettB 0 the end is start plus 29 days, so a pass starting on the 1st of a
                // 31-day month ends on the 30th. For ettB 1 it is start plus 6 days. For ettB 2
                // and any other value, the end equals the start.
                switch (contract.getEttB()) {
                    case 0:
                        cal.add(Calendar.DAY_OF_MONTH, 29);
                        endDate = cal.getTime();
                        break;
                    case 1: {
                        cal.add(Calendar.DAY_OF_MONTH, 6);
                        endDate = cal.getTime();
                    }
                    break;
                    case 2:
                        endDate = cal.getTime();
                        break;
                    default:
                        endDate = startDate;
                        break;
                }

            }

            // Without an override, missing or unparsable card dates make this return null rather
            // than an empty string.
            if (startDate == null || endDate == null) {
                return null;
            }

            String startString = sdf.format(startDate);
            String endString = sdf.format(endDate);

            return context.getString(R.string.rk_valid_from_to_format, startString, endString);
        }
        return contract.getPredefinedContract().getComment();
    }

    /**
     * Title comes from the ett description. Monthly non-flexible passes append the start month's
     * name, ettA 6 appends the price in shekels unless the description is already a number, and
     * flexible monthly passes use a fixed string.
     */
    public static String getContractDisplayTitle(ContractInfo contract, Context context, boolean pinPadSupported) {
        String title = RavKavParser.getEttDescription(context, contract.getEttA(), contract.getEttB());
        // Detects descriptions that already start with an integer token; those are not given a
        // price suffix.
        boolean titleIsNumber = new Scanner(title).hasNextInt();
        if (isMonthlyPass(contract) && !isFlexable(contract, pinPadSupported)) {
            if (contract.getCardRecord() != null) {
                Calendar calendar = Calendar.getInstance();
                // Setting day 1 before the month stops a day such as 31 from rolling into the
                // following month when the month is set to a shorter one.
                calendar.set(Calendar.DAY_OF_MONTH, 1);

                // Month comes from the validity start (note), zero-based as in Calendar; -1 means
                // it could not be read, and the bare title is returned.
                int expMonth = getValidityStartMonth(contract, context);
                if (expMonth < 0) {
                    return title;
                }

                calendar.set(Calendar.MONTH, expMonth);
                // Month name uses the first two letters of the configuration locale's language,
                // not the default locale used for the format call below.
                String language = context.getResources().getConfiguration().locale.getLanguage().substring(0, 2); // activity context, present language
                Locale locale = new Locale(language);
                String monthName = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, locale); // month name in the current language

                return String.format(Locale.getDefault(), "%s %s", title, monthName);
            }
        } else if (contract.getEttA() == 6 && !titleIsNumber) {
            // Price code is in hundredths; 1250 is shown as "12.5" and 1200 as "12".
            String contractCost = new DecimalFormat("#.##").format(contract.getPriceCode() / 100f);
            return String.format("%s %s", title, RavKavParser.getShekelText(context, contractCost));
        } else if (isMonthlyPass(contract) && isFlexable(contract, pinPadSupported)) {
            return context.getString(R.string.rk_contract_monthly_flexible);
        }
        return title;
    }

    /**
     * Returns null for a missing card record, a missing or unparsable string, or a validityPoint
     * other than the two constants; every failure is swallowed by the catch.
     */
    public static Date getDate(ContractInfo contract, int validityPoint) {
        DateFormat df0 = new SimpleDateFormat(DATE_PATTERN_SERVER, Locale.ENGLISH);

        Date formattedDate = null;
        String dateStr = null;
        try {
            switch (validityPoint) {
                case DATE_VALIDITY_START:
                    dateStr = contract.getCardRecord().note;
                    break;
                case DATE_VALIDITY_END:
                    dateStr = contract.getCardRecord().extra;
                    break;
            }
            // An unknown validityPoint leaves dateStr null, and the parse failure is caught like
            // any other.
            formattedDate = df0.parse(dateStr);
        } catch (Exception ex) {
            // missing or unparsable date
        }
        return formattedDate;
    }

    /**
     * Formats epoch milliseconds as yyyy-MM-dd in GMT, using the configuration locale.
     */
    private static String getDateFromLong(Context context, long longDate) {
        Date date = new Date(longDate);
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN_SERVER, context.getResources().getConfiguration().locale);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(date);
    }

    /**
     * Converts yyyy-MM-dd strings to d.M.yyyy. It returns one element when endStr is null or fails
     * to parse, two when both parse, and null when startStr is null or the start fails to parse.
     */
    public static String[] getFormattedDateFromDateString(String startStr, String endStr) {
        if (startStr == null) return null;
        ArrayList<String> dateStr = new ArrayList<>();
        DateFormat dateFormatIn = new SimpleDateFormat(DATE_PATTERN_SERVER, Locale.ENGLISH);
        DateFormat dateFormatOut = new SimpleDateFormat(DATE_PATTERN_NORMAL_WITH_DOTS, Locale.ENGLISH);

        try {
            // The end is parsed only after the start succeeds; a bad start throws first and leaves
            // the list empty.
            dateStr.add(dateFormatOut.format(dateFormatIn.parse(startStr)));
            if (endStr != null)
                dateStr.add(dateFormatOut.format(dateFormatIn.parse(endStr)));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (dateStr.size() > 0) {
            return dateStr.toArray(new String[0]);
        }

        return null;
    }

    /**
     * Same contract as the string overload but for LocalDate. It uses the short localized style of
     * the default locale, so the output pattern varies by device.
     */
    public static String[] getFormattedDateFromDateString(LocalDate startStr, LocalDate endDate) {
        if (startStr == null) return null;
        ArrayList<String> dateStr = new ArrayList<>();

        dateStr.add(startStr.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)));
        if (endDate != null)
            dateStr.add(endDate.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)));

        if (dateStr.size() > 0) {
            return dateStr.toArray(new String[0]);
        }

        return null;
    }

    /**
     * Returns the start and end as d.M.yyyy strings, or null. It covers the same pass types as
     * getComment plus daily and weekly passes. It has no flexible shortcut and returns null
     * outright for ettA 6 or a null comment.
     */
    public static String[] getFormattedDates(ContractInfo contract, long expectedStartDate) {
        if (contract.getPredefinedContract().getComment() == null) {
            return null;
        }

        if (contract.getEttA() == 6) {
            return null;
        } else if (isMonthlyPass(contract) || isSemesterPass(contract) || isYearlyPass(contract) || isFreePass(contract) || isDailyPass(contract) || isWeeklyPass(contract)) {

            SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN_NORMAL_WITH_DOTS, Locale.ENGLISH);
            Date startDate0 = getDate(contract, DATE_VALIDITY_START);
            Date endDate0 = getDate(contract, DATE_VALIDITY_END);

            Date startDate = startDate0;
            Date endDate = endDate0;

            // A positive expectedStartDate overrides the card start and computes the end by ettB
            // exactly as in getComment.
            if (expectedStartDate > 0) {
                startDate = new Date(expectedStartDate);

                Calendar cal = Calendar.getInstance();
                cal.setTime(startDate);

                switch (contract.getEttB()) {
                    case 0:
                        cal.add(Calendar.DAY_OF_MONTH, 29);
                        endDate = cal.getTime();
                        break;
                    case 1: {
                        cal.add(Calendar.DAY_OF_MONTH, 6);
                        endDate = cal.getTime();
                    }
                    break;
                    case 2:
                        endDate = cal.getTime();
                        break;
                    default:
                        endDate = startDate;
                        break;
                }

            }

            if (startDate == null || endDate == null) {
                return null;
            }

            return new String[]{
                    sdf.format(startDate),
                    sdf.format(endDate)
            };

        }

        return null;
    }

    public static String getPriceDisplay(ContractInfo contract, Context context) {
        return RavKavParser.formatAmount(context, contract.getPriceCode());
    }

    @NonNull
    public static String getProfileDescription(List<NamedIdItem> profileNames, int passengerProfileId) {
        for (NamedIdItem item : profileNames) {
            if (item.id == passengerProfileId) {
                return item.name;
            }
        }
        HOCrashManager.getInstance().log(0, TAG, String.format(Locale.ENGLISH, "getProfileDescription:passengerProfileId:%d:No Match", passengerProfileId));
        return "";
    }

    /**
     * Splits rows in two. getForSale true keeps rows that have an event and are valid for the
     * owner, and false keeps every other row, so the two calls together return each row once.
     */
    public static List<ContractRow> getRavKavCardDisplayContracts(List<ContractRow> allContracts, boolean getForSale) {
        if (allContracts == null) {
            return null;
        }
        List<ContractRow> filteredList = new ArrayList<>();
        boolean isForSale;

        for (ContractRow row : allContracts) {
            isForSale = row.hasEvent && row.validForOwner;
            if (getForSale == isForSale) {
                filteredList.add(row);
            }
        }

        return filteredList;
    }

    /**
     * Title for a category with ettA fixed at 2; the flexible flag only changes the title when
     * type 0 makes it a monthly pass.
     */
    public static String getSeasonalCategoryTitle(int type, boolean flexible, Context context) {
        String title = RavKavParser.getEttDescription(context, 2, type);

        if (isMonthlyPass(2, type) && flexible) {
            title = context.getString(R.string.rk_contract_monthly_flexible);
        }

        return title;
    }

    /**
     * Returns the operator's positive-value coupons, or null when none qualify or coupons is null.
     * Without split payment a coupon must cover the whole price: with price 500, a coupon of 300
     * is kept only when canSplitPayment is true.
     */
    public static ArrayList<Coupon> getUseableCoupons(ContractInfo contract, ArrayList<Coupon> coupons, boolean canSplitPayment) {
        ArrayList<Coupon> useableCoupons = new ArrayList<>();
        if (coupons == null) {
            return null;
        }

        for (Coupon coupon : coupons) {
            if (contract.getStationNames().contains(coupon.operatorId)) { // right operator
                if (coupon.value > 0) {
                    if (canSplitPayment || coupon.value >= contract.getPriceCode()) {
                        useableCoupons.add(coupon);
                    }
                }
            }
        }
        return useableCoupons.size() > 0 ? useableCoupons : null;
    }

    /**
     * Same filtering and single-free-contract rule as getAnonymousUserRelatedContracts, by a
     * single profile id.
     */
    public static List<ContractDetails> getUserRelatedContracts(@NonNull List<ContractDetails> list, int profileId, List<ContractDetails> matchingTransfered) {
        boolean foundFree = false;
        List<ContractDetails> filtered = new ArrayList<>();
        List<ContractDetails> listByProfile = new PredicateFilter<>(new ProfileMatcher(profileId)).filter(list);
        for (ContractDetails d : listByProfile) {
            if (isFreeContract(d)) {
                if (!foundFree) {
                    filtered.add(d);
                    foundFree = true;
                } else {
                    //remove
                    Log.d(TAG, "non-duplicates - found duplicate: " + d.getEttB());
                }
            } else {
                filtered.add(d);
            }
        }
        return filtered;
    }

    /**
     * Date-aware variant: ProfileMatcher also checks expirations against profile dates and
     * restricts free TimeBase contracts to profile ids 19 and 3; one free contract is kept at
     * most.
     */
    public static List<ContractDetails> getUserRelatedContracts(@NonNull List<ContractDetails> list, ArrayList<HORKProfileDate> profileDates, List<ContractDetails> matchingTransfered) {
        boolean foundFree = false;
        List<ContractDetails> filtered = new ArrayList<>();
        List<ContractDetails> listByProfile = new PredicateFilter<>(new ProfileMatcher(profileDates)).filter(list);
        for (ContractDetails d : listByProfile) {
            if (isFreeContract(d)) {
                if (!foundFree) {
                    filtered.add(d);
                    foundFree = true;
                } else {
                    //remove
                    Log.d(TAG, "non-duplicates - found duplicate: " + d.getEttB());
                }
            } else {
                filtered.add(d);
            }
        }

        return filtered;
    }

    /**
     * Zero-based month of the validity start parsed from the card record's note, or -1 when the
     * record is missing or the note cannot be parsed.
     */
    private static int getValidityStartMonth(ContractInfo contract, Context context) {
        if (contract.getCardRecord() != null) {
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN_SERVER, context.getResources().getConfiguration().locale);
            try {
                Calendar cal = Calendar.getInstance();
                cal.setTime(sdf.parse(contract.getCardRecord().note));
                return cal.get(Calendar.MONTH);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Shows the status field as an amount; getComment uses this for ettA 6 contracts.
     */
    public static String getValueDisplay(ContractInfo contract, Context context) {
        return RavKavParser.formatAmount(context, contract.getStatus());
    }

    /**
     * Profile id 0 is the anonymous profile throughout this class.
     */
    public static boolean isAnonymous(long passengerProfileId) {
        return passengerProfileId == 0;
    }

    public static boolean isBneiBrak(ContractInfo contract) {
        return contract.getPredefinedContract().getId() == PREDEFINED_BNEI_BRAK;
    }

    /**
     * True only when all of these hold: the contract has a last event, the event comes from device
     * 0x0FFA, its code is 0x0D, and it happened within the past seven days. Each refusal is logged
     * at verbose level.
     */
    public static boolean isCancelable(TransferContract transferContract) {
        Log.v(TAG, "isCancelable");
        // Cancellation needs a recent last event from the expected device whose event code marks a
        // charge.
        if (transferContract.event == null) {
            Log.v(TAG, "isCancelable no event for contract");
            return false;
        }

        if (transferContract.event.eventDevice != 0x0FFA) {
            //not our event
            Log.v(TAG, "isCancelable not our event.device:" + transferContract.event.eventDevice);
            return false;
        }

        if (transferContract.event.eventCode != 0x0D) {
            Log.v(TAG, "isCancelable last event not charging event code :" + transferContract.event.eventCode);
            return false;
        }

        // Seven days back from now in local time; an event exactly at that instant still counts.
        Calendar weekAgo = Calendar.getInstance();
        weekAgo.add(Calendar.DATE, -7);
        if (transferContract.event.eventTime < weekAgo.getTimeInMillis()) {
            return false;
        }

        return true;
    }

    public static boolean isDailyFree(ContractInfo contract) {
        return contract.getEttA() == 4 && contract.getEttB() == 2;
    }

    public static boolean isDailyPass(ContractInfo contract) {
        return contract.getEttA() == 2 && contract.getEttB() == 2;
    }

    /**
     * Weekly and daily passes (ettA 2, ettB 1 or 2) are flexible by type; when pinPadSupported is
     * set, every contract is.
     */
    public static boolean isFlexable(@NonNull ContractInfo contractInfo, boolean pinPadSupported) {
        return (contractInfo.getEttA() == 2 && (contractInfo.getEttB() == 2 || contractInfo.getEttB() == 1)) || pinPadSupported;
    }

    /**
     * True when the coupon's operator is in the contract's station list and the coupon has
     * positive value; the price is not compared.
     */
    public static boolean isForCoupon(ContractInfo contractInfo, Coupon coupon) {
        return contractInfo.getStationNames().contains(coupon.operatorId) && coupon.value > 0;
    }

    public static boolean isForCoupons(ContractInfo contractInfo, ArrayList<Coupon> coupons) {
        if (coupons == null) {
            return false;
        }

        for (Coupon coupon : coupons) {
            if (isForCoupon(contractInfo, coupon)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Monthly passes and contracts without a card record are always for sale; otherwise the card
     * record's isEnabled flag decides.
     */
    private static boolean isForSale(ContractInfo contract) {
        if (contract == null) {
            return false;
        } else {
            return isMonthlyPass(contract) || contract.getCardRecord() == null || contract.getCardRecord().isEnabled;
        }
    }

    /**
     * Free TimeBase contract (ettA 4, ettB 1); the user-related filters keep at most one of these.
     */
    private static boolean isFreeContract(ContractInfo contractInfo) {

        return contractInfo.getEttA() == 4 && contractInfo.getEttB() == 1;

    }

    /**
     * Any TimeBase contract (ettA 4) counts as a free pass for the date helpers, whatever its
     * ettB.
     */
    private static boolean isFreePass(ContractInfo contract) {
        return contract.getEttA() == 4;
    }

    /**
     * Decides whether a catalog entry describes the given card contract and belongs to the holder;
     * each negated test forces false.
     */
    private static boolean isMatching(ContractInfo contract, TransferContract transferContract, ArrayList<HORKProfileDate> profileDates, boolean pinPadSupported) {
        // For card contracts with ettA 6 only ettA must agree, and ettB 6 or 7 are refused;
        // shareCode and ettB are not compared.
        if (transferContract.ettA == 6) {
            // don't show the contract if it is not matching the user profile
            return (contract.getEttB() == 6 || contract.getEttB() == 7)
                    || transferContract.ettA != contract.getEttA()
                    || !isUserRelated(contract, profileDates, pinPadSupported) ? false : true;

        } else {

            // All other card contracts need equal ettA, equal ettB and a shareCode equal to the
            // predefined contract id.
            return transferContract.ettA != contract.getEttA()
                    || transferContract.ettB != contract.getEttB()
                    || transferContract.shareCode != contract.getPredefinedContract().getId()
                    || !isUserRelated(contract, profileDates, pinPadSupported) ? false : true;
        }
    }

    /**
     * Monthly pass is ettA 2 with ettB 0; shared by the ContractInfo overload and
     * getSeasonalCategoryTitle.
     */
    public static boolean isMonthlyPass(int ettA, int ettB) {
        return ettA == 2 && ettB == 0;
    }

    public static boolean isMonthlyPass(ContractInfo contract) {
        return isMonthlyPass(contract.getEttA(), contract.getEttB());
    }

    /**
     * Reform contracts are those whose predefined contract lists at least one predefined code.
     */
    public static boolean isReform(ContractInfo contract) {
        return contract.getPredefinedContract().getPredefinedCodes() != null && contract.getPredefinedContract().getPredefinedCodes().size() > 0;
    }

    /**
     * Semester passes are ettA 2 with ettB 3 or 4; calculateMaxNumberOfPayments caps them at four
     * payments.
     */
    private static boolean isSemesterPass(ContractInfo contract) {
        return contract.getEttA() == 2 && (contract.getEttB() == 3 || contract.getEttB() == 4);
    }

    /**
     * Looser than ProfileMatcher: no expiration-date check and no TimeBase rule, and anonymous
     * contracts (profile 0) always match unless excluded or pin-pad filtered.
     */
    private static boolean isUserRelated(ContractInfo contract, ArrayList<HORKProfileDate> profileDates, boolean pinPadSupported) {
        if (contract == null) {
            return false;
        }

        // When the device supports a pin pad, contracts that do not support one are refused before
        // the profile checks.
        if (pinPadSupported && !contract.isPinPadSupported()) {
            return false;
        }

        boolean matchesAtLeastOne = false;
        if (profileDates != null) {
            // Exclusions are checked only when profile dates are present; with null dates only the
            // anonymous test below can accept.
            for (Integer profileIdForContract : contract.getExcludedProfileIds()) {
                for (HORKProfileDate profileDate : profileDates) {
                    if (profileDate.id == profileIdForContract) {
                        // excluded

                        return false;
                    }
                }
            }
            for (HORKProfileDate profileDate : profileDates) {
                if (profileDate.id == contract.getProfile().getId()) {
                    matchesAtLeastOne = true;
                }
            }
        }
        boolean matchesAnonymous =
                contract.getProfile().getId() == 0;
        return matchesAtLeastOne || matchesAnonymous;
    }

    /**
     * Card contracts with a customer profile of 0 or less are valid for anyone; otherwise the id
     * must appear among the held profile dates, and null dates mean not valid.
     */
    private static boolean isValidForOwner(ArrayList<HORKProfileDate> profileDates, int customerProfileId) {
        if (customerProfileId < 1) return true;
        if (profileDates != null) {
            for (HORKProfileDate profileDate : profileDates) {
                if (profileDate.id == customerProfileId) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isWeeklyPass(ContractInfo contract) {
        return contract.getEttA() == 2 && contract.getEttB() == 1;
    }

    /**
     * Yearly passes are ettA 2 with ettB 5; capped at six payments.
     */
    private static boolean isYearlyPass(ContractInfo contract) {
        return contract.getEttA() == 2 && contract.getEttB() == 5;
    }

    /**
     * Counts calendar months between two dates and ignores the day of the month, so the last day
     * of one month to the first day of the next gives 1. It is negative when the end is earlier.
     */
    private static int monthsBetweenDates(Date startDate, Date endDate) {
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.ENGLISH);

        Log.d(TAG, "monthsBetweenDates: start - " + simpleDateFormat.format(startDate) + ", end - " + simpleDateFormat.format(endDate));

        Calendar start = new GregorianCalendar();
        start.setTime(startDate);

        Calendar end = new GregorianCalendar();
        end.setTime(endDate);

        int diffYear = end.get(Calendar.YEAR) - start.get(Calendar.YEAR);
        // For example, a start with MONTH 10 and an end with MONTH 1 a year later give 1 * 12 + 1
        // - 10 = 3.
        int diffMonth = diffYear * 12 + end.get(Calendar.MONTH) - start.get(Calendar.MONTH);

        Log.d(TAG, "monthsBetweenDates: start - " + simpleDateFormat.format(startDate) + ", end - " + simpleDateFormat.format(endDate) + " => diffYear - " + diffYear + ", diffMonth" + diffMonth);

        return diffMonth;

    }

    /**
     * Unlike the static helpers this needs an instance; true for ettA 4 or ettA 2.
     */
    public boolean isTimeBase(ContractInfo contract) {
        return contract.getEttA() == 4 || contract.getEttA() == 2;
    }


    /**
     * Display row built by getCardContractDisplayList and passed between components as a
     * Parcelable.
     */
    public static class ContractRow implements Comparable<ContractRow>, Parcelable {
        public String contractName = "";
        public String predefinedName = "";
        public String profileDescription = "";
        public String title = "";
        @Deprecated
        public String subtitle = "";
        public boolean hasEvent;
        public boolean validForOwner;
        public boolean foreignOwner;
        /**
         * Catalog entry matched to this card contract, or null; it is not written to the parcel,
         * so an unparceled row always has it null.
         */
        public ContractInfo contract;
        public boolean forSale;
        public int customerProfile;
        public String saleDate;
        public int contractId;
        public String startDate;
        public String endDate;
        public TransferContract transferContract;
        public ContractRow() {

        }

        @Override
        public int compareTo(@NonNull ContractRow o) {
            // Orders rows by customer profile, highest first; for example, a row with profile 5
            // sorts before one with profile 0.
            return o.customerProfile - this.customerProfile;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The field order here must match the reading constructor exactly, because Parcel
            // reads positionally; booleans travel as single bytes.
            dest.writeByte((byte) (this.forSale ? 1 : 0));
            dest.writeString(this.contractName);
            dest.writeString(this.predefinedName);
            dest.writeString(this.profileDescription);
            dest.writeString(this.title);
            dest.writeString(this.subtitle);
            dest.writeByte((byte) (this.hasEvent ? 1 : 0));
            dest.writeByte((byte) (this.validForOwner ? 1 : 0));
            dest.writeByte((byte) (this.foreignOwner ? 1 : 0));
            dest.writeInt(this.customerProfile);
            dest.writeString(this.saleDate);
            dest.writeInt(this.contractId);
            dest.writeString(this.startDate);
            dest.writeString(this.endDate);
            dest.writeParcelable(this.transferContract, flags);
        }

        /**
         * Reads fields in the same order writeToParcel wrote them; contract stays null because it
         * was never written.
         */
        protected ContractRow(Parcel in) {
            this.forSale = in.readByte() != 0;
            this.contractName = in.readString();
            this.predefinedName = in.readString();
            this.profileDescription = in.readString();
            this.title = in.readString();
            this.subtitle = in.readString();
            this.hasEvent = in.readByte() != 0;
            this.validForOwner = in.readByte() != 0;
            this.foreignOwner = in.readByte() != 0;
            this.customerProfile = in.readInt();
            this.saleDate = in.readString();
            this.contractId = in.readInt();
            this.startDate = in.readString();
            this.endDate = in.readString();
            this.transferContract = in.readParcelable(TransferContract.class.getClassLoader());
        }

        /**
         * Factory required by Parcelable to rebuild rows and arrays of rows from a Parcel.
         */
        public static final Creator<ContractRow> CREATOR = new Creator<ContractRow>() {
            @Override
            public ContractRow createFromParcel(Parcel source) {
                return new ContractRow(source);
            }

            @Override
            public ContractRow[] newArray(int size) {
                return new ContractRow[size];
            }
        };
    }
}
