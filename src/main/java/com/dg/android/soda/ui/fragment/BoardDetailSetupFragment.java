/*
 * Lets the user edit one board (Group) or board list (Child): its title, note, icon, colors, badge
 * flags, filter query tree and sort order. onCreate works out the entity type and provider URI
 * from the arguments, then loads an existing entity, creates a new list, or restores both from
 * saved JSON, and keeps a second copy as the unedited state. onCreateView shows only the sections
 * that the entity's metadata marker flags allow. onStart registers listeners once and binds the
 * entity into the views, and from then on the listeners write user changes straight back into
 * mEntity. Filter edits and sort edits come back from dialog fragments through the two listener
 * callbacks, and saveChanges validates the query before passing the edited and original entities
 * to BoardManager.save.
 */
package com.dg.android.soda.ui.fragment;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.text.method.TextKeyListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.dg.android.soda.R;
import com.dg.android.soda.graphics.CustomShapeDrawable;
import com.dg.android.soda.provider.SodaProvider;
import com.dg.android.soda.ui.adapter.EnumAdapter;
import com.dg.android.soda.ui.adapter.ResourceAdapter;
import com.dg.android.soda.ui.fragment.dialog.AddSortCriteriaDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.AddSortCriteriaDialogFragment.OnAddSortCriteriaListener;
import com.dg.android.soda.ui.fragment.dialog.EnumPickerDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.QueryBuilderDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.QueryBuilderDialogFragment.OnFilterPredicateListener;
import com.dg.android.soda.ui.fragment.sort.SortDetailFragment.SortPredicateAdapter;
import com.dg.android.soda.ui.widget.DoneOnEditorActionListener;
import com.dg.android.soda.util.QueryBuilderUIHelper;
import com.dg.android.soda.util.ToastTooltip;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.android.commons.Logger;
import com.dg.soda.android.commons.SystemUtility;
import com.dg.soda.commons.util.CollectionUtil;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.binding.BoardListBinding;
import com.dg.soda.data.accessor.manager.BoardManager;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.data.accessor.util.ResourceHelper;
import com.dg.soda.datastore.Query;
import com.dg.soda.datastore.Query.CompositeFilter;
import com.dg.soda.datastore.Query.Filter;
import com.dg.soda.datastore.Query.FilterOperator;
import com.dg.soda.datastore.Query.FilterPredicate;
import com.dg.soda.datastore.Query.FilterType;
import com.dg.soda.datastore.Query.LogicalOperator;
import com.dg.soda.datastore.Query.SortDirection;
import com.dg.soda.datastore.Query.SortPredicate;
import com.dg.soda.datastore.SortHelper;
import com.dg.soda.entity.board.AbstractBoard;
import com.dg.soda.entity.board.Board;
import com.dg.soda.entity.board.BoardListCriteria;
import com.dg.soda.model.enums.SortEntityTypeEnum;
import com.google.gson.Gson;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.margaritov.preference.colorpicker.ColorPickerDialog;
import net.margaritov.preference.colorpicker.ColorPickerPreference;

/**
 * Acts as the shared click, long-click, item-click and dialog-result listener for its own views
 * and dialogs. The host activity must implement the empty Callbacks interface or onAttach throws.
 */
public class BoardDetailSetupFragment extends Fragment implements OnClickListener, OnLongClickListener, OnItemClickListener, OnFilterPredicateListener, OnAddSortCriteriaListener {

	private static final String TAG = BoardDetailSetupFragment.class.getSimpleName();

	/**
	 * Id of an existing entity to load. It is used only together with ARG_BOARD_TYPE, and only
	 * when greater than zero.
	 */
	public static final String ARG_ENTITY_ID = "entity_id";

	public static final String ARG_ENABLE_HOME_AS_UP = "enable_home_as_up";
	public static final String ARG_DONT_RESTART = "dont_restart";
	public static final String ARG_BOARD_TYPE = "board_type";
	/**
	 * Id of the parent board under which a new, unsaved board list is created.
	 */
	public static final String ARG_BOARD_ID = "board_id";
	/**
	 * Bundle keys holding the Gson JSON of the edited entity and of its original snapshot, so that
	 * unsaved edits survive recreation.
	 */
	private static final String KEY_SERIALIZED_BOARD = "KEY_SERIALIZED_BOARD";
	private static final String KEY_SERIALIZED_BOARD_OLD = "KEY_SERIALIZED_BOARD_OLD";

	private ScrollView mScrollView;
	private AutoCompleteTextView mTitle;
	private EditText mNote;
	private CheckBox mGreyscale;
	private CheckBox mFlagTaskFg;
	private Spinner mIconChooser;
	private Button mBtnFgColor;
	private Button mBtnBgColor;
	private Button mBtnBorderColor;
	private ViewGroup mTasklistDecoratorContainer;
	private ViewGroup mQueryBuilderContainer;
	private ViewGroup mQueryContainer;
	private ViewGroup mSortContainer;


	private CheckBox mActiveBadgeCount;
	private CheckBox mOverdueBadgeCount;
	private CheckBox mCompletedBadgeCount;

	private CheckBox mShowReminderTime;
	private ImageView mBtnAddFilterPredicate;
	private TextView mPreview;

	private Button mBtnReset;
	private Button mBtnDefault;
	private ImageButton mBtnCreateShortcut;
	/**
	 * Colors parsed from the entity metadata by renderPreview. They seed the color picker dialogs
	 * and let the pickers ignore a choice equal to the current color.
	 */
	private int mFgColor;
	private int mBgColor;
	private int mStrokeColor;
	/**
	 * Working copy that every listener mutates; mEntityOld is a separate object holding the state
	 * before editing, and both are handed to BoardManager.save.
	 */
	private AbstractBoard mEntity;
	private AbstractBoard mEntityOld;
	private AbstractBoard.BoardEntityType mEntityType;
	private ImageView mBtnAddSort;
	/**
	 * possible icon names, matching the prefix of the current icon key
	 */
	private List<String> mIconNameList;
	/**
	 * Provider URI for the entity kind. deleteItem uses it, and it is compared against
	 * SodaProvider.getBoardUri() to choose icon display options.
	 */
	private Uri mUri;
	private DragSortListView mSortList;
	private SortPredicateAdapter mSortListAdapter;
	private LayoutInflater mInflater;
	/**
	 * For Child entities this is the same Query object the entity holds, so bindSortPredicate
	 * writes sort changes directly into the entity.
	 */
	private Query mQuery;
	/**
	 * True from onCreateView until the end of onStart. While true, filter views built during
	 * binding skip scrolling and validation, and onStart uses it to register listeners only once
	 * per view.
	 */
	private boolean isStarting = true;

