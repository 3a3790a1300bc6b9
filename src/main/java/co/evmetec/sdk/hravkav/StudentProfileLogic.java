/*
 * Chooses which profile with id 19 or 3 to present and formats its date as dd/MM/yy. The
 * constructor stores two profile lists, a fallback reference date, and forward and backward day
 * limits. selectActiveProfile scans the first list with isExpiredProfile and the second with
 * isUpcomingProfile. It then writes its results into the public fields hasExpiredProfile,
 * hasProfile, bothTypesPresent, formattedDate and selectedProfile. Those fields mean something
 * only after selectActiveProfile has run, and a second call does not reset the boolean flags
 * first.
 */
package co.evmetec.sdk.hravkav;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class StudentProfileLogic {

    public boolean hasExpiredProfile = false;
    public boolean hasProfile = false;
    public String formattedDate = null;

    private HORKProfileDate currentProfile = null;
    public HORKProfileDate selectedProfile;

    public boolean bothTypesPresent = false;

    private final ArrayList<HORKProfileDate> profiles;
    private final ArrayList<HORKProfileDate> recentProfiles;
    private final Date referenceDate;
    private final int forwardLimitDays, backwardLimitDays;

    public StudentProfileLogic(ArrayList<HORKProfileDate> profiles,
                               ArrayList<HORKProfileDate> recentProfiles,
                               Date referenceDate,
                               int forwardLimitDays,
                               int backwardLimitDays) {
        this.profiles = profiles;
        this.recentProfiles = recentProfiles;
        this.referenceDate = referenceDate;
        this.forwardLimitDays = forwardLimitDays;
        this.backwardLimitDays = backwardLimitDays;
    }

    /**
     * Returns the whole days from day1 to day2 by integer division of the millisecond gap,
     * truncating toward zero. A gap of 36 hours gives 1, and minus 36 hours gives -1.
     */
    private int daysBetween(Date day1, Date day2) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(day1);
        Calendar calendar2 = new GregorianCalendar();
        calendar2.setTime(day2);
        return (int) ((calendar2.getTimeInMillis() - calendar.getTimeInMillis()) / (24 * 60 * 60 * 1000L));
    }

    /**
     * Only ids 19 and 3 can match. For them, the result is true when the profile date lies no more
     * than backwardLimitDays before currentDate. With a limit of 30, a date 10 days back gives -10
     * >= -30, which is true, and 40 days back gives false. Any future date also passes.
     */
    private boolean isExpiredProfile(Date currentDate, HORKProfileDate profileDate) {
        if (profileDate.id == 19 || profileDate.id == 3) {
            int dateOffset = daysBetween(currentDate, profileDate.date);

            System.out.print("RKCardStudentLogic checking expired profile: daysFromDoday - " + dateOffset + ", limit - " + backwardLimitDays);
            return dateOffset >= -1 * backwardLimitDays;
        }
        return false;
    }

    /**
     * True for ids 19 and 3 when the date is at most forwardLimitDays ahead. With a limit of 60, a
     * date 45 days ahead passes, and so does any past date.
     */
    private boolean isUpcomingProfile(Date currentDate, HORKProfileDate profileDate) {
        if (profileDate.id == 19 || profileDate.id == 3) {
            int dateOffset = daysBetween(currentDate, profileDate.date);

            System.out.print("RKCardStudentLogic checking profile: daysFromDoday - " + dateOffset + ", limit - " + forwardLimitDays);
            return dateOffset <= forwardLimitDays;
        }
        return false;
    }

    public void selectActiveProfile() {
        Date currentDate = new Date();
        Date profile19Date = null;
        Date profile3Date = null;
        HORKProfileDate p19 = null;
        HORKProfileDate p3 = null;

        //checking expired profile
        if (profiles != null) {
            // Later matches overwrite earlier ones, so the last qualifying entry for each id wins.
            for (HORKProfileDate profile : profiles) {
                System.out.print("RKCardStudentLogic expired profile: " + profile.id + ", " + profile.date.toString());
                if (isExpiredProfile(currentDate, profile)) {
                    if (profile.id == 19) {
                        profile19Date = profile.date;
                        hasExpiredProfile = true;
                        p19 = profile;
                    }
                    if (profile.id == 3) {
                        profile3Date = profile.date;
                        hasExpiredProfile = true;
                        p3 = profile;
                    }
                }
            }
        }

        //checking active profile
        boolean has19=false,has3=false;
        if (recentProfiles != null) {
            for (HORKProfileDate profile : recentProfiles) {
                System.out.print("RKCardStudentLogicprofile: " + profile.id + ", " + profile.date.toString());
                if (profile.id != 0) {
                    hasProfile = true;
                }
                // A recent profile with id 19 or 3 drops the expired candidate of that id. It also
                // clears hasExpiredProfile entirely, whatever the upcoming test below decides.
                if (profile.id == 19) {
                    hasExpiredProfile = false;
                    p19 = null;
                }
                if (profile.id == 3) {
                    hasExpiredProfile = false;
                    p3 = null;
                }

                if (isUpcomingProfile(currentDate, profile)) {
                    if (profile.id == 19) {
                        has19=true;
                        profile19Date = profile.date;
                        p19 = profile;
                    }

                    if (profile.id == 3) {
                        has3=true;
                        profile3Date = profile.date;
                        p3 = profile;
                    }
                }
            }
            // a single profile needs one upcoming type, several profiles need both
            switch (recentProfiles.size()) {
                case 1:
                    if(has3 || has19)
                        bothTypesPresent=true;
                    break;
                default:
                    if(has3 && has19)
                        bothTypesPresent=true;
                    break;
            }
        }
        // When both dates are known, the later one wins and ties go to id 3. If the date of 19 is
        // after that of 3, p19 is copied into p3, so currentProfile takes the id 19 entry.
        if(hasExpiredProfile || bothTypesPresent) {
            if (profile3Date != null && profile19Date != null) {
                if (profile19Date.compareTo(profile3Date) > 0)
                    p3 = p19;

                currentProfile = p3;
            } else if (profile19Date != null) {
                currentProfile = p19;
            } else if (profile3Date != null) {
                currentProfile = p3;
            }
        }else
            currentProfile=null;

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy", Locale.ENGLISH);
        // The fallback carries id 0 and referenceDate. If referenceDate is null and nothing was
        // chosen, formattedDate keeps its earlier value, yet selectedProfile still gets this
        // fallback.
        HORKProfileDate defaultProfile = new HORKProfileDate(0, referenceDate);
        if (currentProfile != null) {
            formattedDate = sdf.format(currentProfile.date);
        } else if (defaultProfile.date != null) {
            formattedDate = sdf.format(defaultProfile.date);

        }

        selectedProfile = currentProfile != null ? currentProfile : defaultProfile;
    }

}
