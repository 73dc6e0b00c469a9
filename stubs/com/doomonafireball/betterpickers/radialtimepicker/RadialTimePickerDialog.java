/*
 * Stand-in for the betterpickers library's RadialTimePickerDialog (the fork built on the framework
 * DialogFragment): a dialog in which the framework TimePicker picks a time of day that is handed to an
 * OnTimeSetListener.
 */
package com.doomonafireball.betterpickers.radialtimepicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TimePicker;

public class RadialTimePickerDialog extends DialogFragment {

    /**
     * Receives the time picked in the dialog, hourOfDay from 0 to 23.
     */
    public interface OnTimeSetListener {
        void onTimeSet(RadialTimePickerDialog dialog, int hourOfDay, int minute);
    }

    private static final String KEY_HOUR_OF_DAY = "hour_of_day";
    private static final String KEY_MINUTE = "minute";
    private static final String KEY_IS_24_HOUR_VIEW = "is_24_hour_view";
    private static final String KEY_THEME_DARK = "theme_dark";

    private OnTimeSetListener mListener;
    private TimePicker mTimePicker;

    public RadialTimePickerDialog() {
        setArguments(new Bundle());
    }

    public static RadialTimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay,
            int minute, boolean is24HourMode) {
        RadialTimePickerDialog dialog = new RadialTimePickerDialog();
        dialog.mListener = listener;
        Bundle args = dialog.getArguments();
        args.putInt(KEY_HOUR_OF_DAY, hourOfDay);
        args.putInt(KEY_MINUTE, minute);
        args.putBoolean(KEY_IS_24_HOUR_VIEW, is24HourMode);
        return dialog;
    }

    public void setOnTimeSetListener(OnTimeSetListener listener) {
        mListener = listener;
    }

    public void setThemeDark(boolean themeDark) {
        getArguments().putBoolean(KEY_THEME_DARK, themeDark);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        Bundle state = savedInstanceState != null ? savedInstanceState : args;

        mTimePicker = new TimePicker(getActivity());
        mTimePicker.setIs24HourView(args.getBoolean(KEY_IS_24_HOUR_VIEW));
        mTimePicker.setHour(state.getInt(KEY_HOUR_OF_DAY));
        mTimePicker.setMinute(state.getInt(KEY_MINUTE));

        // The dark flag only chooses between the framework's dark and light alert themes here,
        // whereas the library's dialog recolors its own clock face and header with it.
        int theme = args.getBoolean(KEY_THEME_DARK)
                ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
        return new AlertDialog.Builder(getActivity(), theme)
                .setView(mTimePicker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mTimePicker.clearFocus();
                        OnTimeSetListener listener = getListener();
                        if (listener != null) {
                            listener.onTimeSet(RadialTimePickerDialog.this, mTimePicker.getHour(),
                                    mTimePicker.getMinute());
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

    /**
     * The listener given in code, or after a re-creation (which loses it) the target fragment or the
     * activity when they listen.
     */
    private OnTimeSetListener getListener() {
        if (mListener != null) {
            return mListener;
        }
        Fragment target = getTargetFragment();
        if (target instanceof OnTimeSetListener) {
            return (OnTimeSetListener) target;
        }
        Activity activity = getActivity();
        if (activity instanceof OnTimeSetListener) {
            return (OnTimeSetListener) activity;
        }
        return null;
    }
}
