/*
 * Edits a single task template: its title, tinted icon, action-bar and quick-add flags, and a list
 * of default field values that each become one row in a scroll view. Two copies of the template
 * are kept: a working copy that every row listener and every picker-dialog callback writes into,
 * and a baseline loaded alongside it; both are stored as JSON across configuration changes.
 * createFieldView builds each row from the field's column name. Picker dialogs are shown with this
 * fragment as target and a request code that the matching callback uses to find the field and its
 * view. saveChanges compares the two copies' JSON and persists and refreshes quick-add widgets
 * only when they differ.
 */
package com.dg.android.soda.ui.fragment.template;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.calendar.recurrencepicker.EventRecurrence;
import com.android.calendar.recurrencepicker.RecurrencePickerDialog;
import com.dg.android.soda.R;
import com.dg.android.soda.provider.SodaProvider;
import com.dg.android.soda.provider.widget.QuickAddHomeWidgetProvider;
import com.dg.android.soda.ui.fragment.dialog.AddEntityItemPickerDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.DurationDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.ParentPickerDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.ReminderDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.RetentionPolicyPickerDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.TimePickerDialogFragment;
import com.dg.android.soda.ui.helper.DurationFormatter;
import com.dg.android.soda.ui.helper.RecurrenceHelper;
import com.dg.android.soda.ui.helper.ReminderFormatter;
import com.dg.android.soda.ui.helper.RetentionPolicyFormatter;
import com.dg.android.soda.ui.widget.DoneOnEditorActionListener;
import com.dg.android.soda.util.DateHelper;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.android.commons.Logger;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.dao.TaskTemplateDao;
import com.dg.soda.data.accessor.dao.TaskTemplateFieldDao;
import com.dg.soda.data.accessor.manager.TaskManager;
import com.dg.soda.data.accessor.manager.TaskTemplateManager;
import com.dg.soda.data.accessor.manager.WeakEntityManager;
import com.dg.soda.data.accessor.util.Converter;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.data.accessor.util.ResourceHelper;
import com.dg.soda.datastore.TableColumn;
import com.dg.soda.entity.task.Reminder;
import com.dg.soda.entity.task.Task;
import com.dg.soda.entity.template.TaskTemplate;
import com.dg.soda.entity.template.TaskTemplateField;
import com.dg.soda.model.DurationBean;
import com.dg.soda.model.KeyValuePair;
import com.dg.soda.model.Recurrence;
import com.dg.soda.model.TimeDelay;
import com.dg.soda.model.enums.BooleanEnum;
import com.dg.soda.model.enums.Priority;
import com.dg.soda.model.enums.RetentionPolicyEnum;
import com.dg.soda.model.enums.TaskType;
import com.dg.soda.model.enums.ui.TaskTemplateFields;
import com.doomonafireball.betterpickers.radialtimepicker.RadialTimePickerDialog;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.margaritov.preference.colorpicker.ColorPickerDialog;
import net.margaritov.preference.colorpicker.ColorPickerPreference;

/**
 * Implements the result interface of every picker dialog it opens, so each dialog can report back
 * through its target fragment. The callbacks locate the field to change either by request code or
 * by a uuid, and then redraw the matching row.
 */
