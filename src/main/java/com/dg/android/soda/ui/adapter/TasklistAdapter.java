/*
 * Binds task rows from a cursor into a drag-sortable list, where each row is a section container
 * holding an optional group separator heading above a task item view built by TasklistDecorator.
 * bindView first settles the separator for the current cursor position. It then converts the row
 * to a Task, tags both views with the task id, shows or hides the drag grip by filter mode, and
 * sets the priority view's left margin to express indentation before handing the rest of the
 * drawing to TasklistDecorator. Separator results are cached per position in mRowStates and
 * separatorCache, both rebuilt in changeCursor. Separators appear only after
 * instanciateTaskListSeparator has set a strategy, and setRecursive and setParentTaskLevel choose
 * how indentation is computed.
 */
package com.dg.android.soda.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dg.android.soda.R;
import com.dg.android.soda.ui.fragment.dialog.ConfirmDialogFragment;
import com.dg.android.soda.ui.helper.TasklistDecorator;
import com.dg.soda.android.commons.Logger;
import com.dg.soda.data.accessor.binding.TaskBinding;
import com.dg.soda.datastore.Query;
import com.dg.soda.entity.board.BoardListCriteria;
import com.dg.soda.entity.task.Task;
import com.mobeta.android.dslv.DragSortCursorAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * タスク一覧のアダプタ
 */
public class TasklistAdapter extends DragSortCursorAdapter {

  static final String TAG = "TasklistAdapter";
  private ConfirmDialogFragment.Callbacks mCallback;
  private CompoundButton.OnCheckedChangeListener onCompleteClickListener;
  private CompoundButton.OnCheckedChangeListener onStarredClickListener;
  BoardListCriteria mBoardList;
  private float mDensity;
  /**
   * Per-position separator state: 0 means not yet evaluated, otherwise SECTIONED_STATE or
   * REGULAR_STATE; its length is the row count when the array was created.
   */
  private int[] mRowStates;
  /**
   * Separator text keyed by cursor position, read only for rows in SECTIONED_STATE.
   */
  private Map<Integer, CharSequence> separatorCache;
  private boolean mRecursive;
  private boolean mFilterEnabled;
  private TaskListSeparatorFactory.TaskListSeparator mTaskListSeparator;
  // インデントサイズ
  private static final int INDENT_SIZE = 14;
  /**
   * Holds one more than the drill-down parent's level, so a direct child whose indentation is
   * parent level + 1 gets relative indentation 0.
   */
  private int mParentTaskLevel;
  private boolean mIsDrillDown;
  // The row has a separator text, cached in separatorCache
  private static final int SECTIONED_STATE = 1;
  // The row has no separator text
  private static final int REGULAR_STATE = 2;

