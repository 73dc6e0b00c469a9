/*
 * Shows a reminder's task in a dialog with action buttons, and reports the user's choice as an
 * action string. onCreate takes the reminder id from the arguments or the saved state and loads
 * the reminder, then its task. If either is missing, it finishes the host activity. onCreateView
 * builds a task row and finds the buttons, and onActivityCreated sets the title icon and
 * reattaches child dialogs. onViewCreated draws the task and shows buttons according to the
 * settings. Clicks and cancels go to the callback chosen by getCallback: the target fragment
 * first, then the activity.
 */
package com.dg.android.soda.ui.fragment.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.dg.android.soda.R;
import com.dg.android.soda.ui.adapter.TasklistAdapter;
import com.dg.android.soda.ui.helper.TasklistDecorator;
import com.dg.android.soda.util.DateHelper;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.manager.ReminderManager;
import com.dg.soda.data.accessor.manager.TaskManager;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.entity.task.Reminder;
import com.dg.soda.entity.task.Task;

public class AlarmDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Also serves as the tag prefix for child dialogs, for example "AlarmDialogFragment-" plus
     * DurationDialogFragment.TAG, which updateDialogsCallback looks up.
     */
    public static final String TAG;
    private static String ARG_TITLE = "ARG_TITLE";
    private static String ARG_REMINDER_ID = "ARG_REMINDER_ID";

    static {
        TAG = "AlarmDialogFragment";
    }

    private String mDialogTitle;
    /**
     * Zero means there is no reminder, and onCreate then finishes the host activity.
     */
    private long mReminderId;

    /**
     * Stays null when the reminder or its task is missing; onViewCreated checks it before
     * enableButtons reads it.
     */
    private Task mTask;
    private Reminder mReminder;

    private ViewGroup mTaskOverviewContainer;
    private View mTaskOverview;
    private Button mBtnDismiss, mBtnSnooze, mBtnSkip, mBtnComplete;

    /**
     * An empty title drops the dialog's title bar, and a reminderId of 0 makes onCreate finish the
     * host activity.
     */
    public static AlarmDialogFragment newInstance(String title, long reminderId) {
        AlarmDialogFragment fragment = new AlarmDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putLong(ARG_REMINDER_ID, reminderId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDialogTitle = getArguments().getString(ARG_TITLE);

        // After recreation the saved state wins, because onSaveInstanceState writes the same key;
        // the title is always read from the arguments.
        if (savedInstanceState == null) {
            mReminderId = getArguments().getLong(ARG_REMINDER_ID, 0);
        } else {
            mReminderId = savedInstanceState.getLong(ARG_REMINDER_ID, 0);
        }

        if (mReminderId == 0) {
            getActivity().finish();
            // Returning here skips both lookups and leaves mTask null, so onViewCreated does
            // nothing further.
            return;
        } else {
            mReminder = ReminderManager.findById(getActivity(), "com.dg.soda", mReminderId);
            // The task query runs only when a reminder was found, so a missing reminder finishes
            // the activity without a second lookup.
            mTask = mReminder == null ? null
                    : TaskManager.findById(getActivity(), "com.dg.soda", mReminder.getTaskId(), true, false);

            // No return follows, so the lifecycle continues with null fields; the null check in
            // onViewCreated keeps later code from using them.
            if (mTask == null || mReminder == null) {
                getActivity().finish();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features must be requested before the dialog's content is set, so this happens
        // here and not in onActivityCreated. Requesting the left icon feature is what lets
        // onActivityCreated attach the alarm drawable.
        getDialog().requestWindowFeature(StringUtils.isEmpty(mDialogTitle) ? Window.FEATURE_NO_TITLE : Window.FEATURE_LEFT_ICON);

        TasklistDecorator.init(getActivity());
        mTaskOverview = TasklistDecorator.newView(getActivity());
        // The row's completion checkbox and drag grip are hidden because the dialog has its own
        // complete button; onViewCreated later reads the holder back from the view's tag.
        TasklistAdapter.ViewHolder vh = new TasklistAdapter.ViewHolder(mTaskOverview);
        vh.completed.setVisibility(View.GONE);
        vh.dragGrip.setVisibility(View.GONE);

        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.dialog_reminder, container);
        mTaskOverviewContainer = (ViewGroup)view.findViewById(R.id.container_task_overview);
        // Index 0 places the task row before any other child of the container.
        mTaskOverviewContainer.addView(mTaskOverview, 0);

        mBtnDismiss = (Button)view.findViewById(R.id.dismiss);
        mBtnSnooze = (Button)view.findViewById(R.id.snooze);
        mBtnSkip = (Button)view.findViewById(R.id.skip);
        mBtnComplete = (Button)view.findViewById(R.id.complete);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!StringUtils.isEmpty(mDialogTitle)) {
            getDialog().setFeatureDrawable(Window.FEATURE_LEFT_ICON,
                    UIUtils.resolveDrawableIconResKey(getActivity(), R.attr.ic_alarms, R.attr.master_color));

            getDialog().setTitle(mDialogTitle);
        }

        // Runs after onCreateView, so the row's body view already exists; the 8 dp left padding is
        // converted to pixels for the screen density.
        mTaskOverview.findViewById(R.id.layout_item_body).setPadding(UIUtils.dipToPx(getActivity(), 8), 0, 0, 0);

        updateDialogsCallback();
    }

    /**
     * After recreation, a child duration dialog can still point at an earlier instance. Each tag
     * in the list is looked up, and if that fragment is present its target is reset to this
     * fragment with its request code unchanged, so its results reach the live dialog.
     */
    private void updateDialogsCallback() {
        String fragmentTag;
        DateHelper.updateDialogsCallback(this, TAG);

        String[] tags = new String[] { TAG + "-" + DurationDialogFragment.TAG };
        FragmentManager fm = getFragmentManager();
        for (int i = 0; i < tags.length; i++) {
            fragmentTag = tags[i];
            Fragment fragment = fm.findFragmentByTag(fragmentTag);
            if (fragment != null) {
                fragment.setTargetFragment(this, fragment.getTargetRequestCode());
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mTask == null) {
            return;
        }

        TasklistAdapter.ViewHolder vh = (TasklistAdapter.ViewHolder) mTaskOverview.getTag();
        mTaskOverview.setTag(R.id.entity_id, Long.valueOf(mTask.getId()));

        TasklistDecorator.drawItem(getActivity(), mTaskOverview, vh, mTask, null, null, null);

        enableButtons();
        registerListeners();
    }

    /**
     * Only ever makes buttons visible, so a button that is not switched on keeps the visibility
     * the layout gives it. Dismiss is always shown, and Snooze and Complete follow their settings.
     * Skip also needs a non-empty repeat pattern, so a one-off task never offers it. The setting
     * defaults come from string resources parsed as booleans.
     */
    private void enableButtons() {
        SharedPreferences preferences = PrefsHelper.getSettings(getActivity());

        // Dismiss
        mBtnDismiss.setVisibility(View.VISIBLE);

        // Snooze
        if (preferences.getBoolean(getString(R.string.key_pref_reminders_snooze),
                Boolean.parseBoolean(getString(R.string.pref_reminders_snooze_default)))) {
            mBtnSnooze.setVisibility(View.VISIBLE);
        }

        // Skip
        if (StringUtils.isNotEmpty(mTask.getRepeatPattern())) {
            if (preferences.getBoolean(getString(R.string.key_pref_reminders_skip),
                    Boolean.valueOf(getString(R.string.pref_reminders_skip_default)))) {
                mBtnSkip.setVisibility(View.VISIBLE);
            }
        }

        // Complete
        if (preferences.getBoolean(getString(R.string.key_pref_reminders_complete),
                Boolean.parseBoolean(getString(R.string.pref_reminders_complete_default)))) {
            mBtnComplete.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Listeners go on every button, visible or not, and on the task container, whose tap maps to
     * the EDIT action.
     */
    private void registerListeners() {
        mBtnDismiss.setOnClickListener(this);
        mBtnSnooze.setOnClickListener(this);
        mBtnSkip.setOnClickListener(this);
        mTaskOverviewContainer.setOnClickListener(this);
        mBtnComplete.setOnClickListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(ARG_TITLE, mDialogTitle);
        outState.putLong(ARG_REMINDER_ID, mReminderId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        // Each case maps a button id to an action string, and the container id and any other id
        // fall through to EDIT. Every path ends in dismiss() below, so a single tap closes the
        // dialog.
        switch (v.getId()) {
            case R.id.dismiss:
                getCallback().onNotificationActionSelected("com.dg.soda.intent.action.DISMISS");
                break;

            case R.id.snooze:
                getCallback().onNotificationActionSelected("com.dg.soda.intent.action.SNOOZE");
                break;

            case R.id.skip:
                getCallback().onNotificationActionSelected("com.dg.soda.intent.action.SKIP");
                break;

            case R.id.complete:
                getCallback().onNotificationActionSelected("com.dg.soda.intent.action.DONE");
                break;

            case R.id.container_task_overview:
            default:
                getCallback().onNotificationActionSelected("com.dg.soda.intent.action.EDIT");
                break;
        }

        dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        getCallback().onNotificationActionCancelled();
        super.onDismiss(dialog);
    }

    /**
     * Get the callback for this fragment, which will be provided by the
     * activity where this fragment was attached
     */
    private OnNotificationAction getCallback() {
        // Returns the target fragment if one is set and it implements the interface. If a target
        // is set but does not implement it, the activity is not tried and null is returned. With
        // no target, the activity is used when it implements the interface.
        Activity activity = getActivity();
        Fragment targetFragment = getTargetFragment();

        if (targetFragment != null) {
            if (targetFragment instanceof OnNotificationAction)
                return (OnNotificationAction)targetFragment;

        } else if (activity instanceof OnNotificationAction)
            return (OnNotificationAction)activity;

        return null;
    }

    public interface OnNotificationAction {
        /**
         * Called when the user clicks the Dialog's button
         */
        void onNotificationActionSelected(String action);

        /**
         * Called when the user cancels the Dialog
         */
        void onNotificationActionCancelled();
    }

}