	/**
	 * Context of the filter-predicate dialog that is currently open. onFilterPredicateChanged
	 * reads it and then clears it.
	 */
	private QueryBuilderDialogBean mQueryBuilderDialogBean;

	private Callbacks mCallbacks;


	/**
	 * Use this when selecting existing items.
	 */
	public static BoardDetailSetupFragment newInstance(long id, String boardType) {
		// Builds arguments for editing an existing board or list; boardType must be the name of an
		// AbstractBoard.BoardEntityType constant.
		Bundle args = new Bundle();
		args.putLong(ARG_ENTITY_ID, id);
		args.putString(ARG_BOARD_TYPE, boardType);
		BoardDetailSetupFragment fragment = new BoardDetailSetupFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Builds arguments for creating a new board list under the given board; onCreate forces the
	 * Child type for this case.
	 */
	public static BoardDetailSetupFragment newInstance(long boardId) {
		Bundle args = new Bundle();
		args.putLong(ARG_BOARD_ID, boardId);
		BoardDetailSetupFragment fragment = new BoardDetailSetupFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		Logger.d(TAG, "onAttach");
		super.onAttach(activity);

		// Fails fast on a host that does not implement Callbacks.
		if (!(activity instanceof Callbacks))
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// id stays 0 when no entity id is passed, which skips loadData below.
		long id = 0;
		if (getArguments() != null) {
			if (getArguments().containsKey(ARG_BOARD_TYPE)) {
				// valueOf throws IllegalArgumentException if the string does not name a
				// BoardEntityType constant.
				mEntityType = AbstractBoard.BoardEntityType.valueOf(getArguments().getString(ARG_BOARD_TYPE));
				if (mEntityType == AbstractBoard.BoardEntityType.Group) {
					mUri = SodaProvider.getBoardUri();
				} else {
					mUri = SodaProvider.getBoardListUri();
				}
			}
			if (getArguments().containsKey(ARG_ENTITY_ID)) {
				id = getArguments().getLong(ARG_ENTITY_ID);
			}
			
			// New-list path: a Gson round trip produces a deep copy, so later edits to mEntity
			// cannot change mEntityOld.
			if(getArguments().containsKey(ARG_BOARD_ID)){
				mEntityType = AbstractBoard.BoardEntityType.Child;
				mUri = SodaProvider.getBoardListUri();

				long boardId = getArguments().getLong(ARG_BOARD_ID);
				mEntity = BoardManager.newBoardListInstance(getActivity(), "com.dg.soda", boardId);
				mEntityOld = new Gson().fromJson(new Gson().toJson(mEntity), BoardListCriteria.class);
			}
		}

		// If the requested entity cannot be loaded, the user is told and the activity is finished.
		// mEntity stays null, which makes onCreateView return no view.
		if (mEntityType != null && id > 0) {
			loadData(id);
			if (mEntity == null) {
				Toast.makeText(getActivity(), "Element not found", Toast.LENGTH_LONG).show();
				getActivity().finish();
				return;
			}
		}
		// Restored JSON replaces anything loaded from the arguments, so in-progress edits win over
		// the stored state. The class to deserialize into is chosen from mEntityType as read from
		// the arguments.
		if (savedInstanceState != null) {
			String serializedBoard = savedInstanceState.getString(KEY_SERIALIZED_BOARD);
			String serializedBoardOld = savedInstanceState.getString(KEY_SERIALIZED_BOARD_OLD);

			Gson gson = BoardListBinding.GSON;
			Class<?> clazz = mEntityType == AbstractBoard.BoardEntityType.Group ? Board.class : BoardListCriteria.class;
			mEntity = (AbstractBoard) gson.fromJson(serializedBoard, clazz);
			mEntityOld = (AbstractBoard) gson.fromJson(serializedBoardOld, clazz);
			id = mEntity.getId();

		}
		// Keeps mQuery aliased to the entity's query; it must be refreshed whenever mEntity is
		// replaced, as the reset branch in onClick does.
		if (mEntityType == AbstractBoard.BoardEntityType.Child) {
			mQuery = ((BoardListCriteria) mEntity).getQuery();
		}

		setHasOptionsMenu(true);
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.d(TAG, "onCreateView");
		// No view is created when there is no entity, for example after the activity was finished
		// in onCreate.
		if (mEntity == null) {
			return null;
		}
		View view = inflater.inflate(R.layout.fragment_dashboard_setup_detail, container, false);
		mInflater = inflater;
		// Set again here so that a recreated view is rebound without scrolling and listeners are
		// registered for its new widgets.
		isStarting = true;

		mScrollView = (ScrollView) view.findViewById(R.id.scroll);
		mTitle = (AutoCompleteTextView) view.findViewById(R.id.title);
		mNote = (EditText) view.findViewById(R.id.description);
		mIconChooser = (Spinner) view.findViewById(R.id.icon_chooser);
		mGreyscale = (CheckBox) view.findViewById(R.id.greyscale);
		mFlagTaskFg = (CheckBox) view.findViewById(R.id.flag_task_fg);
		mBtnFgColor = (Button) view.findViewById(R.id.fg_color);
		mBtnBgColor = (Button) view.findViewById(R.id.bg_color);
		mBtnBorderColor = (Button) view.findViewById(R.id.border_color);

		mTasklistDecoratorContainer = (ViewGroup) view.findViewById(R.id.task_list_decoration_container);
		mQueryBuilderContainer = (ViewGroup) view.findViewById(R.id.query_builder_container);
		mQueryContainer = (ViewGroup) mQueryBuilderContainer.findViewById(R.id.query_container);
		mBtnAddFilterPredicate = (ImageView) mQueryBuilderContainer.findViewById(R.id.btn_add);
		mPreview = (TextView) view.findViewById(R.id.preview);
		mBtnReset = (Button) view.findViewById(R.id.reset);
		mBtnDefault = (Button) view.findViewById(R.id.default_values);
		mBtnCreateShortcut = (ImageButton) view.findViewById(R.id.shortcut);
		mActiveBadgeCount = (CheckBox) view.findViewById(R.id.active_tasks);
		mOverdueBadgeCount = (CheckBox) view.findViewById(R.id.overdue_tasks);
		mCompletedBadgeCount = (CheckBox) view.findViewById(R.id.completed_tasks);
		mShowReminderTime = (CheckBox) view.findViewById(R.id.show_reminder_time);
		mSortContainer = (ViewGroup) view.findViewById(R.id.sort_container);

		mSortList = (DragSortListView) view.findViewById(android.R.id.list);

		mBtnAddSort = (ImageView) view.findViewById(R.id.btn_add_sort_criteria);

		// Reset stays disabled until an icon, color or flag change enables it.
		mBtnReset.setEnabled(false);
		// Every optional section starts hidden; the metadata marker flags below switch individual
		// sections back on.
		view.findViewById(R.id.icon_container).setVisibility(View.GONE);
		view.findViewById(R.id.colors_container).setVisibility(View.GONE);
		view.findViewById(R.id.preview_container).setVisibility(View.GONE);
		view.findViewById(R.id.buttons).setVisibility(View.GONE);
		view.findViewById(R.id.default_values).setVisibility(View.GONE);
		// A shortcut needs a persisted id, so the button is hidden for a new entity whose id is
		// still 0.
		if (mEntity.getId() == 0L) {
			view.findViewById(R.id.shortcut).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.shortcut).setOnLongClickListener(this);
		}
		view.findViewById(R.id.flag_task_fg).setVisibility(View.GONE);
		view.findViewById(R.id.fg_color).setVisibility(View.GONE);
		view.findViewById(R.id.bg_color).setVisibility(View.GONE);
		view.findViewById(R.id.border_color).setVisibility(View.GONE);
		if (mEntity.getMetadata().isMarkerTypeIcon()) {
			view.findViewById(R.id.icon_container).setVisibility(View.VISIBLE);
			view.findViewById(R.id.buttons).setVisibility(View.VISIBLE);
			// The greyscale option is shown only when mUri is not the board URI, that is, for
			// lists with an icon marker.
			if (mUri != SodaProvider.getBoardUri()) {
				mGreyscale.setVisibility(View.VISIBLE);
			}
		}
		// This whole block applies to lists only, which is why mEntity can be cast to
		// BoardListCriteria inside it.
		if (mEntityType != AbstractBoard.BoardEntityType.Group) {
			if (mEntity.getMetadata().isMarkerTypeTextFg() || mEntity.getMetadata().isMarkerTypeTextBg() || mEntity.getMetadata().isMarkerTypeTextBgStroke() || mEntity.getMetadata().isMarkerTypeShape()) {
				view.findViewById(R.id.colors_container).setVisibility(View.VISIBLE);
				view.findViewById(R.id.preview_container).setVisibility(View.VISIBLE);
				view.findViewById(R.id.buttons).setVisibility(View.VISIBLE);
				view.findViewById(R.id.default_values).setVisibility(View.VISIBLE);
			}
			if (mEntity.getMetadata().isMarkerTypeTextFg()) {
				view.findViewById(R.id.fg_color).setVisibility(View.VISIBLE);
				if (mEntity.getMetadata().isMarkerTypeTaskTitleFg()) {
					mFlagTaskFg.setVisibility(View.VISIBLE);
					mFlagTaskFg.setChecked(mEntity.getMetadata().isFlagTaskFg());
				}
			}
			if (mEntity.getMetadata().isMarkerTypeTextBg() || mEntity.getMetadata().isMarkerTypeShape()) {
				view.findViewById(R.id.bg_color).setVisibility(View.VISIBLE);
			}
			if (mEntity.getMetadata().isMarkerTypeTextBgStroke()) {
				view.findViewById(R.id.border_color).setVisibility(View.VISIBLE);

			}
			view.findViewById(R.id.badge_count_container).setVisibility(View.VISIBLE);

			// The query builder appears when the query is editable, or read-only when there is no
			// reference entity but there are filters to show. The add button appears only in the
			// editable case.
			if (mEntity.getMetadata().isBoardListQueryEditable()
					|| (StringUtils.isEmpty(((BoardListCriteria) mEntity).getReferenceEntity()) && CollectionUtil.isNotEmpty(((BoardListCriteria) mEntity).getQuery().getFilters()))) {
				mQueryBuilderContainer.setVisibility(View.VISIBLE);
				if (mEntity.getMetadata().isBoardListQueryEditable()) {
					mBtnAddFilterPredicate.setVisibility(View.VISIBLE);
				}
			}

			mSortContainer.setVisibility(View.VISIBLE);

			// Makes the title keyboard capitalize the first letter of each sentence.
			KeyListener titleKeyListener = TextKeyListener.getInstance(true, TextKeyListener.Capitalize.SENTENCES);

			mTitle.setKeyListener(titleKeyListener);
		}

		return view;
	}

