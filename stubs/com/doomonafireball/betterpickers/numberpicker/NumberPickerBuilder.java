/*
 * Stand-in for the betterpickers library's NumberPickerBuilder (the fork built on the framework
 * FragmentManager): collects the reference, target, style and lower bound, then shows a
 * NumberPickerDialogFragment.
 */
package com.doomonafireball.betterpickers.numberpicker;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

public class NumberPickerBuilder {

    private static final String DIALOG_TAG = "number_dialog";

    /** Numbers offered above the lower bound, the builder taking no upper bound. */
    private static final int RANGE = 999;

    private FragmentManager mManager;
    private Fragment mTargetFragment;
    private int mReference = -1;
    private int mStyleResId;
    private int mMinNumber;

    public NumberPickerBuilder setFragmentManager(FragmentManager manager) {
        mManager = manager;
        return this;
    }

    public NumberPickerBuilder setTargetFragment(Fragment targetFragment) {
        mTargetFragment = targetFragment;
        return this;
    }

    public NumberPickerBuilder setReference(int reference) {
        mReference = reference;
        return this;
    }

    public NumberPickerBuilder setStyleResId(int styleResId) {
        mStyleResId = styleResId;
        return this;
    }

    public NumberPickerBuilder setMinNumber(int minNumber) {
        mMinNumber = minNumber;
        return this;
    }

    /**
     * Shows the dialog, replacing a number dialog shown before.
     */
    public void show() {
        if (mManager == null) {
            throw new IllegalStateException("setFragmentManager must be called");
        }
        FragmentTransaction ft = mManager.beginTransaction();
        Fragment previous = mManager.findFragmentByTag(DIALOG_TAG);
        if (previous != null) {
            ft.remove(previous);
        }

        NumberPickerDialogFragment fragment = NumberPickerDialogFragment.newInstance(mReference,
                mStyleResId, mMinNumber, mMinNumber + RANGE);
        if (mTargetFragment != null) {
            fragment.setTargetFragment(mTargetFragment, mReference);
        }
        fragment.show(ft, DIALOG_TAG);
    }
}
