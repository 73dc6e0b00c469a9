/*
 * Shows a dialog for creating or editing one task reminder and hands the edited Reminder back to a
 * listener when Done is pressed. The reminder travels as Gson JSON through the fragment arguments
 * and saved state. onCreate turns that JSON into a working copy plus a snapshot that is never
 * edited, and on Done the two are compared to decide whether to mark the reminder Changed. The
 * type spinner picks a custom time, date and time, relative duration or geofence mode, or, through
 * the listener's default branch, a predefined reminder. Each mode shows its own inputs and fills
 * the reminder through date, time, duration, map or ringtone pickers that call back into this
 * fragment by request code. Notification preferences appear as per-item switches whose off state
 * means no override, and they are copied into the reminder's preference object only in
 * mapPreferences.
 */
package com.dg.android.soda.ui.fragment.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.dg.android.soda.R;
import com.dg.android.soda.geofancing.GeofencingActivity;
import com.dg.android.soda.ui.helper.DurationFormatter;
import com.dg.android.soda.ui.helper.NotificationHelper;
import com.dg.android.soda.util.ApplUtility;
import com.dg.android.soda.util.DateHelper;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.manager.WeakEntityManager;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.data.accessor.util.ResourceHelper;
import com.dg.soda.entity.task.Reminder;
import com.dg.soda.entity.task.SodaPlace;
import com.dg.soda.model.DurationBean;
import com.dg.soda.model.enums.ReminderEnum;
import com.dg.soda.model.enums.ReminderTypeEnum;
import com.dg.soda.model.enums.WeakEntityEnum;
import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.doomonafireball.betterpickers.radialtimepicker.RadialTimePickerDialog;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import net.margaritov.preference.colorpicker.ColorPickerDialog;
import net.margaritov.preference.colorpicker.ColorPickerPreference;

/**
 * Implements the callback interfaces of its own picker dialogs and of the betterpickers date, time
 * and duration dialogs, so any of them can report back here, told apart by request code.
 */
