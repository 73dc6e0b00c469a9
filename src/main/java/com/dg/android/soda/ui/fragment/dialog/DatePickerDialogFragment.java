/*
 * Shows a date picker seeded from the arguments and forwards the chosen date, with the target
 * request code, to a callback. The first day of the week comes from DateHelper. It is set on the
 * picker itself on Lollipop and later, and on its calendar view on earlier versions.
 */
package com.dg.android.soda.ui.fragment.dialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.widget.DatePicker;

import com.dg.android.soda.util.DateHelper;

public class DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	public static final String DIALOG_TAG_DATE_PICKER_DIALOG = "DIALOG_TAG_DATE_PICKER_DIALOG";
	private static String ARG_DAY = "day";
	private static String ARG_MONTH = "month";
	private static String ARG_YEAR = "year";

	/**
	 * Factory method to generate a new instance of the fragment.
	 */
	public static DatePickerDialogFragment newInstance(int year, int month, int day) {
		DatePickerDialogFragment fragment = new DatePickerDialogFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_YEAR, year);
		args.putInt(ARG_MONTH, month);
		args.putInt(ARG_DAY, day);
		fragment.setArguments(args);
		return fragment;
	}

	public DatePickerDialogFragment() {

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		DatePickerDialog dialog = new DatePickerDialog(
				getActivity(), 
				this, 
				getArguments().getInt(ARG_YEAR), 
				getArguments().getInt(ARG_MONTH), 
				getArguments().getInt(ARG_DAY));
		
		// DatePicker.setFirstDayOfWeek exists only from API 21, so older versions set it on the
		// embedded CalendarView instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		    dialog.getDatePicker().setFirstDayOfWeek(DateHelper.getFirstDayOfWeekAsCalendar(getActivity()));
		} else {
            dialog.getDatePicker().getCalendarView().setFirstDayOfWeek(DateHelper.getFirstDayOfWeekAsCalendar(getActivity()));
        }
		
		return dialog;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		Activity activity = getActivity();
		Fragment targetFragment = getTargetFragment();

		if (targetFragment != null) {
			// A target fragment is called only while it is added. A target that is detached or
			// does not implement Callbacks gets nothing, and in that case the activity is not
			// tried.
			if (targetFragment instanceof Callbacks && targetFragment.isAdded())
				((Callbacks) targetFragment).onDateSet(getTargetRequestCode(), year, month, day);

		} else if (activity instanceof Callbacks)
			((Callbacks) activity).onDateSet(getTargetRequestCode(), year, month, day);
	}

	public interface Callbacks {
		/**
		 * Called when the user clicks the Dialog's button
		 */
		void onDateSet(int requestCode, int year, int month, int day);
	}
}
