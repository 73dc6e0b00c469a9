/*
 * Feeds an expandable list of boards from a content provider. Each group row is a board, and its
 * children are that board's visible lists, queried per board and ordered by position. Group and
 * child views are inflated once, with a ViewHolder stored as the view tag, and then rebound from
 * the cursor row. The marker, title and description logic is static so subclasses can reuse it.
 * Display preferences (show icons, indentation) are cached in fields by loadPreferences, which
 * runs in the constructor and again before every notifyDataSetChanged, so a changed setting takes
 * effect on the next rebind.
 */
package com.dg.android.soda.ui.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.dg.android.soda.R;
import com.dg.android.soda.graphics.CustomShapeDrawable;
import com.dg.android.soda.provider.SodaProvider;
import com.dg.android.soda.ui.widget.MenuDrawerMonthCalendarWidget;
import com.dg.android.soda.ui.worker.BadgeCounterWorkerTask;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.datastore.TableColumn;
import com.dg.soda.entity.board.AbstractBoard;
import com.dg.soda.model.BoardMetadata;
import com.google.gson.Gson;

public class BoardListAdapter extends CursorTreeAdapter {	
	final String TAG = "BoardListAdapter";
	protected SharedPreferences mPrefs;
	protected Uri mBoardUri = SodaProvider.getBoardUri();
	protected Uri mBoardListUri = SodaProvider.getBoardListUri();
	Context mContext;
	private LayoutInflater mInflater;
	private boolean mDisplayIcon;
	private int mIndentation;	
	/**
	 * Columns requested for each child cursor. The child bind methods read columns by name through
	 * getColumnIndexOrThrow, which throws for any name missing from the projection.
	 */
	public static final String[] BOARD_LIST_PROJECTION = new String[] {
		TableColumn.BoardListColumns._id.name(),
		TableColumn.BoardListColumns.board_id.name(),
		TableColumn.BoardListColumns.title.name(),
		TableColumn.BoardListColumns.title_res_key.name(),
		TableColumn.BoardListColumns.note.name(),
		TableColumn.BoardListColumns.visible.name(),
		TableColumn.BoardListColumns.metadata.name()
	};
	/**
	 * Fully transparent colour string, used as the background fallback for shape markers in
	 * bindMarker.
	 */
	public static final String NULL_COLOR = "#00000000";
	
	/**
	 * loadPreferences must run here because bindChildView reads mIndentation and mDisplayIcon, and
	 * nothing else sets them before the first bind.
	 */
	public BoardListAdapter(Cursor cursor, Context context, boolean autoRequery) {
		super(cursor, context, autoRequery);
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		loadPreferences();
	}	

	/**
	 * Builds the child query for the group row under the cursor: selection board_id=? AND
	 * visible=? with the board's _id and "1" as arguments, sorted by position. For a board with
	 * _id 7 the arguments are {"7", "1"}, so only visible lists of board 7 come back.
	 */
	@Override
	protected Cursor getChildrenCursor(Cursor cursor) {
		long id = cursor.getLong(cursor.getColumnIndexOrThrow(TableColumn.BoardBaseColumns._id.name()));
		StringBuilder sb = new StringBuilder();
		sb.append(TableColumn.BoardListColumns.board_id.name())
			.append("=?")
			.append(" AND ")
			.append(TableColumn.BoardBaseColumns.visible.name())
			.append("=?");
	    return mContext.getContentResolver().query(mBoardListUri, BOARD_LIST_PROJECTION, sb.toString(), new String[]{Long.toString(id), "1"}, TableColumn.BoardBaseColumns.position.name());
	}

