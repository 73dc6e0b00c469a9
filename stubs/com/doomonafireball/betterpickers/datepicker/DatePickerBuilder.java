/*
 * Stand-in for the betterpickers library's DatePickerBuilder (the fork built on the framework
 * FragmentManager): collects the reference, target, style and starting date, then shows a
 * DatePickerDialogFragment.
 */
package com.doomonafireball.betterpickers.datepicker;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import java.util.Calendar;

public class DatePickerBuilder {

    /** Tag of the shown dialog, after the caller's prefix and a "-". */
    private static final String DIALOG_TAG = "date_dialog";

    private FragmentManager mManager;
    private Fragment mTargetFragment;
    private int mReference = -1;
    private int mStyleResId;
    private int mYear;
    private int mMonthOfYear;
    private int mDayOfMonth;

    public DatePickerBuilder() {
        Calendar today = Calendar.getInstance();
        mYear = today.get(Calendar.YEAR);
        mMonthOfYear = today.get(Calendar.MONTH);
        mDayOfMonth = today.get(Calendar.DAY_OF_MONTH);
    }

    public DatePickerBuilder setFragmentManager(FragmentManager manager) {
        mManager = manager;
        return this;
    }

    public DatePickerBuilder setTargetFragment(Fragment targetFragment) {
        mTargetFragment = targetFragment;
        return this;
    }

    public DatePickerBuilder setReference(int reference) {
        mReference = reference;
        return this;
    }

    public DatePickerBuilder setStyleResId(int styleResId) {
        mStyleResId = styleResId;
        return this;
    }

    public DatePickerBuilder setYear(int year) {
        mYear = year;
        return this;
    }

    /**
     * @param monthOfYear 0-based as in {@link Calendar}
     */
    public DatePickerBuilder setMonthOfYear(int monthOfYear) {
        mMonthOfYear = monthOfYear;
        return this;
    }

    public DatePickerBuilder setDayOfMonth(int dayOfMonth) {
        mDayOfMonth = dayOfMonth;
        return this;
    }

    /**
     * Shows the dialog under the tag "&lt;tagPrefix&gt;-date_dialog", replacing one already shown there.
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

        DatePickerDialogFragment fragment = DatePickerDialogFragment.newInstance(mReference,
                mStyleResId, mYear, mMonthOfYear, mDayOfMonth);
        if (mTargetFragment != null) {
            fragment.setTargetFragment(mTargetFragment, mReference);
        }
        fragment.show(ft, tag);
    }
}
