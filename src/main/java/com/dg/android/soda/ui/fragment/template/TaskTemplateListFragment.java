/*
 * Lists task templates from the content provider in a drag-sort list ordered by their stored
 * position. A tapped row's id goes to the hosting activity through Callbacks. A drag writes a new
 * position for the moved row, taken between the positions of its new neighbours. The cursor and
 * adapter are built in onCreate and attached to the list only in onViewCreated. The activity must
 * implement Callbacks, and onAttach throws otherwise. After onDetach a no-op callbacks instance
 * takes its place.
 */
package com.dg.android.soda.ui.fragment.template;

import android.app.Activity;
import android.app.ListFragment;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dg.android.soda.R;
import com.dg.android.soda.provider.SodaProvider;
import com.dg.android.soda.ui.adapter.TaskTemplateAdapter;
import com.dg.soda.android.commons.Logger;
import com.dg.soda.data.accessor.util.PositionUtil;
import com.dg.soda.datastore.TableColumn;
import com.mobeta.android.dslv.DragSortListView;

public class TaskTemplateListFragment extends ListFragment {

	private static final String TAG = TaskTemplateListFragment.class.getSimpleName();
	
	public interface Callbacks {
		public void onItemSelected(Long id);
	}
	
	private static final String STATE_ACTIVATED_POSITION = "activated_position";
	
	private DragSortListView mList;
	private TaskTemplateAdapter mAdapter;
	private Cursor mCursor;
	
	private Callbacks mCallbacks;

	private int mActivatedPosition = ListView.INVALID_POSITION;

	/**
	 * Used after detach so that a late click never reaches a detached activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onItemSelected(Long id) {
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Sorting by the position column keeps adapter indexes in stored order, and the drop
		// listener relies on this to find neighbour positions.
		Cursor cursor = getActivity().getContentResolver().query(SodaProvider.getTemplateUri(), null, null, null, TableColumn.TemplateColumns.position.name());
		// Registers the template URI on the cursor so it is notified when the provider signals
		// changes there.
		cursor.setNotificationUri(getActivity().getContentResolver(), SodaProvider.getTemplateUri());
		mAdapter = new TaskTemplateAdapter(getActivity(), cursor, true);
		mCursor = cursor;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mCursor != null) {
			mCursor.close();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dslv, container, false);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Logger.d(TAG, "onViewCreated");
		super.onViewCreated(view, savedInstanceState);
		// The key exists only if a position was activated when state was saved.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
		}
		mList = (DragSortListView) view.findViewById(android.R.id.list);
		mList.setAdapter(mAdapter);
		mList.setDropListener(onDrop);
	}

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
	public void onDetach() {
		Logger.d(TAG, "onDetach");
		super.onDetach();
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		mCallbacks.onItemSelected(mAdapter.getItemId(position));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.d(TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		// Nothing is written when no row is activated, so a restore leaves the list unchecked.
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	public void setActivateOnItemClick(boolean activateOnItemClick) {
		getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
	}

	/**
	 * INVALID_POSITION unchecks the previously activated row instead of checking a new one.
	 */
	private void setActivatedPosition(int position) {
		if (position == ListView.INVALID_POSITION) {
			getListView().setItemChecked(mActivatedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}
		mActivatedPosition = position;
	}
	
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		
		@Override
		public void drop(int from, int to) {
			if (from != to) {
				// The id is read before mAdapter.drop reorders the rows, while index from still
				// points at the dragged row.
				Long templateId = mAdapter.getItemId(from);
				// The cursor is moved to the row currently at the drop index, in the order before
				// the move.
				Cursor c = (Cursor) mAdapter.getItem(to);
				Integer startPosition;
				Integer endPosition;
				// Dragging down places the item after the row at to, so the bounds are that row
				// and the next one, and the bottom of the list has no upper bound. Example:
				// positions 10, 20, 30, 40 and a drag from 0 to 2 give bounds 30 and 40.
				if (from < to) {
					startPosition = c.getInt(c.getColumnIndexOrThrow(TableColumn.TemplateColumns.position.name()));
					if (c.moveToNext()) {
						endPosition = c.getInt(c.getColumnIndexOrThrow(TableColumn.TemplateColumns.position.name()));
					} else {
						endPosition = Integer.MAX_VALUE;
					}
				} else {
					endPosition = c.getInt(c.getColumnIndexOrThrow(TableColumn.TemplateColumns.position.name()));
					if (c.moveToPrevious()) {
						startPosition = c.getInt(c.getColumnIndexOrThrow(TableColumn.TemplateColumns.position.name()));
					} else {
						startPosition = Integer.MIN_VALUE;
					}
				}
				
				// Reorders the adapter's rows so the move shows at once, before the provider
				// update lands.
				mAdapter.drop(from, to);
				
				ContentValues values = new ContentValues();
				// PositionUtil derives the stored value from the two bounds, so only the dragged
				// row changes and its neighbours keep their positions.
				Integer position = PositionUtil.getNextPositionUpward(startPosition, endPosition);
				values.put(TableColumn.TemplateColumns.position.name(), position);
				StringBuilder selection = new StringBuilder();
				selection.append(TableColumn.TemplateColumns._id.name()).append("=?");
				
				getActivity().getContentResolver().update(SodaProvider.getTemplateUri(), values, selection.toString(), new String[] {templateId.toString() });
			}
		}
	};
	
}
