/*
 * Lists board entries from a cursor, drawing each one as either a month calendar widget or a
 * smart-list child row. newView reuses BoardListAdapter's ViewHolder with a board row layout.
 * bindView picks the mode from the row's title key and hands drawing to
 * MenuDrawerMonthCalendarWidget, or to BoardListAdapter's static helpers plus a badge counter
 * loader. Icon display and indentation come from preferences read in the constructor and again
 * whenever resolvePreferences is called.
 */
package com.dg.android.soda.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.dg.android.soda.R;
import com.dg.android.soda.ui.adapter.BoardListAdapter.ViewHolder;
import com.dg.android.soda.ui.widget.MenuDrawerMonthCalendarWidget;
import com.dg.android.soda.ui.widget.MenuDrawerMonthCalendarWidget.OnMonthCalendarClickListener;
import com.dg.android.soda.ui.worker.BadgeCounterWorkerTask;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.datastore.TableColumn;
import com.dg.soda.entity.board.AbstractBoard.BoardEntityType;

public class SelectionCriteriaAdapter extends CursorAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    private SharedPreferences mPrefs;
    private boolean mDisplayIcon;
    private int mIndentation;

    public SelectionCriteriaAdapter(Context context, Cursor cursor,
	    boolean autoRequery) {
	super(context, cursor, autoRequery);
	mContext = context;
	mInflater = (LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	resolvePreferences();
    }

    @Override
    public Cursor getItem(int position) {
	return (Cursor) super.getItem(position);
    }

    @SuppressLint("InflateParams")
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

	// The row is inflated with no parent, hence the lint suppression. The indentation view is
	// stored on the holder here so bindView can size it.
	View view = mInflater.inflate(
		R.layout.fragment_expandable_list_board_item_row, null, false);
	// cache views into ViewHolder
	ViewHolder holder = new BoardListAdapter.ViewHolder(view,
		BoardEntityType.Child);
	holder.indentation = view.findViewById(R.id.indentation);
	view.setTag(holder);

	return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

	ViewHolder holder = (ViewHolder) view.getTag();

	// Rows whose title resource key is exactly "Calendar" get the calendar widget. For these rows
	// the context must implement OnMonthCalendarClickListener, or the cast fails.
	boolean isCalendar = "Calendar"
		.equals(cursor.getString(cursor
			.getColumnIndexOrThrow(TableColumn.BoardBaseColumns.title_res_key
				.name())));
	if (isCalendar) {
	    // hide views
	    holder.smart_list_container.setVisibility(View.GONE);

	    holder.calendar_container.setVisibility(View.VISIBLE);
	    MenuDrawerMonthCalendarWidget.drawWidget(
		    (OnMonthCalendarClickListener) context, mInflater, view,
		    cursor.getLong(cursor
			    .getColumnIndexOrThrow(TableColumn.BoardListColumns.board_id
				    .name())), cursor.getLong(cursor
			    .getColumnIndexOrThrow(TableColumn.BoardListColumns._id
				    .name())));
	} else {
	    // hide views
	    holder.calendar_container.setVisibility(View.GONE);

	    holder.smart_list_container.setVisibility(View.VISIBLE);
	    BoardListAdapter
		    .layoutChildView(view, context, cursor, false);
	    BoardListAdapter
		    .bindChildData(view, context, cursor,
			    mDisplayIcon, false);
	    BadgeCounterWorkerTask
		    .loadBadgeCounter(view, cursor);

	    // The width is set in pixels on every bind because a recycled row may carry another value.
	    // A width of zero also hides the view.
	    holder.indentation.getLayoutParams().width = mIndentation;
	    if (mIndentation > 0) {
		holder.indentation.setVisibility(View.VISIBLE);
	    } else {
		holder.indentation.setVisibility(View.GONE);
	    }
	}
    }

    /**
     * Public so callers can re-read settings after they change; new values apply to rows as they
     * are next bound.
     */
    public void resolvePreferences() {
	mPrefs = PrefsHelper.getSettings(mContext);
	// Boolean.valueOf yields true only for "true" in any letter case, so any other default string
	// gives false.
	mDisplayIcon = mPrefs.getBoolean(
		mContext.getString(R.string.key_pref_board_item_show_icon),
		Boolean.valueOf(mContext
			.getString(R.string.pref_board_item_show_icon_default)));

	// The stored indentation is in dp and is converted to pixels for the current screen. For
	// example, 12 dp at density 2.0 gives 24 px, and the int cast truncates any fraction.
	mIndentation = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
		mPrefs.getInt(mContext.getString(R.string.key_pref_board_item_indentation),
				mContext.getResources().getInteger(R.integer.boardIndentationDefault)),
		mContext.getResources().getDisplayMetrics());
    }

}
