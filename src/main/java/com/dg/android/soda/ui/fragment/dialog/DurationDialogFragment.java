/*
 * Shows a duration picker with three two-digit displays for days, hours and minutes, edited
 * through a digit pad, plus and minus buttons and four minute shortcuts. The displays' text is the
 * working state: updateDurationBean copies it into mDurationBean whenever a result, a saved state
 * or the reference time is needed. Digit entry is a small state machine over mLedElementIndex,
 * mLedNumIndex and the shared mLedNum buffer, and setFocus resets it each time the focused display
 * changes. When the reference time is enabled, a background thread refreshes a preview of now plus
 * the duration every second between onResume and onPause. Done and cancel report to the target
 * fragment or, when none is set, to the hosting activity.
 */
package com.dg.android.soda.ui.fragment.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dg.android.soda.R;
import com.dg.android.soda.util.DateHelper;
import com.dg.android.soda.util.FontUtils;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.util.CalendarHelper;
import com.dg.soda.model.DurationBean;

import java.util.Calendar;

/**
 * <p>Dialog for picking time duration.</p>
 */
public class DurationDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Argument keys; the same keys are reused in the saved-state bundle, so onCreate reads both
     * sources the same way.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_MINUTES = "minutes";
    private static final String ARG_REF_TIME = "referenceTime";

    private static final String KEY_LED_ELEM_IX = "KEY_LED_ELEM_IX";
    public static final String TAG = "DurationDialogFragment";
    /**
     * Indexed by mLedElementIndex in the same order as maxValues: days, hours, minutes.
     */
    private TextView[] mLedElements;
    private int mLedElementIndex = 1;    // 0: days, 1: hours, 2: minutes
    private int mLedNumIndex = 0;     // 0: ten, 1: unit

    /**
     * Buffer holding the digits of the focused display during entry; bindData also uses it as its
     * formatting buffer and overwrites it.
     */
    private StringBuilder mLedNum = new StringBuilder();
    /**
     * Position in mLedNum to delete when the second digit arrives; only index 1 is read, giving
     * position 0, so the leading character is dropped and the new digit appended.
     */
    private int[] strIndex = new int[] { 1, 0 };
    /**
     * Upper bound per display, as text. Plus and minus wrap at it, a second digit is clamped to
     * it, and its first character limits the first digit.
     */
    private String[] maxValues = new String[] { "99", "23", "59" };

    private String mDialogTitle;
    private DurationBean mDurationBean;

    private Button mBtnDone;

    private TextView mDays;
    private TextView mHours;
    private TextView mMinutes;
    private TextView mNewTime;
    private Button mPad0;
    private Button mPad1;
    private Button mPad2;
    private Button mPad3;
    private Button mPad4;
    private Button mPad5;
    private Button mPad6;
    private Button mPad7;
    private Button mPad8;
    private Button mPad9;
    private Button mPadPlus;
    private Button mPadMinus;
    private Button mShortcut1;
    private Button mShortcut2;
    private Button mShortcut3;
    private Button mShortcut4;
    /**
     * Refresh thread for the reference time; started in onResume, then interrupted and cleared in
     * onPause.
     */
    private Thread thread;
    private LayoutInflater mInflater;
    /**
     * Whether the reference time line is shown. It is false when the two-argument newInstance is
     * used, because the missing boolean reads as false.
     */
    private boolean mShowTime;

    /**
     * 
     * Callback used to indicate the user is done filling in.
     * 
     */
    public interface OnDurationSetListener {
        /**
         * @param durationBean - DurationBean instance filled in on the dialog
         * @param requestCode - an integer code which identifies the specific instance of this dialog
         */
        void onDurationSet(int requestCode, DurationBean durationBean);

        /**
         * Called from onCancel, before the dialog's own cancel handling.
         */
        void onDurationDialogCancelled();

    }

    /**
     * Stores only the total minutes of the given duration, so onCreate rebuilds the bean from that
     * number; the reference time stays hidden.
     */
    public static DurationDialogFragment newInstance(String dialogTitle, DurationBean duration) {
        final DurationDialogFragment frag = new DurationDialogFragment();

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, dialogTitle);
        args.putInt(ARG_MINUTES, duration.toMinutes());
        frag.setArguments(args);
        return frag;
    }

    /**
     * Same as the other factory, but also records whether the reference time line should show.
     */
    public static DurationDialogFragment newInstance(String dialogTitle, DurationBean duration, boolean showReferenceTime) {
        final DurationDialogFragment frag = new DurationDialogFragment();

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, dialogTitle);
        args.putInt(ARG_MINUTES, duration.toMinutes());
        args.putBoolean(ARG_REF_TIME, showReferenceTime);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh creation reads the arguments. A recreation reads the bundle written by
        // onSaveInstanceState, which also restores the focused display.
        if (savedInstanceState == null) {
            mDialogTitle = getArguments().getString(ARG_TITLE);
            mDurationBean = new DurationBean(getArguments().getInt(ARG_MINUTES));
            mShowTime = getArguments().getBoolean(ARG_REF_TIME);
        } else {
            mDialogTitle = savedInstanceState.getString(ARG_TITLE);
            mLedElementIndex = savedInstanceState.getInt(KEY_LED_ELEM_IX);
            mDurationBean = new DurationBean(savedInstanceState.getInt(ARG_MINUTES));
            mShowTime = savedInstanceState.getBoolean(ARG_REF_TIME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // An empty title removes the title bar instead of showing a blank one.
        if (StringUtils.isEmpty(mDialogTitle)) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } else {
            getDialog().setTitle(mDialogTitle);
        }

        mInflater = inflater;
        final View view = inflater.inflate(R.layout.dialog_duration_picker, container);

        // get ui elements
        mBtnDone = (Button) view.findViewById(R.id.done);
        // - LEDs
        mDays = (TextView) view.findViewById(R.id.days);
        mHours = (TextView) view.findViewById(R.id.hours);
        mMinutes = (TextView) view.findViewById(R.id.minutes);
        mNewTime = (TextView) view.findViewById(R.id.new_time);
        mLedElements = new TextView[] {mDays, mHours, mMinutes};

        mDays.setTypeface(FontUtils.getRobotoBold(getActivity()));
        mHours.setTypeface(FontUtils.getRobotoBold(getActivity()));
        mMinutes.setTypeface(FontUtils.getRobotoBold(getActivity()));
        // Highlights the focused display: hours by default, or the restored one.
        setFocus();

        // - ntp edit pad
        mPad0 = (Button) view.findViewById(R.id.pad_0);
        mPad1 = (Button) view.findViewById(R.id.pad_1);
        mPad2 = (Button) view.findViewById(R.id.pad_2);
        mPad3 = (Button) view.findViewById(R.id.pad_3);
        mPad4 = (Button) view.findViewById(R.id.pad_4);
        mPad5 = (Button) view.findViewById(R.id.pad_5);
        mPad6 = (Button) view.findViewById(R.id.pad_6);
        mPad7 = (Button) view.findViewById(R.id.pad_7);
        mPad8 = (Button) view.findViewById(R.id.pad_8);
        mPad9 = (Button) view.findViewById(R.id.pad_9);
        mPadPlus = (Button) view.findViewById(R.id.pad_plus);
        mPadMinus = (Button) view.findViewById(R.id.pad_minus);
        // - timer shortcuts
        mShortcut1 = (Button) view.findViewById(R.id.shortcut_1);
        mShortcut2 = (Button) view.findViewById(R.id.shortcut_2);
        mShortcut3 = (Button) view.findViewById(R.id.shortcut_3);
        mShortcut4 = (Button) view.findViewById(R.id.shortcut_4);

        // Otherwise the reference line keeps the visibility set in the layout.
        if (mShowTime) {
            mNewTime.setVisibility(View.VISIBLE);
        }
        
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each part is padded to two digits, e.g. 5 hours shows as 05.
        bindData(mDays, mDurationBean.days);
        bindData(mHours, mDurationBean.hours);
        bindData(mMinutes, mDurationBean.minutes);

        registerListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Draws the preview at once rather than waiting for the first tick; bindNewTime returns
        // early when the reference time is off.
        bindNewTime();
        if (mShowTime) {
            mNewTime.setVisibility(View.VISIBLE);
            // Ticks once a second and hands bindNewTime to the UI thread, since views may only be
            // changed there. An interrupt during sleep throws InterruptedException and ends the
            // loop; the interrupted flag ends it between sleeps.
            thread = new Thread() {
                @Override
                public void run() {
                    try {
                        while (!isInterrupted()) {
                            Thread.sleep(1000);
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    bindNewTime();
                                }
                            });
                        }
                    } catch (InterruptedException e) {
                    }
                }
            };

            thread.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the field lets the next onResume start a new thread.
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Notifies the listener before the base class handles the cancel.
        getCallback().onDurationDialogCancelled();
        super.onCancel(dialog);
    }

    private void registerListeners() {
        mBtnDone.setOnClickListener(this);

        mDays.setOnClickListener(this);
        mHours.setOnClickListener(this);
        mMinutes.setOnClickListener(this);

        // - ntp pad
        mPad0.setOnClickListener(this);
        mPad1.setOnClickListener(this);
        mPad2.setOnClickListener(this);
        mPad3.setOnClickListener(this);
        mPad4.setOnClickListener(this);
        mPad5.setOnClickListener(this);
        mPad6.setOnClickListener(this);
        mPad7.setOnClickListener(this);
        mPad8.setOnClickListener(this);
        mPad9.setOnClickListener(this);
        mPadPlus.setOnClickListener(this);
        mPadMinus.setOnClickListener(this);

        // - timer shortcuts
        mShortcut1.setOnClickListener(this);
        mShortcut2.setOnClickListener(this);
        mShortcut3.setOnClickListener(this);
        mShortcut4.setOnClickListener(this);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The duration is read from the displays, not from mDurationBean, so edits not yet copied
        // into the bean survive recreation.
        outState.putInt(KEY_LED_ELEM_IX, mLedElementIndex);
        DurationBean newData = new DurationBean(0);
        newData.days = Integer.valueOf(mDays.getText().toString());
        newData.hours = Integer.valueOf(mHours.getText().toString());
        newData.minutes = Integer.valueOf(mMinutes.getText().toString());
        outState.putString(ARG_TITLE, mDialogTitle);
        outState.putInt(ARG_MINUTES, newData.toMinutes());
        outState.putBoolean(ARG_REF_TIME, mShowTime);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Tapping a display focuses it and restarts digit entry at its first digit.
            case R.id.days:
                mLedElementIndex = 0;
                setFocus();
                break;
            case R.id.hours:
                mLedElementIndex = 1;
                setFocus();
                break;
            case R.id.minutes:
                mLedElementIndex = 2;
                setFocus();
                break;

            // pad
            case R.id.pad_plus:
                int plusVal = Integer.valueOf(mLedElements[mLedElementIndex].getText().toString());
                if (plusVal < Integer.valueOf( maxValues[mLedElementIndex])) {
                    bindData(mLedElements[mLedElementIndex], plusVal + 1);
                } else {
                    bindData(mLedElements[mLedElementIndex], 0);
                }
                break;
            case R.id.pad_minus:
                int minusVal = Integer.valueOf(mLedElements[mLedElementIndex].getText().toString());
                if (minusVal > 0) {
                    bindData(mLedElements[mLedElementIndex], minusVal - 1);
                } else {
                    bindData(mLedElements[mLedElementIndex], Integer.valueOf( maxValues[mLedElementIndex]));
                }
                break;
            case R.id.pad_0:
            case R.id.pad_1:
            case R.id.pad_2:
            case R.id.pad_3:
            case R.id.pad_4:
            case R.id.pad_5:
            case R.id.pad_6:
            case R.id.pad_7:
            case R.id.pad_8:
            case R.id.pad_9:
                // Each pad button's label is its digit.
                incrLedNumIndex(Integer.valueOf(((TextView) v).getText().toString()));
                break;

            // shortcuts
            case R.id.shortcut_1:
                // Shortcuts set only the minutes and keep the current focus. Calling setFocus
                // reloads mLedNum and restarts entry, so a pending second digit is dropped.
                mMinutes.setText("15");
                setFocus();
                break;
            case R.id.shortcut_2:
                mMinutes.setText("30");
                setFocus();
                break;
            case R.id.shortcut_3:
                mMinutes.setText("45");
                setFocus();
                break;
            case R.id.shortcut_4:
                mMinutes.setText("00");
                setFocus();
                break;

            // done button
            case R.id.done:
                // The request code set with setTargetFragment tells the caller which dialog
                // answered; the bean is refreshed from the displays first.
                final OnDurationSetListener listener = getCallback();
                final int whichCallback = getTargetRequestCode();
                listener.onDurationSet(whichCallback, updateDurationBean());

                dismiss();
                return; // no need to update new time twice

        }

        // Every other button changes the displays or the focus, so the preview is recomputed.
        bindNewTime();
    }
    
    /**
     * Left-pads single digits with 0, e.g. 7 gives 07; values of two or more digits are shown as
     * they are.
     */
    private void bindData(TextView view, int newVal) {
        mLedNum.setLength(0);
        mLedNum.append(newVal);
        if (mLedNum.length() == 1) mLedNum.insert(0, "0");
        view.setText(mLedNum.toString());
    }
    
    private void bindNewTime() {
        if (!mShowTime) {
            return; // no new time to show
        }
        // Pulls the displayed values into mDurationBean so the preview matches the screen.
        updateDurationBean();
        
        // display reference date and time
        final Calendar resetDateTime = Calendar.getInstance();
        resetDateTime.add(Calendar.DAY_OF_MONTH, mDurationBean.days);
        resetDateTime.add(Calendar.HOUR_OF_DAY, mDurationBean.hours);
        resetDateTime.add(Calendar.MINUTE, mDurationBean.minutes);
        // Boundaries from CalendarHelper with deltas 1 and 2. A target before the first is
        // labelled Today, one before the second is labelled Tomorrow, and otherwise its date is
        // formatted with the snooze date format.
        final long startToday = CalendarHelper.getTodayBodPlusDelta(1).getTimeInMillis();
        final long startTomorrow = CalendarHelper.getTodayBodPlusDelta(2).getTimeInMillis();
        StringBuilder newTimeText = new StringBuilder();
        if (resetDateTime.getTimeInMillis() < startToday) {
            newTimeText.append(getActivity().getString(R.string.Today));
        } else if (resetDateTime.getTimeInMillis() < startTomorrow) {
            newTimeText.append(getActivity().getString(R.string.Tomorrow));
        } else {
            newTimeText.append(DateHelper.formatTimeOrEmpty(getActivity(),
                    resetDateTime.getTimeInMillis(),
                    null,
                    DateHelper.getSnoozeDateFormat(getActivity())));
        }
        // The clock time always follows the day part, giving e.g. "Tomorrow - " followed by the
        // formatted time.
        newTimeText.append(" - ").append(DateHelper.formatTimeOrEmpty(getActivity(),
                resetDateTime.getTimeInMillis(),
                null,
                DateHelper.getTimeFormatPattern(getActivity())));
        mNewTime.setText(newTimeText);
    }

    private DurationBean updateDurationBean() {
        mDurationBean.days = Integer.valueOf(mDays.getText().toString());
        mDurationBean.hours = Integer.valueOf(mHours.getText().toString());
        mDurationBean.minutes = Integer.valueOf(mMinutes.getText().toString());
        return mDurationBean;
    }


    /**
     * Enters one digit into the focused display. For the first digit, the buffer becomes 0 plus
     * the digit, e.g. 7 gives 07; if the digit exceeds the first character of the maximum (2 for
     * hours, 5 for minutes, 9 for days), it cannot be a tens digit and the display counts as
     * complete. For the second digit, the leading 0 is dropped and the digit appended, e.g. 1 then
     * 5 gives 15; anything over the maximum is clamped, e.g. hours 2 then 7 gives 23.
     */
    private void incrLedNumIndex(int numId) {
        if (mLedNumIndex == 0) {
            mLedNum.setLength(0); // reset mLedNum
            mLedNum.append("0").append(Integer.toString(numId));
            /* verify value: hours max 23 [00, 23], minutes max 59 [00, 59] */
            if (numId > Integer.parseInt( maxValues[mLedElementIndex].subSequence(0, 1).toString())) {
                /* invalid value ten too big, move to unit */
                mLedNumIndex = 1;
            }
        } else { // mLedNumIndex should be 1
            mLedNum.delete(strIndex[mLedNumIndex], strIndex[mLedNumIndex] + 1).append(Integer.toString(numId));
            if (Integer.parseInt(mLedNum.toString()) > Integer.parseInt(maxValues[mLedElementIndex])) {
                mLedNum.setLength(0);
                mLedNum.append(maxValues[mLedElementIndex]);
            }
        }
        mLedElements[mLedElementIndex].setText(mLedNum.toString());
        // A completed display moves focus to the next one. After minutes none follows, so focus
        // stays there and the next digit starts the minutes over.
        if (mLedNumIndex == 1) {
            if (mLedElementIndex < 2) {
                mLedElementIndex++;
                setFocus();
            }
            mLedNumIndex = 0;
        } else {
            mLedNumIndex++;
        }
    }

    /**
     * Highlights the focused display and restarts entry: mLedNumIndex goes back to the first digit
     * and mLedNum holds the display's current text.
     */
    private void setFocus() {
        for (int i = 0; i < mLedElements.length; i++) {
            if (i == mLedElementIndex) {
                mLedElements[i].setTextColor(UIUtils.getBlue(getActivity()));
            } else {
                mLedElements[i].setTextColor(UIUtils.getPrimaryTextColor(getActivity()));
            }
        }
        mLedNumIndex = 0;
        mLedNum.setLength(0); // reset mLedNum
        mLedNum.append(mLedElements[mLedElementIndex].getText().toString());
    }

    /**
     * A set target fragment takes precedence. If it does not implement the listener, the activity
     * is not tried and null is returned.
     */
    private OnDurationSetListener getCallback() {
        final Activity a = getActivity();
        final Fragment ownerFrag = getTargetFragment();

        if (ownerFrag != null) {
            if (ownerFrag instanceof OnDurationSetListener) {
                return (OnDurationSetListener)ownerFrag;
            }

        } else {
            if (a instanceof OnDurationSetListener) {
                return (OnDurationSetListener)a;
            }
        }

        return null;
    }

}
