/*
 * Shows notebooks in a drag-sortable list, each row with its title and, when the notebook is
 * linked to folders, the folder labels. PROJECTION supplies the notebook columns plus
 * folder_metadata and folder_title, which are computed from the notebook_folder link table.
 * newView builds rows with a drag grip placed by preference, and bindView reads those columns and
 * draws folders through TasklistDecorator. Every row shares one Task holding one Folder, and each
 * bind overwrites it, so rendering must finish inside bindView. The filter flag hides the grip,
 * and content changes reset the drag-sort state.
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
import com.dg.android.soda.ui.helper.TasklistDecorator;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.datastore.TableColumn;
import com.dg.soda.entity.task.Folder;
import com.dg.soda.entity.task.Task;
import com.dg.soda.model.BoardMetadata;
import com.google.gson.Gson;
import com.mobeta.android.dslv.DragSortCursorAdapter;

import org.apmem.tools.layouts.FlowLayout;

public class NotebookAdapter extends DragSortCursorAdapter {

    @SuppressWarnings("unused")
    static final String TAG = NotebookAdapter.class.getSimpleName();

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

    /**
     * Column list for the notebook query. The folder expressions refer to notebook_folder outside
     * their subqueries, so the query that uses this list must join that table. When no link
     * exists, both columns are the empty string. Otherwise folder_title holds every linked folder
     * title joined by GROUP_CONCAT (comma-separated by default in SQLite), while the scalar
     * folder_metadata subquery yields only the first matching row.
     */
    public static final String[] PROJECTION = {
	    "notebook." + TableColumn.NotebookColumns._id.name(),
	    "notebook." + TableColumn.NotebookColumns.title.name(),
	    "notebook." + TableColumn.NotebookColumns.created.name(),
	    "notebook." + TableColumn.NotebookColumns.modified.name(),
	    "notebook." + TableColumn.NotebookColumns.position.name(),
	    // folder
	    "CASE WHEN notebook_folder.strong_entity_id"
		    + " NOT NULL THEN (SELECT folder.metadata"
		    + " FROM notebook_folder LEFT JOIN"
		    + " folder ON notebook_folder"
		    + ".weak_entity_id = folder._id WHERE"
		    + " notebook_folder.strong_entity_id"
		    + " = notebook._id"
		    + ") ELSE '' END AS folder_metadata",
	    "CASE WHEN notebook_folder.strong_entity_id"
		    + " NOT NULL THEN (SELECT GROUP_CONCAT(folder"
		    + ".title) FROM notebook_folder LEFT JOIN"
		    + " folder ON notebook_folder"
		    + ".weak_entity_id = folder._id WHERE"
		    + " notebook_folder.strong_entity_id"
		    + " = notebook._id"
		    + ") ELSE '' END AS folder_title", };

    /**
     * Reused rendering model: the constructor puts mFolder into mTask's folder list, and bindView
     * rewrites mFolder for each row before passing mTask to TasklistDecorator.
     */
    private Task mTask = new Task();
    private Folder mFolder = new Folder();

    private LayoutInflater mInflater;
    private int mLayout;
    private boolean mAppendDragGrip;

    private boolean mFilterEnabled;

    public NotebookAdapter(Context context) {
	this(context, null, false);
    }

    private NotebookAdapter(Context context, Cursor cursor,
	    boolean autoRequery) {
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
	// Only the exact value "right" appends the grip; any other value puts it first.
	mAppendDragGrip = dragGripPlacement.equals("right");

	// setup folder renderer
	mFolder.setMetadata(new Gson().toJson(new BoardMetadata()));
	mTask.getFolderList().add(mFolder);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
	ViewGroup view = (ViewGroup) mInflater.inflate(mLayout, parent, false);
	// Right placement appends the grip and pads 16dp on the left; otherwise the grip becomes the
	// first child.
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
	ViewHolder holder = (ViewHolder) view.getTag();

	// disable drag handle when filter enabled
	if (mFilterEnabled) {
	    hideView(holder.dragGrip);
	} else {
	    showView(holder.dragGrip);
	}

	// reset folder container
	holder.folderContainer.setVisibility(View.GONE);
	// Recycled rows may carry folder views from a previous notebook, so the container is cleared
	// and hidden before this row decides whether to show any.
	holder.folderContainer.removeAllViews();

	holder.title
		.setText(cursor
			.getString(cursor
				.getColumnIndexOrThrow(TableColumn.WeakEntityColumns.title
					.name())));

	String folderMetadata = cursor
		.getString(cursor.getColumnIndexOrThrow("folder_metadata"));
	String folderTitle = cursor.getString(cursor
		.getColumnIndexOrThrow("folder_title"));
	// Folders render only when folder_title is non-empty; an unlinked notebook gets '' from the
	// CASE and keeps the container hidden. Metadata and title are set on the shared folder first
	// because renderFolder reads them through mTask.
	if (StringUtils.isNotEmpty(folderTitle)) {
	    mFolder.setMetadata(folderMetadata);
	    mFolder.setTitle(folderTitle);
	    TasklistDecorator.renderFolder(context, holder.folderContainer,
		    mTask);
	    holder.folderContainer.setVisibility(View.VISIBLE);
	}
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

    public void setFilterEnabled(boolean filterEnabled) {
	// Only stores the flag; each grip changes the next time bindView runs for its row.
	if (mFilterEnabled != filterEnabled) {
	    mFilterEnabled = filterEnabled;
	}
    }

    @Override
    protected void onContentChanged() {
	// Resets the drag-sort state held by the base class before it handles the content change.
	super.reset();

	super.onContentChanged();
    }

}
