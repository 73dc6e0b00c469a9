/*
 * Stand-in for the betterpickers library's NumberPickerDialogFragment (the fork built on the framework
 * DialogFragment): shown by NumberPickerBuilder, it lets the framework NumberPicker pick a whole number
 * between the builder's bounds and hands it with the builder's reference to a NumberPickerDialogHandler
 * (the target fragment, else the activity).
 */
package com.doomonafireball.betterpickers.numberpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.widget.NumberPicker;

public class NumberPickerDialogFragment extends DialogFragment {

    /**
     * Receives the picked number and the builder's reference: number is its whole part, decimal its
     * fractional part, fullNumber the whole value.
     */
    public interface NumberPickerDialogHandler {
        void onDialogNumberSet(int reference, int number, double decimal, boolean isNegative,
                double fullNumber);
    }

    private static final String KEY_REFERENCE = "reference";
    private static final String KEY_THEME = "theme";
    private static final String KEY_MIN = "min";
    private static final String KEY_MAX = "max";
    private static final String KEY_VALUE = "value";

    private NumberPicker mNumberPicker;

    static NumberPickerDialogFragment newInstance(int reference, int themeResId, int minNumber,
            int maxNumber) {
        NumberPickerDialogFragment fragment = new NumberPickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_REFERENCE, reference);
        args.putInt(KEY_THEME, themeResId);
        args.putInt(KEY_MIN, minNumber);
        args.putInt(KEY_MAX, maxNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final int min = args.getInt(KEY_MIN);
        int max = args.getInt(KEY_MAX);

        ContextThemeWrapper context = new ContextThemeWrapper(getActivity(),
                android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        if (args.getInt(KEY_THEME) != 0) {
            context.getTheme().applyStyle(args.getInt(KEY_THEME), true);
        }
        // the framework picker only counts from 0, so its values are offsets from min
        mNumberPicker = new NumberPicker(context);
        mNumberPicker.setMinValue(0);
        mNumberPicker.setMaxValue(max - min);
        mNumberPicker.setWrapSelectorWheel(false);
        mNumberPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.valueOf(value + min);
            }
        });
        if (savedInstanceState != null) {
            mNumberPicker.setValue(savedInstanceState.getInt(KEY_VALUE) - min);
        }

        return new AlertDialog.Builder(context)
                .setView(mNumberPicker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mNumberPicker.clearFocus();
                        int number = mNumberPicker.getValue() + min;
                        NumberPickerDialogHandler handler = getHandler();
                        if (handler != null) {
                            // decimal is always 0 and fullNumber always equals number here,
                            // because the wheel offers only whole numbers between min and max,
                            // whereas the library's keypad picker can also enter a fractional part
                            // when its builder allows decimals.
                            handler.onDialogNumberSet(getArguments().getInt(KEY_REFERENCE), number, 0,
                                    number < 0, number);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mNumberPicker != null) {
            outState.putInt(KEY_VALUE, mNumberPicker.getValue() + getArguments().getInt(KEY_MIN));
        }
    }

    private NumberPickerDialogHandler getHandler() {
        Fragment target = getTargetFragment();
        if (target instanceof NumberPickerDialogHandler) {
            return (NumberPickerDialogHandler) target;
        }
        Activity activity = getActivity();
        if (activity instanceof NumberPickerDialogHandler) {
            return (NumberPickerDialogHandler) activity;
        }
        return null;
    }
}
