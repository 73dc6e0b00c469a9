/*
 * Stand-in for the betterpickers library's DatePickerDialogFragment (the fork built on the framework
 * DialogFragment): shown by DatePickerBuilder, it lets the framework DatePicker pick a date and hands it
 * with the builder's reference to a DatePickerDialogHandler (the target fragment, else the activity).
 */
package com.doomonafireball.betterpickers.datepicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerDialogFragment extends DialogFragment {

    /**
     * Receives the picked date and the builder's reference; monthOfYear is 0-based as in
     * {@link Calendar}.
     */
    public interface DatePickerDialogHandler {
        void onDialogDateSet(int reference, int year, int monthOfYear, int dayOfMonth);
    }

    private static final String KEY_REFERENCE = "reference";
    private static final String KEY_THEME = "theme";
    private static final String KEY_YEAR = "year";
    private static final String KEY_MONTH = "month";
    private static final String KEY_DAY = "day";

    private DatePicker mDatePicker;

    static DatePickerDialogFragment newInstance(int reference, int themeResId, int year,
            int monthOfYear, int dayOfMonth) {
        DatePickerDialogFragment fragment = new DatePickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_REFERENCE, reference);
        args.putInt(KEY_THEME, themeResId);
        args.putInt(KEY_YEAR, year);
        args.putInt(KEY_MONTH, monthOfYear);
        args.putInt(KEY_DAY, dayOfMonth);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        Bundle state = savedInstanceState != null ? savedInstanceState : args;

        ContextThemeWrapper context = new ContextThemeWrapper(getActivity(),
                android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        // A non-zero style is laid over a fixed device-default light alert theme, whereas the
        // library reads its own picker colours and backgrounds from that style.
        if (args.getInt(KEY_THEME) != 0) {
            context.getTheme().applyStyle(args.getInt(KEY_THEME), true);
        }
        // The framework DatePicker picks the date here, whereas the library's dialog shows its own
        // keypad for typing the month, day and year.
        mDatePicker = new DatePicker(context);
        mDatePicker.init(state.getInt(KEY_YEAR), state.getInt(KEY_MONTH), state.getInt(KEY_DAY), null);

        return new AlertDialog.Builder(context)
                .setView(mDatePicker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDatePicker.clearFocus();
                        DatePickerDialogHandler handler = getHandler();
                        if (handler != null) {
                            handler.onDialogDateSet(getArguments().getInt(KEY_REFERENCE),
                                    mDatePicker.getYear(), mDatePicker.getMonth(),
                                    mDatePicker.getDayOfMonth());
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

    private DatePickerDialogHandler getHandler() {
        Fragment target = getTargetFragment();
        if (target instanceof DatePickerDialogHandler) {
            return (DatePickerDialogHandler) target;
        }
        Activity activity = getActivity();
        if (activity instanceof DatePickerDialogHandler) {
            return (DatePickerDialogHandler) activity;
        }
        return null;
    }
}