  /**
   * コンストラクタ。
   * 
   * @param context
   *          指定のコンテキスト
   * @param cursor
   *          指定のカーソル
   * @param boardList
   *          リストを管理するボードリスト
   * @param flags
   *          Cursorのフラグ
   */
  public TasklistAdapter(Context context, Cursor cursor, BoardListCriteria boardList,
      int flags) {
    super(context, cursor, flags);
    // The context must implement ConfirmDialogFragment.Callbacks or this cast throws
    // ClassCastException; the callback is handed on to the complete-checkbox listener.
    mCallback = (ConfirmDialogFragment.Callbacks) context;
    onCompleteClickListener = TasklistDecorator.getOnCompleteClickListenerInstance(mCallback);
    onStarredClickListener = TasklistDecorator.getOnStarredClickListenerInstance();
    mBoardList = boardList;
    mDensity = context.getResources().getDisplayMetrics().density;
    mRowStates = new int[this.getCount()];
    separatorCache = new HashMap<Integer, CharSequence>();
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    // The inflated section layout becomes the outer row; its own tag holds the
    // GroupSeparatorViewHolder, so bindView reads the ViewHolder from the task item's tag instead.
    View view = LayoutInflater.from(context).inflate(R.layout.list_item_section, parent, false);
    GroupSeparatorViewHolder grousSeparatorViewHolder = new GroupSeparatorViewHolder(view);
    view.setTag(grousSeparatorViewHolder);
    ViewGroup taskItemContainer = (ViewGroup) view;
    View taskItem = TasklistDecorator.newView(context);
    taskItemContainer.addView(taskItem);
    return view;
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    manageGroupSeparator(view, context, cursor);

    Task model = TaskBinding.toModel(cursor);
    view.setTag(R.id.entity_id, Long.valueOf(model.getId()));
    ViewGroup container = (ViewGroup) view;
    int childCount = container.getChildCount();
    // The task item is the last child because newView appends it after the section layout's own
    // children.
    View taskItem = container.getChildAt(childCount - 1);
    taskItem.setTag(R.id.entity_id, Long.valueOf(model.getId()));
    // The row id goes under R.id.entity_id on both views, leaving each plain tag slot to its view
    // holder.
    ViewHolder viewHolder = (ViewHolder) taskItem.getTag();
    viewHolder.filterEnabled = mFilterEnabled;
    // filter enabled の場合、並び替えは抑止するので、dragGrip は hide する
    if (mFilterEnabled) {
      hideView(viewHolder.dragGrip);
    } else {
      showView(viewHolder.dragGrip);
    }
    // Recursive mode uses the task's absolute level; otherwise the indentation is relative to the
    // drill-down parent, and mParentTaskLevel stays 0 until setParentTaskLevel is called.
    int indentationInt = 0;
    if (mRecursive) {
      indentationInt = model.getLevel();
    } else {
      indentationInt = model.getIndentation() - mParentTaskLevel;
    }
    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.priority.getLayoutParams();
    if (mIsDrillDown) {
      // Drill-down always adds one extra indent step, e.g. density 2 and indentation 1 give 2*14 +
      // 2*14*1 = 56 px, and indentation 0 still gives 28 px.
      layoutParams.setMargins((int) (mDensity * INDENT_SIZE + mDensity * INDENT_SIZE * indentationInt),
          TasklistDecorator.PRIORITY_MARGIN_TOP, 0, TasklistDecorator.PRIORITY_MARGIN_BOTTOM);
    } else {
      // With a filter active, indentation is ignored and every row gets the default left margin.
      if (mFilterEnabled) {
        layoutParams.setMargins(TasklistDecorator.PRIORITY_MARGIN_LEFT,
            TasklistDecorator.PRIORITY_MARGIN_TOP, 0, TasklistDecorator.PRIORITY_MARGIN_BOTTOM);
      } else {
        if (indentationInt > 0) {
          // Here density*14 is truncated to int before multiplying, e.g. density 1.5 gives 21 and
          // indentation 2 gives 42 px; zero or negative indentation falls back to the default
          // margin.
          layoutParams.setMargins((int) (mDensity * INDENT_SIZE) * indentationInt,
              TasklistDecorator.PRIORITY_MARGIN_TOP, 0,
              TasklistDecorator.PRIORITY_MARGIN_BOTTOM);
        } else {
          layoutParams.setMargins(TasklistDecorator.PRIORITY_MARGIN_LEFT,
              TasklistDecorator.PRIORITY_MARGIN_TOP, 0,
              TasklistDecorator.PRIORITY_MARGIN_BOTTOM);
        }
      }
    }
    TasklistDecorator.drawItem(context, taskItem, viewHolder, model, mBoardList,
        onCompleteClickListener, onStarredClickListener);
  }

  /**
   * Shows the heading for the current cursor row, asking mTaskListSeparator at most once per
   * position and reusing the cached result after that.
   */
  private void manageGroupSeparator(View view, Context context, Cursor cursor) {
    GroupSeparatorViewHolder grousSeparatorViewHolder = (GroupSeparatorViewHolder) view.getTag();
    if (mTaskListSeparator == null || this.getCount() <= 0) {
      grousSeparatorViewHolder.separatorTitle.setVisibility(View.GONE);
      return;
    }
    CharSequence previousSectionString = null;
    // row position
    int pos = cursor.getPosition();
    // The position must be below the array length fixed at construction or at the last
    // changeCursor, otherwise this throws ArrayIndexOutOfBoundsException.
    switch (mRowStates[pos]) {
      case SECTIONED_STATE:
        // キャッシュ済みの区分テキストを使う
        previousSectionString = separatorCache.get(Integer.valueOf(pos));
        break;
      case REGULAR_STATE:
        break;
      // State 0 means the row was never evaluated, so the strategy is asked once and its answer,
      // null included, is recorded.
      default:
        previousSectionString = mTaskListSeparator.getSeparatorText(cursor);
        if (previousSectionString != null) {
          mRowStates[pos] = SECTIONED_STATE;
        } else {
          mRowStates[pos] = REGULAR_STATE;
        }
        separatorCache.put(pos, previousSectionString);
    }
    if (previousSectionString == null) {
      grousSeparatorViewHolder.separatorTitle.setVisibility(View.GONE);
    } else {
      grousSeparatorViewHolder.separatorTitle.setText(previousSectionString);
      grousSeparatorViewHolder.separatorTitle.setVisibility(View.VISIBLE);
    }
  }

