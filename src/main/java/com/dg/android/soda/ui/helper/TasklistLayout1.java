/*
 * Builds and fills the rows of a task list entirely in code. newView assembles a horizontal row: a
 * priority strip, a weighted vertical body (breadcrumb path, top container and an inflated center)
 * and a drag grip placed first or last. It stores a TasklistAdapter.ViewHolder as the row's tag
 * and then adjusts the margins of the holder's views. drawItem reads that tag back, so it only
 * works on views produced by newView. It rebuilds the top container on every call from a chain of
 * render methods that share one lazily created FlowLayout, then sets the type and child icons in
 * the center. Static flags on TasklistDecorator switch each part on or off, and completed tasks
 * (getCompleted() > 0) get disabled icons and dimmed text.
 */
package com.dg.android.soda.ui.helper;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dg.android.soda.R;
import com.dg.android.soda.ui.adapter.TasklistAdapter;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.entity.task.Task;
import com.dg.soda.model.DurationBean;
import com.dg.soda.model.enums.DateModifier;
import com.dg.soda.model.enums.TaskType;

import org.apmem.tools.layouts.FlowLayout;

/**
 * Tasklist row layout
 */
public final class TasklistLayout1 implements TasklistDecorator.TasklistLayout {
    private final StringBuilder mSb = new StringBuilder();
    /**
     * One bean is reused for every row: renderDuration re-initialises it with the current task's
     * duration before formatting, so calls that format durations must not overlap.
     */
    private final DurationBean mDurationBean = new DurationBean(0);
    /**
     * Obtained once in the constructor and used both for the drag grip and for the center's inner
     * views.
     */
    private final LayoutInflater mInflater;

    public TasklistLayout1(Context context, int tasklistId) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The row is built once here and then recycled; drawItem repopulates it for each task it
     * shows.
     */
    @Override
    public View newView(Context context) {
        // Create a new row view
        ViewGroup mainView = createMainView(context);

        // Find the child views that will be populated later, and cache them
        // in the ViewHolder
        final TasklistAdapter.ViewHolder holder = new TasklistAdapter.ViewHolder(mainView);

        // drawItem casts getTag() back to ViewHolder, so a row without this tag cannot be drawn.
        mainView.setTag(holder);
        // This must come after the holder exists, because it sets params on holder.top,
        // holder.note and holder.category_container.
        setLayoutParameters(context, holder);

        return mainView;
    }
    
    /**
     * In compact mode the top container gets a bottom margin, and the note and category container
     * get top margins. Otherwise only the top container's side margins are set, and the other two
     * get wrap_content params with zero margins.
     */
    private void setLayoutParameters(Context context, TasklistAdapter.ViewHolder holder) {

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (TasklistDecorator.COMPACT_VERTICAL_SPACE) {
            params.setMargins(
                    context.getResources().getDimensionPixelSize(R.dimen.top_container_margin_left),
                    0, 
                    context.getResources().getDimensionPixelSize(R.dimen.top_container_margin_right), 
                    context.getResources().getDimensionPixelSize(R.dimen.top_container_margin_bottom));
        }
        else {
            params.setMargins(
                    context.getResources().getDimensionPixelSize(R.dimen.top_container_margin_left),
                    0, 
                    context.getResources().getDimensionPixelSize(R.dimen.top_container_margin_right), 
                    0);
        }
        // setLayoutParams keeps the object itself, so a new params instance is created for each
        // view below. Reusing one would let a later setMargins change an earlier view too.
        holder.top.setLayoutParams(params);
        
        params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, 
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (TasklistDecorator.COMPACT_VERTICAL_SPACE) {
            params.setMargins(
                    0,
                    context.getResources().getDimensionPixelSize(R.dimen.note_margin_top), 
                    0, 
                    0);
        }
        // The note's params are replaced in both modes; outside compact mode they are plain
        // wrap_content with no margins.
        holder.note.setLayoutParams(params);
        
        params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, 
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (TasklistDecorator.COMPACT_VERTICAL_SPACE) {
            params.setMargins(
                    0,
                    context.getResources().getDimensionPixelSize(R.dimen.category_container_margin_top), 
                    0, 
                    0);
        }
        holder.category_container.setLayoutParams(params);
    }