public class ReminderDialogFragment extends DialogFragment implements
		View.OnClickListener, DatePickerDialogFragment.Callbacks,
		CalendarDatePickerDialog.OnDateSetListener,
		com.doomonafireball.betterpickers.datepicker.DatePickerDialogFragment.DatePickerDialogHandler,
		TimePickerDialogFragment.Callbacks,
		RadialTimePickerDialog.OnTimeSetListener,
		com.doomonafireball.betterpickers.timepicker.TimePickerDialogFragment.TimePickerDialogHandler,
		DurationDialogFragment.OnDurationSetListener {

	/**
	 * Also prefixes the tags of child picker dialogs, so updateDialogsCallback can find them again
	 * after recreation.
	 */
	public static final String TAG = "ReminderDialogFragment";

	/**
	 * The same key is used in the creation arguments and in the saved instance state; in both it
	 * holds the reminder as Gson JSON.
	 */
	private static String ARG_SER_OBJ = "arg_ser_obj";

	/**
	 * Written and read only through the saved instance state, never through the arguments.
	 */
	private static String ARG_PREV_SER_OBJ = "arg_prev_ser_obj";

	/**
	 * Used both in the arguments and in the saved state.
	 */
	private static String ARG_TIME_ZONE = "arg_time_zone";

	private static String ARG_TITLE = "title";

	private String mDialogTitle;

	/**
	 * Working copy that every listener and picker callback edits; it is handed to the listener on
	 * Done.
	 */
	private Reminder mReminder;

	/**
	 * Snapshot of the reminder as loaded, or as created before defaults are applied; only its JSON
	 * is used, compared against mReminder's on Done.
	 */
	private Reminder mReminderPrev;

	/**
	 * Time zone ID used for formatting and for the calendar built in onDateSet; when it is empty,
	 * onDateSet uses the device default zone.
	 */
	private String mTimeZone;

	private LayoutInflater mInflater;

	private TextView mLocationRow1;

	private TextView mLocationRow2;

	private ImageButton mBtnMap;

	private Spinner mReminderType;

	private TextView mReminderDate;

	private TextView mReminderTime;

	private TextView mCustomReminder;

	private Spinner mReminderBasedOn;

	private Button mExpandCollapse;

	private ViewGroup mContainerlocation;

	private ViewGroup mContainerPrefs;

	private ViewGroup mContainerNaggingInterval;

	private ViewGroup mContainerLedColor;

	private Button mBtnDone;

	private View reminderBasedOnLabel;

	private CheckBox mPermanent;

	private CheckBox mInsistent;

	private CheckBox mNagging;

	private SeekBar mNaggingInterval;

	private TextView mNaggingMinutes;

	private View mReminderRightContainer;

	private Switch mSwitchPermanent;

	private Switch mSwitchInsistent;

	private Switch mSwitchNagging;

	private Switch mSwitchSound;

	private Switch mSwitchVibrate;

	private Switch mSwitchLed;

	private Switch mSwitchVisibility;

	private Spinner mVibrate;

	private Spinner mVisibility;

	private CheckBox mLed;

	private TextView mSound;

	private ImageView mIconSound;

	private ImageView mIconVibrate;

	private ImageView mIconLed;

	private ImageView mIconVisibility;

	private ViewGroup mContainerSoundSpinner;

	private ViewGroup mContainerLedSpinner;

	private View mLedBadge;

	/**
	 * LED color as an int shown on mLedBadge; it is written to the preference as an RGB string
	 * only when both the LED switch and its checkbox are on.
	 */
	private int mLedColor;

	/**
	 * Ringtone URI string shown in mSound; a picker result without a URI stores an empty string
	 * here.
	 */
	private String mSoundUri;

	/**
	 * Implemented by the target fragment or, when no target is set, by the host activity;
	 * requestCode is the target request code the caller set on this dialog.
	 */
	public static interface OnReminderSetListener {
		public void onReminderSet(int requestCode, Reminder reminder);
	}

	/**
	 * True from onCreate until the type spinner's first selection callback. That first callback
	 * comes from bindReminderType, and while this is true it keeps the loaded reminder, alarm and
	 * place instead of clearing them.
	 */
	private boolean initializing;
	/**
	 * Set only on the fresh-add path of onCreate and not restored from saved state, so after
	 * recreation it stays false.
	 */
	private boolean isNewReminder;

	/**
	 * Posting to this handler defers opening the type spinner's dropdown until onViewCreated has
	 * returned.
	 */
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			mReminderType.performClick();
		}

	};

	/**
	 * A null reminder stores a null JSON string, which onCreate treats as the add case.
	 */
	public static ReminderDialogFragment newInstance(String title,
			Reminder reminder, String timeZone) {
		ReminderDialogFragment frag = new ReminderDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		String serObj = reminder != null ? new Gson().toJson(reminder) : null;
		args.putString(ARG_SER_OBJ, serObj);
		args.putString(ARG_TIME_ZONE, timeZone);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title is read from the arguments on every creation, whether or not there is saved
		// state.
		mDialogTitle = getArguments().getString(ARG_TITLE);
		if (savedInstanceState == null) {
			String serObj = getArguments().getString(ARG_SER_OBJ);
			if (serObj == null) {
				// add: defaults from settings
				isNewReminder = true;
				// Fresh entity from WeakEntityManager. The snapshot is taken by a Gson round-trip
				// before setDefaultValues runs, so the default based-on value is not part of the
				// snapshot.
				mReminder = (Reminder) WeakEntityManager.newEntityInstance(
						Reminder.class, true);
				mReminderPrev = new Gson().fromJson(
						new Gson().toJson(mReminder), Reminder.class);
				setDefaultValues();
			} else {
				// edit
				mReminder = new Gson().fromJson(serObj, Reminder.class);
				// Parsing the same JSON a second time gives an independent object, so edits to
				// mReminder never reach the snapshot.
				mReminderPrev = new Gson().fromJson(serObj, Reminder.class);
			}
			mTimeZone = getArguments().getString(ARG_TIME_ZONE);
		} else {
			// Restoring both copies keeps the edits made before recreation along with the original
			// snapshot used for change detection.
			mReminder = new Gson().fromJson(
					savedInstanceState.getString(ARG_SER_OBJ), Reminder.class);
			mReminderPrev = new Gson().fromJson(
					savedInstanceState.getString(ARG_PREV_SER_OBJ),
					Reminder.class);
			mTimeZone = savedInstanceState.getString(ARG_TIME_ZONE);
		}
		// Set on every path, including restoration, because the type spinner fires its initial
		// selection again after each view creation.
		initializing = true;
	}

	private void setDefaultValues() {
		// basedOn becomes 0 when the app setting equals the due-date key, and any other setting
		// value gives 1; bindReminderBasedOn and the based-on listener use the same 0/1 coding.
		String reminderBasedOn = PrefsHelper.getSettings(getActivity())
				.getString(getString(R.string.key_pref_reminders_based_on),
						getString(R.string.pref_reminders_based_on_default));
		if (getString(R.string.string_key_due_date).equals(reminderBasedOn)) {
			mReminder.setBasedOn(0);
		} else {
			mReminder.setBasedOn(1);
		}
	}

	/**
	 * Looks up every view field. The no-title window feature is requested before inflation because
	 * a window feature has to be requested before the dialog's content is set.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// No title bar when no title is given.
		if (StringUtils.isEmpty(mDialogTitle))
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		else
			getDialog().setTitle(mDialogTitle);
		mInflater = inflater;
		View view = inflater.inflate(R.layout.dialog_reminder_picker, container);

		mBtnMap = (ImageButton) view.findViewById(R.id.btnMap);
		mReminderType = (Spinner) view.findViewById(R.id.reminderType);
		reminderBasedOnLabel = view.findViewById(R.id.reminderBasedOnLabel);
		mReminderBasedOn = (Spinner) view.findViewById(R.id.reminderBasedOn);
		mReminderRightContainer = view
				.findViewById(R.id.reminderRightContainer);
		mReminderDate = (TextView) view.findViewById(R.id.reminderDate);
		mReminderTime = (TextView) view.findViewById(R.id.reminderTime);
		mCustomReminder = (TextView) view.findViewById(R.id.customReminder);
		mContainerlocation = (ViewGroup) view
				.findViewById(R.id.location_container);
		mLocationRow1 = (TextView) view.findViewById(R.id.location_row_1);
		mLocationRow2 = (TextView) view.findViewById(R.id.location_row_2);

		mContainerPrefs = (ViewGroup) view.findViewById(R.id.container_prefs);
		mExpandCollapse = (Button) view.findViewById(R.id.expand_collapse);
		mContainerNaggingInterval = (ViewGroup) view
				.findViewById(R.id.container_nagging_interval);
		mContainerLedColor = (ViewGroup) view
				.findViewById(R.id.container_led_color);
		mContainerSoundSpinner = (ViewGroup) view
				.findViewById(R.id.container_sound_spinner);
		mContainerLedSpinner = (ViewGroup) view
				.findViewById(R.id.container_led_spinner);
		mSwitchPermanent = (Switch) view.findViewById(R.id.switch_permanent);
		mSwitchInsistent = (Switch) view.findViewById(R.id.switch_insistent);
		mSwitchNagging = (Switch) view.findViewById(R.id.switch_nagging);
		mSwitchSound = (Switch) view.findViewById(R.id.switch_sound);
		mSwitchVibrate = (Switch) view.findViewById(R.id.switch_vibrate);
		mSwitchLed = (Switch) view.findViewById(R.id.switch_led);
		mSwitchVisibility = (Switch) view.findViewById(R.id.switch_visibility);
		
		// The visibility row is hidden from the user, but its switch state set in bindPreferences
		// is still read by mapPreferences.
		view.findViewById(R.id.visibility_container).setVisibility(View.GONE);

		mIconSound = (ImageView) view.findViewById(R.id.sound_icon);
		mIconVibrate = (ImageView) view.findViewById(R.id.vibrate_icon);
		mIconLed = (ImageView) view.findViewById(R.id.led_icon);
		mIconVisibility = (ImageView) view.findViewById(R.id.visibility_icon);

		mPermanent = (CheckBox) view.findViewById(R.id.permanent);
		mInsistent = (CheckBox) view.findViewById(R.id.insistent);
		mNagging = (CheckBox) view.findViewById(R.id.nagging);
		mNaggingMinutes = (TextView) view.findViewById(R.id.nagging_minutes);
		mNaggingInterval = (SeekBar) view.findViewById(R.id.nagging_interval);
		mSound = (TextView) view.findViewById(R.id.sound);
		mVibrate = (Spinner) view.findViewById(R.id.vibrate);
		mVisibility = (Spinner) view.findViewById(R.id.visibility);
		mLed = (CheckBox) view.findViewById(R.id.led);
		mLedBadge = view.findViewById(R.id.led_color);

		// The adapters must be in place here, before onViewCreated selects positions through
		// bindReminderType and bindReminderBasedOn.
		setReminderTypeAdapter();
		setBasedOnAdapter();

		mBtnDone = (Button) view.findViewById(R.id.done);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after the fragment manager has restored any open picker dialogs, so they can be
		// pointed at this instance.
		updateDialogsCallback();
	}

	/**
	 * After recreation, restored picker dialogs still target the old fragment instance. This
	 * re-targets the date and time pickers through DateHelper and the duration dialog by the tag
	 * it was shown with, keeping each dialog's request code.
	 */
	private void updateDialogsCallback() {
		// Reset the target fragment so that we get the callback on the dialog.
		DateHelper.updateDialogsCallback(this, TAG);
		String[] tag = { TAG + "-" + DurationDialogFragment.TAG };
		FragmentManager fm = getFragmentManager();
		for (int i = 0; i < tag.length; i++) {
			Fragment frag = fm.findFragmentByTag(tag[i]);
			// That dialog is not open, so there is nothing to re-target.
			if (frag == null)
				continue;
			frag.setTargetFragment(this, frag.getTargetRequestCode());
		}
	}

	/**
	 * The spinner rows are every ReminderTypeEnum entry except Predefined, in declaration order,
	 * followed by every ReminderEnum entry. bindReminderType and the listener's default branch
	 * convert between rows and enums, which requires Predefined's ordinal to equal the number of
	 * rows before the ReminderEnum block. For example, with five type values and Predefined last,
	 * rows 0–3 are the types and ReminderEnum ordinal 2 sits at row 4+2=6, which the listener maps
	 * back to 6-(5-1)=2.
	 */
	private void setReminderTypeAdapter() {
		List<ReminderTypeEnum> reminderTypes = new ArrayList<ReminderTypeEnum>(
				Arrays.asList(ReminderTypeEnum.values()));
		reminderTypes.remove(ReminderTypeEnum.Predefined);
		List<String> reminderTypesStrings = ResourceHelper.getStringsFromKeys(getActivity(),
				reminderTypes);
		List<String> reminderStrings = ResourceHelper.getStringsFromKeys(getActivity(),
				ReminderEnum.values());
		reminderTypesStrings.addAll(reminderStrings);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, reminderTypesStrings);
		adapter.setDropDownViewResource(R.layout.simple_list_item_single_choice);
		mReminderType.setAdapter(adapter);
	}

	private void setBasedOnAdapter() {
		// These are display entries only; bindReminderBasedOn and the listener look positions up
		// in the parallel values array, so both arrays must be in the same order.
		ArrayList<String> reminderBasedOn = new ArrayList<String>(Arrays
				.asList(getResources().getStringArray(
						R.array.pref_reminders_based_on_entries)));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, reminderBasedOn);
		adapter.setDropDownViewResource(R.layout.simple_list_item_single_choice);
		mReminderBasedOn.setAdapter(adapter);
	}

	/**
	 * In CustomReminder mode the reminder field holds minutes (see onDurationSet), cast to int for
	 * DurationBean. The count of non-zero day, hour and minute parts picks the format argument:
	 * one part uses 2, and two or three parts use 1. With no non-zero part, as for a reminder of
	 * 0, the text is left as it was.
	 */
	private void bindCustomReminder() {
		DurationBean duration = new DurationBean((int) mReminder.getReminder());
		int count = 0;
		count += (duration.days > 0) ? 1 : 0;
		count += (duration.hours > 0) ? 1 : 0;
		count += (duration.minutes > 0) ? 1 : 0;
		if (count == 1)
			mCustomReminder.setText(DurationFormatter.format(getActivity(),
					duration, 2));
		else if (count == 2 || count == 3) {
			mCustomReminder.setText(DurationFormatter.format(getActivity(),
					duration, 1));
		}
		// This only enables Done; the type listener disables it before calling, so Done stays off
		// for a value of 0.
		if (mReminder.getReminder() > 0)
			mBtnDone.setEnabled(true);
	}

	/**
	 * Formats the same millis value as bindReminderTime, but with the task-filter date pattern
	 * instead of the time pattern.
	 */
	private void bindReminderDate() {
		CharSequence formattedTime = DateHelper.formatTimeOrEmpty(getActivity(),
				mReminder.getReminder(), mTimeZone,
				DateHelper.getDateFormatTaskFilter(getActivity()));
		mReminderDate.setText(formattedTime);
		if (mReminder.getReminder() > 0)
			mBtnDone.setEnabled(true);
	}

	private void bindReminderTime() {
		CharSequence formattedTime = DateHelper.formatTimeOrEmpty(getActivity(),
				mReminder.getReminder(), mTimeZone,
				DateHelper.getTimeFormatPattern(getActivity()));
		mReminderTime.setText(formattedTime);
		if (mReminder.getReminder() > 0)
			mBtnDone.setEnabled(true);
	}

	/**
	 * With no place nothing changes, so Done stays as the type listener left it. An empty address
	 * leaves row 2's previous text in place.
	 */
	private void bindPlace() {
		if (mReminder.getPlace() != null) {
			mLocationRow1.setText(mReminder.getPlace().getName());
			if (StringUtils.isNotEmpty(mReminder.getPlace().getAddress()))
				mLocationRow2.setText(mReminder.getPlace().getAddress());
			mBtnDone.setEnabled(true);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		SharedPreferences prefs = PrefsHelper.getSettings(getActivity());
		// The preferences section starts expanded when the reminder's preference is overriding,
		// and the icon is set to match the state the expand/collapse listener will later toggle.
		if (mReminder.getPreference().isOverriding()) {
			mContainerPrefs.setVisibility(View.VISIBLE);
			mExpandCollapse.setCompoundDrawablesWithIntrinsicBounds(UIUtils.getThemeResourceId(getActivity(), R.attr.ic_media_group_collapse), 0, 0, 0);
		} else {
			mContainerPrefs.setVisibility(View.GONE);
			mExpandCollapse.setCompoundDrawablesWithIntrinsicBounds(UIUtils.getThemeResourceId(getActivity(), R.attr.ic_media_group_expand), 0, 0, 0);
		}
		// Listeners are registered before binding, so the setChecked calls in bindPreferences fire
		// them and set enabled states, icon tints and container visibility.
		registerListeners();

		bindReminderType();
		bindReminderBasedOn();
		bindPreferences();

		// The type dropdown opens by itself only for a new reminder whose type value is at least
		// OnTime's value, and only when the "edit expanded" setting is on; the handler post runs
		// it after this method returns.
		if (isNewReminder && (mReminder.getType() >= ReminderEnum.OnTime.value())
				&& prefs.getBoolean(getString(R.string.key_pref_reminders_edit_expanded), Boolean.valueOf(getString(R.string.pref_reminders_edit_expanded_default)))) {
			handler.sendMessage(handler.obtainMessage());
		}
	}

	private void bindReminderType() {
		// A Predefined type is shown at the row of its ReminderEnum, found from the reminder
		// value, offset by Predefined's ordinal; any other type maps to its own ordinal. The
		// selection callback this causes arrives with initializing still true.
		ReminderTypeEnum type = ReminderTypeEnum.valueOf(mReminder.getType());
		if(type == ReminderTypeEnum.Predefined)
			mReminderType.setSelection(type.ordinal() + ReminderEnum.valueOf((int) mReminder.getReminder()).ordinal());
		else
			mReminderType.setSelection(type.ordinal());
	}

	private void bindReminderBasedOn() {
		List<String> basedOnValues = Arrays.asList(getResources()
				.getStringArray(R.array.pref_reminders_based_on_values));
		if (mReminder.getBasedOn() == 0) { // todo: replace with constants
			mReminderBasedOn.setSelection(basedOnValues.indexOf("due_date"));
		} else {
			mReminderBasedOn.setSelection(basedOnValues.indexOf("start_date"));
		}
	}

	private void bindPreferences() {
		SharedPreferences prefs = PrefsHelper.getSettings(getActivity());

		// Each switch is first set checked and then set to its real state. setChecked notifies
		// only on a change, so this makes the listener run whenever the final state is unchecked,
		// and also whenever the switch started unchecked. A null preference field means no
		// override and leaves the switch off.
		mSwitchPermanent.setChecked(true);
		mSwitchPermanent.setChecked(mReminder.getPreference().getPermanent() != null);
		// The checkbox takes the override value (1 means on) or, with no override, the app
		// setting.
		mPermanent.setChecked(true);
		if (mReminder.getPreference().getPermanent() != null)
			mPermanent.setChecked(mReminder.getPreference().getPermanent() == 1);
		else
			mPermanent.setChecked(prefs.getBoolean(
					getString(R.string.key_pref_reminders_ongoing),
					Boolean.valueOf(getString(R.string.pref_reminders_ongoing_default))));

		mSwitchInsistent.setChecked(true);
		mSwitchInsistent.setChecked(mReminder.getPreference().getInsistent() != null);
		mInsistent.setChecked(true);
		if (mReminder.getPreference().getInsistent() != null)
			mInsistent.setChecked(mReminder.getPreference().getInsistent() == 1);
		else
			mInsistent.setChecked(prefs.getBoolean(
					getString(R.string.key_pref_reminders_insistent),
					Boolean.valueOf(getString(R.string.pref_reminders_insistent_default))));

		mSwitchNagging.setChecked(true);
		mSwitchNagging.setChecked(mReminder.getPreference().getNagging() != null);
		mNagging.setChecked(true);
		// A stored nagging value above 0 is the interval in minutes. A value of 0 is an override
		// with nagging off, shown with the slider at 1 because the seek bar listener does not keep
		// 0. Without an override, both the checkbox and the slider come from the app settings.
		if (mReminder.getPreference().getNagging() != null) {
			if (mReminder.getPreference().getNagging() > 0)
				mNaggingInterval.setProgress(mReminder.getPreference().getNagging());
			else
				mNaggingInterval.setProgress(1);
			mNagging.setChecked(mReminder.getPreference().getNagging() > 0);
		} else {
			mNagging.setChecked(prefs.getBoolean(getString(R.string.key_pref_reminders_nagging_enabled),
					Boolean.valueOf(getString(R.string.pref_reminders_nagging_enabled_default))));
			mNaggingInterval.setProgress(prefs.getInt(
					getString(R.string.key_pref_reminders_nagging_interval),
					getResources().getInteger(R.integer.pref_reminders_nagging_interval_default)));
		}

		mSwitchSound.setChecked(true);
		mSwitchSound.setChecked(mReminder.getPreference().getSound() != null);
		// Uses the override URI, or else the app setting with an empty string as its fallback;
		// either is shown through getRingtoneText.
		if (mReminder.getPreference().getSound() != null) {
			mSoundUri = mReminder.getPreference().getSound();
		} else {
			mSoundUri = prefs.getString(getString(R.string.key_pref_reminders_sound), "");
		}
		mSound.setText(NotificationHelper.getRingtoneText(getActivity(), mSoundUri));

		mSwitchVibrate.setChecked(true);
		mSwitchVibrate.setChecked(StringUtils.isNotEmpty(mReminder.getPreference().getVibrate()));
		// The entries array labels the rows, while the selection is looked up in the values array,
		// so the two arrays must line up; a value that isn't found gives an indexOf of -1.
		ArrayAdapter<String> vibrateAdapter = new ArrayAdapter<String>(
				getActivity(), R.layout.simple_spinner_item_small,
				getResources().getStringArray(R.array.pref_reminders_vibrate_entries));
		mVibrate.setAdapter(vibrateAdapter);
		vibrateAdapter.setDropDownViewResource(R.layout.simple_list_item_single_choice);
		if (StringUtils.isNotEmpty(mReminder.getPreference().getVibrate())) {
			int vibratePos = Arrays.asList(getResources().getStringArray(R.array.pref_reminders_vibrate_values)).indexOf(mReminder.getPreference().getVibrate());
			mVibrate.setSelection(vibratePos);
		} else {
			String vibrate = prefs.getString(getString(R.string.key_pref_reminders_vibrate), getString(R.string.pref_reminders_vibrate_default));
			int vibratePos = Arrays.asList(getResources().getStringArray(R.array.pref_reminders_vibrate_values)).indexOf(vibrate);
			mVibrate.setSelection(vibratePos);
		}

		mSwitchLed.setChecked(true);
		mSwitchLed.setChecked(mReminder.getPreference().getLedColor() != null);
		mLed.setChecked(true);
		// Starts from the app LED color. A non-empty override string replaces it, with Color.WHITE
		// passed to parseColor as the fallback. An empty override string means LED off with the
		// override on, the same coding mapPreferences writes.
		mLedColor = prefs.getInt(
				getString(R.string.key_pref_reminders_led),
				getResources().getInteger(R.integer.pref_reminders_led_default));
		if (mReminder.getPreference().getLedColor() != null) {
			mLed.setChecked(StringUtils.isNotEmpty(mReminder.getPreference().getLedColor()));
			if (StringUtils.isNotEmpty(mReminder.getPreference().getLedColor())) {
				mLedColor = UIUtils.parseColor(mReminder.getPreference().getLedColor(), Color.WHITE);
			}
		} else {
			mLed.setChecked(prefs.getBoolean(
					getString(R.string.key_pref_reminders_led_enabled),
					Boolean.valueOf(getString(R.string.pref_reminders_led_enabled_default))));
		}
		mLedBadge.setBackgroundColor(mLedColor);

		mSwitchVisibility.setChecked(true);
		mSwitchVisibility.setChecked(mReminder.getPreference().getVisibility() != null);
		// Three fixed rows that match visibilityConstantValueToPosition; the app-setting path
		// instead looks the setting up in the visibility values array.
		ArrayAdapter<String> visibilityAdapter = new ArrayAdapter<String>(
				getActivity(), R.layout.simple_spinner_item_small,
				new String[] { getString(R.string.visibility_public),
						getString(R.string.visibility_private),
						getString(R.string.visibility_secret) });
		mVisibility.setAdapter(visibilityAdapter);
		visibilityAdapter.setDropDownViewResource(R.layout.simple_list_item_single_choice);
		if (mReminder.getPreference().getVisibility() != null) {
			mVisibility.setSelection(visibilityConstantValueToPosition(mReminder.getPreference().getVisibility()));
		} else {
			String visibility = prefs.getString(getString(R.string.key_pref_reminders_visibility), getString(R.string.pref_reminders_visibility_default));
			int visibilityPos = Arrays.asList(getResources().getStringArray(R.array.pref_reminders_visibility_values)).indexOf(visibility);
			mVisibility.setSelection(visibilityPos);
		}
	}

	/**
	 * Wires every control. The type, date, time, duration, based-on and map paths write into
	 * mReminder directly; the preference switches, checkboxes and spinners are only read back in
	 * mapPreferences on Done.
	 */
	private void registerListeners() {
		mReminderType
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						// The row's type is stored first; rows from the predefined block reach the
						// default branch.
						ReminderTypeEnum rte = ReminderTypeEnum.valueOfPosition(pos);
						mReminder.setType(rte.value());
						switch (rte) {
						case CustomTime:
							// After the first callback, switching into this mode clears reminder,
							// alarm and place, so a value from another mode, such as a minute
							// count from a duration, is not read as a timestamp.
							if (!initializing) {
								mReminder.setReminder(0);
								mReminder.setAlarm(0);
								mReminder.setPlace(null);
							}
							mContainerlocation.setVisibility(View.GONE);
							mReminderDate.setVisibility(View.GONE);
							mCustomReminder.setVisibility(View.GONE);
							mReminderTime.setVisibility(View.VISIBLE);
							reminderBasedOnLabel.setVisibility(View.VISIBLE);
							mReminderBasedOn.setVisibility(View.VISIBLE);
							mReminderRightContainer.setVisibility(View.VISIBLE);
							mBtnMap.setVisibility(View.GONE);
							// Done is disabled before binding, so it is re-enabled only if the
							// kept reminder value is above 0.
							mBtnDone.setEnabled(false);
							bindReminderTime();
							break;
						case CustomDateTime:
							if (!initializing) {
								mReminder.setReminder(0);
								mReminder.setAlarm(0);
								mReminder.setPlace(null);
							}
							mContainerlocation.setVisibility(View.GONE);
							mReminderDate.setVisibility(View.VISIBLE);
							mReminderTime.setVisibility(View.VISIBLE);
							mReminderRightContainer.setVisibility(View.VISIBLE);
							reminderBasedOnLabel.setVisibility(View.GONE);
							mReminderBasedOn.setVisibility(View.GONE);
							mCustomReminder.setVisibility(View.GONE);
							mBtnMap.setVisibility(View.GONE);
							mBtnDone.setEnabled(false);
							// The date and time labels both show the same millis value.
							bindReminderDate();
							bindReminderTime();
							break;
						case CustomReminder:
							if (!initializing) {
								mReminder.setReminder(0);
								mReminder.setAlarm(0);
								mReminder.setPlace(null);
							}
							mContainerlocation.setVisibility(View.GONE);
							mReminderDate.setVisibility(View.GONE);
							mReminderTime.setVisibility(View.GONE);
							reminderBasedOnLabel.setVisibility(View.VISIBLE);
							mReminderBasedOn.setVisibility(View.VISIBLE);
							mCustomReminder.setVisibility(View.VISIBLE);
							mReminderRightContainer.setVisibility(View.VISIBLE);
							mBtnMap.setVisibility(View.GONE);
							mBtnDone.setEnabled(false);
							bindCustomReminder();
							break;
						case Geofence:
							if (!initializing) {
								mReminder.setReminder(0);
								mReminder.setAlarm(0);
								mReminder.setPlace(null);
							}
							mContainerlocation.setVisibility(View.VISIBLE);
							mBtnDone.setEnabled(false);
							mReminderRightContainer.setVisibility(View.GONE);
							reminderBasedOnLabel.setVisibility(View.GONE);
							mReminderBasedOn.setVisibility(View.GONE);
							mBtnMap.setVisibility(View.VISIBLE);
							mReminderDate.setVisibility(View.GONE);
							mReminderTime.setVisibility(View.GONE);
							mCustomReminder.setVisibility(View.GONE);
							bindPlace();
							// Geofence reminders need fine location, so the permission is
							// requested through the activity when it is missing.
							if(!ApplUtility.isPermissionGranted(getActivity(), ApplUtility.PermissionInfo.ACCESS_FINE_LOCATION)) {
								ApplUtility.requestPermissionDialog(getActivity(), ApplUtility.PermissionInfo.ACCESS_FINE_LOCATION, true);
							}
							break;
						default:
							// Predefined rows store the ReminderEnum value as the reminder even
							// while initializing, using the row offset described at
							// setReminderTypeAdapter. Done is enabled because the value is already
							// complete.
							mReminder.setReminder(ReminderEnum.values()[pos - (ReminderTypeEnum.values().length - 1)].value());
							if (!initializing) {
								mReminder.setAlarm(0);
								mReminder.setPlace(null);
							}
							mContainerlocation.setVisibility(View.GONE);
							mBtnMap.setVisibility(View.GONE);
							reminderBasedOnLabel.setVisibility(View.VISIBLE);
							mReminderBasedOn.setVisibility(View.VISIBLE);
							mReminderRightContainer.setVisibility(View.GONE);
							mBtnDone.setEnabled(true);
							break;
						}
						// Cleared after the first callback of any type, so every later selection
						// resets the values.
						initializing = false;
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		mReminderDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// onDateSet handles only request code 20, and onTimeSet only 21.
				DateHelper.showDatePicker(ReminderDialogFragment.this, mReminder.getReminder(), mTimeZone, 20, TAG);
			}
		});
		mReminderTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DateHelper.showTimePicker(ReminderDialogFragment.this, mReminder.getReminder(), mTimeZone, 21, TAG);
			}
		});
		mCustomReminder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 16 and the tag built from both TAGs let updateDialogsCallback
				// re-target this dialog after recreation; onDurationSet does not check the code.
				DurationDialogFragment frag = DurationDialogFragment.newInstance(null,
						new DurationBean((int) mReminder.getReminder()));
				frag.setTargetFragment(ReminderDialogFragment.this, 16);
				frag.show(getFragmentManager(), TAG + "-" + DurationDialogFragment.TAG);
			}
		});
		mReminderBasedOn
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						List<String> basedOnValues = Arrays
								.asList(getResources()
										.getStringArray(R.array.pref_reminders_based_on_values));
						// basedOn becomes 0 for due_date and 1 for any other value.
						if ("due_date".equals(basedOnValues.get(pos)))
							mReminder.setBasedOn(0);
						else
							mReminder.setBasedOn(1);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		mExpandCollapse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the section first, then picks the icon from the new visibility.
				mContainerPrefs
						.setVisibility(mContainerPrefs.getVisibility() == View.VISIBLE ? View.GONE
								: View.VISIBLE);
				if(mContainerPrefs.getVisibility() == View.VISIBLE)
					mExpandCollapse.setCompoundDrawablesWithIntrinsicBounds(
							UIUtils.getThemeResourceId(getActivity(),
									R.attr.ic_media_group_collapse), 0, 0, 0);
				else
					mExpandCollapse.setCompoundDrawablesWithIntrinsicBounds(
							UIUtils.getThemeResourceId(getActivity(),
									R.attr.ic_media_group_expand), 0, 0, 0);
			}
		});
		mSwitchPermanent
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Turning the switch off disables the checkbox but keeps its checked
						// state; mapPreferences then writes null whatever the checkbox shows.
						mPermanent.setEnabled(isChecked);
					}
				});
		mSwitchInsistent
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						mInsistent.setEnabled(isChecked);
					}
				});
		mSwitchNagging
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						mNagging.setEnabled(isChecked);
						// The interval row is shown only when both the switch and the checkbox are
						// on; mNagging's own listener applies the same rule.
						mContainerNaggingInterval
								.setVisibility(isChecked
										&& mNagging.isChecked() ? View.VISIBLE
										: View.GONE);
					}
				});
		mSwitchSound
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// When off, this disables the sound row and greys its icon with the
						// theme's secondary text color; the vibrate, visibility and LED switches
						// do the same for their controls.
						mContainerSoundSpinner.setEnabled(isChecked);
						mSound.setEnabled(isChecked);
						if (isChecked)
							mIconSound.clearColorFilter();
						else
							mIconSound.setColorFilter(UIUtils
									.getSecondaryTextColor(
											buttonView.getContext())
									.getDefaultColor());
					}
				});
		mSwitchVibrate
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						mVibrate.setEnabled(isChecked);
						if (isChecked)
							mIconVibrate.clearColorFilter();
						else
							mIconVibrate.setColorFilter(UIUtils
									.getSecondaryTextColor(
											buttonView.getContext())
									.getDefaultColor());
					}
				});
		mSwitchVisibility
		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mVisibility.setEnabled(isChecked);
				if (isChecked)
					mIconVisibility.clearColorFilter();
				else
					mIconVisibility.setColorFilter(UIUtils
							.getSecondaryTextColor(
									buttonView.getContext())
							.getDefaultColor());
			}
		});
		mSwitchLed
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						mContainerLedSpinner.setEnabled(isChecked);
						mLed.setEnabled(isChecked);
						// The LED color row is shown only when both the switch and the checkbox
						// are on, the same rule mLed's listener applies.
						mContainerLedColor
								.setVisibility(isChecked && mLed.isChecked() ? View.VISIBLE
										: View.GONE);
						if (isChecked)
							mIconLed.clearColorFilter();
						else
							mIconLed.setColorFilter(UIUtils
									.getSecondaryTextColor(
											buttonView.getContext())
									.getDefaultColor());
					}
				});
		mNagging.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mContainerNaggingInterval
						.setVisibility(isChecked && mSwitchNagging.isChecked() ? View.VISIBLE
								: View.GONE);
			}
		});
		mNaggingInterval
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Progress 0 is pushed back to 1, which calls this again with 1 and
						// updates the label, so the interval never stays below 1.
						if (progress > 0)
							mNaggingMinutes.setText(Integer.toString(progress));
						else
							mNaggingInterval.setProgress(1);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
		mContainerSoundSpinner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the ringtone picker over all ringtone types, with default and silent
				// entries, preselecting the current URI when there is one; onActivityResult
				// handles request code 1.
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.pref_reminders_sound));
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, StringUtils.isNotEmpty(mSoundUri) ? Uri.parse(mSoundUri) : null);
				startActivityForResult(intent, 1);
			}
		});
		mLed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mContainerLedColor
						.setVisibility(isChecked && mSwitchLed.isChecked() ? View.VISIBLE
								: View.GONE);
			}
		});
		mContainerLedSpinner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker starts at the current color and updates mLedColor and the badge on
				// every change; the alpha slider is hidden.
				ColorPickerDialog dialog = new ColorPickerDialog(
						getActivity(), mLedColor);
				dialog.setTitle(R.string.font);
				dialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
					@Override
					public void onColorChanged(int color) {
						mLedColor = color;
						mLedBadge.setBackgroundColor(mLedColor);
					}
				});
				dialog.setAlphaSliderVisible(false);
				dialog.setHexValueEnabled(true);
				dialog.show();
			}
		});

		// The map and Done buttons both go to onClick(View), which switches on the view ID.
		mBtnMap.setOnClickListener(this);
		mBtnDone.setOnClickListener(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// mapPreferences runs only on Done, so the saved reminder's preference still holds the
		// values it had before this edit began.
		outState.putString(ARG_SER_OBJ, new Gson().toJson(mReminder));
		outState.putString(ARG_PREV_SER_OBJ, new Gson().toJson(mReminderPrev));
		outState.putString(ARG_TIME_ZONE, mTimeZone);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.done:
			// Preferences are copied in first so the JSON comparison sees preference edits too. A
			// reminder in New state keeps that state; any other becomes Changed only when its JSON
			// differs from the snapshot's.
			mapPreferences();
			if (mReminder.getState() != WeakEntityEnum.EntityState.New
					&& !new Gson().toJson(mReminder).equals(new Gson().toJson(mReminderPrev)))
			mReminder.setState(WeakEntityEnum.EntityState.Changed);
			// The result goes out with the request code the caller set on this dialog.
			getCallback().onReminderSet(getTargetRequestCode(), mReminder);
			dismiss();
			break;
		case R.id.btnMap:
			// Request code 2 opens the map at the current place; the result arrives in
			// onActivityResult.
			startActivityForResult(
					GeofencingActivity.newIntent(getActivity(), mReminder.getPlace()), 2);
			break;
		}
	}

	/**
	 * For each item, a switch that is off writes null, meaning no override. A switch that is on
	 * writes the chosen value: a 1/0 flag, the nagging interval or 0, the sound URI, the vibrate
	 * value at the spinner's row, the visibility constant, or the LED color as an RGB string with
	 * "" for LED off.
	 */
	private void mapPreferences() {
		if (mSwitchPermanent.isChecked()) {
			mReminder.getPreference().setPermanent(mPermanent.isChecked() ? 1 : 0);
		} else
			mReminder.getPreference().setPermanent(null);
		if (mSwitchInsistent.isChecked()) {
			mReminder.getPreference().setInsistent(mInsistent.isChecked() ? 1 : 0);
		} else
			mReminder.getPreference().setInsistent(null);
		if (mSwitchNagging.isChecked()) {
			mReminder.getPreference().setNagging(mNagging.isChecked() ? mNaggingInterval.getProgress() : 0);
		} else
			mReminder.getPreference().setNagging(null);
		if (mSwitchSound.isChecked()) {
			mReminder.getPreference().setSound(mSoundUri);
		} else
			mReminder.getPreference().setSound(null);
		if (mSwitchVibrate.isChecked()) {
			mReminder.getPreference().setVibrate(getResources().getStringArray(R.array.pref_reminders_vibrate_values)[mVibrate.getSelectedItemPosition()]);
		} else
			mReminder.getPreference().setVibrate(null);
		if (mSwitchVisibility.isChecked()) {
			mReminder.getPreference().setVisibility(visibilityPositionToConstantValue(mVisibility.getSelectedItemPosition()));
		} else
			mReminder.getPreference().setVisibility(null);
		if (mSwitchLed.isChecked()) {
			mReminder.getPreference().setLedColor(mLed.isChecked() ? ColorPickerPreference.convertToRGB(mLedColor) : "");
		} else
			mReminder.getPreference().setLedColor(null);
	}

	/**
	 * Reverse of visibilityPositionToConstantValue; any value other than PUBLIC or PRIVATE,
	 * including -1, selects row 2.
	 */
	private int visibilityConstantValueToPosition(int visibility) {
		switch (visibility) {
		case Notification.VISIBILITY_PUBLIC:
			return 0;
		case Notification.VISIBILITY_PRIVATE:
			return 1;
		default:
			return 2;
		}
	}

	/**
	 * Row 2 and any unknown row both give -1, the value of Notification.VISIBILITY_SECRET.
	 */
	private Integer visibilityPositionToConstantValue(int pos) {
		switch (pos) {
		case 0:
			return Notification.VISIBILITY_PUBLIC;
		case 1:
			return Notification.VISIBILITY_PRIVATE;
		case 2:
			return -1;
		default:
			return -1;
		}
	}

	/**
	 * All three date-picker callbacks lead into onDateSet(int, ...), passing on the picker's
	 * request code.
	 */
	@Override
	public void onDialogDateSet(int reference, int year, int monthOfYear,
			int dayOfMonth) {
		onDateSet(reference, year, monthOfYear, dayOfMonth);
	}

	@Override
	public void onDateSet(CalendarDatePickerDialog dialog, int year,
			int monthOfYear, int dayOfMonth) {
		onDateSet(dialog.getTargetRequestCode(), year, monthOfYear, dayOfMonth);
	}

	@Override
	public void onDateSet(int requestCode, int year, int monthOfYear,
			int dayOfMonth) {
		// Only request code 20, the reminder-date picker, is handled. The calendar starts from the
		// current millis in the reminder's zone, or the device zone if none is set, so the time of
		// day is kept and only the year, the 0-based month and the day are replaced. For example,
		// with a reminder of 0 and zone UTC, the result is midnight UTC of the picked date.
		if (requestCode == 20) {
			Calendar calendar = Calendar.getInstance(StringUtils.isNotEmpty(mTimeZone)
					? TimeZone.getTimeZone(mTimeZone) : TimeZone.getDefault());
			calendar.setTimeInMillis(mReminder.getReminder());
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, monthOfYear);
			calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			mReminder.setReminder(calendar.getTimeInMillis());
			bindReminderDate();
			bindReminderTime();
		}
	}

	/**
	 * The time callbacks likewise lead into onTimeSet(int, ...).
	 */
	@Override
	public void onDialogTimeSet(int requestCode, int hourOfDay, int minute) {
		onTimeSet(requestCode, hourOfDay, minute);
	}

	@Override
	public void onTimeSet(RadialTimePickerDialog dialog, int hourOfDay,
			int minute) {
		onTimeSet(dialog.getTargetRequestCode(), hourOfDay, minute);
	}

	@Override
	public void onTimeSet(int requestCode, int hourOfDay, int minute) {
		// Only request code 21 is handled. DateHelper supplies the base calendar from the current
		// value and zone; hour and minute are replaced while its other fields are kept, then both
		// labels are refreshed.
		if (requestCode == 21) {
			Calendar calendar = DateHelper.getNowNoSecIfNotSet(mReminder.getReminder(), mTimeZone);
			calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			calendar.set(Calendar.MINUTE, minute);
			mReminder.setReminder(calendar.getTimeInMillis());
			bindReminderDate();
			bindReminderTime();
		}
	}

	/**
	 * Cancelling leaves the reminder unchanged.
	 */
	@Override
	public void onDurationDialogCancelled() {
	}

	@Override
	public void onDurationSet(int requestCode, DurationBean duration) {
		// Stores the duration as total minutes, the unit bindCustomReminder reads back.
		mReminder.setReminder(duration.toMinutes());
		bindCustomReminder();
	}

	/**
	 * A target fragment, when set, takes precedence; if it does not implement the listener, null
	 * is returned without trying the activity.
	 */
	private OnReminderSetListener getCallback() {
		Activity activity = getActivity();
		Fragment targetFragment = getTargetFragment();
		if (targetFragment != null) {
			if (targetFragment instanceof OnReminderSetListener)
				return (OnReminderSetListener) targetFragment;
		} else if (activity instanceof OnReminderSetListener)
			return (OnReminderSetListener) activity;
		return null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For the ringtone result, any returned data updates the URI, with a null picked URI
		// becoming ""; with no data the previous choice stays.
		if (requestCode == 1) {
			if (data != null) {
				Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				mSoundUri = uri != null ? uri.toString() : "";
				mSound.setText(NotificationHelper.getRingtoneText(getActivity(), mSoundUri));
			}
		}
		else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
			// The lat/lng, radius, address and name extras from the map screen build a new place
			// that replaces any earlier one, then bindPlace refreshes the rows and enables Done.
			LatLng latLng = (LatLng) data.getExtras().get("EXTRA_LAT_LNG");
			Integer radius = (Integer) data.getExtras().get("EXTRA_RADIUS");
			String address = (String) data.getExtras().get("EXTRA_ADDRESS");
			String name = (String) data.getExtras().get("EXTRA_NAME");
			Log.i(TAG, "LatLng: " + latLng);
			SodaPlace place = new SodaPlace();
			place.setLat(latLng.latitude);
			place.setLng(latLng.longitude);
			place.setRadius(radius);
			place.setAddress(address);
			place.setName(name);
			mReminder.setPlace(place);
			bindPlace();
		}
	}
}
