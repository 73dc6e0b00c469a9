/*
 * Shows notes in a drag-sortable list. newView inflates a row, places a drag grip on the left or
 * right according to a stored preference, and caches the child views in a ViewHolder set as the
 * row's tag. bindView fills the title from the cursor's note column. While the filter flag is set
 * the grip is hidden, and content changes reset the drag-sort state before the base class handles
 * the new data.
 */
package com.dg.android.soda.ui.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.dg.android.soda.R;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.datastore.TableColumn;
import com.mobeta.android.dslv.DragSortCursorAdapter;

import org.apmem.tools.layouts.FlowLayout;

public class NoteAdapter extends DragSortCursorAdapter {

    @SuppressWarnings("unused")
    static final String TAG = NoteAdapter.class.getSimpleName();

    /**
     * Child views are looked up once in newView and stored as the row's tag, so bindView does not
     * search the view tree on every bind.
     */
    public static class ViewHolder {
	public FlowLayout folderContainer;
	public Switch visible;
	public View dragGrip;
	public TextView title;

	public ViewHolder(ViewGroup root) {
	    dragGrip = root.findViewById(R.id.drag_handle);
	    title = (TextView) root.findViewById(R.id.title);
	    folderContainer = (FlowLayout) root
		    .findViewById(R.id.folder_container);
	}
    }

    private LayoutInflater mInflater;
    private int mLayout;

    private boolean mAppendDragGrip;

    private boolean mFilterEnabled;

    public NoteAdapter(Context context) {
	this(context, null, false);
    }

    private NoteAdapter(Context context, Cursor cursor, boolean autoRequery) {
	super(context, cursor, autoRequery);

	// Cache the LayoutInflate to avoid asking for a new one each time.
	mInflater = (LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	mLayout = R.layout.fragment_notebook_list_item;

	SharedPreferences settings = PrefsHelper
		.getSettings(context);

	String dragGripPlacement = settings.getString(
		context.getString(R.string.key_pref_drag_grip),
		context.getString(R.string.pref_drag_grip_default));
	// Only the exact value "right" appends the grip; any other stored value, including a default
	// that is not "right", puts the grip first.
	mAppendDragGrip = dragGripPlacement.equals("right");
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
	ViewGroup view = (ViewGroup) mInflater.inflate(mLayout, parent, false);
	// Right placement attaches the grip after the existing children and adds 16dp of left padding.
	// Otherwise the grip is inflated detached and inserted as child 0, so it leads the row.
	if (mAppendDragGrip) {
	    mInflater.inflate(R.layout.merge_drag_grip, view, true);
	    view.setPadding(UIUtils.dipToPx(context, 16), 0, 0, 0);
	} else {
	    View dragGrip = mInflater.inflate(R.layout.merge_drag_grip, view,
		    false);
	    view.addView(dragGrip, 0);
	}

	ViewHolder holder = new ViewHolder(view);
	view.setTag(holder);

	return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
	// The tag exists only on views built by newView, so this cast depends on every bound view
	// having come from there.
	ViewHolder holder = (ViewHolder) view.getTag();

	// disable drag handle when filter enabled
	if (mFilterEnabled) {
	    hideView(holder.dragGrip);
	} else {
	    showView(holder.dragGrip);
	}

	// reset folder container
	holder.folderContainer.setVisibility(View.GONE);
	// Recycled rows may still hold folder views from an earlier row, so the container is emptied
	// and hidden. This adapter never fills it again.
	holder.folderContainer.removeAllViews();

	holder.title
		.setText(cursor.getString(cursor
			.getColumnIndexOrThrow(TableColumn.NoteColumns.note
				.name())));
    }

    private void hideView(View view) {
	view.setVisibility(View.GONE);
    }

    private void showView(View view) {
	view.setVisibility(View.VISIBLE);
    }

    public boolean isFilterEnabled() {
	return mFilterEnabled;
    }

    /**
     * Only stores the flag; each row shows or hides its grip the next time bindView runs for it.
     */
    public void setFilterEnabled(boolean filterEnabled) {
	if (mFilterEnabled != filterEnabled) {
	    mFilterEnabled = filterEnabled;
	}
    }

    @Override
    protected void onContentChanged() {
	// Resets the drag-sort state kept by DragSortCursorAdapter before the base class reacts to the
	// content change.
	super.reset();

	super.onContentChanged();
    }

}
