/*
 * Lets the user build a single filter predicate (field, operator, value) in a dialog and, on Done,
 * passes it to the target fragment's OnFilterPredicateListener. onCreate decodes the starting
 * predicate from a JSON argument, falling back to the last-used field and operator kept in
 * navigation preferences. onViewCreated binds the field spinner and registers listeners, which
 * form a chain: a field selection rebinds the operator spinner, and an operator selection rebinds
 * the value widgets. The shared mValue holds a String for text fields and a List of numeric
 * strings for the rest; date fields edit two DateFilterBean objects that only become mValue during
 * validation. Date, duration and entity sub-dialogs report back through the implemented callbacks,
 * told apart by request code.
 */
package com.dg.android.soda.ui.fragment.dialog;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dg.android.soda.R;
import com.dg.android.soda.provider.SodaProvider;
import com.dg.android.soda.ui.adapter.EnumAdapter;
import com.dg.android.soda.ui.fragment.dialog.DatePickerDialogFragment.Callbacks;
import com.dg.android.soda.ui.helper.DurationFormatter;
import com.dg.android.soda.util.DateHelper;
import com.dg.android.soda.util.QueryBuilderUIHelper.BooleanOperator;
import com.dg.android.soda.util.QueryBuilderUIHelper.DateOperator;
import com.dg.android.soda.util.QueryBuilderUIHelper.DurationOperator;
import com.dg.android.soda.util.QueryBuilderUIHelper.EntityOperator;
import com.dg.android.soda.util.QueryBuilderUIHelper.EnumerationOperator;
import com.dg.android.soda.util.QueryBuilderUIHelper.MandatoryEnumerationOperator;
import com.dg.android.soda.util.QueryBuilderUIHelper.MandatoryNumericEnumerationOperator;
import com.dg.android.soda.util.QueryBuilderUIHelper.MutualExclusiveTextOperator;
import com.dg.android.soda.util.QueryBuilderUIHelper.NoteEntityOperator;
import com.dg.android.soda.util.QueryBuilderUIHelper.ReminderOperator;
import com.dg.android.soda.util.QueryBuilderUIHelper.SeekbarOperator;
import com.dg.android.soda.util.QueryBuilderUIHelper.TextOperator;
import com.dg.soda.commons.base.Preconditions;
import com.dg.soda.commons.util.CollectionUtil;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.binding.BoardListBinding;
import com.dg.soda.data.accessor.manager.WeakEntityManager;
import com.dg.soda.data.accessor.util.Converter;
import com.dg.soda.data.accessor.util.PrefKeys;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.data.accessor.util.ResourceHelper;
import com.dg.soda.datastore.DateFilterBean;
import com.dg.soda.datastore.Query;
import com.dg.soda.datastore.Query.TimePerspective;
import com.dg.soda.datastore.Query.TimeUnit;
import com.dg.soda.datastore.Query.TimeUnitHeader;
import com.dg.soda.datastore.TableColumn;
import com.dg.soda.entity.task.Folder;
import com.dg.soda.entity.task.Goal;
import com.dg.soda.entity.task.SodaContext;
import com.dg.soda.entity.task.Status;
import com.dg.soda.entity.task.Tag;
import com.dg.soda.entity.task.WeakEntity;
import com.dg.soda.model.DurationBean;
import com.dg.soda.model.enums.DateModifier;
import com.dg.soda.model.enums.Priority;
import com.dg.soda.model.enums.RepeatFrom;
import com.dg.soda.model.enums.TaskType;
import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog.OnDateSetListener;
import com.doomonafireball.betterpickers.datepicker.DatePickerDialogFragment.DatePickerDialogHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Dialog Fragment for building query
 */
public class QueryBuilderDialogFragment extends DialogFragment implements OnClickListener, DurationDialogFragment.OnDurationSetListener, AddEntityItemPickerDialogFragment.OnEntityItemSetListener, Callbacks, OnDateSetListener, DatePickerDialogHandler {

    public static final String DIALOG_TAG = "TAG_FIELD_FILTER_DIALOG";
    /**
     * Simple class name handed to DateHelper when date pickers are shown and when stale dialogs
     * are dismissed after recreation.
     */
    static final String TAG = QueryBuilderDialogFragment.class.getSimpleName();
    /**
     * Bundle keys written by newInstance and read back in onCreate; the filter argument is the
     * JSON form of a Query.FilterPredicate.
     */
    private static String ARG_TITLE = "title";
    private static String ARG_FILTER_JSON = "filterPredicateJson";
    private Button mBtnDone;
    private LayoutInflater mInflater;
    private EditText mText;
    private Spinner mPropertyNameSpinner;
    private Spinner mOperatorSpinner;
    private Spinner mEnumerationSpinner;
    private TextView mEntitySpinner;
    private Spinner mTimeUnitHeaderSpinner1;
    private Spinner mTimeUnitHeaderSpinner2;
    private Spinner mTimeUnitSpinner1;
    private Spinner mTimeUnitSpinner2;
    private Spinner mTimePerspectiveSpinner1;
    private Spinner mTimePerspectiveSpinner2;
    private EditText mUnitValue1;
    private EditText mUnitValue2;
    private TextView mDate1;
    private TextView mDate2;
    private TextView mDuration1;
    private TextView mDuration2;
    /**
     * Both flags start false and become true after the first field and operator selections; until
     * both are true, the selection listeners keep the mValue decoded in onCreate instead of
     * resetting it.
     */
    private boolean isPropertyNameSpinnerSet;
    private boolean isOperatorSet;
    private SeekBar mSeekbar1;
    private SeekBar mSeekbar2;
    private TextView mSeekbarValue1;
    private TextView mSeekbarValue2;
    /**
     * Name of a Query.FilterableField constant; every data-type switch in this class starts from
     * Query.FilterableField.valueOf on this name.
     */
    private String mPropertyName;
    /**
     * Name of the selected operator constant; it is parsed both with the per-type operator enums
     * and with Query.FilterOperator.valueOf, so the constant names must exist in both.
     */
    private String mOperator;
    /**
     * Current filter value: a String for text-like fields and operators without input, otherwise a
     * List of decimal strings whose slot 0 and slot 1 are the first and second operand.
     */
    private Object mValue;
    private View mContainerValue;
    private View mContainerText;
    private View mContainerSeekbar;
    private View mContainerSeekbarLine2;
    private View mContainerEnum;
    private View mContainerDate;
    private View mContainerDateLine2;
    private View mContainerSimpleDate1;
    private View mContainerSimpleDate2;
    private View mContainerCompositeDate1;
    private View mContainerCompositeDate2;
    private View mContainerDuration;
    /**
     * Maps enumeration spinner position to the enum's numeric value; bindValue fills it and the
     * enumeration spinner listener reads it.
     */
    private SparseIntArray mNumericEnumValues = new SparseIntArray();
    /**
     * Durations behind the two duration labels; they are handed to DurationDialogFragment as the
     * starting value and rebuilt from mValue in bindValue.
     */
    private DurationBean mDurationBean1 = new DurationBean(0);
    private DurationBean mDurationBean2 = new DurationBean(0);
    /**
     * Each date spinner ignores its first selection callback, which comes from binding an adapter;
     * only later selections write into the date filter beans.
     */
    private boolean isTimeUnitHeader1Set;
    /**
     * First and second bound of a date filter, built with the flag true and false. For DATE_EQUAL
     * and DATE_NOT_EQUAL every edit to bean 1 is copied into bean 2, so both describe the same
     * date.
     */
    private DateFilterBean mDateFilterBean1;
    private DateFilterBean mDateFilterBean2;
    /**
     * Hint shown whenever either side of a date filter uses the relative "other" header.
     */
    private TextView mBeforeAfterTip;
    private boolean isTimeUnit1Set;
    private boolean isTimeUnit2Set;
    private boolean isTimePerspective1Set;
    private boolean isTimePerspective2Set;
    /**
     * Pattern from settings used with android.text.format.DateFormat to render picked dates.
     */
    private String mDateFormat;
    private boolean isTimeUnitHeader2Set;
    private String mDialogTitle;
    /**
     * True when the fragment is being recreated from saved state: onCreateView then returns the
     * bare layout, onViewCreated binds nothing, onStart dismisses, and dismiss skips the keyboard
     * handling that needs bound views.
     */
    private boolean isDismissRequired = false;

