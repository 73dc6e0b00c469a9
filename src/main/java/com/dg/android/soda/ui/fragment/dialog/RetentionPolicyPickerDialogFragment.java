/*
 * Builds a radio group of three choices and a day picker in code, and turns the choice into one
 * int through getValue. The starting value comes from the arguments on first creation and from the
 * saved state afterwards; onSaveInstanceState fills that state from the current choice. Done
 * reports the value to the target fragment, or else the activity, with the target request code.
 * Cancel, like any other cancel, reports cancellation the same way.
 */
package com.dg.android.soda.ui.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dg.android.soda.R;
import com.dg.soda.model.enums.RetentionPolicyEnum;

/**
 * Picks a retention policy: the app defaults (-1), never purge (0) or purge after a number of days.
 * The choice goes to the target fragment if one is set, otherwise to the activity.
 */
public class RetentionPolicyPickerDialogFragment extends DialogFragment {

    public static final String TAG = RetentionPolicyPickerDialogFragment.class.getSimpleName();
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_VALUE = "ARG_VALUE";

    /**
     * Upper bound of the day picker. Larger starting values are clamped to it.
     */
    private static final int MAX_DAYS = 365;

    private RadioGroup mGroup;
    private RadioButton mBtnDays;
    private NumberPicker mDays;

    /**
     * Both methods carry the target request code, so one receiver can tell several pickers apart.
     */
    public interface Callbacks {
        void onRetentionPolicySet(int requestCode, int retentionPolicy);

        void dialogCancelled(int requestCode);
    }

    public static RetentionPolicyPickerDialogFragment newInstance(String title, int value) {
        RetentionPolicyPickerDialogFragment fragment = new RetentionPolicyPickerDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putInt(ARG_VALUE, value);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing argument falls back to the app defaults value.
        int value = savedInstanceState == null
                ? getArguments().getInt(ARG_VALUE, RetentionPolicyEnum.AppDefaults.value())
                : savedInstanceState.getInt(ARG_VALUE);

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        mGroup = new RadioGroup(getActivity());
        RadioButton btnDefaults = new RadioButton(getActivity());
        btnDefaults.setId(R.id.use_app_defaults);
        btnDefaults.setText(R.string.use_app_defaults);
        mGroup.addView(btnDefaults);
        RadioButton btnPrevent = new RadioButton(getActivity());
        btnPrevent.setId(R.id.prevent_auto_purge);
        btnPrevent.setText(R.string.prevent_auto_purge);
        mGroup.addView(btnPrevent);
        mBtnDays = new RadioButton(getActivity());
        mBtnDays.setId(R.id.auto_purge_value);
        mGroup.addView(mBtnDays);
        layout.addView(mGroup);

        mDays = new NumberPicker(getActivity());
        mDays.setMinValue(1);
        mDays.setMaxValue(MAX_DAYS);
        // Values above zero are clamped, so 400 shows 365. Any other value shows 30 days, a
        // starting point if the user switches to the days option.
        mDays.setValue(value > 0 ? Math.min(value, MAX_DAYS) : 30);
        layout.addView(mDays);

        // Both listeners are set before the initial check below, so that check fires
        // onCheckedChanged and enables the picker only for the days option. Turning the picker
        // relabels the days button and selects that option.
        mDays.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                bindDaysLabel();
                mGroup.check(R.id.auto_purge_value);
            }
        });
        mGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                mDays.setEnabled(checkedId == R.id.auto_purge_value);
            }
        });

        // The days button has no text until this call, and its label then follows the picker's
        // value.
        bindDaysLabel();
        // Any value other than the two special ones selects the days option.
        if (value == RetentionPolicyEnum.AppDefaults.value()) {
            mGroup.check(R.id.use_app_defaults);
        } else if (value == RetentionPolicyEnum.PreventFromPurge.value()) {
            mGroup.check(R.id.prevent_auto_purge);
        } else {
            mGroup.check(R.id.auto_purge_value);
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(ARG_TITLE))
                .setView(layout)
                .setPositiveButton(R.string.action_done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Callbacks callbacks = getCallback();
                        if (callbacks != null) {
                            callbacks.onRetentionPolicySet(getTargetRequestCode(), getValue());
                        }
                    }
                })
                .setNegativeButton(R.string.action_cancel_operation, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A button click only dismisses the dialog without cancelling it. onCancel
                        // is called here so cancellation is reported the same way as a back press.
                        onCancel(dialog);
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Callbacks callbacks = getCallback();
        if (callbacks != null) {
            callbacks.dialogCancelled(getTargetRequestCode());
        }
    }

    private void bindDaysLabel() {
        // The picker value both chooses the plural form and fills the label, so 1 and 2 can get
        // differently phrased labels where the resource defines them.
        mBtnDays.setText(getResources().getQuantityString(R.plurals.auto_purge_value,
                mDays.getValue(), mDays.getValue()));
    }

    /**
     * Maps the checked button to the result. The days option, and also no check at all, give the
     * picker's day count.
     */
    private int getValue() {
        switch (mGroup.getCheckedRadioButtonId()) {
            case R.id.use_app_defaults:
                return RetentionPolicyEnum.AppDefaults.value();
            case R.id.prevent_auto_purge:
                return RetentionPolicyEnum.PreventFromPurge.value();
            default:
                return mDays.getValue();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the key that onCreateDialog reads from the saved state, so a recreated
        // dialog keeps a choice not yet submitted.
        outState.putInt(ARG_VALUE, getValue());
    }

    /**
     * A set target fragment wins, and the activity is tried only when there is no target. Null
     * means the result is dropped.
     */
    private Callbacks getCallback() {
        Activity activity = getActivity();
        Fragment fragment = getTargetFragment();

        if (fragment != null) {
            if (fragment instanceof Callbacks) {
                return (Callbacks) fragment;
            }
        } else {
            if (activity instanceof Callbacks) {
                return (Callbacks) activity;
            }
        }

        return null;
    }
}
