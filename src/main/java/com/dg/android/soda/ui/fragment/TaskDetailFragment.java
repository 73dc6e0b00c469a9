/*
 * Edits one task on a detail screen. It first obtains a Task into mTask, either from serialized
 * arguments or saved state, from the store by id, or built from a template, and keeps a second
 * copy, mTaskOld, as the baseline. bindData and its bind helpers copy the fields into views, while
 * view listeners, onClick and the dialog callbacks write input back into mTask and rebind only the
 * affected views; dialogs report back through this fragment as target, keyed by request code. A
 * ContentObserver on the task uri drives checkChangedData, which reloads when there are no local
 * edits and otherwise blocks saving behind a concurrent-update dialog. The public saveChanges
 * trims the text, passes mTask, mTaskOld and any child ids to TaskManager.save, and announces a
 * newly created parent on the event bus. Touch handling also drives a pull-down header showing
 * creation, modification and completion times, and a floating toolbar that reveals fields hidden
 * by preferences.
 */
package com.dg.android.soda.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.calendar.recurrencepicker.RecurrencePickerDialog;
import com.dg.android.soda.R;
import com.dg.android.soda.graphics.TintableDrawable;
import com.dg.android.soda.provider.SodaProvider;
import com.dg.android.soda.ui.NoteActivity;
import com.dg.android.soda.ui.adapter.ResourceAdapter;
import com.dg.android.soda.ui.fragment.dialog.AddEntityItemPickerDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.ConfirmDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.ContactPickerDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.DatePickerDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.DurationDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.ParentPickerDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.ReminderDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.ResolveConflictsApplyingTemplateDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.RetentionPolicyPickerDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.SaveAsTemplateDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.TaskTemplatePickerDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.TimePickerDialogFragment;
import com.dg.android.soda.ui.helper.DurationFormatter;
import com.dg.android.soda.ui.helper.RecurrenceHelper;
import com.dg.android.soda.ui.helper.ReminderFormatter;
import com.dg.android.soda.ui.helper.RetentionPolicyFormatter;
import com.dg.android.soda.ui.phone.TaskDetailActivity;
import com.dg.android.soda.ui.view.MyEditText;
import com.dg.android.soda.ui.view.ObservableScrollView;
import com.dg.android.soda.ui.widget.DoneOnEditorActionListener;
import com.dg.android.soda.ui.widget.QuickRepetitionOverflowMenu;
import com.dg.android.soda.ui.widget.QuickScheduleOverflowMenu;
import com.dg.android.soda.util.DateHelper;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.android.commons.Logger;
import com.dg.soda.commons.constant.GlobalEnum;
import com.dg.soda.commons.util.CollectionUtil;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.dao.BoardDao;
import com.dg.soda.data.accessor.dao.task.StatusDao;
import com.dg.soda.data.accessor.manager.NoteManager;
import com.dg.soda.data.accessor.manager.TaskManager;
import com.dg.soda.data.accessor.manager.TaskTemplateManager;
import com.dg.soda.data.accessor.manager.WeakEntityManager;
import com.dg.soda.data.accessor.util.CalendarHelper;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.data.accessor.util.ResourceHelper;
import com.dg.soda.datastore.TableColumn;
import com.dg.soda.entity.board.BoardListCriteria;
import com.dg.soda.entity.task.Assignee;
import com.dg.soda.entity.task.Folder;
import com.dg.soda.entity.task.Goal;
import com.dg.soda.entity.task.Reminder;
import com.dg.soda.entity.task.SodaContext;
import com.dg.soda.entity.task.Status;
import com.dg.soda.entity.task.Tag;
import com.dg.soda.entity.task.Task;
import com.dg.soda.entity.task.WeakEntity;
import com.dg.soda.event.BusProvider;
import com.dg.soda.event.OnParentCreated;
import com.dg.soda.event.OnQuickRepetition;
import com.dg.soda.event.OnQuickSchedule;
import com.dg.soda.model.DurationBean;
import com.dg.soda.model.enums.DateModifier;
import com.dg.soda.model.enums.Priority;
import com.dg.soda.model.enums.ReminderTypeEnum;
import com.dg.soda.model.enums.TaskType;
import com.dg.soda.model.enums.WeakEntityEnum;
import com.dg.soda.model.enums.ui.TaskTemplateFields;
import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.doomonafireball.betterpickers.radialtimepicker.RadialTimePickerDialog;
import com.doomonafireball.betterpickers.timezonepicker.TimeZoneData;
import com.doomonafireball.betterpickers.timezonepicker.TimeZoneInfo;
import com.doomonafireball.betterpickers.timezonepicker.TimeZonePickerDialog;
import com.doomonafireball.betterpickers.timezonepicker.TimeZonePickerUtils;
import com.github.alexkolpa.fabtoolbar.FabToolbar;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Implements the result interfaces of the picker and confirm dialogs it opens. Most dialogs are
 * shown with this fragment as target and a request code, and the matching callback here switches
 * on that code to decide which task field changes.
 */
