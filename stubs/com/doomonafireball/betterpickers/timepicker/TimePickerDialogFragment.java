/*
 * Stand-in for the betterpickers library's TimePickerDialogFragment (the fork built on the framework
 * DialogFragment): shown by TimePickerBuilder, it lets the framework TimePicker pick a time of day and
 * hands it with the builder's reference to a TimePickerDialogHandler (the target fragment, else the
 * activity).
 */
package com.doomonafireball.betterpickers.timepicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.ContextThemeWrapper;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimePickerDialogFragment extends DialogFragment {

    /**
     * Receives the picked time, hourOfDay from 0 to 23, and the builder's reference.
     */
    public interface TimePickerDialogHandler {
        void onDialogTimeSet(int reference, int hourOfDay, int minute);
    }

    private static final String KEY_REFERENCE = "reference";
    private static final String KEY_THEME = "theme";
    private static final String KEY_HOUR_OF_DAY = "hour_of_day";
    private static final String KEY_MINUTE = "minute";

    private TimePicker mTimePicker;

    static TimePickerDialogFragment newInstance(int reference, int themeResId) {
        TimePickerDialogFragment fragment = new TimePickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_REFERENCE, reference);
        args.putInt(KEY_THEME, themeResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        ContextThemeWrapper context = new ContextThemeWrapper(getActivity(),
                android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        if (args.getInt(KEY_THEME) != 0) {
            context.getTheme().applyStyle(args.getInt(KEY_THEME), true);
        }
        mTimePicker = new TimePicker(context);
        mTimePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
        if (savedInstanceState != null) {
            mTimePicker.setHour(savedInstanceState.getInt(KEY_HOUR_OF_DAY));
            mTimePicker.setMinute(savedInstanceState.getInt(KEY_MINUTE));
        } else {
            // With nothing saved, the wheel opens at the current time of day, whereas the
            // library's keypad picker opens blank and the user types the digits.
            Calendar now = Calendar.getInstance();
            mTimePicker.setHour(now.get(Calendar.HOUR_OF_DAY));
            mTimePicker.setMinute(now.get(Calendar.MINUTE));
        }

        return new AlertDialog.Builder(context)
                .setView(mTimePicker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mTimePicker.clearFocus();
                        TimePickerDialogHandler handler = getHandler();
                        if (handler != null) {
                            handler.onDialogTimeSet(getArguments().getInt(KEY_REFERENCE),
                                    mTimePicker.getHour(), mTimePicker.getMinute());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mTimePicker != null) {
            outState.putInt(KEY_HOUR_OF_DAY, mTimePicker.getHour());
            outState.putInt(KEY_MINUTE, mTimePicker.getMinute());
        }
    }

    private TimePickerDialogHandler getHandler() {
        Fragment target = getTargetFragment();
        if (target instanceof TimePickerDialogHandler) {
            return (TimePickerDialogHandler) target;
        }
        Activity activity = getActivity();
        if (activity instanceof TimePickerDialogHandler) {
            return (TimePickerDialogHandler) activity;
        }
        return null;
    }
}
