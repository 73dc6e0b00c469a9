/*
 * Drives the task editor through Robolectric against a fresh database and checks what ends up in
 * the provider's tables. Each test seeds rows through the data managers or DAOs, opens the editor
 * with an intent carrying an item id, a template id or nothing, and then acts through views,
 * dialog fragments found by tag, or fragment callbacks called directly. It then presses Done,
 * idles the main looper, and queries rows by selection strings against content URIs built from the
 * authority. The tests cover creating from a template, the no-change guard, shortcuts, field
 * edits, date and concurrency guards, repetition, reminders, parents, deletion, and applying or
 * saving templates. The helpers at the end hold the shared queries, seeding code and the tree
 * searches that reach views inside dialogs.
 */
package com.dg.android.soda.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import com.doomonafireball.betterpickers.radialtimepicker.RadialTimePickerDialog;
import com.dg.android.soda.ui.fragment.dialog.AddEntityItemPickerDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.ParentPickerDialogFragment;
import com.dg.android.soda.ui.helper.RecurrenceHelper;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.model.enums.DateModifier;
import com.dg.soda.model.enums.Priority;
import com.dg.soda.model.enums.ReminderEnum;
import java.util.Calendar;
import java.util.TimeZone;
import static org.junit.Assert.assertNull;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.dg.android.soda.R;
import com.dg.android.soda.geofancing.GeofencingActivity;
import com.dg.android.soda.provider.SodaProvider;
import com.dg.android.soda.ui.fragment.TaskDetailFragment;
import com.dg.android.soda.ui.fragment.dialog.ReminderDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.ResolveConflictsApplyingTemplateDialogFragment;
import com.dg.soda.commons.constant.GlobalEnum;
import com.dg.soda.data.accessor.dao.BoardDao;
import com.dg.soda.data.accessor.dao.TaskTemplateDao;
import com.dg.soda.data.accessor.dao.TaskTemplateFieldDao;
import com.dg.soda.data.accessor.manager.BoardManager;
import com.dg.soda.data.accessor.manager.TaskManager;
import com.dg.soda.data.accessor.manager.TaskTemplateManager;
import com.dg.soda.data.accessor.manager.WeakEntityManager;
import com.dg.soda.data.accessor.provider.FreshDatabase;
import com.dg.soda.entity.board.BoardListCriteria;
import com.dg.soda.entity.task.Reminder;
import com.dg.soda.entity.task.Task;
import com.dg.soda.entity.template.TaskTemplate;
import com.dg.soda.entity.template.TaskTemplateField;
import com.dg.soda.model.enums.ReminderTypeEnum;
import com.dg.soda.model.enums.TaskType;
import com.dg.soda.model.enums.ui.TaskTemplateFields;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The task editor (TaskDetailActivity hosting TaskDetailFragment): creating and editing a task, its
 * repetition and reminders, its parent, deleting it, templates and a launcher shortcut.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskEditorJobsTest {
    /**
     * Passed to the managers and DAOs, and the prefix of every content URI the query helpers
     * build.
     */
    private static final String AUTHORITY = "com.dg.soda";
    /**
     * The editor's dialog fragments carry tags made of this prefix, a dash and the dialog's own
     * tag, as the dialog() calls below show.
     */
    private static final String TAG = "TaskDetailFragment";

    @Rule
    public final FreshDatabase freshDatabase = new FreshDatabase();

    private final Context context = RuntimeEnvironment.getApplication();

    /** A new task from a template, under a parent, with the shared subject as title. */
    @Test
    public void newTaskFromTemplateIsSavedWithItsLinksAndReminder() {
        long parentId = saveTask("Garden", TaskType.Project.value(), 0).getId();
        long folderId = newList("folder", "Home");
        // A folder field's value is a JSON array of list ids, and the reference entity names the
        // board those lists belong to.
        TaskTemplateField folder = field(TaskTemplateFields.folder, new Gson().toJson(new long[] {folderId}));
        folder.setReferenceEntity("folder");
        // The reminder field's value is the whole Reminder as JSON; its amount of 15 is checked
        // later on the new task's reminder row.
        Reminder reminder = WeakEntityManager.newEntityInstance(Reminder.class, true);
        reminder.setReminder(15);
        long templateId = template("Errand", folder, field(TaskTemplateFields.reminder, new Gson().toJson(reminder)));

        // The intent asks for a new task from the template, under the parent, with EXTRA_SUBJECT
        // shown as the title, as the first assertion checks.
        Intent intent = new Intent(context, TaskDetailActivity.class)
                .putExtra("template_id", templateId)
                .putExtra("parent_id", parentId)
                .putExtra(Intent.EXTRA_SUBJECT, "Call Bob");
        Activity activity = Robolectric.buildActivity(TaskDetailActivity.class, intent).setup().get();
        assertEquals("Call Bob", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        shadowOf(activity).clickMenuItem(R.id.action_done);
        idle();

        // value() requires exactly one row, so this also proves only one task got that title.
        long id = value("task", "_id", "title = 'Call Bob'");
        assertEquals(parentId, value("task", "parent_id", "_id = " + id));
        assertEquals(folderId, value("task_folder", "weak_entity_id", "strong_entity_id = " + id));
        assertEquals(15, value("reminder", "reminder", "task_id = " + id));
        assertTrue(activity.isFinishing());
    }

    /** Guard: Done on an untouched task writes nothing. */
    @Test
    public void untouchedTaskIsNotSaved() {
        Task task = saveTask("Read", TaskType.Task.value(), 0);
        // The stamp is read before opening, so an equal value after Done means the row was not
        // rewritten.
        long modified = value("task", "modified", "_id = " + task.getId());
        Activity activity = editor(task.getId());
        shadowOf(activity).clickMenuItem(R.id.action_done);
        idle();
        assertEquals(modified, value("task", "modified", "_id = " + task.getId()));

        // An editor opened with no item id starts a blank task; Done on it must not add a row.
        int before = count("task", null);
        activity = Robolectric.buildActivity(TaskDetailActivity.class,
                new Intent(context, TaskDetailActivity.class)).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_done);
        idle();
        assertEquals(before, count("task", null));
    }

    /** The editor pins a shortcut whose intent opens the same task. */
    @Test
    public void shortcutOpensTheTask() {
        Task task = saveTask("Pay rent", TaskType.Task.value(), 0);
        Activity activity = editor(task.getId());
        shadowOf(activity).clickMenuItem(R.id.action_create_shortcut);
        idle();

        // Exactly one pinned shortcut is expected, labelled with the task's title.
        List<ShortcutInfo> pinned = context.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("Pay rent", pinned.get(0).getShortLabel().toString());
        Intent shortcut = pinned.get(0).getIntent();
        // The shortcut's own intent must open the editor on the same task.
        Activity opened = Robolectric.buildActivity(TaskDetailActivity.class, shortcut).setup().get();
        assertEquals("Pay rent", ((TextView) opened.findViewById(R.id.title)).getText().toString());

        // With pin support switched off, the next request shows the not-supported toast instead.
        shadowOf(context.getSystemService(ShortcutManager.class)).setIsRequestPinShortcutSupported(false);
        shadowOf(opened).clickMenuItem(R.id.action_create_shortcut);
        assertEquals(context.getString(R.string.msg_shortcut_not_supported), ShadowToast.getTextOfLatestToast());
    }

    /** Fields typed, ticked and picked in the editor reach the task row. */
    @Test
    public void editedFieldsAreSaved() {
        // The calendar date picker, the radial time picker and the extra start-date row are chosen
        // by preference before the editor opens, and the dialog tags and views used below match
        // these choices.
        PrefsHelper.getSettings(context).edit()
                .putString(context.getString(R.string.key_pref_date_picker), "date_picker_calendar")
                .putString(context.getString(R.string.key_pref_time_picker), "time_picker_radial")
                .putBoolean(context.getString(R.string.key_pref_task_show_more_start_date), true).commit();
        Task task = saveTask("Call Bob", TaskType.Task.value(), 0);
        // The status id is looked up by the uuid of one of the default statuses.
        long statusId = value("status", "_id", "uuid = 'init-Status-Waiting'");
        Activity activity = editor(task.getId());
        ((EditText) activity.findViewById(R.id.note)).setText("see www.example.com");
        activity.findViewById(R.id.starred).performClick();
        activity.findViewById(R.id.priorityHigh).performClick();

        activity.findViewById(R.id.due_date).performClick();
        DialogFragment date = dialog(activity, TAG + "-BETTERPICKERS_CALENDAR_DATE_PICKER_DIALOG_TAG");
        // DatePicker months are zero-based, so 2 is the third month; the day 5 is checked later in
        // the task's time zone.
        find(date.getDialog().getWindow().getDecorView(), DatePicker.class).updateDate(2030, 2, 5);
        ((AlertDialog) date.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        activity.findViewById(R.id.due_time).performClick();
        RadialTimePickerDialog time = dialog(activity, TAG + "-BETTERPICKERS_RADIAL_TIME_PICKER_DIALOG_TAG");
        // The time is passed straight to the fragment's onTimeSet; the dialog is looked up only to
        // be passed along.
        fragment(activity).onTimeSet(time, 14, 30);
        activity.findViewById(R.id.btnQuickScheduleStartDate).performClick();
        // The quick menu's tomorrow item gives a start date after now, which the start_date check
        // below needs.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.string.tomorrow, 0);
        // This long click is followed by the expectation that start_date_mod is saved as Floating.
        activity.findViewById(R.id.start_date).performLongClick();

        activity.findViewById(R.id.timezone).performClick();
        // The time zone picker's tag carries no editor prefix; the text typed into its first
        // EditText leaves row 0 as the zone checked later.
        DialogFragment zones = dialog(activity, "BETTERPICKERS_TIME_ZONE_PICKER_DIALOG_TAG");
        View zoneRoot = zones.getDialog().getWindow().getDecorView();
        find(zoneRoot, EditText.class).setText("Tokyo");
        ListView zoneList = find(zoneRoot, ListView.class);
        zoneList.performItemClick(null, 0, 0);

        activity.findViewById(R.id.retentionPolicy).performClick();
        DialogFragment retention = dialog(activity, TAG + "-RetentionPolicyPickerDialogFragment");
        // Ticking the prevent-auto-purge box and confirming is expected to save retention_policy
        // as 0.
        retention.getDialog().findViewById(R.id.prevent_auto_purge).performClick();
        ((AlertDialog) retention.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The status field is opened, then the choice is handed to the fragment through its
        // listener interface together with the status picker id.
        activity.findViewById(R.id.status).performClick();
        ((AddEntityItemPickerDialogFragment.OnEntityItemSetListener) fragment(activity))
                .onEntityItemSet(R.id.status_picker, new long[] {statusId});
        idle();
        assertEquals("see www.example.com", ((TextView) activity.findViewById(R.id.note)).getText().toString());
        assertFalse(((TextView) activity.findViewById(R.id.status)).getText().toString().isEmpty());

        // Only at Done does the edited state reach the task row; every check below reads it back
        // from the provider.
        shadowOf(activity).clickMenuItem(R.id.action_done);
        idle();
        String where = "_id = " + task.getId();
        assertEquals(1, value("task", "starred", where));
        assertEquals(Priority.High.value(), value("task", "priority", where));
        assertEquals(statusId, value("task", "status", where));
        assertEquals(0, value("task", "retention_policy", where));
        assertEquals(1, value("task", "due_time_set", where));
        assertEquals(DateModifier.Floating.value(), value("task", "start_date_mod", where));
        assertTrue(value("task", "start_date", where) > System.currentTimeMillis());
        Task saved = TaskManager.findById(context, AUTHORITY, task.getId(), true, false);
        assertEquals("see www.example.com", saved.getNote());
        assertEquals("Asia/Tokyo", saved.getTimeZone());
        // The due date is read in the task's own zone, so day 5 at 14:30 there is what the picker
        // and onTimeSet set.
        Calendar due = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        due.setTimeInMillis(saved.getDueDate());
        assertEquals(5, due.get(Calendar.DAY_OF_MONTH));
        assertEquals(14, due.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, due.get(Calendar.MINUTE));
    }

    /** Guards: start after due is flagged; a change made elsewhere meanwhile hides Done until refreshed. */
    @Test
    public void inconsistentDatesAndConcurrentChangeAreFlagged() {
        Task task = saveTask("Report", TaskType.Task.value(), 0);
        Activity activity = editor(task.getId());
        // Setting the two date fields in this order triggers the inconsistent-dates toast checked
        // next.
        fragment(activity).onDateSet(8, 2030, 2, 5);
        fragment(activity).onDateSet(6, 2030, 2, 9);
        assertEquals(context.getString(R.string.msg_inconsistent_dates), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.title)).setText("Report v2");
        // The task is saved elsewhere while the editor holds an unsaved title change; the editor
        // must then show a confirm dialog and hide Done.
        Task elsewhere = TaskManager.findById(context, AUTHORITY, task.getId(), true, false);
        elsewhere.setNote("changed on the widget");
        TaskManager.save(context, AUTHORITY, elsewhere,
                TaskManager.findById(context, AUTHORITY, task.getId(), true, false), false, false, null);
        DialogFragment concurrent = dialog(activity, "TAG_CONFIRM_DIALOG");
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.action_done).isVisible());
        ((AlertDialog) concurrent.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After confirming, the note written elsewhere shows in the editor and Done is visible
        // again.
        idle();
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_done).isVisible());
        assertEquals("changed on the widget", ((TextView) activity.findViewById(R.id.note)).getText().toString());
    }

    /** A weekly repetition from the picker, then business days from the quick menu. */
    @Test
    public void repetitionIsSavedAndWorded() {
        // Auto due time is switched on before the editor opens, and the saved task is later
        // expected to have its due time set.
        PrefsHelper.getSettings(context).edit()
                .putBoolean(context.getString(R.string.key_pref_task_auto_due_time), true)
                .putBoolean(context.getString(R.string.key_pref_task_show_more_repetition), true).commit();
        Task task = saveTask("Water plants", TaskType.Task.value(), 0);
        Activity activity = editor(task.getId());
        activity.findViewById(R.id.repetition).performClick();
        DialogFragment picker = dialog(activity, TAG + "-RecurrencePickerDialog");
        // find() returns the first Spinner in the dialog's view tree; position 2 there must give a
        // rule starting FREQ=WEEKLY, as checked after saving.
        find(picker.getDialog().getWindow().getDecorView(), Spinner.class).setSelection(2);
        idle();
        ((AlertDialog) picker.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        TextView repetition = activity.findViewById(R.id.repetition);
        assertFalse(repetition.getText().toString().isEmpty());
        shadowOf(activity).clickMenuItem(R.id.action_done);
        idle();
        Task saved = TaskManager.findById(context, AUTHORITY, task.getId(), true, false);
        // The message of assertTrue is the pattern itself, so a failure shows what was saved.
        assertTrue(saved.getRepeatPattern(), saved.getRepeatPattern().startsWith("FREQ=WEEKLY;"));
        assertTrue(saved.isDueTimeSet());

        // A fresh editor on the saved task is used for the quick-menu step.
        activity = editor(task.getId());
        activity.findViewById(R.id.btnQuickRepetition).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        menu.getMenu().performIdentifierAction(R.string.BusinessDay, 0);
        idle();
        String worded = ((TextView) activity.findViewById(R.id.repetition)).getText().toString();
        shadowOf(activity).clickMenuItem(R.id.action_done);
        idle();
        saved = TaskManager.findById(context, AUTHORITY, task.getId(), true, false);
        // Business days must save as a weekly rule on Monday to Friday, and the text shown before
        // Done must equal RecurrenceHelper's wording of the saved task.
        assertEquals("FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR", saved.getRepeatPattern());
        assertEquals(RecurrenceHelper.formatRecurrence(context, saved).toString(), worded);
    }

    /** A predefined and a geofence reminder with overrides are added, an old one deleted. */
    @Test
    public void remindersAreAddedAndDeleted() {
        // Location permission is granted before the geofence reminder is set up in the dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Task task = newTask("Buy milk");
        // Due three days ahead, 3 × 86,400,000 ms, with the time set, so the predefined reminder's
        // alarm can be checked as due time minus 10 minutes.
        task.setDueDate(System.currentTimeMillis() + 3 * 86400000L);
        task.setDueTimeSet(true);
        Reminder old = WeakEntityManager.newEntityInstance(Reminder.class, true);
        old.setType(ReminderTypeEnum.CustomReminder.value());
        old.setReminder(60);
        task.getReminderList().add(old);
        // Saving against an empty Task as the old state stores the task with its one custom
        // reminder.
        TaskManager.save(context, AUTHORITY, task, new Task(), false, false, null);
        Activity activity = editor(task.getId());

        activity.findViewById(R.id.btnAddReminder).performClick();
        ReminderDialogFragment add = dialog(activity, TAG + "-ReminderDialogFragment");
        View view = add.getView();
        // positions: the four custom types, then the predefined offsets
        ((Spinner) view.findViewById(R.id.reminderType)).setSelection(
                ReminderTypeEnum.values().length - 1 + ReminderEnum.valueOf(10).ordinal());
        idle();
        // Done in the dialog adds the predefined 10-minute reminder as a new row in the editor.
        view.findViewById(R.id.done).performClick();
        idle();

        activity.findViewById(R.id.btnAddReminder).performClick();
        ReminderDialogFragment geofence = dialog(activity, TAG + "-ReminderDialogFragment");
        view = geofence.getView();
        ((Spinner) view.findViewById(R.id.reminderType)).setSelection(ReminderTypeEnum.Geofence.ordinal());
        idle();
        // The map button starts GeofencingActivity for a result; the place is then handed to the
        // dialog by calling onActivityResult directly.
        view.findViewById(R.id.btnMap).performClick();
        Intent map = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(GeofencingActivity.class.getName(), map.getComponent().getClassName());
        geofence.onActivityResult(2, Activity.RESULT_OK, new Intent()
                .putExtra(GeofencingActivity.EXTRA_LAT_LNG, new LatLng(45.46, 9.19))
                .putExtra(GeofencingActivity.EXTRA_RADIUS, 150)
                .putExtra(GeofencingActivity.EXTRA_ADDRESS, "Piazza del Duomo")
                .putExtra(GeofencingActivity.EXTRA_NAME, "Duomo"));
        ((Switch) view.findViewById(R.id.switch_led)).setChecked(true);
        ((CompoundButton) view.findViewById(R.id.led)).setChecked(true);
        // The LED row opens a color picker dialog; its hex field and OK button are found by
        // searching the dialog's views.
        view.findViewById(R.id.container_led_spinner).performClick();
        ColorPickerDialog colors = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        find(colors.getWindow().getDecorView(), EditText.class).setText("FF0000");
        findButton(colors.getWindow().getDecorView(), context.getString(android.R.string.ok)).performClick();
        view.findViewById(R.id.done).performClick();
        idle();

        ViewGroup rows = activity.findViewById(R.id.reminder_rows_container);
        // Three rows: the old custom reminder plus the two just added; the old one is found by its
        // uuid tag and deleted.
        assertEquals(3, rows.getChildCount());
        rows.findViewWithTag(old.getUuid()).findViewById(R.id.btnDeleteReminder).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_done);
        idle();

        // Only rows with deleted = 0 are counted, so the removed reminder does not add to the two.
        String where = "task_id = " + task.getId() + " AND deleted = 0";
        assertEquals(2, count("reminder", where));
        String predefined = where + " AND type = " + ReminderTypeEnum.Predefined.value();
        assertEquals(10, value("reminder", "reminder", predefined));
        Task saved = TaskManager.findById(context, AUTHORITY, task.getId(), true, false);
        // the dialog's default (reminders based on the due date) makes the reminder ring before the due time
        assertEquals(0, value("reminder", "based_on", predefined));
        // With based_on 0 the alarm is the due time less 10 × 60,000 ms.
        assertEquals(saved.getDueDate() - 10 * 60000L, value("reminder", "alarm", predefined));
        // Only the geofence reminder carries a place and an LED colour, so the checks are limited
        // to it; the colour is stored with a leading #.
        for (Reminder reminder : saved.getReminderList()) {
            if (reminder.getType() == ReminderTypeEnum.Geofence.value()) {
                assertEquals("Duomo", reminder.getPlace().getName());
                assertEquals(150, (int) reminder.getPlace().getRadius());
                assertEquals("#FF0000", reminder.getPreference().getLedColor());
            }
        }
        assertTrue(saved.hasActiveLocations());
    }

    /** A task moved under an existing project, then under a project made in a second editor. */
    @Test
    public void taskMovesUnderOldAndNewParent() {
        Task project = saveTask("House", TaskType.Project.value(), 0);
        Task task = saveTask("Paint", TaskType.Task.value(), 0);
        Activity activity = editor(task.getId());
        // The breadcrumb button opens the parent picker; after idling, row 0 is clicked with the
        // project's id passed as the row id.
        activity.findViewById(R.id.breadcrumb_btn).performClick();
        DialogFragment picker = dialog(activity, TAG + "-" + ParentPickerDialogFragment.TAG);
        ListView candidates = picker.getView().findViewById(android.R.id.list);
        idle();
        candidates.performItemClick(null, 0, project.getId());
        assertTrue(((TextView) activity.findViewById(R.id.breadcrumb)).getText().toString().contains("House"));

        activity.findViewById(R.id.breadcrumb_btn).performClick();
        picker = dialog(activity, TAG + "-" + ParentPickerDialogFragment.TAG);
        // New parent starts a second editor; the task saved there must be a project, and the first
        // editor then saves it as the parent.
        picker.getView().findViewById(R.id.new_parent).performClick();
        Intent second = shadowOf(activity).getNextStartedActivity();
        Activity parentEditor = Robolectric.buildActivity(TaskDetailActivity.class, second).setup().get();
        ((EditText) parentEditor.findViewById(R.id.title)).setText("Garage");
        shadowOf(parentEditor).clickMenuItem(R.id.action_done);
        idle();
        long garageId = value("task", "_id", "title = 'Garage'");
        assertEquals(TaskType.Project.value(), value("task", "type", "_id = " + garageId));

        shadowOf(activity).clickMenuItem(R.id.action_done);
        idle();
        assertEquals(garageId, value("task", "parent_id", "_id = " + task.getId()));
    }

    /** Delete asks first, naming the children, then removes the task and its children. */
    @Test
    public void deleteAsksAndRemovesTaskWithChildren() {
        Task project = saveTask("Trip", TaskType.Project.value(), 0);
        Task child = saveTask("Book flights", TaskType.Task.value(), project.getId());
        Activity activity = editor(project.getId());
        // Delete opens a confirm dialog worded for a task with children, and the child must still
        // be undeleted until it is confirmed.
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        DialogFragment confirm = dialog(activity, "TAG_CONFIRM_DIALOG");
        AlertDialog alert = (AlertDialog) confirm.getDialog();
        assertEquals(context.getString(R.string.msg_confirm_delete_this_with_children),
                shadowOf(alert).getMessage().toString());
        assertEquals(1, count("task", "_id = " + child.getId() + " AND deleted = 0"));
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Neither the project nor its child may keep deleted = 0 once the delete is confirmed.
        assertEquals(0, count("task", "_id IN (" + project.getId() + "," + child.getId() + ") AND deleted = 0"));
        assertTrue(activity.isFinishing());
    }

    /** A template is applied at once when nothing conflicts, and after asking when something does. */
    @Test
    public void templateIsAppliedAskingOnlyOnConflicts() {
        // The urgency value is stored as the text 3, the priority by its enum name.
        template("Urgent", field(TaskTemplateFields.urgency, "3"));
        template("Low", field(TaskTemplateFields.priority, Priority.Low.name()));
        Task task = saveTask("Plan", TaskType.Task.value(), 0);
        Activity activity = editor(task.getId());

        // Nothing in the task conflicts with the urgency template, so no resolve dialog appears
        // and urgency shows 3 at once.
        pickTemplate(activity, "Urgent");
        assertNull(activity.getFragmentManager().findFragmentByTag(ResolveConflictsApplyingTemplateDialogFragment.TAG));
        assertEquals("3", ((TextView) activity.findViewById(R.id.urgencyValue)).getText().toString());

        // Setting high priority by hand makes the low-priority template conflict; the positive
        // button of the resolve dialog must leave Low checked.
        activity.findViewById(R.id.priorityHigh).performClick();
        pickTemplate(activity, "Low");
        DialogFragment resolve = dialog(activity, ResolveConflictsApplyingTemplateDialogFragment.TAG);
        ((AlertDialog) resolve.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(((RadioButton) activity.findViewById(R.id.priorityLow)).isChecked());
        shadowOf(activity).clickMenuItem(R.id.action_done);
        idle();
        // Both templates' values reach the saved row.
        assertEquals(3, value("task", "urgency", "_id = " + task.getId()));
        assertEquals(Priority.Low.value(), value("task", "priority", "_id = " + task.getId()));
    }

    /** Fault: a template whose priority and status are inherit-only is applied without error. */
    @Test
    public void inheritOnlyPriorityAndStatusLeaveTheTaskAlone() {
        // Both fields have a null value and only inheritance set; the status field also names its
        // reference entity.
        TaskTemplateField priority = field(TaskTemplateFields.priority, null);
        priority.setInheritance(true);
        TaskTemplateField status = field(TaskTemplateFields.status, null);
        status.setInheritance(true);
        status.setReferenceEntity("status");
        long templateId = template("Inherit", priority, status);
        Task task = saveTask("Plan", TaskType.Task.value(), 0);
        // The priority is set on the object only, and the assertions below read the object, not
        // the row.
        task.setPriority(Priority.High.value());

        // No conflict may be reported, and even with TEMPLATE_WINS the task must keep High
        // priority and status 0.
        assertFalse(TaskTemplateManager.haveConflicts(context, AUTHORITY, task, templateId));
        TaskTemplateManager.applyTemplate(context, AUTHORITY, task,
                GlobalEnum.TaskTemplateConflictRules.TEMPLATE_WINS, templateId);
        assertEquals(Priority.High.value(), task.getPriority());
        assertEquals(0, task.getStatus());
    }

    /** The ticked fields are saved under the given name; ticked fields without a name are refused. */
    @Test
    public void taskIsSavedAsTemplate() {
        Task task = newTask("Weekly report");
        task.setStarred(true);
        task.setPriority(Priority.High.value());
        TaskManager.save(context, AUTHORITY, task, new Task(), false, false, null);
        Activity activity = editor(task.getId());

        shadowOf(activity).clickMenuItem(R.id.action_save_as_template);
        // The save-as-template dialog is taken as the first dialog fragment in the manager.
        DialogFragment save = onlyDialog(activity);
        // Done with an empty name must show the name-mandatory toast and write no template row.
        save.getView().findViewById(R.id.done).performClick();
        idle();
        assertEquals(context.getString(R.string.msg_template_name_mandatory), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("template", "title = 'Report'"));

        ((EditText) save.getView().findViewById(R.id.title)).setText("Report");
        save.getView().findViewById(R.id.done).performClick();
        idle();
        long templateId = value("template", "_id", "title = 'Report'");
        // The priority field is stored by its enum name, and the ticked starred field gets its own
        // row.
        assertEquals(Priority.High.name(), text("template_field", "value",
                "template_id = " + templateId + " AND task_column_name = 'priority'"));
        assertEquals(1, count("template_field", "template_id = " + templateId + " AND task_column_name = 'starred'"));
    }

    /** Fault: a task made from a template saved from a task gets its own reminder row. */
    @Test
    public void templateFromTaskGivesNewTasksTheirOwnReminders() {
        Task source = newTask("Standup");
        Reminder reminder = WeakEntityManager.newEntityInstance(Reminder.class, true);
        reminder.setType(ReminderTypeEnum.CustomReminder.value());
        reminder.setReminder(30);
        source.getReminderList().add(reminder);
        TaskManager.save(context, AUTHORITY, source, new Task(), false, false, null);
        // The task is reloaded so the template is built from its stored reminder.
        Task loaded = TaskManager.findById(context, AUTHORITY, source.getId(), true, false);
        TaskTemplateManager.saveAsTemplate(context, AUTHORITY, loaded, "Meeting",
                Collections.singletonList(TaskTemplateFields.reminder));
        long templateId = value("template", "_id", "title = 'Meeting'");

        // The task_title extra gives the new task its title.
        Intent intent = new Intent(context, TaskDetailActivity.class)
                .putExtra("template_id", templateId).putExtra("task_title", "Retro");
        Activity activity = Robolectric.buildActivity(TaskDetailActivity.class, intent).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_done);
        idle();

        long retroId = value("task", "_id", "title = 'Retro'");
        // The source task must still have exactly one reminder row and the new task one of its own
        // with 30.
        assertEquals(1, count("reminder", "task_id = " + source.getId()));
        assertEquals(30, value("reminder", "reminder", "task_id = " + retroId));
    }

    // ---- helpers

    private Activity editor(long taskId) {
        // The item_id extra opens an existing task; idling lets the editor's pending work run
        // before the test acts.
        Intent intent = new Intent(context, TaskDetailActivity.class).putExtra("item_id", taskId);
        Activity activity = Robolectric.buildActivity(TaskDetailActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static TaskDetailFragment fragment(Activity activity) {
        // The editor fragment sits under the FRAG_DETAIL tag, so tests can call its callbacks
        // directly.
        return (TaskDetailFragment) activity.getFragmentManager().findFragmentByTag("FRAG_DETAIL");
    }

    private static <T extends Fragment> T dialog(Activity activity, String tag) {
        // Idles first so a dialog's pending show transaction has run; a missing fragment fails
        // with the tag as message, and a wrong type fails at the caller's assignment.
        idle();
        @SuppressWarnings("unchecked")
        T frag = (T) activity.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, frag);
        return frag;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pickTemplate(Activity activity, String title) {
        // Matches each adapter item's text as a substring, so the first template whose text
        // contains the title is clicked, with its position passed as the row id; no match fails
        // with the title.
        shadowOf(activity).clickMenuItem(R.id.action_apply_template);
        DialogFragment picker = dialog(activity, "TaskTemplatePickerDialogFragment");
        ListView list = find(picker.getDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().contains(title)) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(title);
    }

    private static DialogFragment onlyDialog(Activity activity) {
        idle();
        // Returns the first DialogFragment the manager lists, or fails when none is there.
        for (Fragment frag : activity.getFragmentManager().getFragments()) {
            if (frag instanceof DialogFragment) {
                return (DialogFragment) frag;
            }
        }
        throw new AssertionError("no dialog");
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first search that checks the root before its children and returns the first view
        // of the type, or null.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Button findButton(View root, String text) {
        // Same search as find(), matching a Button by its text without regard to case.
        if (root instanceof Button && text.equalsIgnoreCase(((Button) root).getText().toString())) {
            return (Button) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Task newTask(String title) {
        // Returns an unsaved task with only its title set.
        Task task = new Task();
        task.setTitle(title);
        return task;
    }

    private String text(String table, String column, String selection) {
        // Returns the column of the first matching row as text and fails when no row matches.
        Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.dg.soda/" + table),
                new String[] {column}, selection, null, null);
        try {
            assertTrue(table + " " + selection, cursor.moveToFirst());
            return cursor.getString(0);
        } finally {
            cursor.close();
        }
    }

    private Task saveTask(String title, int type, long parentId) {
        // Saving against an empty Task as the old state stores the task, and the id read from it
        // afterwards is the saved row's.
        Task task = new Task();
        task.setTitle(title);
        task.setType(type);
        task.setParentId(parentId);
        TaskManager.save(context, AUTHORITY, task, new Task(), false, false, null);
        return task;
    }

    private long newList(String referenceEntity, String title) {
        // Creates a list on the board whose reference entity is given and returns the id left on
        // it by the save.
        long boardId = BoardDao.getBoardId(context, SodaProvider.getBoardUri(), referenceEntity);
        BoardListCriteria list = BoardManager.newBoardListInstance(context, AUTHORITY, boardId);
        list.setTitle(title);
        BoardManager.save(context, AUTHORITY, list, new BoardListCriteria());
        return list.getId();
    }

    private static TaskTemplateField field(TaskTemplateFields name, String value) {
        // The field's column name is the enum constant's name, so it must match a task column such
        // as priority.
        TaskTemplateField field = new TaskTemplateField();
        field.setTaskColumnName(name.name());
        field.setValue(value);
        return field;
    }

    private long template(String title, TaskTemplateField... fields) {
        // The template is saved first, then its fields through the same template object, and its
        // id is read after both saves.
        TaskTemplate template = new TaskTemplate();
        template.setTitle(title);
        template.setFields(new ArrayList<>(Arrays.asList(fields)));
        TaskTemplateDao.save(context, template, AUTHORITY);
        TaskTemplateFieldDao.save(context, template, AUTHORITY);
        return template.getId();
    }

    /** The column of the one row of content://com.dg.soda/table that the selection picks. */
    private long value(String table, String column, String selection) {
        Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.dg.soda/" + table),
                new String[] {column}, selection, null, null);
        try {
            assertEquals(table + " " + selection, 1, cursor.getCount());
            cursor.moveToFirst();
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    private int count(String table, String selection) {
        // A null selection counts every row in the table.
        Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.dg.soda/" + table),
                null, selection, null, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }
}
