/*
 * Shows a reminder time dialog with a single Done button. newInstance rounds the given time with
 * CalendarHelper in the given time zone and stores hour and minute as two-digit strings. Done
 * parses those strings and reports them, with the target request code, to an OnTimeSetListener,
 * which is the target fragment if one is set, otherwise the activity. bindHour and bindMinute have
 * empty bodies, so the values reported are those stored at creation or restored from saved state.
 */
package com.dg.android.soda.ui.fragment.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.dg.android.soda.R;
import com.dg.android.soda.util.DateHelper;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.util.CalendarHelper;

import java.util.Calendar;

/**
 * Dialog fragment for picking a reminder time.
 */
public class SodaTimePickerDialogFragment extends DialogFragment implements View.OnClickListener {

	public static final String TAG = SodaTimePickerDialogFragment.class.getSimpleName();
	private static String ARG_TITLE = "arg_title";
	private static String ARG_HOUR = "arg_hour";
	private static String ARG_MINUTE = "arg_minute";

	private String mDialogTitle;
	private Button mBtnDone;
	/** Hour shown to the user */
	private String mHour;
	/** Minute shown to the user */
	private String mMinute;

	/**
	 * Taken from the device setting in onCreate on every creation; it is never saved, and the
	 * is24h argument of newInstance does not set it.
	 */
	private boolean mIs24h;
	private LayoutInflater mInflater;

	/**
	 * Callback for activities and fragments which want to get informed about
	 * the time picker changes.
	 */
	public interface OnTimeSetListener {
		/**
		 * @param targetRequestCode
		 *          A unique code which is the used as identifier within the
		 *          callback method
		 * @param hour
		 * @param minute
		 */
		void onTimeSet(int targetRequestCode, int hour, int minute);
	}

	/**
	 * Creates a new instance of {@link SodaTimePickerDialogFragment}.
	 * 
	 * @param dialogTitle
	 *          The title for the dialog which can be shown when using the dialog.
	 * @param timeInMillis
	 *          Time in ms which should be shown within the dialog.
	 * @param is24h
	 *          Unused; the format is taken from the device settings
	 * @param timeZoneId
	 *          The id of the timezone which conversions should be considered
	 */
	public static SodaTimePickerDialogFragment newInstance(String dialogTitle, long timeInMillis, boolean is24h,
	    String timeZoneId) {
		SodaTimePickerDialogFragment instance = new SodaTimePickerDialogFragment();

		// use round off hours/minutes
		Calendar roundOffTime = CalendarHelper.setRoundOffHour(timeInMillis, timeZoneId);
		// HOUR_OF_DAY gives 0 to 23 whatever the display format is.
		String hour = String.valueOf(roundOffTime.get(Calendar.HOUR_OF_DAY));
		String minute = String.valueOf(roundOffTime.get(Calendar.MINUTE));

		Bundle args = new Bundle();
		args.putString(ARG_TITLE, dialogTitle);
		// Padding to two digits turns hour 7 and minute 5 into "07" and "05".
		args.putString(ARG_HOUR, StringUtils.leftPad(hour, 2, '0'));
		args.putString(ARG_MINUTE, StringUtils.leftPad(minute, 2, '0'));
		instance.setArguments(args);

		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state takes precedence over the arguments, so restored values replace the ones
		// from newInstance.
		if (savedInstanceState == null) {
			mDialogTitle = getArguments().getString(ARG_TITLE);
			mHour = getArguments().getString(ARG_HOUR);
			mMinute = getArguments().getString(ARG_MINUTE);
		} else {
			mDialogTitle = savedInstanceState.getString(ARG_TITLE);
			mHour = savedInstanceState.getString(ARG_HOUR);
			mMinute = savedInstanceState.getString(ARG_MINUTE);
		}
		mIs24h = DateHelper.is24HourFormat(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (StringUtils.isEmpty(mDialogTitle)) {
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		} else {
			getDialog().setTitle(mDialogTitle);
		}
		mInflater = inflater;
		View view = inflater.inflate(R.layout.dialog_reminder_picker, container);
		mBtnDone = (Button) view.findViewById(R.id.done);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		registerListeners();
		// Both bind methods have empty bodies, so this step leaves the stored strings untouched.
		bindHour();
		bindMinute();
	}

	private void registerListeners() {
		mBtnDone.setOnClickListener(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(ARG_TITLE, mDialogTitle);
		outState.putString(ARG_HOUR, mHour);
		outState.putString(ARG_MINUTE, mMinute);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) {
		// Only the Done button is registered with this listener; the id check keeps other views
		// from triggering the callback.
		if (v.getId() == R.id.done) {
			// Integer.valueOf parses the padded strings as decimal, so "09" becomes 9. getCallback
			// must find a listener here, since it returns null otherwise.
			getCallback().onTimeSet(getTargetRequestCode(), Integer.valueOf(mHour), Integer.valueOf(mMinute));
			dismiss();
		}
	}

	private OnTimeSetListener getCallback() {
		Activity activity = getActivity();
		Fragment fragment = getTargetFragment();

		// The target fragment takes precedence. The activity is consulted only when no target is
		// set, and a receiver that does not implement OnTimeSetListener yields null.
		if (fragment != null) {
			if (fragment instanceof OnTimeSetListener) {
				return (OnTimeSetListener) fragment;
			}
		} else {
			if (activity instanceof OnTimeSetListener) {
				return (OnTimeSetListener) activity;
			}
		}
		return null;
	}

	private void bindHour() {
	}

	private void bindMinute() {
	}
}