	/**
	 * Inflates one predicate row into viewGroup and tags it with the filter's uuid, used by
	 * findViewWithTag and removeFilter, and with the filter object itself. The first row of a
	 * level has no logical operator, so it is cleared on the model and its spinner is hidden.
	 */
	private ViewGroup addSimpleFilterView(final ViewGroup viewGroup, final FilterPredicate filter, final boolean isFirst) {
		final ViewGroup view = (ViewGroup) mInflater.inflate(R.layout.fragment_dashboard_setup_detail_simple_filter, viewGroup, false);
		view.setTag(filter.getUuid());
		view.setTag(R.id.filter_object, filter);
		Spinner logicOperatorSpinner = (Spinner) view.findViewById(R.id.logic_operator);
		if (isFirst) {
			filter.clearLocigalOperator();
			logicOperatorSpinner.setVisibility(View.GONE);
		} else {
			EnumAdapter<LogicalOperator> logicalOperatorAdapter = new EnumAdapter<Query.LogicalOperator>(getActivity(), android.R.layout.simple_spinner_item, LogicalOperator.values());
			logicalOperatorAdapter.setDropDownViewResource(R.layout.simple_list_item_single_choice);
			logicOperatorSpinner.setAdapter(logicalOperatorAdapter);
			// The spinner writes the chosen operator back into the filter. Its initial position is
			// set afterwards by bindFilterPredicate.
			logicOperatorSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
					Enum<?> item = (Enum<?>) parent.getItemAtPosition(position);
					filter.setLogicalOperator(LogicalOperator.valueOf(item.name()));
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}

		bindFilterPredicate(view, filter);

		View valueView = view.findViewById(R.id.value);
		View btnDelete = view.findViewById(R.id.btn_delete);
		// Editable queries get a delete button and tap-to-edit on the value; read-only queries get
		// disabled controls.
		if (mEntity.getMetadata().isBoardListQueryEditable()) {
			btnDelete.setVisibility(View.VISIBLE);
			btnDelete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The delete button's parent is the row itself, whose tag holds the uuid that
					// removeFilter needs.
					removeFilter(viewGroup, (ViewGroup) v.getParent());
					isValidationPassed();
				}
			});
			valueView.setClickable(true);
			valueView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					editFilterPredicate(viewGroup, view, null, filter, isFirst);
				}
			});
		} else {
			logicOperatorSpinner.setEnabled(false);
			valueView.setEnabled(false);
			btnDelete.setVisibility(View.GONE);
		}

		// newFilterAdded scrolls and validates only once isStarting is false, so bulk binding in
		// bindData stays quiet.
		viewGroup.addView(view);
		newFilterAdded();
		return view;
	}


	/**
	 * Either edits an existing predicate (view and filter set, filters null) or adds one (filters
	 * set, view and filter null). The context is stored in the bean because the result comes back
	 * asynchronously through onFilterPredicateChanged, via the target fragment.
	 */
	private void editFilterPredicate(final ViewGroup viewGroup, final View view, final List<Filter> filters, final FilterPredicate filter, final boolean isFirst) {
		mQueryBuilderDialogBean = new QueryBuilderDialogBean(viewGroup, view, filters, filter, isFirst);
		Gson gson = BoardListBinding.GSON;
		DialogFragment newFragment = QueryBuilderDialogFragment.newInstance(getString(R.string.filter_predicate), gson.toJson(filter));
		newFragment.setTargetFragment(this, 10);
		newFragment.show(getFragmentManager(), "FRAG_QUERY_BUILDER_DIALOG");
	}

	/**
	 * Selecting by ordinal works because the spinner's adapter is built from
	 * LogicalOperator.values() in that same order.
	 */
	private void bindFilterPredicate(final View view, final FilterPredicate filter) {
		if (filter.hasLogicalOperator()) {
			Spinner logicOperatorSpinner = (Spinner) view.findViewById(R.id.logic_operator);
			// Renders the predicate as readable text in the value field.
			logicOperatorSpinner.setSelection(filter.getLogicalOperator().ordinal());
		}
		((TextView) view.findViewById(R.id.value)).setText(QueryBuilderUIHelper.toUiText(view.getContext(), "com.dg.soda", filter));
	}

	/**
	 * Inflates a composite row and returns its sub_filters container, where bindFilters places the
	 * children. For the first row, an editable query hides only the operator spinner, while a
	 * read-only query hides the entire composite detail. Other rows default to OR when no operator
	 * is set.
	 */
	private ViewGroup addCompositeFilterView(final ViewGroup viewGroup, final CompositeFilter filter, final boolean isFirst) {
		final ViewGroup view = (ViewGroup) mInflater.inflate(R.layout.fragment_dashboard_setup_detail_composite_filter, viewGroup, false);
		view.setTag(filter.getUuid());
		view.setTag(R.id.filter_object, filter);
		Spinner logicOperatorSpinner = (Spinner) view.findViewById(R.id.logic_operator);
		if (isFirst) {
			if (mEntity.getMetadata().isBoardListQueryEditable()) {
				logicOperatorSpinner.setVisibility(View.GONE);
			} else {
				view.findViewById(R.id.composite_filter_detail).setVisibility(View.GONE);
			}
		} else {
			EnumAdapter<LogicalOperator> logicalOperatorAdapter = new EnumAdapter<Query.LogicalOperator>(getActivity(), android.R.layout.simple_spinner_item, LogicalOperator.values());
			logicalOperatorAdapter.setDropDownViewResource(R.layout.simple_list_item_single_choice);
			logicOperatorSpinner.setAdapter(logicalOperatorAdapter);
			logicOperatorSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
					Enum<?> item = (Enum<?>) parent.getItemAtPosition(position);
					filter.setLogicalOperator(LogicalOperator.valueOf(item.name()));
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			if (filter.getLogicalOperator() == null) {
				filter.setLogicalOperator(LogicalOperator.OR);
			}
			logicOperatorSpinner.setSelection(filter.getLogicalOperator().ordinal());
		}

		// Whether the hint is shown comes from a user preference. The hint is made INVISIBLE
		// rather than GONE, so it still takes up its space.
		boolean showHint = PrefsHelper.getSettings(getActivity()).getBoolean(getString(R.string.key_pref_board_conf_composite_hint),
				Boolean.valueOf(getString(R.string.pref_board_conf_composite_hint_default)));
		if (showHint) {
			view.findViewById(R.id.hint).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.hint).setVisibility(View.INVISIBLE);
		}

		View btnAddFilterPredicate = view.findViewById(R.id.btn_add_subfilter);
		View btnDelete = view.findViewById(R.id.btn_delete);
		if (mEntity.getMetadata().isBoardListQueryEditable()) {
			btnAddFilterPredicate.setVisibility(View.VISIBLE);
			btnAddFilterPredicate.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The add button targets this composite's own sub-filter list and container,
					// so new children nest inside it.
					getAddFilterDialog((ViewGroup) view.findViewById(R.id.sub_filters), filter.getSubFilters()).show(getFragmentManager(), null);
				}
			});
			btnDelete.setVisibility(View.VISIBLE);
			btnDelete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// This delete button sits two levels below the composite row, hence the double
					// getParent to reach the tagged row.
					removeFilter(viewGroup, (ViewGroup) v.getParent().getParent());
					isValidationPassed();
				}
			});
		} else {
			logicOperatorSpinner.setEnabled(false);
			btnAddFilterPredicate.setVisibility(View.GONE);
			btnDelete.setVisibility(View.GONE);
		}
		viewGroup.addView(view);
		return (ViewGroup) view.findViewById(R.id.sub_filters);
	}

	/**
	 * Offers a picker over FilterType. A predicate goes through the editor dialog and is added
	 * only when that dialog returns. A composite is added to the list and view at once. isFirst is
	 * checked before the add (size 0) in one case and after it (size 1) in the other, so both mean
	 * the new filter is the only one at that level.
	 */
	private EnumPickerDialogFragment getAddFilterDialog(final ViewGroup viewGroup, final List<Filter> filters) {
		String[] names = ResourceHelper.getStringsFromKeys(getActivity(), FilterType.values()).toArray(new String[0]);
		return EnumPickerDialogFragment.newInstance(new EnumPickerDialogFragment.OnDialogClickListener() {
			@Override
			public void onClick(Integer[] indexes) {
				FilterType filterType = FilterType.values()[indexes[0]];
				if (filterType == FilterType.FilterPredicate) {
					editFilterPredicate(viewGroup, null, filters, null, filters.size() == 0);
				} else {
					CompositeFilter filter = new CompositeFilter();
					filters.add(filter);
					addCompositeFilterView(viewGroup, filter, filters.size() == 1 ? true : false);
					newFilterAdded();
				}
			}
		}, 1, getString(R.string.filter_type), names, new int[] {});
	}

	/**
	 * Scrolling is posted so that it runs after the new row has been laid out.
	 */
	protected void newFilterAdded() {
		if (isStarting) {
			return;
		}
		mScrollView.post(new Runnable() {
			@Override
			public void run() {
				mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
		isValidationPassed();
	}

	/**
	 * Removes the row view and, by uuid, the filter from the entity's query. If rows remain, the
	 * new first row loses its operator spinner and its logical operator, matching the rule for
	 * first rows in addSimpleFilterView.
	 */
	private void removeFilter(ViewGroup viewGroup, ViewGroup view) {
		String uuid = (String) view.getTag();
		viewGroup.removeView(view);
		((BoardListCriteria) mEntity).getQuery().removeFilter(uuid);
		if (viewGroup.getChildCount() > 0) {
			ViewGroup firstChild = (ViewGroup) viewGroup.getChildAt(0);
			firstChild.findViewById(R.id.logic_operator).setVisibility(View.GONE);
			Filter childFilter = (Filter) firstChild.getTag(R.id.filter_object);
			childFilter.clearLocigalOperator();
		}
	}

	/**
	 * Register any listeners.
	 */
	private void registerListeners() {
		
		// Title and note watchers copy every edit into mEntity, so the entity always reflects the
		// text fields.
		mTitle.setOnEditorActionListener(new DoneOnEditorActionListener());
		DoneOnEditorActionListener.setFilterCR(mTitle);
		mTitle.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				mEntity.setTitle(s.toString());

			}
		});

		mNote.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				mEntity.setNote(s.toString());

			}
		});

		// The icon key is written only when it differs from the current one, so the initial
		// selection made by bindData does not enable Reset.
		mIconChooser.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String iconKey = mIconNameList.get(position);
				if (!iconKey.equals(mEntity.getMetadata().getIconKey())) {
					mEntity.getMetadata().setIconKey(iconKey);
					mBtnReset.setEnabled(true);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// The adapter is rebuilt because getIconAdapter reads the checkbox state to pick its
		// display type. The current icon is then selected again.
		mGreyscale.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mEntity.getMetadata().setGreyscaleIcon(isChecked);
				mIconChooser.setAdapter(getIconAdapter(mIconNameList));
				if (mIconNameList.size() > 0) {
					// indexOf returns -1 when the current key is not among the candidate names.
					mIconChooser.setSelection(mIconNameList.indexOf(mEntity.getMetadata().getIconKey()));
				}
			}
		});
		mFlagTaskFg.setOnClickListener(this);
		mBtnFgColor.setOnClickListener(this);
		mBtnBgColor.setOnClickListener(this);
		mBtnBorderColor.setOnClickListener(this);
		mBtnReset.setOnClickListener(this);
		mBtnDefault.setOnClickListener(this);
		mBtnCreateShortcut.setOnClickListener(this);

		mActiveBadgeCount.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mEntity.getMetadata().setActiveBadgeCount(isChecked);
			}
		});
		mOverdueBadgeCount.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mEntity.getMetadata().setOverdueBadgeCount(isChecked);
			}
		});
		mCompletedBadgeCount.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mEntity.getMetadata().setCompletedBadgeCount(isChecked);
			}
		});
		mShowReminderTime.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mEntity.getMetadata().setShowReminderTime(isChecked);
			}
		});
		// Adding filters is wired only when the query is editable.
		if (mEntity.getMetadata().isBoardListQueryEditable()) {
			mBtnAddFilterPredicate.setOnClickListener(this);
		}
		mBtnAddSort.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// Dispatches on view id; an id with no case throws IllegalStateException.
		switch (v.getId()) {
			case R.id.bg_color:
			case R.id.border_color:
			case R.id.fg_color:
				// Each picker starts from the color last parsed by renderPreview. A new color is
				// stored as its ARGB hex string without the first character (the leading '#'), and
				// the preview is then redrawn, which refreshes the cached color.
				ColorPickerDialog dialog;
				switch (v.getId()) {
					case R.id.fg_color:
						dialog = new ColorPickerDialog(getActivity(), mFgColor);
						dialog.setTitle(R.string.font);
						dialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {

							@Override
							public void onColorChanged(int color) {
								if (color != mFgColor) {
									mEntity.getMetadata().setFgColor(ColorPickerPreference.convertToARGB(color).substring(1));
									renderPreview();
									mBtnReset.setEnabled(true);
								}
							}
						});
						break;
					case R.id.bg_color:
						dialog = new ColorPickerDialog(getActivity(), mBgColor);
						dialog.setTitle(R.string.background);
						dialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {

							@Override
							public void onColorChanged(int color) {
								if (color != mBgColor) {
									mEntity.getMetadata().setBgColor(ColorPickerPreference.convertToARGB(color).substring(1));
									renderPreview();
									mBtnReset.setEnabled(true);
								}
							}
						});
						break;
					case R.id.border_color:
						dialog = new ColorPickerDialog(getActivity(), mStrokeColor);
						dialog.setTitle(R.string.border);
						dialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {

							@Override
							public void onColorChanged(int color) {
								if (color != mStrokeColor) {
									mEntity.getMetadata().setStrokeColor(ColorPickerPreference.convertToARGB(color).substring(1));
									renderPreview();
									mBtnReset.setEnabled(true);
								}
							}
						});
						break;
					default:
						throw new IllegalStateException();
				}
				dialog.setAlphaSliderVisible(true);
				dialog.setHexValueEnabled(true);
				dialog.show();
				break;
			case R.id.flag_task_fg:
				mEntity.getMetadata().setFlagTaskFg(mFlagTaskFg.isChecked());
				mBtnReset.setEnabled(true);
				break;
			// Top-level add: new filters go into the root filter list and the root container.
			case R.id.btn_add:
				getAddFilterDialog(mQueryContainer, ((BoardListCriteria) mEntity).getQuery().getFilters()).show(getFragmentManager(), null);
				break;
			case R.id.btn_add_sort_criteria:
				// Position -1 tells onSortCriteriaChanged to append rather than replace.
				DialogFragment newFragment = AddSortCriteriaDialogFragment.newInstance(SortEntityTypeEnum.Task, -1, getString(R.string.sort_criteria), null, null);
				newFragment.setTargetFragment(this, 0);
				newFragment.show(getFragmentManager(), null);
				break;
			// Each sort row's delete button carries its SortPredicate as the tag. After removal
			// the list height is recomputed and the query's sorts are rebuilt from the adapter.
			case R.id.btnDelete:
				Query.SortPredicate sortPredicate = (SortPredicate) v.getTag();
				mSortListAdapter.remove(sortPredicate);
				UIUtils.setListViewHeightBasedOnChildren(mSortList);
				bindSortPredicate();
				break;
			// Discards edits. mEntity is nulled first because loadData assigns mEntity only when
			// it is null. Without an id, a fresh list is created for the parent board. For lists,
			// mQuery and the sort adapter must also be rebuilt so they point at the new entity's
			// query.
			case R.id.reset:
				long id = mEntity.getId();
				mEntity = null;
				if (id > 0) {
					loadData(id);
				} else {
					long boardId = getArguments().getLong(ARG_BOARD_ID);
					mEntity = BoardManager.newBoardListInstance(getActivity(), "com.dg.soda", boardId);
				}
				bindData();
				if (mEntityType == AbstractBoard.BoardEntityType.Child) {
					mQuery = ((BoardListCriteria) mEntity).getQuery();
					mSortListAdapter = new SortPredicateAdapter(getActivity(), this, R.layout.sort_predicate_item, SortHelper.extractSortPredicate(mQuery.getSortPredicateForContentProvider()));
					mSortList.setAdapter(mSortListAdapter);
					UIUtils.setListViewHeightBasedOnChildren(mSortList);
				}
				renderPreview();
				mBtnReset.setEnabled(false);
				break;
			// Restores the entity's default metadata, which counts as a change, so Reset is
			// enabled.
			case R.id.default_values:
				mEntity.resetDefaults();
				bindData();
				renderPreview();
				mBtnReset.setEnabled(true);
				break;
			case R.id.shortcut: {
				createBoardListShortcut();
				break;
			}
			default:
				throw new IllegalStateException();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int viewId = view.getId();
		switch (viewId) {
			default:
				break;
		}

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Logger.d(TAG, "onViewCreated");
		// An existing entity opens without keyboard focus on the title; a new one focuses the
		// title and shows the keyboard.
		if (mEntity.getId() > 0) {
			mTitle.clearFocus();
			getActivity().findViewById(R.id.detail_layout).requestFocus();
		} else {
			mTitle.requestFocus();
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The sort list is set up only when the sort container is visible, which is only for
		// lists, the same case in which onCreate set mQuery.
		if (mEntity != null && mSortContainer.getVisibility() == View.VISIBLE) {
			List<SortPredicate> list = SortHelper.extractSortPredicate(mQuery.getSortPredicateForContentProvider());

			mSortListAdapter = new SortPredicateAdapter(getActivity(), this, R.layout.sort_predicate_item, list);
			mSortList.setAdapter(mSortListAdapter);
			mSortList.setDropListener(onDrop);
			mSortList.setChoiceMode(ListView.CHOICE_MODE_NONE);
			mSortList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Tapping a sort row opens the editor prefilled with that row's property and
					// direction, together with its position for replacement.
					DialogFragment newFragment = AddSortCriteriaDialogFragment.newInstance(SortEntityTypeEnum.Task, position, getString(R.string.sort_criteria),
							((SortPredicate) mSortListAdapter.getItem(position)).getPropertyName(), ((SortPredicate) mSortListAdapter.getItem(position)).getDirection().name());
					newFragment.setTargetFragment(BoardDetailSetupFragment.this, 0);
					newFragment.show(getFragmentManager(), null);
				}
			});

		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (mEntity == null) {
			return;
		}

		// Listeners are registered before bindData, so the values that bindData sets also pass
		// through them; they write back values equal to those already in the entity.
		if (isStarting) {
			registerListeners();
		}

		bindData();

		renderPreview();
		UIUtils.setListViewHeightBasedOnChildren(mSortList);
		isStarting = false;
	}

	/**
	 * Both entities are saved as JSON so onCreate can restore them. The type is saved too, but
	 * onCreate reads the type from the arguments.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Gson gson = BoardListBinding.GSON;
		outState.putString(ARG_BOARD_TYPE, mEntityType.name());
		outState.putString(KEY_SERIALIZED_BOARD, gson.toJson(mEntity));
		outState.putString(KEY_SERIALIZED_BOARD_OLD, gson.toJson(mEntityOld));

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView() {
		// Hides the soft keyboard before the view goes away.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (getView() != null) {
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		}
		super.onDestroyView();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		Logger.d(TAG, "onPrepareOptionsMenu");
		// Swaps the menu to the detail group; delete shows only when isDeleteMenuAllowed permits
		// it.
		menu.setGroupVisible(R.id.group_board_list, false);
		menu.setGroupVisible(R.id.group_board_detail, true);
		menu.findItem(R.id.action_delete).setVisible(isDeleteMenuAllowed());

	}


	/**
	 * Copies the entity into all widgets. The title hint comes from a string resource looked up by
	 * name, or falls back to a generic title. For lists, every filter row is removed and rebuilt
	 * from the query.
	 */
	private void bindData() {
		mIconNameList = getFilteredIconList(mEntity.getMetadata().getIconKey());
		mIconChooser.setAdapter(getIconAdapter(mIconNameList));
		if (mIconNameList.size() > 0) {
			int pos = mIconNameList.indexOf(mEntity.getMetadata().getIconKey());
			mIconChooser.setSelection(pos);
		}
		mGreyscale.setChecked(mEntity.getMetadata().isGreyscaleIcon());
		if (mEntity.getTitleResKey() != null) {
			mTitle.setHint(getActivity().getString(getActivity().getResources().getIdentifier(mEntity.getTitleResKey(), "string", getActivity().getPackageName())));
		} else {
			mTitle.setHint(R.string.title);
		}
		if (TextUtils.isEmpty(mEntity.getTitle())) {
			mTitle.setText("");
		} else {
			mTitle.setText(mEntity.getTitle());
		}
		if (TextUtils.isEmpty(mEntity.getNote())) {
			mNote.setText("");
		} else {
			mNote.setText(mEntity.getNote());
		}
		mActiveBadgeCount.setChecked(mEntity.getMetadata().isActiveBadgeCount());
		mOverdueBadgeCount.setChecked(mEntity.getMetadata().isOverdueBadgeCount());
		mCompletedBadgeCount.setChecked(mEntity.getMetadata().isCompletedBadgeCount());
		mShowReminderTime.setChecked(mEntity.getMetadata().isShowReminderTime());
		if (mEntityType == AbstractBoard.BoardEntityType.Child) {
			mQueryContainer.removeAllViews();
			bindFilters(mQueryContainer, ((BoardListCriteria) mEntity).getQuery().getFilters());

		}
	}

	/**
	 * Builds rows depth-first. Each composite's children go into the container returned for that
	 * composite, and index 0 at each level is treated as the first row.
	 */
	private void bindFilters(ViewGroup viewGroup, List<Filter> filters) {
		int filterCount = filters.size();
		for (int i = 0; i < filterCount; i++) {
			if (filters.get(i) instanceof FilterPredicate) {
				Logger.d(TAG, "FilterPredicate");
				addSimpleFilterView(viewGroup, (FilterPredicate) filters.get(i), i == 0 ? true : false);
			} else {
				Logger.d(TAG, "CompositeFilter");
				ViewGroup subViewGroup = addCompositeFilterView(viewGroup, (CompositeFilter) filters.get(i), i == 0 ? true : false);
				bindFilters(subViewGroup, ((CompositeFilter) filters.get(i)).getSubFilters());
			}
		}
	}

	/**
	 * An empty title shows its hint in the preview. For lists, the preview's text color,
	 * background and stroke are drawn from metadata. The fallbacks are the theme's primary text
	 * color and #00FFFFFF, which has alpha 00 and so is fully transparent. The border is 2 wide
	 * only with the stroke marker, otherwise -1.
	 */
	private void renderPreview() {
		if (TextUtils.isEmpty(mTitle.getText().toString())) {
			mPreview.setText(mTitle.getHint());
		}
		if (mEntityType == AbstractBoard.BoardEntityType.Child) {

			int strokeWidth = -1;

			if (mEntity.getMetadata().isMarkerTypeTextBgStroke()) {
				strokeWidth = 2;
			}
			if (!mEntity.getMetadata().isMarkerTypeTextFg()) {
				mPreview.setText("");
			}
			int defaultTextColor = UIUtils.getPrimaryTextColor(getActivity()).getDefaultColor();

			mFgColor = UIUtils.parseColor(mEntity.getMetadata().getFgColor(), defaultTextColor);
			mBgColor = UIUtils.parseColor(mEntity.getMetadata().getBgColor(), Color.parseColor("#00FFFFFF"));
			mStrokeColor = UIUtils.parseColor(mEntity.getMetadata().getStrokeColor(), Color.parseColor("#00FFFFFF"));

			Drawable tileDrawable = new CustomShapeDrawable(new RectShape(), mBgColor, mStrokeColor, strokeWidth);

			// setBackground exists only from Jelly Bean on, so older versions use
			// setBackgroundDrawable.
			if (!UIUtils.isJellyBean()) {
				mPreview.setBackgroundDrawable(tileDrawable);
			} else {
				mPreview.setBackground(tileDrawable);

			}
			mPreview.setTextColor(mFgColor);
		}
	}

	/**
	 * Each branch fetches the entity twice to get two separate objects, one to edit and one as the
	 * original snapshot. An existing mEntity is kept, which preserves a restored or in-progress
	 * copy.
	 */
	private void loadData(long id) {
		if (id == 0) {
			return;
		}

		if (mEntityType == AbstractBoard.BoardEntityType.Group) {
			Board b = BoardManager.findBoardById(getActivity(), "com.dg.soda", id);

			if (b != null) {
				if (mEntity == null) {
					mEntity = b;
				}
				mEntityOld = BoardManager.findBoardById(getActivity(), "com.dg.soda", id);
			}
		} else {
			BoardListCriteria b = BoardManager.findBoardListById(getActivity(), "com.dg.soda", id);
			if (b != null) {
				if (mEntity == null) {
					mEntity = b;
				}
				mEntityOld = BoardManager.findBoardListById(getActivity(), "com.dg.soda", id);
			}
		}
	}

	/**
	 * Text fields are copied in before validation. It returns false without saving when the query
	 * does not validate.
	 */
	public boolean saveChanges() {
		prepareSave();
		if (!isValidationPassed()) {
			return false;
		}

		BoardManager.save(getActivity(), "com.dg.soda", mEntity, mEntityOld, mEntityType);
		return true;
	}

	/**
	 * Empty title or note text is stored as an empty string.
	 */
	private void prepareSave() {
		mEntity.setTitle(StringUtils.emptyToDefault(mTitle.getText(), ""));
		mEntity.setNote(StringUtils.emptyToDefault(mNote.getText(), ""));
	}

	/**
	 * Query.validate returns the uuid of the first invalid filter, or null. The matching row is
	 * found through the uuid tag set when it was inflated; findViewWithTag also searches nested
	 * composite rows. That row gets a two-second background color animation.
	 */
	private boolean isValidationPassed() {
		if (mEntityType == AbstractBoard.BoardEntityType.Child) {

			String errorFilterUuid = ((BoardListCriteria) mEntity).getQuery().validate();

			if (errorFilterUuid != null) {

				View filterView = mQueryContainer.findViewWithTag(errorFilterUuid);
				if (filterView != null) {

					ObjectAnimator colorFade = ObjectAnimator.ofObject(filterView, "backgroundColor", new ArgbEvaluator(), Color.argb(255, 255, 0, 0), 0xff0000);
					colorFade.setDuration(2000);
					colorFade.start();
				}
				return false;
			}
		}
		return true;
	}


	/**
	 * Deletes through the URI chosen in onCreate: board URI for groups, list URI otherwise.
	 */
	public void deleteItem() {
		BoardManager.delete(getActivity(), mUri, mEntity.getId());
	}


	/**
	 * Delete is offered only for persisted entities, and only when the metadata flag matching the
	 * type allows it.
	 */
	private boolean isDeleteMenuAllowed() {
		if (mEntity.getId() == 0) {
			return false;
		}
		if (mEntityType == AbstractBoard.BoardEntityType.Group && mEntity.getMetadata().isBoardDeletable()) {
			return true;
		}
		if (mEntityType == AbstractBoard.BoardEntityType.Child && mEntity.getMetadata().isBoardListDeletable()) {
			return true;
		}
		return false;
	}



	/**
	 * Resolves each icon name to a drawable id by name. The display type passed to ResourceAdapter
	 * is 1 for the board URI, otherwise 2 when greyscale is checked and 0 when it is not.
	 */
	private SpinnerAdapter getIconAdapter(List<String> iconNames) {
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>(iconNames.size());
		for (String iconName : iconNames) {
			int resId = getResources().getIdentifier(iconName, "drawable", getActivity().getPackageName());
			Map<String, Object> item = new HashMap<String, Object>(1);
			item.put("icon", resId);
			data.add(item);
		}

		int type;
		if (mUri == SodaProvider.getBoardUri()) {
			type = 1;
		} else {
			if (mGreyscale.isChecked()) {
				type = 2;
			} else {
				type = 0;
			}
		}
		return new ResourceAdapter(getActivity(), data, R.layout.board_icon_spinner, new String[] { "icon" }, new int[] { R.id.icon }, type);
	}

	/**
	 * Lists every drawable whose name starts with the base of the current icon key. For example,
	 * "ic_list_red" has its last '_' at index 7, which is at least 6, so the base becomes
	 * "ic_list" and every drawable starting with that prefix matches. A key whose last '_' is
	 * before index 6 is used whole. An empty key gives an empty list.
	 */
	private List<String> getFilteredIconList(String baseIconKey) {
		List<String> iconList = new LinkedList<String>();
		if (TextUtils.isEmpty(baseIconKey)) {
			return iconList;
		}

		// Every "_no_padding" in the key is removed before the base is derived.
		String baseName = baseIconKey.replace("_no_padding", "");
		int pos = baseName.lastIndexOf("_");
		if (pos >= 6) {
			baseName = baseName.substring(0, pos);
		}
		int len = baseName.length();
		Class<R.drawable> res = R.drawable.class;
		java.lang.reflect.Field[] fields = res.getFields();
		for (java.lang.reflect.Field field : fields) {
			// Prefix match over all R.drawable field names, found by reflection.
			if (field.getName().length() >= len && field.getName().substring(0, len).equals(baseName)) {
				iconList.add(field.getName());
			}
		}
		return iconList;
	}
	

	
	/**
	 * Result of the predicate editor, applied to the context stored by editFilterPredicate. A new
	 * predicate gets AND unless it is first at its level; it is added to the model and gets a row,
	 * and addSimpleFilterView revalidates. An existing predicate is updated in place and its row
	 * redrawn. The bean is cleared afterwards so a stray second callback is ignored.
	 */
	@Override
	public void onFilterPredicateChanged(String propertyName, String filterOperatorName, Object value) {
		if (mQueryBuilderDialogBean == null) {
			return;
		}
		if (mQueryBuilderDialogBean.filter == null) {
			FilterPredicate filter = new FilterPredicate(mQueryBuilderDialogBean.isFirst ? null : LogicalOperator.AND, propertyName, FilterOperator.valueOf(filterOperatorName), value);
			mQueryBuilderDialogBean.filters.add(filter);
			addSimpleFilterView(mQueryBuilderDialogBean.viewGroup, filter, mQueryBuilderDialogBean.isFirst);
		} else {
			mQueryBuilderDialogBean.filter.init(propertyName, FilterOperator.valueOf(filterOperatorName), value);
			bindFilterPredicate(mQueryBuilderDialogBean.view, mQueryBuilderDialogBean.filter);
			isValidationPassed();
		}
		mQueryBuilderDialogBean = null;
	}

	@Override
	public void onSortCriteriaChanged(int position, String propertyName, String directionName) {
		if (position != -1) {
			mSortListAdapter.remove(mSortListAdapter.getItem(position));
			mSortListAdapter.insert(new SortPredicate(propertyName, SortDirection.valueOf(directionName)), position);
			bindSortPredicate();
		} else {
			mSortListAdapter.add(new SortPredicate(propertyName, SortDirection.valueOf(directionName)));
			bindSortPredicate();
		}

		UIUtils.setListViewHeightBasedOnChildren(mSortList);

		mScrollView.post(new Runnable() {
			@Override
			public void run() {
				mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});

	}

	/**
	 * Moves the dragged predicate within the adapter. The query is rebuilt only when the position
	 * actually changed.
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			if (from != to) {
				SortPredicate item = (SortPredicate) mSortListAdapter.getItem(from);
				mSortListAdapter.remove(item);
				mSortListAdapter.insert(item, to);
				bindSortPredicate();
			}
		}
	};

	/**
	 * The adapter order is what counts: the query's sort list is cleared and filled again from the
	 * adapter in display order.
	 */
	private void bindSortPredicate() {
		mQuery.getSortPredicates().clear();
		int count = mSortListAdapter.getCount();
		for (int i = 0; i < count; i++) {
			mQuery.addSort(mSortListAdapter.getItem(i).getPropertyName(), mSortListAdapter.getItem(i).getDirection());
		}
	}

	/**
	 * Holds what editFilterPredicate knows at the moment the editor dialog opens: the target
	 * container, the row view (null when adding), the list to append to (null when editing), the
	 * predicate being edited and whether it is first at its level.
	 */
	class QueryBuilderDialogBean {
		public QueryBuilderDialogBean(ViewGroup viewGroup, View view, List<Filter> filters, FilterPredicate filter, boolean isFirst) {
			this.viewGroup = viewGroup;
			this.view = view;
			this.filters = filters;
			this.filter = filter;
			this.isFirst = isFirst;
		}

		final ViewGroup viewGroup;
		final View view;
		final List<Filter> filters;
		final FilterPredicate filter;
		final boolean isFirst;
	}

	private void createBoardListShortcut() {
		// A success toast appears only below Android O; on O and later, no toast is shown after a
		// successful request.
		if (!shortcutCreationIntent()) {
			Toast.makeText(getActivity(), R.string.msg_shortcut_not_supported, Toast.LENGTH_SHORT).show();
		} else {
			if (SystemUtility.getOsVersionSdk() < Build.VERSION_CODES.O) {
				Toast.makeText(getActivity(), R.string.msg_shortcut_created, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Intent carried by the shortcut, identifying the entity by its type name and id.
	 */
	private Intent shortcutIntent() {
		Intent intent;
		intent = new Intent();
		intent.setAction("com.dg.soda.intent.SHORTCUT");
		intent.putExtra("KEY_SHORTCUT_ITEM_TYPE", mEntityType.name());
		intent.putExtra("KEY_SHORTCUT_ITEM_ID", mEntity.getId());
		return intent;
	}

	/**
	 * Uses the user title, then the resource title looked up by key, then the fixed word
	 * "Untitled".
	 */
	private String shortcutTitle() {
		String UNTITLED = "Untitled";
		String untitled = StringUtils.isNotBlank(mEntity.getTitleResKey()) ? getActivity().getString(getActivity().getResources().getIdentifier(
				mEntity.getTitleResKey(), "string", getActivity().getPackageName())) : UNTITLED;
		String title = StringUtils.isNotBlank(mEntity.getTitle()) ? mEntity.getTitle() : untitled;
		return title;
	}

	/**
	 * Returns false when pinning is not supported or the request fails. The shortcut id combines
	 * type and entity id, so each entity has one stable id. The icon is the entity's icon drawable
	 * or the launcher icon.
	 */
	private boolean shortcutCreationIntent() {
		if (ShortcutManagerCompat.isRequestPinShortcutSupported(getActivity())) {
			int iconResId;
			if (StringUtils.isNotBlank(mEntity.getMetadata().getIconKey())) {

				iconResId = UIUtils.getResId(getActivity(), mEntity.getMetadata().getIconKey(), "drawable");
			} else {
				iconResId = R.drawable.ic_launcher;
			}
			String title = shortcutTitle();

			ShortcutInfoCompat pinShortcutInfo = new ShortcutInfoCompat.Builder(getActivity().getApplicationContext(), mEntityType.name() + "_" + mEntity.getId())
					.setIntent(shortcutIntent())
					.setShortLabel(title)
					.setIcon(IconCompat.createWithResource(getActivity().getApplicationContext(), iconResId))
					.build();
			return ShortcutManagerCompat.requestPinShortcut(getActivity().getApplicationContext(), pinShortcutInfo, null);
		}
		return false;
	}


	/**
	 * Callbacks
	 */
	public interface Callbacks {
	}


	/**
	 * Long-pressing the shortcut button shows its content description as a toast tooltip.
	 */
	@Override
	public boolean onLongClick(View v) {
		return ToastTooltip.ToastImageContentDescriptor(v);
	}
}