    /**
     * Child order ends up as priority, body, then the grip appended at the end, or the grip
     * inserted at index 0 ahead of the priority strip.
     */
    private ViewGroup createMainView(Context context) {
        // main linear layout
        LinearLayout mainView = new LinearLayout(context);
        mainView.setId(R.id.layout_item_view);
        // AbsListView.LayoutParams is used because the row is placed directly in a list view,
        // which expects its children to carry this params type.
        mainView.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The theme's activatedBackgroundIndicator lets the row show the list's activated state.
        mainView.setBackgroundResource(UIUtils.getThemeResourceId(context,
                android.R.attr.activatedBackgroundIndicator));
        mainView.setOrientation(LinearLayout.HORIZONTAL);
        mainView.setBaselineAligned(false);
        // Children get focus first; the row itself takes focus only when no descendant wants it.
        mainView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // setMinimumHeight takes pixels, so MIN_HEIGHT is applied as a pixel value.
        mainView.setMinimumHeight(TasklistDecorator.MIN_HEIGHT);
        mainView.setGravity(Gravity.CENTER_VERTICAL);
    
        // add priority indicator
        mainView.addView(createPriority(context));
        // add body
        mainView.addView(createBody(context));
        
        // When attachToRoot is true, the inflated grip views are appended after the body. In the
        // else branch the grip is inflated detached, with mainView used only for its params, and
        // then inserted at index 0.
        if (TasklistDecorator.APPEND_DRAG_GRID) {
            // add drag grabber as the last child
            mInflater.inflate(R.layout.merge_drag_grip, mainView, true);
        }
        else {
            // or as the first child
            mainView.addView(mInflater.inflate(R.layout.merge_drag_grip, mainView, false), 0);
        }
        
        return mainView;
    }

    /**
     * Fixed width from a dimension and match_parent height, so the strip spans the full row
     * height. It has left, top and bottom margins and no right margin.
     */
    private View createPriority(Context context) {
        ImageView priority = new ImageView(context);
        priority.setId(R.id.priority);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                context.getResources().getDimensionPixelSize(R.dimen.priority_width), 
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(
                context.getResources().getDimensionPixelSize(R.dimen.priority_margin_left), // left margin
                context.getResources().getDimensionPixelSize(R.dimen.priority_margin_top), // top margin
                0, // right margin
                context.getResources().getDimensionPixelSize(R.dimen.priority_margin_bottom)); // bottom margin
        priority.setLayoutParams(params);
        return priority;
    }
    
    private View createBody(Context context) {
        // body layout parameters
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 
                ViewGroup.LayoutParams.MATCH_PARENT);
        // A weight of 1 in the horizontal row lets the body take whatever width the priority strip
        // and the grip leave.
        params.weight = 1f;
        
        // body linear layout
        LinearLayout layout_item_body = new LinearLayout(context);
        layout_item_body.setId(R.id.layout_item_body);
        layout_item_body.setLayoutParams(params);
        layout_item_body.setOrientation(LinearLayout.VERTICAL);
        
        // add path view
        layout_item_body.addView(createBreadcrumbPath(context));
        // add top layout
        layout_item_body.addView(createTop(context));
        // add center layout
        layout_item_body.addView(createCenter(context));
        