  private void hideView(View view) {
    view.setVisibility(View.GONE);
  }

  private void showView(View view) {
    view.setVisibility(View.VISIBLE);
  }

  // ==========================================================================
  // MEMBER ACCESSOR
  // ==========================================================================
  public boolean isFilterEnabled() {
    return mFilterEnabled;
  }

  /**
   * The flag is only read in bindView, so rows already on screen keep their old grip and margin
   * until they are bound again.
   */
  public void setFilterEnabled(boolean filterEnabled) {
    if (mFilterEnabled != filterEnabled) {
      mFilterEnabled = filterEnabled;
    }
  }

  public void setRecursive(boolean recursive) {
    mRecursive = recursive;
  }

  // ==========================================================================
  // Inner Class
  // ==========================================================================
  public static class ViewHolder {
    public ViewGroup top;
    public TextView breadcrumbPath;
    public View priority;
    public View dragGrip;
    public CheckBox completed;
    public TextView title;
    public TextView note;
    public ImageView noteIcon;
    public ViewGroup category_container;
    public CheckBox starred;
    public ImageView type;
    public ImageView child;
    public TextView overdueBadge;
    public TextView totalBadge;
    public TextView additionalNotesCountBadge;
    public TextView dueDate;
    /**
     * Overwritten from the adapter's filter flag on every bindView.
     */
    public boolean filterEnabled;

    /**
     * Resolves the task item's child views once, so repeated binds of a recycled view avoid
     * findViewById lookups.
     */
    public ViewHolder(View view) {
      breadcrumbPath = (TextView) view.findViewById(R.id.breadcrumb_path);
      top = (ViewGroup) view.findViewById(R.id.layout_top);
      priority = view.findViewById(R.id.priority);
      dragGrip = view.findViewById(R.id.drag_handle);
      completed = (CheckBox) view.findViewById(R.id.completed);
      title = (TextView) view.findViewById(R.id.title);
      note = (TextView) view.findViewById(R.id.note);
      noteIcon = (ImageView) view.findViewById(R.id.noteIcon);
      category_container = (ViewGroup) view.findViewById(R.id.category_container);
      starred = (CheckBox) view.findViewById(R.id.starred);
      type = (ImageView) view.findViewById(R.id.type);
      child = (ImageView) view.findViewById(R.id.child);
      overdueBadge = (TextView) view.findViewById(R.id.overdueBadge);
      totalBadge = (TextView) view.findViewById(R.id.totalBadge);
      additionalNotesCountBadge = (TextView) view.findViewById(R.id.additionalNotesCountBadge);
    }
  }

  public static class GroupSeparatorViewHolder {
    public TextView separatorTitle;

    /**
     * Looks up the heading text inside the section layout; newView stores this holder as the
     * container's tag.
     */
    public GroupSeparatorViewHolder(View view) {
      separatorTitle = (TextView) view.findViewById(R.id.list_item_section_text);
    }
  }

  /**
   * Cached row states are not reset here, so rows already evaluated keep their old separator text
   * until changeCursor rebuilds the caches.
   */
  public void instanciateTaskListSeparator(Context context, List<Query.SortPredicate> sortPredicates) {
    mTaskListSeparator = TaskListSeparatorFactory.getTaskListSeparator(context, sortPredicates);
  }

  @Override
  public void changeCursor(Cursor cursor) {
    super.changeCursor(cursor);
    // Rebuilt after super.changeCursor so getCount reflects the new cursor and stale separators
    // from the old one are dropped.
    mRowStates = new int[this.getCount()];
    separatorCache = new HashMap<Integer, CharSequence>();

  }

  @Override
  protected void onContentChanged() {
    super.onContentChanged();
    Logger.d(TAG, "onContentChanged");
  }

  public void setScrollState(int state) {
    // Writes a static field, so the value is shared by every adapter instance and by
    // setSmartListPageScrollState.
    TasklistDecorator.sSmartListPageScrollState = state;
  }

  public static void setSmartListPageScrollState(int state) {
    TasklistDecorator.sSmartListPageScrollState = state;
  }

  public void setParentTaskLevel(int level) {
    // Switches this adapter to drill-down margins; nothing in this class sets mIsDrillDown back to
    // false.
    mIsDrillDown = true;
    mParentTaskLevel = level + 1;
  }

}
