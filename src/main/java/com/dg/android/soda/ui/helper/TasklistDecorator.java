/*
 * Renders task rows for a list from static, process-wide settings and caches. init reads
 * preferences, date colors, tinted icons, status metadata and priority colors into static fields,
 * then creates the row layout; newView and drawItem depend on all of it, so init has to run first
 * and again whenever those preferences change. newView builds a row whose tag is a ViewHolder, and
 * drawItem binds a Task to that holder, resets every optional decoration, lets the layout draw its
 * part, and then either renders the breadcrumb, badges and category chips at once or passes the
 * row to TaskListItemDecorationWorkerTask, depending on sSmartListPageScrollState. The two
 * listener factories turn checkbox toggles on a row into TaskManager calls or a confirmation
 * dialog, reading the task id and completion value that drawItem stored as view tags.
 */
package com.dg.android.soda.ui.helper;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dg.android.soda.R;
import com.dg.android.soda.graphics.CustomShapeDrawable;
import com.dg.android.soda.ui.adapter.TasklistAdapter.ViewHolder;
import com.dg.android.soda.ui.fragment.dialog.ConfirmDialogFragment;
import com.dg.android.soda.ui.worker.TaskListItemDecorationWorkerTask;
import com.dg.android.soda.util.DateHelper;
import com.dg.android.soda.util.FontUtils;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.dao.BoardDao;
import com.dg.soda.data.accessor.dao.task.StatusDao;
import com.dg.soda.data.accessor.manager.ReminderManager;
import com.dg.soda.data.accessor.manager.TaskManager;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.data.accessor.util.ResourceHelper;
import com.dg.soda.entity.board.Board;
import com.dg.soda.entity.board.BoardListCriteria;
import com.dg.soda.entity.task.Folder;
import com.dg.soda.entity.task.Goal;
import com.dg.soda.entity.task.Reminder;
import com.dg.soda.entity.task.SodaContext;
import com.dg.soda.entity.task.Status;
import com.dg.soda.entity.task.Tag;
import com.dg.soda.entity.task.Task;
import com.dg.soda.model.BoardMetadata;
import com.dg.soda.model.enums.Priority;
import com.dg.soda.model.enums.ReminderStatusEnum;
import com.dg.soda.model.enums.ReminderTypeEnum;
import com.dg.soda.model.enums.TaskType;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apmem.tools.layouts.FlowLayout;

/**
 * Holds only static members and is used without instances; every field below is shared by all rows
 * of all lists, and is overwritten each time init or one of the load methods runs.
 */
public class TasklistDecorator {
	@SuppressWarnings("unused")
	static final String TAG = "TasklistDecorator";

	/**
	 * Layout strategy behind newView and drawItem: newView must return a view whose tag is a
	 * ViewHolder, since TasklistDecorator.newView casts that tag, and drawItem is called after the
	 * shared fields of the holder have been bound.
	 */
	protected interface TasklistLayout {
		/**
		 * Bit flags: the main-view key is 1, the top key is 2, and KEY_CENTER is 1 | 2 = 3, so a
		 * test with & against either single key also matches KEY_CENTER.
		 */
		int KEY_MAIN_VIEW = 1;
		int KEY_TOP = 1 << 1;
		int KEY_CENTER = KEY_MAIN_VIEW | KEY_TOP;

		public View newView(Context context);

		public void drawItem(Context context, View view, Task item);
	}

	/**
	 * Pixel offsets for the priority strip, read with getDimensionPixelSize in loadSettings, which
	 * rounds the dimension to whole pixels.
	 */
	public static int PRIORITY_MARGIN_TOP;
	public static int PRIORITY_MARGIN_BOTTOM;
	public static int PRIORITY_MARGIN_LEFT;
	/**
	 * Set in loadIcons rather than loadSettings, by truncating the dimension to an int;
	 * createCategoryTextView uses LEFT_RIGHT_PADDING as each chip's left and right padding.
	 */
	protected static int SPACE_BETWEEN; // space between categories
	protected static int LEFT_RIGHT_PADDING; // left & right internal spacing
												// inside categories (ie
												// padding)
	public static int FLOATING_DATE_ICON_WIDTH;
	/**
	 * The floating-date width, this height and FLOATING_DATE_LEFT_MARGIN come from fixed sp values
	 * in loadSettings (6, 10 and 2 sp); with a scaled density of 2 they become 12, 20 and 4
	 * pixels.
	 */
	public static int FLOATING_DATE_ICON_HEIGHT;
	public static int FLOATING_DATE_LEFT_MARGIN;

	/**
	 * Icon edge lengths in pixels converted from the matching font sizes in sp, so an icon is as
	 * tall as the text next to it; for example a top font size of 12 at scaled density 2 gives
	 * ICON_SIZE_TOP = 24.
	 */
	public static int ICON_SIZE_TOP;
	public static int ICON_SIZE_BOTTOM;
	public static int ICON_SIZE_BREADCRUMB_PATH;
	/**
	 * Computed from an integer resource treated as dp, so unlike the other icon sizes it does not
	 * follow the user's font size preference.
	 */
	public static int NOTE_ICON_SIZE;

	/**
	 * When true, completed rows and chips gain the strike-through paint flag and incomplete rows
	 * lose it; when false, drawItem leaves the flag as it is in both directions.
	 */
	public static boolean STRIKE_OUT;

	/**
	 * When true the star is always shown and, for incomplete tasks with a listener, clickable;
	 * when false it is shown only on tasks that are already starred.
	 */
	public static boolean EDIT_STARRED;
	/**
	 * True only when the stored vertical-space value sits at index 1 of the
	 * pref_tasklist_vertical_space_index array; an unknown value gives index -1 and thus false.
	 */
	public static boolean COMPACT_VERTICAL_SPACE;
	/**
	 * Pixel height resolved from a dimension resource whose name is stored as a preference string.
	 */
	protected static int MIN_HEIGHT;

	/**
	 * Square edge in pixels for task-type bitmaps; loadIcons reads it before it builds any
	 * task-type icon.
	 */
	public static int TASK_TYPE_ICON_SIZE;

	/**
	 * Pattern strings for dates and times in rows; TIME_FORMAT comes from DateHelper rather than
	 * from a preference read here.
	 */
	protected static String DATE_FORMAT;
	protected static String TIME_FORMAT;

	/**
	 * Font sizes in sp as stored in preferences; the matching ICON_SIZE fields are converted from
	 * them.
	 */
	protected static int TEXT_SIZE_TOP;
	protected static int TEXT_SIZE_BOTTOM;
	protected static int TEXT_SIZE_BREADCRUMB_PATH;

	/**
	 * Maximum line counts applied in newView; a NOTE_LINES value of 0 also makes drawItem hide the
	 * note entirely.
	 */
	public static int TITLE_LINES;
	public static int NOTE_LINES;

	/**
	 * Visibility switches read from preferences in loadSettings; several also decide which icons
	 * loadIcons prebuilds and which related entities drawItem asks TaskManager.fetchWeakEntity to
	 * load, so a row can show only what was fetched for it.
	 */
	public static boolean SHOW_START_DATE;
	public static boolean SHOW_START_DATE_ICON;
	public static boolean SHOW_DUE_DATE;
	public static boolean SHOW_DUE_DATE_ICON;
	public static boolean SHOW_DURATION;
	public static boolean SHOW_EISENHOWER;
	public static boolean SHOW_EISENHOWER_ICON;
	public static boolean SHOW_ENERGY;
	public static boolean SHOW_ENERGY_ICON;
	public static boolean SHOW_BREADCRUMB_PATH;
	public static boolean SHOW_TYPE_ICON;
	public static boolean SHOW_STATUS;
	public static boolean SHOW_FOLDER;
	public static boolean SHOW_CONTEXT;
	public static boolean SHOW_TAG;
	public static boolean SHOW_GOAL;
	public static boolean SHOW_NOTE_ICON;
	public static boolean SHOW_ADDITIONAL_NOTES_COUNT_BADGE;

	/**
	 * Choose the tint of the enabled category icons in loadIcons: a color from preferences when
	 * true, the theme's default icon tint otherwise.
	 */
	private static boolean USE_STATUS_CUSTOM_COLOR;
	private static boolean USE_FOLDER_CUSTOM_COLOR;
	private static boolean USE_CONTEXT_CUSTOM_COLOR;
	private static boolean USE_TAG_CUSTOM_COLOR;
	private static boolean USE_GOAL_CUSTOM_COLOR;

	/**
	 * Passed as the decorate argument of createCategoryTextView, which enables colored text,
	 * backgrounds and strokes from each category's metadata.
	 */
	private static boolean STATUS_DECORATION;
	private static boolean FOLDER_DECORATION;
	private static boolean CONTEXT_DECORATION;
	private static boolean TAG_DECORATION;
	private static boolean GOAL_DECORATION;

	/**
	 * When true, only the first chip of that category carries the icon and every title but the
	 * last gets a trailing comma, so the chips read as one list.
	 */
	private static boolean FOLDER_ICON_OFA;
	private static boolean CONTEXT_ICON_OFA;
	private static boolean TAG_ICON_OFA;
	private static boolean GOAL_ICON_OFA;

	// 0 while the list page is idle
	public static int sSmartListPageScrollState;

	/**
	 * True only when the drag-grip preference equals "right"; any other value, including the
	 * default, leaves it false.
	 */
	protected static boolean APPEND_DRAG_GRID;

	/**
	 * Applied to every title in drawItem; loaded once per init from the title font preference.
	 */
	public static Typeface sTaskTitleTypeFace;

	/**
	 * Title colors for incomplete tasks without a status foreground color; getColorForContrast
	 * returns null for a preference value other than its three known keys.
	 */
	public static ColorStateList sTaskTitleFontColorContrast;

	/**
	 * Maps a Priority value to an ARGB color; SparseIntArray.get returns 0 for an absent key, so
	 * an unknown priority paints the strip with 0, which is fully transparent.
	 */
	public static final SparseIntArray PRIORITIES = new SparseIntArray();

	/**
	 * Status id to Status, rebuilt by loadStatus; renderStatus reads chip titles from it.
	 */
	public static final Map<Long, Status> STATUS = new HashMap<>();

	/**
	 * Status id to the metadata parsed from that status's JSON; drawItem and renderStatus read
	 * colors and marker flags from it.
	 */
	public static final Map<Long, BoardMetadata> STATUS_METADATA = new HashMap<>();

	/**
	 * Drawable resource id to a map from state to tinted drawable, where
	 * android.R.attr.state_enabled keys the enabled variant and its negation the disabled one. The
	 * color is not part of the key, so the color used by the first call for a given id and state
	 * stays in place until loadIcons clears the cache.
	 */
	private static final SparseArray<SparseArray<Drawable>> TINTED_ICONS = new SparseArray<>();

	/**
	 * Task-type value to a state-keyed map of tinted drawables; the child icon is stored under the
	 * key -1.
	 */
	private static final SparseArray<SparseArray<Drawable>> TASK_TYPE_ICONS = new SparseArray<>();

	/**
	 * Board title key to a drawable id; getIconResId stores only ids reached through a board, so
	 * fallback lookups query the database again on the next call.
	 */
	private static final Map<String, Integer> ICON_RES_ID = new HashMap<>();