public class TaskTemplateDetailFragment extends Fragment implements
        AddEntityItemPickerDialogFragment.OnEntityItemSetListener, TimePickerDialogFragment.Callbacks,
        RadialTimePickerDialog.OnTimeSetListener,
        com.doomonafireball.betterpickers.timepicker.TimePickerDialogFragment.TimePickerDialogHandler,
        DurationDialogFragment.OnDurationSetListener,
        RecurrencePickerDialog.OnRecurrenceSetListener, ReminderDialogFragment.OnReminderSetListener,
        RetentionPolicyPickerDialogFragment.Callbacks, ParentPickerDialogFragment.Callbacks {
    /**
     * Argument key for the id of the template to edit; when it is absent the fragment creates a
     * new template and hides the delete action.
     */
    public static final String ARG_ITEM_ID = "item_id";

    /**
     * Used both as the log tag and as the prefix of the fragment-manager tags of the dialogs shown
     * here, which updateDialogsCallback relies on to find them again.
     */
    private static final String TAG = "TaskTemplateDetailFragment";

    private ImageView mIcon;

    private EditText mTitle;

    /**
     * Working copy of the template. The title watcher, the checkboxes, the row controls and the
     * dialog callbacks all mutate it in place, and saveChanges persists it.
     */
    private TaskTemplate mTemplate;

    /**
     * Baseline copy that is never edited. saveChanges compares its JSON with that of mTemplate to
     * decide whether anything must be written.
     */
    private TaskTemplate mTemplateOld;

    /**
     * Inflater kept from onCreateView so rows can be inflated later, when fields are added after
     * the view exists.
     */
    private LayoutInflater mInflater;

    /**
     * Holds one row per template field. Each row is tagged with its column name so that
     * removeField and onTimeSet can find it again.
     */
    private LinearLayout mFieldsContainer;

    /**
     * Fields that can still be added, as key and display-name pairs. addFieldView reads the entry
     * at the index the dialog returns, so this list must keep the order it had when passed to the
     * dialog.
     */
    private List<KeyValuePair> mNotLoadedFields = new ArrayList<KeyValuePair>();

    private View mBtnAdd;

    private ScrollView mScrollView;

    /**
     * Time format pattern from the device settings, used by renderTime.
     */
    private String timePattern;

    /**
     * App settings that give the maximum of each seek bar and whether folder, context, tag and
     * goal pickers allow several choices.
     */
    private SharedPreferences mPrefs;

    /**
     * An id of zero or less leaves ARG_ITEM_ID out of the arguments, and onCreate,
     * onCreateOptionsMenu and onViewCreated then treat the template as new.
     */
    public static TaskTemplateDetailFragment newInstance(long itemId) {
        Bundle arguments = new Bundle();

        // Start the fragment providing no id to create or the task id to edit.
        if (itemId > 0)
            arguments.putLong(ARG_ITEM_ID, itemId);

        TaskTemplateDetailFragment fragment = new TaskTemplateDetailFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Load the tasktemplate
        if (getArguments().containsKey(ARG_ITEM_ID))
            loadData(getArguments().getLong(ARG_ITEM_ID));
        else
            loadData(0);
        if (savedInstanceState != null && savedInstanceState.containsKey("KEY_SERIALIZED_TASK_TEMPLATE")) {
            mTemplate = new Gson().fromJson(savedInstanceState.getString("KEY_SERIALIZED_TASK_TEMPLATE"), TaskTemplate.class);
            mTemplateOld = new Gson().fromJson(savedInstanceState.getString("KEY_SERIALIZED_TASK_TEMPLATE_OLD"), TaskTemplate.class);
        }

        timePattern = DateHelper.getTimeFormatPattern(getActivity());
        mPrefs = PrefsHelper.getSettings(getActivity());
    }

    /**
     * For an existing id, the template and its field list are each read twice, so mTemplateOld is
     * a separately loaded baseline for the saveChanges comparison. For a new template, both copies
     * get identical defaults: an empty field list, the normal task icon, and both flags on.
     * Because the copies match, an untouched new template serializes equal and saveChanges writes
     * nothing.
     */
    private void loadData(long itemId) {
        if (itemId > 0) {
            mTemplate = TaskTemplateDao.findById(getActivity(), itemId, "com.dg.soda");
            mTemplateOld = TaskTemplateDao.findById(getActivity(), itemId, "com.dg.soda");
            List<TaskTemplateField> fields = TaskTemplateFieldDao.findByTemplateId(getActivity(),
                    mTemplate.getId(), "com.dg.soda");
            List<TaskTemplateField> fieldsOld = TaskTemplateFieldDao.findByTemplateId(getActivity(),
                    mTemplate.getId(), "com.dg.soda");

            mTemplate.setFields(fields);
            mTemplateOld.setFields(fieldsOld);
        } else {
            mTemplate = new TaskTemplate();
            mTemplateOld = new TaskTemplate();
            mTemplate.setFields(new LinkedList<TaskTemplateField>());
            mTemplateOld.setFields(new LinkedList<TaskTemplateField>());
            mTemplate.setIconResKey("ic_task_type_normal");
            mTemplateOld.setIconResKey("ic_task_type_normal");
            mTemplate.setActionBar(true);
            mTemplateOld.setActionBar(true);
            mTemplate.setQuickAdd(true);
            mTemplateOld.setQuickAdd(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_task_template_detail, container, false);
        mInflater = inflater;
        mScrollView = (ScrollView) view.findViewById(R.id.scrollView);
        mFieldsContainer = (LinearLayout) view.findViewById(R.id.container);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Logger.d(TAG, "onViewCreated");

        // The tint comes from the template's stored hex value, with the app's default tint colour
        // used when it cannot be parsed.
        mIcon = (ImageView) view.findViewById(R.id.icon);
        mIcon.setImageDrawable(UIUtils.resolveTaskTypeIconResKey(view.getContext(),
                mTemplate.getIconResKey(), null));
        mIcon.setColorFilter(UIUtils.parseColor(mTemplate.getIconTint(),
                UIUtils.getIconTintDefaultColor(getActivity())));

        mTitle = (EditText) view.findViewById(R.id.title);
        // The done-action listener and the carriage-return filter keep the title on a single line.
        // The watcher then copies every change into mTemplate, so the field needs no separate read
        // at save time.
        mTitle.setOnEditorActionListener(new DoneOnEditorActionListener());
        mTitle.setText(mTemplate.getTitle());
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
                mTemplate.setTitle(s.toString());
            }
        });

        ((CheckBox) view.findViewById(R.id.use_in_action_bar)).setChecked(mTemplate.isActionBar());
        ((CheckBox) view.findViewById(R.id.use_in_action_bar))
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mTemplate.setActionBar(isChecked);
                    }
                });
        ((CheckBox) view.findViewById(R.id.use_in_quick_add)).setChecked(mTemplate.isQuickAdd());
        ((CheckBox) view.findViewById(R.id.use_in_quick_add))
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mTemplate.setQuickAdd(isChecked);
                    }
                });

        // The color picker dialog will show when the user clicks in the icon
        mIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null tint opens the picker on the default colour. The chosen colour is stored
                // by dropping the first character of the library's ARGB string, which is the
                // leading '#', so only the hex digits are kept.
                String color = mTemplate.getIconTint();
                int colorInt = color == null ? UIUtils.getIconTintDefaultColor(getActivity())
                        : ColorPickerPreference.convertToColorInt(color);
                ColorPickerDialog dialog = new ColorPickerDialog(getActivity(), colorInt);
                dialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {

                    @Override
                    public void onColorChanged(int color) {
                        mIcon.setColorFilter(color);
                        mTemplate.setIconTint(ColorPickerPreference.convertToARGB(color).substring(1));
                    }
                });
                // The alpha slider and hex entry are enabled, so the stored value carries an alpha
                // component as well.
                dialog.setAlphaSliderVisible(true);
                dialog.setHexValueEnabled(true);
                dialog.show();
            }
        });

        mBtnAdd = view.findViewById(R.id.btn_add);
        mBtnAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addFieldDialog();
            }
        });
        // Rows can be built only once mInflater, mFieldsContainer, mScrollView and mBtnAdd are
        // set, which is why this call comes after they are looked up.
        loadFieldViews();

        // Posted so the scroll runs after layout; this overrides the scroll-to-bottom that each
        // row added by loadFieldViews posts before it.
        mScrollView.post(new Runnable() {

            @Override
            public void run() {
                mScrollView.fullScroll(View.FOCUS_UP);
            }
        });

        // A template without an id is new, so the title gets focus and the soft keyboard is
        // requested straight away.
        if (mTemplate.getId() <= 0) {
            mTitle.requestFocus();
            InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            manager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    @Override
    public void onDestroyView() {
        // Dismiss the keyboard
        InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // getView() is needed for the window token, so the keyboard is hidden before
        // super.onDestroyView runs.
        manager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Logger.d(TAG, "onCreateOptionsMenu");
        // The menu is cleared first so that only this fragment's edit actions are shown. Delete is
        // dropped when there is no stored template to delete.
        menu.clear();
        inflater.inflate(R.menu.task_template_edit, menu);

        if (!getArguments().containsKey(ARG_ITEM_ID))
            menu.removeItem(R.id.action_delete);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.d(TAG, "onSaveInstanceState");
        // Both copies are stored as JSON under the keys that onCreate reads back.
        outState.putString("KEY_SERIALIZED_TASK_TEMPLATE", new Gson().toJson(mTemplate));
        outState.putString("KEY_SERIALIZED_TASK_TEMPLATE_OLD", new Gson().toJson(mTemplateOld));

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Dialogs restored after a configuration change still point at the old fragment instance;
        // they are re-targeted here so that their results reach this one.
        updateDialogsCallback();
    }

    private void updateDialogsCallback() {
        // Reattach the restored dialogs to this fragment
        DateHelper.updateDialogsCallback(this, TAG);

        // The recurrence and reminder dialogs are looked up by their tags
        String[] dialogIds = new String[] {
                TAG + "-RecurrencePickerDialog", TAG + "-" + ReminderDialogFragment.TAG
        };
        // Each dialog found keeps its original request code, which the callbacks use to locate the
        // field. These two tags match those used when the recurrence and reminder dialogs are
        // shown.
        FragmentManager fragmentManager = getFragmentManager();
        for (String tag : dialogIds) {
            Fragment frag = fragmentManager.findFragmentByTag(tag);
            if (frag != null) {
                frag.setTargetFragment(this, frag.getTargetRequestCode());
            }
        }
    }

    /*
     * Called when the user clicks on the add fields button to show the dialog with the list of available fields.
     */
    public void addFieldDialog() {
        // The list is refreshed first, so the dialog lists only fields that are not yet on the
        // template, plus reminders, which may be added again.
        updateNotLoadedFieldKeys();
        TaskTemplateFieldsDialogFragment dialogFragment = TaskTemplateFieldsDialogFragment.newInstance(
                RadioGroup.VERTICAL, getActivity().getString(R.string.msg_dialog_default_values),
                mNotLoadedFields);
        dialogFragment.setTargetFragment(this, 0);
        dialogFragment.show(getFragmentManager(), "TAG_CONFIRM_DIALOG");
    }

    /*
     * Adds a new field for the entry at the given position of the not yet added fields.
     */
    public void addFieldView(int radioId) {
        // radioId is an index into mNotLoadedFields, as it stood when addFieldDialog passed it to
        // the dialog. The new field is appended to mTemplate and gets its row built with defaults.
        // The list is then rebuilt, so the chosen key leaves the offer, unless it is a reminder.
        TaskTemplateField templateField = new TaskTemplateField();
        templateField.setTemplateId(mTemplate.getId());

        templateField.setTaskColumnName(mNotLoadedFields.get(radioId).getKey());

        mTemplate.getFields().add(templateField);
        addCreatedFieldView(templateField, true);
        updateNotLoadedFieldKeys();
    }

    /*
     * Loads the views of the already created fields
     */
    public void loadFieldViews() {
        // Rows are built with setDefault false, so existing values are displayed rather than
        // overwritten.
        updateNotLoadedFieldKeys();
        for (TaskTemplateField templateField : mTemplate.getFields()) {
            addCreatedFieldView(templateField, false);
        }
    }

    /**
     * Inflates a row, tags it with the column name, and appends the control built by
     * createFieldView after the row's own children. setDefault is true only for fields the user
     * has just added, which lets the builders write a starting value. The post scrolls to the
     * bottom after layout so that a new row is visible.
     */
    private void addCreatedFieldView(TaskTemplateField templateField, boolean setDefault) {
        LinearLayout container = (LinearLayout) mInflater.inflate(R.layout.task_template_default_value, null,
                false);
        container.findViewById(R.id.btn_delete_value).setOnClickListener(mOnClickListener);
        container.setTag(templateField.getTaskColumnName());
        container.addView(createFieldView(container, templateField, setDefault));

        TextView fieldName = (TextView) container.findViewById(R.id.fieldName);
        fieldName.setText(ResourceHelper.getStringFromKey(getActivity(),
                templateField.getTaskColumnName()));

        mFieldsContainer.addView(container);

        mScrollView.post(new Runnable() {

            @Override
            public void run() {
                mScrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /**
     * One listener is shared by every row's delete button; removeField finds the row from the
     * clicked view.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            removeField(v);
        }
    };

    /*
     * Removes the field from the template first and then its view from the container.
     */
    public void removeField(View view) {
        // The clicked button's grandparent is the row container tagged in addCreatedFieldView, so
        // the row layout must keep the button two levels below that container.
        View viewContainer = (View) view.getParent().getParent();

        TaskTemplateField field = new TaskTemplateField();
        field.setTaskColumnName((String) viewContainer.getTag());

        // Several reminder fields can share the column name, so a reminder is matched by the uuid
        // tag on its reminderContainer and the uuid inside each field's JSON. Only the matching
        // reminder is removed.
        if (TaskTemplateFields.reminder.name().equals(field.getTaskColumnName())) {
            String uuid = (String) ((ViewGroup) view.getParent().getParent())
                    .findViewById(R.id.reminderContainer).getTag();

            Iterator<TaskTemplateField> iterator = mTemplate.getFields().iterator();
            while (iterator.hasNext()) {
                TaskTemplateField templateField = iterator.next();
                if (TaskTemplateFields.reminder.name().equals(templateField.getTaskColumnName())) {
                    Reminder reminder = new Gson().fromJson(templateField.getValue(), Reminder.class);
                    if (reminder.getUuid().equals(uuid)) {
                        iterator.remove();
                    }
                }
            }
        } else {
            // The probe holds only the column name, so this removal depends on how
            // TaskTemplateField.equals treats such an object. Removing the type field resets the
            // icon to the plain Task icon, since the spinner had set it.
            mTemplate.getFields().remove(field);
            if (TaskTemplateFields.type.name().equals(field.getTaskColumnName())) {
                updateTemplateIcon(TaskType.Task);
            }
        }
        mFieldsContainer.removeView(viewContainer);
        updateNotLoadedFieldKeys();
    }

    /* Update the list, with the fields not yet added */
    private void updateNotLoadedFieldKeys() {
        // Rebuilds the list from all field resource keys, sorted by display name with accents
        // stripped and case lowered, so that, for example, "Énergie" sorts beside "energie".
        mNotLoadedFields.clear();
        for (String taskTemplateField : TaskTemplateFields.getResourceKeys()) {
            mNotLoadedFields.add(new KeyValuePair(taskTemplateField, ResourceHelper.getStringFromKey(
                    getActivity(), taskTemplateField)));

            Collections.sort(mNotLoadedFields, new Comparator<KeyValuePair>() {

                @Override
                public int compare(KeyValuePair lhs, KeyValuePair rhs) {
                    String value1 = StringUtils.stripAccents(lhs.getValue()).toLowerCase(
                            Locale.getDefault());
                    String value2 = StringUtils.stripAccents(rhs.getValue()).toLowerCase(
                            Locale.getDefault());
                    return value1.compareTo(value2);
                }
            });
        }
        // Present fields are removed by key through a probe with a null value. Reminders are
        // skipped, so they stay available any number of times.
        for (TaskTemplateField field : mTemplate.getFields()) {
            if (TaskTemplateFields.reminder.name().equals(field.getTaskColumnName()))
                continue;
            mNotLoadedFields.remove(new KeyValuePair(field.getTaskColumnName(), null));
        }

        // The add row is hidden once every field is present. Because reminders are always listed,
        // this happens only if the resource key list has no reminder key.
        if (mNotLoadedFields.isEmpty())
            ((View) mBtnAdd.getParent()).setVisibility(View.GONE);
        else
            ((View) mBtnAdd.getParent()).setVisibility(View.VISIBLE);
    }

    /**
     * Chooses the control for a field by its column name. Fields wrapped in createContainer get an
     * inheritance checkbox as child 0 and the control as child 1. Entity fields also record their
     * reference entity name here. The type spinner offers every TaskType except ChecklistItem, and
     * it has no container, so it cannot be inherited.
     */
    private View createFieldView(ViewGroup container, TaskTemplateField templateField, boolean setDefault) {
        ViewGroup view = null;
        String field = templateField.getTaskColumnName();
        if (TaskTemplateFields.type.name().equals(field)) {
            List<Enum<?>> entries = new ArrayList<Enum<?>>(Arrays.asList(TaskType.values()));
            entries.remove(TaskType.ChecklistItem);
            view = createSpinnerForEnum(R.id.type, templateField, entries, setDefault);

        } else if (TaskTemplateFields.starred.name().equals(field)) {
            view = createContainer(R.id.starred, templateField, true);
            view.addView(createSpinnerForEnum(R.id.starred, templateField,
                    new ArrayList<Enum<?>>(Arrays.asList(BooleanEnum.values())), setDefault));

        } else if (TaskTemplateFields.parent.name().equals(field)) {
            view = createSpinnerForParent(container, templateField);

        } else if (TaskTemplateFields.status.name().equals(field)) {
            templateField.setReferenceEntity("status");
            view = createContainer(R.id.status_picker, templateField, true);
            view.addView(createSpinnerForEntity(view, R.id.status_picker, templateField,
                    SodaProvider.getStatusUri(), R.string.msg_new_status, false, setDefault));

        } else if (TaskTemplateFields.assignee.name().equals(field)) {
            templateField.setReferenceEntity("assignee");
            view = createContainer(R.id.assignee_picker, templateField, true);
            view.addView(createSpinnerForEntity(view, R.id.assignee_picker, templateField,
                    SodaProvider.getAssigneeUri(), R.string.msg_new_assignee, true, setDefault));

        } else if (TaskTemplateFields.folder.name().equals(field)) {
            templateField.setReferenceEntity("folder");
            view = createContainer(R.id.folder_picker, templateField, true);
            // Whether the folder picker allows several choices comes from settings, falling back
            // to the default kept in string resources. Context, tag and goal use the same rule,
            // status is always single-choice, and assignee is always multi-choice.
            boolean multiChoice = mPrefs.getBoolean(getString(R.string.key_pref_task_cardinality_folder),
                    Boolean.valueOf(getString(R.string.pref_task_cardinality_folder_default)));

            view.addView(createSpinnerForEntity(view, R.id.folder_picker, templateField,
                    SodaProvider.getFolderUri(), R.string.msg_new_folder, multiChoice, setDefault));

        } else if (TaskTemplateFields.context.name().equals(field)) {
            templateField.setReferenceEntity("context");
            view = createContainer(R.id.context_picker, templateField, true);
            boolean multiChoice = mPrefs.getBoolean(getString(R.string.key_pref_task_cardinality_context),
                    Boolean.valueOf(getString(R.string.pref_task_cardinality_context_default)));

            view.addView(createSpinnerForEntity(view, R.id.context_picker, templateField,
                    SodaProvider.getContextUri(), R.string.msg_new_context, multiChoice, setDefault));

        } else if (TaskTemplateFields.tag.name().equals(field)) {
            templateField.setReferenceEntity("tag");
            view = createContainer(R.id.tag_picker, templateField, true);
            boolean multiChoice = mPrefs.getBoolean(getString(R.string.key_pref_task_cardinality_tag),
                    Boolean.valueOf(getString(R.string.pref_task_cardinality_tag_default)));

            view.addView(createSpinnerForEntity(view, R.id.tag_picker, templateField,
                    SodaProvider.getTagUri(), R.string.msg_new_tag, multiChoice, setDefault));

        } else if (TaskTemplateFields.goal.name().equals(field)) {
            templateField.setReferenceEntity("goal");
            view = createContainer(R.id.goal_picker, templateField, true);
            boolean multiChoice = mPrefs.getBoolean(getString(R.string.key_pref_task_cardinality_goal),
                    Boolean.valueOf(getString(R.string.pref_task_cardinality_goal_default)));

            view.addView(createSpinnerForEntity(view, R.id.goal_picker, templateField,
                    SodaProvider.getGoalUri(), R.string.msg_new_goal, multiChoice, setDefault));

        } else if (TaskTemplateFields.priority.name().equals(field)) {
            view = createContainer(R.id.priority, templateField, true);
            view.addView(createSpinnerForEnum(R.id.priority, templateField,
                    new ArrayList<Enum<?>>(Arrays.asList(Priority.values())), setDefault));

        } else if (TaskTemplateFields.urgency.name().equals(field)) {
            // The seek bar maximum comes from settings, with an integer resource as the default;
            // importance and energy follow the same rule.
            int maxUrgency = mPrefs.getInt(getString(R.string.key_pref_task_max_urgency), getResources()
                    .getInteger(R.integer.pref_task_max_urgency_default));
            view = createSeekBar(templateField, maxUrgency, setDefault);

        } else if (TaskTemplateFields.importance.name().equals(field)) {
            int maxImportance = mPrefs.getInt(getString(R.string.key_pref_task_max_importance), getResources()
                    .getInteger(R.integer.pref_task_max_importance_default));
            view = createSeekBar(templateField, maxImportance, setDefault);

        } else if (TaskTemplateFields.energy.name().equals(field)) {
            int maxEnergy = mPrefs.getInt(getString(R.string.key_pref_task_max_energy), getResources()
                    .getInteger(R.integer.pref_task_max_energy_default));
            view = createSeekBar(templateField, maxEnergy, setDefault);

        } else if (TaskTemplateFields.duration.name().equals(field)) {
            view = createSpinnerForDuration(null, templateField);

        } else if (TaskTemplateFields.retention_policy.name().equals(field)) {
            view = createSpinnerForRetentionPolicy(null, templateField);

        } else if (TaskTemplateFields.timezone.name().equals(field)) {
            view = createContainer(R.id.goal_picker, templateField, true);
            view.addView(createSpinnerForTimeZone(templateField, setDefault));

        } else if (TaskTemplateFields.start_date.name().equals(field)) {
            view = createDateTime(templateField, setDefault);

        } else if (TaskTemplateFields.due_date.name().equals(field)) {
            view = createDateTime(templateField, setDefault);

        } else if (TaskTemplateFields.repetition.name().equals(field)) {
            view = createSpinnerForRepetition(container, templateField);

        } else if (TaskTemplateFields.reminder.name().equals(field)) {
            view = createSpinnerForReminder(container, templateField);
        }
        return view;
    }

    /**
     * A new field takes the first entry's name as its value. Stored values are enum constant
     * names, and the saved value is shown by resolving it with Enum.valueOf on the first entry's
     * class and finding its index in entries. When the spinner reports its initial or any later
     * selection, the listener writes that entry's name back into the field. For the type field it
     * also swaps the template icon.
     */
    private Spinner createSpinnerForEnum(final int id, final TaskTemplateField templateField, 
            final List<Enum<?>> entries, boolean setDefault) {
        /* Create the spinner; new fields default to the first item */
        if (setDefault)
            templateField.setValue(entries.get(0).name());
        // The display strings are resolved from the enum entries in the same order, so a spinner
        // position indexes both lists alike.
        final List<String> valuesStr = ResourceHelper.getStringsFromKeys(getActivity(), entries);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, valuesStr);
        adapter.setDropDownViewResource(R.layout.simple_list_item_single_choice);

        Spinner spinner = new Spinner(getActivity());
        spinner.setId(id);
        spinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Enum<?> item = entries.get(position);

                if (TaskTemplateFields.type.name().equals(templateField.getTaskColumnName())) {
                    updateTemplateIcon((TaskType) item);
                }
                String value = item.name();

                templateField.setValue(value);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        if (templateField.getValue() != null) {
            Enum<?> enumValue = Enum.valueOf(entries.get(0).getClass(), templateField.getValue());
            spinner.setSelection(entries.indexOf(enumValue));
        }
        // An inherited field keeps its row but hides the control; createContainer's checkbox shows
        // it again.
        if (templateField.isInheritance())
            spinner.setVisibility(View.GONE);

        return spinner;
    }

    /**
     * The adapter lists TimeZone.getAvailableIDs(). The listener maps a position back by calling
     * getAvailableIDs() again, which relies on the same order each time. An empty value becomes
     * the device zone before the matching position is searched for and selected.
     */
    private Spinner createSpinnerForTimeZone(final TaskTemplateField templateField, boolean setDefault) {
        /* Create the spinner; new fields default to the device time zone */
        if (setDefault)
            templateField.setValue(TimeZone.getDefault().getID());
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, TimeZone.getAvailableIDs());
        adapter.setDropDownViewResource(R.layout.simple_list_item_single_choice);

        Spinner spinner = new Spinner(getActivity());
        spinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String[] timeZones = TimeZone.getAvailableIDs();
                templateField.setValue(timeZones[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        if (StringUtils.isEmpty(templateField.getValue())) {
            templateField.setValue(TimeZone.getDefault().getID());
        }
        int count = TimeZone.getAvailableIDs().length;
        for (int i = 0; i < count; i++) {
            String item = (String) adapter.getItem(i);
            if (item.equals(templateField.getValue())) {
                spinner.setSelection(i);
                break;
            }
        }

        if (templateField.isInheritance())
            spinner.setVisibility(View.GONE);

        return spinner;
    }

    /**
     * An empty value is stored as "0", so the field always holds a number. The label follows the
     * thumb while dragging, but the field is written only when the touch ends. For example,
     * dragging to 3 and letting go stores "3".
     */
    private ViewGroup createSeekBar(TaskTemplateField templateField, int max, boolean setDefault) {
        ViewGroup seekBar = (ViewGroup) mInflater.inflate(R.layout.task_template_seekbar, null, false);

        String value = StringUtils.emptyToDefault(templateField.getValue(), "0");
        templateField.setValue(value);

        final TextView textView = (TextView) seekBar.findViewById(R.id.value);
        textView.setText(value);

        final TaskTemplateField field = templateField;
        SeekBar progressBar = (SeekBar) seekBar.findViewById(R.id.progress);
        progressBar.setProgress(Integer.parseInt(value));
        progressBar.setMax(max);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                field.setValue(Integer.toString(seekBar.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textView.setText(Integer.toString(progress));
            }
        });

        return seekBar;
    }

    /**
     * The TextView acts as a spinner. Its id is replaced by the picker id, which is also the
     * request code, so onEntityItemSet can find both the field and this view from that one number.
     * The value is a JSON array of entity ids; a null value parses to null and shows as empty
     * text.
     */
    private LinearLayout createSpinnerForEntity(ViewGroup container, final int id,
            final TaskTemplateField templateField, final Uri uri, final int titleResId,
            final boolean multiChoiceMode, boolean setDefault) {
        LinearLayout layout = (LinearLayout) mInflater.inflate(R.layout.task_template_spinner_group,
                container, false);

        TextView mSpinnerEntityItem = (TextView) layout.findViewById(R.id.entityItemSpinner);
        mSpinnerEntityItem.setId(id);
        mSpinnerEntityItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The current ids are handed to the picker so it can preselect them; multi-choice
                // mode comes from the caller.
                DialogFragment dialogFragment = AddEntityItemPickerDialogFragment.newInstance(
                        multiChoiceMode ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE,
                        getString(titleResId), uri,
                        new Gson().fromJson(templateField.getValue(), long[].class));

                dialogFragment.setTargetFragment(TaskTemplateDetailFragment.this, id);
                dialogFragment.show(getFragmentManager(), AddEntityItemPickerDialogFragment.TAG);
            };
        });
        mSpinnerEntityItem.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Clearing the text and pressing an editor action clears the stored value; the
                // action is always reported as handled.
                if (StringUtils.isEmpty(v.getText()))
                    templateField.setValue(null);
                return true;
            }
        });

        long[] items = new Gson().fromJson(templateField.getValue(), long[].class);
        mSpinnerEntityItem.setText(entitiesToString(uri, items));

        if (templateField.isInheritance()) {
            layout.setVisibility(View.GONE);
        }
        return layout;
    }

    /**
     * The value is a duration in whole minutes as a string, and empty counts as 0. The click
     * handler reparses the current value rather than using the captured one, because onDurationSet
     * may have changed it since the row was built.
     */
    private LinearLayout createSpinnerForDuration(ViewGroup container, final TaskTemplateField templateField) {
        final int value = StringUtils.isNotEmpty(templateField.getValue()) ? Integer
                .valueOf(templateField.getValue()) : 0;
        final DurationBean duration = new DurationBean(value);

        LinearLayout layout = (LinearLayout) mInflater.inflate(R.layout.task_template_spinner_group,
                container, false);
        TextView mSpinnerDuration = (TextView) layout.findViewById(R.id.entityItemSpinner);
        mSpinnerDuration.setId(R.id.duration_picker);
        mSpinnerDuration.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DialogFragment dialogFragment = DurationDialogFragment.newInstance(null, new DurationBean(
                        StringUtils.isNotEmpty(templateField.getValue()) ? Integer.valueOf(templateField
                                .getValue()) : 0));
                dialogFragment.setTargetFragment(TaskTemplateDetailFragment.this, R.id.duration_picker);
                dialogFragment.show(getFragmentManager(), DurationDialogFragment.TAG);
            }
        });
        mSpinnerDuration.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (StringUtils.isEmpty(v.getText()))
                    templateField.setValue(null);
                return true;
            }
        });

        mSpinnerDuration.setText(DurationFormatter.format(getActivity(), duration, 2));
        return layout;
    }

    private LinearLayout createSpinnerForRetentionPolicy(ViewGroup container,
            final TaskTemplateField templateField) {
        // Empty means PreventFromPurge for both the label and the dialog's preselection, but that
        // default is not written into the field until a policy is picked.
        final int policy = StringUtils.isNotEmpty(templateField.getValue()) ? Integer.valueOf(templateField
                .getValue()) : RetentionPolicyEnum.PreventFromPurge.value();

        LinearLayout layout = (LinearLayout) mInflater.inflate(R.layout.task_template_spinner_group,
                container, false);
        TextView mSpinnerRetentionPolicy = (TextView) layout.findViewById(R.id.entityItemSpinner);
        mSpinnerRetentionPolicy.setId(R.id.retention_policy_picker);
        mSpinnerRetentionPolicy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RetentionPolicyPickerDialogFragment dialogFragment = RetentionPolicyPickerDialogFragment.newInstance(
                        getString(R.string.pref_retention_policy), StringUtils.isNotEmpty(templateField.getValue())
                                ? Integer.valueOf(templateField.getValue()) : RetentionPolicyEnum.PreventFromPurge.value());
                dialogFragment.setTargetFragment(TaskTemplateDetailFragment.this,
                        R.id.retention_policy_picker);
                dialogFragment.show(getFragmentManager(), RetentionPolicyPickerDialogFragment.TAG);
            }
        });
        mSpinnerRetentionPolicy.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (StringUtils.isEmpty(v.getText()))
                    templateField.setValue(null);
                return true;
            }
        });

        mSpinnerRetentionPolicy.setText(RetentionPolicyFormatter.format(getActivity(), policy));
        return layout;
    }

    /**
     * The value is a JSON Recurrence of an RRULE string and a repeat-from mode; empty is read as
     * ("", 0). The label is set only when a rule exists, and it is formatted through an
     * EventRecurrence parsed against the current time.
     */
    private LinearLayout createSpinnerForRepetition(ViewGroup container,
            final TaskTemplateField templateField) {
        final Recurrence value;
        if (StringUtils.isNotEmpty(templateField.getValue())) {
            value = new Gson().fromJson(templateField.getValue(), Recurrence.class);
        } else {
            value = new Recurrence("", 0);
        }

        LinearLayout layout = (LinearLayout) mInflater.inflate(R.layout.task_template_spinner_group,
                container, false);
        TextView mSpinnerRecurrence = (TextView) layout.findViewById(R.id.entityItemSpinner);
        mSpinnerRecurrence.setId(R.id.recurrence_picker);
        mSpinnerRecurrence.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RecurrencePickerDialog recurrencePickerDialog = new RecurrencePickerDialog();
                Recurrence current = StringUtils.isNotEmpty(templateField.getValue()) ? new Gson().fromJson(
                        templateField.getValue(), Recurrence.class) : new Recurrence("", 0);
                Bundle bundle = new Bundle();
                // The dialog gets the current time as its start, because a template has no real
                // date; the rule is passed only when it is non-empty.
                bundle.putLong("bundle_event_start_time", System.currentTimeMillis());
                bundle.putInt("bundle_repeat_from", current.getRepeatFrom());
                if (StringUtils.isNotEmpty(current.getRrule())) {
                    bundle.putString("bundle_event_rrule", current.getRrule());
                }
                recurrencePickerDialog.setArguments(bundle);
                recurrencePickerDialog.setTargetFragment(TaskTemplateDetailFragment.this,
                        R.id.recurrence_picker);
                recurrencePickerDialog.show(getFragmentManager(), TaskTemplateDetailFragment.TAG
                        + "-RecurrencePickerDialog");
            }
        });
        mSpinnerRecurrence.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (StringUtils.isEmpty(v.getText()))
                    templateField.setValue(null);
                return true;
            }
        });
        if (StringUtils.isNotEmpty(value.getRrule())) {
            EventRecurrence eventRecurrence = new EventRecurrence();
            eventRecurrence.setStartDate(new Time());
            eventRecurrence.setRepeatFrom(value.getRepeatFrom());
            eventRecurrence.parse(value.getRrule());
            mSpinnerRecurrence.setText(RecurrenceHelper.formatRecurrence(getActivity(), eventRecurrence));
        }

        if (templateField.isInheritance()) {
            layout.setVisibility(View.GONE);
        }
        return layout;
    }

    /**
     * A new reminder field gets a fresh Reminder that is serialized at once, so its uuid is fixed
     * from the start. The uuid becomes the reminderContainer tag, which removeField and
     * onReminderSet search by. The row's own delete button is hidden because the template row
     * already has one.
     */
    private LinearLayout createSpinnerForReminder(ViewGroup container, final TaskTemplateField templateField) {
        final Reminder reminder;
        if (StringUtils.isNotEmpty(templateField.getValue())) {
            reminder = new Gson().fromJson(templateField.getValue(), Reminder.class);
        } else {
            reminder = WeakEntityManager.newEntityInstance(Reminder.class, true);
            templateField.setValue(new Gson().toJson(reminder));
        }

        // Find the template's timezone field
        TaskTemplateField timezoneField = TaskTemplateManager.findField(mTemplate.getFields(),
                TaskTemplateFields.timezone.name());
        final String timezone = timezoneField != null ? timezoneField.getValue() : null;

        LinearLayout layout = (LinearLayout) mInflater.inflate(R.layout.merge_task_detail_reminder_row,
                container, false);
        layout.findViewById(R.id.btnDeleteReminder).setVisibility(View.GONE);

        ViewGroup entry = (ViewGroup) layout.findViewById(R.id.reminderContainer);
        entry.findViewById(R.id.reminderStatus).setVisibility(View.GONE);
        entry.setTag(reminder.getUuid());
        entry.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Reminder reminder = new Gson().fromJson(templateField.getValue(), Reminder.class);
                ReminderDialogFragment dialogFragment = ReminderDialogFragment.newInstance(
                        getResources().getString(R.string.reminder), reminder, timezone);
                // The request code is derived from the uuid's hash; onReminderSet matches
                // reminders by the uuid inside the returned reminder.
                dialogFragment.setTargetFragment(TaskTemplateDetailFragment.this, reminder.getUuid()
                        .hashCode());
                dialogFragment.show(getFragmentManager(), TaskTemplateDetailFragment.TAG + "-"
                        + ReminderDialogFragment.TAG);
            }
        });

        ViewGroup containerFlow = (ViewGroup) entry.findViewById(R.id.reminderFlow);
        TextView basedOn = (TextView) entry.findViewById(R.id.reminderBasedOn);
        ReminderFormatter.format(getActivity(), reminder, containerFlow, null, null, basedOn, timezone);
        return layout;
    }

    /**
     * The value is the parent task id as a string, with 0 when empty. A lookup that finds no task
     * shows empty text here, while onParentClick shows "n/a" in that case.
     */
    private LinearLayout createSpinnerForParent(ViewGroup container, final TaskTemplateField templateField) {
        final long parentId = StringUtils.isNotEmpty(templateField.getValue()) ? Long.valueOf(templateField
                .getValue()) : 0;

        LinearLayout layout = (LinearLayout) mInflater.inflate(R.layout.task_template_spinner_group,
                container, false);
        TextView mSpinnerParent = (TextView) layout.findViewById(R.id.entityItemSpinner);
        mSpinnerParent.setId(R.id.breadcrumb_btn);
        mSpinnerParent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ParentPickerDialogFragment dialogFragment = ParentPickerDialogFragment.newInstanceForTemplate(
                        getString(R.string.parent_picker), StringUtils.isNotEmpty(templateField.getValue())
                                ? Long.valueOf(templateField.getValue()) : 0);
                dialogFragment.setTargetFragment(TaskTemplateDetailFragment.this, R.id.breadcrumb_btn);
                dialogFragment.show(getFragmentManager(), TaskTemplateDetailFragment.TAG + "-"
                        + ParentPickerDialogFragment.TAG);
            }
        });
        mSpinnerParent.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (StringUtils.isEmpty(v.getText()))
                    templateField.setValue(null);
                return true;
            }
        });

        Task task = TaskManager.findById(getActivity(), "com.dg.soda", parentId, false, false);
        mSpinnerParent.setText((task != null) ? task.getTitle() : "");
        return layout;
    }

    /**
     * Stores the type's icon key on the template and redraws the icon, so the saved template
     * carries the icon of its default type.
     */
    private void updateTemplateIcon(TaskType type) {
        mTemplate.setIconResKey(type.getIconResKey());
        mIcon.setImageDrawable(UIUtils.resolveTaskTypeIconResKey(mIcon.getContext(), type.getIconResKey(), null));
    }

    /**
     * Looks up the titles of the given ids in one query ordered by title and joins them with ", ".
     * For example ids {3, 7} titled "Work" and "Home" give "Home, Work". Null or empty input gives
     * "", and so does a query that returns no cursor.
     */
    private String entitiesToString(Uri uri, long[] items) {
        String title = "";
        if (items != null) {
            StringBuilder builder = new StringBuilder();
            if (items.length > 0) {
                Cursor c = getActivity().getContentResolver().query(uri, new String[] {
                        TableColumn.WeakEntityColumns._id.name(), TableColumn.WeakEntityColumns.title.name()
                }, TableColumn.WeakEntityColumns._id.name() + " IN (" + Converter.selectionInArgs(items) + ")",
                        null, TableColumn.WeakEntityColumns.title.name());
                if (c != null) {
                    while (c.moveToNext()) {
                        if (builder.length() > 0)
                            builder.append(", ");

                        int ixDisplayName = c.getColumnIndexOrThrow(TableColumn.WeakEntityColumns.title.name());
                        builder.append(c.getString(ixDisplayName));
                    }
                    c.close();
                }
            }
            title = builder.toString();
        }
        return title;
    }

    /**
     * The entries and values arrays are parallel, so the stored DelayType name selects the
     * position in the values array. On selection the field's JSON is reparsed, its type replaced
     * and written back. The time label is redrawn in the date layout, which is the spinner's
     * parent's parent.
     */
    private void initSpinnerForDelayTime(Spinner spin, final TaskTemplateField templateField,
            TimeDelay timeDelay) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.time_delay_entries));
        adapter.setDropDownViewResource(R.layout.simple_list_item_single_choice);

        // Apply the adapter to the spinner
        spin.setAdapter(adapter);

        // Set spinner item
        List<String> delties = Arrays.asList(getResources().getStringArray(R.array.time_delay_values));
        spin.setSelection(delties.indexOf(timeDelay.getType().name()));

        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TimeDelay timeDelay = new Gson().fromJson(templateField.getValue(), TimeDelay.class);
                timeDelay.setType(TimeDelay.DelayType.valueOf(getResources().getStringArray(
                        R.array.time_delay_values)[position]));
                renderTime((View) parent.getParent(), timeDelay);
                templateField.setValue(new Gson().toJson(timeDelay));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Builds a vertical wrapper whose child 0 is the inheritance checkbox. The caller must add the
     * control as child 1, which the listener shows or hides. The timezone field inherits from the
     * device; the other fields inherit from the list.
     */
    private LinearLayout createContainer(final int id, final TaskTemplateField templateField,
            boolean useInheritance) {
        final LinearLayout container = new LinearLayout(getActivity());
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        container.setOrientation(LinearLayout.VERTICAL);

        if (useInheritance) {
            CheckBox inheritFromList = new CheckBox(getActivity());
            inheritFromList.setChecked(templateField.isInheritance());
            inheritFromList.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            if (templateField.getTaskColumnName().equals(TaskTemplateFields.timezone.name()))
                inheritFromList.setText(R.string.inherit_from_device);
            else
                inheritFromList.setText(R.string.inherit_from_list);

            inheritFromList.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Any change of the checkbox clears the stored value, so an inherited field
                    // saves no default.
                    templateField.setInheritance(isChecked);
                    templateField.setValue(null);
                    if (isChecked) {
                        container.getChildAt(1).setVisibility(View.GONE);
                    } else {
                        container.getChildAt(1).setVisibility(View.VISIBLE);

                        // On unchecking, the control is reset. Text is blanked, and a spinner is
                        // moved to position 1 and then to 0, because reselecting the current
                        // position does not notify the listener. The two moves make it write the
                        // first entry back into the cleared field. This needs at least two
                        // entries.
                        View view = container.findViewById(id);
                        if (view == null)
                            view = container.getChildAt(1);
                        if (view instanceof TextView)
                            ((TextView) view).setText("");
                        else if (view instanceof Spinner) {
                            Spinner sp = (Spinner) view;
                            sp.setSelection(1, true);
                            sp.setSelection(0, true);
                        }
                    }
                }
            });
            container.addView(inheritFromList);
        }
        return container;
    }

    /**
     * The value is a JSON TimeDelay of days, a delay type, and hours and minutes. A new field
     * starts at today plus 0 days at a given time of 12:00. The inheritance checkbox here only
     * sets the flag and leaves the value in place. The floating option is shown only for due
     * dates.
     */
    private ViewGroup createDateTime(final TaskTemplateField templateField, boolean setDefault) {
        TimeDelay value;
        if (setDefault) {
            value = new TimeDelay();
            value.setDays(0);
            value.setType(TimeDelay.DelayType.GivenTime);
            value.setHours(12);
            value.setMinutes(0);
            templateField.setValue(new Gson().toJson(value));
        } else {
            value = new Gson().fromJson(templateField.getValue(), TimeDelay.class);
        }

        final LinearLayout view = (LinearLayout) mInflater.inflate(R.layout.task_template_date, null, false);

        CheckBox inheritFromCalendar = (CheckBox) view.findViewById(R.id.inherit_from_calendar);
        inheritFromCalendar.setChecked(templateField.isInheritance());
        inheritFromCalendar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                templateField.setInheritance(isChecked);
            }
        });
        if (TaskTemplateFields.due_date.name().equals(templateField.getTaskColumnName())) {
            CheckBox floating = (CheckBox) view.findViewById(R.id.floating);
            floating.setVisibility(View.VISIBLE);
            floating.setChecked(templateField.isFloating());
            floating.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    templateField.setFloating(isChecked);
                }
            });
        }
        TextView lblToday = (TextView) view.findViewById(R.id.lbl_today);
        lblToday.setText(getActivity().getString(R.string.Today) + " + ");
        final EditText txtDays = (EditText) view.findViewById(R.id.days);
        txtDays.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty box counts as 0 days. Each edit reparses the stored JSON, so the change
                // merges with the type and time set elsewhere, and the plural day label is
                // refreshed.
                int days = TextUtils.isEmpty(s) ? 0 : Integer.valueOf(s.toString());
                TimeDelay value = new Gson().fromJson(templateField.getValue(), TimeDelay.class);
                value.setDays(days);
                templateField.setValue(new Gson().toJson(value));

                TextView lblDays = (TextView) view.findViewById(R.id.lbl_days);
                lblDays.setText(getResources().getQuantityString(R.plurals.days, value.getDays(),
                        value.getDays()) + ", ");
            }
        });
        // The watcher is attached before this setText, so setting the initial text also fills in
        // the day label.
        txtDays.setText(value.getDays().toString());
        txtDays.setSelectAllOnFocus(true);
        initSpinnerForDelayTime((Spinner) view.findViewById(R.id.timeDelayType), templateField, value);

        TextView timeView = (TextView) view.findViewById(R.id.time);
        timeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TimeDelay time = new Gson().fromJson(templateField.getValue(), TimeDelay.class);
                
                // The request id is the column's ordinal in TaskColumns, which onTimeSet turns
                // back into the column name to find the field and row.
                DateHelper.showTimePicker(TaskTemplateDetailFragment.this, time.getHours(),
                        time.getMinutes(),
                        TableColumn.TaskColumns.valueOf(templateField.getTaskColumnName()).ordinal(), TAG);
            }

        });

        renderTime(view, value);
        return view;
    }

    /**
     * Only a given-time delay shows a time. Hours and minutes are put on today's calendar and
     * formatted with the device pattern, so hours 12 and minutes 0 display as noon in that format.
     * Other delay types hide the label.
     */
    private void renderTime(View view, TimeDelay value) {
        TextView timeView = (TextView) view.findViewById(R.id.time);
        if (value.getType() == TimeDelay.DelayType.GivenTime) {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, value.getHours());
            c.set(Calendar.MINUTE, value.getMinutes());

            timeView.setVisibility(View.VISIBLE);
            timeView.setText(DateFormat.format(timePattern, c.getTimeInMillis()));
        } else {
            timeView.setVisibility(View.GONE);
        }
    }

    /**
     * Saves the template if it has been modified and refreshes the quick add widgets.
     */
    public void saveChanges() {
        // The title is trimmed before the comparison, so a change of surrounding spaces alone does
        // not count as a modification.
        prepareSave();
        // Modification is detected by comparing the Gson JSON of the working copy and the
        // baseline, which covers the field list and all field values.
        boolean isModified = !new Gson().toJson(mTemplate).equals(new Gson().toJson(mTemplateOld));
        if (isModified) {
            // Save data
            mTemplate.setModified(System.currentTimeMillis());
            // The template is saved before its fields, and the modification time is set only when
            // something changed.
            TaskTemplateDao.save(getActivity(), mTemplate, "com.dg.soda");
            TaskTemplateFieldDao.save(getActivity(), mTemplate, "com.dg.soda");

            // Update quick add home screen widget if exists
            ComponentName thisWidget = new ComponentName(getActivity(), QuickAddHomeWidgetProvider.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getActivity());
            int[] ids = appWidgetManager.getAppWidgetIds(thisWidget);
            if (ids != null && ids.length > 0) {
                QuickAddHomeWidgetProvider.updateAppWidgets(getActivity(), appWidgetManager, ids);
            }
        }
    }

    private void prepareSave() {
        // Trim the title
        mTemplate.setTitle(StringUtils.trim(mTemplate.getTitle()));
    }

    /**
     * Deletes the template.
     */
    public void deleteItem() {
        TaskTemplateManager.delete(getActivity(), mTemplate, "com.dg.soda");
    }

    @Override
    public void onTimeSet(int requestId, int hourOfDay, int minute) {
        // Turns the ordinal request id from createDateTime back into the column name. The row
        // tagged with that name and the field are updated together; only hours and minutes change
        // in the stored JSON.
        final String columnName = TableColumn.TaskColumns.values()[requestId].name();

        View view = mFieldsContainer.findViewWithTag(columnName);
        TaskTemplateField field = TaskTemplateManager.findField(mTemplate.getFields(), columnName);
        TimeDelay item = new Gson().fromJson(field.getValue(), TimeDelay.class);
        item.setHours(hourOfDay);
        item.setMinutes(minute);
        field.setValue(new Gson().toJson(item));
        renderTime(view, item);
    }

    @Override
    public void onDialogTimeSet(int requestId, int hourOfDay, int minute) {
        // Both time picker variants forward here; the radial picker carries the request id as its
        // target request code.
        onTimeSet(requestId, hourOfDay, minute);
    }

    @Override
    public void onTimeSet(RadialTimePickerDialog dialog, int hourOfDay, int minute) {
        onTimeSet(dialog.getTargetRequestCode(), hourOfDay, minute);
    }

    @Override
    public void onEntityItemSet(int requestId, long[] selectedItems) {
        // The request id is the picker id set in createSpinnerForEntity. It picks the entity URI
        // for relabelling and the field to update, and the same id finds the TextView. The ids are
        // stored as a JSON array.
        TaskTemplateField field = null;
        Uri uri = null;
        switch (requestId) {
        case R.id.status_picker:
            uri = SodaProvider.getStatusUri();
            field = TaskTemplateManager.findField(mTemplate.getFields(), TaskTemplateFields.status.name());
            break;
        case R.id.assignee_picker:
            uri = SodaProvider.getAssigneeUri();
            field = TaskTemplateManager.findField(mTemplate.getFields(), TaskTemplateFields.assignee.name());
            break;
        case R.id.folder_picker:
            uri = SodaProvider.getFolderUri();
            field = TaskTemplateManager.findField(mTemplate.getFields(), TaskTemplateFields.folder.name());
            break;
        case R.id.context_picker:
            uri = SodaProvider.getContextUri();
            field = TaskTemplateManager.findField(mTemplate.getFields(), TaskTemplateFields.context.name());
            break;
        case R.id.tag_picker:
            uri = SodaProvider.getTagUri();
            field = TaskTemplateManager.findField(mTemplate.getFields(), TaskTemplateFields.tag.name());
            break;
        case R.id.goal_picker:
            uri = SodaProvider.getGoalUri();
            field = TaskTemplateManager.findField(mTemplate.getFields(), TaskTemplateFields.goal.name());
            break;
        }
        field.setValue(new Gson().toJson(selectedItems));
        ((TextView) getActivity().findViewById(requestId)).setText(entitiesToString(uri, selectedItems));
    }

    @Override
    public void onDurationSet(int requestId, DurationBean duration) {
        TaskTemplateField field = TaskTemplateManager.findField(mTemplate.getFields(),
                TaskTemplateFields.duration.name());
        // The duration is stored as whole minutes, the same form createSpinnerForDuration parses.
        field.setValue(Integer.toString(duration.toMinutes()));
        ((TextView) getActivity().findViewById(requestId)).setText(DurationFormatter.format(getActivity(),
                duration, 2));
    }

    @Override
    public void onRecurrenceSet(int requestId, String rrule, int repeatFrom) {
        TaskTemplateField field = TaskTemplateManager.findField(mTemplate.getFields(),
                TaskTemplateFields.repetition.name());

        // The recurrence is stored even when the rule is empty; an empty rule just clears the
        // label.
        field.setValue(new Gson().toJson(new Recurrence(rrule, repeatFrom)));
        if (StringUtils.isNotEmpty(rrule)) {
            EventRecurrence eventRecurrence = new EventRecurrence();
            eventRecurrence.setStartDate(new Time());
            eventRecurrence.setRepeatFrom(repeatFrom);
            eventRecurrence.parse(rrule);
            ((TextView) getActivity().findViewById(requestId)).setText(RecurrenceHelper
                    .formatRecurrence(getActivity(), eventRecurrence));

        } else {
            ((TextView) getActivity().findViewById(requestId)).setText(null);
        }
    }

    @Override
    public void onReminderSet(int tag, Reminder reminder) {
        // Every reminder field whose stored uuid matches the returned reminder is overwritten;
        // other reminders stay as they are.
        for (TaskTemplateField field : mTemplate.getFields()) {
            if (TaskTemplateFields.reminder.name().equals(field.getTaskColumnName())) {
                Reminder old = new Gson().fromJson(field.getValue(), Reminder.class);
                if (old.getUuid().equals(reminder.getUuid())) {
                    field.setValue(new Gson().toJson(reminder));
                }
            }
        }
        // Find the template's timezone field
        TaskTemplateField timezoneField = TaskTemplateManager.findField(mTemplate.getFields(),
                TaskTemplateFields.timezone.name());
        final String timezone = timezoneField != null ? timezoneField.getValue() : null;

        // The row is found by the uuid tag set in createSpinnerForReminder and redrawn with the
        // template's current timezone.
        ViewGroup entry = (ViewGroup) mFieldsContainer.findViewWithTag(reminder.getUuid());
        ViewGroup containerFlow = (ViewGroup) entry.findViewById(R.id.reminderFlow);
        TextView basedOn = (TextView) entry.findViewById(R.id.reminderBasedOn);

        ReminderFormatter.format(getActivity(), reminder, containerFlow, null, null, basedOn, timezone);
    }

    @Override
    public void onRetentionPolicySet(int requestId, int policy) {
        TaskTemplateField field = TaskTemplateManager.findField(mTemplate.getFields(),
                TaskTemplateFields.retention_policy.name());
        // The policy is stored as its integer value, matching what createSpinnerForRetentionPolicy
        // parses.
        field.setValue(Integer.toString(policy));
        ((TextView) getActivity().findViewById(requestId)).setText(RetentionPolicyFormatter.format(
                getActivity(), policy));
    }

    @Override
    public void onParentClick(int requestId, long parentId) {
        TaskTemplateField field = TaskTemplateManager.findField(mTemplate.getFields(),
                TaskTemplateFields.parent.name());
        // The parent id is stored as a string. A task that cannot be found is shown as "n/a".
        field.setValue(Long.toString(parentId));
        Task task = TaskManager.findById(getActivity(), "com.dg.soda", parentId, false, false);
        String title = task != null ? task.getTitle() : "n/a";
        ((TextView) getActivity().findViewById(requestId)).setText(title);
    }

    @Override
    public void onNewParentClick(TaskType creationType) {
        // No automatic creation from template
    }

    @Override
    public void dialogCancelled(int requestId) {
        // No action
    }

    @Override
    public void onDurationDialogCancelled() {
        // No action
    }
}
