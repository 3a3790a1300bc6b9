/*
 * Shows a date picker dialog set to a birth date given as a "dd-MM-yyyy" string, or to today when
 * that string is empty or does not parse, and reports the chosen date in the same format. The
 * parent fragment must implement DateSelectedListener: onAttach casts it, and onDetach clears the
 * reference.
 */
package co.evmetec.sdk.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class BirthDatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {

    /**
     * Callback the parent fragment implements to receive the picked date as a "dd-MM-yyyy" string.
     */
    public interface DateSelectedListener{
        void onDateSelected(String dateToSet);
    }

    private DateSelectedListener listener;
    private String birthDate;

    /**
     * Stores the current value under "birthDate". Pass an empty string rather than null when no
     * date is known.
     */
    public static BirthDatePickerFragment newInstance(String currentBirthDate) {
        Bundle bundle = new Bundle();
        bundle.putString("birthDate", currentBirthDate);
        final BirthDatePickerFragment fragment = new BirthDatePickerFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the parent fragment does not implement
        // DateSelectedListener.
        listener = (DateSelectedListener) getParentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        birthDate = getArguments().getString("birthDate");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        Calendar c = Calendar.getInstance();
        // The "birthDate" argument must be non-null because equals is called on it. An empty
        // string keeps today's date, and a string that fails to parse is printed and also leaves
        // today's date.
        if(!birthDate.equals("")) {
            // A fixed locale makes parsing of the numeric pattern independent of the device
            // locale.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
            try {
                c.setTime(dateFormatter.parse(birthDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), android.R.style.Theme_Holo_Light, this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Do something with the date chosen by the user
        month += 1;
        String monthS = (month < 10 ? "0" : "") + month;
        String dayS = (day < 10 ? "0" : "") + day;
        String selectedDate =  dayS + "-" + monthS + "-" + year;

        // Needs the fragment to be attached, because onDetach sets listener to null.
        listener.onDateSelected(selectedDate);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