	/**
	 * Keyed by the R.string id of each preference key, not by the key string, so lookups must pass
	 * the same resource id constants used in loadStartDateColors and loadDueDateColors.
	 */
	public static final SparseBooleanArray USE_DATE_COLOR = new SparseBooleanArray();

	/**
	 * Keyed the same way as USE_DATE_COLOR, holding the ARGB color of each date bucket.
	 */
	public static final SparseIntArray DATE_COLOR = new SparseIntArray();

	/**
	 * Row layout created at the end of init; newView and drawItem call it directly.
	 */
	private static TasklistLayout layout;

	/**
	 * Loads all shared state in a fixed order. loadSettings must come before loadIcons, because
	 * loadIcons reads the SHOW and USE_CUSTOM_COLOR flags and the icon sizes that loadSettings
	 * sets; calling init again rereads every preference and clears and rebuilds the icon caches.
	 */
	public static void init(Context context) {

		UIUtils.init();

		loadTaskTitleTypeFace(context);
		loadTaskTitleFontColorContrast(context);
		loadSettings(context);
		loadStartDateColors(context);
		loadDueDateColors(context);
		loadIcons(context);
		loadStatus(context);
		loadPriorities(context);
		// The layout is created last, after every setting it might read has been loaded.
		layout = getTasklistLayoutInstance(context);
	}

	/**
	 * Resolves the stored font name, or the resource default, to a Typeface through FontUtils.
	 */
	private static void loadTaskTitleTypeFace(Context context) {
		SharedPreferences prefs = PrefsHelper.getSettings(context);
		sTaskTitleTypeFace = FontUtils.getTypeface(
				context,
				prefs.getString(
						context.getString(R.string.key_pref_tasklist_title_font),
						context.getString(R.string.pref_tasklist_title_font_default)));
	}

	private static void loadTaskTitleFontColorContrast(Context context) {
		SharedPreferences prefs = PrefsHelper.getSettings(context);
		sTaskTitleFontColorContrast = getColorForContrast(
				context,
				prefs.getString(
						context.getString(R.string.key_pref_tasklist_title_text_color_contrast),
						context.getString(R.string.pref_tasklist_title_text_color_contrast_default)));
	}

	/**
	 * Picks a title color from the theme and the contrast key. The dark theme maps high to a
	 * dedicated color resource, default to the primary and low to the secondary text color; every
	 * other theme shifts one step, mapping high to primary, default to secondary and low to
	 * tertiary. Any other key leaves the result null.
	 */
	public static ColorStateList getColorForContrast(Context context, String key) {
		ColorStateList color = null;

		// The theme is compared by style resource id, so only SodaThemeDark takes the first
		// branch.
		if (UIUtils.getTheme(context) == R.style.SodaThemeDark) {
			if (key.equals("high_task_title_contrast")) {
				color = context.getResources().getColorStateList(R.color.high_contrast_task_title_dark);
			} else if (key.equals("default_task_title_contrast")) {
				color = UIUtils.getPrimaryTextColor(context);
			} else if (key.equals("low_task_title_contrast")) {
				color = UIUtils.getSecondaryTextColor(context);
			}
		} else {
			if (key.equals("high_task_title_contrast")) {
				color = UIUtils.getPrimaryTextColor(context);
			} else if (key.equals("default_task_title_contrast")) {
				color = UIUtils.getSecondaryTextColor(context);
			} else if (key.equals("low_task_title_contrast")) {
				color = UIUtils.getTertiaryTextColor(context);
			}
		}

		return color;
	}

	/**
	 * Always returns TasklistLayout1, built with the current theme resource id.
	 */
	private static TasklistLayout getTasklistLayoutInstance(Context context) {
		return new TasklistLayout1(context, UIUtils.getTheme(context));
	}