        return layout_item_body;
    }

    /**
     * Explicit params are set only in compact mode, to add a bottom margin. Otherwise the parent
     * LinearLayout supplies its default params when the view is added.
     */
    private TextView createBreadcrumbPath(Context context) {
        TextView breadcrumb_path = new TextView(context);
        if (TasklistDecorator.COMPACT_VERTICAL_SPACE) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, 
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0,
                    context.getResources().getDimensionPixelSize(R.dimen.breadcrumb_path_margin_bottom));
            breadcrumb_path.setLayoutParams(params);
        }
        breadcrumb_path.setId(R.id.breadcrumb_path);
        // Multi-line is allowed, so a long path wraps instead of being cut to one line.
        breadcrumb_path.setSingleLine(false);
        breadcrumb_path.setPadding(
                context.getResources().getDimensionPixelSize(R.dimen.breadcrumb_path_left_padding), 
                0, 0, 0);
        return breadcrumb_path;
    }

    /**
     * Created empty; drawTop fills it for each task, and Gravity.RIGHT keeps its content at the
     * right edge.
     */
    private ViewGroup createTop(Context context) {
        LinearLayout layout_top = new LinearLayout(context);
        layout_top.setId(R.id.layout_top);
        layout_top.setOrientation(LinearLayout.HORIZONTAL);
        layout_top.setGravity(Gravity.RIGHT);
        return layout_top;
    }

    private ViewGroup createCenter(Context context) {
        // center layout parameters
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Inside the vertical body, a weight of 1 gives the center the height left after the
        // breadcrumb path and the top container.
        params.weight = 1f;
        
        LinearLayout layout_center = new LinearLayout(context);
        layout_center.setId(R.id.layout_center);
        layout_center.setLayoutParams(params);
        layout_center.setOrientation(LinearLayout.HORIZONTAL);
        layout_center.setBaselineAligned(false);
        
        // With attachToRoot true, the item's inner views are added straight into layout_center.
        mInflater.inflate(R.layout.merge_task_list_item, layout_center, true);
        return layout_center;
    }

    /**
     * Requires a view made by newView, since the holder comes from its tag; the top row is drawn
     * before the center icons.
     */
    @Override
    public void drawItem(Context context, View view, Task task) {

        final TasklistAdapter.ViewHolder holder = (TasklistAdapter.ViewHolder) view.getTag();
        
        drawTop(context, holder, task);
        drawCenter(context, holder, task);
    }

    private void drawTop(Context context, TasklistAdapter.ViewHolder holder, Task task) {
        // Rows are recycled, so the previous task's chips are removed and the container is hidden
        // before anything is added. Without this, chips would pile up across tasks.
        holder.top.setVisibility(View.GONE);
        holder.top.removeAllViews();
        
        // Starts as null; the first renderer that has something to show creates the FlowLayout and
        // later ones add to it. The call order fixes the order of the chips, and at most one
        // FlowLayout is added per draw.
        FlowLayout flowLayout = null;
        flowLayout = renderEisenhower(context, holder, task, flowLayout);
        flowLayout = renderEnergy(context, holder, task, flowLayout);
        flowLayout = renderDuration(context, holder, task, flowLayout);
        flowLayout = renderStartDate(context, holder, task, flowLayout);
        flowLayout = renderDueDate(context, holder, task, flowLayout);
        flowLayout = renderReminder(context, holder, task, flowLayout);
        flowLayout = renderLocation(context, holder, task, flowLayout);
        flowLayout = renderRepeat(context, holder, task, flowLayout);
        
        // A task with nothing to show, such as no urgency, energy, duration, dates, reminder,
        // location or repeat, leaves the top GONE so it takes no space.
        if (holder.top.getChildCount() > 0) {
            holder.top.setVisibility(View.VISIBLE);
        }
    }

    private FlowLayout renderDuration(Context context, TasklistAdapter.ViewHolder holder, Task task,
            FlowLayout flowLayout) {
        // Zero or negative durations are skipped, as is any duration when SHOW_DURATION is off.
        if (task.getDuration() > 0 && TasklistDecorator.SHOW_DURATION) {
            TextView text = new TextView(context);
            text.setId(R.id.duration);
            text.setGravity(Gravity.CENTER_VERTICAL);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, TasklistDecorator.TEXT_SIZE_TOP);
            text.setPadding(
                    context.getResources().getDimensionPixelSize(R.dimen.duration_left_padding), 
                    0, 0, 0);
            
            setTextDecoration(text, task.getCompleted()>0);

            mSb.setLength(0);
            // The reused bean is re-initialised with this task's duration before DurationFormatter
            // reads it.
            mDurationBean.init(task.getDuration());
            text.setText(DurationFormatter.format(context, mDurationBean, 0));

            // The returned layout must be assigned back, because it may be the one just created.
            flowLayout = addFlowLayout(context, holder.top, flowLayout);
            flowLayout.addView(text);
        }
        return flowLayout;
    }

    /**
     * The reminder chip has no text, only the icon, which is always enabled here. The disabled
     * icon is used for completed tasks.
     */
    private FlowLayout renderReminder(Context context, TasklistAdapter.ViewHolder holder, Task task,
            FlowLayout flowLayout) {
        if (task.hasActiveReminders()) {
            TextView reminder = new TextView(context);
            reminder.setId(R.id.reminder);
            reminder.setGravity(Gravity.CENTER_VERTICAL);
            reminder.setTextSize(TypedValue.COMPLEX_UNIT_SP, TasklistDecorator.TEXT_SIZE_TOP);
            
            setTextDecoration(reminder, task.getCompleted()>0);
            setCompoundDrawable(
                    reminder, 
                    task.getCompleted()>0, 
                    true,
                    TasklistDecorator.getReminderIcon(context), 
                    TasklistDecorator.getReminderDisabledIcon(context),
                    context.getResources().getDimensionPixelSize(R.dimen.reminder_left_margin),
                    0,
                    0);
            flowLayout = addFlowLayout(context, holder.top, flowLayout);
            flowLayout.addView(reminder);
        }
        return flowLayout;
    }

    /**
     * Same as the reminder chip but with location icons; it also takes its left padding from
     * reminder_left_margin.
     */
    private FlowLayout renderLocation(Context context, TasklistAdapter.ViewHolder holder, Task task,
            FlowLayout flowLayout) {
        if (task.hasActiveLocations()) {
            TextView location = new TextView(context);
            location.setId(R.id.location);
            location.setGravity(Gravity.CENTER_VERTICAL);
            location.setTextSize(TypedValue.COMPLEX_UNIT_SP, TasklistDecorator.TEXT_SIZE_TOP);
            
            setTextDecoration(location, task.getCompleted()>0);
            setCompoundDrawable(
                    location, 
                    task.getCompleted()>0, 
                    true,
                    TasklistDecorator.getLocationIcon(context), 
                    TasklistDecorator.getLocationDisabledIcon(context),
                    context.getResources().getDimensionPixelSize(R.dimen.reminder_left_margin),
                    0,
                    0);
            flowLayout = addFlowLayout(context, holder.top, flowLayout);
            flowLayout.addView(location);
        }
        return flowLayout;
    }

    /**
     * Unlike the other chips, setTextDecoration is not called here, so completed tasks are marked
     * only by the disabled repeat icon.
     */
    private FlowLayout renderRepeat(Context context, TasklistAdapter.ViewHolder holder, Task task,
            FlowLayout flowLayout) {
        // A null or empty repeat pattern means no repetition chip.
        if (StringUtils.isNotEmpty(task.getRepeatPattern())) {
            TextView repetition = new TextView(context);
            repetition.setId(R.id.repetition);
            repetition.setGravity(Gravity.CENTER_VERTICAL);
            repetition.setTextSize(TypedValue.COMPLEX_UNIT_SP, TasklistDecorator.TEXT_SIZE_TOP);
            
            setCompoundDrawable(
                    repetition, 
                    task.getCompleted()>0, 
                    true,
                    TasklistDecorator.getRepeatIcon(context), 
                    TasklistDecorator.getRepeatDisabledIcon(context),
                    context.getResources().getDimensionPixelSize(R.dimen.repeat_left_margin),
                    0,
                    0);
            flowLayout = addFlowLayout(context, holder.top, flowLayout);
            flowLayout.addView(repetition);
        }
        return flowLayout;
    }

    /**
     * Shown only for positive energy with SHOW_ENERGY on. The text is the bare number, for example
     * energy 3 shows "3", and the battery icon appears only when SHOW_ENERGY_ICON is set.
     */
    private FlowLayout renderEnergy(Context context, TasklistAdapter.ViewHolder holder, Task task,
            FlowLayout flowLayout) {
        if (task.getEnergy() > 0 && TasklistDecorator.SHOW_ENERGY) {
            TextView text = new TextView(context);
            text.setId(R.id.energy);
            text.setGravity(Gravity.CENTER_VERTICAL);
            text.setText(Integer.toString(task.getEnergy()));
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, TasklistDecorator.TEXT_SIZE_TOP);
            
            setTextDecoration(text, task.getCompleted()>0);
            setCompoundDrawable(
                    text, 
                    task.getCompleted()>0, 
                    TasklistDecorator.SHOW_ENERGY_ICON,
                    TasklistDecorator.getBatteryIcon(context), 
                    TasklistDecorator.getBatteryDisabledIcon(context),
                    context.getResources().getDimensionPixelSize(R.dimen.energy_left_margin),
                    0,
                    0);
            flowLayout = addFlowLayout(context, holder.top, flowLayout);
            flowLayout.addView(text);
        }
        return flowLayout;
    }

    private FlowLayout renderEisenhower(Context context, TasklistAdapter.ViewHolder holder, Task task,
            FlowLayout flowLayout) {
        // Either value being positive is enough. For example, urgency 2 and importance 0 gives the
        // text "2-0".
        if (TasklistDecorator.SHOW_EISENHOWER
            && (task.getUrgency() > 0 || task.getImportance() > 0)) {
            TextView text = new TextView(context);
            text.setId(R.id.urgent_important);
            text.setGravity(Gravity.CENTER_VERTICAL);
            text.setText(task.getUrgency() + "-" + task.getImportance());
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, TasklistDecorator.TEXT_SIZE_TOP);
            
            setTextDecoration(text, task.getCompleted()>0);
            // Left padding is 0 here, and only the gap between the icon and the text comes from a
            // dimension.
            setCompoundDrawable(
                    text, 
                    task.getCompleted()>0, 
                    TasklistDecorator.SHOW_EISENHOWER_ICON,
                    TasklistDecorator.getUrgentImportantIcon(context), 
                    TasklistDecorator.getUrgentImportantDisabledIcon(context),
                    0, 
                    0, 
                    context.getResources().getDimensionPixelSize(R.dimen.eisenhower_drawable_padding));
            flowLayout = addFlowLayout(context, holder.top, flowLayout);
            flowLayout.addView(text);
        }
        return flowLayout;
    }

    private FlowLayout renderDueDate(Context context, TasklistAdapter.ViewHolder holder, Task task,
            FlowLayout flowLayout) {
        if (task.getDueDate() > 0 && TasklistDecorator.SHOW_DUE_DATE) {
            TextView dueDate = new TextView(context);
            dueDate.setId(R.id.due_date);
            dueDate.setGravity(Gravity.CENTER_VERTICAL);
            dueDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, TasklistDecorator.TEXT_SIZE_TOP);
            // DateColorHelper receives the due date, whether a due time is set, and the due-date
            // decorator for this text view.
            DateColorHelper.decorateDate(
                    context, 
                    dueDate, 
                    task.getDueDate(), 
                    task.isDueTimeSet(), 
                    DateColorHelper.DUE_DATE_DECORATOR);
            dueDate.setVisibility(View.VISIBLE);
            
            setTextDecoration(dueDate, task.getCompleted()>0);
            setCompoundDrawable(
                    dueDate, 
                    task.getCompleted()>0, 
                    TasklistDecorator.SHOW_DUE_DATE_ICON,
                    TasklistDecorator.getDueDateIcon(context), 
                    TasklistDecorator.getDueDateDisabledIcon(context),
                    context.getResources().getDimensionPixelSize(R.dimen.due_left_padding),
                    0,
                    context.getResources().getDimensionPixelSize(R.dimen.due_drawable_padding));
            flowLayout = addFlowLayout(context, holder.top, flowLayout);
            flowLayout.addView(dueDate);

            // Floating due dates get an extra icon placed right after the due-date chip in the
            // same FlowLayout, centred vertically.
            if (task.getDueDateMod() == DateModifier.Floating.value()) {
                FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setGravity(Gravity.CENTER_VERTICAL);
                ImageView floating = new ImageView(context);
                floating.setLayoutParams(params);
                floating.setPadding(TasklistDecorator.FLOATING_DATE_LEFT_MARGIN, 0, 0, 0);
                // Here the enabled icon is chosen only when getCompleted() is exactly 0;
                // everywhere else the test is getCompleted() > 0.
                floating.setImageDrawable(task.getCompleted() == 0 ? TasklistDecorator
                        .getFloatingDateIcon(context) : TasklistDecorator
                        .getFloatingDateDisabledIcon(context));
                flowLayout.addView(floating);
            }
        }
        return flowLayout;
    }

    private FlowLayout renderStartDate(Context context, TasklistAdapter.ViewHolder holder, Task task,
            FlowLayout flowLayout) {
        // Skipped for a zero or negative start date, or when SHOW_START_DATE is off. It is
        // rendered before the due date, so it appears first.
        if (task.getStartDate() > 0 && TasklistDecorator.SHOW_START_DATE) {
            TextView text = new TextView(context);
            text.setId(R.id.start_date);
            text.setGravity(Gravity.CENTER_VERTICAL);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, TasklistDecorator.TEXT_SIZE_TOP);
            DateColorHelper.decorateDate(
                    context, 
                    text, 
                    task.getStartDate(), 
                    task.isStartTimeSet(), 
                    DateColorHelper.START_DATE_DECORATOR);
            
            setTextDecoration(text, task.getCompleted()>0);
            setCompoundDrawable(
                    text, 
                    task.getCompleted()>0, 
                    TasklistDecorator.SHOW_START_DATE_ICON,
                    TasklistDecorator.getStartDateIcon(context), 
                    TasklistDecorator.getStartDateDisabledIcon(context), 
                    context.getResources().getDimensionPixelSize(R.dimen.start_left_margin),
                    0,
                    context.getResources().getDimensionPixelSize(R.dimen.start_drawable_padding));
            flowLayout = addFlowLayout(context, holder.top, flowLayout);
            flowLayout.addView(text);
        }
        return flowLayout;
    }

    /**
     * Decorates the text of a completed item - primary text color, disabled state
     * and, if configured, strike out text.
     */
    public static void setTextDecoration(TextView textView, boolean disabled) {
        if (disabled) {
            textView.setTextColor(UIUtils.getPrimaryTextColor(textView.getContext()));
            textView.setEnabled(false);
            if (TasklistDecorator.STRIKE_OUT) {
                textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }
    }

    /**
     * Sets the icon on the left with its intrinsic size, choosing the disabled variant when
     * disabled is true. The icon and its drawable padding are applied only when enabledIcon is
     * true. The left and right padding are set in every case, and every caller in this file passes
     * 0 for rightPadding.
     */
    private void setCompoundDrawable(TextView textView, boolean disabled,
            boolean enabledIcon, Drawable icon, Drawable iconDisabled, int leftPadding,
            int rightPadding, int drawablePadding) {
        if (enabledIcon) {
            if (disabled) {
                textView.setCompoundDrawablesWithIntrinsicBounds(iconDisabled, null, null, null);
            }
            else {
                textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }
            textView.setCompoundDrawablePadding(drawablePadding);
        }
        textView.setPadding(leftPadding, 0, rightPadding, 0);
    }

    /**
     * Unlike the top chips, these views persist in the recycled holder, so each branch below sets
     * visibility explicitly in both directions.
     */
    private void drawCenter(Context context, TasklistAdapter.ViewHolder holder, Task task) {
        drawTaskTypeIcon(context, holder, task);
        drawChildIcon(context, holder, task);
    }

    private void drawTaskTypeIcon(Context context, TasklistAdapter.ViewHolder holder, Task task) {
        if (showTaskTypeIcon(task)) {
            holder.type.setVisibility(View.VISIBLE);
            // A completed task shows the disabled icon for its type.
            if (task.getCompleted() > 0) {
                holder.type.setImageDrawable(TasklistDecorator.getTaskTypeDisabledIcon(context,
                        task.getType()));
            }
            else {
                holder.type.setImageDrawable(TasklistDecorator.getTaskTypeIcon(context,
                        task.getType()));
            }
        }
        else {
            // GONE rather than INVISIBLE, so a hidden icon leaves no gap.
            holder.type.setVisibility(View.GONE);
        }
    }

    private void drawChildIcon(Context context, TasklistAdapter.ViewHolder holder, Task task) {
        if (showChildIcon(task, holder)) {
            holder.child.setVisibility(View.VISIBLE);
            if (task.getCompleted() > 0) {
                holder.child.setImageDrawable(TasklistDecorator.getChildDisabledIcon(context));
            }
            else {
                holder.child.setImageDrawable(TasklistDecorator.getChildIcon(context));
            }
        }
        else {
            holder.child.setVisibility(View.GONE);
        }
    }

    /**
     * With SHOW_TYPE_ICON on, every type except ChecklistItem and Task gets an icon.
     */
    private boolean showTaskTypeIcon(Task task) {
        if (!TasklistDecorator.SHOW_TYPE_ICON) {
            return false;
        }
        if (task.getType() == TaskType.ChecklistItem.value()) {
            return false;
        }
        if (task.getType() == TaskType.Task.value()) {
            return false;
        }
        return true;
    }

    /**
     * All three conditions must hold: the flag is on, the task has a non-zero parent id, and the
     * holder's filterEnabled is set.
     */
    private boolean showChildIcon(Task task, TasklistAdapter.ViewHolder holder) {
        if (!TasklistDecorator.SHOW_TYPE_ICON) {
            return false;
        }
        if (task.getParentId() == 0) {
            return false;
        }
        if (!holder.filterEnabled) {
            return false;
        }
        return true;
    }

    /**
     * Creates the container only on the first call in a draw, when null is passed in. It gets left
     * padding and right gravity and is added to the parent; a non-null layout is returned
     * unchanged.
     */
    private FlowLayout addFlowLayout(Context context, ViewGroup parent, FlowLayout flowLayout) {
        if (flowLayout == null) {
            flowLayout = new FlowLayout(context);
            flowLayout.setPadding(
                    context.getResources().getDimensionPixelSize(R.dimen.top_container_left_padding), 
                    0, 0, 0);
            flowLayout.setGravity(Gravity.RIGHT);
            parent.addView(flowLayout);
        }
        return flowLayout;
    }

}
