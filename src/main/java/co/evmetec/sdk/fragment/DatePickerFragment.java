/*
 * Shows a date picker limited to today through nine days ahead, and reports the chosen day to its
 * parent fragment as epoch milliseconds at local midnight. The parent becomes the listener in
 * onAttach and is dropped in onDetach. An optional "title" argument sets the dialog title.
 */
package co.evmetec.sdk.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {



    public static DatePickerFragment newInstance() {
        return new DatePickerFragment();
    }

    private String title;
    private OnDateSelectedListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The dialog must be shown through a parent fragment's child fragment manager, and that
        // parent must implement OnDateSelectedListener, or this cast fails.
        listener = (OnDateSelectedListener) getParentFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            this.title = getArguments().getString("title");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        final Calendar in10Days = Calendar.getInstance();
        // The upper bound is now plus nine days: picked on the 1st, the last selectable day is the
        // 10th.
        in10Days.add(Calendar.DAY_OF_MONTH, 9);

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), 0, this, year, month, day);
        dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 5 * 1000);// must allow current day
        dialog.getDatePicker().setMaxDate(in10Days.getTimeInMillis());
        if (title != null) {
            dialog.setTitle(title);
        }

        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // remember that months are 0-11
        month = month + 1;
        String display;
        display = ((month < 10) ? "0" : "") + month;
        display += ((day < 10) ? "0" : "") + day;

        Calendar now = Calendar.getInstance();
        now.set(year, month - 1, day);

        Calendar calendarDay = Calendar.getInstance();
        // Time fields are zeroed so the listener gets the start of the picked day. Picker month 2
        // becomes 3 above and goes back to 2 here, giving 5 March 00:00:00.000 local time.
        calendarDay.set(year, month - 1, day, 0, 0, 0);
        calendarDay.set(Calendar.MILLISECOND, 0);
        listener.onDateSelected(calendarDay.getTimeInMillis());
        dismiss();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface OnDateSelectedListener {
        void onDateSelected(long date);
    }
}
