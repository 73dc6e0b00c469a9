/*
 * Stand-in for the betterpickers library's TimePickerBuilder (the fork built on the framework
 * FragmentManager): collects the reference, target and style, then shows a TimePickerDialogFragment.
 */
package com.doomonafireball.betterpickers.timepicker;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

public class TimePickerBuilder {

    /** Tag of the shown dialog, after the caller's prefix and a "-". */
    private static final String DIALOG_TAG = "time_dialog";

    private FragmentManager mManager;
    private Fragment mTargetFragment;
    private int mReference = -1;
    private int mStyleResId;

    public TimePickerBuilder setFragmentManager(FragmentManager manager) {
        mManager = manager;
        return this;
    }

    public TimePickerBuilder setTargetFragment(Fragment targetFragment) {
        mTargetFragment = targetFragment;
        return this;
    }

    public TimePickerBuilder setReference(int reference) {
        mReference = reference;
        return this;
    }

    public TimePickerBuilder setStyleResId(int styleResId) {
        mStyleResId = styleResId;
        return this;
    }

    /**
     * Shows the dialog under the tag "&lt;tagPrefix&gt;-time_dialog", replacing one already shown there.
     */
    public void show(String tagPrefix) {
        if (mManager == null) {
            throw new IllegalStateException("setFragmentManager must be called");
        }
        String tag = tagPrefix + "-" + DIALOG_TAG;
        FragmentTransaction ft = mManager.beginTransaction();
        Fragment previous = mManager.findFragmentByTag(tag);
        if (previous != null) {
            ft.remove(previous);
        }

        TimePickerDialogFragment fragment = TimePickerDialogFragment.newInstance(mReference, mStyleResId);
        if (mTargetFragment != null) {
            fragment.setTargetFragment(mTargetFragment, mReference);
        }
        fragment.show(ft, tag);
    }
}