    /**
     * Packs the dialog title and the predicate JSON into arguments so the values survive fragment
     * recreation; an empty title later means the dialog window has no title bar.
     */
    public static QueryBuilderDialogFragment newInstance(String title,String filterJson) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_FILTER_JSON, filterJson);
        QueryBuilderDialogFragment fragment = new QueryBuilderDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //check if this is probably a repeat creation of dialog. Dismiss the fragment in such case
        if (savedInstanceState != null) {
            isDismissRequired = true;
            // Stale date picker dialogs left from the previous instance are dismissed along with
            // this one.
            DateHelper.dismissDialogs(this, TAG);
        } else {
            // Empty strings become null, so an empty title and an empty JSON argument are handled
            // as absent.
            mDialogTitle = StringUtils.emptyToNull(getArguments().getString(ARG_TITLE));
            String queryFilterJson = StringUtils.emptyToNull(getArguments().getString(ARG_FILTER_JSON));

            // Gson returns null for null input, which the next check turns into an empty
            // predicate, so a missing argument yields the last-used defaults below.
            Query.FilterPredicate filterPredicate = BoardListBinding.GSON.fromJson(queryFilterJson,Query.FilterPredicate.class);
            if(filterPredicate == null ){
                filterPredicate = new Query.FilterPredicate();
            }
            // With no operator in the predicate, the last-used operator is taken, which is an
            // empty string when none was ever stored.
            mOperator = filterPredicate.getOperator() != null ? filterPredicate.getOperator().name() : lastUsedFilterPredicateOperator();
            // An empty or missing property name falls back to the last-used one, and finally to
            // the title field.
            mPropertyName = StringUtils.emptyToDefault(filterPredicate.getPropertyName(),lastUsedFilterPredicateProperty());
            // A missing value becomes an empty string, so mValue is never null after onCreate.
            mValue = filterPredicate.getValue() != null ? filterPredicate.getValue() : "";

            // Enum valueOf throws IllegalArgumentException if the name is not a FilterableField
            // constant. Date beans are created only for date fields; for other fields they stay
            // null until the field listener creates them when the user switches to a date field.
            if(Query.FilterableField.valueOf(mPropertyName).dataType == Query.FieldType.Date){
                mDateFilterBean1 = new DateFilterBean(mValue, true);
                mDateFilterBean2 = new DateFilterBean(mValue, false);
            }

            // The date format is read once per creation, so a settings change takes effect the
            // next time the dialog is opened.
            mDateFormat = PrefsHelper.getSettings(getActivity()).getString(getString(R.string.key_pref_date_format_task_filter), getString(R.string.pref_date_format_task_filter_default));
        }
    }

    /**
     * Defaults to the title field when no field was stored in navigation preferences.
     */
    private String lastUsedFilterPredicateProperty() {
        return PrefsHelper.getNavigation(getActivity()).getString(PrefKeys.last_used_filter_property.name(), Query.FilterableField.title.name());
    }

    /**
     * Defaults to an empty string; setSpinnerAdapter then selects the first operator because it
     * skips selection for empty names.
     */
    private String lastUsedFilterPredicateOperator() {
        return PrefsHelper.getNavigation(getActivity()).getString(PrefKeys.last_used_filter_operation.name(), "");
    }

    /**
     * Called only after successful validation on Done, so stored field and operator pairs have
     * passed validation; commit writes synchronously.
     */
    private void storeLastUsedFilterPredicateProperties() {
        SharedPreferences.Editor editor = PrefsHelper.getNavigation(getActivity()).edit();
        editor.putString(PrefKeys.last_used_filter_property.name(), mPropertyName);
        editor.putString(PrefKeys.last_used_filter_operation.name(), mOperator);
        editor.commit();
    }

    /**
     * Inflate the layout for this fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature must be called before the content view is added, which is why this check
        // comes before inflation.
        if(StringUtils.isEmpty(mDialogTitle)){
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        this.mInflater = inflater;
        View view = inflater.inflate(R.layout.dialog_query_builder, container);

        // When recreated from saved state, no views are looked up, so every later view field stays
        // null; onViewCreated and dismiss check the same flag.
        if (isDismissRequired) {
            return view;
        }

        if(StringUtils.isNotEmpty(mDialogTitle)){
            getDialog().setTitle(mDialogTitle);
        }

        mBtnDone = (Button) view.findViewById(R.id.done);
        mContainerValue=view.findViewById(R.id.container_value);
        mContainerText=view.findViewById(R.id.container_text);
        mContainerSeekbar=view.findViewById(R.id.container_seekbar);
        mContainerSeekbarLine2=view.findViewById(R.id.container_seekbar_2);
        mContainerEnum=view.findViewById(R.id.container_enum);
        mContainerDuration=view.findViewById(R.id.container_duration);
        mContainerDate=view.findViewById(R.id.container_date);
        mContainerDateLine2=view.findViewById(R.id.container_date_2);
        mContainerSimpleDate1=view.findViewById(R.id.container_simple_date_1);
        mContainerSimpleDate2=view.findViewById(R.id.container_simple_date_2);
        mContainerCompositeDate1=view.findViewById(R.id.container_composite_date_1);
        mContainerCompositeDate2=view.findViewById(R.id.container_composite_date_2);
        mText=(EditText) view.findViewById(android.R.id.text1);
        mPropertyNameSpinner=(Spinner) view.findViewById(R.id.propertyName);
        mOperatorSpinner=(Spinner) view.findViewById(R.id.operator);
        mSeekbar1=(SeekBar) view.findViewById(R.id.seekbar_1);
        mSeekbar2=(SeekBar) view.findViewById(R.id.seekbar_2);
        mSeekbarValue1=(TextView) view.findViewById(R.id.seekbar_value_1);
        mSeekbarValue2=(TextView) view.findViewById(R.id.seekbar_value_2);
        // Labels start at "0" because onProgressChanged only updates them when progress changes.
        mSeekbarValue1.setText("0");
        mSeekbarValue2.setText("0");

        mEnumerationSpinner=(Spinner) view.findViewById(R.id.enumeration_spinner);
        mTimeUnitHeaderSpinner1=(Spinner) view.findViewById(R.id.time_unit_header_1);
        mTimeUnitHeaderSpinner2=(Spinner) view.findViewById(R.id.time_unit_header_2);
        mUnitValue1=(EditText) view.findViewById(R.id.unit_value_1);
        mUnitValue2=(EditText) view.findViewById(R.id.unit_value_2);
        mTimeUnitSpinner1=(Spinner) view.findViewById(R.id.time_unit_1);
        mTimeUnitSpinner2=(Spinner) view.findViewById(R.id.time_unit_2);
        mTimePerspectiveSpinner1=(Spinner) view.findViewById(R.id.time_perspective_1);
        mTimePerspectiveSpinner2=(Spinner) view.findViewById(R.id.time_perspective_2);
        mDate1=(TextView) view.findViewById(R.id.date_1);
        mEntitySpinner=(TextView) view.findViewById(R.id.entity_spinner);
        mDuration1=(TextView) view.findViewById(R.id.duration_1);
        mDuration2=(TextView) view.findViewById(R.id.duration_2);
        mDate2=(TextView) view.findViewById(R.id.date_2);
        mBeforeAfterTip=(TextView) view.findViewById(R.id.before_after_tip);

        return view;
    }

    /**
     * Subscribe to the user events and let the caller get the changes after dialog
     * fragment being closed by the user.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The field spinner is bound before its listener is registered; the first field-dependent
        // work runs when the spinner delivers its selection callback, which then cascades into
        // bindOperator and bindValue.
        super.onViewCreated(view, savedInstanceState);
        if (isDismissRequired){
            return;
        }
        //bind property name
        bindPropertyName();

        // Change listeners
        registerListeners();
    }

    @Override
    public void onStart() {
        // A recreated instance is dismissed here rather than in onCreate, once the dialog has
        // started.
        super.onStart();
        if(isDismissRequired) {
            dismiss();
        }
    }

    private void registerListeners() {
        mBtnDone.setOnClickListener(this);

        mPropertyNameSpinner.setOnItemSelectedListener(new OnItemSelectedListener(){
            @SuppressWarnings("unchecked")
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every value container is hidden first and only the one matching the new field's
                // data type is shown again; the date container is shown later by the operator
                // listener.
                mContainerText.setVisibility(View.GONE);
                mContainerSeekbar.setVisibility(View.GONE);
                mContainerEnum.setVisibility(View.GONE);
                mContainerDuration.setVisibility(View.GONE);
                mEntitySpinner.setVisibility(View.GONE);
                mContainerDate.setVisibility(View.GONE);
                // Spinner items are FilterableField constants, so the constant name is stored
                // directly.
                mPropertyName=((Enum<?>)parent.getItemAtPosition(position)).name();

                switch (Query.FilterableField.valueOf(mPropertyName).dataType) {
                    case Text:
                    case NoteEntity:
                    case BooleanText:
                        // The value is reset only when the user changes the field, so that the
                        // value decoded in onCreate survives the initial selection callback.
                        if(isPropertyNameSpinnerSet && isOperatorSet) {
                            mValue = "";
                        }
                        mContainerText.setVisibility(View.VISIBLE);
                        break;
                    case Seekbar: {
                        // The maximum stays 0 for any seekbar field other than urgency, importance
                        // and energy.
                        int max = 0;
                        if(Query.FilterableField.valueOf(mPropertyName) == Query.FilterableField.urgency) {
                            max =getResources().getInteger(R.integer.urgencyMaxValue);
                        }else if(Query.FilterableField.valueOf(mPropertyName) == Query.FilterableField.importance) {
                            max =getResources().getInteger(R.integer.importanceMaxValue);
                        }else if(Query.FilterableField.valueOf(mPropertyName) == Query.FilterableField.energy) {
                            max=getResources().getInteger(R.integer.energyMaxValue);
                                
                        }
                        mSeekbar1.setMax(max);
                        mSeekbar2.setMax(max);
                        if(isPropertyNameSpinnerSet && isOperatorSet) {
                            // initObjectListValue(0) replaces mValue with the single-slot list
                            // ["0"].
                            initObjectListValue(0);
                        }
                        mContainerSeekbar.setVisibility(View.VISIBLE);
                    }
                        break;
                    case Entity:
                    case WeakEntity:
                        if (isPropertyNameSpinnerSet && isOperatorSet) {
                            initObjectListValue(0);
                        }
                        // Each entity field gets its content URI and a picker id; the id serves as
                        // the picker's request code and comes back as viewId in onEntityItemSet,
                        // which maps it to the same URI.
                        switch (Query.FilterableField.valueOf(mPropertyName)) {
                            case status:
                                setSpinnerAdapter(SodaProvider.getStatusUri(), R.id.status_picker, mEntitySpinner);
                                break;
                            case assignee:
                                setSpinnerAdapter(SodaProvider.getAssigneeUri(), R.id.assignee_picker, mEntitySpinner);
                                break;
                            case folder:
                                setSpinnerAdapter(SodaProvider.getFolderUri(), R.id.folder_picker, mEntitySpinner);
                                break;
                            case context:
                                setSpinnerAdapter(SodaProvider.getContextUri(), R.id.context_picker, mEntitySpinner);
                                break;
                            case tag:
                                setSpinnerAdapter(SodaProvider.getTagUri(), R.id.tag_picker, mEntitySpinner);
                                break;
                            case goal:
                                setSpinnerAdapter(SodaProvider.getGoalUri(), R.id.goal_picker, mEntitySpinner);
                                break;
                        }
                        mEntitySpinner.setVisibility(View.VISIBLE);
                        break;
                    case Enumeration:
                    case MandatoryEnumeration:
                    case MandatoryNumericEnumeration:
                        if (isPropertyNameSpinnerSet && isOperatorSet) {
                            // The position-to-value map is cleared so bindValue can refill it for
                            // the new enum's constants.
                            mNumericEnumValues=new SparseIntArray();
                            initObjectListValue(0);
                        }
                        mContainerEnum.setVisibility(View.VISIBLE);
                        break;
                    case Duration:
                        if (isPropertyNameSpinnerSet && isOperatorSet) {
                            initObjectListValue(0);
                        }
                        mContainerDuration.setVisibility(View.VISIBLE);
                        break;
                    case Date:
                        if (isPropertyNameSpinnerSet && isOperatorSet) {
                            // Date beans may be missing when the dialog opened on a non-date
                            // field; they are created empty so bindValue and renderDateViews have
                            // beans to read.
                            if(mDateFilterBean1==null || mDateFilterBean2==null){
                                mDateFilterBean1 = new DateFilterBean(null, true);
                                mDateFilterBean2 = new DateFilterBean(null, false);
                            }
                        }

                        // The date container remains hidden here; the operator listener decides
                        // whether and how it shows.
                        break;
                    case Boolean:
                    case Reminder:
                        if (isPropertyNameSpinnerSet && isOperatorSet) {
                            initObjectListValue(0);
                        }
                        break;
                    default:
                        // Fails the state check for any data type not handled above.
                        Preconditions.checkState(false);
                }
                // The field flag is set before bindOperator, whose setSelection leads to the
                // operator listener and then bindValue.
                isPropertyNameSpinnerSet = true;
                bindOperator();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }});

        mOperatorSpinner.setOnItemSelectedListener(new OnItemSelectedListener(){
            @SuppressWarnings("unchecked")
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Operator spinner items are constants of the operator enum chosen by enumValues
                // for the current data type.
                mOperator=((Enum<?>)parent.getItemAtPosition(position)).name();
                switch (Query.FilterableField.valueOf(mPropertyName).dataType) {
                    case Text:
                        switch (TextOperator.valueOf(mOperator)) {
                            case EMPTY:
                            case NOT_EMPTY:
                                // INVISIBLE rather than GONE keeps the text field's space in the
                                // layout for operators that take no input.
                                mText.setVisibility(View.INVISIBLE);
                                if(isPropertyNameSpinnerSet && isOperatorSet) {
                                    mValue = "";
                                }
                                break;
                            default:
                                mText.setVisibility(View.VISIBLE);
                                break;
                        }
                        break;
                    case NoteEntity:
                        switch (NoteEntityOperator.valueOf(mOperator)) {
                            case EMPTY:
                            case NOT_EMPTY:
                                mText.setVisibility(View.INVISIBLE);
                                if(isPropertyNameSpinnerSet && isOperatorSet) {
                                    mValue = "";
                                }
                                break;
                            // IS_NULL and IS_NOT_NULL clear the value even during the initial
                            // binding, since these operators carry no text.
                            case IS_NULL:
                            case IS_NOT_NULL:
                                mText.setVisibility(View.INVISIBLE);
                                mValue = "";
                                break;
                            default:
                                mText.setVisibility(View.VISIBLE);
                                break;
                        }
                        break;
                    case BooleanText:
                        // Text entry never shows for this data type; only SET and NOT_SET reset
                        // the value.
                        mText.setVisibility(View.INVISIBLE);
                        switch (MutualExclusiveTextOperator.valueOf(mOperator)) {
                            case SET:
                            case NOT_SET:
                                if(isPropertyNameSpinnerSet && isOperatorSet) {
                                    mValue = "";
                                }
                        }
                        break;
                    case Seekbar:
                        switch (SeekbarOperator.valueOf(mOperator)) {
                            case BETWEEN:
                                if(isPropertyNameSpinnerSet && isOperatorSet) {
                                    // Ensures a second slot exists for the upper bound, e.g. ["3"]
                                    // becomes ["3","0"]; the lower bound is kept.
                                    setObjectListValue(1, 0);
                                }
                                mContainerSeekbarLine2.setVisibility(View.VISIBLE);
                                break;
                            default:
                                mContainerSeekbarLine2.setVisibility(View.INVISIBLE);
                                // Runs even during the initial binding: the upper bound is
                                // dropped, and a non-list mValue first becomes ["0","0"] and then
                                // ["0"].
                                removeObjectListValue(1);
                        }
                        break;
                    case Entity:
                    case WeakEntity:
                        switch (EntityOperator.valueOf(mOperator)) {
                            case EQUAL:
                            case NOT_EQUAL:
                                if(isPropertyNameSpinnerSet && isOperatorSet) {
                                    // For EQUAL and NOT_EQUAL the selected entity id is kept and
                                    // bindValue refreshes its label.
                                    bindValue();
                                }
                                mEntitySpinner.setVisibility(View.VISIBLE);
                                break;
                            default:
                                mEntitySpinner.setVisibility(View.INVISIBLE);
                                if(isPropertyNameSpinnerSet && isOperatorSet) {
                                    // Other entity operators need no entity, so the value resets
                                    // to ["0"] and the label clears.
                                    initObjectListValue(0);
                                    bindValue();
                                }
                                break;
                        }

                        break;
                    case Enumeration:
                        switch (EnumerationOperator.valueOf(mOperator)) {
                            case EQUAL:
                            case NOT_EQUAL:
                                if(isPropertyNameSpinnerSet && isOperatorSet) {
                                    initObjectListValue(0);
                                }
                                mContainerEnum.setVisibility(View.VISIBLE);
                                break;
                            default:
                                mContainerEnum.setVisibility(View.INVISIBLE);
                                if(isPropertyNameSpinnerSet && isOperatorSet) {
                                    initObjectListValue(0);
                                }
                                break;
                        }
                        break;
                    case MandatoryNumericEnumeration:
                    case MandatoryEnumeration:
                        if(isPropertyNameSpinnerSet && isOperatorSet) {
                            initObjectListValue(0);
                        }
                        mContainerEnum.setVisibility(View.VISIBLE);
                        break;
                    case Duration:
                        switch (DurationOperator.valueOf(mOperator)) {
                            case BETWEEN:
                                if(isPropertyNameSpinnerSet && isOperatorSet) {
                                    // BETWEEN needs two duration operands, so a zero second slot
                                    // is added if missing.
                                    setObjectListValue(1, 0);
                                }
                                mContainerDuration.setVisibility(View.VISIBLE);
                                mDuration2.setVisibility(View.VISIBLE);
                                break;
                            case SET:
                            case NOT_SET:
                                // SET and NOT_SET take no duration, so the inputs are hidden and
                                // the value reset to ["0"].
                                mContainerDuration.setVisibility(View.INVISIBLE);
                                if(isPropertyNameSpinnerSet && isOperatorSet) {
                                    initObjectListValue(0);
                                }
                                break;
                            default:
                                mDuration2.setVisibility(View.INVISIBLE);
                                if(isPropertyNameSpinnerSet && isOperatorSet) {
                                    // Single-operand duration operators drop any upper bound left
                                    // from BETWEEN.
                                    removeObjectListValue(1);
                                }
                                mContainerDuration.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Date:
                        switch (DateOperator.valueOf(mOperator)) {
                            case BETWEEN:
                                if(isPropertyNameSpinnerSet && isOperatorSet) {
                                }
                                mContainerDate.setVisibility(View.VISIBLE);
                                mContainerDateLine2.setVisibility(View.VISIBLE);
                                break;
                            case SET:
                            case NOT_SET:
                                mContainerDate.setVisibility(View.INVISIBLE);
                                if(isPropertyNameSpinnerSet && isOperatorSet) {
                                }
                                break;
                            case DATE_EQUAL:
                            case DATE_NOT_EQUAL:
                                if(isPropertyNameSpinnerSet && isOperatorSet) {
                                    // Bean 2 takes bean 1's header, and the missing break lets
                                    // this case continue into the default branch, which hides the
                                    // second line.
                                    mDateFilterBean2.setTimeUnitHeader(mDateFilterBean1.getTimeUnitHeader());
                                }
                            default:
                                mContainerDateLine2.setVisibility(View.INVISIBLE);
                                if(isPropertyNameSpinnerSet && isOperatorSet) {
                                }
                                mContainerDate.setVisibility(View.VISIBLE);
                                break;
                        }
                        break;
                    case Boolean:
                        switch (BooleanOperator.valueOf(mOperator)) {
                            case SET:
                            case NOT_SET:
                                if(isPropertyNameSpinnerSet && isOperatorSet) {
                                    initObjectListValue(0);
                                }
                                break;
                        }
                        break;
                    case Reminder:
                        switch (ReminderOperator.valueOf(mOperator)) {
                            // Each reminder operator stores a fixed index from 0 to 5 as its
                            // single list value, so the operator alone decides the value.
                            case ALARM_ACTIVE:
                                if(isPropertyNameSpinnerSet && isOperatorSet){
                                    initObjectListValue(0);
                                }
                                break;
                            case ALARM_SNOOZED:
                                if(isPropertyNameSpinnerSet && isOperatorSet){
                                    initObjectListValue(1);
                                }
                                break;
                            case ALARM_FIRED:
                                if(isPropertyNameSpinnerSet && isOperatorSet){
                                    initObjectListValue(2);
                                }
                                break;
                            case ALARM_FIRED_RELOAD:
                                if(isPropertyNameSpinnerSet && isOperatorSet){
                                    initObjectListValue(3);
                                }
                                break;
                            case ALARM_DISMISSED:
                                if(isPropertyNameSpinnerSet && isOperatorSet){
                                    initObjectListValue(4);
                                }
                                break;
                            case ALARM_MISSING_DATE:
                                if(isPropertyNameSpinnerSet && isOperatorSet){
                                    initObjectListValue(5);
                                }
                                break;
                        }
                        break;
                    default:
                        Preconditions.checkState(false);
                }
                // Marks the operator as set, then bindValue pushes the current mValue into the
                // visible widgets.
                isOperatorSet = true;
                bindValue();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }});

        mText.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                // Each text edit replaces mValue with the raw string, discarding any list value.
                mValue=s.toString();
            }});

        mSeekbar1.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
        {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // The value is written only when the touch ends, while the label follows every
                // progress change.
                setObjectListValue(0, seekBar.getProgress());
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                mSeekbarValue1.setText(Integer.toString(progress));
            }
        });

        mSeekbar2.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
        {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Writes slot 1, the upper bound used by BETWEEN; setObjectListValue pads slot 0
                // with "0" if needed.
                setObjectListValue(1, seekBar.getProgress());
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                mSeekbarValue2.setText(Integer.toString(progress));
            }
        });

        mEnumerationSpinner.setOnItemSelectedListener(new OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is translated to the enum's numeric value; SparseIntArray.get
                // yields 0 for a position that was never mapped.
                setObjectListValue(0, mNumericEnumValues.get(position));
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }});

        mDuration1.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                DurationDialogFragment df = DurationDialogFragment
                        .newInstance(null, mDurationBean1);
                // Request codes 16 and 17 tell onDurationSet whether the first or the second
                // duration was edited.
                df.setTargetFragment(QueryBuilderDialogFragment.this, 16);
                df.show(getFragmentManager(), DurationDialogFragment.TAG);
            }});

        mDuration2.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                DurationDialogFragment df = DurationDialogFragment
                        .newInstance(null, mDurationBean2);
                df.setTargetFragment(QueryBuilderDialogFragment.this, 17);
                df.show(getFragmentManager(), DurationDialogFragment.TAG);
            }});

        mTimeUnitHeaderSpinner1.setOnItemSelectedListener(new OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first callback comes from binding the adapter and is skipped so the bean
                // keeps its decoded header.
                if(isTimeUnitHeader1Set) {
                    mDateFilterBean1.setTimeUnitHeader(TimeUnitHeader.values()[position]);
                    // For DATE_EQUAL and DATE_NOT_EQUAL bean 2 mirrors bean 1, so both bounds
                    // describe the same period.
                    switch (Query.FilterOperator.valueOf(mOperator)) {
                        case DATE_EQUAL:
                        case DATE_NOT_EQUAL:
                            mDateFilterBean2.setTimeUnitHeader(TimeUnitHeader.values()[position]);
                            break;
                    }
                    // Re-rendering swaps in the sub-container for the new header, e.g. the number
                    // and unit fields when "other" is chosen.
                    renderDateViews();
                }
                isTimeUnitHeader1Set=true;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }});

        mTimeUnitHeaderSpinner2.setOnItemSelectedListener(new OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(isTimeUnitHeader2Set) {
                    mDateFilterBean2.setTimeUnitHeader(TimeUnitHeader.values()[position]);
                    renderDateViews();
                }
                isTimeUnitHeader2Set=true;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }});

        mUnitValue1.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                // Empty text counts as 0 so the bean never keeps a stale number after the field is
                // cleared.
                int value=0;
                if(!TextUtils.isEmpty(s)) {
                    value=Integer.valueOf(s.toString());
                }
                mDateFilterBean1.setTimeUnitValue(value);
                switch (Query.FilterOperator.valueOf(mOperator)) {
                    case DATE_EQUAL:
                    case DATE_NOT_EQUAL:
                        // Mirrors the number into bean 2 for the equality operators, as with the
                        // header and unit spinners.
                        mDateFilterBean2.setTimeUnitValue(value);
                        break;
                }
            }});

        mUnitValue2.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                int value=0;
                if(!TextUtils.isEmpty(s)) {
                    value=Integer.valueOf(s.toString());
                }
                // The second number edits only bean 2; it is shown only for BETWEEN.
                mDateFilterBean2.setTimeUnitValue(value);

            }});

        mTimeUnitSpinner1.setOnItemSelectedListener(new OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Skips the first callback from adapter binding; afterwards the chosen TimeUnit is
                // written by position, which matches TimeUnit.values() order because
                // renderDateViews builds the adapter from that array.
                if(isTimeUnit1Set) {
                    mDateFilterBean1.setTimeUnit(TimeUnit.values()[position]);
                    switch (Query.FilterOperator.valueOf(mOperator)) {
                        case DATE_EQUAL:
                        case DATE_NOT_EQUAL:
                            mDateFilterBean2.setTimeUnit(TimeUnit.values()[position]);
                            break;
                    }
                }
                isTimeUnit1Set=true;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }});

        mTimeUnitSpinner2.setOnItemSelectedListener(new OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(isTimeUnit2Set) {
                    mDateFilterBean2.setTimeUnit(TimeUnit.values()[position]);
                }
                isTimeUnit2Set=true;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }});

        mTimePerspectiveSpinner1.setOnItemSelectedListener(new OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same first-callback skip and equality mirroring as the unit spinner, applied to
                // the time perspective.
                if(isTimePerspective1Set) {
                    mDateFilterBean1.setTimePerspective(TimePerspective.values()[position]);
                    switch (Query.FilterOperator.valueOf(mOperator)) {
                        case DATE_EQUAL:
                        case DATE_NOT_EQUAL:
                            mDateFilterBean2.setTimePerspective(TimePerspective.values()[position]);
                            break;
                    }
                }
                isTimePerspective1Set=true;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }});

        mTimePerspectiveSpinner2.setOnItemSelectedListener(new OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(isTimePerspective2Set) {
                    mDateFilterBean2.setTimePerspective(TimePerspective.values()[position]);
                }
                isTimePerspective2Set=true;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }});

        // Both date labels are routed to onClick, which opens a date picker with request code 11
        // or 12.
        mDate1.setOnClickListener(this);
        mDate2.setOnClickListener(this);
    }

    private void bindPropertyName() {
        // List.toArray(values) writes the sorted fields back into the same array when it is large
        // enough, then the stored field name selects the initial item.
        Query.FilterableField[] values = Query.FilterableField.nonSystemValues();

        setSpinnerAdapter(ResourceHelper.getSortedValues(getActivity(), values).toArray(values), mPropertyNameSpinner, mPropertyName);
    }

    private void bindOperator() {
        // If mOperator is not a constant of the new operator enum, setSpinnerAdapter falls back to
        // the first operator.
        Enum<?>[] values=enumValues();
        setSpinnerAdapter(values, mOperatorSpinner, mOperator);
    }

    /**
     * Returns the operator constants allowed for the current field's data type; the operator
     * listener uses the same data type to parse the chosen name.
     */
    private Enum<?>[] enumValues() {
        Enum<?>[] values = null;
        switch (Query.FilterableField.valueOf(mPropertyName).dataType) {
            case Text:
                values=TextOperator.values();
                break;
            case NoteEntity:
                values=NoteEntityOperator.values();
                break;
            case BooleanText:
                values=MutualExclusiveTextOperator.values();
                break;
            case Seekbar:
                values=SeekbarOperator.values();
                break;
            case Entity:
            case WeakEntity:
                values=EntityOperator.values();
                break;
            case Enumeration:
                values=EnumerationOperator.values();
                break;
            case MandatoryEnumeration:
                values=MandatoryEnumerationOperator.values();
                break;
            case MandatoryNumericEnumeration:
                values=MandatoryNumericEnumerationOperator.values();
                break;
            case Duration:
                values=DurationOperator.values();
                break;
            case Date:
                values=DateOperator.values();
                break;
            case Boolean:
                values=BooleanOperator.values();
                break;
            case Reminder:
                values=ReminderOperator.values();
                break;
            default:
                Preconditions.checkState(false);
        }
        return values;
    }

    private void bindValue() {
        // Pushes mValue into the widgets of the current data type; list slots that are missing
        // read as 0 through getObjectListValue.
        switch (Query.FilterableField.valueOf(mPropertyName).dataType) {
            case Text:
            case NoteEntity:
                mText.setText(mValue.toString());
                break;
            case Seekbar:
                // Progress comes from slots 0 and 1, so a single-operand value leaves the second
                // bar at 0.
                mSeekbar1.setProgress((int) getObjectListValue(0));
                mSeekbar2.setProgress((int) getObjectListValue(1));
                break;
            case Entity:
            case WeakEntity:
                WeakEntity entity = null;
                long selectedId = getObjectListValue(0);
                // An id of 0 or less means no entity is selected, so the label is cleared without
                // a lookup.
                if (selectedId > 0) {
                    switch (Query.FilterableField.valueOf(mPropertyName)) {
                    case status:
                        entity = WeakEntityManager.findById(getActivity(),Status.class,"com.dg.soda", selectedId);
                        break;
                    case folder:
                        entity = WeakEntityManager.findById(getActivity(),Folder.class,"com.dg.soda", selectedId);
                        break;
                    case context:
                        entity = WeakEntityManager.findById(getActivity(),SodaContext.class,"com.dg.soda", selectedId);
                        break;
                    case tag:
                        entity = WeakEntityManager.findById(getActivity(),Tag.class,"com.dg.soda", selectedId);
                        break;
                    case goal:
                        entity = WeakEntityManager.findById(getActivity(),Goal.class,"com.dg.soda", selectedId);
                        break;
                    }
                }
                mEntitySpinner.setText(entity != null? entity.getTitle():"");
                break;
            case Enumeration:
            case MandatoryEnumeration:
            case MandatoryNumericEnumeration:
                switch (Query.FilterableField.valueOf(mPropertyName)) {
                case type:
                    // ChecklistItem is removed from the choices, so positions shift and the map
                    // records each remaining position's numeric TaskType value.
                    List<Enum<?>> values = new ArrayList<Enum<?>>(Arrays.asList(TaskType.values()));
                    values.remove(TaskType.ChecklistItem);
                    for (int i = 0; i < values.size(); i++) {
                        mNumericEnumValues.put(i, TaskType.valueOf(values.get(i).name()).value());
                    }
                    // The stored numeric value is converted back to a TaskType name to preselect
                    // the matching item.
                    setSpinnerAdapter(values.toArray(new Enum<?>[0]), mEnumerationSpinner, TaskType.getTaskType((int) getObjectListValue(0)).name());
                    break;
                case priority:
                    values = new ArrayList<Enum<?>>(Arrays.asList(Priority.values()));
                    for (int i = 0; i < values.size(); i++) {
                        mNumericEnumValues.put(i, Priority.valueOf(values.get(i).name()).value());
                    }
                    // Priority keeps all constants, so positions line up with Priority.values()
                    // order.
                    setSpinnerAdapter(Priority.values(), mEnumerationSpinner, Priority.valueOf((int) getObjectListValue(0)).name());
                    break;
                case due_date_modifier:
                    values = new ArrayList<Enum<?>>(Arrays.asList(DateModifier.values()));
                    for (int i = 0; i < values.size(); i++) {
                        mNumericEnumValues.put(i, DateModifier.valueOf(values.get(i).name()).value());
                    }
                    setSpinnerAdapter(DateModifier.values(), mEnumerationSpinner, DateModifier.valueOf((int) getObjectListValue(0)).name());
                    break;
                case repeat_from:
                    values = new ArrayList<Enum<?>>(Arrays.asList(RepeatFrom.values()));
                    for (int i = 0; i < values.size(); i++) {
                        mNumericEnumValues.put(i, RepeatFrom.valueOf(values.get(i).name()).value());
                    }
                    setSpinnerAdapter(values.toArray(new Enum<?>[0]), mEnumerationSpinner, RepeatFrom.valueOf((int) getObjectListValue(0)).name());
                    break;
                }
                break;
            case Duration:
                // The list slots hold minutes, as written by onDurationSet, and are rebuilt into
                // duration beans before formatting.
                mDurationBean1 = new DurationBean((int) getObjectListValue(0));
                mDuration1.setText(DurationFormatter.format(getActivity(), mDurationBean1, 2));
                // Only BETWEEN shows and refreshes the second duration label.
                switch (DurationOperator.valueOf(mOperator)) {
                case BETWEEN:
                    mDurationBean2 = new DurationBean((int) getObjectListValue(1));
                    mDuration2.setText(DurationFormatter.format(getActivity(), mDurationBean2, 2));
                    break;
                }
                break;
            case Date:
                List<Enum<?>> values = new ArrayList<Enum<?>>(Arrays.asList(TimeUnitHeader.values()));
                // Both header spinners get the full TimeUnitHeader list, preselected from each
                // bean; renderDateViews then shows the matching inputs.
                setSpinnerAdapter(values.toArray(new Enum<?>[0]), mTimeUnitHeaderSpinner1, mDateFilterBean1.getTimeUnitHeader().name());
                setSpinnerAdapter(values.toArray(new Enum<?>[0]), mTimeUnitHeaderSpinner2, mDateFilterBean2.getTimeUnitHeader().name());
                renderDateViews();
                
                break;
            }
    }

    private void renderDateViews() {
        // The before/after hint starts hidden and is shown only when a side uses the relative
        // "other" header.
        mBeforeAfterTip.setVisibility(View.GONE);
        switch (mDateFilterBean1.getTimeUnitHeader()) {
            // Named headers such as today or currentWeek need no further input, so both detail
            // containers are hidden.
            case yesterday:
            case today:
            case now:
            case tomorrow:
            case currentWeek:
                mContainerSimpleDate1.setVisibility(View.GONE);
                mContainerCompositeDate1.setVisibility(View.GONE);
                break;
            case other:
                mContainerSimpleDate1.setVisibility(View.GONE);
                // Relative dates show a number, a perspective and a unit, each preselected from
                // bean 1.
                mUnitValue1.setText(Integer.valueOf(mDateFilterBean1.getTimeUnitValue()).toString());
                setSpinnerAdapter(new ArrayList<Enum<?>>(Arrays.asList(TimePerspective.values())).toArray(new Enum<?>[0]), mTimePerspectiveSpinner1, mDateFilterBean1.getTimePerspective().name());
                setSpinnerAdapter(new ArrayList<Enum<?>>(Arrays.asList(TimeUnit.values())).toArray(new Enum<?>[0]), mTimeUnitSpinner1, mDateFilterBean1.getTimeUnit().name());
                mBeforeAfterTip.setVisibility(View.VISIBLE);
                mContainerCompositeDate1.setVisibility(View.VISIBLE);
                break;
            case date:
                mContainerCompositeDate1.setVisibility(View.GONE);
                // A date of 0 or less is treated as unset and leaves the label text unchanged.
                if(mDateFilterBean1.getDate()>0){
                    mDate1.setText(android.text.format.DateFormat.format(mDateFormat,mDateFilterBean1.getDate()));
                }
                mContainerSimpleDate1.setVisibility(View.VISIBLE);
                break;
        }
        // The second line exists only for BETWEEN; DateOperator.valueOf throws if mOperator is not
        // a DateOperator name.
        if (DateOperator.valueOf(mOperator) == DateOperator.BETWEEN) {
            switch (mDateFilterBean2.getTimeUnitHeader()) {
                case yesterday:
                case today:
                case now:
                case tomorrow:
                case currentWeek:
                    mContainerSimpleDate2.setVisibility(View.GONE);
                    mContainerCompositeDate2.setVisibility(View.GONE);
                    break;
                case other:
                    mBeforeAfterTip.setVisibility(View.VISIBLE);
                    mContainerSimpleDate2.setVisibility(View.GONE);
                    mContainerCompositeDate2.setVisibility(View.VISIBLE);
                    mUnitValue2.setText(Integer.valueOf(mDateFilterBean2.getTimeUnitValue()).toString());
                    setSpinnerAdapter(new ArrayList<Enum<?>>(Arrays.asList(TimePerspective.values())).toArray(new Enum<?>[0]), mTimePerspectiveSpinner2, mDateFilterBean2.getTimePerspective().name());
                    setSpinnerAdapter(new ArrayList<Enum<?>>(Arrays.asList(TimeUnit.values())).toArray(new Enum<?>[0]), mTimeUnitSpinner2, mDateFilterBean2.getTimeUnit().name());
                    break;
                case date:
                    mContainerCompositeDate2.setVisibility(View.GONE);
                    mContainerSimpleDate2.setVisibility(View.VISIBLE);
                    if(mDateFilterBean2.getDate()>0){
                        mDate2.setText(android.text.format.DateFormat.format(mDateFormat,mDateFilterBean2.getDate()));
                    }
                    break;
            }
            mContainerDateLine2.setVisibility(View.VISIBLE);
        } else {
            mContainerDateLine2.setVisibility(View.GONE);
        }
    }

    private void setSpinnerAdapter(Enum<?>[] values, Spinner spinner, String selectedValue) {
        // Binds a fresh adapter and selects the constant named selectedValue by index; e.g. with
        // [A, B, C] the name "B" selects 1, an unknown name throws IllegalArgumentException and
        // selects 0, and an empty name leaves the default. values must not be empty, since the
        // enum class comes from values[0].
        final EnumAdapter adapter=new EnumAdapter(getActivity(), android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(R.layout.simple_list_item_single_choice);
        spinner.setAdapter(adapter);
        if (StringUtils.isNotEmpty(selectedValue)) {
            try {
                spinner.setSelection(Arrays.asList(values).indexOf(Enum.valueOf(values[0].getClass(), selectedValue)));
            } catch (IllegalArgumentException e) {
                spinner.setSelection(0);
            }
        }
    }

    private void setSpinnerAdapter(final Uri uri, final int requestCode, final TextView spinner) {
        // Only a click handler is installed: the picker opens with the current entity id
        // preselected, and requestCode comes back to onEntityItemSet as viewId.
        spinner.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                DialogFragment df = AddEntityItemPickerDialogFragment.newInstance(1, null, uri, new long[]{getObjectListValue(0)});
                df.setTargetFragment(QueryBuilderDialogFragment.this,requestCode);
                df.show(getFragmentManager(), AddEntityItemPickerDialogFragment.TAG);
            }});
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.done:
                // The target fragment must implement OnFilterPredicateListener, otherwise the cast
                // throws; field and operator are stored as last used only when validation passes.
                if (validated()) {
                    storeLastUsedFilterPredicateProperties();
                    ((OnFilterPredicateListener) getTargetFragment()).onFilterPredicateChanged(mPropertyName,mOperator,mValue);
                    dismiss();
                }
                break;
            case R.id.date_1:
                // Opens a date picker seeded with bean 1's date; request code 11 routes the result
                // to bean 1 in onDialogDateSet.
                DateHelper.showDatePicker(this, mDateFilterBean1.getDate(), null, 11, TAG);
                break;
            case R.id.date_2:
                DateHelper.showDatePicker(this, mDateFilterBean2.getDate(), null, 12, TAG);
                break;
            default:  break;
        }
    }

    private boolean validated() {
        boolean result = true;

        // Date fields are validated separately, which also builds mValue from the beans; for other
        // fields mValue must already be set.
        if(Query.FilterableField.valueOf(mPropertyName).dataType==Query.FieldType.Date) {
            result= validateDate();
        }else if(mValue instanceof  String) {
            // A String value is rejected only when the operator needs a value and the string is
            // empty.
            if(Query.FilterOperator.valueOf(mOperator).isValueRequired()&&StringUtils.isEmpty((String) mValue)) {
                result=false;
                showErrorMessage(R.string.msg_value_mandatory);
            }
        } else {
            List<String> values = (List)mValue;
            // A single entity id of 0 fails when the operator requires a value, i.e. no entity was
            // picked.
            if(values.size() == 1) {
                if(Query.FilterOperator.valueOf(mOperator).isValueRequired() &&
                        (Query.FilterableField.valueOf(mPropertyName).dataType == Query.FieldType.Entity ||
                                Query.FilterableField.valueOf(mPropertyName).dataType == Query.FieldType.WeakEntity) &&
                        Integer.parseInt(values.get(0))==0) {
                    result=false;
                    showErrorMessage(R.string.msg_value_mandatory);
                }
            }else if(values.size() > 1 ) {
                // Two operands must be strictly increasing, e.g. ["5","3"] and ["2","2"] both fail
                // with the between message.
                if(Integer.parseInt(values.get(0))>= Integer.parseInt(values.get(1))){
                    result=false;
                    showErrorMessage(R.string.msg_between_invalid_value);
                }
            }
        }
        // As a final check a predicate is built from the values; any exception in that constructor
        // counts as a missing value.
        try{
            new Query.FilterPredicate(null,mPropertyName, Query.FilterOperator.valueOf(mOperator), mValue);
        }catch(Exception e){
            result=false;
            showErrorMessage(R.string.msg_value_mandatory);
        }
        return result;
    }

    private boolean validateDate(){
        boolean result= true;
        // Converts the beans into patterns stored in mValue: equality operators store both
        // patterns, BETWEEN stores both only when the first parsed value is less than the second,
        // and other operators store bean 1's pattern alone.
        switch (Query.FilterOperator.valueOf(mOperator)) {
            case DATE_EQUAL:
            case DATE_NOT_EQUAL:
                initObjectDateValue(mDateFilterBean1.getPattern(),mDateFilterBean2.getPattern());
                break;
            case BETWEEN:
                if(mDateFilterBean1.parsePatternToValue(Query.FilterOperator.BETWEEN)<mDateFilterBean2.parsePatternToValue(Query.FilterOperator.BETWEEN)){
                    initObjectDateValue(mDateFilterBean1.getPattern(), mDateFilterBean2.getPattern());
                }else {
                    result=false;
                }
                break;
            default:
                initObjectDateValue(mDateFilterBean1.getPattern());
                break;
        }
        if(!result){
            showErrorMessage(R.string.msg_between_invalid_value);
        }
        return result;
    }


    private void initObjectDateValue(String pattern) {
        // mValue becomes a one-element list of the pattern.
        List<String> value=new ArrayList<String>();
        value.add(pattern);
        mValue=value;
    }

    private void initObjectDateValue(String pattern1, String pattern2) {
        // mValue becomes a two-element list, first and second bound in order.
        List<String> value=new ArrayList<String>();
        value.add(pattern1);
        value.add(pattern2);
        mValue=value;
    }

    private void initObjectListValue(long... values) {
        // mValue is replaced by a new list of decimal strings, e.g. initObjectListValue(0) yields
        // ["0"] and initObjectListValue(0,0) yields ["0","0"].
        mValue=new ArrayList<String>();
        List<String> value=(List<String>)mValue;
        for(long id:values){
            value.add(Long.toString(id));
        }
    }

    private void setObjectListValue(int position, long id) {
        // position must be 0 or 1. Missing slots are padded with "0" before the replacement, e.g.
        // "" with position 0 and id 7 becomes [] then ["0"] and then ["7"].
        if(mValue==null || !(mValue instanceof List)){
            mValue=new ArrayList<String>();
        }
        List<String> value=(List<String>)mValue;
        if(CollectionUtil.isEmpty(value)){
            value.add("0");
        }
        if(position>0 && value.size()<2){
            value.add("0");
        }
        value.remove(position);
        value.add(position, Long.toString(id));
    }

    private long getObjectListValue(int position) {
        // A non-list mValue is replaced by an empty list as a side effect, and any slot beyond the
        // list size reads as 0.
        if(mValue==null || !(mValue instanceof List)){
            mValue=new ArrayList<String>();
        }
        List<String> value=(List<String>)mValue;
        long result=0L;
        if(value.size()>position){
            result=Long.parseLong((String)value.get(position));
        }
        return result;
    }

    private void removeObjectListValue(int position) {
        // A non-list mValue first becomes ["0","0"], so removing slot 1 leaves ["0"]; a list that
        // is too short is left unchanged.
        if(mValue==null || !(mValue instanceof List)){
            initObjectListValue(0,0);
        }
        List<String> value=(List<String>)mValue;
        if(value.size()>position){
            value.remove(position);
        }
    }

    private void showErrorMessage(int resId) {
        Toast.makeText(getActivity(), resId, Toast.LENGTH_LONG).show();
        // The value container's background fades from opaque red to transparent over one second,
        // while the toast shows the message.
        ObjectAnimator colorAnim = ObjectAnimator.ofObject(mContainerValue, "backgroundColor", new ArgbEvaluator(),
                Color.argb(255, 255, 0, 0),
                Color.argb(0, 255, 0, 0));
        colorAnim.setDuration(1000);
        colorAnim.start();
    }

    @Override
    public void dismiss() {
        // In dismiss mode mContainerValue was never looked up, so the keyboard is hidden only for
        // a fully bound dialog.
        if(!isDismissRequired) {
            InputMethodManager imm = (InputMethodManager)mContainerValue.getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mContainerValue.getWindowToken(), 0);
        }
        super.dismiss();
    }

    @Override
    public void onDateSet(int viewId, int year, int monthOfYear, int dayOfMonth) {
        // Date picker results are routed to the shared handler, where viewId acts as the request
        // code.
        onDialogDateSet(viewId, year, monthOfYear, dayOfMonth);
    }

    @Override
    public void onDateSet(CalendarDatePickerDialog dialog, int year,
            int monthOfYear, int dayOfMonth) {
        // The calendar dialog carries the request code it was shown with, 11 or 12, which
        // identifies the bound.
        onDateSet(dialog.getTargetRequestCode(), year, monthOfYear, dayOfMonth);
    }

    @Override
    public void onDialogDateSet(int reference, int year, int monthOfYear,
            int dayOfMonth) {
        // The calendar starts at the current instant and only year, month and day are replaced, so
        // the current time of day is kept.
        Calendar mCalendar=Calendar.getInstance();
        mCalendar.set(Calendar.YEAR,year);
        mCalendar.set(Calendar.MONTH,monthOfYear);
        mCalendar.set(Calendar.DAY_OF_MONTH,dayOfMonth);

        switch (reference) {
            case 11:
                // Code 11 sets bean 1, mirrored into bean 2 for equality operators; code 12 sets
                // only bean 2.
                mDateFilterBean1.setDate(mCalendar.getTimeInMillis());
                switch (Query.FilterOperator.valueOf(mOperator)) {
                    case DATE_EQUAL:
                    case DATE_NOT_EQUAL:
                        mDateFilterBean2.setDate(mCalendar.getTimeInMillis());
                        break;
                }
                mDate1.setText(android.text.format.DateFormat.format(mDateFormat,mDateFilterBean1.getDate()));
                break;
            case 12:
                mDateFilterBean2.setDate(mCalendar.getTimeInMillis());
                mDate2.setText(android.text.format.DateFormat.format(mDateFormat,mDateFilterBean2.getDate()));
                break;
        }
    }

    @Override
    public void onEntityItemSet(int viewId, long[] itemIds) {
        // viewId is the picker request code given in setSpinnerAdapter; the same picker id selects
        // the same content URI here.
        Uri uri=null;
        switch (viewId) {
            case R.id.status_picker:
                uri=SodaProvider.getStatusUri();
                break;
            case R.id.assignee_picker:
                uri=SodaProvider.getAssigneeUri();
                break;
            case R.id.folder_picker:
                uri=SodaProvider.getFolderUri();
                break;
            case R.id.context_picker:
                uri=SodaProvider.getContextUri();
                break;
            case R.id.tag_picker:
                uri=SodaProvider.getTagUri();
                break;
            case R.id.goal_picker:
                uri=SodaProvider.getGoalUri();
                break;
        }
        // Looks up the single row whose id is the first picked id and reads its title; itemIds
        // must contain at least one id.
        Cursor cursor = getActivity().getContentResolver().query(uri, new String[]{TableColumn.WeakEntityColumns._id.name(),TableColumn.WeakEntityColumns.title.name()}, "_id = ?", Converter.selectionArgs(Long.valueOf(itemIds[0])), null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                mEntitySpinner.setText(cursor.getString(cursor.getColumnIndexOrThrow(TableColumn.WeakEntityColumns.title.name())));
                // The entity's title becomes the label and its id the single list value, replacing
                // any earlier selection.
                initObjectListValue(cursor.getLong(cursor.getColumnIndexOrThrow(TableColumn.WeakEntityColumns._id.name())));
            }
            cursor.close();
        }
    }

    @Override
    public void onDurationSet(int viewId, DurationBean durationBean) {
        switch (viewId) {
            case 16:
                // Codes 16 and 17 come from the duration label clicks; the minutes go into both
                // the bean and the matching list slot, then bindValue reformats the labels.
                mDurationBean1.init(durationBean.toMinutes());
                setObjectListValue(0, durationBean.toMinutes());
                break;
            case 17:
                mDurationBean2.init(durationBean.toMinutes());
                setObjectListValue(1, durationBean.toMinutes());
                break;
        }
        bindValue();
    }

    @Override
    public void onDurationDialogCancelled() {
    }


    /**
     * Callback interface to be registered by the caller
     */
    public interface OnFilterPredicateListener {

        /**
         * value is the String or List of strings built by this dialog, and operator is the name of
         * a Query.FilterOperator constant.
         */
        void onFilterPredicateChanged(String propertyName,String operator, Object value);

    }
}
