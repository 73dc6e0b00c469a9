/*
 * Stand-in for the betterpickers library's CalendarDatePickerDialog (the fork built on the framework
 * DialogFragment): a dialog in which the framework DatePicker picks a date that is handed to an
 * OnDateSetListener.
 */
package com.doomonafireball.betterpickers.calendardatepicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

public class CalendarDatePickerDialog extends DialogFragment {

    /**
     * Receives the date picked in the dialog; monthOfYear is 0-based as in {@link Calendar}.
     */
    public interface OnDateSetListener {
        void onDateSet(CalendarDatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    private static final String KEY_YEAR = "year";
    private static final String KEY_MONTH = "month";
    private static final String KEY_DAY = "day";
    private static final String KEY_FIRST_DAY_OF_WEEK = "first_day_of_week";
    private static final String KEY_MIN_YEAR = "min_year";
    private static final String KEY_MAX_YEAR = "max_year";
    private static final String KEY_THEME_DARK = "theme_dark";

    private OnDateSetListener mListener;
    private DatePicker mDatePicker;

    public CalendarDatePickerDialog() {
        setArguments(new Bundle());
    }

    public static CalendarDatePickerDialog newInstance(OnDateSetListener listener, int year,
            int monthOfYear, int dayOfMonth) {
        CalendarDatePickerDialog dialog = new CalendarDatePickerDialog();
        dialog.mListener = listener;
        Bundle args = dialog.getArguments();
        args.putInt(KEY_YEAR, year);
        args.putInt(KEY_MONTH, monthOfYear);
        args.putInt(KEY_DAY, dayOfMonth);
        return dialog;
    }

    public void setOnDateSetListener(OnDateSetListener listener) {
        mListener = listener;
    }

    /**
     * @param firstDayOfWeek a {@link Calendar} day such as {@link Calendar#MONDAY}
     */
    public void setFirstDayOfWeek(int firstDayOfWeek) {
        getArguments().putInt(KEY_FIRST_DAY_OF_WEEK, firstDayOfWeek);
    }

    public void setYearRange(int startYear, int endYear) {
        // An end year equal to the start year passes here and gives a one-year range, whereas the
        // library rejects it as well.
        if (endYear < startYear) {
            throw new IllegalArgumentException("Year end must be larger than year start");
        }
        getArguments().putInt(KEY_MIN_YEAR, startYear);
        getArguments().putInt(KEY_MAX_YEAR, endYear);
    }

    public void setThemeDark(boolean themeDark) {
        getArguments().putBoolean(KEY_THEME_DARK, themeDark);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        Bundle state = savedInstanceState != null ? savedInstanceState : args;
        Calendar today = Calendar.getInstance();

        // The framework DatePicker does the picking here, in a plain alert dialog, where the
        // library's dialog draws its own month grid and year list.
        mDatePicker = new DatePicker(getActivity());
        if (args.containsKey(KEY_FIRST_DAY_OF_WEEK)) {
            mDatePicker.setFirstDayOfWeek(args.getInt(KEY_FIRST_DAY_OF_WEEK));
        }
        if (args.containsKey(KEY_MIN_YEAR)) {
            Calendar min = Calendar.getInstance();
            min.clear();
            min.set(args.getInt(KEY_MIN_YEAR), Calendar.JANUARY, 1);
            Calendar max = Calendar.getInstance();
            max.clear();
            max.set(args.getInt(KEY_MAX_YEAR), Calendar.DECEMBER, 31, 23, 59, 59);
            mDatePicker.setMinDate(min.getTimeInMillis());
            mDatePicker.setMaxDate(max.getTimeInMillis());
        }
        mDatePicker.init(state.getInt(KEY_YEAR, today.get(Calendar.YEAR)),
                state.getInt(KEY_MONTH, today.get(Calendar.MONTH)),
                state.getInt(KEY_DAY, today.get(Calendar.DAY_OF_MONTH)), null);

        int theme = args.getBoolean(KEY_THEME_DARK)
                ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
        return new AlertDialog.Builder(getActivity(), theme)
                .setView(mDatePicker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDatePicker.clearFocus();
                        OnDateSetListener listener = getListener();
                        if (listener != null) {
                            listener.onDateSet(CalendarDatePickerDialog.this, mDatePicker.getYear(),
                                    mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mDatePicker != null) {
            outState.putInt(KEY_YEAR, mDatePicker.getYear());
            outState.putInt(KEY_MONTH, mDatePicker.getMonth());
            outState.putInt(KEY_DAY, mDatePicker.getDayOfMonth());
        }
    }

    /**
     * The listener given in code, or after a re-creation (which loses it) the target fragment or the
     * activity when they listen.
     */
    private OnDateSetListener getListener() {
        if (mListener != null) {
            return mListener;
        }
        Fragment target = getTargetFragment();
        if (target instanceof OnDateSetListener) {
            return (OnDateSetListener) target;
        }
        Activity activity = getActivity();
        if (activity instanceof OnDateSetListener) {
            return (OnDateSetListener) activity;
        }
        return null;
    }
}
