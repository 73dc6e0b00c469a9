/*
 * Binds task-template rows in a drag-to-reorder list, with the drag handle placed on the side
 * chosen in settings. Each row shows the template's icon, title and two checkboxes for action-bar
 * and quick-add use, read from the cursor's template columns.
 */
package com.dg.android.soda.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dg.android.soda.R;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.android.commons.Logger;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.datastore.TableColumn;
import com.mobeta.android.dslv.DragSortCursorAdapter;

public class TaskTemplateAdapter extends DragSortCursorAdapter {

    private static final String TAG = "TaskTemplateAdapter";

    public TaskTemplateAdapter(Context context, Cursor cursor, boolean autoRequery) {
        super(context, cursor, autoRequery);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLayout = R.layout.task_template_list_item_activated;
        mDragGrip = R.layout.merge_drag_grip;

        // The grip goes on the right only when the stored preference is exactly "right"; any other
        // value, including the default string, puts it first in the row.
        mAppendDragGrip = PrefsHelper.getSettings(context).getString(context.getString(R.string.key_pref_drag_grip), context.getString(R.string.pref_drag_grip_default)).equals("right");
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ViewGroup v = (ViewGroup) mInflater.inflate(mLayout, parent, false);
        if (mAppendDragGrip) {
            // Appending with attachToRoot true adds the grip as the row's last child.
            mInflater.inflate(mDragGrip, v, true);
        } else {
            View dragGrip = mInflater.inflate(mDragGrip, v, false);
            // Index 0 makes the grip the row's first child, so it sits on the left.
            v.addView(dragGrip, 0);
        }
        return v;
    }
    
    @Override
    public void bindView(View v, Context context, final Cursor c) {
        // getColumnIndexOrThrow makes a missing template column fail here with an exception rather
        // than reading column -1.
        String iconResKey = c.getString(c.getColumnIndexOrThrow(TableColumn.TemplateColumns.icon_res_key.name()));
        String iconTint = c.getString(c.getColumnIndexOrThrow(TableColumn.TemplateColumns.icon_tint.name()));
        String title = c.getString(c.getColumnIndexOrThrow(TableColumn.TemplateColumns.title.name()));
        // The flags are stored as integers; only 1 counts as checked.
        Boolean useInActionBar = c.getInt(c.getColumnIndexOrThrow(TableColumn.TemplateColumns.action_bar.name())) == 1;
        Boolean useInQuickAdd = c.getInt(c.getColumnIndexOrThrow(TableColumn.TemplateColumns.quick_add.name())) == 1;
        
        ImageView icon = (ImageView) v.findViewById(R.id.icon);
        TextView titleView = (TextView) v.findViewById(R.id.title);

        CheckBox checkBoxActionBar = (CheckBox) v.findViewById(R.id.use_in_action_bar);
        CheckBox checkBoxQuickAdd = (CheckBox) v.findViewById(R.id.use_in_quick_add);
        
        icon.setImageDrawable(UIUtils.resolveTaskTypeIconResKey(context, iconResKey, iconTint));
        titleView.setText(title);
        
        checkBoxActionBar.setChecked(useInActionBar);
        checkBoxActionBar.setChecked(useInActionBar);
        checkBoxQuickAdd.setChecked(useInQuickAdd);
    }
    
    @Override
    protected void onContentChanged() {
        Logger.d(TAG, "onContentChanged");
        // Clears the base adapter's reorder state before it handles the new content, so drag
        // positions are not applied to the changed cursor.
        super.reset();
        super.onContentChanged();
    }
    
    /**
     * Set once in the constructor and used by newView for every row.
     */
    private LayoutInflater mInflater;
    private int mLayout;
    private int mDragGrip;

    private boolean mAppendDragGrip;

}