	/**
	 * Builds one listener that reads the task id and stored completion value from the button tags
	 * drawItem sets. Checking an incomplete task completes it, possibly through a confirmation
	 * dialog; unchecking a completed task reopens it at once through TaskManager. When the new
	 * check state already matches the stored value, nothing happens.
	 */
	public static CompoundButton.OnCheckedChangeListener getOnCompleteClickListenerInstance(final
			ConfirmDialogFragment.Callbacks callback) {
		return new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Both tags must hold Long values; drawItem stores them on every bind, and the
				// completion tag is unboxed on the next line.
				Long taskId = (Long) buttonView.getTag(R.id.entity_id);
				Long taskCompleted = (Long) buttonView
						.getTag(R.id.completed);
				// Any positive stored value counts as completed.
				boolean completed = taskCompleted > 0;

				Context context = buttonView.getContext();
				SharedPreferences prefs = PrefsHelper.getSettings(context);
				// completing...
				if (isChecked && !completed) {
					int msgResId = R.string.msg_confirm_complete;

					// Whether to confirm before completing follows this preference unless the
					// cascade rule below overrides it.
					boolean confirm = prefs.getBoolean(context.getString(
							R.string.key_pref_confirm_completion_from_list),
							Boolean.valueOf(context
									.getString(R.string.pref_confirm_completion_from_list_default)));

					// A second preference forces confirmation, with the cascade message, when the
					// task still has active children; with that preference off, children do not
					// affect the choice.
					if (prefs.getBoolean(
							context.getString(R.string.key_pref_confirm_completion_from_list_on_cascade),
							Boolean.valueOf(context
									.getString(R.string.pref_confirm_completion_from_list_on_cascade_default)))
							&& TaskManager.hasActiveChildren(context,
									"com.dg.soda", taskId)) {
						msgResId = R.string.msg_confirm_complete_on_cascade;
						confirm = true;
					}

					if (confirm) {
						// The same code 24 and one-element id array are used here, in
						// setTargetFragment and in the direct dialogPositiveClick call, so both
						// paths present the same values to the callback.
						ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment.newInstance(
								24,
								new long[] { taskId.longValue() },
								null,
								context.getString(msgResId),
								context.getString(R.string.complete),
								context.getString(R.string.action_cancel_operation));
						// The callback supplies the fragment manager that hosts the dialog.
						confirmDialogFragment.show(callback.getFragmentManager(), "TAG_CONFIRM_DIALOG");

						// When the callback is a Fragment it becomes the dialog's target with
						// request code 24, so the dialog can report back to that fragment.
						if (callback instanceof Fragment) {
							confirmDialogFragment.setTargetFragment((Fragment) callback, 24);
						}

					} else {
						// Without confirmation the callback is invoked directly, as if the dialog
						// had been accepted.
						callback.dialogPositiveClick(24, new long[] { taskId.longValue() });
					}
				} else if (!isChecked && completed) { // incompleting...
					// Reopening needs no confirmation; the recurrence and status-removal
					// preferences are read here and forwarded so TaskManager can apply them.
					boolean disabledRecurrence = prefs
							.getBoolean(
									context.getString(R.string.key_pref_task_disable_recurrence),
									Boolean.valueOf(context
											.getString(R.string.pref_task_disable_recurrence_default)));
					boolean removeStatus = prefs
							.getBoolean(
									context.getString(R.string.key_pref_events_remove_status),
									Boolean.valueOf(context
											.getString(R.string.pref_events_remove_status_default)));
					// isChecked is always false on this path, so the task is marked incomplete.
					TaskManager.toggleCompleted(context,
							"com.dg.soda", taskId, isChecked,
							disabledRecurrence, removeStatus);
				}

			}
		};
	}

	/**
	 * Reads the task id from the entity_id tag set by drawItem and writes the new starred state
	 * through TaskManager, with no confirmation step.
	 */
	public static CompoundButton.OnCheckedChangeListener getOnStarredClickListenerInstance() {
		return new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Long id = (Long) buttonView.getTag(R.id.entity_id);
				Context context = buttonView.getContext();
				TaskManager.toggleStarred(context, "com.dg.soda", id,
						isChecked);
			}
		};
	}

	/**
	 * Creates a row through the current layout and applies the user's font sizes and line limits
	 * to it. It relies on init having set layout, TITLE_LINES and NOTE_LINES, and the view's tag
	 * must be the ViewHolder, or the cast fails.
	 */
	public static View newView(Context context) {
		View view = layout.newView(context);
		ViewHolder holder = (ViewHolder) view.getTag();
		SharedPreferences prefs = PrefsHelper.getSettings(context);

		UIUtils.setFontSize(
				context,
				prefs,
				holder.title,
				R.string.key_pref_tasklist_title_font_size,
				R.integer.tasklist_title_font_size);

		UIUtils.setFontSize(
				context,
				prefs,
				holder.note,
				R.string.key_pref_tasklist_note_font_size,
				R.integer.tasklist_note_font_size);

		// setSingleLine(false) comes before setMaxLines because switching single-line mode off
		// resets the line limit in TextView; the reverse order would lose TITLE_LINES.
		holder.title.setSingleLine(false);
		holder.title.setEllipsize(TextUtils.TruncateAt.END);
		holder.title.setMaxLines(TITLE_LINES);

		// Same order for the note, using NOTE_LINES; a value of 0 here is paired with drawItem
		// hiding the note.
		holder.note.setSingleLine(false);
		holder.note.setEllipsize(TextUtils.TruncateAt.END);
		holder.note.setMaxLines(NOTE_LINES);

		// The star checkbox gets a tinted drawable from UIUtils instead of the default check mark.
		holder.starred.setButtonDrawable(UIUtils.starredTintedDrawable(context));

		return view;
	}

	/**
	 * Binds one task to a row, usually a recycled one, so every optional element is first reset
	 * and then turned on only when the task needs it. Checkbox listeners are detached while their
	 * state is set, common fields are drawn, layout.drawItem draws the layout's own part, and the
	 * slower decorations follow either here or in TaskListItemDecorationWorkerTask. A null
	 * onCompletedListener makes the checkbox read-only, and a null onStarredClickListener makes
	 * the star non-clickable.
	 */
	public static void drawItem(Context context, View view, ViewHolder holder,
			Task item, BoardListCriteria boardListCriteria,
			CompoundButton.OnCheckedChangeListener onCompletedListener, CompoundButton.OnCheckedChangeListener onStarredClickListener) {

		// Without a completion listener the checkbox is both disabled and not clickable, so it
		// only displays state.
		holder.completed.setEnabled(onCompletedListener != null);

		holder.completed.setClickable(onCompletedListener != null);

		// disable checked change listener before we set anything
		holder.completed.setOnCheckedChangeListener(null);

		// Set while no listener is attached, so binding a recycled row never fires the previous
		// task's listener and toggles a task.
		holder.completed.setChecked(item.getCompleted() != 0);
		holder.completed.setOnCheckedChangeListener(onCompletedListener);

		// used in onclick handlers
		holder.completed.setTag(R.id.entity_id, Long.valueOf(item.getId()));
		// The raw completion value is stored too, so the listener can tell completing from
		// reopening.
		holder.completed.setTag(R.id.completed, Long.valueOf(item.getCompleted()));

		// disable checked change listener before we set anything
		holder.starred.setOnCheckedChangeListener(null);
		holder.starred.setChecked(item.isStarred());
		// Completed tasks cannot be starred or unstarred from the list.
		holder.starred.setEnabled(item.getCompleted() == 0);
		holder.starred.setOnCheckedChangeListener(onStarredClickListener);

		// used in onclick handlers
		holder.starred.setTag(R.id.entity_id, Long.valueOf(item.getId()));

		// Rows are reused, so every optional element starts hidden; the render methods below only
		// ever make them visible.
		holder.breadcrumbPath.setVisibility(View.GONE);
		holder.totalBadge.setVisibility(View.GONE);
		holder.overdueBadge.setVisibility(View.GONE);
		holder.noteIcon.setVisibility(View.GONE);
		holder.additionalNotesCountBadge.setVisibility(View.GONE);
		holder.category_container.setVisibility(View.GONE);
		// The priority strip color comes from PRIORITIES, which getPriorityColor loads first if it
		// is empty.
		holder.priority.setBackgroundColor(getPriorityColor(context, item.getPriority()));
		holder.title.setTypeface(sTaskTitleTypeFace);

		// Completed rows take the tertiary text color and the disabled state, which also greys any
		// state-based colors on the title and note.
		if (holder.completed.isChecked()) {
			holder.title.setTextColor(UIUtils.getTertiaryTextColor(context));
			holder.title.setEnabled(false);
			holder.note.setEnabled(false);
			if (STRIKE_OUT) {
				holder.title.setPaintFlags(holder.title.getPaintFlags()
						| Paint.STRIKE_THRU_TEXT_FLAG);
				holder.note.setPaintFlags(holder.note.getPaintFlags()
						| Paint.STRIKE_THRU_TEXT_FLAG);
			}
		} else {
			// For incomplete tasks with a positive status whose metadata sets the task-foreground
			// flag, the title uses that status's foreground color, with the primary text color's
			// default passed as the parse fallback.
			if (item.getStatus() > 0 && STATUS_METADATA.get(item.getStatus()).isFlagTaskFg()) {
				holder.title.setTextColor(UIUtils.parseColor(
						STATUS_METADATA.get(item.getStatus()).getFgColor(),
						UIUtils.getPrimaryTextColor(context).getDefaultColor()));
			} else {
				// Otherwise the contrast color chosen from preferences applies.
				holder.title.setTextColor(sTaskTitleFontColorContrast);
			}
			holder.title.setEnabled(true);
			holder.note.setEnabled(true);
			// Clearing with AND NOT removes a strike left on this recycled row by a previously
			// bound completed task.
			if (STRIKE_OUT) {
				holder.title.setPaintFlags(holder.title.getPaintFlags()
						& (~Paint.STRIKE_THRU_TEXT_FLAG));
				holder.note.setPaintFlags(holder.note.getPaintFlags()
						& (~Paint.STRIKE_THRU_TEXT_FLAG));
			}
		}

		holder.title.setText(item.getTitle());
		holder.note.setText(item.getNote());
		// Hidden when the note is empty or NOTE_LINES is 0, so no blank line is reserved.
		holder.note.setVisibility(StringUtils.isEmpty(holder.note.getText())
				|| NOTE_LINES == 0 ? View.GONE : View.VISIBLE);

		// Clickable only when stars are editable, the task is incomplete and a listener exists;
		// all three must hold.
		holder.starred.setClickable(EDIT_STARRED  && !(item.getCompleted() != 0) && onStarredClickListener != null);

		// With editing on, an unstarred star stays visible so it can be tapped; otherwise only
		// starred tasks show it.
		if (EDIT_STARRED) {
			holder.starred.setVisibility(View.VISIBLE);
		} else {
			holder.starred.setVisibility(item.isStarred() ? View.VISIBLE : View.GONE);
		}

		// Runs after the shared fields are bound and before the decorations below.
		layout.drawItem(context, view, item);

		// A state of 0 means the list is not scrolling, so breadcrumb, related entities, child
		// counts and chips are loaded and drawn now; during scrolling that work is handed to
		// TaskListItemDecorationWorkerTask with the same row, holder and criteria.
		if (sSmartListPageScrollState == 0) {
			renderBreadcrumbPath(holder, item);
			// The SHOW flags limit which related lists TaskManager loads into the task;
			// renderIcons then reads exactly those lists.
			TaskManager.fetchWeakEntity(context, item, false, SHOW_FOLDER, SHOW_CONTEXT, SHOW_TAG, SHOW_GOAL, true, SHOW_ADDITIONAL_NOTES_COUNT_BADGE);
			// Fills task.count, which renderTaskCountBadge reads next.
			TaskManager.countDeepChildrenTasks(context, "com.dg.soda", item);
			// No animation on the synchronous path; the container appears at once.
			renderIcons(holder, item, boardListCriteria, false);
		} else {
			TaskListItemDecorationWorkerTask.decorateTaskListItem(view, holder, item, boardListCriteria);
		}
	}

	/**
	 * Rebuilds the icon caches: clears them, reads sizes, then calls each getter once so the
	 * enabled and disabled variants are created with the intended tint. It uses icon sizes and
	 * SHOW flags from loadSettings, so it must run after it. Note, breadcrumb and task-type icons
	 * are prebuilt only when shown; the others always are.
	 */
	public static void loadIcons(Context context) {
		ICON_RES_ID.clear();
		TINTED_ICONS.clear();
		TASK_TYPE_ICONS.clear();
		// Dimensions here are truncated to int rather than rounded.
		TASK_TYPE_ICON_SIZE = (int) context.getResources().getDimension(R.dimen.pref_tasklist_task_type_icon_size);
		SPACE_BETWEEN = (int) context.getResources().getDimension(R.dimen.space_between_categories);
		LEFT_RIGHT_PADDING = (int) context.getResources().getDimension(R.dimen.bottom_elements_lr_padding);

		if (TasklistDecorator.SHOW_NOTE_ICON) {
			getNoteIcon(context);
			getNoteDisabledIcon(context);
		}

		if (TasklistDecorator.SHOW_BREADCRUMB_PATH) {
			getBreadcrumbPathIcon(context, UIUtils.getIconTintDefaultColor(context));
			getBreadcrumbPathDisabledIcon(context);
		}

		if (TasklistDecorator.SHOW_TYPE_ICON) {
			getChildIcon(context);
			getChildDisabledIcon(context);
		}

		// With a custom color the enabled status icon is tinted with the stored int, defaulting to
		// an integer resource; otherwise with the theme default tint. Because the cache ignores
		// color, this first call fixes the tint that later calls such as renderStatus receive,
		// even though they pass the default tint.
		if (TasklistDecorator.USE_STATUS_CUSTOM_COLOR) {
			getStatusIcon(context, PrefsHelper.getSettings(context).getInt(
					context.getString(R.string.key_pref_tasklist_status_custom_color),
					context.getResources().getInteger(R.integer.pref_tasklist_status_custom_color_default)));
		} else {
			getStatusIcon(context, UIUtils.getIconTintDefaultColor(context));
		}
		// The disabled variant always uses the disabled text color, whatever the custom color
		// setting.
		getStatusDisabledIcon(context);

		if (TasklistDecorator.USE_FOLDER_CUSTOM_COLOR) {
			getFolderIcon(context, PrefsHelper.getSettings(context).getInt(
					context.getString(R.string.key_pref_tasklist_folder_custom_color),
					context.getResources().getInteger(R.integer.pref_tasklist_folder_custom_color_default)));
		} else {
			getFolderIcon(context, UIUtils.getIconTintDefaultColor(context));
		}
		getFolderDisabledIcon(context);

		if (TasklistDecorator.USE_CONTEXT_CUSTOM_COLOR) {
			getContextIcon(context, PrefsHelper.getSettings(context).getInt(
					context.getString(R.string.key_pref_tasklist_context_custom_color),
					context.getResources().getInteger(R.integer.pref_tasklist_context_custom_color_default)));
		} else {
			getContextIcon(context, UIUtils.getIconTintDefaultColor(context));
		}
		getContextDisabledIcon(context);

		if (TasklistDecorator.USE_TAG_CUSTOM_COLOR) {
			getTagIcon(context, PrefsHelper.getSettings(context).getInt(
					context.getString(R.string.key_pref_tasklist_tag_custom_color),
					context.getResources().getInteger(R.integer.pref_tasklist_tag_custom_color_default)));
		} else {
			getTagIcon(context, UIUtils.getIconTintDefaultColor(context));
		}
		getTagDisabledIcon(context);

		if (TasklistDecorator.USE_GOAL_CUSTOM_COLOR) {
			getGoalIcon(context, PrefsHelper.getSettings(context).getInt(
					context.getString(R.string.key_pref_tasklist_goal_custom_color),
					context.getResources().getInteger(R.integer.pref_tasklist_goal_custom_color_default)));
		} else {
			getGoalIcon(context, UIUtils.getIconTintDefaultColor(context));
		}
		getGoalDisabledIcon(context);

		// The top-row icons have no custom color option and are tinted with the default icon
		// color.
		getUrgentImportantIcon(context);
		getUrgentImportantDisabledIcon(context);

		getBatteryIcon(context);
		getBatteryDisabledIcon(context);

		getStartDateIcon(context);
		getStartDateDisabledIcon(context);

		getDueDateIcon(context);
		getDueDateDisabledIcon(context);

		getRepeatIcon(context);
		getRepeatDisabledIcon(context);

		getReminderIcon(context);
		getReminderDisabledIcon(context);

		getLocationIcon(context);
		getLocationDisabledIcon(context);

		// Prebuilds enabled and disabled icons for every task type except ChecklistItem.
		for (TaskType taskType : TaskType.values()) {
			if (taskType != TaskType.ChecklistItem) {
				getTaskTypeIcon(context, taskType.value());
				getTaskTypeDisabledIcon(context, taskType.value());
			}
		}
	}

	/**
	 * Replaces both status maps with every status from the database, parsing each metadata JSON
	 * string with Gson; a null metadata string gives a null entry in STATUS_METADATA.
	 */
	private static void loadStatus(Context context) {
		STATUS.clear();
		STATUS_METADATA.clear();
		StatusDao statusDao = new StatusDao(context, "com.dg.soda");
		List<Status> statusList = statusDao.findAll();
		for (Status status : statusList) {
			STATUS.put(status.getId(), status);
			BoardMetadata statusMetadata = new Gson().fromJson(
					status.getMetadata(), BoardMetadata.class);
			STATUS_METADATA.put(status.getId(), statusMetadata);
		}
	}

	/**
	 * Rebuilds priority colors from the priority boards: each board's title key is turned into a
	 * Priority through valueOf, so a key without a matching constant throws, and the background
	 * color is parsed with 0 as fallback.
	 */
	private static void loadPriorities(Context context) {
		PRIORITIES.clear();
		List<BoardListCriteria> criteriaList = BoardDao.getPriorities(context);
		for (BoardListCriteria criteria : criteriaList) {
			PRIORITIES.put(Priority.valueOf(criteria.getTitleResKey()).value(),
					UIUtils.parseColor(criteria.getMetadata().getBgColor(), 0));
		}
	}

	/**
	 * Reads every display setting into the static fields. Boolean defaults are stored as strings
	 * in resources and converted with Boolean.valueOf, so any default other than "true", ignoring
	 * case, means false.
	 */
	public static void loadSettings(Context context) {

		SharedPreferences prefs = PrefsHelper.getSettings(context);

		PRIORITY_MARGIN_TOP = context.getResources().getDimensionPixelSize(R.dimen.priority_margin_top);
		PRIORITY_MARGIN_BOTTOM = context.getResources().getDimensionPixelSize(R.dimen.priority_margin_bottom);
		PRIORITY_MARGIN_LEFT = context.getResources().getDimensionPixelSize(R.dimen.priority_margin_left);

		String currentValue = prefs.getString(context.getString(R.string.key_pref_tasklist_vertical_space), context.getString(R.string.pref_tasklist_vertical_space_default));
		// If the stored value is the second entry of the array, indexOf returns 1 and compact
		// spacing is on; the first entry gives 0 and an unlisted value -1, both false.
		COMPACT_VERTICAL_SPACE = Arrays.asList(context.getResources().getStringArray(R.array.pref_tasklist_vertical_space_index)).indexOf(currentValue) == 1;

		STRIKE_OUT = prefs.getBoolean(context.getString(R.string.key_pref_tasklist_strike_out), Boolean.valueOf(context.getString(R.string.pref_tasklist_strike_out_default)));

		EDIT_STARRED = prefs.getBoolean(context.getString(R.string.key_pref_tasklist_edit_starred), Boolean.valueOf(context.getString(R.string.pref_tasklist_edit_starred_default)));

		TITLE_LINES = prefs.getInt(context.getString(R.string.key_pref_tasklist_title_lines), context.getResources().getInteger(R.integer.pref_tasklist_title_lines_default));
		NOTE_LINES = prefs.getInt(context.getString(R.string.key_pref_tasklist_note_lines), context.getResources().getInteger(R.integer.pref_tasklist_note_lines_default));

		DATE_FORMAT = prefs.getString(context.getString(R.string.key_pref_date_format_task_list_item), context.getString(R.string.pref_date_format_task_list_item_default));

		TIME_FORMAT = DateHelper.getTimeFormatPattern(context);

		// The preference stores a dimension resource name that ResourceHelper turns into an id,
		// which is then read in pixels.
		int minHeightResId = ResourceHelper.getDimenResId(context, prefs.getString(context.getString(R.string.key_pref_tasklist_min_item_height), context.getString(R.string.pref_tasklist_min_item_height_default)));
		MIN_HEIGHT = (int) context.getResources().getDimensionPixelSize(minHeightResId);

		// equals is called on the stored string, which falls back to the resource default when
		// nothing is stored.
		if (prefs.getString(context.getString(R.string.key_pref_drag_grip), context.getString(R.string.pref_drag_grip_default)).equals("right")) {
			APPEND_DRAG_GRID = true;
		} else {
			APPEND_DRAG_GRID = false;
		}

		TEXT_SIZE_BREADCRUMB_PATH = prefs.getInt(
				context.getString(R.string.key_pref_tasklist_breadcrumb_path_font_size),
				context.getResources().getInteger(R.integer.tasklist_breadcrumb_path_font_size));
		// Same sp-to-pixel conversion as the other icon sizes, so the breadcrumb icon matches its
		// text height.
		ICON_SIZE_BREADCRUMB_PATH = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_BREADCRUMB_PATH,
				context.getResources().getDisplayMetrics());

		// Converted from dp, so it stays the same when the font scale changes.
		NOTE_ICON_SIZE = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, context.getResources().getInteger(R.integer.tasklist_note_icon_size),
				context.getResources().getDisplayMetrics());

		TEXT_SIZE_TOP = prefs.getInt(
				context.getString(R.string.key_pref_tasklist_top_font_size),
				context.getResources().getInteger(R.integer.tasklist_top_font_size));
		ICON_SIZE_TOP = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_TOP, context
						.getResources().getDisplayMetrics());

		FLOATING_DATE_ICON_WIDTH = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 6.0f, context
						.getResources().getDisplayMetrics());

		FLOATING_DATE_ICON_HEIGHT = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 10.0f, context
						.getResources().getDisplayMetrics());

		FLOATING_DATE_LEFT_MARGIN = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 2.0f, context
						.getResources().getDisplayMetrics());

		TEXT_SIZE_BOTTOM = prefs.getInt(
				context.getString(R.string.key_pref_tasklist_bottom_font_size),
				context.getResources().getInteger(R.integer.tasklist_bottom_font_size));
		ICON_SIZE_BOTTOM = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_BOTTOM,
				context.getResources().getDisplayMetrics());

		SHOW_START_DATE = prefs.getBoolean(
				context.getString(R.string.key_pref_tasklist_show_start_date),
				Boolean.valueOf(context.getString(R.string.pref_tasklist_show_start_date_default)));

		SHOW_START_DATE_ICON = prefs.getBoolean(
				context.getString(R.string.key_pref_tasklist_show_start_date_icon),
				Boolean.valueOf(context.getString(R.string.pref_tasklist_show_start_date_icon_default)));

		SHOW_DUE_DATE = prefs.getBoolean(
				context.getString(R.string.key_pref_tasklist_show_due_date),
				Boolean.valueOf(context.getString(R.string.pref_tasklist_show_due_date_default)));

		SHOW_DUE_DATE_ICON = prefs.getBoolean(
				context.getString(R.string.key_pref_tasklist_show_due_date_icon),
				Boolean.valueOf(context.getString(R.string.pref_tasklist_show_due_date_icon_default)));

		SHOW_DURATION = prefs.getBoolean(
				context.getString(R.string.key_pref_tasklist_show_duration),
				Boolean.valueOf(context.getString(R.string.pref_tasklist_show_duration_default)));

		SHOW_EISENHOWER = prefs.getBoolean(
				context.getString(R.string.key_pref_tasklist_show_eisenhower),
				Boolean.valueOf(context.getString(R.string.pref_tasklist_show_eisenhower_default)));

		SHOW_EISENHOWER_ICON = prefs.getBoolean(
				context.getString(R.string.key_pref_tasklist_show_eisenhower_icon),
				Boolean.valueOf(context.getString(R.string.pref_tasklist_show_eisenhower_icon_default)));

		SHOW_ENERGY = prefs.getBoolean(
				context.getString(R.string.key_pref_tasklist_show_energy),
				Boolean.valueOf(context.getString(R.string.pref_tasklist_show_energy_default)));

		SHOW_ENERGY_ICON = prefs.getBoolean(
				context.getString(R.string.key_pref_tasklist_show_energy_icon),
				Boolean.valueOf(context.getString(R.string.pref_tasklist_show_energy_icon_default)));

		SHOW_BREADCRUMB_PATH = prefs.getBoolean(
				context.getString(R.string.key_pref_tasklist_show_breadcrumb_path),
				Boolean.valueOf(context.getString(R.string.pref_tasklist_show_breadcrumb_path_default)));

		SHOW_TYPE_ICON = prefs.getBoolean(
				context.getString(R.string.key_pref_tasklist_show_type_icon),
				Boolean.valueOf(context.getString(R.string.pref_tasklist_show_type_icon_default)));

		SHOW_STATUS = prefs.getBoolean(
				context.getString(R.string.key_pref_tasklist_show_status),
				Boolean.valueOf(context.getString(R.string.pref_tasklist_show_status_default)));

		SHOW_FOLDER = prefs.getBoolean(
				context.getString(R.string.key_pref_tasklist_show_folder),
				Boolean.valueOf(context.getString(R.string.pref_tasklist_show_folder_default)));

		SHOW_CONTEXT = prefs.getBoolean(
				context.getString(R.string.key_pref_tasklist_show_context),
				Boolean.valueOf(context.getString(R.string.pref_tasklist_show_context_default)));

		SHOW_TAG = prefs.getBoolean(
				context.getString(R.string.key_pref_tasklist_show_tag),
				Boolean.valueOf(context.getString(R.string.pref_tasklist_show_tag_default)));

		SHOW_GOAL = prefs.getBoolean(
				context.getString(R.string.key_pref_tasklist_show_goal),
				Boolean.valueOf(context.getString(R.string.pref_tasklist_show_goal_default)));

		SHOW_NOTE_ICON = prefs.getBoolean(
				context.getString(R.string.key_pref_tasklist_show_note_icon),
				Boolean.valueOf(context.getString(R.string.pref_tasklist_show_note_icon_default)));

		SHOW_ADDITIONAL_NOTES_COUNT_BADGE = prefs.getBoolean(
				context.getString(R.string.key_pref_tasklist_show_additional_notes_count_badge),
				Boolean.valueOf(context.getString(R.string.pref_tasklist_show_additional_notes_count_badge_default)));

		USE_STATUS_CUSTOM_COLOR = prefs.getBoolean(
				context.getString(R.string.key_pref_tasklist_status_use_custom_color),
				Boolean.valueOf(context.getString(R.string.pref_tasklist_status_use_custom_color_default)));

		USE_FOLDER_CUSTOM_COLOR = prefs.getBoolean(
				context.getString(R.string.key_pref_tasklist_folder_use_custom_color),
				Boolean.valueOf(context.getString(R.string.pref_tasklist_folder_use_custom_color_default)));

		USE_CONTEXT_CUSTOM_COLOR = prefs.getBoolean(
				context.getString(R.string.key_pref_tasklist_context_use_custom_color),
				Boolean.valueOf(context.getString(R.string.pref_tasklist_context_use_custom_color_default)));

		USE_TAG_CUSTOM_COLOR = prefs.getBoolean(
				context.getString(R.string.key_pref_tasklist_tag_use_custom_color),
				Boolean.valueOf(context.getString(R.string.pref_tasklist_tag_use_custom_color_default)));

		USE_GOAL_CUSTOM_COLOR = prefs.getBoolean(
				context.getString(R.string.key_pref_tasklist_goal_use_custom_color),
				Boolean.valueOf(context.getString(R.string.pref_tasklist_goal_use_custom_color_default)));

		STATUS_DECORATION = prefs.getBoolean(
				context.getString(R.string.key_pref_tasklist_status_decoration),
				Boolean.valueOf(context.getString(R.string.pref_tasklist_status_decoration_default)));

		FOLDER_DECORATION = prefs.getBoolean(
				context.getString(R.string.key_pref_tasklist_folder_decoration),
				Boolean.valueOf(context.getString(R.string.pref_tasklist_folder_decoration_default)));

		CONTEXT_DECORATION = prefs.getBoolean(
				context.getString(R.string.key_pref_tasklist_context_decoration),
				Boolean.valueOf(context.getString(R.string.pref_tasklist_context_decoration_default)));

		TAG_DECORATION = prefs.getBoolean(
				context.getString(R.string.key_pref_tasklist_tag_decoration),
				Boolean.valueOf(context.getString(R.string.pref_tasklist_tag_decoration_default)));

		GOAL_DECORATION = prefs.getBoolean(
				context.getString(R.string.key_pref_tasklist_goal_decoration),
				Boolean.valueOf(context.getString(R.string.pref_tasklist_goal_decoration_default)));

		FOLDER_ICON_OFA = prefs.getBoolean(
				context.getString(R.string.key_pref_tasklist_folder_icon_one_for_all),
				Boolean.valueOf(context.getString(R.string.pref_tasklist_folder_icon_one_for_all_default)));

		CONTEXT_ICON_OFA = prefs.getBoolean(
				context.getString(R.string.key_pref_tasklist_context_icon_one_for_all),
				Boolean.valueOf(context.getString(R.string.pref_tasklist_context_icon_one_for_all_default)));

		TAG_ICON_OFA = prefs.getBoolean(
				context.getString(R.string.key_pref_tasklist_tag_icon_one_for_all),
				Boolean.valueOf(context.getString(R.string.pref_tasklist_tag_icon_one_for_all_default)));

		GOAL_ICON_OFA = prefs.getBoolean(
				context.getString(R.string.key_pref_tasklist_goal_icon_one_for_all),
				Boolean.valueOf(context.getString(R.string.pref_tasklist_goal_icon_one_for_all_default)));
	}

	/**
	 * Records, for seven start-date buckets, whether a color is used and which color, reading each
	 * pair from preferences with resource defaults; both arrays are keyed by R.string ids.
	 */
	private static void loadStartDateColors(Context context) {
		SharedPreferences prefs = PrefsHelper.getSettings(context);

		USE_DATE_COLOR.put(
				R.string.key_pref_use_startdate_started_color,
				prefs.getBoolean(context.getString(R.string.key_pref_use_startdate_started_color),
						Boolean.valueOf(context.getString(R.string.pref_use_startdate_started_color_default))));

		USE_DATE_COLOR.put(
				R.string.key_pref_use_startdate_today_color,
				prefs.getBoolean(context.getString(R.string.key_pref_use_startdate_today_color),
						Boolean.valueOf(context.getString(R.string.pref_use_startdate_today_color_default))));

		USE_DATE_COLOR.put(
				R.string.key_pref_use_startdate_tomorrow_color,
				prefs.getBoolean(context.getString(R.string.key_pref_use_startdate_tomorrow_color),
						Boolean.valueOf(context.getString(R.string.pref_use_startdate_tomorrow_color_default))));

		USE_DATE_COLOR.put(
				R.string.key_pref_use_startdate_next_7_color,
				prefs.getBoolean(context.getString(R.string.key_pref_use_startdate_next_7_color),
						Boolean.valueOf(context.getString(R.string.pref_use_startdate_next_7_color_default))));

		USE_DATE_COLOR.put(
				R.string.key_pref_use_startdate_7_14_color,
				prefs.getBoolean(context.getString(R.string.key_pref_use_startdate_7_14_color),
						Boolean.valueOf(context.getString(R.string.pref_use_startdate_7_14_color_default))));

		USE_DATE_COLOR.put(
				R.string.key_pref_use_startdate_next_30_color,
				prefs.getBoolean(context.getString(R.string.key_pref_use_startdate_next_30_color),
						Boolean.valueOf(context.getString(R.string.pref_use_startdate_next_30_color_default))));

		USE_DATE_COLOR.put(
				R.string.key_pref_use_startdate_over_30_color,
				prefs.getBoolean(context.getString(R.string.key_pref_use_startdate_over_30_color),
						Boolean.valueOf(context.getString(R.string.pref_use_startdate_over_30_color_default))));

		DATE_COLOR.put(
				R.string.key_pref_startdate_started_color,
				prefs.getInt(context.getString(R.string.key_pref_startdate_started_color),
						context.getResources().getInteger(R.integer.pref_startdate_started_color_default)));

		DATE_COLOR.put(
				R.string.key_pref_startdate_today_color,
				prefs.getInt(context.getString(R.string.key_pref_startdate_today_color),
						context.getResources().getInteger(R.integer.pref_startdate_today_color_default)));

		DATE_COLOR.put(
				R.string.key_pref_startdate_tomorrow_color,
				prefs.getInt(context.getString(R.string.key_pref_startdate_tomorrow_color),
						context.getResources().getInteger(R.integer.pref_startdate_tomorrow_color_default)));

		DATE_COLOR.put(
				R.string.key_pref_startdate_next_7_color,
				prefs.getInt(context.getString(R.string.key_pref_startdate_next_7_color),
						context.getResources().getInteger(R.integer.pref_startdate_next_7_color_default)));

		DATE_COLOR.put(
				R.string.key_pref_startdate_7_14_color,
				prefs.getInt(context.getString(R.string.key_pref_startdate_7_14_color),
						context.getResources().getInteger(R.integer.pref_startdate_7_14_color_default)));

		DATE_COLOR.put(
				R.string.key_pref_startdate_next_30_color,
				prefs.getInt(context.getString(R.string.key_pref_startdate_next_30_color),
						context.getResources().getInteger(R.integer.pref_startdate_next_30_color_default)));

		DATE_COLOR.put(
				R.string.key_pref_startdate_over_30_color,
				prefs.getInt(context.getString(R.string.key_pref_startdate_over_30_color),
						context.getResources().getInteger(R.integer.pref_startdate_over_30_color_default)));
	}

	/**
	 * Same for seven due-date buckets; their R.string ids differ from the start-date ones, so both
	 * sets share USE_DATE_COLOR and DATE_COLOR without overwriting each other.
	 */
	private static void loadDueDateColors(Context context) {
		SharedPreferences prefs = PrefsHelper.getSettings(context);
		USE_DATE_COLOR.put(
				R.string.key_pref_use_duedate_overdue_color,
				prefs.getBoolean(context.getString(R.string.key_pref_use_duedate_overdue_color),
						Boolean.valueOf(context.getString(R.string.pref_use_duedate_overdue_color_default))));

		USE_DATE_COLOR.put(
				R.string.key_pref_use_duedate_today_color,
				prefs.getBoolean(context.getString(R.string.key_pref_use_duedate_today_color),
						Boolean.valueOf(context.getString(R.string.pref_use_duedate_today_color_default))));

		USE_DATE_COLOR.put(
				R.string.key_pref_use_duedate_tomorrow_color,
				prefs.getBoolean(context.getString(R.string.key_pref_use_duedate_tomorrow_color),
						Boolean.valueOf(context.getString(R.string.pref_use_duedate_tomorrow_color_default))));

		USE_DATE_COLOR.put(
				R.string.key_pref_use_duedate_next_7_color,
				prefs.getBoolean(context.getString(R.string.key_pref_use_duedate_next_7_color), Boolean.valueOf(context.getString(R.string.pref_use_duedate_next_7_color_default))));

		USE_DATE_COLOR.put(
				R.string.key_pref_use_duedate_7_14_color,
				prefs.getBoolean(context.getString(R.string.key_pref_use_duedate_7_14_color), Boolean.valueOf(context.getString(R.string.pref_use_duedate_7_14_color_default))));

		USE_DATE_COLOR.put(
				R.string.key_pref_use_duedate_next_30_color,
				prefs.getBoolean(context.getString(R.string.key_pref_use_duedate_next_30_color),
						Boolean.valueOf(context.getString(R.string.pref_use_duedate_next_30_color_default))));

		USE_DATE_COLOR.put(
				R.string.key_pref_use_duedate_over_30_color,
				prefs.getBoolean(context.getString(R.string.key_pref_use_duedate_over_30_color),
						Boolean.valueOf(context.getString(R.string.pref_use_duedate_over_30_color_default))));

		DATE_COLOR.put(
				R.string.key_pref_duedate_overdue_color,
				prefs.getInt(context.getString(R.string.key_pref_duedate_overdue_color), context.getResources().getInteger(R.integer.pref_duedate_overdue_color_default)));

		DATE_COLOR.put(
				R.string.key_pref_duedate_today_color,
				prefs.getInt(context.getString(R.string.key_pref_duedate_today_color), context.getResources().getInteger(R.integer.pref_duedate_today_color_default)));

		DATE_COLOR.put(
				R.string.key_pref_duedate_tomorrow_color,
				prefs.getInt(context.getString(R.string.key_pref_duedate_tomorrow_color),
						context.getResources().getInteger(R.integer.pref_duedate_tomorrow_color_default)));

		DATE_COLOR.put(
				R.string.key_pref_duedate_next_7_color,
				prefs.getInt(context.getString(R.string.key_pref_duedate_next_7_color), context.getResources().getInteger(R.integer.pref_duedate_next_7_color_default)));

		DATE_COLOR.put(
				R.string.key_pref_duedate_7_14_color,
				prefs.getInt(context.getString(R.string.key_pref_duedate_7_14_color), context.getResources().getInteger(R.integer.pref_duedate_7_14_color_default)));

		DATE_COLOR.put(
				R.string.key_pref_duedate_next_30_color,
				prefs.getInt(context.getString(R.string.key_pref_duedate_next_30_color), context.getResources().getInteger(R.integer.pref_duedate_next_30_color_default)));

		DATE_COLOR.put(
				R.string.key_pref_duedate_over_30_color,
				prefs.getInt(context.getString(R.string.key_pref_duedate_over_30_color),
						context.getResources().getInteger(R.integer.pref_duedate_over_30_color_default)));
	}

	/**
	 * Loads priorities lazily when the map is empty, for instance if this runs before init; an
	 * absent priority yields 0. With no priority boards the map stays empty and every call queries
	 * again.
	 */
	public static int getPriorityColor(Context context, int priority) {
		if (PRIORITIES.size() == 0) {
			loadPriorities(context);
		}
		return PRIORITIES.get(priority);
	}

	/**
	 * Enabled status icon tinted with the given color and cached under state_enabled; since the
	 * color is not in the cache key, it only matters on the first call after the cache is cleared.
	 */
	public static Drawable getStatusIcon(Context context, int color) {
		return getIcon(context, R.drawable.no_padding_ic_status,
				ICON_SIZE_BOTTOM, color, android.R.attr.state_enabled);
	}

	/**
	 * The disabled color is the primary text color's value for the not-enabled state, with 0 as
	 * fallback if that list has none.
	 */
	public static Drawable getStatusDisabledIcon(Context context) {
		return getIcon(
				context,
				R.drawable.no_padding_ic_status,
				ICON_SIZE_BOTTOM,
				UIUtils.getPrimaryTextColor(context).getColorForState(new int[] { -android.R.attr.state_enabled }, 0),
				-android.R.attr.state_enabled);
	}

	/**
	 * Same pattern as the status icon, for the folder drawable at the bottom icon size.
	 */
	public static Drawable getFolderIcon(Context context, int color) {
		return getIcon(context, R.drawable.no_padding_ic_folder,
				ICON_SIZE_BOTTOM, color, android.R.attr.state_enabled);
	}

	public static Drawable getFolderDisabledIcon(Context context) {
		return getIcon(
				context,
				R.drawable.no_padding_ic_folder,
				ICON_SIZE_BOTTOM,
				UIUtils.getPrimaryTextColor(context).getColorForState(new int[] { -android.R.attr.state_enabled }, 0),
				-android.R.attr.state_enabled);
	}

	/**
	 * Same pattern for the context drawable.
	 */
	public static Drawable getContextIcon(Context context, int color) {
		return getIcon(context, R.drawable.no_padding_ic_context,
				ICON_SIZE_BOTTOM, color, android.R.attr.state_enabled);
	}

	public static Drawable getContextDisabledIcon(Context context) {
		return getIcon(
				context,
				R.drawable.no_padding_ic_context,
				ICON_SIZE_BOTTOM,
				UIUtils.getPrimaryTextColor(context).getColorForState(new int[] { -android.R.attr.state_enabled }, 0),
				-android.R.attr.state_enabled);
	}

	/**
	 * Same pattern for the tag drawable.
	 */
	public static Drawable getTagIcon(Context context, int color) {
		return getIcon(context, R.drawable.no_padding_ic_tag,
				ICON_SIZE_BOTTOM, color, android.R.attr.state_enabled);
	}

	public static Drawable getTagDisabledIcon(Context context) {
		return getIcon(
				context,
				R.drawable.no_padding_ic_tag,
				ICON_SIZE_BOTTOM,
				UIUtils.getPrimaryTextColor(context).getColorForState(new int[] { -android.R.attr.state_enabled }, 0),
				-android.R.attr.state_enabled);
	}

	/**
	 * Same pattern for the goal drawable.
	 */
	public static Drawable getGoalIcon(Context context, int color) {
		return getIcon(context, R.drawable.no_padding_ic_goal,
				ICON_SIZE_BOTTOM, color, android.R.attr.state_enabled);
	}

	public static Drawable getGoalDisabledIcon(Context context) {
		return getIcon(
				context,
				R.drawable.no_padding_ic_goal,
				ICON_SIZE_BOTTOM,
				UIUtils.getPrimaryTextColor(context).getColorForState(new int[] { -android.R.attr.state_enabled }, 0),
				-android.R.attr.state_enabled);
	}

	/**
	 * Top-row icons are sized with ICON_SIZE_TOP and always tinted with the default icon color.
	 */
	public static Drawable getUrgentImportantIcon(Context context) {
		return getIcon(context, R.drawable.no_padding_ic_eisenhower_matrix,
				ICON_SIZE_TOP, UIUtils.getIconTintDefaultColor(context), android.R.attr.state_enabled);
	}

	public static Drawable getUrgentImportantDisabledIcon(Context context) {
		return getIcon(
				context,
				R.drawable.no_padding_ic_eisenhower_matrix,
				ICON_SIZE_TOP,
				UIUtils.getPrimaryTextColor(context).getColorForState(new int[] { -android.R.attr.state_enabled }, 0),
				-android.R.attr.state_enabled);
	}

	public static Drawable getBatteryIcon(Context context) {
		return getIcon(context, R.drawable.no_padding_ic_battery,
				ICON_SIZE_TOP, UIUtils.getIconTintDefaultColor(context), android.R.attr.state_enabled);
	}

	public static Drawable getBatteryDisabledIcon(Context context) {
		return getIcon(
				context,
				R.drawable.no_padding_ic_battery,
				ICON_SIZE_TOP,
				UIUtils.getPrimaryTextColor(context).getColorForState(new int[] { -android.R.attr.state_enabled }, 0),
				-android.R.attr.state_enabled);
	}

	/**
	 * The drawable comes from the board titled "StartDate" through getIconResId, so a changed
	 * board icon shows once loadIcons clears ICON_RES_ID and TINTED_ICONS.
	 */
	public static Drawable getStartDateIcon(Context context) {
		return getIcon(context, getIconResId(context, "StartDate"),
				ICON_SIZE_TOP, UIUtils.getIconTintDefaultColor(context), android.R.attr.state_enabled);
	}

	public static Drawable getStartDateDisabledIcon(Context context) {
		return getIcon(
				context,
				getIconResId(context, "StartDate"),
				ICON_SIZE_TOP,
				UIUtils.getPrimaryTextColor(context).getColorForState(new int[] { -android.R.attr.state_enabled }, 0),
				-android.R.attr.state_enabled);
	}

	/**
	 * Same as the start date icon, using the board titled "DueDate".
	 */
	public static Drawable getDueDateIcon(Context context) {
		return getIcon(context, getIconResId(context, "DueDate"),
				ICON_SIZE_TOP, UIUtils.getIconTintDefaultColor(context), android.R.attr.state_enabled);
	}

	public static Drawable getDueDateDisabledIcon(Context context) {
		return getIcon(
				context,
				getIconResId(context, "DueDate"),
				ICON_SIZE_TOP,
				UIUtils.getPrimaryTextColor(context).getColorForState(new int[] { -android.R.attr.state_enabled }, 0),
				-android.R.attr.state_enabled);
	}

	/**
	 * Uses the width-and-height overload: FLOATING_DATE_ICON_WIDTH wide and ICON_SIZE_TOP high,
	 * tinted with the color resource the theme attribute ic_floating points to.
	 */
	public static Drawable getFloatingDateIcon(Context context) {
		return getIcon(
				context,
				R.drawable.floating,
				FLOATING_DATE_ICON_WIDTH,
				ICON_SIZE_TOP,
				context.getResources().getColor(
						UIUtils.getThemeResourceId(context, R.attr.ic_floating)),
				android.R.attr.state_enabled);
	}

	/**
	 * Same size as the enabled floating icon, in the disabled text color.
	 */
	public static Drawable getFloatingDateDisabledIcon(Context context) {
		return getIcon(
				context,
				R.drawable.floating,
				FLOATING_DATE_ICON_WIDTH,
				ICON_SIZE_TOP,
				UIUtils.getPrimaryTextColor(context).getColorForState(new int[] { -android.R.attr.state_enabled }, 0),
				-android.R.attr.state_enabled);
	}

	public static Drawable getRepeatIcon(Context context) {
		return getIcon(context, R.drawable.no_padding_ic_repeat,
				ICON_SIZE_TOP, UIUtils.getIconTintDefaultColor(context), android.R.attr.state_enabled);
	}

	public static Drawable getRepeatDisabledIcon(Context context) {
		return getIcon(
				context,
				R.drawable.no_padding_ic_repeat,
				ICON_SIZE_TOP,
				UIUtils.getPrimaryTextColor(context).getColorForState(new int[] { -android.R.attr.state_enabled }, 0),
				-android.R.attr.state_enabled);
	}

	public static Drawable getReminderIcon(Context context) {
		return getIcon(context, R.drawable.no_padding_ic_reminder,
				ICON_SIZE_TOP, UIUtils.getIconTintDefaultColor(context), android.R.attr.state_enabled);
	}

	public static Drawable getReminderDisabledIcon(Context context) {
		return getIcon(
				context,
				R.drawable.no_padding_ic_reminder,
				ICON_SIZE_TOP,
				UIUtils.getPrimaryTextColor(context).getColorForState(new int[] { -android.R.attr.state_enabled }, 0),
				-android.R.attr.state_enabled);
	}

	public static Drawable getLocationIcon(Context context) {
		return getIcon(context, R.drawable.no_padding_ic_location,
				ICON_SIZE_TOP, UIUtils.getIconTintDefaultColor(context), android.R.attr.state_enabled);
	}

	public static Drawable getLocationDisabledIcon(Context context) {
		return getIcon(
				context,
				R.drawable.no_padding_ic_location,
				ICON_SIZE_TOP,
				UIUtils.getPrimaryTextColor(context).getColorForState(new int[] { -android.R.attr.state_enabled }, 0),
				-android.R.attr.state_enabled);
	}

	/**
	 * Note icons use NOTE_ICON_SIZE, which is in dp rather than following the font size.
	 */
	public static Drawable getNoteIcon(Context context) {
		return getIcon(context, R.drawable.ic_note, NOTE_ICON_SIZE,
				UIUtils.getIconTintDefaultColor(context), android.R.attr.state_enabled);
	}

	public static Drawable getNoteDisabledIcon(Context context) {
		return getIcon(
				context,
				R.drawable.ic_note,
				NOTE_ICON_SIZE,
				UIUtils.getPrimaryTextColor(context).getColorForState(new int[] { -android.R.attr.state_enabled }, 0),
				-android.R.attr.state_enabled);
	}

	/**
	 * Resolves a board title key to a drawable. A cached id is returned directly; otherwise the
	 * board is looked up, and only when its metadata marks an icon marker with a non-empty icon
	 * key is the drawable named "no_padding_" plus that key looked up and cached; an icon key
	 * "ic_x" leads to no_padding_ic_x. getIdentifier gives 0 when no such drawable exists, and
	 * that 0 is cached too. Every other case returns the untitled drawable without caching.
	 */
	private static int getIconResId(Context context, String iconResKey) {
		int iconResId;
		if (ICON_RES_ID.get(iconResKey) != null) {
			iconResId = ICON_RES_ID.get(iconResKey);
		} else {
			Board board = BoardDao.findBoardByTitleResKey(context, "com.dg.soda", iconResKey);
			if (board != null && board.getMetadata().isMarkerTypeIcon() && !TextUtils.isEmpty(board.getMetadata().getIconKey())) {
				iconResId = context.getResources().getIdentifier("no_padding_" + board.getMetadata().getIconKey(), "drawable", context.getPackageName());
				ICON_RES_ID.put(iconResKey, iconResId);
			} else {
				iconResId = R.drawable.untitled;
			}
		}

		return iconResId;
	}

	/**
	 * Returns the cached drawable for this id and state, or builds it: decode the resource, fall
	 * back to the untitled drawable when decoding yields null, scale to a size-by-size square,
	 * wrap and mutate, set bounds and tint. With size 24 and a 48-pixel source, the result is a 24
	 * by 24 bitmap with bounds 0, 0, 24, 24.
	 */
	private static Drawable getIcon(Context context, int id, int size, int color, int state) {
		Drawable icon;
		SparseArray<Drawable> iconStateColorMap = TINTED_ICONS.get(id);
		if (iconStateColorMap == null) {
			iconStateColorMap = new SparseArray<>();
			TINTED_ICONS.put(id, iconStateColorMap);
		}
		icon = iconStateColorMap.get(state);
		if (icon == null) {
			BitmapFactory.Options tintedBitmapOpts = new BitmapFactory.Options();
			tintedBitmapOpts.inMutable = true;
			tintedBitmapOpts.inSampleSize = size;
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);

			// BitmapFactory returns null for resources it cannot decode as bitmaps, such as XML
			// drawables.
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.untitled);
			}

			// Filtering is on, so downscaled icons are smoothed rather than pixelated.
			bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
			// mutate keeps the color filter on this instance, off other drawables built from the
			// same state.
			icon = new BitmapDrawable(context.getResources(), bitmap).mutate();
			// Bounds are required because callers use setCompoundDrawables, which does not measure
			// the drawable itself.
			icon.setBounds(0, 0, size, size);
			// SRC_ATOP keeps the bitmap's alpha and replaces its color, so transparent areas stay
			// transparent.
			icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			iconStateColorMap.put(state, icon);
		}
		return icon;
	}

	/**
	 * Non-square variant: looks up the cache by id and state like the square one; otherwise
	 * UIUtils.getSizedIcon builds the drawable at the given width and height with the given color.
	 */
	private static Drawable getIcon(Context context, int id, int width,
			int height, int color, int state) {
		Drawable icon;

		SparseArray<Drawable> iconStateColorMap = TINTED_ICONS.get(id);
		if (iconStateColorMap == null) {
			iconStateColorMap = new SparseArray<Drawable>();
			TINTED_ICONS.put(id, iconStateColorMap);
		}

		icon = iconStateColorMap.get(state);
		if (icon == null) {
			icon = UIUtils.getSizedIcon(context, id, width, height, color);
		}

		return icon;
	}

	/**
	 * Breadcrumb icons are sized from the breadcrumb font size so they line up with the path text.
	 */
	public static Drawable getBreadcrumbPathIcon(Context context, int color) {
		return getIcon(context, R.drawable.no_padding_ic_project,
				ICON_SIZE_BREADCRUMB_PATH, color, android.R.attr.state_enabled);
	}

	public static Drawable getBreadcrumbPathDisabledIcon(Context context) {
		return getIcon(
				context,
				R.drawable.no_padding_ic_project,
				ICON_SIZE_BREADCRUMB_PATH,
				UIUtils.getPrimaryTextColor(context).getColorForState(new int[] { -android.R.attr.state_enabled }, 0),
				-android.R.attr.state_enabled);
	}

	/**
	 * The child icon is cached in TASK_TYPE_ICONS under type -1, next to the real task types.
	 */
	public static Drawable getChildIcon(Context context) {
		return getChildTaskTypeIcon(context, -1,
				UIUtils.getIconTintDefaultColor(context), android.R.attr.state_enabled);
	}

	public static Drawable getChildDisabledIcon(Context context) {
		return getChildTaskTypeIcon(
				context,
				-1,
				UIUtils.getPrimaryTextColor(context).getColorForState(new int[] { -android.R.attr.state_enabled }, 0),
				-android.R.attr.state_enabled);
	}

	/**
	 * Resolves the "ic_task_type_child" attribute through the theme, so the bitmap can differ
	 * between themes, then builds the drawable and caches it under the given state.
	 */
	private static Drawable getChildTaskTypeIcon(Context context, int type,
			int color, int state) {
		Drawable icon;

		SparseArray<Drawable> iconStateColorMap = TASK_TYPE_ICONS.get(type);
		if (iconStateColorMap == null) {
			iconStateColorMap = new SparseArray<>();
			TASK_TYPE_ICONS.put(type, iconStateColorMap);
		}

		icon = iconStateColorMap.get(state);
		if (icon == null) {
			int iconResourceId = UIUtils.getResId(context, "ic_task_type_child", "attr");
			icon = getTaskTypeDrawable(context, iconResourceId, color);
			iconStateColorMap.put(state, icon);
		}

		return icon;
	}

	public static Drawable getTaskTypeIcon(Context context, int type) {
		return getTaskTypeIcon(context, type,
				UIUtils.getIconTintDefaultColor(context), android.R.attr.state_enabled);
	}

	public static Drawable getTaskTypeDisabledIcon(Context context, int type) {
		return getTaskTypeIcon(
				context,
				type,
				UIUtils.getPrimaryTextColor(context).getColorForState(new int[] { -android.R.attr.state_enabled }, 0),
				-android.R.attr.state_enabled);
	}

	/**
	 * Same as the child icon, but the attribute name comes from the icon key of
	 * TaskType.getTaskType(type).
	 */
	private static Drawable getTaskTypeIcon(Context context, int type,
			int color, int state) {
		Drawable icon;

		SparseArray<Drawable> iconStateColorMap = TASK_TYPE_ICONS.get(type);
		if (iconStateColorMap == null) {
			iconStateColorMap = new SparseArray<>();
			TASK_TYPE_ICONS.put(type, iconStateColorMap);
		}

		icon = iconStateColorMap.get(state);
		if (icon == null) {
			int resId = UIUtils.getResId(context, TaskType.getTaskType(type).getIconResKey(), "attr");
			icon = getTaskTypeDrawable(context, resId, color);
			iconStateColorMap.put(state, icon);
		}

		return icon;
	}

	/**
	 * Turns a theme attribute id into the drawable it points to, decodes it, scales it to a
	 * TASK_TYPE_ICON_SIZE square, mutates it, sets bounds and tints it with SRC_ATOP.
	 */
	private static Drawable getTaskTypeDrawable(Context context, int resId,
			int color) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
				UIUtils.getThemeResourceId(context, resId));

		bitmap = Bitmap.createScaledBitmap(bitmap, TASK_TYPE_ICON_SIZE, TASK_TYPE_ICON_SIZE, true);

		Drawable rc = new BitmapDrawable(context.getResources(), bitmap).mutate();
		rc.setBounds(0, 0, TASK_TYPE_ICON_SIZE, TASK_TYPE_ICON_SIZE);
		rc.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		return rc;
	}

	/**
	 * A TextView holding only a leading drawable; the bottom text size keeps its height in line
	 * with the category chips, and the drawable needs bounds already set.
	 */
	public static View createLeadingIconView(Context context, Drawable drawable) {
		TextView iconText = new TextView(context);
		iconText.setGravity(Gravity.CENTER_VERTICAL);
		iconText.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_BOTTOM);
		iconText.setCompoundDrawables(drawable, null, null, null);
		return iconText;
	}

	/**
	 * Builds one category chip for a FlowLayout with a right margin, bottom font size, side
	 * padding and secondary text color. Metadata styling applies only when decorate is true and
	 * the task is incomplete; completed tasks get a disabled, optionally struck chip; dr, when
	 * given, sits left of the text with padding.
	 */
	public static TextView createCategoryTextView(Context context, String text,
			BoardMetadata metadata, Drawable dr, boolean decorate, long completed) {
		TextView rc = new TextView(context);
		rc.setLayoutParams(new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		((FlowLayout.LayoutParams)rc.getLayoutParams()).setMargins(0, 0, context.getResources().getDimensionPixelSize(R.dimen.category_container_margin_right), 0);
		rc.setGravity(Gravity.CENTER_VERTICAL);

		rc.setPadding(LEFT_RIGHT_PADDING, 0, LEFT_RIGHT_PADDING, 0);
		rc.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_BOTTOM);
		rc.setTextColor(UIUtils.getSecondaryTextColor(context));

		if (decorate && completed == 0 ) {
			// Passed as the last CustomShapeDrawable argument: 2 when the stroke marker is set, -1
			// otherwise.
			int strokeColor = -1;

			boolean isMarkerTypeTextBgStroke = metadata.isMarkerTypeTextBgStroke();

			if (isMarkerTypeTextBgStroke) {
				strokeColor = 2;
				isMarkerTypeTextBgStroke = true;
			}

			// Either the background or the stroke marker leads to a shape background; only the
			// stroke marker sets the value 2 above.
			if (metadata.isMarkerTypeTextBg()) {
				isMarkerTypeTextBgStroke = true;
			}

			// A foreground marker replaces the secondary text color, with the primary text color's
			// default as parse fallback.
			if (metadata.isMarkerTypeTextFg()) {
				rc.setTextColor(UIUtils.parseColor(metadata.getFgColor(), UIUtils.getPrimaryTextColor(context).getDefaultColor()));
			}

			if (isMarkerTypeTextBgStroke) {
				// Both colors are parsed with 0 as fallback, and 0 is fully transparent.
				int backgroundColor = UIUtils.parseColor(metadata.getBgColor(), 0);
				int parseStrokeColor = UIUtils.parseColor(metadata.getStrokeColor(), 0);
				final CustomShapeDrawable shapeDrawable = new CustomShapeDrawable(new RectShape(), backgroundColor, parseStrokeColor, strokeColor);
				// setBackground exists only from Jelly Bean on; earlier versions take
				// setBackgroundDrawable.
				if (UIUtils.isJellyBean()) {
					rc.setBackground(shapeDrawable);
				} else {
					rc.setBackgroundDrawable(shapeDrawable);
				}
			}
		}

		// Completed chips are disabled, and struck only when STRIKE_OUT is on.
		if (completed > 0) {
			rc.setEnabled(false);
			if (STRIKE_OUT) {
				rc.setPaintFlags(rc.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			}
		}

		rc.setText(text);
		// Without an icon the chip stays plain text with no drawable padding.
		if (dr != null) {
			rc.setCompoundDrawables(dr, null, null, null);
			rc.setCompoundDrawablePadding(context.getResources().getDimensionPixelSize(R.dimen.category_icon_right_padding));
		}
		return rc;
	}

	/**
	 * Shown only when the preference is on and holder.filterEnabled is true;
	 * TaskManager.buildBreadcrumb fills task.breadcrumbPath, and a null path leaves the view
	 * hidden as drawItem left it. The icon and enabled state follow the completion checkbox, which
	 * drawItem has already set.
	 */
	public static void renderBreadcrumbPath(ViewHolder holder, Task task) {
		if (SHOW_BREADCRUMB_PATH && holder.filterEnabled) {
			Context context = holder.breadcrumbPath.getContext();

			TaskManager.buildBreadcrumb(context, "com.dg.soda", task);

			if (task.breadcrumbPath != null) {
				holder.breadcrumbPath.setVisibility(View.VISIBLE);
				holder.breadcrumbPath.setText(task.breadcrumbPath);
				holder.breadcrumbPath.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						TEXT_SIZE_BREADCRUMB_PATH);

				final Drawable dr;
				if (holder.completed.isChecked()) {
					holder.breadcrumbPath.setEnabled(false);
					if (TasklistDecorator.STRIKE_OUT) {
						holder.breadcrumbPath.setPaintFlags(holder.note.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					}
					dr = getBreadcrumbPathDisabledIcon(context);
				} else {
					holder.breadcrumbPath.setEnabled(true);
					if (TasklistDecorator.STRIKE_OUT) {
						holder.breadcrumbPath.setPaintFlags(holder.note.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
					}
					dr = getBreadcrumbPathIcon(context, UIUtils.getIconTintDefaultColor(context));
				}

				holder.breadcrumbPath.setCompoundDrawables(dr, null, null, null);
			}
		}
	}

	/**
	 * Renders the reminder time, note icon, badges and category chips of one row from lists
	 * already loaded into the task. With animate true the chip container fades in; otherwise it
	 * appears at once.
	 */
	public static void renderIcons(ViewHolder holder, Task task, BoardListCriteria criteria, boolean animate) {
		ViewGroup category_container = holder.category_container;

		Context context = category_container.getContext();

		// Reminder time is shown only when criteria exist and their metadata asks for it.
		if (criteria != null) {
			if (criteria.getMetadata().isShowReminderTime()) {
				renderReminderTime(context, holder, task);
			}
		}

		if (TasklistDecorator.SHOW_NOTE_ICON && StringUtils.isNotBlank(task.getNote())) {
			renderNoteIcon(context, holder, task);
		}

		renderTaskCountBadge(context, holder, task);

		renderAdditionalNotesCountBadge(context, holder, task);

		// The container is hidden and emptied first, so chips from a previous task never remain;
		// it is shown again only when at least one category below qualifies.
		category_container.setVisibility(View.GONE);
		category_container.removeAllViews();

		if ((TasklistDecorator.SHOW_STATUS && task.getStatus() != 0) ||
				(TasklistDecorator.SHOW_FOLDER && !task.getFolderList().isEmpty()) ||
				(TasklistDecorator.SHOW_CONTEXT && !task.getContextList().isEmpty()) ||
				(TasklistDecorator.SHOW_TAG && !task.getTagList().isEmpty()) ||
				(TasklistDecorator.SHOW_GOAL && !task.getGoalList().isEmpty())) {

			if (TasklistDecorator.SHOW_STATUS && task.getStatus() > 0) {
				renderStatus(context, category_container, task);
			}

			if (TasklistDecorator.SHOW_FOLDER && !task.getFolderList().isEmpty()) {
				renderFolder(context, category_container, task);
			}

			if (TasklistDecorator.SHOW_CONTEXT && !task.getContextList().isEmpty()) {
				renderContext(context, category_container, task);
			}

			if (TasklistDecorator.SHOW_TAG && !task.getTagList().isEmpty()) {
				renderTag(context, category_container, task);
			}

			if (TasklistDecorator.SHOW_GOAL && !task.getGoalList().isEmpty()) {
				renderGoal(context, category_container, task);
			}

			// When animating, visibility is set as the animation starts; otherwise immediately.
			if (animate) {
				renderAnimation(context, category_container);
			} else {
				category_container.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Runs the fade-in only when chips exist; the listener makes the container visible at
	 * animation start, so it does not appear before the animation plays. With no children it stays
	 * hidden.
	 */
	private static void renderAnimation(Context context, final ViewGroup container) {
		if (container.getChildCount() > 0) {
			Animation topInAnim = AnimationUtils.loadAnimation(context, R.anim.fade_in_top);

			topInAnim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					container.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});

			container.startAnimation(topInAnim);
		}
	}

	/**
	 * Shows the nearest reminder time in the row's top area. It works on a copy, so removals do
	 * not alter the task's own list; geofence reminders and those ReminderManager says cannot be
	 * snoozed are dropped, and if none remain nothing is drawn.
	 */
	private static void renderReminderTime(Context context, ViewHolder holder, Task task) {
		if (task.getReminderList().isEmpty()) {
			return;
		}

		List<Reminder> reminderList = new ArrayList<>(task.getReminderList());
		Iterator<Reminder> iterator = reminderList.iterator();

		while (iterator.hasNext()) {
			Reminder reminder = (Reminder) iterator.next();

			if (reminder.getType() == ReminderTypeEnum.Geofence.value()) {
				iterator.remove();
			} else if (!ReminderManager.canBeSnoozed(reminder)) {
				iterator.remove();
			}
		}

		if (reminderList.isEmpty()) {
			return;
		}

		// Active and snoozed reminders sort before others, and among themselves by alarm
		// ascending. Active at 10:00, snoozed at 9:30 and a third in another status give 9:30,
		// 10:00, then the third; the first entry is shown.
		Collections.sort(reminderList, new Comparator<Reminder>() {

			@Override
			public int compare(Reminder lhs, Reminder rhs) {
				int rc = -1;

				if (lhs.getStatus() == ReminderStatusEnum.Active.value() || lhs.getStatus() == ReminderStatusEnum.Snoozed.value()) {
					if (rhs.getStatus() == ReminderStatusEnum.Active.value() || rhs.getStatus() == ReminderStatusEnum.Snoozed.value()) {
						if (lhs.getAlarm() < rhs.getAlarm()) {
							rc = -1;
						} else if (lhs.getAlarm() == rhs.getAlarm()) {
							rc = 0;
						} else {
							rc = 1;
						}
					} else {
						rc = -1;
					}
				} else {
					rc = 1;
				}

				return rc;
			}
		});

		// The reminder TextView may be absent from the top area, in which case nothing is drawn.
		TextView reminderTextView = (TextView) holder.top.findViewById(R.id.reminder);

		if (reminderTextView != null) {
			// The text color is set after decorateDate, so it takes precedence over any text color
			// set there.
			DateColorHelper.decorateDate(context, reminderTextView, reminderList.get(0).getAlarm(), true, DateColorHelper.DUE_DATE_DECORATOR);
			reminderTextView.setTextColor(UIUtils.getPrimaryTextColor(context));
		}
	}

	/**
	 * The total badge shows only for a positive count, and the overdue badge only inside that
	 * check, so an overdue count never appears without a total.
	 */
	private static void renderTaskCountBadge(Context context, ViewHolder holder, Task task) {
		if (task.count.totalCount > 0) {
			holder.totalBadge.setText(Integer.toString(task.count.totalCount));
			holder.totalBadge.setVisibility(View.VISIBLE);

			if (task.count.overdueCount > 0) {
				holder.overdueBadge.setText(Integer.toString(task.count.overdueCount));
				holder.overdueBadge.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Enabled icon for incomplete tasks, disabled one for completed.
	 */
	private static void renderNoteIcon(Context context, ViewHolder holder, Task task) {
		holder.noteIcon.setImageDrawable(task.getCompleted() == 0 ? getNoteIcon(context) : getNoteDisabledIcon(context));
		holder.noteIcon.setVisibility(View.VISIBLE);
	}

	/**
	 * The badge shows the number of entries in noteList, when the setting is on and the list is
	 * non-empty.
	 */
	private static void renderAdditionalNotesCountBadge(Context context, ViewHolder holder, Task task) {
		if (TasklistDecorator.SHOW_ADDITIONAL_NOTES_COUNT_BADGE && !task.getNoteList().isEmpty()) {
			holder.additionalNotesCountBadge.setText(Integer.toString(task.getNoteList().size()));
			holder.additionalNotesCountBadge.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Adds one status chip. The show-status-icon preference is read on every call; title and
	 * metadata come from STATUS and STATUS_METADATA, so loadStatus must have run for this status
	 * id.
	 */
	private static void renderStatus(Context context, ViewGroup category_container, Task task) {
		if (task.getStatus() == 0) {
			return;
		}

		SharedPreferences prefs = PrefsHelper.getSettings(context);

		Drawable dr = prefs.getBoolean(
				context.getString(R.string.key_pref_tasklist_show_status_icon),
				Boolean.valueOf(context.getString(R.string.pref_tasklist_show_status_icon_default)).booleanValue()) ? (task.getCompleted() == 0 ? TasklistDecorator.getStatusIcon(context, UIUtils.getIconTintDefaultColor(context)) : TasklistDecorator.getStatusDisabledIcon(context)) : null;

		category_container.addView(TasklistDecorator.createCategoryTextView(context, TasklistDecorator.STATUS.get(task.getStatus()).getTitle(), TasklistDecorator.STATUS_METADATA.get(task.getStatus()), dr, TasklistDecorator.STATUS_DECORATION, task.getCompleted()));
	}

	/**
	 * Adds one chip per folder, parsing each folder's metadata JSON separately. With
	 * FOLDER_ICON_OFA true and folders A, B, C the chips read "A," with the icon, then "B," and
	 * "C" without; with it false they read "A", "B", "C", each with the icon.
	 */
	public static void renderFolder(Context context, ViewGroup category_container, Task task) {
		List<Folder> folderList = task.getFolderList();

		if (folderList.isEmpty()) {
			return;
		}

		SharedPreferences prefs = PrefsHelper.getSettings(context);

		Drawable dr = prefs.getBoolean(
				context.getString(R.string.key_pref_tasklist_show_folder_icon),
				Boolean.valueOf(context.getString(R.string.pref_tasklist_show_folder_icon_default)).booleanValue()) ? (task.getCompleted() == 0 ? TasklistDecorator.getFolderIcon(context, UIUtils.getIconTintDefaultColor(context)) : TasklistDecorator.getFolderDisabledIcon(context)) : null;

		Iterator<Folder> iterator = folderList.iterator();

		while (iterator.hasNext()) {
			Folder folder = iterator.next();
			String title = new StringBuilder().append(folder.getTitle()).append((TasklistDecorator.FOLDER_ICON_OFA && iterator.hasNext()) ? "," : "").toString();
			BoardMetadata metadata = new Gson().fromJson(folder.getMetadata(), BoardMetadata.class);
			category_container.addView(TasklistDecorator.createCategoryTextView(context, title, metadata, dr, TasklistDecorator.FOLDER_DECORATION, task.getCompleted()));
			if (TasklistDecorator.FOLDER_ICON_OFA) {
				dr = null;
			}
		}
	}

	/**
	 * Same pattern for contexts, using CONTEXT_ICON_OFA and CONTEXT_DECORATION.
	 */
	private static void renderContext(Context context, ViewGroup category_container, Task task) {
		List<SodaContext> contextList = task.getContextList();

		if (contextList.isEmpty()) {
			return;
		}

		SharedPreferences prefs = PrefsHelper.getSettings(context);

		Drawable dr = prefs.getBoolean(
				context.getString(R.string.key_pref_tasklist_show_context_icon),
				Boolean.valueOf(context.getString(R.string.pref_tasklist_show_context_icon_default)).booleanValue()) ? (task.getCompleted() == 0 ? TasklistDecorator.getContextIcon(context, UIUtils.getIconTintDefaultColor(context)) : TasklistDecorator.getContextDisabledIcon(context)) : null;

		Iterator<SodaContext> iterator = contextList.iterator();

		while (iterator.hasNext()) {
			SodaContext sodaContext = iterator.next();
			String title = new StringBuilder().append(sodaContext.getTitle()).append((TasklistDecorator.CONTEXT_ICON_OFA && iterator.hasNext()) ? "," : "").toString();
			BoardMetadata metadata = new Gson().fromJson(sodaContext.getMetadata(), BoardMetadata.class);
			category_container.addView(TasklistDecorator.createCategoryTextView(context, title, metadata, dr, TasklistDecorator.CONTEXT_DECORATION, task.getCompleted()));
			if (TasklistDecorator.CONTEXT_ICON_OFA) {
				dr = null;
			}
		}
	}

	/**
	 * Same pattern for tags, using TAG_ICON_OFA and TAG_DECORATION.
	 */
	private static void renderTag(Context context, ViewGroup category_container, Task task) {
		List<Tag> tagList = task.getTagList();

		if (tagList.isEmpty()) {
			return;
		}

		SharedPreferences prefs = PrefsHelper.getSettings(context);

		Drawable dr = prefs.getBoolean(
				context.getString(R.string.key_pref_tasklist_show_tag_icon),
				Boolean.valueOf(context.getString(R.string.pref_tasklist_show_tag_icon_default)).booleanValue()) ? (task.getCompleted() == 0 ? TasklistDecorator.getTagIcon(context, UIUtils.getIconTintDefaultColor(context)) : TasklistDecorator.getTagDisabledIcon(context)) : null;

		Iterator<Tag> iterator = tagList.iterator();

		while (iterator.hasNext()) {
			Tag tag = iterator.next();
			String title = new StringBuilder().append(tag.getTitle()).append((TasklistDecorator.TAG_ICON_OFA && iterator.hasNext()) ? "," : "").toString();
			BoardMetadata metadata = new Gson().fromJson(tag.getMetadata(), BoardMetadata.class);
			category_container.addView(TasklistDecorator.createCategoryTextView(context, title, metadata, dr, TasklistDecorator.TAG_DECORATION, task.getCompleted()));
			if (TasklistDecorator.TAG_ICON_OFA) {
				dr = null;
			}
		}
	}

	/**
	 * Same pattern for goals, using GOAL_ICON_OFA and GOAL_DECORATION.
	 */
	private static void renderGoal(Context context, ViewGroup category_container, Task task) {
		List<Goal> goalList = task.getGoalList();

		if (goalList.isEmpty()) {
			return;
		}

		SharedPreferences prefs = PrefsHelper.getSettings(context);

		Drawable dr = prefs.getBoolean(
				context.getString(R.string.key_pref_tasklist_show_goal_icon),
				Boolean.valueOf(context.getString(R.string.pref_tasklist_show_goal_icon_default)).booleanValue()) ? (task.getCompleted() == 0 ? TasklistDecorator.getGoalIcon(context, UIUtils.getIconTintDefaultColor(context)) : TasklistDecorator.getGoalDisabledIcon(context)) : null;

		Iterator<Goal> iterator = goalList.iterator();

		while (iterator.hasNext()) {
			Goal goal = iterator.next();
			String title = new StringBuilder().append(goal.getTitle()).append((TasklistDecorator.GOAL_ICON_OFA && iterator.hasNext()) ? "," : "").toString();
			BoardMetadata metadata = new Gson().fromJson(goal.getMetadata(), BoardMetadata.class);
			category_container.addView(TasklistDecorator.createCategoryTextView(context, title, metadata, dr, TasklistDecorator.GOAL_DECORATION, task.getCompleted()));
			if (TasklistDecorator.GOAL_ICON_OFA) {
				dr = null;
			}
		}
	}
}