public class TaskDetailFragment extends Fragment
	implements View.OnClickListener, View.OnLongClickListener,
	SodaTwoPanesRestore<Task>, ObservableScrollView.Callbacks,
	TimeZonePickerDialog.OnTimeZoneSetListener,
	DatePickerDialogFragment.Callbacks, CalendarDatePickerDialog.OnDateSetListener,
	com.doomonafireball.betterpickers.datepicker.DatePickerDialogFragment.DatePickerDialogHandler,
	TimePickerDialogFragment.Callbacks, RadialTimePickerDialog.OnTimeSetListener,
	com.doomonafireball.betterpickers.timepicker.TimePickerDialogFragment.TimePickerDialogHandler,
	AddEntityItemPickerDialogFragment.OnEntityItemSetListener,
	com.android.calendar.recurrencepicker.RecurrencePickerDialog.OnRecurrenceSetListener, ConfirmDialogFragment.Callbacks,
	DurationDialogFragment.OnDurationSetListener, ReminderDialogFragment.OnReminderSetListener,
	ContactPickerDialogFragment.OnContactSetListener, ParentPickerDialogFragment.Callbacks,
	RetentionPolicyPickerDialogFragment.Callbacks, TaskTemplatePickerDialogFragment.OnDialogClickListener,
	ResolveConflictsApplyingTemplateDialogFragment.Callbacks {

	/**
	 * Besides logging, this prefix builds the fragment-manager tags of the dialogs, as TAG + "-" +
	 * dialog tag; updateDialogsCallback looks them up by the same strings, so both sides must keep
	 * the format.
	 */
	private static final String TAG = TaskDetailFragment.class.getSimpleName();

	/**
	 * Argument keys for the template path; loadData reads them with Bundle defaults of 0 or
	 * absent, so a missing template, board list or parent id arrives as 0.
	 */
	public static final String ARG_TEMPLATE_ID = "template_id";
	public static final String ARG_BOARD_LIST_ID = "boardList_id";
	public static final String ARG_PARENT_ID = "parent_id";
	public static final String ARG_PARENT_TYPE = "parent_type";
	public static final String ARG_TASK_TITLE = "task_title";
	public static final String ARG_TASK_NOTE = "task_note";

	/**
	 * Key of an existing task's id; onCreate uses it to force a load from the store, and
	 * dialogPositiveClick reuses it to open a parent task in a new activity.
	 */
	public static final String ARG_ITEM_ID = "item_id";
	/**
	 * Keys for the two ways of creating a new parent: a list of child ids to attach on save, or a
	 * request id that the created parent is announced with on the bus.
	 */
	public static final String ARG_CHILDREN_IDS = "children_ids";
	public static final String ARG_NEW_PARENT_REQ_ID = "new_parent_req_id";

	// fab toolbar
	private static final float THRESHOLD = 5;
	/**
	 * Duration in milliseconds of the header open and close animations; THRESHOLD above is the
	 * pixel distance a finger must move between scroll events before the fab toolbar slides in or
	 * out.
	 */
	private static final long ANIM_DURATION = 150;

	/**
	 * Kept from onCreateView so bindReminder can inflate reminder rows later.
	 */
	private LayoutInflater mInflater;

	/**
	 * Working copy that every edit in the screen writes into; it is what gets serialized on state
	 * save and passed to TaskManager.save.
	 */
	private Task mTask;
	/**
	 * Baseline copy of the task as stored (or as first built for a new task); it is compared with
	 * mTask to detect local edits, consulted by isAttributeVisible and the completion checkbox,
	 * and passed to save alongside mTask.
	 */
	private Task mTaskOld;
	/**
	 * Zero means a new, unsaved task; it stays zero unless onCreate finds an id, and it decides
	 * whether delete, shortcut, additional notes and the pull-down header are offered.
	 */
	private Long mTaskId;
	/**
	 * When true, loadData rebuilds or re-reads mTask even if one is already held; loadData clears
	 * it after a successful load.
	 */
	private boolean mIsForeLoadRequired;
	private Uri mUri;
	/**
	 * Null whenever no observer is registered; it is created in registerObservers and dropped in
	 * onSaveInstanceState, saveChanges and onDestroy, so onResume can register it again.
	 */
	private ContentObserver mContentObserver;

	/**
	 * Kept so checkChangedData and dialogPositiveClick can hide or show the done and delete
	 * actions; it is null until onCreateOptionsMenu has run.
	 */
	private Menu mMenu;
	private Callbacks mCallbacks;

	private FrameLayout mMainContainer;
	private ObservableScrollView mScrollView;
	private ViewGroup mScrollViewChild;
	/**
	 * Stays -1 until the header has been measured; the scroll child's layout listener waits for a
	 * value above -1 before revealing the content.
	 */
	private int mHeaderHeightPixels = -1;
	/**
	 * Header height with the hidden info container collapsed, that is the full height minus the
	 * hidden part; this is the header's resting closed height.
	 */
	private int mShrinkedHeaderHeightPixels = -1;
	/**
	 * Vertical scroll offset from onScrollChanged; the header only grows while this is 0, so
	 * pulling down mid-list scrolls normally.
	 */
	private int mScrollY;
	/**
	 * Set only when an open or close animation ends, so during an animation it still reflects the
	 * previous state.
	 */
	private boolean mHeaderOpened;
	/**
	 * Y of the previous move event, or -1 when a new gesture has started and there is no sample to
	 * compare with.
	 */
	private int mLastMotionY = -1;
	private int mOverScolling;
	/**
	 * Largest height the header may be pulled to: the full header height plus the over-scroll
	 * dimension.
	 */
	private int mOverScollingHightPixels;
	private ViewGroup mHeaderContainer;
	private ViewGroup mHiddenInfoContainer;
	private ViewGroup mDetailsContainer;
	private ViewGroup mReminderListContainer;
	private ViewGroup mAdditionalNotesContainer;
	private TextView mAdditionalNotesBadgeCount;
	private ImageButton mBtnDeleteTimeZone;
	private ImageButton mBtnQuickScheduleStartDate;
	private ImageButton mBtnQuickScheduleStartTime;
	private ImageButton mBtnQuickScheduleDueDate;
	private ImageButton mBtnQuickScheduleDueTime;
	private ImageButton mBtnDeleteStartDate;
	private ImageButton mBtnDeleteStartTime;
	private ImageButton mBtnDeleteDueDate;
	private ImageButton mBtnDeleteDueTime;
	private ImageButton mBtnQuickRepetition;
	private ImageButton mBtnDeleteRepetition;
	private Button mAddReminder;
	private ImageButton mBtnDeleteStatus;
	private ImageButton mBtnDeleteAssignee;
	private ImageButton mBtnDeleteFolder;
	private ImageButton mBtnDeleteContext;
	private ImageButton mBtnDeleteTag;
	private ImageButton mBtnDeleteGoal;
	private ImageButton mBtnDeleteDuration;

	private TextView mBreadcrumb;
	private ImageButton mBreadcrumbBtn;

	private TextView mStartDate;
	private TextView mStartTime;
	private TextView mDueDate;
	private TextView mDueTime;
	private MyEditText mTitle;
	private MyEditText mNote;
	private TextView mCreatedDate;
	private TextView mCreatedTime;
	private TextView mModifiedDate;
	private TextView mModifiedTime;
	private CheckBox mStarred;
	private CheckBox mCompleted;
	private Spinner mType;
	private RadioGroup mPriority;
	private RadioButton mPriorityTop;
	private RadioButton mPriorityHigh;
	private RadioButton mPriorityMed;
	private RadioButton mPriorityLow;
	private RadioButton mPriorityNegative;
	private SeekBar mUrgency;
	private TextView mUrgencyValue;
	private SeekBar mImportance;
	private TextView mImportanceValue;
	private SeekBar mEnergy;
	private TextView mEnergyValue;
	private TextView mTimeZone;
	private ImageButton mAdditionalNotesBtn;
	private Button mChangeCompletionDate;
	private Button mChangeCompletionTime;
	private TextView mCompletionDate;
	private TextView mCompletionTime;
	private TextView mRepetition;
	private TextView mFolder;
	private TextView mRetentionPolicy;
	private TextView mStatus;
	private TextView mAssignee;
	private TextView mContext;
	private TextView mTag;
	private TextView mGoal;
	private TextView mDuration;

	private FabToolbar mFabToolbar;
	private HorizontalScrollView mFabToolbarScrollView;
	private RadioGroup mFabRadioGroup;
	private Animation mFabToolbarSlideInAnimation;
	private Animation mFabToolbarSlideOutAnimation;
	/**
	 * Fab ids the user has tapped; isAttributeVisible treats a tapped field as visible, so the
	 * field stays on screen even while it still has no value.
	 */
	private SparseBooleanArray mFabToolbarIds = new SparseBooleanArray();
	/**
	 * True while a slide animation runs, so a second slide is not started on top of it.
	 */
	private boolean mAnimatingFabToolbar;
	/**
	 * Time of the last toolbar hide triggered by touch; hides are spaced at least 700 ms apart.
	 */
	private long mPrevAnimationTime;
	/**
	 * Y of the last scroll event seen by the gesture detector; -1, set on finger up or cancel,
	 * tells the next scroll to only record its position.
	 */
	private float mGestureScrollY;

	private SharedPreferences mPrefs;
	private TimeZoneData mTimeZoneData;
	/**
	 * Rebuilt from the task's duration in bindDuration and handed to the duration dialog as its
	 * starting value.
	 */
	private DurationBean mDurationBean;
	/**
	 * Above zero when this screen was opened to create a parent for another screen; saveChanges
	 * posts OnParentCreated with it so the requester can pick up the new task.
	 */
	private long mReceivedNewParentReqId;
	/**
	 * Request id this screen generated in onNewParentClick; busEvent(OnParentCreated) adopts a
	 * created parent only when the posted id equals it.
	 */
	private long mThisNewParentReqId;
	private long[] mChildrenIds;
	/**
	 * Set when the stored task changed while local edits were pending; while true, done and delete
	 * are hidden and saveChanges returns 0 without saving.
	 */
	private boolean mUnderlineDataChangedByOtherThread;
	/**
	 * Kept so registerListeners can remove the previous watcher before adding a new one, since
	 * onStart can run several times on the same views.
	 */
	private TextWatcher mTitleWatcher;
	private TextWatcher mNoteWatcher;

	/**
	 * Opens an existing task; onCreate reads the id and forces a fresh load from the store.
	 */
	public static TaskDetailFragment newInstance(long taskId) {
		Bundle arguments = new Bundle();
		arguments.putLong(ARG_ITEM_ID, taskId);

		TaskDetailFragment f = new TaskDetailFragment();
		f.setArguments(arguments);
		return f;
	}

	/**
	 * Opens a task whose edited and baseline states are already serialized with Gson; onCreate
	 * restores both and takes the id from the edited copy, with no forced load.
	 */
	public static TaskDetailFragment newInstance(String serializedTask, String serializedTaskOld) {
		Bundle arguments = new Bundle();
		arguments.putString("KEY_SERIALIZED_TASK", serializedTask);
		arguments.putString("KEY_SERIALIZED_TASK_OLD", serializedTaskOld);

		TaskDetailFragment f = new TaskDetailFragment();
		f.setArguments(arguments);
		return f;
	}

	/**
	 * Creates a new task from a template; null or empty title and note become empty strings, and
	 * loadData copies them onto the template-built task after mTaskOld is snapshotted.
	 */
	public static TaskDetailFragment newInstanceWithTemplate(long templateId, long boardListId, long parentId,
	                                                         CharSequence taskTitle, CharSequence taskNote) {
		Bundle arguments = new Bundle();
		arguments.putLong(ARG_TEMPLATE_ID, templateId);
		arguments.putLong(ARG_BOARD_LIST_ID, boardListId);
		arguments.putLong(ARG_PARENT_ID, parentId);
		arguments.putString(ARG_TASK_TITLE, StringUtils.emptyToDefault(taskTitle, ""));
		arguments.putString(ARG_TASK_NOTE, StringUtils.emptyToDefault(taskNote, ""));

		TaskDetailFragment f = new TaskDetailFragment();
		f.setArguments(arguments);
		return f;
	}

	/**
	 * Creates a new parent for the given children; the ids go to TaskManager.save, and
	 * getFilteredTaskType limits the type choice to Project and Checklist.
	 */
	public static TaskDetailFragment newInstanceForNewParent(long[] childrenIds, int parentType) {
		Bundle arguments = new Bundle();
		arguments.putLongArray(ARG_CHILDREN_IDS, childrenIds);
		arguments.putInt(ARG_PARENT_TYPE, parentType);

		TaskDetailFragment f = new TaskDetailFragment();
		f.setArguments(arguments);
		return f;
	}

	/**
	 * Creates a new parent requested by another screen, identified by the request id that
	 * saveChanges later posts on the bus.
	 */
	public static TaskDetailFragment newInstanceForNewParent(long newParentReqId, int parentType) {
		Bundle arguments = new Bundle();
		arguments.putLong(ARG_NEW_PARENT_REQ_ID, newParentReqId);
		arguments.putInt(ARG_PARENT_TYPE, parentType);

		TaskDetailFragment f = new TaskDetailFragment();
		f.setArguments(arguments);
		return f;
	}

	// FABTOOLBAR REQUEST - START
	@Subscribe
	public final void busEvent(OnQuickSchedule param) {
		// The overflow menu posts the field being scheduled (requestCode) and the menu choice
		// (resourceId); the choice is turned into a date in onQuickSchedule.
		onQuickSchedule(param.requestCode, param.resourceId);
	}

	/**
	 * The quick-repetition menu posts a ready rule, applied exactly as if the recurrence dialog
	 * had returned it.
	 */
	@Subscribe
	public final void busEvent(OnQuickRepetition param) {
		onQuickRepetition(param.rrule);
	}
	// FABTOOLBAR REQUEST - END

	@Subscribe
	public final void busEvent(OnParentCreated param) {
		// Only the screen that asked for this parent adopts it; saveChanges posts only ids above
		// zero, so a screen that never asked, holding 0, does not match.
		if (mThisNewParentReqId == param.reqId) {
			onParentClick(0, param.parentId);
		}
	}

	/**
	 * The host activity must implement Callbacks; dialogNegativeClick relies on it to switch the
	 * view to a parent task.
	 */
	@Override
	public void onAttach(Activity activity) {
		Logger.d(TAG, "onAttach");
		super.onAttach(activity);

		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		// Everything below assumes a new task (id 0) until one of the branches finds an id.
		mUri = SodaProvider.getTaskUri();
		mTaskId = 0l;

		// task passed serialized as arguments
		if (getArguments() != null && getArguments().containsKey("KEY_SERIALIZED_TASK")) {
			mTask = new Gson().fromJson(getArguments().getString("KEY_SERIALIZED_TASK"), Task.class);
			mTaskOld = new Gson().fromJson(getArguments().getString("KEY_SERIALIZED_TASK_OLD"), Task.class);
			// The id comes from the deserialized task, so a serialized unsaved task still counts
			// as new.
			mTaskId = mTask.getId();
		} // restored state
		else if (savedInstanceState != null && savedInstanceState.containsKey("KEY_SERIALIZED_TASK")) {
			mTask = new Gson().fromJson(savedInstanceState.getString("KEY_SERIALIZED_TASK"), Task.class);
			mTaskOld = new Gson().fromJson(savedInstanceState.getString("KEY_SERIALIZED_TASK_OLD"), Task.class);
			mTaskId = mTask.getId();
		}
		// existing task id passed as arguments
		else if (getArguments() != null && getArguments().containsKey(ARG_ITEM_ID)) {
			mTaskId = getArguments().getLong(ARG_ITEM_ID);
			// Forces loadData to read the task from the store instead of keeping any copy already
			// held.
			mIsForeLoadRequired = true;
		} // children ids passed as arguments for a new parent
		else if (getArguments() != null && getArguments().containsKey(ARG_CHILDREN_IDS)) {
			mChildrenIds = getArguments().getLongArray(ARG_CHILDREN_IDS);
		} // new parent req. id. passed as arguments for a new task
		// the created parent is announced via bus
		else if (getArguments() != null && getArguments().containsKey(ARG_NEW_PARENT_REQ_ID)) {
			mReceivedNewParentReqId = getArguments().getLong(ARG_NEW_PARENT_REQ_ID);
		} // new task from template
		else {
			// No recognised key: the task is built from template arguments, forced so loadData
			// creates it even though mTask is still null.
			mIsForeLoadRequired = true;
		}

		setHasOptionsMenu(true);

		// Zone list used by bindTimeZone to add a country name after a task's zone.
		mTimeZoneData = new TimeZoneData(
			getActivity(), TimeZone.getDefault().getID(), System.currentTimeMillis());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		Logger.d(TAG, "onCreateView");
		// Kept for reminder rows, which are inflated after the view is built.
		mInflater = inflater;
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_task_detail, container, false);

		mMainContainer = (FrameLayout) root.findViewById(R.id.task_composite_container);
		mScrollView = (ObservableScrollView) root.findViewById(R.id.scroll_view);
		mScrollViewChild = (ViewGroup) root.findViewById(R.id.scroll_view_child);

		mHeaderContainer = (ViewGroup) root.findViewById(R.id.header_container);
		mHiddenInfoContainer = (ViewGroup) root.findViewById(R.id.hidden_info_container);
		mDetailsContainer = (ViewGroup) root.findViewById(R.id.details_container);
		mReminderListContainer = (ViewGroup) root.findViewById(R.id.reminder_rows_container);

		mBreadcrumb = (TextView) root.findViewById(R.id.breadcrumb);

		mTitle = (MyEditText) root.findViewById(R.id.title);
		mNote = (MyEditText) root.findViewById(R.id.note);
		mBreadcrumbBtn = (ImageButton) root.findViewById(R.id.breadcrumb_btn);
		mAdditionalNotesContainer = (ViewGroup) root.findViewById(R.id.additional_notes_container);
		mAdditionalNotesBtn = (ImageButton) root.findViewById(R.id.additional_notes_btn);
		mAdditionalNotesBadgeCount = (TextView) root.findViewById(R.id.additional_notes_badge_count);
		mCreatedDate = (TextView) root.findViewById(R.id.created_date);
		mCreatedTime = (TextView) root.findViewById(R.id.created_time);
		mModifiedDate = (TextView) root.findViewById(R.id.modified_date);
		mModifiedTime = (TextView) root.findViewById(R.id.modified_time);
		mCompletionDate = (TextView) root.findViewById(R.id.completed_date);
		mCompletionTime = (TextView) root.findViewById(R.id.completed_time);
		mStarred = (CheckBox) root.findViewById(R.id.starred);
		mCompleted = (CheckBox) root.findViewById(R.id.completed);
		mChangeCompletionDate = (Button) root.findViewById(R.id.change_completion_date);
		mChangeCompletionTime = (Button) root.findViewById(R.id.change_completion_time);
		mType = (Spinner) root.findViewById(R.id.type);
		mPriority = (RadioGroup) root.findViewById(R.id.priority);
		mPriorityTop = (RadioButton) root.findViewById(R.id.priorityTop);
		mPriorityHigh = (RadioButton) root.findViewById(R.id.priorityHigh);
		mPriorityMed = (RadioButton) root.findViewById(R.id.priorityMed);
		mPriorityLow = (RadioButton) root.findViewById(R.id.priorityLow);
		mPriorityNegative = (RadioButton) root.findViewById(R.id.priorityNegative);
		mUrgencyValue = (TextView) root.findViewById(R.id.urgencyValue);
		mUrgency = (SeekBar) root.findViewById(R.id.urgency);
		mImportanceValue = (TextView) root.findViewById(R.id.importanceValue);
		mImportance = (SeekBar) root.findViewById(R.id.importance);
		mEnergyValue = (TextView) root.findViewById(R.id.energyValue);
		mEnergy = (SeekBar) root.findViewById(R.id.energy);
		mTimeZone = (TextView) root.findViewById(R.id.timezone);
		mBtnDeleteTimeZone = (ImageButton) root.findViewById(R.id.btnDeleteTimeZone);
		mStartDate = (TextView) root.findViewById(R.id.start_date);
		mStartTime = (TextView) root.findViewById(R.id.start_time);
		mBtnQuickScheduleStartDate = (ImageButton) root.findViewById(R.id.btnQuickScheduleStartDate);
		mBtnQuickScheduleStartTime = (ImageButton) root.findViewById(R.id.btnQuickScheduleStartTime);
		mBtnDeleteStartDate = (ImageButton) root.findViewById(R.id.btnDeleteStartDate);
		mBtnDeleteStartTime = (ImageButton) root.findViewById(R.id.btnDeleteStartTime);
		mDueDate = (TextView) root.findViewById(R.id.due_date);
		mDueTime = (TextView) root.findViewById(R.id.due_time);
		mBtnQuickScheduleDueDate = (ImageButton) root.findViewById(R.id.btnQuickScheduleDueDate);
		mBtnQuickScheduleDueTime = (ImageButton) root.findViewById(R.id.btnQuickScheduleDueTime);
		mBtnDeleteDueDate = (ImageButton) root.findViewById(R.id.btnDeleteDueDate);
		mBtnDeleteDueTime = (ImageButton) root.findViewById(R.id.btnDeleteDueTime);
		mBtnQuickRepetition = (ImageButton) root.findViewById(R.id.btnQuickRepetition);
		mRepetition = (TextView) root.findViewById(R.id.repetition);
		mBtnDeleteRepetition = (ImageButton) root.findViewById(R.id.btnDeleteRepetition);
		mAddReminder = (Button) root.findViewById(R.id.btnAddReminder);
		mStatus = (TextView) root.findViewById(R.id.status);
		mBtnDeleteStatus = (ImageButton) root.findViewById(R.id.btnDeleteStatus);
		mAssignee = (TextView) root.findViewById(R.id.assignee);
		mBtnDeleteAssignee = (ImageButton) root.findViewById(R.id.btnDeleteAssignee);
		mFolder = (TextView) root.findViewById(R.id.folder);
		mBtnDeleteFolder = (ImageButton) root.findViewById(R.id.btnDeleteFolder);
		mContext = (TextView) root.findViewById(R.id.context);
		mBtnDeleteContext = (ImageButton) root.findViewById(R.id.btnDeleteContext);
		mTag = (TextView) root.findViewById(R.id.tag);
		mBtnDeleteTag = (ImageButton) root.findViewById(R.id.btnDeleteTag);
		mGoal = (TextView) root.findViewById(R.id.goal);
		mBtnDeleteGoal = (ImageButton) root.findViewById(R.id.btnDeleteGoal);
		mDuration = (TextView) root.findViewById(R.id.duration);
		mBtnDeleteDuration = (ImageButton) root.findViewById(R.id.btnDeleteDuration);
		mRetentionPolicy = (TextView) root.findViewById(R.id.retentionPolicy);

		mFabToolbar = (FabToolbar) root.findViewById(R.id.fab_toolbar);
		mFabToolbarScrollView = (HorizontalScrollView) root.findViewById(R.id.fab_toolbar_scroll_view);
		mFabRadioGroup = (RadioGroup) root.findViewById(R.id.fab_toolbar_radio_group);

		// Reads mTaskId, so it relies on onCreate having run first; it also installs the layout
		// listeners that measure the header.
		setupCustomScrolling();
		setupFabToolbarAnimations();

		Logger.d(TAG, "onCreateView (exiting)");
		return root;
	}

	/**
	 * Registers on the event bus while the view exists; onDestroyView unregisters, so bus events
	 * arriving with no view are not delivered here.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// FABTOOLBAR REQUEST - START
		BusProvider.getInstance().register(this);
		// FABTOOLBAR REQUEST - END
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs once the activity exists, when the fragment manager has already restored any
		// dialogs that were showing.
		updateDialogsCallback();
	}

	/**
	 * Dialogs recreated by the fragment manager get this fragment back as their target.
	 */
	private void updateDialogsCallback() {
		// The prefix must match the tags used when the dialogs were shown, TAG + "-" + dialog tag;
		// DateHelper receives the same prefix for the date and time pickers it opened.
		String classNameAndDate = TAG;

		DateHelper.updateDialogsCallback(this, classNameAndDate);

		String[] tags = {
			classNameAndDate + "-" + AddEntityItemPickerDialogFragment.TAG,
			classNameAndDate + "-" + "RecurrencePickerDialog",
			classNameAndDate + "-" + DurationDialogFragment.TAG,
			classNameAndDate + "-" + ReminderDialogFragment.TAG,
		};

		FragmentManager fm = getFragmentManager();
		for (String tag : tags) {
			Fragment frag = fm.findFragmentByTag(tag);
			if (frag != null) {
				// The original request code is kept because callbacks route on it; a reminder
				// dialog's code is the reminder's list index, for example.
				frag.setTargetFragment(this, frag.getTargetRequestCode());
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		Logger.d(TAG, "onStart");
		mPrefs = PrefsHelper.getSettings(getActivity());
		// Autolinking of title and note follows the preference, which defaults to on.
		mTitle.setLinkify(mPrefs.getBoolean(getString(R.string.key_pref_autolink), true));
		mNote.setLinkify(mPrefs.getBoolean(getString(R.string.key_pref_autolink), true));

		// Listeners are re-registered on every start; registerListeners removes the old text
		// watchers first so they do not stack up.
		registerListeners();
		priorityTintDrawables();

		// A new task opens with the cursor in the title and the soft keyboard requested.
		if (mTaskId <= 0) {
			mTitle.requestFocus();
			((InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE))
				.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		}

		Logger.d(TAG, "onStart (exiting)");
	}

	@Override
	public void onResume() {
		super.onResume();

		// Preferences are read again because settings may have changed while the screen was
		// paused.
		mPrefs = PrefsHelper.getSettings(getActivity());
		mFabToolbar.setColor(mPrefs.getInt(getString(R.string.key_pref_task_fab_toolbar_color), 0xFF2196F3));
		registerObservers();
		// Slider limits come from preferences, so they are refreshed before the task is bound.
		setSlidersMaxValues(mPrefs);

		// First resume loads and binds; later resumes, and resumes after a restore from serialized
		// state, check whether the stored task changed in the meantime.
		if (mTask == null) {
			reloadTask(false);
		} else {
			checkChangedData();
		}
	}

	/**
	 * SeekBar.setProgress clamps to these maxima, while the value labels in the bind helpers show
	 * the task's raw number.
	 */
	private void setSlidersMaxValues(SharedPreferences prefs) {
		mUrgency.setMax(prefs.getInt(getString(R.string.key_pref_task_max_urgency),
			getResources().getInteger(R.integer.pref_task_max_urgency_default)));
		mImportance.setMax(prefs.getInt(getString(R.string.key_pref_task_max_importance),
			getResources().getInteger(R.integer.pref_task_max_importance_default)));
		mEnergy.setMax(prefs.getInt(getString(R.string.key_pref_task_max_energy),
			getResources().getInteger(R.integer.pref_task_max_energy_default)));
	}

	/**
	 * Watches the task uri for changes made elsewhere.
	 */
	private void registerObservers() {
		if (mContentObserver == null) {
			// The Handler is created on the calling thread, the main thread in onResume, so
			// onChange runs there and may touch views.
			mContentObserver = new ContentObserver(new Handler()) {
				@Override
				public void onChange(boolean selfChange) {
					checkChangedData();
				}
			};

			// The second argument is true so changes notified on uris below the task uri also
			// trigger a check.
			getActivity().getContentResolver()
				.registerContentObserver(mUri, true, mContentObserver);
		}
	}

	/**
	 * Decides what an external change to the store means for the screen. A saved task is re-read
	 * and its modified stamp compared with mTask's; if they match, a normal reload keeps the
	 * user's copy and refreshes the notes and baseline. If the stamps differ and mTask still
	 * serializes the same as mTaskOld, nothing local is lost, so the task is reloaded by force;
	 * otherwise the concurrent-update path runs. A task missing from the store leaves the screen
	 * unchanged, and an unsaved task is only rebound.
	 */
	private void checkChangedData() {
		if (mTask != null) {
			if (mTask.getId() > 0) {
				Task local = TaskManager.findById(getActivity(), "com.dg.soda", mTask.getId(), true, false);
				if (local != null) {
					if (mTask.getModified() != local.getModified()) {
						// Equal Gson output of the working and baseline copies means the user has
						// made no edits since the last load.
						if (new Gson().toJson(mTask).equals(new Gson().toJson(mTaskOld))) {
							reloadTask(true);
						} else {
							// concurrent update
							mUnderlineDataChangedByOtherThread = true;
							if (mMenu != null) {
								mMenu.findItem(R.id.action_done).setVisible(false);
								mMenu.findItem(R.id.action_delete).setVisible(false);
							}
							// The tag check keeps a second observer notification from stacking
							// another confirm dialog on the first.
							if (getFragmentManager().findFragmentByTag("TAG_CONFIRM_DIALOG") == null) {
								DialogFragment frag = ConfirmDialogFragment.newInstance(14, null,
									getActivity().getString(R.string.msg_concurrent_update_title),
									getActivity().getString(R.string.msg_concurrent_update),
									getActivity().getString(R.string.action_refresh),
									getActivity().getString(R.string.action_close)
								);
								// Request code 14 comes back to dialogPositiveClick, which clears
								// the flag and forces a reload.
								frag.setTargetFragment(this, 14);
								frag.show(getFragmentManager(), "TAG_CONFIRM_DIALOG");
							}
						}
					} else {
						reloadTask(false);
					}
				}
			} else {
				bindData();
			}
		}
	}

	/**
	 * Replaces the priority radio buttons' look with icons tinted in each priority's colour. A map
	 * pairs each Priority with its checked and unchecked theme icons; for each priority row from
	 * BoardDao, both icons are tinted with that row's background colour and combined into a state
	 * list used as the matching button's background.
	 */
	private void priorityTintDrawables() {
		Logger.d(TAG, "priorityTintDrawables");
		Map<Priority, int[]> map = new HashMap<>();
		map.put(Priority.Top, new int[]{
			UIUtils.getThemeResourceId(getActivity(), R.attr.ic_prio_4_checked),
			UIUtils.getThemeResourceId(getActivity(), R.attr.ic_prio_4)
		});
		map.put(Priority.High, new int[]{
			UIUtils.getThemeResourceId(getActivity(), R.attr.ic_prio_3_checked),
			UIUtils.getThemeResourceId(getActivity(), R.attr.ic_prio_3)
		});
		map.put(Priority.Medium, new int[]{
			UIUtils.getThemeResourceId(getActivity(), R.attr.ic_prio_2_checked),
			UIUtils.getThemeResourceId(getActivity(), R.attr.ic_prio_2)
		});
		map.put(Priority.Low, new int[]{
			UIUtils.getThemeResourceId(getActivity(), R.attr.ic_prio_1_checked),
			UIUtils.getThemeResourceId(getActivity(), R.attr.ic_prio_1)
		});
		map.put(Priority.Negative, new int[]{
			UIUtils.getThemeResourceId(getActivity(), R.attr.ic_prio_0_checked),
			UIUtils.getThemeResourceId(getActivity(), R.attr.ic_prio_0)
		});

		StateListDrawable buttonDrawable = new StateListDrawable();
		// A state list whose only state maps to null leaves the buttons with no radio circle, so
		// the tinted background is the whole visual.
		buttonDrawable.addState(new int[]{}, null);

		RadioButton radioButton = null;
		for (BoardListCriteria priorityMetadata : BoardDao.getPriorities(getActivity())) {
			// The row's title resource key must be the name of a Priority constant; Enum.valueOf
			// throws IllegalArgumentException for any other string.
			Priority priority = Priority.valueOf(priorityMetadata.getTitleResKey());
			StateListDrawable bgDrawable = new StateListDrawable();

			int bgColor = UIUtils.parseColor(priorityMetadata.getMetadata().getBgColor(), 0);
			int[] drawableRes = map.get(priority);
			Drawable drawableChecked = new TintableDrawable(getActivity().getResources(),
				BitmapFactory.decodeResource(getActivity().getResources(), drawableRes[0]), bgColor);
			// Checked state first: a StateListDrawable uses the first matching state, and the
			// empty state set matches everything.
			bgDrawable.addState(new int[]{android.R.attr.state_checked}, drawableChecked);
			Drawable drawable = new TintableDrawable(getActivity().getResources(),
				BitmapFactory.decodeResource(getActivity().getResources(), drawableRes[1]), bgColor);
			bgDrawable.addState(new int[]{}, drawable);

			switch (priority) {
				case Top:
					radioButton = mPriorityTop;
					break;
				case High:
					radioButton = mPriorityHigh;
					break;
				case Medium:
					radioButton = mPriorityMed;
					break;
				case Low:
					radioButton = mPriorityLow;
					break;
				case Negative:
					radioButton = mPriorityNegative;
					break;
			}
			// setBackground exists from API 16; older versions need the deprecated
			// setBackgroundDrawable.
			if (UIUtils.isJellyBean()) {
				radioButton.setBackground(bgDrawable);
			} else {
				//noinspection deprecation
				radioButton.setBackgroundDrawable(bgDrawable);
			}
			// One empty button drawable instance is shared by all five buttons.
			radioButton.setButtonDrawable(buttonDrawable);
		}
		Logger.d(TAG, "priorityTintDrawables (exit)");
	}

	@Override
	public void onPause() {
		Logger.d(TAG, "onPause");
		super.onPause();
	}

	@Override
	public void onStop() {
		Logger.d(TAG, "onStop");
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		Logger.d(TAG, "onDestroyView");
		// FABTOOLBAR REQUEST - START
		BusProvider.getInstance().unregister(this);
		// FABTOOLBAR REQUEST - END
		((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
			.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		Logger.d(TAG, "onDestroy");
		// The observer may already be gone, unregistered on state save or on save, hence the null
		// check.
		if (mContentObserver != null) {
			getActivity().getContentResolver().unregisterContentObserver(mContentObserver);
			mContentObserver = null;
		}
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		Logger.d(TAG, "onDetach");
		super.onDetach();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Logger.d(TAG, "onCreateOptionsMenu");
		// Kept so later code can toggle the done and delete items without rebuilding the menu.
		mMenu = menu;

		// Cleared first so this fragment's menu replaces any items already present.
		menu.clear();
		inflater.inflate(R.menu.task_edit, menu);
		// An unsaved task offers neither delete nor a shortcut.
		if (mTaskId == 0) {
			menu.removeItem(R.id.action_delete);
			menu.removeItem(R.id.action_create_shortcut);
		}
		// A menu rebuilt during a concurrent update keeps done and delete hidden; delete may have
		// been removed above, hence the null check.
		if (mUnderlineDataChangedByOtherThread) {
			menu.findItem(R.id.action_done).setVisible(false);
			MenuItem deleteItem = menu.findItem(R.id.action_delete);
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		Logger.d(TAG, "onCreateOptionsMenu (exiting)");
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		boolean checked = PrefsHelper.getSettings(getActivity())
			.getBoolean(getString(R.string.key_pref_autolink), true);
		menu.findItem(R.id.action_autolink).setChecked(checked);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_autolink:
				// The new state is the opposite of the item's current check, and is written to
				// preferences so other screens and onStart see it.
				boolean checked = !item.isChecked();
				mPrefs.edit().putBoolean(getString(R.string.key_pref_autolink), checked).apply();
				item.setChecked(checked);
				mTitle.setLinkify(checked);
				mNote.setLinkify(checked);
				// The current text is set again after the flag changes, so text already shown is
				// processed again under the new setting.
				mTitle.setText(mTitle.getText().toString());
				mNote.setText(mNote.getText().toString());
				break;
			case R.id.action_apply_template:
				// The picker's request code comes back to onClick(int, long) and onCancel, which
				// only accept R.id.action_apply_template.
				TaskTemplatePickerDialogFragment frag = TaskTemplatePickerDialogFragment.newInstance(
					R.id.action_apply_template, 0L);
				frag.setTargetFragment(this, 0);
				frag.show(getFragmentManager(), TaskTemplatePickerDialogFragment.TAG);
				break;
			case R.id.action_save_as_template:
				// The dialog lists only fields that currently have a value and returns positions
				// in that list; enumValues keeps the same order so positions map back to fields.
				final List<TaskTemplateFields> enumValues = new ArrayList<>(TaskTemplateManager.getTaskFieldsWithValue(
					mTask));
				List<String> strings = ResourceHelper.getStringsFromKeys(getActivity(), enumValues);
				SaveAsTemplateDialogFragment.newInstance(
					new SaveAsTemplateDialogFragment.OnDialogClickListener() {
						@Override
						public void saveAsTemplate(String templateName, Integer[] fields) {
							// Choosing no fields saves no template.
							if (fields.length > 0) {
								List<TaskTemplateFields> fieldList = new ArrayList<>(fields.length);
								for (Integer i : fields) {
									fieldList.add(enumValues.get(i));
								}
								TaskTemplateManager.saveAsTemplate(getActivity(),
									"com.dg.soda", mTask, templateName, fieldList);
							}
						}
					}, strings.toArray(new String[strings.size()])).show(getFragmentManager(), null);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.d(TAG, "onSaveInstanceState");
		// Unregistered before state is saved so no reload runs against the saved state; onResume
		// registers again because the field is now null.
		if (mContentObserver != null) {
			getActivity().getContentResolver().unregisterContentObserver(mContentObserver);
			mContentObserver = null;
		}

		// Both copies are stored, so onCreate can restore the edits and their baseline;
		// getSerializedEntity trims title and note first.
		outState.putString("KEY_SERIALIZED_TASK", getSerializedEntity());
		outState.putString("KEY_SERIALIZED_TASK_OLD", getSerializedEntityOld());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Fills mTask and mTaskOld for the current id. For a new task, mTask is built from the
	 * template arguments only when missing or forced. For a saved task, a forced or first load
	 * reads it from the store, otherwise the edited copy is kept and only its note list is
	 * refreshed. In both saved cases mTaskOld is re-read, so the baseline follows the store. The
	 * parent is attached last.
	 */
	private void loadData(long taskId) {
		Logger.d(TAG, "loadData");

		// new task
		if (taskId == 0) {
			// Template, board list, parent and parent type arguments are read with default 0 when
			// absent, so the new-parent paths, which pass none of the first three, reach the
			// template code with zeros.
			if (mTask == null || mIsForeLoadRequired) {
				mTask = TaskTemplateManager.createTaskFromTemplate(getActivity(), "com.dg.soda",
					getArguments().getLong(ARG_TEMPLATE_ID), getArguments().getLong(ARG_BOARD_LIST_ID),
					getArguments().getLong(ARG_PARENT_ID), getArguments().getInt(ARG_PARENT_TYPE));
				// A new random uuid gives the unsaved task an identity of its own.
				mTask.setUuid(UUID.randomUUID().toString());
				// Snapshot by Gson round trip, taken before the title and note arguments are
				// applied, so the copy does not share objects with mTask.
				mTaskOld = new Gson().fromJson(new Gson().toJson(mTask), Task.class);
				if (getArguments().containsKey(ARG_TASK_TITLE)) {
					mTask.setTitle(getArguments().getString(ARG_TASK_TITLE));
				}
				if (getArguments().containsKey(ARG_TASK_NOTE)) {
					mTask.setNote(getArguments().getString(ARG_TASK_NOTE));
				}
			}
		} else {
			if (mTask == null || mIsForeLoadRequired) {
				mTask = TaskManager.findById(getActivity(), "com.dg.soda", taskId, true, false);
			} else {
				// Additional notes are edited in another activity, so they are refreshed even when
				// the user's edits are kept.
				mTask.setNoteList(NoteManager.findByTaskId(getActivity(), mTask.getId(), false));
			}
			mTaskOld = TaskManager.findById(getActivity(), "com.dg.soda", taskId, true, false);
			// A missing task ends the activity; returning here skips clearing the force flag and
			// loading the parent, and reloadTask does not bind because mTask is null.
			if (mTask == null) {
				Toast.makeText(getActivity(), R.string.msg_task_not_found, Toast.LENGTH_LONG).show();
				getActivity().finish();
				return;
			}
		}

		mIsForeLoadRequired = false;

		loadParent();

		Logger.d(TAG, "loadData (exiting)");
	}

	/**
	 * Attaches the parent task to the transient parent field, or clears it when the parent id is 0
	 * or less.
	 */
	private void loadParent() {
		if (mTask.getParentId() > 0) {
			mTask.parent = TaskManager.findById(getActivity(), "com.dg.soda", mTask.getParentId(), false, false);
		} else {
			mTask.parent = null;
		}
	}

	/**
	 * Rebinds the whole screen from mTask. bindTimeZone also binds the start date, due date,
	 * repetition and reminders, which is why they are not listed here; bindFab comes last and sets
	 * the toolbar from the same visibility rules the field bindings use.
	 */
	private void bindData() {
		showHideControls();
		bindBreadcrumb();
		bindAdditionalNotes();
		bindHiddenHeader();
		bindTitle();
		bindNote();
		bindCompleted();
		bindStarred();
		bindType();
		bindTimeZone();
		bindPriority();
		bindStatus();
		bindAssignee();
		bindFolder();
		bindContext();
		bindTag();
		bindGoal();
		bindUrgent();
		bindImportant();
		bindEnergy();
		bindDuration();
		bindRetentionPolicy();
		bindFab();
	}

	/**
	 * The toolbar is hidden outright when the preference turns it off; otherwise each fab is shown
	 * only for a field that isAttributeVisible would hide, and the toolbar disappears when no fab
	 * is left.
	 */
	private void bindFab() {
		boolean showFab = mPrefs.getBoolean(getString(R.string.key_pref_task_show_fab), true);
		if (!showFab) {
			mFabToolbar.setVisibility(View.GONE);
			return;
		}
		// a fab is offered only for the fields that are currently hidden
		mFabRadioGroup.findViewById(R.id.fab_type).setVisibility(isAttributeVisible(R.id.fab_type) ? View.GONE : View.VISIBLE);
		mFabRadioGroup.findViewById(R.id.fab_timezone).setVisibility(isAttributeVisible(R.id.fab_timezone) ? View.GONE : View.VISIBLE);
		mFabRadioGroup.findViewById(R.id.fab_start_date).setVisibility(isAttributeVisible(R.id.fab_start_date) ? View.GONE : View.VISIBLE);
		mFabRadioGroup.findViewById(R.id.fab_due_date).setVisibility(isAttributeVisible(R.id.fab_due_date) ? View.GONE : View.VISIBLE);
		mFabRadioGroup.findViewById(R.id.fab_reminder).setVisibility(isAttributeVisible(R.id.fab_reminder) ? View.GONE : View.VISIBLE);
		mFabRadioGroup.findViewById(R.id.fab_priority).setVisibility(isAttributeVisible(R.id.fab_priority) ? View.GONE : View.VISIBLE);
		mFabRadioGroup.findViewById(R.id.fab_status).setVisibility(isAttributeVisible(R.id.fab_status) ? View.GONE : View.VISIBLE);
		mFabRadioGroup.findViewById(R.id.fab_assignee).setVisibility(isAttributeVisible(R.id.fab_assignee) ? View.GONE : View.VISIBLE);
		mFabRadioGroup.findViewById(R.id.fab_folder).setVisibility(isAttributeVisible(R.id.fab_folder) ? View.GONE : View.VISIBLE);
		mFabRadioGroup.findViewById(R.id.fab_context).setVisibility(isAttributeVisible(R.id.fab_context) ? View.GONE : View.VISIBLE);
		mFabRadioGroup.findViewById(R.id.fab_tag).setVisibility(isAttributeVisible(R.id.fab_tag) ? View.GONE : View.VISIBLE);
		mFabRadioGroup.findViewById(R.id.fab_goal).setVisibility(isAttributeVisible(R.id.fab_goal) ? View.GONE : View.VISIBLE);
		mFabRadioGroup.findViewById(R.id.fab_urgency).setVisibility(isAttributeVisible(R.id.fab_urgency) ? View.GONE : View.VISIBLE);
		mFabRadioGroup.findViewById(R.id.fab_importance).setVisibility(isAttributeVisible(R.id.fab_importance) ? View.GONE : View.VISIBLE);
		mFabRadioGroup.findViewById(R.id.fab_energy).setVisibility(isAttributeVisible(R.id.fab_energy) ? View.GONE : View.VISIBLE);
		mFabRadioGroup.findViewById(R.id.fab_duration).setVisibility(isAttributeVisible(R.id.fab_duration) ? View.GONE : View.VISIBLE);
		mFabRadioGroup.findViewById(R.id.fab_retention_policy).setVisibility(isAttributeVisible(R.id.fab_retention_policy) ? View.GONE : View.VISIBLE);
		mFabToolbar.setVisibility(isFabVisible() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Stops at the first visible child; a group with no visible child returns false.
	 */
	private boolean isFabVisible() {
		int childCount = mFabRadioGroup.getChildCount();
		boolean atLeastOneFabVisible = false;
		for (int i = 0; i < childCount; i++) {
			if (mFabRadioGroup.getChildAt(i).getVisibility() == View.VISIBLE) {
				atLeastOneFabVisible = true;
				break;
			}
		}
		return atLeastOneFabVisible;
	}

	/**
	 * Additional notes need a stored task id, so they are hidden for a new task; the
	 * quick-schedule buttons follow their preferences, with defaults parsed from string resources,
	 * where any text other than "true" reads as false.
	 */
	private void showHideControls() {
		if (mTaskId == 0) {
			mAdditionalNotesContainer.setVisibility(View.GONE);
		} else {
			mAdditionalNotesContainer.setVisibility(View.VISIBLE);
		}
		mBtnQuickScheduleStartDate.setVisibility(mPrefs.getBoolean(getString(R.string.key_pref_task_show_more_start_date),
			Boolean.valueOf(getString(R.string.pref_task_show_more_start_date_default))) ? View.VISIBLE : View.GONE);
		mBtnQuickScheduleStartTime.setVisibility(mPrefs.getBoolean(getString(R.string.key_pref_task_show_more_start_time),
			Boolean.valueOf(getString(R.string.pref_task_show_more_start_time_default))) ? View.VISIBLE : View.GONE);
		mBtnQuickScheduleDueDate.setVisibility(mPrefs.getBoolean(getString(R.string.key_pref_task_show_more_due_date),
			Boolean.valueOf(getString(R.string.pref_task_show_more_due_date_default))) ? View.VISIBLE : View.GONE);
		mBtnQuickScheduleDueTime.setVisibility(mPrefs.getBoolean(getString(R.string.key_pref_task_show_more_due_time),
			Boolean.valueOf(getString(R.string.pref_task_show_more_due_time_default))) ? View.VISIBLE : View.GONE);
		mBtnQuickRepetition.setVisibility(mPrefs.getBoolean(getString(R.string.key_pref_task_show_more_repetition),
			Boolean.valueOf(getString(R.string.pref_task_show_more_repetition_default))) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shows the parent chain above the title for a task with a parent. TaskManager.buildBreadcrumb
	 * writes HTML, Html.fromHtml turns its links into URLSpans, and each span is replaced by a
	 * ClickableSpan over the same range. A tap reads the task id from the link's _id query
	 * parameter and asks through confirm dialog 22 whether to open that parent in a new screen or
	 * switch to it.
	 */
	private void bindBreadcrumb() {
		if (mTask.getParentId() > 0) {
			StringBuilder breadcrumb = new StringBuilder();
			TaskManager.buildBreadcrumb(getActivity(), "com.dg.soda", breadcrumb, mTask.getParentId(), true);
			CharSequence sequence = Html.fromHtml(breadcrumb.toString());

			SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
			URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);

			for (final URLSpan span : urls) {
				int start = strBuilder.getSpanStart(span);
				int end = strBuilder.getSpanEnd(span);
				int flags = strBuilder.getSpanFlags(span);

				ClickableSpan clickable = new ClickableSpan() {
					public void onClick(View view) {
						// The id travels in the dialog's selection array, which
						// dialogPositiveClick and dialogNegativeClick read as selection[0].
						DialogFragment frag = ConfirmDialogFragment.newInstance(22, new long[]{
							Long.valueOf(Uri.parse(
								span.getURL()).getQueryParameter(TableColumn.TaskColumns._id.name()))
							}, null,
							getActivity().getString(R.string.msg_parent_task_view_mode),
							getActivity().getString(R.string.action_edit_mode),
							getActivity().getString(R.string.action_switch_to)
						);
						frag.setTargetFragment(TaskDetailFragment.this, 22);
						frag.show(getFragmentManager(), "TAG_CONFIRM_DIALOG");
					}
				};
				// The same start, end and flags keep the text styled as before; removing the
				// URLSpan stops the default link action from running as well.
				strBuilder.setSpan(clickable, start, end, flags);
				strBuilder.removeSpan(span);
			}

			mBreadcrumb.setText(strBuilder);
			mBreadcrumb.setLinksClickable(true);
			// A transparent highlight avoids a coloured flash on the tapped span.
			mBreadcrumb.setHighlightColor(Color.TRANSPARENT);
			// LinkMovementMethod is what delivers taps on a TextView to its ClickableSpans.
			mBreadcrumb.setMovementMethod(LinkMovementMethod.getInstance());
			mBreadcrumb.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the breadcrumb's space in the layout.
			mBreadcrumb.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The badge shows the number of additional notes and is hidden, with its text cleared, for a
	 * null or empty list.
	 */
	private void bindAdditionalNotes() {
		if (CollectionUtil.isNotEmpty(mTask.getNoteList())) {
			mAdditionalNotesBadgeCount.setText(Integer.toString(mTask.getNoteList().size()));
			mAdditionalNotesBadgeCount.setVisibility(View.VISIBLE);
		} else {
			mAdditionalNotesBadgeCount.setVisibility(View.GONE);
			mAdditionalNotesBadgeCount.setText(null);
		}
	}

	/**
	 * Bind data to the hidden header elements (that can be displayed by pulling the header down).
	 */
	private void bindHiddenHeader() {
		// completion date
		bindCompletionDate();
	}

	/**
	 * The change-completion buttons, and their icons, are enabled only when the task has a
	 * completion time above zero.
	 */
	private void bindCompletionDate() {
		mChangeCompletionDate.setEnabled(mTask.getCompleted() > 0);
		mChangeCompletionTime.setEnabled(mTask.getCompleted() > 0);
		if (mTask.getCompleted() > 0) {
			mChangeCompletionDate.setCompoundDrawablesWithIntrinsicBounds(
				UIUtils.resolveDrawableIconEnabled(getActivity(), R.attr.ic_calendar), null, null, null);
			mChangeCompletionTime.setCompoundDrawablesWithIntrinsicBounds(
				UIUtils.resolveDrawableIconEnabled(getActivity(), R.attr.ic_time)
				, null, null, null);
		} else {
			mChangeCompletionDate.setCompoundDrawablesWithIntrinsicBounds(
				UIUtils.resolveDrawableIconDisabled(getActivity(), R.attr.ic_calendar)
				, null, null, null);
			mChangeCompletionTime.setCompoundDrawablesWithIntrinsicBounds(
				UIUtils.resolveDrawableIconDisabled(getActivity(), R.attr.ic_time)
				, null, null, null);
		}
		// The created, modified and completion stamps use the short date format from preferences;
		// DateFormat.format with a long formats in the device's default time zone.
		String dateFormat = PrefsHelper.getSettings(getActivity())
			.getString(getString(R.string.key_pref_short_date_format), getString(R.string.pref_short_date_format_default));

		// created date
		if (mTask.getCreated() > 0) {
			mCreatedDate.setText(DateFormat.format(dateFormat, mTask.getCreated()));
			mCreatedTime.setText(DateHelper.formatTime(getActivity(), mTask.getCreated()));
		} else {
			mCreatedDate.setText(null);
			mCreatedTime.setText(null);
		}

		// modified date
		if (mTask.getModified() > 0 && mTask.getModified() != mTask.getCreated()) {
			mModifiedDate.setText(DateFormat.format(dateFormat, mTask.getModified()));
			mModifiedTime.setText(DateHelper.formatTime(getActivity(), mTask.getModified()));
		} else {
			mModifiedDate.setText(null);
			mModifiedTime.setText(null);
		}

		// completion date
		if (mTask.getCompleted() > 0) {
			mCompletionDate.setText(DateFormat.format(dateFormat, mTask.getCompleted()));
			mCompletionTime.setText(DateHelper.formatTime(getActivity(), mTask.getCompleted()));
		} else {
			mCompletionDate.setText(null);
			mCompletionTime.setText(null);
		}
	}

	/**
	 * Bind data to the title element.
	 */
	private void bindTitle() {
		mTitle.setText(mTask.getTitle());
		mTitle.setHint(getActivity().getString(R.string.title));
	}

	/**
	 * Bind data to the notes element.
	 */
	private void bindNote() {
		mNote.setText(mTask.getNote());
		mNote.setHint(getActivity().getString(R.string.note));
	}

	/**
	 * Bind data to the completed element.
	 */
	private void bindCompleted() {
		mCompleted.setChecked(mTask.getCompleted() > 0);
	}

	/**
	 * Bind data to the starred element.
	 */
	private void bindStarred() {
		mStarred.setChecked(mTask.isStarred());
	}

	/**
	 * Bind data to the type element.
	 */
	private void bindType() {
		// The container is found through the activity, so the layout must be attached to it; the
		// same visibility rule is used by bindFab, inverted.
		getActivity().findViewById(R.id.container_type).setVisibility(isAttributeVisible(R.id.fab_type) ? View.VISIBLE : View.GONE);

		List<TaskType> filteredTaskType = getFilteredTaskType();

		List<Map<String, String>> data = new ArrayList<>(filteredTaskType.size());

		for (TaskType taskType : filteredTaskType) {
			Map<String, String> item = new HashMap<>(1);
			// Each spinner row stores its icon as the theme resource id in string form, alongside
			// a label looked up by the type's name as a string resource.
			item.put("icon", Integer.toString(UIUtils.getThemeResourceId(getActivity(), UIUtils.getResId(getActivity(), taskType.getIconResKey(), "attr"))));
			item.put("label", getResources().getString(UIUtils.getResId(getActivity(), taskType.name(), "string")));
			data.add(item);
		}

		ResourceAdapter adapter = new ResourceAdapter(getActivity()
			, data
			, R.layout.icon_label_spinner
			, new String[]{"icon", "label"}
			, new int[]{R.id.icon, R.id.label}
			, 1);
		mType.setAdapter(adapter);
		// Position in the filtered list, which the selection listener maps back through
		// getFilteredTaskType; a type missing from that list yields -1 from indexOf.
		mType.setSelection(filteredTaskType.indexOf(TaskType.getTaskType(mTask.getType())));
	}

	/**
	 * A task with children, or one being created as a parent, can only be a Project or Checklist;
	 * otherwise every type but ChecklistItem is offered. The spinner listener rebuilds this list
	 * to map a position to a type, so both calls must produce the same order.
	 */
	private List<TaskType> getFilteredTaskType() {
		List<TaskType> filteredTaskType;
		if (TaskManager.hasAnyChildren(getActivity(), "com.dg.soda", mTaskId)
			|| mReceivedNewParentReqId > 0 || mChildrenIds != null) {
			filteredTaskType = new ArrayList<>(2);
			filteredTaskType.add(TaskType.Project);
			filteredTaskType.add(TaskType.Checklist);
		} else {
			filteredTaskType = new ArrayList<>(Arrays.asList(TaskType.values()));
			filteredTaskType.remove(TaskType.ChecklistItem);
		}
		return filteredTaskType;
	}

	/**
	 * Bind data to the status element.
	 */
	private void bindStatus() {
		getActivity().findViewById(R.id.container_status).setVisibility(isAttributeVisible(R.id.fab_status) ? View.VISIBLE : View.GONE);
		// A status id whose row no longer exists is reset to 0 and bound again; the second call
		// takes the empty branch, so the recursion stops after one step.
		if (mTask.getStatus() > 0) {
			Status status = StatusDao.findById(getActivity(), Status.class,
				"com.dg.soda", mTask.getStatus());
			if (status != null) {
				mStatus.setText(status.getTitle());
				mBtnDeleteStatus.setVisibility(View.VISIBLE);
			} else {
				mTask.setStatus(0);
				bindStatus();
			}
		} else {
			mStatus.setText(null);
			mBtnDeleteStatus.setVisibility(View.GONE);
		}
	}

	/**
	 * Bind data to the duration element.
	 */
	private void bindDuration() {
		getActivity().findViewById(R.id.container_duration).setVisibility(isAttributeVisible(R.id.fab_duration) ? View.VISIBLE : View.GONE);
		// The bean wraps the stored duration in minutes (onDurationSet stores toMinutes), and is
		// kept for the duration dialog.
		mDurationBean = new DurationBean(mTask.getDuration());

		if (mTask.getDuration() == 0) {
			mDuration.setText(null);
			mBtnDeleteDuration.setVisibility(View.GONE);
		} else {
			mDuration.setText(DurationFormatter.format(getActivity(), mDurationBean, 2));
			mBtnDeleteDuration.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Bind data to the priority element.
	 */
	private void bindPriority() {
		getActivity().findViewById(R.id.container_priority).setVisibility(isAttributeVisible(R.id.fab_priority) ? View.VISIBLE : View.GONE);
		// Stored values 3 to -1 map to Top through Negative; any other value leaves no button
		// checked. The listener registered in registerListeners writes the matching Priority value
		// back when a check changes.
		switch (mTask.getPriority()) {
			case 3:
				mPriority.check(R.id.priorityTop);
				break;
			case 2:
				mPriority.check(R.id.priorityHigh);
				break;
			case 1:
				mPriority.check(R.id.priorityMed);
				break;
			case 0:
				mPriority.check(R.id.priorityLow);
				break;
			case -1:
				mPriority.check(R.id.priorityNegative);
				break;
			default:
				mPriority.clearCheck();
				break;
		}
	}

	/**
	 * Bind data to the urgency element.
	 */
	private void bindUrgent() {
		getActivity().findViewById(R.id.container_urgency).setVisibility(isAttributeVisible(R.id.fab_urgency) ? View.VISIBLE : View.GONE);
		// The label shows the stored value even when it exceeds the slider's maximum from
		// preferences.
		mUrgency.setProgress(mTask.getUrgency());
		mUrgencyValue.setText(Integer.toString(mTask.getUrgency()));
	}

	/**
	 * Bind data to the important element.
	 */
	private void bindImportant() {
		getActivity().findViewById(R.id.container_importance).setVisibility(isAttributeVisible(R.id.fab_importance) ? View.VISIBLE : View.GONE);
		mImportance.setProgress(mTask.getImportance());
		mImportanceValue.setText(Integer.toString(mTask.getImportance()));
	}

	/**
	 * Bind data to the energy element.
	 */
	private void bindEnergy() {
		getActivity().findViewById(R.id.container_energy).setVisibility(isAttributeVisible(R.id.fab_energy) ? View.VISIBLE : View.GONE);
		mEnergy.setProgress(mTask.getEnergy());
		mEnergyValue.setText(Integer.toString(mTask.getEnergy()));
	}

	/**
	 * Bind data to the time zone element.
	 */
	private void bindTimeZone() {
		getActivity().findViewById(R.id.container_timezone).setVisibility(isAttributeVisible(R.id.fab_timezone) ? View.VISIBLE : View.GONE);

		// Builds a label such as the zone's long name followed, in grey, by its GMT offset, a DST
		// symbol when the zone uses daylight time, and the country when TimeZoneData knows it. The
		// offset is taken at the later of the due and start dates, so the label matches the task's
		// own moment rather than today.
		if (StringUtils.isNotEmpty(mTask.getTimeZone())) {
			Time startsAt = new Time(mTask.getTimeZone());
			long dueDate = CalendarHelper.getNowNoSecIfNotSet(Math.max(mTask.getDueDate(), mTask.getStartDate()), mTask.getTimeZone()).getTimeInMillis();
			startsAt.set(dueDate);
			startsAt.normalize(false);
			// Time.gmtoff is in seconds; dividing its absolute value by 60 gives minutes, from
			// which the minute part is appended after the hours.
			DurationBean offset = new DurationBean((int) Math.abs(startsAt.gmtoff) / 60);
			// Hours come from integer division, which truncates toward zero: gmtoff -12600 gives
			// -12600/60/60 = -3, and the minus sign comes from the number itself.
			int gmtoffHours = (int) startsAt.gmtoff / 60 / 60;

			// isDst above zero picks the daylight name of the zone.
			StringBuilder sb = new StringBuilder(TimeZone.getTimeZone(mTask.getTimeZone()).getDisplayName(startsAt.isDst > 0, TimeZone.LONG));
			sb.append(" <font color=\"#858585\">GMT");
			// A plus sign is written only for non-negative offsets; negative hours already print
			// their sign.
			sb.append(startsAt.gmtoff >= 0 ? "+" : "");
			sb.append(gmtoffHours);
			if (offset.minutes > 0) {
				sb.append(":");
				sb.append(offset.minutes);
			}

			if (TimeZone.getTimeZone(mTask.getTimeZone()).useDaylightTime()) {
				sb.append(" ");
				sb.append(TimeZonePickerUtils.getDstSymbol());
			}

			int idx = mTimeZoneData.findIndexByTimeZoneIdSlow(mTask.getTimeZone());
			if (idx >= 0) {
				sb.append(" (");
				sb.append(mTimeZoneData.get(idx).mCountry);
				sb.append(")");
			}

			sb.append("</font>");
			mTimeZone.setText(Html.fromHtml(sb.toString()));

			mBtnDeleteTimeZone.setVisibility(View.VISIBLE);
		} else {
			mTimeZone.setText("");
			mBtnDeleteTimeZone.setVisibility(View.GONE);
		}

		// Dates, times and reminders are shown in the task's zone, so they are rebound whenever
		// the zone changes.
		bindStartDate();
		bindDueDate();
		bindReminders();
	}

	/**
	 * Bind data to the start date element.
	 */
	private void bindStartDate() {
		// Warns with a toast when the start date falls after the due date.
		checkDateConsistency();
		getActivity().findViewById(R.id.container_start_date).setVisibility(isAttributeVisible(R.id.fab_start_date) ? View.VISIBLE : View.GONE);
		if (mTask.getStartDate() > 0) {
			mStartDate.setText(getFormattedDate(mTask.getStartDate(), mTask.getTimeZone()));
			mBtnDeleteStartDate.setVisibility(View.VISIBLE);
		} else {
			mStartDate.setText(null);
			mBtnDeleteStartDate.setVisibility(View.GONE);
		}

		bindStartDateMod();
		bindStartTime();
	}

	/**
	 * Marks a floating start date with an icon.
	 */
	private void bindStartDateMod() {
		// A floating start date gets a small icon, 10 dp square and tinted from the theme, drawn
		// at the end of the date text.
		if (mTask.getStartDateMod() == DateModifier.Floating.value()) {
			int widthAndHeightInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				10, getActivity().getResources().getDisplayMetrics());
			Drawable drawable = UIUtils
				.getSizedIcon(getActivity(),
					R.drawable.floating
					, widthAndHeightInDp
					, widthAndHeightInDp
					, getActivity().getResources().getColor(UIUtils.getThemeResourceId(getActivity(), R.attr.ic_floating))
				);
			mStartDate.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
		} else {
			mStartDate.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
	}

	/**
	 * Bind data to the start time element.
	 */
	private void bindStartTime() {
		// The time is shown only when the task flags it as set; a date with no time shows an empty
		// time field.
		if (mTask.isStartTimeSet()) {
			mStartTime.setText(
				DateHelper.formatTimeOrEmpty(
					getActivity(),
					mTask.getStartDate(),
					mTask.getTimeZone(),
					DateHelper.getTimeFormatPattern(getActivity()
					)
				)
			);
			mBtnDeleteStartTime.setVisibility(View.VISIBLE);
		} else {
			mStartTime.setText(null);
			mBtnDeleteStartTime.setVisibility(View.GONE);
		}
	}

	/**
	 * Bind data to the due date/time element.
	 */
	private void bindDueDate() {
		checkDateConsistency();
		getActivity().findViewById(R.id.container_due_date).setVisibility(isAttributeVisible(R.id.fab_due_date) ? View.VISIBLE : View.GONE);
		if (mTask.getDueDate() > 0) {
			mDueDate.setText(getFormattedDate(mTask.getDueDate(), mTask.getTimeZone()));
			mBtnDeleteDueDate.setVisibility(View.VISIBLE);
		} else {
			mDueDate.setText(null);
			mBtnDeleteDueDate.setVisibility(View.GONE);
		}

		bindDueDateMod();
		bindDueTime();
		// The repetition is rebound with the due date, since setting or clearing a due date can
		// change how it reads.
		bindRepetition();
	}

	/**
	 * Marks a floating due date with an icon.
	 */
	private void bindDueDateMod() {
		if (mTask.getDueDateMod() == DateModifier.Floating.value()) {
			int widthAndHeightInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				10, getActivity().getResources().getDisplayMetrics());
			Drawable drawable = UIUtils
				.getSizedIcon(getActivity(),
					R.drawable.floating
					, widthAndHeightInDp
					, widthAndHeightInDp
					, getActivity().getResources().getColor(UIUtils.getThemeResourceId(getActivity(), R.attr.ic_floating))
				);
			mDueDate.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
		} else {
			mDueDate.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
	}

	/**
	 * Bind data to the due datetime element.
	 */
	private void bindDueTime() {
		if (mTask.isDueTimeSet()) {
			mDueTime.setText(
				DateHelper.formatTimeOrEmpty(
					getActivity(),
					mTask.getDueDate(),
					mTask.getTimeZone(),
					DateHelper.getTimeFormatPattern(getActivity()
					)
				)
			);
			mBtnDeleteDueTime.setVisibility(View.VISIBLE);
		} else {
			mDueTime.setText(null);
			mBtnDeleteDueTime.setVisibility(View.GONE);
		}
	}

	/**
	 * Bind data to the repeat pattern element.
	 */
	private void bindRepetition() {
		if (StringUtils.isNotEmpty(mTask.getRepeatPattern())) {
			mRepetition.setText(RecurrenceHelper.formatRecurrence(getActivity(), mTask));
			mBtnDeleteRepetition.setVisibility(View.VISIBLE);
		} else {
			mRepetition.setText(null);
			mBtnDeleteRepetition.setVisibility(View.GONE);
		}
	}

	/**
	 * Bind data to the reminders element.
	 */
	private void bindReminders() {
		// Rows are rebuilt from scratch; reminders marked Deleted stay in the list for save but
		// get no row.
		getActivity().findViewById(R.id.reminders_container).setVisibility(isAttributeVisible(R.id.fab_reminder) ? View.VISIBLE : View.GONE);
		mReminderListContainer.removeAllViews();
		for (final Reminder reminder : mTask.getReminderList()) {
			if (reminder.getState() == WeakEntityEnum.EntityState.Deleted) {
				continue;
			}
			bindReminder(reminder);
		}
	}

	/**
	 * Binds one reminder row, reusing the row tagged with the reminder's uuid or inflating and
	 * appending a new one. The row opens the reminder dialog with the reminder's current list
	 * index as request code, which onReminderSet uses to replace that element. Its delete button
	 * removes a reminder not yet saved and marks a stored one Deleted so save can remove it.
	 */
	private void bindReminder(final Reminder reminder) {
		LinearLayout reminderContainer = (LinearLayout) mReminderListContainer.findViewWithTag(reminder.getUuid());
		if (reminderContainer == null) {
			reminderContainer = (LinearLayout) mInflater.inflate(R.layout.merge_task_detail_reminder_row, mReminderListContainer, false);
			reminderContainer.setTag(reminder.getUuid());
			mReminderListContainer.addView(reminderContainer);
		}
		reminderContainer.findViewById(R.id.reminderContainer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ReminderDialogFragment frag = ReminderDialogFragment.newInstance(
					getResources().getString(R.string.reminder), reminder, mTask.getTimeZone());
				// indexOf is taken at click time, so the index stays right even if earlier
				// reminders were removed since binding.
				frag.setTargetFragment(TaskDetailFragment.this, mTask.getReminderList().indexOf(reminder));
				frag.show(getFragmentManager(), TAG + "-" + ReminderDialogFragment.TAG);
			}
		});
		reminderContainer.findViewById(R.id.btnDeleteReminder).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (reminder.getState() == WeakEntityEnum.EntityState.New) {
					mTask.getReminderList().remove(reminder);
				} else {
					reminder.setState(WeakEntityEnum.EntityState.Deleted);
				}
				// Runs before the row is removed: setRemindersAlarmTime rebinds the reminder,
				// which finds and reuses the existing row; in the opposite order it would inflate
				// and add a fresh row.
				setRemindersAlarmTime(reminder);
				mReminderListContainer.removeView(mReminderListContainer.findViewWithTag(reminder.getUuid()));
			}
		});
		ReminderFormatter.format(getActivity(), reminder,
			(ViewGroup) reminderContainer.findViewById(R.id.reminderFlow),
			(TextView) reminderContainer.findViewById(R.id.reminderPreference),
			(ImageView) reminderContainer.findViewById(R.id.reminderStatus),
			(TextView) reminderContainer.findViewById(R.id.reminderBasedOn),
			mTask.getTimeZone()
		);
	}

	/**
	 * Bind data to the assignee element.
	 */
	private void bindAssignee() {
		getActivity().findViewById(R.id.container_assignee).setVisibility(isAttributeVisible(R.id.fab_assignee) ? View.VISIBLE : View.GONE);
		// The text is the joined titles of the remaining assignees; the delete button shows only
		// when that text is not empty.
		mAssignee.setText(renderWeakEntityList(mTask.getAssigneeList()));
		if (StringUtils.isEmpty(mAssignee.getText())) {
			mBtnDeleteAssignee.setVisibility(View.GONE);
		} else {
			mBtnDeleteAssignee.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Bind data to the folder element.
	 */
	private void bindFolder() {
		getActivity().findViewById(R.id.container_folder).setVisibility(isAttributeVisible(R.id.fab_folder) ? View.VISIBLE : View.GONE);
		mFolder.setText(renderWeakEntityList(mTask.getFolderList()));
		if (StringUtils.isEmpty(mFolder.getText())) {
			mBtnDeleteFolder.setVisibility(View.GONE);
		} else {
			mBtnDeleteFolder.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Bind data to the context element.
	 */
	private void bindContext() {
		getActivity().findViewById(R.id.container_context).setVisibility(isAttributeVisible(R.id.fab_context) ? View.VISIBLE : View.GONE);
		mContext.setText(renderWeakEntityList(mTask.getContextList()));
		if (StringUtils.isEmpty(mContext.getText())) {
			mBtnDeleteContext.setVisibility(View.GONE);
		} else {
			mBtnDeleteContext.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Bind data to the tag element.
	 */
	private void bindTag() {
		getActivity().findViewById(R.id.container_tag).setVisibility(isAttributeVisible(R.id.fab_tag) ? View.VISIBLE : View.GONE);
		mTag.setText(renderWeakEntityList(mTask.getTagList()));
		if (StringUtils.isEmpty(mTag.getText())) {
			mBtnDeleteTag.setVisibility(View.GONE);
		} else {
			mBtnDeleteTag.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Bind data to the goal element.
	 */
	private void bindGoal() {
		getActivity().findViewById(R.id.container_goal).setVisibility(isAttributeVisible(R.id.fab_goal) ? View.VISIBLE : View.GONE);
		mGoal.setText(renderWeakEntityList(mTask.getGoalList()));
		if (StringUtils.isEmpty(mGoal.getText())) {
			mBtnDeleteGoal.setVisibility(View.GONE);
		} else {
			mBtnDeleteGoal.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Bind data to the retention policy element.
	 */
	private void bindRetentionPolicy() {
		getActivity().findViewById(R.id.container_retention_policy).setVisibility(isAttributeVisible(R.id.fab_retention_policy) ? View.VISIBLE : View.GONE);
		mRetentionPolicy.setText(RetentionPolicyFormatter.format(getActivity(), mTask.getRetentionPolicy()));
	}

	/**
	 * Joins the stored titles of the non-deleted entities; entities no longer stored are dropped from the list.
	 */
	private String renderWeakEntityList(List<? extends WeakEntity> weakEntityList) {
		// A single pass over the list removes, through the iterator, entities whose id no longer
		// resolves in the store; each remaining entity costs one WeakEntityManager lookup, and its
		// stored title is used rather than the in-memory one.
		StringBuilder sb = new StringBuilder();
		for (Iterator<? extends WeakEntity> it = weakEntityList.iterator(); it.hasNext(); ) {
			WeakEntity weak = it.next();
			if (weak.getState() == WeakEntityEnum.EntityState.Deleted) {
				continue;
			}
			WeakEntity persistent = WeakEntityManager.findById(getActivity(), weak.getClass(), "com.dg.soda", weak.getId());
			if (persistent == null) {
				it.remove();
				continue;
			}
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(persistent.getTitle());
		}
		return sb.toString();
	}

	/**
	 * Registers non-data listeners to all the inputs.
	 */
	private void registerListeners() {
		// Scroll gestures drive the fab toolbar only when the fab preference is on.
		if (mPrefs.getBoolean(getString(R.string.key_pref_task_show_fab), true)) {
			final GestureDetector motionDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
					if (mGestureScrollY == -1) {
						mGestureScrollY = e2.getY();
						return false;
					}

					// The finger moving up by more than THRESHOLD pixels since the last event
					// hides the toolbar; moving down by more shows it again if any fab is visible.
					// For example, 300 then 290 hides, since 300 > 290 + 5.
					if (mGestureScrollY > e2.getY() + THRESHOLD) { // hide
						if (mFabToolbar.getVisibility() == View.VISIBLE && !mAnimatingFabToolbar) {
							mFabToolbar.startAnimation(mFabToolbarSlideOutAnimation);
						}
					} else if (mGestureScrollY < e2.getY() - THRESHOLD) { // show
						if (mFabToolbar.getVisibility() == View.GONE && !mAnimatingFabToolbar && isFabVisible()) {
							mFabToolbar.startAnimation(mFabToolbarSlideInAnimation);
						}
					}
					mGestureScrollY = e2.getY();
					return false;
				}
			});

			mScrollView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// Child 1 visible means the toolbar is expanded; a touch on the content
					// collapses it, at most once per 700 ms, instead of feeding the gesture
					// detector.
					if (mFabToolbar.getChildAt(1).getVisibility() == View.VISIBLE) { // open
						if (System.currentTimeMillis() - mPrevAnimationTime > 700L) {
							mPrevAnimationTime = System.currentTimeMillis();
							mFabToolbar.hide();
						}
					} else {
						motionDetector.onTouchEvent(event);
					}

					int action = event.getActionMasked();

					switch (action) {
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							// Finger up or cancel marks the next scroll as the start of a new
							// gesture.
							mGestureScrollY = -1;
							break;
					}

					// Returning false lets the scroll view handle the touch as usual.
					return false;
				}
			});
		}

		// discard automatically inserted return (Enter key) in title
		mTitle.setOnEditorActionListener(new DoneOnEditorActionListener());
		DoneOnEditorActionListener.setFilterCR(mTitle);
		// Removing the previous watcher keeps a repeated onStart from adding a second one that
		// writes the same text twice.
		mTitle.removeTextChangedListener(mTitleWatcher);
		mTitleWatcher = new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				mTask.setTitle(s.toString());
			}
		};
		mTitle.addTextChangedListener(mTitleWatcher);
		mNote.removeTextChangedListener(mNoteWatcher);
		mNoteWatcher = new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				mTask.setNote(s.toString());
			}
		};
		mNote.addTextChangedListener(mNoteWatcher);
		mCompleted.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking a task that was not completed in the baseline stamps the current time;
				// checking one that was completed restores its original completion time, and
				// unchecking stores 0. bindCompleted's setChecked also reaches this listener when
				// it changes the state.
				if (isChecked) {
					if (mTaskOld.getCompleted() == 0) {
						mTask.setCompleted(System.currentTimeMillis());
						boolean confirmCompletionFromTaskOnCascade = PrefsHelper.getSettings(getActivity())
							.getBoolean(getString(R.string.key_pref_confirm_completion_from_task_on_cascade),
								Boolean.valueOf(getString(R.string.pref_confirm_completion_from_task_on_cascade_default)));
						// For a saved task with active children, and the confirm preference on,
						// dialog 24 asks first; a negative answer or cancel unchecks the box,
						// which runs this listener again and stores 0.
						if (mTask.getId() > 0 && confirmCompletionFromTaskOnCascade
							&& TaskManager.hasActiveChildren(getActivity(), "com.dg.soda", mTask.getId())) {
							DialogFragment frag = ConfirmDialogFragment.newInstance(24, null,
								null,
								getString(R.string.msg_confirm_complete_on_cascade),
								getString(R.string.complete),
								getString(R.string.action_cancel_operation));
							frag.setTargetFragment(TaskDetailFragment.this, 24);
							frag.show(getFragmentManager(), "TAG_CONFIRM_DIALOG");
						}
					} else {
						mTask.setCompleted(mTaskOld.getCompleted());
					}
				} else {
					mTask.setCompleted(0);
				}
				bindHiddenHeader();
			}
		});
		mStarred.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mTask.setStarred(isChecked);
			}
		});
		mType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the same filtered list bindType built the adapter from.
				TaskType taskType = getFilteredTaskType().get(position);
				mTask.setType(taskType.value());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		mPriority.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
					case R.id.priorityTop:
						mTask.setPriority(Priority.Top.value());
						break;
					case R.id.priorityHigh:
						mTask.setPriority(Priority.High.value());
						break;
					case R.id.priorityMed:
						mTask.setPriority(Priority.Medium.value());
						break;
					case R.id.priorityLow:
						mTask.setPriority(Priority.Low.value());
						break;
					case R.id.priorityNegative:
						mTask.setPriority(Priority.Negative.value());
						break;
				}
			}
		});
		mUrgency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The label follows the finger, but the task value is stored only when tracking
				// stops.
				mUrgencyValue.setText(Integer.toString(progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				mTask.setUrgency(seekBar.getProgress());
				bindUrgent();
			}
		});
		mImportance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				mImportanceValue.setText(Integer.toString(progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				mTask.setImportance(seekBar.getProgress());
				bindImportant();
			}
		});
		mEnergy.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				mEnergyValue.setText(Integer.toString(progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				mTask.setEnergy(seekBar.getProgress());
				bindEnergy();
			}
		});

		mBreadcrumbBtn.setOnClickListener(this);
		mAdditionalNotesBtn.setOnClickListener(this);
		mChangeCompletionDate.setOnClickListener(this);
		mChangeCompletionTime.setOnClickListener(this);
		mTimeZone.setOnClickListener(this);
		mBtnDeleteTimeZone.setOnClickListener(this);
		mStartDate.setOnClickListener(this);
		mStartDate.setOnLongClickListener(this);
		mStartTime.setOnClickListener(this);
		mDueDate.setOnClickListener(this);
		mDueDate.setOnLongClickListener(this);
		mDueTime.setOnClickListener(this);
		mBtnQuickScheduleStartDate.setOnClickListener(this);
		mBtnQuickScheduleStartTime.setOnClickListener(this);
		mBtnDeleteStartDate.setOnClickListener(this);
		mBtnDeleteStartTime.setOnClickListener(this);
		mBtnQuickScheduleDueDate.setOnClickListener(this);
		mBtnQuickScheduleDueTime.setOnClickListener(this);
		mBtnDeleteDueDate.setOnClickListener(this);
		mBtnDeleteDueTime.setOnClickListener(this);
		mRepetition.setOnClickListener(this);
		mBtnQuickRepetition.setOnClickListener(this);
		mBtnDeleteRepetition.setOnClickListener(this);
		mAddReminder.setOnClickListener(this);
		mStatus.setOnClickListener(this);
		mBtnDeleteStatus.setOnClickListener(this);
		mAssignee.setOnClickListener(this);
		mBtnDeleteAssignee.setOnClickListener(this);
		mFolder.setOnClickListener(this);
		mBtnDeleteFolder.setOnClickListener(this);
		mContext.setOnClickListener(this);
		mBtnDeleteContext.setOnClickListener(this);
		mTag.setOnClickListener(this);
		mBtnDeleteTag.setOnClickListener(this);
		mGoal.setOnClickListener(this);
		mBtnDeleteGoal.setOnClickListener(this);
		mDuration.setOnClickListener(this);
		mBtnDeleteDuration.setOnClickListener(this);
		mRetentionPolicy.setOnClickListener(this);

		// FABTOOLBAR REQUEST - START
		mFabRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				mFabToolbar.hide();
				mFabToolbarIds.put(checkedId, true);
				bindData();
				requestFocus(checkedId);
			}
		});
		// FABTOOLBAR REQUEST - END
	}

	/**
	 * Maps a fab id to its field's view; an id not in the switch throws IllegalStateException.
	 * Depending on preferences, the parent is asked to bring the view into focus, which scrolls to
	 * it, and the view is clicked, which for most fields opens its picker through onClick.
	 */
	private void requestFocus(int id) {
		int resId;
		switch (id) {
			case R.id.fab_type:
				resId = R.id.type;
				break;
			case R.id.fab_start_date:
				resId = R.id.start_date;
				break;
			case R.id.fab_due_date:
				resId = R.id.due_date;
				break;
			case R.id.fab_reminder:
				resId = R.id.btnAddReminder;
				break;
			case R.id.fab_priority:
				resId = R.id.priority;
				break;
			case R.id.fab_assignee:
				resId = R.id.assignee;
				break;
			case R.id.fab_folder:
				resId = R.id.folder;
				break;
			case R.id.fab_context:
				resId = R.id.context;
				break;
			case R.id.fab_tag:
				resId = R.id.tag;
				break;
			case R.id.fab_goal:
				resId = R.id.goal;
				break;
			case R.id.fab_urgency:
				resId = R.id.urgency;
				break;
			case R.id.fab_importance:
				resId = R.id.importance;
				break;
			case R.id.fab_energy:
				resId = R.id.energy;
				break;
			case R.id.fab_status:
				resId = R.id.status;
				break;
			case R.id.fab_timezone:
				resId = R.id.timezone;
				break;
			case R.id.fab_duration:
				resId = R.id.duration;
				break;
			case R.id.fab_retention_policy:
				resId = R.id.retentionPolicy;
				break;
			default:
				throw new IllegalStateException();
		}
		View view = getActivity().findViewById(resId);
		if (mPrefs.getBoolean(getString(R.string.key_pref_task_scroll_to_field), true)) {
			view.getParent().requestChildFocus(view, view);
		}
		if (mPrefs.getBoolean(getString(R.string.key_pref_task_show_dialog), true)) {
			view.performClick();
		}
	}

	/**
	 * With a task zone the date is formatted through a Calendar in that zone; without one,
	 * DateFormat uses the device's default zone.
	 */
	private CharSequence getFormattedDate(long date, String timeZone) {
		String dateFormat = mPrefs.getString(getString(R.string.key_pref_date_format_task_detail),
			getString(R.string.pref_date_format_task_detail_default));
		if (StringUtils.isNotEmpty(timeZone)) {
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
			cal.setTimeInMillis(date);
			return DateFormat.format(dateFormat, cal);
		} else {
			return DateFormat.format(dateFormat, date);
		}
	}

	/**
	 * Handle clicks for the current view.
	 */
	@Override
	public void onClick(View v) {
		// Taps on anything but title or note first hide the keyboard of whichever of the two has
		// focus.
		int viewId = v.getId();
		if (viewId != R.id.title && viewId != R.id.note) {
			if (mTitle.isFocused() || mNote.isFocused()) {
				if (mTitle.isFocused()) {
					DoneOnEditorActionListener.hideKeyboard(mTitle);
				} else if (mNote.isFocused()) {
					DoneOnEditorActionListener.hideKeyboard(mNote);
				}
			}
		}
		switch (viewId) {
			case R.id.additional_notes_btn: {
				Intent intent = new Intent(getActivity(), NoteActivity.class);
				intent.putExtra(TableColumn.TaskColumns._id.name(), mTask.getId());
				startActivity(intent);
				break;
			}
			case R.id.breadcrumb_btn: {
				ParentPickerDialogFragment frag = ParentPickerDialogFragment.newInstance(getString(R.string.parent_picker), mTask);
				frag.setTargetFragment(this, 23);
				frag.show(getFragmentManager(), TAG + "-" + ParentPickerDialogFragment.TAG);
				break;
			}
			// Request codes for the date pickers are 6 for start, 8 for due and 18 for completion;
			// the time pickers use 7, 9 and 19. They come back to onDateSet and onTimeSet(int,
			// int, int).
			case R.id.due_date: {
				DateHelper.showDatePicker(this, mTask.getDueDate(), mTask.getTimeZone(), 8, TAG);
				break;
			}
			case R.id.start_date: {
				DateHelper.showDatePicker(this, mTask.getStartDate(), mTask.getTimeZone(), 6, TAG);
				break;
			}
			case R.id.start_time: {
				DateHelper.showTimePicker(this,
					CalendarHelper.setRoundOffHourIfTimeNotSet(mTask.getStartDate(), mTask.isStartTimeSet(), mTask.getTimeZone()),
					mTask.getTimeZone(), 7, TAG);
				break;
			}
			case R.id.due_time: {
				DateHelper.showTimePicker(this,
					CalendarHelper.setRoundOffHourIfTimeNotSet(mTask.getDueDate(), mTask.isDueTimeSet(), mTask.getTimeZone()),
					mTask.getTimeZone(), 9, TAG);
				break;
			}
			case R.id.change_completion_date: {
				// Completion stamps are edited without a task zone, in the device's zone.
				DateHelper.showDatePicker(this, mTask.getCompleted(), null, 18, TAG);
				break;
			}
			case R.id.change_completion_time: {
				DateHelper.showTimePicker(this, mTask.getCompleted(), null, 19, TAG);
				break;
			}
			case R.id.btnQuickScheduleStartDate: {
				new QuickScheduleOverflowMenu(v, R.id.start_date).showMenu(false);
				break;
			}
			case R.id.btnQuickScheduleStartTime: {
				// With no start date, now is used; with a date but no time, the stored date is
				// passed with the current time through CalendarHelper.replaceTime. The result is
				// rounded to the hour in the task's zone and stored as a start time.
				long startDate = mTask.getStartDate();
				if (startDate == 0) {
					startDate = System.currentTimeMillis();
				} else if (!mTask.isStartTimeSet()) {
					startDate = CalendarHelper.replaceTime(mTask.getStartDate(), System.currentTimeMillis());
				}
				onTimeSet(R.id.start_time, CalendarHelper.setRoundOffHour(startDate, mTask.getTimeZone()).getTimeInMillis());
				break;
			}
			case R.id.btnQuickScheduleDueDate: {
				new QuickScheduleOverflowMenu(v, R.id.due_date).showMenu(false);
				break;
			}
			case R.id.btnQuickScheduleDueTime: {
				long dueDate = mTask.getDueDate();
				if (dueDate == 0) {
					dueDate = System.currentTimeMillis();
				} else if (!mTask.isDueTimeSet()) {
					dueDate = CalendarHelper.replaceTime(mTask.getDueDate(), System.currentTimeMillis());
				}
				onTimeSet(R.id.due_time, CalendarHelper.setRoundOffHour(dueDate, mTask.getTimeZone()).getTimeInMillis());
				break;
			}
			case R.id.btnDeleteStartDate: {
				// Clearing the date also clears its time flag and floating modifier, and
				// recomputes the reminders that depend on it.
				mTask.setStartDate(0);
				mTask.setStartTimeSet(false);
				mTask.setStartDateMod(0);
				setRemindersAlarmTime();
				bindStartDate();
				break;
			}
			case R.id.btnDeleteStartTime: {
				// Only the time part is removed; the date stays and the time flag is cleared.
				mTask.setStartDate(DateHelper.removeTime(mTask.getStartDate()));
				mTask.setStartTimeSet(false);
				setRemindersAlarmTime();
				bindStartDate();
				break;
			}
			case R.id.btnDeleteDueDate: {
				mTask.setDueDate(0);
				mTask.setDueTimeSet(false);
				mTask.setDueDateMod(0);
				setRemindersAlarmTime();
				bindDueDate();
				break;
			}
			case R.id.btnDeleteDueTime: {
				mTask.setDueDate(DateHelper.removeTime(mTask.getDueDate()));
				mTask.setDueTimeSet(false);
				setRemindersAlarmTime();
				bindDueDate();
				break;
			}
			case R.id.btnDeleteRepetition: {
				mTask.setRepeatPattern("");
				bindRepetition();
				break;
			}
			case R.id.assignee: {
				// Assignees are always picked in mode 2; folders, contexts, goals and tags pick
				// mode 2 when their cardinality preference is on and mode 1 otherwise. The request
				// codes come back to onEntityItemSet.
				showWeakEntityPicker(this, mTask.getAssigneeList(), getString(R.string.msg_new_assignee),
					SodaProvider.getAssigneeUri(), R.id.assignee_picker, 2);
				break;
			}
			case R.id.btnDeleteAssignee: {
				deleteWeakEntityList(mTask.getAssigneeList());
				bindAssignee();
				break;
			}
			case R.id.folder: {
				boolean cardinalityFolder = mPrefs.getBoolean(getString(R.string.key_pref_task_cardinality_folder),
					Boolean.valueOf(getString(R.string.pref_task_cardinality_folder_default)));
				showWeakEntityPicker(this, mTask.getFolderList(), getString(R.string.msg_new_folder),
					SodaProvider.getFolderUri(), R.id.folder_picker,
					cardinalityFolder ? 2 : 1
				);
				break;
			}
			case R.id.btnDeleteFolder: {
				deleteWeakEntityList(mTask.getFolderList());
				bindFolder();
				break;
			}
			case R.id.context: {
				boolean cardinalityContext = mPrefs.getBoolean(getString(R.string.key_pref_task_cardinality_context),
					Boolean.valueOf(getString(R.string.pref_task_cardinality_context_default)));
				showWeakEntityPicker(this, mTask.getContextList(), getString(R.string.msg_new_context),
					SodaProvider.getContextUri(), R.id.context_picker, cardinalityContext ? 2 : 1
				);
				break;
			}
			case R.id.btnDeleteContext: {
				deleteWeakEntityList(mTask.getContextList());
				bindContext();
				break;
			}
			case R.id.goal: {
				boolean cardinalityGoal = mPrefs.getBoolean(getString(R.string.key_pref_task_cardinality_goal),
					Boolean.valueOf(getString(R.string.pref_task_cardinality_goal_default)));
				showWeakEntityPicker(this, mTask.getGoalList(), getString(R.string.msg_new_goal),
					SodaProvider.getGoalUri(), R.id.goal_picker, cardinalityGoal ? 2 : 1
				);
				break;
			}
			case R.id.btnDeleteGoal: {
				deleteWeakEntityList(mTask.getGoalList());
				bindGoal();
				break;
			}
			case R.id.tag: {
				boolean cardinalityTag = mPrefs.getBoolean(getString(R.string.key_pref_task_cardinality_tag),
					Boolean.valueOf(getString(R.string.pref_task_cardinality_tag_default)));
				showWeakEntityPicker(this, mTask.getTagList(), getString(R.string.msg_new_tag),
					SodaProvider.getTagUri(), R.id.tag_picker, cardinalityTag ? 2 : 1
				);
				break;
			}
			case R.id.btnDeleteTag: {
				deleteWeakEntityList(mTask.getTagList());
				bindTag();
				break;
			}
			case R.id.repetition: {
				RecurrencePickerDialog frag = new RecurrencePickerDialog();
				// Finds the start time handed to the recurrence dialog. With no task zone, or one
				// equal to the device's, the due date (or now) is used as is; otherwise the year
				// and day of year of the due date in the task's zone are copied into a device-zone
				// calendar, keeping the device's time of day.
				Calendar cal = Calendar.getInstance();
				if (StringUtils.isEmpty(mTask.getTimeZone()) || cal.getTimeZone().getID().equals(mTask.getTimeZone())) {
					cal.setTimeInMillis(DateHelper.getNowNoSecIfNotSet(mTask.getDueDate(), mTask.getTimeZone()).getTimeInMillis());
				} else {
					Calendar taskEventTime = Calendar.getInstance(TimeZone.getTimeZone(mTask.getTimeZone()));
					taskEventTime.setTimeInMillis(DateHelper.getNowNoSecIfNotSet(mTask.getDueDate(), mTask.getTimeZone()).getTimeInMillis());
					cal.set(Calendar.YEAR, taskEventTime.get(Calendar.YEAR));
					cal.set(Calendar.DAY_OF_YEAR, taskEventTime.get(Calendar.DAY_OF_YEAR));
				}

				Time nextTimeFromNow = new Time();
				nextTimeFromNow.set(cal.getTimeInMillis());
				nextTimeFromNow.normalize(false);

				Bundle bundle = new Bundle();
				if (StringUtils.isNotEmpty(mTask.getRepeatPattern())) {
					bundle.putString("bundle_event_rrule", mTask.getRepeatPattern());
					// A pattern not containing "PARENT" starts the dialog at its next occurrence
					// from the due date.
					if (!(mTask.getRepeatPattern().contains("PARENT"))) {
						nextTimeFromNow = CalendarHelper.getNextOccurrence(
							mTask.getRepeatPattern(), mTask.getDueDate(), mTask.getTimeZone());
					}
				}
				bundle.putLong("bundle_event_start_time", nextTimeFromNow.toMillis(false));
				bundle.putInt("bundle_repeat_from", mTask.getRepeatFrom());
				bundle.putBoolean("bundle_is_child", mTask.getParentId() > 0);

				frag.setArguments(bundle);

				// Request code 15 and this tag match the entry in updateDialogsCallback, so a
				// recreated dialog still reports to this fragment.
				frag.setTargetFragment(this, 15);
				frag.show(getFragmentManager(), TAG + "-RecurrencePickerDialog");
				break;
			}
			case R.id.btnQuickRepetition: {
				new QuickRepetitionOverflowMenu(v, mTask).showMenu();
				break;
			}
			case R.id.duration: {
				DurationDialogFragment frag = DurationDialogFragment.newInstance(null, mDurationBean);
				frag.setTargetFragment(this, 16);
				frag.show(getFragmentManager(), TAG + "-" + DurationDialogFragment.TAG);
				break;
			}
			case R.id.btnDeleteDuration: {
				mTask.setDuration(0);
				bindDuration();
				break;
			}
			case R.id.retentionPolicy: {
				RetentionPolicyPickerDialogFragment frag = RetentionPolicyPickerDialogFragment.newInstance(
					getString(R.string.pref_retention_policy), mTask.getRetentionPolicy());
				frag.setTargetFragment(this, R.id.retention_policy_picker);
				frag.show(getFragmentManager(), TAG + "-" + RetentionPolicyPickerDialogFragment.TAG);
				break;
			}
			case R.id.timezone: {
				DateHelper.showTimeZonePicker(this, mTask.getTimeZone());
				break;
			}
			case R.id.btnDeleteTimeZone: {
				// Clearing the zone uses the same CalendarHelper call as onTimeZoneSet, with an
				// empty zone id.
				CalendarHelper.changeTimeZoneKeepAbsoluteNumbers(mTask, "");
				bindTimeZone();
				break;
			}
			case R.id.status: {
				// The picker works on entity lists, so the single status id is wrapped in a
				// placeholder Status carrying only that id; mode 1 is used for it.
				List<Status> singleStatus = new ArrayList<>(1);
				if (mTask.getStatus() > 0) {
					Status status = new Status();
					status.setId(mTask.getStatus());
					singleStatus.add(status);
				}
				showWeakEntityPicker(this, singleStatus, getString(R.string.msg_new_status),
					SodaProvider.getStatusUri(), R.id.status_picker, 1
				);
				break;
			}
			case R.id.btnDeleteStatus: {
				mTask.setStatus(0);
				bindStatus();
				break;
			}
			case R.id.btnAddReminder: {
				ReminderDialogFragment frag = ReminderDialogFragment.newInstance(
					getResources().getString(R.string.reminder), null, mTask.getTimeZone());
				// Request code -1 tells onReminderSet to append the returned reminder instead of
				// replacing one.
				frag.setTargetFragment(this, -1);
				frag.show(getFragmentManager(), TAG + "-" + ReminderDialogFragment.TAG);
				break;
			}
		}
	}

	/**
	 * Toggles a date between floating and DueBy; turning floating on fills an empty date through
	 * getTodayNoonUTCIfNotSet. Returning true consumes the long press, so no click follows; other
	 * views return false.
	 */
	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
			case R.id.due_date:
				if (mTask.getDueDateMod() == DateModifier.Floating.value()) {
					mTask.setDueDateMod(DateModifier.DueBy.value());
					Toast.makeText(getActivity(), R.string.msg_floating_disabled, Toast.LENGTH_LONG).show();
				} else {
					mTask.setDueDateMod(DateModifier.Floating.value());
					mTask.setDueDate(CalendarHelper.getTodayNoonUTCIfNotSet(mTask.getDueDate(), mTask.getTimeZone()).getTimeInMillis());
					Toast.makeText(getActivity(), R.string.msg_floating_enabled, Toast.LENGTH_LONG).show();
				}
				bindDueDate();
				break;
			case R.id.start_date:
				if (mTask.getStartDateMod() == DateModifier.Floating.value()) {
					mTask.setStartDateMod(DateModifier.DueBy.value());
					Toast.makeText(getActivity(), R.string.msg_floating_disabled, Toast.LENGTH_LONG).show();
				} else {
					mTask.setStartDate(CalendarHelper.getTodayNoonUTCIfNotSet(mTask.getStartDate(), mTask.getTimeZone()).getTimeInMillis());
					mTask.setStartDateMod(DateModifier.Floating.value());
					Toast.makeText(getActivity(), R.string.msg_floating_enabled, Toast.LENGTH_LONG).show();
				}
				bindStartDate();
				break;
			default:
				return false;
		}
		return true;
	}

	/**
	 * Clears a list as save expects it: entities not yet stored are removed outright, and stored
	 * ones are marked Deleted. The ListIterator lets elements be removed during the loop without a
	 * ConcurrentModificationException.
	 */
	private void deleteWeakEntityList(List<? extends WeakEntity> weakEntityList) {
		for (ListIterator<? extends WeakEntity> it = weakEntityList.listIterator(); it.hasNext(); ) {
			WeakEntity weak = it.next();
			if (weak.getState() == WeakEntityEnum.EntityState.New) {
				it.remove();
			} else {
				weak.setState(WeakEntityEnum.EntityState.Deleted);
			}
		}
	}

	/**
	 * Opens the entity picker with the ids of the non-deleted entities of the list.
	 */
	protected static <T extends WeakEntity> void showWeakEntityPicker(Fragment fragment, List<T> weakEntityList,
	                                                                  String title, Uri uri, int reqCode, int mode) {
		// Entities marked Deleted are left out of the ids handed to the dialog.
		List<Long> excludeIds = new ArrayList<>();
		for (T weak : weakEntityList) {
			if (weak.getState() == WeakEntityEnum.EntityState.Deleted) {
				continue;
			}
			excludeIds.add(weak.getId());
		}
		long[] excludeIdsArray = new long[excludeIds.size()];
		for (int i = 0; i < excludeIds.size(); i++) {
			excludeIdsArray[i] = excludeIds.get(i);
		}

		AddEntityItemPickerDialogFragment frag =
			AddEntityItemPickerDialogFragment.newInstance(
				mode,
				title,
				uri,
				excludeIdsArray
			);

		frag.setTargetFragment(fragment, reqCode);

		// The dialog tag is built from this class's TAG even when another fragment is the caller.
		frag.show(fragment.getFragmentManager(), TAG + "-" + AddEntityItemPickerDialogFragment.TAG);
	}

	/**
	 * Reconciles a list with the ids chosen in the picker. Entities already in the list and chosen
	 * again lose a Deleted mark; unchosen ones are removed if new or marked Deleted if stored.
	 * Chosen ids whose stored entity is not in the list, by WeakEntity.equals, are then fetched
	 * and appended, and the list is sorted by title, ignoring case, in the default locale. For
	 * example, list [1 stored, 2 new] and chosen {1, 3} gives 1 kept, 2 removed, 3 fetched and
	 * added.
	 */
	protected static <T extends WeakEntity> void handleAddEntityItemPickerDialogFragmentOnClick
		(
			Fragment fragment,
			Class<T> weakEntityClass,
			List<T> weakEntityList,
			long[] weakEntityIds,
			Uri uri
		) {
		for (ListIterator<T> it = weakEntityList.listIterator(); it.hasNext(); ) {
			WeakEntity weak = it.next();
			boolean weakExists = false;
			for (long id : weakEntityIds) {
				if (weak.getId() == id) {
					weakExists = true;
					break;
				}
			}
			if (weakExists) {
				if (weak.getState() == WeakEntityEnum.EntityState.Deleted) {
					// A null state is what a chosen, stored entity goes back to after being marked
					// Deleted.
					weak.setState(null);
				}
			} else {
				if (weak.getState() == WeakEntityEnum.EntityState.New) {
					it.remove();
				} else {
					weak.setState(WeakEntityEnum.EntityState.Deleted);
				}
			}
		}

		List<Long> transientWeakEntityIds = new ArrayList<>();
		for (long weakId : weakEntityIds) {
			WeakEntity persistent = WeakEntityManager.findById(fragment.getActivity(), weakEntityClass,
				"com.dg.soda", weakId);
			if (!weakEntityList.contains(persistent)) {
				transientWeakEntityIds.add(weakId);
			}
		}
		weakEntityList.addAll(WeakEntityManager.findByIds(fragment.getActivity(), weakEntityClass, uri, transientWeakEntityIds, true));

		Collections.sort(weakEntityList, new Comparator<WeakEntity>() {
			@Override
			public int compare(WeakEntity leftSide, WeakEntity rightSide) {
				// Null or empty titles sort as empty strings, ahead of any title with text.
				String left = StringUtils.emptyToDefault(leftSide.getTitle(), "");
				String right = StringUtils.emptyToDefault(rightSide.getTitle(), "");
				return left.toLowerCase(Locale.getDefault()).compareTo(right.toLowerCase(Locale.getDefault()));
			}
		});
	}

	/**
	 * If the task is new, drill down the childList.
	 */
	public boolean renderDrillDownList() {
		// new task -> the child could be a project/checklist and the item
		// of the list should be drilled down
		boolean renderDrillDownListForNewTask = mTask.getId() == 0 && TaskType.hasHierarchyFeature(mTask.getType());

		// existent task became a project/checklist -> the item
		// of the list should be drilled down
		boolean isTypeChangedAndDrillDownListRequired = !TaskType.hasHierarchyFeature(mTaskOld.getType())
			&& TaskType.hasHierarchyFeature(mTask.getType());
		// True for a new task of a hierarchy type, or for a task whose type gained the hierarchy
		// feature compared with the baseline.
		return renderDrillDownListForNewTask || isTypeChangedAndDrillDownListRequired;
	}

	/**
	 * Writes the task to the store and returns its id, or 0 without saving while a concurrent
	 * update is pending. The observer is dropped first so this fragment's own write does not come
	 * back as an external change. Two preferences are passed to TaskManager.save with both copies
	 * and any child ids; afterwards a screen opened to create a parent announces the new task on
	 * the bus.
	 */
	public long saveChanges() {
		Log.d(TAG, "saveChanges");
		if (mUnderlineDataChangedByOtherThread) {
			return 0;
		}
		prepareSave();
		Logger.d(TAG, "Saving task");

		if (mContentObserver != null) {
			getActivity().getContentResolver().unregisterContentObserver(mContentObserver);
			mContentObserver = null;
		}

		boolean taskDisableRecurrence = mPrefs.getBoolean(getString(R.string.key_pref_task_disable_recurrence),
			Boolean.valueOf(getString(R.string.pref_task_disable_recurrence_default)));
		boolean eventsRemoveStatus = mPrefs.getBoolean(getString(R.string.key_pref_events_remove_status),
			Boolean.valueOf(getString(R.string.pref_events_remove_status_default)));

		TaskManager.save(getActivity(), "com.dg.soda", mTask,
			mTaskOld, taskDisableRecurrence, eventsRemoveStatus, mChildrenIds);

		if (mReceivedNewParentReqId > 0) {
			// The requesting screen matches this id in busEvent(OnParentCreated) and adopts the
			// new task as its parent.
			BusProvider.getInstance().post(new OnParentCreated(mReceivedNewParentReqId, mTask.getId()));
		}

		return mTask.getId();
	}

	/**
	 * Trim strings typed by user.
	 */
	private void prepareSave() {
		// Reads from the views rather than mTask, so the stored text is the trimmed version of
		// what is on screen.
		mTask.setTitle(StringUtils.trim(mTitle.getText()));
		mTask.setNote(StringUtils.trim(mNote.getText()));
	}

	public long getTaskId() {
		return mTask.getId();
	}

	public void delete() {
		TaskManager.delete(getActivity(), mUri, new long[]{mTask.getId()});
	}

	@Override
	public String getSerializedEntity() {
		// Serializing also trims the title and note in mTask, through prepareSave.
		prepareSave();
		return new Gson().toJson(mTask);
	}

	@Override
	public String getSerializedEntityOld() {
		return new Gson().toJson(mTaskOld);
	}

	// FAB: if prefs says so I must show it, otherwise decide based on existance of data or if (from a previous filling) it has been shown
	private boolean isAttributeVisible(int fabId) {
		// Each case follows one rule: the field shows when the working copy or the baseline has a
		// value, when its show preference is on (default true), or when the user tapped its fab.
		// What counts as a value differs: a type above Task, a priority other than 0, a retention
		// policy above -1, and for the due date either a date or a repeat pattern.
		switch (fabId) {
			case R.id.fab_type:
				return mTask.getType() > TaskType.Task.value()
					|| mTaskOld.getType() > TaskType.Task.value()
					|| mPrefs.getBoolean(getString(R.string.key_pref_task_show_type), true)
					|| mFabToolbarIds.get(fabId);
			case R.id.fab_timezone:
				return StringUtils.isNotEmpty(mTask.getTimeZone())
					|| StringUtils.isNotEmpty(mTaskOld.getTimeZone())
					|| mPrefs.getBoolean(getString(R.string.key_pref_task_show_timezone), true)
					|| mFabToolbarIds.get(fabId);
			case R.id.fab_start_date:
				return mTask.getStartDate() > 0
					|| mTaskOld.getStartDate() > 0
					|| mPrefs.getBoolean(getString(R.string.key_pref_task_show_start_date), true)
					|| mFabToolbarIds.get(fabId);
			case R.id.fab_due_date:
				boolean hasDueDateValue = mTask.getDueDate() > 0
					|| StringUtils.isNotEmpty(mTask.getRepeatPattern());
				boolean hadDueDateValue = mTaskOld.getDueDate() > 0
					|| StringUtils.isNotEmpty(mTaskOld.getRepeatPattern());
				return hasDueDateValue
					|| hadDueDateValue
					|| mPrefs.getBoolean(getString(R.string.key_pref_task_show_due_date), true)
					|| mFabToolbarIds.get(fabId);
			case R.id.fab_reminder:
				return CollectionUtil.isNotEmpty(mTask.getReminderList())
					|| CollectionUtil.isNotEmpty(mTaskOld.getReminderList())
					|| mPrefs.getBoolean(getString(R.string.key_pref_task_show_reminders), true)
					|| mFabToolbarIds.get(fabId);
			case R.id.fab_priority:
				return mTask.getPriority() != 0
					|| mTaskOld.getPriority() != 0
					|| mPrefs.getBoolean(getString(R.string.key_pref_task_show_priority), true)
					|| mFabToolbarIds.get(fabId);
			case R.id.fab_status:
				return mTask.getStatus() > 0
					|| mTaskOld.getStatus() > 0
					|| mPrefs.getBoolean(getString(R.string.key_pref_task_show_status), true)
					|| mFabToolbarIds.get(fabId);
			case R.id.fab_assignee:
				return CollectionUtil.isNotEmpty(mTask.getAssigneeList())
					|| CollectionUtil.isNotEmpty(mTaskOld.getAssigneeList())
					|| mPrefs.getBoolean(getString(R.string.key_pref_task_show_assignee), true)
					|| mFabToolbarIds.get(fabId);
			case R.id.fab_folder:
				return CollectionUtil.isNotEmpty(mTask.getFolderList())
					|| CollectionUtil.isNotEmpty(mTaskOld.getFolderList())
					|| mPrefs.getBoolean(getString(R.string.key_pref_task_show_folder), true)
					|| mFabToolbarIds.get(fabId);
			case R.id.fab_context:
				return CollectionUtil.isNotEmpty(mTask.getContextList())
					|| CollectionUtil.isNotEmpty(mTaskOld.getContextList())
					|| mPrefs.getBoolean(getString(R.string.key_pref_task_show_context), true)
					|| mFabToolbarIds.get(fabId);
			case R.id.fab_tag:
				return CollectionUtil.isNotEmpty(mTask.getTagList())
					|| CollectionUtil.isNotEmpty(mTaskOld.getTagList())
					|| mPrefs.getBoolean(getString(R.string.key_pref_task_show_tag), true)
					|| mFabToolbarIds.get(fabId);
			case R.id.fab_goal:
				return CollectionUtil.isNotEmpty(mTask.getGoalList())
					|| CollectionUtil.isNotEmpty(mTaskOld.getGoalList())
					|| mPrefs.getBoolean(getString(R.string.key_pref_task_show_goal), true)
					|| mFabToolbarIds.get(fabId);
			case R.id.fab_urgency:
				return mTask.getUrgency() > 0
					|| mTaskOld.getUrgency() > 0
					|| mPrefs.getBoolean(getString(R.string.key_pref_task_show_urgency), true)
					|| mFabToolbarIds.get(fabId);
			case R.id.fab_importance:
				return mTask.getImportance() > 0
					|| mTaskOld.getImportance() > 0
					|| mPrefs.getBoolean(getString(R.string.key_pref_task_show_importance), true)
					|| mFabToolbarIds.get(fabId);
			case R.id.fab_energy:
				return mTask.getEnergy() > 0
					|| mTaskOld.getEnergy() > 0
					|| mPrefs.getBoolean(getString(R.string.key_pref_task_show_energy), true)
					|| mFabToolbarIds.get(fabId);
			case R.id.fab_duration:
				return mTask.getDuration() > 0
					|| mTaskOld.getDuration() > 0
					|| mPrefs.getBoolean(getString(R.string.key_pref_task_show_duration), true)
					|| mFabToolbarIds.get(fabId);
			case R.id.fab_retention_policy:
				return mTask.getRetentionPolicy() > -1
					|| mTaskOld.getRetentionPolicy() > -1
					|| mPrefs.getBoolean(getString(R.string.key_pref_task_show_retention_policy), true)
					|| mFabToolbarIds.get(fabId);
			default:
				throw new IllegalStateException();
		}
	}

	/**
	 * Handle callback from the fragment.
	 */
	@Override
	public void onTimeZoneSet(TimeZoneInfo info) {
		// Rebinding the zone also rebinds dates, times and reminders, which are all shown in that
		// zone.
		CalendarHelper.changeTimeZoneKeepAbsoluteNumbers(mTask, info.mTzId);
		bindTimeZone();
	}

	/**
	 * Both picker libraries funnel into onDateSet(int, ...), keyed by request code.
	 */
	@Override
	public void onDialogDateSet(int reference, int year, int monthOfYear, int dayOfMonth) {
		Logger.d(TAG, String.format("onDialogDateSet, reference:%s, year:%s, monthOfYear:%s, dayOfMonth:%s",
			reference, year, monthOfYear, dayOfMonth));
		onDateSet(reference, year, monthOfYear, dayOfMonth);
	}

	@Override
	public void onDateSet(CalendarDatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
		onDateSet(dialog.getTargetRequestCode(), year, monthOfYear, dayOfMonth);
	}

	@Override
	public void onDateSet(int reference, int year, int monthOfYear, int dayOfMonth) {
		Logger.d(TAG, String.format("onDateSet, dialogId:%s, year:%s, monthOfYear:%s, dayOfMonth:%s",
			reference, year, monthOfYear, dayOfMonth));
		// Start and due dates change year, month and day on the existing value, or on the value
		// from getTodayNoonUTCIfNotSet when unset, keeping the time of day; the completion date
		// uses a device-zone calendar. The result goes to the private onTimeSet keyed by view id.
		switch (reference) {
			// start date
			case 6:
				Calendar cal = DateHelper.getTodayNoonUTCIfNotSet(mTask.getStartDate(), mTask.getTimeZone());
				cal.set(Calendar.YEAR, year);
				cal.set(Calendar.MONTH, monthOfYear);
				cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				onTimeSet(R.id.start_date, cal.getTimeInMillis());
				break;
			// due date
			case 8:
				cal = DateHelper.getTodayNoonUTCIfNotSet(mTask.getDueDate(), mTask.getTimeZone());
				cal.set(Calendar.YEAR, year);
				cal.set(Calendar.MONTH, monthOfYear);
				cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				onTimeSet(R.id.due_date, cal.getTimeInMillis());
				break;
			// completion date
			case 18:
				cal = Calendar.getInstance();
				cal.setTimeInMillis(mTask.getCompleted());
				cal.set(Calendar.YEAR, year);
				cal.set(Calendar.MONTH, monthOfYear);
				cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				onTimeSet(R.id.completed, cal.getTimeInMillis());
				break;
		}
	}

	@Override
	public void onDialogTimeSet(int reference, int hourOfDay, int minute) {
		onTimeSet(reference, hourOfDay, minute);
	}

	@Override
	public void onTimeSet(RadialTimePickerDialog dialog, int hourOfDay, int minute) {
		onTimeSet(dialog.getTargetRequestCode(), hourOfDay, minute);
	}

	@Override
	public void onTimeSet(int reference, int hourOfDay, int minute) {
		// Sets hour and minute on the existing date, or on the calendar getNowNoSecIfNotSet
		// returns when unset, and stores it with the time flag through the private onTimeSet; the
		// completion time has no zone.
		switch (reference) {
			// start time
			case 7:
				Calendar cal = DateHelper.getNowNoSecIfNotSet(mTask.getStartDate(), mTask.getTimeZone());
				cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
				cal.set(Calendar.MINUTE, minute);
				onTimeSet(R.id.start_time, cal.getTimeInMillis());
				break;
			// due time
			case 9:
				cal = DateHelper.getNowNoSecIfNotSet(mTask.getDueDate(), mTask.getTimeZone());
				cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
				cal.set(Calendar.MINUTE, minute);
				onTimeSet(R.id.due_time, cal.getTimeInMillis());
				break;
			// completion time
			case 19:
				cal = DateHelper.getNowNoSecIfNotSet(mTask.getCompleted(), null);
				cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
				cal.set(Calendar.MINUTE, minute);
				onTimeSet(R.id.completed, cal.getTimeInMillis());
				break;
		}
	}

	/**
	 * Sets a new start / due date / time and updates the elements in the fragment.
	 *
	 * @param resId        id of the view the value belongs to.
	 * @param timeInMillis Millis, UTC.
	 */
	private void onTimeSet(int resId, long timeInMillis) {
		// Keyed by view ids, unlike the public overloads keyed by request codes. Each date case
		// stores the value, rebinds, then recomputes reminders; the time cases also flag the time
		// as set. The completion case only rebinds the header.
		switch (resId) {
			case R.id.start_date:
				mTask.setStartDate(timeInMillis);
				bindStartDate();
				setRemindersAlarmTime();
				break;
			case R.id.start_time:
				mTask.setStartDate(timeInMillis);
				mTask.setStartTimeSet(true);
				bindStartDate();
				setRemindersAlarmTime();
				break;
			case R.id.due_date:
				mTask.setDueDate(timeInMillis);
				bindDueDate();
				setRemindersAlarmTime();
				break;
			case R.id.due_time:
				mTask.setDueDate(timeInMillis);
				mTask.setDueTimeSet(true);
				bindDueDate();
				setRemindersAlarmTime();
				break;
			case R.id.completed:
				mTask.setCompleted(timeInMillis);
				bindHiddenHeader();
				break;
		}
	}

	private void checkDateConsistency() {
		if (!isConsistentDateTime()) {
			Toast.makeText(getActivity(), R.string.msg_inconsistent_dates, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * With both times set, the full instants are compared; otherwise only the days, through
	 * removeTime. A start at evening and a due on the same day with no time is consistent, because
	 * the days are equal. A missing start or due date is always consistent.
	 */
	private boolean isConsistentDateTime() {
		boolean consistent = true;
		if (mTask.getStartDate() > 0 && mTask.getDueDate() > 0) {
			if (mTask.isDueTimeSet() && mTask.isStartTimeSet()) {
				if (mTask.getStartDate() > mTask.getDueDate()) {
					consistent = false;
				}
			} else {
				if (CalendarHelper.removeTime(mTask.getStartDate()) > CalendarHelper.removeTime(mTask.getDueDate())) {
					consistent = false;
				}
			}
		}
		return consistent;
	}

	@Override
	public void onRecurrenceSet(int reference, String rrule, int repeatFrom) {
		// A null rule is stored as an empty string, which clears the repetition.
		mTask.setRepeatPattern(StringUtils.nullToEmpty(rrule));
		mTask.setRepeatFrom(repeatFrom);

		// if a repeat pattern is set and the due time is not set (no due date, or a due date from today on),
		// set the due time rounded off to the hour
		boolean fillDueTimeIfEmpty = mPrefs.getBoolean(getString(R.string.key_pref_task_auto_due_time),
			Boolean.valueOf(getString(R.string.pref_task_auto_due_time_default)));
		// True when a rule is set and either there is no due date, or the due date has no time and
		// falls today or later.
		boolean repeatInTheFutureAndDueTimeNotSet = StringUtils.isNotEmpty(rrule) && (mTask.getDueDate() == 0 || !mTask.isDueTimeSet() && CalendarHelper.isTodayOrFutureDay(mTask.getDueDate()));
		boolean repetitionOnly = true;
		if (fillDueTimeIfEmpty && repeatInTheFutureAndDueTimeNotSet) {
			mTask.setDueDate(CalendarHelper.setRoundOffHour(mTask.getDueDate(), mTask.getTimeZone()).getTimeInMillis());
			mTask.setDueTimeSet(true);
			// bindDueDate also rebinds the repetition, so the separate call below is skipped in
			// that case.
			bindDueDate();
			repetitionOnly = false;
		}

		if (repetitionOnly) {
			bindRepetition();
		}
	}

	/**
	 * Handle callback from the fragment.
	 */
	@Override
	public void onDurationSet(int requestCode, DurationBean durationBean) {
		mTask.setDuration(durationBean.toMinutes());
		bindDuration();
	}

	/**
	 * Handle callback from the fragment.
	 */
	@Override
	public void onReminderSet(final int index, Reminder reminder) {
		// Index -1 means a new reminder; otherwise it is the list position passed as request code
		// by bindReminder.
		if (index == -1) {
			mTask.getReminderList().add(reminder);
		} else {
			mTask.getReminderList().set(index, reminder);
		}
		// if reminder is geofence, do not change due time
		if (reminder.getType() != ReminderTypeEnum.Geofence.value()) {
			boolean autoDueTime = mPrefs.getBoolean(getString(R.string.key_pref_task_auto_due_time),
				Boolean.valueOf(getString(R.string.pref_task_auto_due_time_default)));
			// Unless it is a geofence reminder, a due date with no time gets one rounded to the
			// hour, when the auto due time preference is on.
			if (autoDueTime && !mTask.isDueTimeSet()) {
				mTask.setDueDate(
					CalendarHelper.setRoundOffHour(mTask.getDueDate(), mTask.getTimeZone()).getTimeInMillis());
				mTask.setDueTimeSet(true);
				bindDueDate();
			}
		}
		setRemindersAlarmTime(reminder);
	}

	/**
	 * Set the reminder given the selected time / location.
	 */
	private void setRemindersAlarmTime(final Reminder reminder) {
		// Computes this reminder's alarm, resets the task's active reminder flag, and rebinds its
		// row, adding one for a new reminder.
		TaskManager.setReminderAlarmTime(mTask, reminder, false);
		TaskManager.resetActiveReminderFlag(mTask);
		bindReminder(reminder);
	}

	/**
	 * Set all the reminders given the updated time / location.
	 */
	private void setRemindersAlarmTime() {
		// Recomputes every reminder after a date or time change and rebuilds all rows.
		TaskManager.setRemindersAlarmTime(mTask);
		bindReminders();
	}

	@Override
	public void onEntityItemSet(int requestCode, long[] entityItemIds) {
		// List pickers reconcile the chosen ids with the task's list and rebind the field; the
		// status picker takes the first id, or 0 when nothing is chosen.
		switch (requestCode) {
			case R.id.assignee_picker:
				handleAddEntityItemPickerDialogFragmentOnClick(
					this,
					Assignee.class,
					mTask.getAssigneeList(),
					entityItemIds,
					SodaProvider.getAssigneeUri()
				);
				bindAssignee();
				break;
			case R.id.folder_picker:
				handleAddEntityItemPickerDialogFragmentOnClick(
					this,
					Folder.class,
					mTask.getFolderList(),
					entityItemIds,
					SodaProvider.getFolderUri()
				);
				bindFolder();
				break;
			case R.id.context_picker:
				handleAddEntityItemPickerDialogFragmentOnClick(
					this,
					SodaContext.class,
					mTask.getContextList(),
					entityItemIds,
					SodaProvider.getContextUri()
				);
				bindContext();
				break;
			case R.id.goal_picker:
				handleAddEntityItemPickerDialogFragmentOnClick(
					this,
					Goal.class,
					mTask.getGoalList(),
					entityItemIds,
					SodaProvider.getGoalUri()
				);
				bindGoal();
				break;
			case R.id.tag_picker:
				handleAddEntityItemPickerDialogFragmentOnClick(
					this,
					Tag.class,
					mTask.getTagList(),
					entityItemIds,
					SodaProvider.getTagUri()
				);
				bindTag();
				break;
			case R.id.status_picker:
				if (entityItemIds.length > 0) {
					mTask.setStatus(entityItemIds[0]);
				} else {
					mTask.setStatus(0);
				}
				bindStatus();
				break;
		}
	}

	@Override
	public void onContactSet(int requestCode, List<Assignee> assigneeList) {
		// The contact picker's list replaces the assignee list as a whole.
		mTask.setAssigneeList(assigneeList);
		bindAssignee();
	}

	@Override
	public void onRetentionPolicySet(int requestCode, int newRetentionPolicy) {
		mTask.setRetentionPolicy(newRetentionPolicy);
		bindRetentionPolicy();
	}

	/**
	 * OR-ing keeps a force requested earlier from being lost by a normal reload; binding is
	 * skipped when loadData found no task and ended the activity.
	 */
	private void reloadTask(boolean force) {
		mIsForeLoadRequired |= force;
		loadData(mTaskId);
		if (mTask != null) {
			bindData();
		}
	}

	@Override
	public void dialogPositiveClick(int reference, long[] selection) {
		// 14 answers the concurrent-update dialog, clearing the flag, forcing a reload and
		// restoring the hidden actions; 22 opens the chosen parent in a new activity; 24 keeps the
		// cascade completion already stamped. Any other code throws IllegalStateException.
		switch (reference) {
			// concurrent update
			case 14:
				mUnderlineDataChangedByOtherThread = false;
				reloadTask(true);
				mMenu.findItem(R.id.action_done).setVisible(true);
				mMenu.findItem(R.id.action_delete).setVisible(true);
				break;
			// show parent
			case 22:
				Intent intent = new Intent(getActivity(), TaskDetailActivity.class);
				intent.putExtra(TaskDetailFragment.ARG_ITEM_ID, selection[0]);
				startActivity(intent);
				break;
			// complete on cascade
			case 24:
				break;
			default:
				throw new IllegalStateException();
		}
	}

	@Override
	public void dialogNegativeClick(int reference, long[] selection) {
		switch (reference) {
			// show parent
			case 22:
				// Switching in place goes through the host activity's callback.
				mCallbacks.switchToParent(selection[0]);
				break;
			// complete on cascade
			case 24:
				// Unchecking runs the completed listener, which clears the completion time.
				mCompleted.setChecked(false);
				break;
		}
	}

	@Override
	public void dialogCancelled(int reference) {
	}

	@Override
	public void dialogCancelled(int reference, long[] selection) {
		switch (reference) {
			// complete on cascade
			case 24:
				mCompleted.setChecked(false);
				break;
		}
	}

	@Override
	public void onDurationDialogCancelled() {
	}

	// SCROLLVIEW - START
	private void setupCustomScrolling() {
		// The pull-down header is wired only for saved tasks; the layout listeners below measure
		// the header for every task.
		mOverScolling = (int) getResources().getDimension(R.dimen.over_scrolling);
		if (mTaskId > 0) {
			mScrollView.addCallbacks(this);
			mScrollView.setTouchCallbacks(this);
		}
		mScrollViewChild.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Waits for the header listener to measure first, then shows the content and
				// removes itself; a saved task also moves focus off the title.
				if (mHeaderHeightPixels > -1) {
					mScrollViewChild.setVisibility(View.VISIBLE);
					if (Build.VERSION.SDK_INT >= 16) {
						mScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						//noinspection deprecation
						mScrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}

					if (mTaskId > 0) {
						mTitle.clearFocus();
						mScrollViewChild.requestFocus();
					}
				}
			}
		});
		ViewTreeObserver observer = mHeaderContainer.getViewTreeObserver();
		if (observer.isAlive()) {
			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// Measures the full header, then collapses it by the hidden info container's
					// height. For example, a 300 px header with 120 px of hidden info and a 48 px
					// over-scroll gives 180 px closed and 348 px maximum.
					mHeaderHeightPixels = mHeaderContainer.getHeight();
					mOverScollingHightPixels = mHeaderHeightPixels + mOverScolling;

					mShrinkedHeaderHeightPixels = mHeaderHeightPixels - mHiddenInfoContainer.getHeight();
					ViewGroup.LayoutParams params = mHeaderContainer.getLayoutParams();
					if (params.height != mShrinkedHeaderHeightPixels) {
						params.height = mShrinkedHeaderHeightPixels;
						mHeaderContainer.setLayoutParams(params);
					}
					if (Build.VERSION.SDK_INT >= 16) {
						mHeaderContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						//noinspection deprecation
						mHeaderContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				}
			});
		}
	}

	/**
	 * Turns a downward drag, made while the content sits at the top and below the header's current
	 * bottom, into header growth by the finger's travel, capped at the maximum with a haptic tick
	 * there. On release the header snaps: open and pulled to the maximum closes, open and partly
	 * pulled returns to full, closed and pulled to the maximum opens, closed and pulled less goes
	 * back to closed. Returning false leaves scrolling to the scroll view.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastMotionY = -1;
				break;
			case MotionEvent.ACTION_MOVE:
				if ((!mHeaderOpened && ev.getY() > mShrinkedHeaderHeightPixels)
					|| (mHeaderOpened && ev.getY() > mHeaderHeightPixels)) {
					// pulling down while the content is scrolled to the top grows the header
					if (mScrollY == 0 && mLastMotionY > -1 && ev.getY() > mLastMotionY) {
						ViewGroup.LayoutParams params = mHeaderContainer.getLayoutParams();
						if (params.height != mOverScollingHightPixels) {
							// prevent over scrolling
							params.height = (int) Math.min(mOverScollingHightPixels,
								params.height + (ev.getY() - mLastMotionY));
							mHeaderContainer.setLayoutParams(params);
							if (params.height == mOverScollingHightPixels) {
								mDetailsContainer.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
							}
						}
					}
				}
				mLastMotionY = (int) ev.getY();
				break;
			case MotionEvent.ACTION_UP:
				mLastMotionY = -1;
				ViewGroup.LayoutParams params = mHeaderContainer.getLayoutParams();
				if (mHeaderOpened && params.height == mOverScollingHightPixels) {
					animateCloseHeader();
				} else if (mHeaderOpened && params.height > mHeaderHeightPixels && params.height < mOverScollingHightPixels) {
					animateOpenHeader();
				} else if (!mHeaderOpened && params.height == mOverScollingHightPixels) {
					animateOpenHeader();
				} else if (!mHeaderOpened && params.height > mShrinkedHeaderHeightPixels) {
					animateCloseHeader();
				}
				break;
		}
		return false;
	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt, int scrollX, int scrollY) {
		// t is the new vertical scroll offset.
		mScrollY = t;
	}

	private void animateCloseHeader() {
		// ObjectAnimator finds the setter setAnimateHeaderHeight by this property name through
		// reflection, so renaming that method stops the animation.
		ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(this,
			"animateHeaderHeight",
			mHeaderContainer.getLayoutParams().height,
			mShrinkedHeaderHeightPixels);
		translationAnimator.setDuration(ANIM_DURATION);
		translationAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mHeaderOpened = false;
			}
		});
		translationAnimator.start();
	}

	private void animateOpenHeader() {
		ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(this,
			"animateHeaderHeight",
			mHeaderContainer.getLayoutParams().height,
			mHeaderHeightPixels);
		translationAnimator.setDuration(ANIM_DURATION);
		translationAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mHeaderOpened = true;
			}
		});
		translationAnimator.start();
	}

	/**
	 * Called by the header animators on each frame; the float height is truncated to whole pixels.
	 */
	public void setAnimateHeaderHeight(float height) {
		ViewGroup.LayoutParams params = mHeaderContainer.getLayoutParams();
		params.height = (int) height;
		mHeaderContainer.setLayoutParams(params);
	}
	// SCROLLVIEW - END

	// FABTOOLBAR REQUEST - START
	private void setupFabToolbarAnimations() {
		// Slide-in makes the toolbar visible as it starts; slide-out hides it only when it ends,
		// then collapses it and scrolls its row back to the start. Both set the animating flag
		// that the gesture detector checks.
		mFabToolbarSlideInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_bottom);
		mFabToolbarSlideInAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				mAnimatingFabToolbar = true;
				mFabToolbar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mAnimatingFabToolbar = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		mFabToolbarSlideOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_bottom);
		mFabToolbarSlideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				mAnimatingFabToolbar = true;
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mAnimatingFabToolbar = false;
				mFabToolbar.setVisibility(View.GONE);
				mFabToolbar.hide();
				// reset the scroll position
				mFabToolbarScrollView.fullScroll(View.FOCUS_LEFT);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
	}
	// FABTOOLBAR REQUEST - END

	@Override
	public void onParentClick(int requestCode, long parentId) {
		// Reached from the parent picker (code 23) or from the bus with code 0; the parent is
		// reloaded and the breadcrumb and header rebound.
		mTask.setParentId(parentId);
		loadParent();
		bindBreadcrumb();
		bindHiddenHeader();
	}

	@Override
	public void onNewParentClick(TaskType parentType) {
		Intent intent = new Intent(getActivity(), TaskDetailActivity.class);
		// The current time becomes the request id, stored here so busEvent can recognise the
		// parent announced after the new screen saves it.
		intent.putExtra(
			TaskDetailFragment.ARG_NEW_PARENT_REQ_ID,
			mThisNewParentReqId = Calendar.getInstance().getTimeInMillis());
		intent.putExtra(TaskDetailFragment.ARG_PARENT_TYPE, parentType.value());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	// FABTOOLBAR REQUEST - START
	private void onQuickSchedule(int resId, int followUpResId) {
		// resId names the field, and followUpResId the menu choice that
		// QuickScheduleOverflowMenu.getDate turns into a date from the current value and zone; any
		// other field throws.
		switch (resId) {
			case R.id.start_date:
			case R.id.start_time:
				onTimeSet(resId, QuickScheduleOverflowMenu.getDate(followUpResId, mTask.getStartDate(), mTask.getTimeZone()));
				break;
			case R.id.due_date:
			case R.id.due_time:
				onTimeSet(resId, QuickScheduleOverflowMenu.getDate(followUpResId, mTask.getDueDate(), mTask.getTimeZone()));
				break;
			default:
				throw new IllegalStateException();
		}
	}

	private void onQuickRepetition(String rrule) {
		// Goes through the recurrence callback with repeat-from 0, so a quick rule also resets the
		// task's repeat-from setting.
		onRecurrenceSet(0, rrule, 0);
	}
	// FABTOOLBAR REQUEST - END

	@Override
	public void onClick(int requestCode, long templateId) {
		// A template that conflicts with the task's values opens the conflict dialog, which calls
		// onClick(rules, id); without conflicts the template is applied with TEMPLATE_WINS and the
		// screen rebound.
		switch (requestCode) {
			case R.id.action_apply_template:
				if (TaskTemplateManager.haveConflicts(getActivity(), "com.dg.soda", mTask, templateId)) {
					ResolveConflictsApplyingTemplateDialogFragment frag = ResolveConflictsApplyingTemplateDialogFragment
						.newInstance(templateId);
					frag.setTargetFragment(this, 0);
					frag.show(getFragmentManager(), ResolveConflictsApplyingTemplateDialogFragment.TAG);
				} else {
					TaskTemplateManager.applyTemplate(getActivity(), "com.dg.soda",
						mTask, GlobalEnum.TaskTemplateConflictRules.TEMPLATE_WINS, templateId);
					bindData();
				}
				break;
			default:
				throw new IllegalStateException();
		}
	}

	@Override
	public void onCancel(int requestCode) {
		switch (requestCode) {
			case R.id.action_apply_template:
				break;
			default:
				throw new IllegalStateException();
		}
	}

	@Override
	public void onClick(GlobalEnum.TaskTemplateConflictRules conflictRules, long templateId) {
		TaskTemplateManager.applyTemplate(getActivity(), "com.dg.soda",
			mTask, conflictRules, templateId);
		bindData();
	}

	/**
	 * Implemented by the host activity, as onAttach requires; called when the user switches to a
	 * parent task from the breadcrumb.
	 */
	public interface Callbacks {
		void switchToParent(long parentId);
	}
}
