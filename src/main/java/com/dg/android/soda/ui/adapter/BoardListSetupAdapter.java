/*
 * Editing variant of the board list adapter. Every board and list is shown, hidden ones included,
 * with a switch that writes visibility back through BoardManager and a drag grip for reordering.
 * Rows are wrapped in DragSortItemView, with the grip placed left or right according to a
 * preference read once in the constructor. Expand and collapse callbacks keep a count and a set of
 * open group positions. Drag handles show only while no group is open, and the whole list is
 * rebound whenever the count moves between zero and one.
 */
package com.dg.android.soda.ui.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.dg.android.soda.R;
import com.dg.android.soda.provider.SodaProvider;
import com.dg.android.soda.ui.view.dslv.DragSortItemView;
import com.dg.soda.data.accessor.binding.BoardBinding;
import com.dg.soda.data.accessor.manager.BoardManager;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.datastore.TableColumn;
import com.dg.soda.entity.board.Board;
import com.dg.soda.model.BoardMetadata;
import com.google.gson.Gson;

import java.util.HashSet;
import java.util.Set;

public class BoardListSetupAdapter extends BoardListAdapter {
	private LayoutInflater mInflater;
	private int mOpenGroupCount = 0;
	private Set<Integer> mExpandedGroupPos = new HashSet<Integer>();
	private int ic_media_group_collapse;
	private int ic_media_group_expand;
	private boolean mAppendDragGrip;
	/**
	 * A single listener shared by every group row. The board id comes from the switch's tag, set
	 * during binding, and the change is written against the board Uri.
	 */
	private static CompoundButton.OnCheckedChangeListener mCbGroupVisibleOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {	

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			final Uri uri = SodaProvider.getBoardUri();			
			BoardManager.toggleVisibility(buttonView.getContext(), uri, (Long)buttonView.getTag(), isChecked);
		}
	};
	/**
	 * Same as the group listener, but it writes to the board-list Uri using the list row's id.
	 */
	private static CompoundButton.OnCheckedChangeListener mCbChildVisibleOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {	

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			final Uri uri = SodaProvider.getBoardListUri();		
			BoardManager.toggleVisibility(buttonView.getContext(), uri, (Long)buttonView.getTag(), isChecked);
		}
	};

	public BoardListSetupAdapter(Cursor cursor, Context context, boolean autoRequery) {
		super(cursor, context, autoRequery);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Theme attributes are read by index in the order requested: 0 is collapse, 1 is expand. A
		// missing attribute yields resource id 0.
		TypedArray a = context.getTheme().obtainStyledAttributes(new int[] {
				R.attr.ic_media_group_collapse,
				R.attr.ic_media_group_expand});      	
		ic_media_group_collapse = a.getResourceId(0, 0);	
		ic_media_group_expand = a.getResourceId(1, 0);


		// Only the exact value "right" puts the grip after the row content; any other value puts
		// it first.
		mAppendDragGrip = PrefsHelper.getSettings(context).getString(context.getString(R.string.key_pref_drag_grip)
				,context.getString(R.string.pref_drag_grip_default)).equals("right");
		// The TypedArray is released only after both ids have been copied out.
		a.recycle();
	}		

	/**
	 * Unlike the base query, this one does not filter on visible, so hidden lists can be switched
	 * back on, and it excludes calendar lists. IFNULL keeps rows with a null title_res_key, since
	 * in SQL NULL != 'Calendar' is not true and would drop them. A null projection returns every
	 * column.
	 */
	@Override
	protected Cursor getChildrenCursor(Cursor cursor) {
		long id = cursor.getLong(cursor.getColumnIndexOrThrow(TableColumn.BoardBaseColumns._id.name()));
		StringBuilder sb = new StringBuilder();
		sb.append(TableColumn.BoardListColumns.board_id.name())
			.append("=?")
			.append(" AND IFNULL(")
			.append(TableColumn.BoardBaseColumns.title_res_key.name())
			.append(",'') != 'Calendar'");
	    Cursor c = mContext.getContentResolver().query(mBoardListUri, null, sb.toString(), new String[]{Long.toString(id)}, TableColumn.BoardBaseColumns.position.name());
	    // Registers the cursor for change notifications on the board-list Uri, so edits made
	    // through that Uri can refresh the children.
	    c.setNotificationUri(mContext.getContentResolver(), mBoardListUri);
	    return c;		
	}	

	@Override
	protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
		DragSortItemView v = new DragSortItemView(context);
	    
	    v.setLayoutParams(new AbsListView.LayoutParams(
	        AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
	    
		ViewGroup ll = (ViewGroup) mInflater.inflate(R.layout.fragment_dashboard_setup_list_group_row, parent, false);
		// Inflating with ll as root appends the grip as its last child. Otherwise the grip is
		// inflated detached and inserted at index 0.
		if (mAppendDragGrip) {
			mInflater.inflate(R.layout.merge_drag_grip, ll, true);
		}else {
			View handle = mInflater.inflate(R.layout.merge_drag_grip, ll, false);
			ll.addView(handle, 0);
		}
	    v.addView(ll);

	    ViewHolder holder = new ViewHolder();
		holder.icon = (ImageView)ll.findViewById(R.id.icon);
		holder.title = (TextView)ll.findViewById(android.R.id.text1);
		holder.title.setAllCaps(true);
		holder.description = (TextView)ll.findViewById(R.id.description);
		holder.visible = (Switch) ll.findViewById(R.id.visible);
		holder.indicator = (ImageView)ll.findViewById(R.id.indicator);
		holder.dragHandle = ll.findViewById(R.id.drag_handle);		
		// The indicator is made non-focusable because a focusable child inside a list row usually
		// keeps the row from receiving item clicks.
		holder.indicator.setFocusable(false);
	    v.setTag(holder);
	    return v;
	}

	@Override
	protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {		
		layoutGroupView(view, context, cursor, isExpanded);
		bindGroupData(view, context, cursor, isExpanded);
	}
	
	protected void layoutGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
		String metadataAsStr = cursor.getString(cursor.getColumnIndexOrThrow(TableColumn.BoardBaseColumns.metadata.name()));
		BoardMetadata metadata = new Gson().fromJson(metadataAsStr, BoardMetadata.class);	    
		ViewHolder holder = (ViewHolder) view.getTag();
	    if (metadata.isMarkerTypeIcon() && !TextUtils.isEmpty(metadata.getIconKey())) {
		    int iconResourceId = mContext.getResources().getIdentifier(metadata.getIconKey(), "drawable", mContext.getPackageName());
			holder.icon.setImageResource(iconResourceId);	    
		    holder.icon.setVisibility(View.VISIBLE);
	    } else {
	    	holder.icon.setVisibility(View.GONE);
	    }
		String title = cursor.getString(cursor.getColumnIndexOrThrow(TableColumn.BoardBaseColumns.title_res_key.name()));
		// While any group is open, handles become INVISIBLE rather than GONE, so the row content
		// keeps its position.
		if(mOpenGroupCount > 0){
			holder.dragHandle.setVisibility(View.INVISIBLE);
		}else{
			holder.dragHandle.setVisibility(View.VISIBLE);
		}
	    if("Calendar".equals(title)){
	    	holder.indicator.setVisibility(View.INVISIBLE);
	    }else{
	    	holder.indicator.setVisibility(View.VISIBLE);	    	
	    	// The indicator's tag holds the group position under the cursor.
	    	holder.indicator.setTag(cursor.getPosition());
	    	if (isExpanded) {
		    	holder.indicator.setImageResource(ic_media_group_collapse);
	    	}else{
	    		holder.indicator.setImageResource(ic_media_group_expand);
	    	}
	    }	    
	    holder.visible.setTag(cursor.getLong(cursor.getColumnIndexOrThrow(TableColumn.BoardBaseColumns._id.name())));
	    // Clearing the listener before setChecked stops the bind itself from triggering a
	    // visibility write. The listener is restored afterwards.
	    holder.visible.setOnCheckedChangeListener(null);
	    holder.visible.setChecked(cursor.getInt(cursor.getColumnIndexOrThrow(TableColumn.BoardBaseColumns.visible.name()))==1);
	    holder.visible.setOnCheckedChangeListener(mCbGroupVisibleOnCheckedChangeListener);
	}
	
	@Override
	protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
		DragSortItemView v = new DragSortItemView(context);
	    v.setLayoutParams(new AbsListView.LayoutParams(
	        AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		ViewGroup ll = (ViewGroup) mInflater.inflate(R.layout.fragment_dashboard_setup_list_item_row, parent, false);
		if (mAppendDragGrip) {
			mInflater.inflate(R.layout.merge_drag_grip, ll, true);
	    }else {
			View handle = mInflater.inflate(R.layout.merge_drag_grip, ll, false);
			ll.addView(handle, 0);
		}
		v.addView(ll);	    
		ViewHolder holder = new ViewHolder();
		holder.icon = (ImageView)ll.findViewById(R.id.icon);
		holder.preview = (TextView)ll.findViewById(R.id.colorPattern);
		holder.title = (TextView)ll.findViewById(android.R.id.text1);
		holder.description = (TextView)ll.findViewById(R.id.description);
		holder.visible = (Switch) ll.findViewById(R.id.visible);	
		holder.dragHandle = ll.findViewById(R.id.drag_handle);			
	    v.setTag(holder);
	    return v;
	}
	
	@Override
	protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
		ViewHolder holder = (ViewHolder) view.getTag();
	    holder.visible.setTag(cursor.getLong(cursor.getColumnIndexOrThrow(TableColumn.BoardBaseColumns._id.name())));
	    holder.visible.setOnCheckedChangeListener(null);
	    holder.visible.setChecked(cursor.getInt(cursor.getColumnIndexOrThrow(TableColumn.BoardBaseColumns.visible.name()))==1);
	    holder.visible.setOnCheckedChangeListener(mCbChildVisibleOnCheckedChangeListener);
	    
	    // Icons are always shown here, whatever the show-icon preference that the base adapter
	    // honours.
	    bindChildData(view, context, cursor, true, isLastChild);
	}
	
	/**
	 * Must stay paired with onGroupExpanded. When the last open group closes, a full rebind brings
	 * the drag handles back.
	 */
	@Override
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);
		mExpandedGroupPos.remove(groupPosition);
		mOpenGroupCount--;
		if(mOpenGroupCount == 0 ){
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Opening the first group triggers a rebind so every group row hides its handle.
	 */
	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
		mExpandedGroupPos.add(groupPosition);
		mOpenGroupCount++;
		if(mOpenGroupCount == 1){
			notifyDataSetChanged();
		}
	}
	
	public int getExpandedGroupCount(){
		return mOpenGroupCount;
	}
	
	/**
	 * Returns the board at the first position the HashSet iteration yields. With no group open, it
	 * falls back to the single group when there is exactly one, and otherwise returns null.
	 */
	public Board getUniqueExpandedGroup(){
		for(int pos : mExpandedGroupPos){
			return BoardBinding.toModel(getGroup(pos));
		}
		if(getGroupCount() == 1){
			return BoardBinding.toModel(getGroup(0));
		}
		return null;
	}
	
}