	/**
	 * Group rows use the Group variant of ViewHolder, which looks up the add and configure buttons
	 * that renderGroupIcons toggles.
	 */
	@Override
	protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
		final View view = mInflater.inflate(R.layout.fragment_expandable_list_board_group_row, null, false);
		ViewHolder holder = new ViewHolder(view, AbstractBoard.BoardEntityType.Group);
		view.setTag(holder);
		return view;
	}

	/**
	 * Both steps read the holder that newGroupView stored as the view tag.
	 */
	@Override
	protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
		renderGroupIcons(view, cursor, isExpanded);
		bindGroupData(view, context, cursor, isExpanded);
	}

	/**
	 * Parses the row's JSON metadata with Gson. A null or empty metadata string yields null
	 * metadata, which hides the icon and the add button.
	 */
	private void renderGroupIcons(View view, Cursor cursor, boolean isExpanded){
		Gson gson = new Gson();
		String metadataAsStr = cursor.getString(cursor.getColumnIndexOrThrow(TableColumn.BoardBaseColumns.metadata.name()));
		BoardMetadata metadata = gson.fromJson(metadataAsStr, BoardMetadata.class);	    
		ViewHolder holder = (ViewHolder) view.getTag();
	    if (metadata != null && metadata.isMarkerTypeIcon() && !TextUtils.isEmpty(metadata.getIconKey())) {
		    int iconResourceId = mContext.getResources().getIdentifier(metadata.getIconKey(), "drawable", mContext.getPackageName());
			holder.icon.setImageResource(iconResourceId);	    
		    holder.icon.setVisibility(View.VISIBLE);
	    } else {
	    	holder.icon.setVisibility(View.GONE);
	    }
	    // The add and configure buttons appear only on an expanded group. Add also needs metadata
	    // that allows new board lists.
	    if(isExpanded){
	    	if(metadata != null && metadata.isNewBoardListAllowed()){
	    		holder.add.setVisibility(View.VISIBLE);
	    	}else{
	    		holder.add.setVisibility(View.GONE);
	    	}
	    	holder.configure.setVisibility(View.VISIBLE);
	    }else{
	    	holder.add.setVisibility(View.GONE);
	    	holder.configure.setVisibility(View.GONE);
	    }
	    // The board id is stored as a Long tag on both buttons, so anything handling them later
	    // reads the board from the view itself rather than from the cursor.
	    Long boardId = cursor.getLong(cursor.getColumnIndexOrThrow(TableColumn.BoardBaseColumns._id.name()));
	    holder.add.setTag(boardId);
	    holder.configure.setTag(boardId);
	}

	/**
	 * The title falls back from the stored title to the string resource named by title_res_key,
	 * then to "n/a". This is the same rule getTitle applies to child rows.
	 */
	protected void bindGroupData(View view, Context context, Cursor cursor, boolean isExpanded) {
		ViewHolder holder = (ViewHolder) view.getTag();

		// title
		String title = cursor.getString(cursor.getColumnIndexOrThrow(TableColumn.BoardBaseColumns.title.name()));
		if(TextUtils.isEmpty(title)){
			String titleResKey = cursor.getString(cursor.getColumnIndexOrThrow(TableColumn.BoardBaseColumns.title_res_key.name()));
			if(!TextUtils.isEmpty(titleResKey)){
				int titleResId = context.getResources().getIdentifier(titleResKey, "string", context.getPackageName());
				title = context.getString(titleResId);
			}else{
				title = "n/a";
			}
		}	    
		holder.title.setText(title);

		// description
		String description = cursor.getString(cursor.getColumnIndexOrThrow(TableColumn.BoardBaseColumns.note.name()));
		// An empty note collapses the description view so it takes no space in the row.
		if(TextUtils.isEmpty(description)){
			holder.description.setVisibility(View.GONE);
		}else{
			holder.description.setVisibility(View.VISIBLE);
			holder.description.setText(description);
		}

	}

	@Override
	protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
		// Uses the child variant of the holder. The indentation spacer is looked up here because
		// the constructor does not fill that field.
		View view = mInflater.inflate(R.layout.fragment_expandable_list_board_item_row, null, false);
		ViewHolder holder = new ViewHolder(view, AbstractBoard.BoardEntityType.Child);
		view.setTag(holder);
		holder.indentation = view.findViewById(R.id.indentation);
		return view;
	}

	/**
	 * Rows whose title_res_key is "Calendar" render the month calendar widget instead of the list
	 * row. Both containers are set on every bind because a recycled view may have shown the other
	 * kind.
	 */
	@Override
	protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
		ViewHolder holder = (ViewHolder) view.getTag();
		
		// Calendar Container
		String refKey = cursor.getString(cursor.getColumnIndexOrThrow(TableColumn.BoardBaseColumns.title_res_key.name()));
		if("Calendar".equals(refKey)){
			holder.smart_list_container.setVisibility(View.GONE);
			// Precondition: the Context passed in must implement OnMonthCalendarClickListener, or
			// this cast throws ClassCastException. The widget receives the list's board_id and its
			// own _id.
			MenuDrawerMonthCalendarWidget.OnMonthCalendarClickListener l = (MenuDrawerMonthCalendarWidget.OnMonthCalendarClickListener) context;
			MenuDrawerMonthCalendarWidget.drawWidget(l, mInflater, view, 
					cursor.getLong(cursor.getColumnIndexOrThrow(TableColumn.BoardListColumns.board_id.name()))
					, cursor.getLong(cursor.getColumnIndexOrThrow(TableColumn.BoardListColumns._id.name())));
			holder.calendar_container.setVisibility(View.VISIBLE);			
		}else{
			// Smart Container
			holder.calendar_container.setVisibility(View.GONE);
			holder.smart_list_container.setVisibility(View.VISIBLE);

			// indentation
			holder.indentation.getLayoutParams().width = mIndentation;
			// mIndentation is already in pixels. A value of 0 also hides the spacer entirely.
			if(mIndentation>0){
				holder.indentation.setVisibility(View.VISIBLE);
			}else{
				holder.indentation.setVisibility(View.GONE);
			}

			layoutChildView(view, context, cursor, isLastChild);		

			// render data
			bindChildData(view, context, cursor, mDisplayIcon, isLastChild);

			// Badge Loader
			BadgeCounterWorkerTask.loadBadgeCounter(view, cursor);
		}
	}

	protected static void layoutChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
		// does nothing
	}

	/**
	 * Shared by this adapter and subclasses. displayIcon gates icon markers only, not text or
	 * shape markers.
	 */
	protected static void bindChildData(View view, Context context, Cursor cursor, boolean displayIcon, boolean isLastChild) {
		bindMarker(context, view, cursor, displayIcon);

		// title
		ViewHolder holder = (ViewHolder) view.getTag();
		String title = getTitle(context, cursor.getString(cursor.getColumnIndexOrThrow(TableColumn.BoardBaseColumns.title.name())), 
				cursor.getString(cursor.getColumnIndexOrThrow(TableColumn.BoardBaseColumns.title_res_key.name())));

		holder.title.setText(title);

		// description
		String description = cursor.getString(cursor.getColumnIndexOrThrow(TableColumn.BoardBaseColumns.note.name()));
		if(TextUtils.isEmpty(description)){
			holder.description.setVisibility(View.GONE);
		}else{
			holder.description.setVisibility(View.VISIBLE);
			holder.description.setText(description);
		}

	}
	
	/**
	 * Example: an empty title with key "inbox" resolves the string resource named inbox through
	 * getIdentifier. With both title and key empty the result is "n/a". A non-empty title is
	 * returned unchanged.
	 */
	public static String getTitle(Context context, String title, String titleResKey) {
		if(TextUtils.isEmpty(title)){
			if(!TextUtils.isEmpty(titleResKey)){
				int titleResId = context.getResources().getIdentifier(titleResKey, "string", context.getPackageName());
				title = context.getString(titleResId);
			}else{
				title = "n/a";
			}
		}
		return title;
	}



	/**
	 * Picks at most one marker per row, checked in this order: text preview, icon, then shape
	 * preview.
	 */
	private static void bindMarker(Context context, View view, Cursor cursor, boolean displayIcon) {
		ViewHolder holder = (ViewHolder) view.getTag();
		int defaultTextColorFallback = UIUtils.getPrimaryTextColor(context).getDefaultColor();

		// Both marker views are hidden first because views are recycled. They stay hidden when
		// metadata is missing or when no branch applies.
		holder.icon.setVisibility(View.GONE);
		holder.preview.setVisibility(View.GONE);
		Gson gson = new Gson();
		String metadataAsStr = cursor.getString(cursor.getColumnIndexOrThrow(TableColumn.BoardBaseColumns.metadata.name()));
		BoardMetadata metadata = gson.fromJson(metadataAsStr, BoardMetadata.class);	  			
		if(metadata == null){
			return;
		}
		// A text marker needs all three text flags. It shows "T" in the foreground colour, falling
		// back to the theme's primary text colour, over a rectangle whose background and stroke
		// fall back to transparent.
		if(metadata.isMarkerTypeTextFg() && metadata.isMarkerTypeTextBg() && metadata.isMarkerTypeTextBgStroke()){
			holder.preview.setText("T");
			holder.preview.setTextColor(UIUtils.parseColor(metadata.getFgColor(), defaultTextColorFallback));
			CustomShapeDrawable d = new CustomShapeDrawable(
					new RectShape(), 
					UIUtils.parseColor(metadata.getBgColor(), Color.TRANSPARENT), 
					UIUtils.parseColor(metadata.getStrokeColor(), Color.TRANSPARENT), 
					2);
			// View.setBackground exists only from API 16 (Jelly Bean), so older devices use
			// setBackgroundDrawable.
			if (!UIUtils.isJellyBean()) {					
				holder.preview.setBackgroundDrawable(d);
			}else {
				holder.preview.setBackground(d);
			}
			holder.preview.setVisibility(View.VISIBLE);			 
		} else if(displayIcon && metadata.isMarkerTypeIcon()){
			int iconResourceId = context.getResources().getIdentifier(metadata.getIconKey(), "drawable", context.getPackageName());
			holder.icon.setImageResource(iconResourceId);	
			// The filter is cleared explicitly so a recycled icon does not keep the greyscale
			// filter from an earlier row.
			if(metadata.isGreyscaleIcon()){
				holder.icon.setColorFilter(UIUtils.getGreyscaleFilter());
			}else{
				holder.icon.setColorFilter(null);
			}
			holder.icon.setVisibility(View.VISIBLE);
		} else if(metadata.isMarkerTypeShape()){
			// Empty text leaves only the shape visible. Its background falls back to NULL_COLOR
			// and its stroke to the primary text colour.
			holder.preview.setText("");
			CustomShapeDrawable d = new CustomShapeDrawable(
					new RectShape(), 
					UIUtils.parseColor(metadata.getBgColor(), Color.parseColor(NULL_COLOR)), 
					UIUtils.parseColor(metadata.getStrokeColor(), defaultTextColorFallback), 
					-1);
			if (!UIUtils.isJellyBean()) {					
				holder.preview.setBackgroundDrawable(d);
			}else {
				holder.preview.setBackground(d);
			}
			holder.preview.setVisibility(View.VISIBLE);								 
		}
	}

	/**
	 * Reloads preferences before the base class notifies observers, so the rebind that follows
	 * sees the current settings.
	 */
	@Override
	public void notifyDataSetChanged() {
		loadPreferences();
		super.notifyDataSetChanged();
	}

	/**
	 * Indentation is stored in dp and converted to pixels here, with the float result truncated by
	 * the cast. For example, 16 dp at density 2.0 becomes 32 px.
	 */
	public void loadPreferences() {
		mPrefs = PrefsHelper.getSettings(mContext);
		mDisplayIcon = mPrefs.getBoolean(mContext.getString(R.string.key_pref_board_item_show_icon), Boolean.valueOf(mContext.getString(R.string.pref_board_item_show_icon_default)));
		int indent = mPrefs.getInt(mContext.getString(R.string.key_pref_board_item_indentation), mContext.getResources().getInteger(R.integer.boardIndentationDefault));
		mIndentation = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, indent, mContext.getResources().getDisplayMetrics());
	}

	/**
	 * Every child row is selectable, calendar rows included.
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition){
		return true;
	}

	/**
	 * One holder type serves both group and child rows. Fields that the chosen variant does not
	 * look up stay null, so bind code may only touch the fields its row type fills.
	 */
	public static class ViewHolder{
		public ImageView indicator;
		public ImageView icon;
		public TextView preview;
		public TextView title;
		public TextView description;
		public Switch visible;
		public View dragHandle;
		public ImageView add;
		public ImageView configure;
		public TextView overdue;
		public TextView total;
		public ViewGroup smart_list_container;
		public ViewGroup calendar_container;
		public View indentation;
		public Spinner dateType;
		public TextView month_label;
		public ImageView prev_month;
		public ImageView next_month;
		public ImageView today;
		public LinearLayout calendar;

		/**
		 * Empty constructor for callers that fill the fields themselves, as BoardListSetupAdapter
		 * does.
		 */
		public ViewHolder() {}

		/**
		 * @param view
		 * @param type Group or Child
		 */
		public ViewHolder(View view, AbstractBoard.BoardEntityType type) {
			// The group variant also forces the title to all caps.
			if(type == AbstractBoard.BoardEntityType.Group){
				// group
				icon = (ImageView)view.findViewById(R.id.icon);
				title = (TextView)view.findViewById(android.R.id.text1);
				title.setAllCaps(true);
				description = (TextView)view.findViewById(R.id.description);
				add = (ImageView)view.findViewById(R.id.addBoardList);
				configure = (ImageView)view.findViewById(R.id.configureBoard);
			}else{
				// smart list
				icon = (ImageView)view.findViewById(R.id.icon);
				preview = (TextView)view.findViewById(R.id.colorPattern);
				title = (TextView)view.findViewById(android.R.id.text1);
				description = (TextView)view.findViewById(R.id.description);
				overdue = (TextView)view.findViewById(R.id.overdueBadge);
				total = (TextView)view.findViewById(R.id.totalBadge);				
				smart_list_container = (ViewGroup)view.findViewById(R.id.smart_list_container);

				// calendar container
				calendar_container = (ViewGroup)view.findViewById(R.id.calendar_container);
				dateType = (Spinner) view.findViewById(R.id.dateType);
				month_label = (TextView) view.findViewById(R.id.month_label);
				prev_month = (ImageView) view.findViewById(R.id.prev_month_button);
				next_month = (ImageView) view.findViewById(R.id.next_month_button);
				today = (ImageView) view.findViewById(R.id.today);
				calendar = (LinearLayout) view.findViewById(R.id.calendar);
			}
		}
	}


}
