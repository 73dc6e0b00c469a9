/*
 * Lists sort entries in a drag-sortable list, each row with a title and a visibility switch.
 * newView builds rows with the drag grip placed by a stored preference. bindView fills the title,
 * tags the switch with the row id and sets its state. Toggling the switch writes the new
 * visibility through SortManager, using that id and the entity type given at construction. Content
 * changes reset the drag-sort state.
 */
package com.dg.android.soda.ui.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Switch;
import android.widget.TextView;

import com.dg.android.soda.R;
import com.dg.android.soda.provider.SodaProvider;
import com.dg.soda.android.commons.Logger;
import com.dg.soda.data.accessor.manager.SortManager;
import com.dg.soda.data.accessor.util.Converter;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.datastore.TableColumn;
import com.dg.soda.model.enums.SortEntityTypeEnum;
import com.mobeta.android.dslv.DragSortCursorAdapter;

public class SortAdapter extends DragSortCursorAdapter {

    private static final String TAG = SortAdapter.class.getSimpleName();

    public static class ViewHolder {
	public View dragHandle;
	public Switch visible;
	public TextView title;

	public ViewHolder(ViewGroup root) {
	    title = (TextView) root.findViewById(R.id.title);
	    visible = (Switch) root.findViewById(R.id.visible);
	    dragHandle = root.findViewById(R.id.drag_handle);
	}
    }

    private int mDragGrip;

    private LayoutInflater mInflater;
    private boolean mAppendDragGrip;
    private int mLayout;

    private SortEntityTypeEnum mType;

    public SortAdapter(Context context, Cursor cursor, boolean autoRequery,
	    SortEntityTypeEnum type) {

	super(context, cursor, autoRequery);

	// Cache the LayoutInflate to avoid asking for a new one each time.
	mInflater = (LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	mLayout = R.layout.sort_list_item;
	mDragGrip = R.layout.merge_drag_grip;

	SharedPreferences settings = PrefsHelper
		.getSettings(context);

	String dragGripPlacement = settings.getString(
		context.getString(R.string.key_pref_drag_grip),
		context.getString(R.string.pref_drag_grip_default));
	// Only the exact value "right" appends the grip; unlike the notebook lists, no extra padding
	// is added.
	mAppendDragGrip = dragGripPlacement.equals("right");

	mType = type;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
	ViewGroup view = (ViewGroup) mInflater.inflate(mLayout, parent, false);
	// Right placement attaches the grip after the row content; otherwise the grip is inflated
	// detached and inserted as child 0.
	if (mAppendDragGrip) {
	    mInflater.inflate(mDragGrip, view, true);
	} else {
	    View dragGrip = mInflater.inflate(mDragGrip, view, false);
	    view.addView(dragGrip, 0);
	}

	ViewHolder holder = new ViewHolder(view);
	view.setTag(holder);

	return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
	ViewHolder holder = (ViewHolder) view.getTag();

	holder.title.setText(cursor.getString(cursor
		.getColumnIndexOrThrow(TableColumn.SortColumns.title.name())));

	// tag UID onto display check
	holder.visible.setTag(cursor.getLong(cursor
		.getColumnIndexOrThrow(TableColumn.SortColumns._id.name())));
	// The listener is detached before setChecked so that restoring a recycled switch's state for
	// this row does not fire an update. It is attached again afterwards to catch user toggles.
	holder.visible.setOnCheckedChangeListener(null);
	holder.visible.setChecked(Converter.intToBoolean(cursor.getInt(cursor
		.getColumnIndexOrThrow(TableColumn.SortColumns.visible.name()))));
	holder.visible
		.setOnCheckedChangeListener(mCbChildVisibleOnCheckedChangeListener);
    }

    /**
     * Reads the row id from the switch's tag, which bindView sets as a boxed Long. It then stores
     * the new visibility for the adapter's entity type under the sort content URI.
     */
    private OnCheckedChangeListener mCbChildVisibleOnCheckedChangeListener = new OnCheckedChangeListener() {

	@Override
	public void onCheckedChanged(CompoundButton buttonView,
		boolean isChecked) {

	    SortManager.updateSortVisibility(
		    buttonView.getContext(),
		    SodaProvider.getSortUri(),
		    (Long) buttonView.getTag(), isChecked, mType);
	}
    };

    @Override
    protected void onContentChanged() {
	Logger.d(TAG, "onContentChanged");

	// Resets the drag-sort state held by DragSortCursorAdapter before the base class handles the
	// change; the debug log marks each call.
	super.reset();

	super.onContentChanged();
    }
}
