/*
 * Turns tasks into reusable templates and templates back into tasks, storing each chosen task
 * attribute as one template field row that holds a plain string or a JSON value. saveAsTemplate
 * stores dates as a day offset from today plus an optional time, so createTaskFromTemplate,
 * haveConflicts and applyTemplate all rebuild dates through resolveCalendar, relative to the
 * moment they run. createTaskFromTemplate builds a new task and fills fields marked as inherited
 * from a board list's query filters or from a parent task. haveConflicts reports whether a
 * template's stored values differ from values an existing task already has. applyTemplate then
 * writes them under a conflict rule: TEMPLATE_WINS replaces, MERGE replaces or unions lists, and
 * any other rule fills only values the task lacks, while template reminders are added under every
 * rule when no matching one exists.
 */
package com.dg.soda.data.accessor.manager;

import android.content.Context;
import android.text.format.Time;

import com.dg.soda.commons.constant.GlobalEnum.TaskTemplateConflictRules;
import com.dg.soda.commons.util.CollectionUtil;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.dao.BoardDao;
import com.dg.soda.data.accessor.dao.TaskTemplateDao;
import com.dg.soda.data.accessor.dao.TaskTemplateFieldDao;
import com.dg.soda.data.accessor.provider.ProviderContract;
import com.dg.soda.data.accessor.util.CalendarHelper;
import com.dg.soda.data.accessor.util.QueryBuilderHelper;
import com.dg.soda.datastore.TableColumn;
import com.dg.soda.entity.board.BoardListCriteria;
import com.dg.soda.entity.task.Assignee;
import com.dg.soda.entity.task.Folder;
import com.dg.soda.entity.task.Goal;
import com.dg.soda.entity.task.Reminder;
import com.dg.soda.entity.task.SodaContext;
import com.dg.soda.entity.task.Status;
import com.dg.soda.entity.task.Tag;
import com.dg.soda.entity.task.Task;
import com.dg.soda.entity.task.WeakEntity;
import com.dg.soda.entity.template.TaskTemplate;
import com.dg.soda.entity.template.TaskTemplateField;
import com.dg.soda.model.MutablePrimitive;
import com.dg.soda.model.Recurrence;
import com.dg.soda.model.TimeDelay;
import com.dg.soda.model.TimeDelay.DelayType;
import com.dg.soda.model.enums.BooleanEnum;
import com.dg.soda.model.enums.DateModifier;
import com.dg.soda.model.enums.Priority;
import com.dg.soda.model.enums.RetentionPolicyEnum;
import com.dg.soda.model.enums.TaskType;
import com.dg.soda.model.enums.TemplateEnum.TemplateMenuConsumer;
import com.dg.soda.model.enums.WeakEntityEnum;
import com.dg.soda.model.enums.ui.TaskTemplateFields;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import static com.dg.soda.data.accessor.util.Converter.toObjectList;

/**
 * This is a manager class for routing entity related data operations to the
 * right data store interface.
 */
public final class TaskTemplateManager {

    /**
     * Not instantiable; every member is static and no state is shared between calls.
     */
    private TaskTemplateManager() {
    }

    /**
     * The DAO takes the id before the account type, the reverse of this method's parameter order.
     */
    public static TaskTemplate findById(Context context, String accountType, Long id) {
        return TaskTemplateDao.findById(context, id, accountType);
    }

    /**
     * Passes null where the overload below passes a menu consumer; both sort on the template
     * position column.
     */
    public static List<TaskTemplate> findAllSortedByPosition(Context context, String accountType) {
        return TaskTemplateDao.findAll(context, accountType, TableColumn.TemplateColumns.position, null);
    }

    public static List<TaskTemplate> findAllSortedByPosition(Context context, String accountType, TemplateMenuConsumer consumer) {
        return TaskTemplateDao.findAll(context, accountType, TableColumn.TemplateColumns.position, consumer);
    }

    /**
     * Lists the fields a task has a meaningful value for, in the enum's declaration order, so a
     * user can pick which to save. Each test here matches the guard saveAsTemplate applies before
     * writing that field, so an offered field is one that will actually be stored. The type field
     * has no case and is never offered, because saveAsTemplate always stores it anyway.
     */
    public static List<TaskTemplateFields> getTaskFieldsWithValue(Task task) {
        List<TaskTemplateFields> fieldList = new ArrayList<>();
        for (TaskTemplateFields field : TaskTemplateFields.values()) {
            switch (field) {
                case starred:
                    if (task.isStarred())
                        fieldList.add(field);
                    break;
                case parent:
                    if (task.getParentId() > 0)
                        fieldList.add(field);
                    break;
                case timezone:
                    if (StringUtils.isNotEmpty(task.getTimeZone()))
                        fieldList.add(field);
                    break;
                case start_date:
                    // Past start dates are not offered: saveAsTemplate stores dates as a
                    // non-negative day offset from today.
                    if (task.getStartDate() > 0 && CalendarHelper.isTodayOrFutureDay(task.getStartDate()))
                        fieldList.add(field);
                    break;
                case due_date:
                    if (task.getDueDate() > 0 && CalendarHelper.isTodayOrFutureDay(task.getDueDate()))
                        fieldList.add(field);
                    break;
                // Priority has no unset check and is always offered.
                case priority:
                    fieldList.add(field);
                    break;
                case urgency:
                    if (task.getUrgency() > 0)
                        fieldList.add(field);
                    break;
                case importance:
                    if (task.getImportance() > 0)
                        fieldList.add(field);
                    break;
                case energy:
                    if (task.getEnergy() > 0)
                        fieldList.add(field);
                    break;
                case duration:
                    if (task.getDuration() > 0)
                        fieldList.add(field);
                    break;
                case status:
                    if (task.getStatus() > 0)
                        fieldList.add(field);
                    break;
                case assignee:
                    if (task.getAssigneeList().size() > 0)
                        fieldList.add(field);
                    break;
                case folder:
                    if (task.getFolderList().size() > 0)
                        fieldList.add(field);
                    break;
                case context:
                    if (task.getContextList().size() > 0)
                        fieldList.add(field);
                    break;
                case tag:
                    if (task.getTagList().size() > 0)
                        fieldList.add(field);
                    break;
                case goal:
                    if (task.getGoalList().size() > 0)
                        fieldList.add(field);
                    break;
                case repetition:
                    if (StringUtils.isNotEmpty(task.getRepeatPattern()))
                        fieldList.add(field);
                    break;
                case reminder:
                    if (task.getReminderList().size() > 0)
                        fieldList.add(field);
                    break;
                // Like priority, retention policy is always offered whatever its value.
                case retention_policy:
                    fieldList.add(field);
                    break;
            }
        }
        return fieldList;
    }

    /**
     * Encodes the selected fields of the task into template field rows and persists the template
     * with them. Fields are skipped when the task has no value for them, using the same tests as
     * getTaskFieldsWithValue; a selected urgency, importance, energy, duration, priority or
     * retention policy is stored even when it is zero.
     */
    public static void saveAsTemplate(Context context, String accountType, Task task, String templateTitle,
            List<TaskTemplateFields> selectedFields) {
        TimeDelay timeDelay = new TimeDelay();
        // Uses the task's own timezone only when the timezone field is also saved;
        // createTaskFromTemplate rebuilds dates in the stored timezone, so the hour and minute
        // recorded here stay consistent with how they are read back.
        Calendar cal = getCalendarInstance(selectedFields, task);
        List<TaskTemplateField> templateFields = new ArrayList<>();

        // The task type is always stored, first, whatever was selected; createTaskFromTemplate
        // reads it back and overrides the type it was given.
        TaskTemplateField typeField = new TaskTemplateField();
        typeField.setTaskColumnName(TaskTemplateFields.type.name());
        typeField.setValue(TaskType.getTaskType(task.getType()).name());
        templateFields.add(typeField);

        for (TaskTemplateFields field : selectedFields) {
            TaskTemplateField f = new TaskTemplateField();
            f.setTaskColumnName(field.name());
            switch (field) {
                case starred:
                    if (task.isStarred()) {
                        templateFields.add(f);
                        f.setValue(BooleanEnum.True.name());
                    }
                    break;
                case parent:
                    if (task.getParentId() > 0) {
                        templateFields.add(f);
                        f.setValue(Long.toString(task.getParentId()));
                    }
                    break;
                case timezone:
                    if (StringUtils.isNotEmpty(task.getTimeZone())) {
                        templateFields.add(f);
                        f.setValue(task.getTimeZone());
                    }
                    break;
                case start_date:
                    // Example: if today is the 10th and the start date is the 13th at 09:30 with a
                    // time set, and daysBetween counts the three days, the stored delay is 3 days
                    // of type GivenTime at hour 9, minute 30.
                    if (task.getStartDate() > 0 && CalendarHelper.isTodayOrFutureDay(task.getStartDate())) {
                        templateFields.add(f);
                        cal.setTimeInMillis(task.getStartDate());
                        // The offset is measured from the current moment, so the same task saved
                        // on different days yields different delays.
                        timeDelay.setDays(CalendarHelper.daysBetween(Calendar.getInstance(), cal));
                        if (task.isStartTimeSet()) {
                            timeDelay.setType(DelayType.GivenTime);
                            timeDelay.setHours(cal.get(Calendar.HOUR_OF_DAY));
                            timeDelay.setMinutes(cal.get(Calendar.MINUTE));
                        } else {
                            timeDelay.setType(DelayType.NoTime);
                        }
                        // The JSON form of the delay is what resolveCalendar parses back into a
                        // TimeDelay.
                        f.setValue(new Gson().toJson(timeDelay));
                    }
                    break;
                case due_date:
                    if (task.getDueDate() > 0 && CalendarHelper.isTodayOrFutureDay(task.getDueDate())) {
                        templateFields.add(f);
                        cal.setTimeInMillis(task.getDueDate());
                        // The same TimeDelay and Calendar objects that the start date case may
                        // already have written into are written again here.
                        timeDelay.setDays(CalendarHelper.daysBetween(Calendar.getInstance(), cal));
                        if (task.isDueTimeSet()) {
                            timeDelay.setType(DelayType.GivenTime);
                            timeDelay.setHours(cal.get(Calendar.HOUR_OF_DAY));
                            timeDelay.setMinutes(cal.get(Calendar.MINUTE));
                        } else {
                            timeDelay.setType(DelayType.NoTime);
                        }
                        f.setValue(new Gson().toJson(timeDelay));
                        // The floating flag is kept on the field itself, separately from the JSON
                        // value, and is restored as DateModifier.Floating on creation.
                        f.setFloating(task.getDueDateMod() == DateModifier.Floating.value());
                    }
                    break;
                case priority:
                    templateFields.add(f);
                    // Stored by enum name; readers convert back with
                    // Priority.valueOf(name).value().
                    f.setValue(Priority.valueOf(task.getPriority()).name());
                    break;
                case urgency:
                    templateFields.add(f);
                    // Numeric attributes are stored as decimal strings and read back with
                    // Integer.parseInt.
                    f.setValue(Integer.toString(task.getUrgency()));
                    break;
                case importance:
                    templateFields.add(f);
                    f.setValue(Integer.toString(task.getImportance()));
                    break;
                case energy:
                    templateFields.add(f);
                    f.setValue(Integer.toString(task.getEnergy()));
                    break;
                case duration:
                    templateFields.add(f);
                    f.setValue(Integer.toString(task.getDuration()));
                    break;
                case status:
                    if (task.getStatus() > 0) {
                        templateFields.add(f);
                        f.setReferenceEntity("status");
                        // Status is wrapped in a one-element id array so it shares the JSON shape
                        // of the list fields; every reader takes element 0.
                        f.setValue(new Gson().toJson(new long[] { task.getStatus() }));
                    }
                    break;
                case assignee:
                    if (task.getAssigneeList().size() > 0) {
                        templateFields.add(f);
                        f.setReferenceEntity("assignee");
                        // Only the ids are stored; createTaskFromTemplate and applyTemplate reload
                        // the entities by id through WeakEntityManager.
                        f.setValue(new Gson().toJson(toEntityIds(task.getAssigneeList())));
                    }
                    break;
                case folder:
                    if (task.getFolderList().size() > 0) {
                        templateFields.add(f);
                        f.setReferenceEntity("folder");
                        f.setValue(new Gson().toJson(toEntityIds(task.getFolderList())));
                    }
                    break;
                case context:
                    if (task.getContextList().size() > 0) {
                        templateFields.add(f);
                        f.setReferenceEntity("context");
                        f.setValue(new Gson().toJson(toEntityIds(task.getContextList())));
                    }
                    break;
                case tag:
                    if (task.getTagList().size() > 0) {
                        templateFields.add(f);
                        f.setReferenceEntity("tag");
                        f.setValue(new Gson().toJson(toEntityIds(task.getTagList())));
                    }
                    break;
                case goal:
                    if (task.getGoalList().size() > 0) {
                        templateFields.add(f);
                        f.setReferenceEntity("goal");
                        f.setValue(new Gson().toJson(toEntityIds(task.getGoalList())));
                    }
                    break;
                case repetition:
                    if (StringUtils.isNotEmpty(task.getRepeatPattern())) {
                        templateFields.add(f);
                        // Keeps both the recurrence rule string and the repeat-from setting in one
                        // JSON object.
                        f.setValue(new Gson().toJson(new Recurrence(task.getRepeatPattern(), task.getRepeatFrom())));
                    }
                    break;
                case reminder:
                    // Each reminder becomes its own template field row, all with the same column
                    // name; the prepared field f is not added in this case.
                    if (task.getReminderList().size() > 0) {
                        for (Reminder reminder : task.getReminderList()) {
                            TaskTemplateField f1 = new TaskTemplateField();
                            f1.setTaskColumnName(field.name());
                            // A Gson round trip gives a separate Reminder object, so resetting id
                            // and state below leaves the task's own reminder untouched.
                            Reminder copy = new Gson().fromJson(new Gson().toJson(reminder), Reminder.class);
                            // Clearing the id and marking the copy New makes every task built from
                            // this template treat the reminder as not yet stored; reminders
                            // already marked Deleted keep that state.
                            copy.setId(0);
                            if (copy.getState() != WeakEntityEnum.EntityState.Deleted)
                                copy.setState(WeakEntityEnum.EntityState.New);
                            f1.setValue(new Gson().toJson(copy));
                            templateFields.add(f1);
                        }
                    }
                    break;
                case retention_policy:
                    templateFields.add(f);
                    f.setValue(Integer.toString(task.getRetentionPolicy()));
                    break;
            }
        }

        // Templates saved from a task are shown on the action bar and offered for quick add, with
        // the icon of the task's type.
        TaskTemplate template = new TaskTemplate();
        template.setActionBar(true);
        template.setFields(templateFields);
        template.setIconResKey(TaskType.getTaskType(task.getType()).getIconResKey());
        template.setQuickAdd(true);
        template.setTitle(templateTitle);

        // The template row is saved before its field rows, and both DAO calls receive the same
        // template object that carries the field list.
        TaskTemplateDao.save(context, template, accountType);
        TaskTemplateFieldDao.save(context, template, accountType);
    }

    /**
     * Collects entity ids in list order, for example entities with ids 7 and 3 give [7, 3]; a null
     * list yields an empty array instead of failing.
     */
    private static long[] toEntityIds(List<? extends WeakEntity> weakEntityList) {
        if (weakEntityList == null)
            return new long[0];

        long[] idArray = new long[weakEntityList.size()];
        for (int index = 0; index < weakEntityList.size(); index++) {
            idArray[index] = weakEntityList.get(index).getId();
        }
        return idArray;
    }

    /**
     * Picks the source of inherited values: a positive board list id wins over a positive parent
     * id, and taskType is only used when neither is positive; the other two paths always create a
     * plain Task type.
     */
    public static Task createTaskFromTemplate(Context context, String accountType, long templateId, long boardListId,
            long parentId, int taskType) {
        if (boardListId > 0) {
            return createTaskFromTemplateOnBoardList(context, accountType, templateId, boardListId);
        } else if (parentId > 0) {
            return createTaskFromTemplateOnDrilldown(context, accountType, templateId, parentId);
        } else
            return createTaskFromTemplate(context, accountType, templateId, null, null, taskType);
    }

    /**
     * Creates a plain Task type with no board list or parent to inherit from.
     */
    public static Task createTaskFromTemplate(Context context, String accountType, long templateId) {
        return createTaskFromTemplate(context, accountType, templateId, null, null, TaskType.Task.value());
    }

    public static Task createTaskFromTemplateOnDrilldown(Context context, String accountType, long templateId,
            long parentId) {
        // The parent is loaded first so its id, indentation, starred flag, priority and
        // filter-derived entity ids can be inherited.
        Task parent = TaskManager.findById(context, accountType, parentId, true, false);
        return createTaskFromTemplate(context, accountType, templateId, null, parent, TaskType.Task.value());
    }

    public static Task createTaskFromTemplateOnBoardList(Context context, String accountType, long templateId,
            long boardListId) {
        // The board list's criteria carry the query whose filters supply inherited values.
        BoardListCriteria criteria = BoardDao.findBoardListById(context, accountType, boardListId);
        return createTaskFromTemplate(context, accountType, templateId, criteria, null, TaskType.Task.value());
    }

    /**
     * Builds an unsaved task from the template's field rows, returning it without persisting it.
     * At most one of criteria and parentTask is non-null via the public overloads, and which one
     * is set decides where inherited values come from. Fields are applied in the order the DAO
     * returns them, so a later row for the same column overwrites an earlier one, except
     * reminders, which accumulate.
     */
    private static Task createTaskFromTemplate(Context context, String accountType, long templateId,
            BoardListCriteria criteria, Task parentTask, int taskType) {
        Task task = new Task();
        task.setType(taskType);
        // A default that a stored retention_policy field overwrites.
        task.setRetentionPolicy(RetentionPolicyEnum.AppDefaults.value());
        if (parentTask != null) {
            task.setParentId(parentTask.getId());
            // A child sits one indentation level below its parent, for example a parent at level 2
            // gives level 3.
            task.setIndentation(parentTask.getIndentation() + 1);
        }

        List<TaskTemplateField> templateFields = TaskTemplateFieldDao.findByTemplateId(context, templateId, accountType);
        // Stays empty when there is neither criteria nor parent, so inherited list and status
        // fields then leave the task untouched.
        List<Long> entityIds = new ArrayList<>(0);
        for (TaskTemplateField field : templateFields) {
            TaskTemplateFields taskField = TaskTemplateFields.valueOf(field.getTaskColumnName());
            MutablePrimitive<Boolean> timeSetFlag = new MutablePrimitive<>(false);
            // Recomputed for each field because the ids are looked up by that field's column name,
            // such as the tag or folder filters.
            if (criteria != null) {
                entityIds = QueryBuilderHelper.getWeakEntityIdsFromFilters(context, accountType, criteria.getQuery(),
                        field.getTaskColumnName());
            } else if (parentTask != null) {
                entityIds = QueryBuilderHelper.getWeakEntityIdsFromFilters(context, accountType, parentTask, field.getTaskColumnName());
            }
            switch (taskField) {
                case starred:
                    // Inherited starred comes from whether a starred filter is active on the board
                    // list, or from the parent; with neither source the task keeps its current
                    // starred value.
                    if (field.isInheritance()) {
                        if (criteria != null) {
                            task.setStarred(QueryBuilderHelper.isStarredActiveInFilters(context, accountType,
                                    criteria.getQuery()));
                        } else if (parentTask != null) {
                            task.setStarred(parentTask.isStarred());
                        }
                    } else {
                        task.setStarred(Boolean.valueOf(field.getValue()));
                    }
                    break;
                // A stored parent field overwrites any parent id set from parentTask above, though
                // the indentation derived from that parent remains.
                case parent:
                    task.setParentId(Long.valueOf(field.getValue()));
                    break;
                case timezone:
                    if (field.isInheritance()) {
                        // Inheriting a timezone means taking the device's current timezone, not
                        // the parent's or the board list's.
                        task.setTimeZone(Time.getCurrentTimezone());
                    } else {                                          // Override value
                        task.setTimeZone(field.getValue());
                    }
                    break;
                case start_date:
                    // resolveCalendar sets timeSetFlag as a side effect, so the flag must be read
                    // after this call; a fresh flag is created for each field.
                    task.setStartDate(resolveCalendar(criteria, templateFields, timeSetFlag, field).getTimeInMillis());
                    task.setStartTimeSet(timeSetFlag.get());
                    break;
                case due_date:
                    task.setDueDate(resolveCalendar(criteria, templateFields, timeSetFlag, field).getTimeInMillis());
                    task.setDueTimeSet(timeSetFlag.get());
                    // A due date is only marked floating when the field says so; otherwise the
                    // task keeps its existing date modifier.
                    if (field.isFloating()) {
                        task.setDueDateMod(DateModifier.Floating.value());
                    }
                    break;
                case priority:
                    // Inherited priority is read as an integer from the board list's filters or
                    // copied from the parent; with neither, the task keeps its current priority.
                    if (field.isInheritance()) {
                        if (criteria != null) {
                            task.setPriority(QueryBuilderHelper.getIntValueFromFilters(context, accountType,
                                    criteria.getQuery(), taskField.name()));
                        } else if (parentTask != null) {
                            task.setPriority(parentTask.getPriority());
                        }
                    } else {
                        task.setPriority(Priority.valueOf(field.getValue()).value());
                    }
                    break;
                case reminder:
                    Reminder reminder = new Gson().fromJson(field.getValue(), Reminder.class);
                    // A fresh UUID per reminder keeps reminders from separate uses of the same
                    // template distinct.
                    reminder.setUuid(UUID.randomUUID().toString());
                    task.getReminderList().add(reminder);
                    break;
                case urgency:
                    // A value that isn't an integer makes Integer.parseInt throw
                    // NumberFormatException.
                    task.setUrgency(Integer.parseInt(field.getValue()));
                    break;
                case importance:
                    task.setImportance(Integer.parseInt(field.getValue()));
                    break;
                case energy:
                    task.setEnergy(Integer.parseInt(field.getValue()));
                    break;
                case duration:
                    task.setDuration(Integer.parseInt(field.getValue()));
                    break;
                case status:
                    if (field.isInheritance()) {
                        // Only the first inherited status id is used; the status entity is loaded
                        // and its id is set on the task.
                        if (!entityIds.isEmpty()) {
                            Status status = WeakEntityManager.findById(context, Status.class, accountType,
                                    entityIds.get(0));
                            task.setStatus(status.getId());
                        }
                    } else {
                        // An explicit status is taken straight from element 0 of the stored id
                        // array without loading the entity.
                        task.setStatus(new Gson().fromJson(field.getValue(), long[].class)[0]);
                    }
                    break;
                case assignee:
                    if (field.isInheritance()) {
                        // An inherited list is set only when ids were found; explicit ids are
                        // always loaded and replace the task's list.
                        if (!entityIds.isEmpty()) {
                            List<Assignee> assignees = WeakEntityManager.findByIds(context, Assignee.class,
                                    ProviderContract.Assignee.getContentUri(accountType), entityIds, true);
                            task.setAssigneeList(assignees);
                        }
                    } else {
                        List<Assignee> assignees = WeakEntityManager.findByIds(context, Assignee.class,
                                ProviderContract.Assignee.getContentUri(accountType),
                                toObjectList(new Gson().fromJson(field.getValue(), long[].class)), true);
                        task.setAssigneeList(assignees);
                    }
                    break;
                case folder:
                    if (field.isInheritance()) {
                        if (!entityIds.isEmpty()) {
                            List<Folder> folders = WeakEntityManager.findByIds(context, Folder.class,
                                    ProviderContract.Folder.getContentUri(accountType), entityIds, true);
                            task.setFolderList(folders);
                        }
                    } else {
                        List<Folder> folders = WeakEntityManager.findByIds(context, Folder.class,
                                ProviderContract.Folder.getContentUri(accountType),
                                toObjectList(new Gson().fromJson(field.getValue(), long[].class)), true);
                        task.setFolderList(folders);
                    }
                    break;
                case context:
                    if (field.isInheritance()) {
                        if (!entityIds.isEmpty()) {
                            List<SodaContext> contexts = WeakEntityManager.findByIds(context, SodaContext.class,
                                    ProviderContract.Context.getContentUri(accountType), entityIds, true);
                            task.setContextList(contexts);
                        }
                    } else {
                        List<SodaContext> contexts = WeakEntityManager.findByIds(context, SodaContext.class,
                                ProviderContract.Context.getContentUri(accountType),
                                toObjectList(new Gson().fromJson(field.getValue(), long[].class)), true);
                        task.setContextList(contexts);
                    }
                    break;
                case tag:
                    if (field.isInheritance()) {
                        if (!entityIds.isEmpty()) {
                            List<Tag> tags = WeakEntityManager.findByIds(context, Tag.class,
                                    ProviderContract.Tag.getContentUri(accountType), entityIds, true);
                            task.setTagList(tags);
                        }
                    } else {
                        List<Tag> tags = WeakEntityManager.findByIds(context, Tag.class,
                                ProviderContract.Tag.getContentUri(accountType),
                                toObjectList(new Gson().fromJson(field.getValue(), long[].class)), true);
                        task.setTagList(tags);
                    }
                    break;
                case goal:
                    if (field.isInheritance()) {
                        if (!entityIds.isEmpty()) {
                            List<Goal> goals = WeakEntityManager.findByIds(context, Goal.class,
                                    ProviderContract.Goal.getContentUri(accountType), entityIds, true);
                            task.setGoalList(goals);
                        }
                    } else {
                        List<Goal> goals = WeakEntityManager.findByIds(context, Goal.class,
                                ProviderContract.Goal.getContentUri(accountType),
                                toObjectList(new Gson().fromJson(field.getValue(), long[].class)), true);
                        task.setGoalList(goals);
                    }
                    break;
                case repetition:
                    // Restores both parts of the recurrence stored by saveAsTemplate.
                    Recurrence recurrence = new Gson().fromJson(field.getValue(), Recurrence.class);
                    task.setRepeatPattern(recurrence.getRrule());
                    task.setRepeatFrom(recurrence.getRepeatFrom());
                    break;
                case retention_policy:
                    task.setRetentionPolicy(Integer.parseInt(field.getValue()));
                    break;
                case type:
                    // Overrides the taskType argument, since saveAsTemplate always stores a type
                    // field.
                    task.setType(TaskType.valueOf(field.getValue()).value());
                    break;
            }
        }

        // Runs after the loop, once every field including the dates has been applied, whatever
        // order the reminder and date rows arrived in.
        TaskManager.setRemindersAlarmTime(task);
        return task;
    }

    /**
     * Returns the first field whose column name matches, or null when none does; with repeated
     * reminder rows only the first would be found.
     */
    public static TaskTemplateField findField(List<TaskTemplateField> templateFields, String fieldName) {
        for (TaskTemplateField field : templateFields) {
            if (field.getTaskColumnName().equals(fieldName))
                return field;
        }
        return null;
    }

    /**
     * Turns a stored TimeDelay into an absolute calendar and records through timeSetFlag whether a
     * time of day applies. Example: with the delay {days 3, GivenTime, 9:30} evaluated on Monday
     * at 14:37, the result is Thursday 09:30:00.000 and the flag is true. When the field is
     * inherited and the board list is the one titled Calendar, the day comes from that list's
     * period filter instead.
     */
    private static Calendar resolveCalendar(BoardListCriteria criteria, List<TaskTemplateField> templateFields, MutablePrimitive<Boolean> timeSetFlag,
            TaskTemplateField field) {
        // Starts from now in the template's stored timezone, or the default timezone when none is
        // stored, with seconds and milliseconds zeroed.
        Calendar calendar = getCalendarInstance(templateFields);
        TimeDelay delay = new Gson().fromJson(field.getValue(), TimeDelay.class);
        switch (delay.getType()) {
            // Keeps the current hour and minute, for example a task created at 14:37 gets 14:37.
            case CreationTime:                              // This keeps the current time
                timeSetFlag.set(true);
                break;
            // Rounds up to the next whole hour, for example 14:37 becomes 15:00 and 23:10 rolls
            // over to 00:00 of the next day.
            case RoundOffHour:
                timeSetFlag.set(true);                      // Set time
                calendar.set(Calendar.MINUTE, 0);           // Reset minute
                calendar.add(Calendar.HOUR_OF_DAY, 1);      // Advance hour
                break;
            // Uses the stored hour and minute on the current day.
            case GivenTime:
                timeSetFlag.set(true);                      // Set time
                calendar.set(Calendar.HOUR_OF_DAY, delay.getHours());   // Set hour
                calendar.set(Calendar.MINUTE, delay.getMinutes());      // Set minute
                break;
            // Any other delay type, including NoTime, replaces the calendar with the helper's noon
            // UTC for today and leaves the flag false.
            default:
                calendar = CalendarHelper.getTodayNoonUTCIfNotSet(0, null);
                break;
        }
        // Days are added after the time is fixed, so a round-off that crossed midnight adds its
        // day on top of the offset.
        calendar.add(Calendar.DAY_OF_MONTH, delay.getDays());
        // Only the year and day of year are replaced, so the time of day worked out above is kept.
        if (field.isInheritance() && criteria != null && StringUtils.areEqual(criteria.getTitleResKey(), "Calendar")) {
            Calendar day = QueryBuilderHelper.extractDayFromPeriodFilter(criteria.getQuery().getFilters());
            calendar.set(Calendar.YEAR, day.get(Calendar.YEAR));
            calendar.set(Calendar.DAY_OF_YEAR, day.get(Calendar.DAY_OF_YEAR));
        }
        return calendar;
    }

    /**
     * Used when reading templates: the stored timezone field, if any, decides the zone.
     */
    private static Calendar getCalendarInstance(List<TaskTemplateField> templateFields) {
        TaskTemplateField field = findField(templateFields, TaskTemplateFields.timezone.name());
        Calendar calendar;
        if (field != null) {
            calendar = Calendar.getInstance(TimeZone.getTimeZone(field.getValue()));
        } else {
            calendar = Calendar.getInstance();
        }
        // Zeroing seconds and milliseconds lets dates from this calendar compare exactly against
        // task dates in haveConflicts and applyTemplate.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Used when saving templates: the task's timezone applies only when that field is selected and
     * non-empty, the same condition under which saveAsTemplate stores a timezone field.
     */
    private static Calendar getCalendarInstance(List<TaskTemplateFields> fields, Task task) {
        Calendar calendar;
        if (fields.contains(TaskTemplateFields.timezone) && StringUtils.isNotEmpty(task.getTimeZone())) {
            calendar = Calendar.getInstance(TimeZone.getTimeZone(task.getTimeZone()));
        } else {
            calendar = Calendar.getInstance();
        }
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }


    /**
     * Only the template itself is passed to the DAO.
     */
    public static void delete(Context context, TaskTemplate template, String accountType) {
        TaskTemplateDao.delete(context, template, accountType);
    }

    /**
     * Returns true as soon as one template field differs from a value the task already has; unset
     * task values (empty strings or lists, zero numbers, dates not above zero, no parent) and
     * inherited priority, status and list fields never count as conflicts. Dates are recomputed
     * relative to the current time, so the same template and task can compare differently on
     * different days.
     */
    public static boolean haveConflicts(Context context, String accountType, Task task, long templateId) {
        if (task.getId() > 0)
            TaskManager.hasAnyChildren(context, accountType, task.getId());

        List<TaskTemplateField> fields = TaskTemplateFieldDao.findByTemplateId(context, templateId, accountType);
        boolean conflict = false;

        // The loop stops at the first conflicting field, so later fields are not parsed.
        for (TaskTemplateField field : fields) {
            TaskTemplateFields taskField = TaskTemplateFields.valueOf(field.getTaskColumnName());
            MutablePrimitive<Boolean> timeSetFlag = new MutablePrimitive<>(false);
            switch (taskField) {
                case starred:
                    // Starred has no unset value, so any difference conflicts.
                    conflict |= notEqual(task.isStarred(), Boolean.valueOf(field.getValue()));
                    break;
                case parent:
                    // Only a task that already has a parent can conflict over it.
                    if (task.getParentId() > 0)
                        conflict |= notEqual(task.getParentId(), Long.valueOf(field.getValue()));
                    break;
                case timezone:
                    // An empty task timezone never conflicts.
                    conflict |= notEqualIgnoreEmpty(task.getTimeZone(), field.getValue());
                    break;
                case start_date:
                    // Both the instant and whether a time of day is set must match; for example a
                    // task due at midnight with no time set still conflicts with a GivenTime delay
                    // at 00:00.
                    if (task.getStartDate() > 0)
                        conflict |= (notEqual(task.getStartDate(), resolveCalendar(null, fields, timeSetFlag, field).getTimeInMillis())
                        || notEqual(task.isStartTimeSet(), timeSetFlag.get()));
                    break;
                case due_date:
                    // Beyond the date and time flag, the modifier must be Floating for a floating
                    // field and exactly 0 otherwise; the non-short-circuit | always evaluates this
                    // part.
                    if (task.getDueDate() > 0)
                        conflict |= (notEqual(task.getDueDate(), resolveCalendar(null, fields, timeSetFlag, field).getTimeInMillis())
                                || notEqual(task.isDueTimeSet(), timeSetFlag.get()))
                                | (field.isFloating() ? notEqual(task.getDueDateMod(), DateModifier.Floating.value())
                                : notEqual(task.getDueDateMod(), 0));
                    break;
                case priority:
                    // Inherited priority takes its value only at creation time, so it is not
                    // compared.
                    if (!field.isInheritance())
                        conflict |= notEqual(task.getPriority(), Priority.valueOf(field.getValue()).value());
                    break;
                case urgency:
                    // Example: a task urgency of 0 never conflicts, while 2 against a stored 3
                    // does.
                    conflict |= notEqualIgnoreZero(task.getUrgency(), Integer.parseInt(field.getValue()));
                    break;
                case importance:
                    conflict |= notEqualIgnoreZero(task.getImportance(), Integer.parseInt(field.getValue()));
                    break;
                case energy:
                    conflict |= notEqualIgnoreZero(task.getEnergy(), Integer.parseInt(field.getValue()));
                    break;
                case duration:
                    conflict |= notEqualIgnoreZero(task.getDuration(), Integer.parseInt(field.getValue()));
                    break;
                case status:
                    if (!field.isInheritance())
                        conflict |= notEqualIgnoreZero(task.getStatus(), new Gson().fromJson(field.getValue(),
                                long[].class)[0]);
                    break;
                case assignee:
                    // Lists conflict only when the task has a non-empty list whose ids differ from
                    // the stored ones.
                    conflict |= notEqualIgnoreEmpty(task.getAssigneeList(), field);
                    break;
                case folder:
                    conflict |= notEqualIgnoreEmpty(task.getFolderList(), field);
                    break;
                case context:
                    conflict |= notEqualIgnoreEmpty(task.getContextList(), field);
                    break;
                case tag:
                    conflict |= notEqualIgnoreEmpty(task.getTagList(), field);
                    break;
                case goal:
                    conflict |= notEqualIgnoreEmpty(task.getGoalList(), field);
                    break;
                case repetition:
                    Recurrence recurrence = new Gson().fromJson(field.getValue(), Recurrence.class);
                    // The rule string and repeat-from value are checked separately, each ignoring
                    // an empty or zero task value.
                    conflict |= (notEqualIgnoreEmpty(task.getRepeatPattern(), recurrence.getRrule())
                            || notEqualIgnoreZero(task.getRepeatFrom(), recurrence.getRepeatFrom()));
                    break;
                case reminder:
                    // A task with no reminders never conflicts; otherwise each template reminder
                    // needs a matching non-deleted reminder.
                    conflict |= notEqualIgnoreEmpty(task.getReminderList(), new Gson().fromJson(field.getValue(),
                            Reminder.class));
                    break;
                case retention_policy:
                    // Retention policy is compared directly, so even the AppDefaults value
                    // conflicts with a different stored one.
                    conflict |= notEqual(task.getRetentionPolicy(), Integer.parseInt(field.getValue()));
                    break;
                case type:
                    // A task of the plain Task type never conflicts over type; any other type
                    // conflicts when it differs.
                    conflict |= (task.getType() != TaskType.Task.value() && notEqual(task.getType(), TaskType.valueOf(field.getValue()).value()));
                    break;
            }
            // Checked after each field so the method exits on the first conflict.
            if (conflict)
                break;
        }
        return conflict;
    }

    /**
     * Writes the template's fields into an existing task in memory according to the conflict rule;
     * the caller persists the task. Reminders here start out in the New state, and under
     * TEMPLATE_WINS the task's previous reminders are first purged once. A stored parent id is
     * applied even under non-winning rules when the task has no parent.
     */
    public static void applyTemplate(Context context, String accountType, Task task, TaskTemplateConflictRules rule,
            long templateId) {

        // Only a task that has an id can have children; a new task is treated as childless.
        boolean haveChildren = false;
        if (task.getId() > 0) {
            haveChildren = TaskManager.hasAnyChildren(context, accountType, task.getId());
        }

        List<TaskTemplateField> fields = TaskTemplateFieldDao.findByTemplateId(context, templateId, accountType);
        // Ensures the purge runs once per call even when the template has several reminder rows,
        // so reminders added earlier in this loop survive.
        boolean purgedPersistedReminders = false;
        for (TaskTemplateField field : fields) {
            TaskTemplateFields taskField = TaskTemplateFields.valueOf(field.getTaskColumnName());
            MutablePrimitive<Boolean> timeSetFlag = new MutablePrimitive<>(false);
            switch (taskField) {
                case starred:
                    if (notEqual(task.isStarred(), Boolean.valueOf(field.getValue()))) {
                        // Only TEMPLATE_WINS and MERGE change the starred flag; other rules keep
                        // the task's.
                        if (rule == TaskTemplateConflictRules.TEMPLATE_WINS || rule == TaskTemplateConflictRules.MERGE)
                            task.setStarred(Boolean.valueOf(field.getValue()));
                    }
                    break;
                case parent:
                    // A differing parent is replaced under TEMPLATE_WINS or MERGE; a task without
                    // a parent takes the stored one under any rule.
                    if (task.getParentId() > 0 && notEqual(task.getParentId(), Long.valueOf(field.getValue())) && (
                            rule == TaskTemplateConflictRules.TEMPLATE_WINS || rule == TaskTemplateConflictRules.MERGE))
                        task.setParentId(Long.valueOf(field.getValue()));
                    else if (task.getParentId() <= 0)
                        task.setParentId(Long.valueOf(field.getValue()));
                    break;
                case timezone:
                    // The template timezone is applied under TEMPLATE_WINS or MERGE, or under any
                    // rule when the task has none.
                    if (notEqual(task.getTimeZone(), field.getValue()) && (
                            rule == TaskTemplateConflictRules.TEMPLATE_WINS || rule == TaskTemplateConflictRules.MERGE
                                    || StringUtils.isEmpty(task.getTimeZone()))) {
                        task.setTimeZone(field.getValue());
                    }
                    break;
                case start_date:
                    // By operator precedence this reads: no start date, or (date or time flag
                    // differs and the rule is TEMPLATE_WINS or MERGE). When the first test passes,
                    // the inner resolveCalendar is not called and the flag is set by the call
                    // below.
                    if (task.getStartDate() <= 0 || (notEqual(task.getStartDate(), resolveCalendar(null, fields, timeSetFlag, field).getTimeInMillis())
                            || notEqual(task.isStartTimeSet(), timeSetFlag.get())) && (
                            rule == TaskTemplateConflictRules.TEMPLATE_WINS || rule == TaskTemplateConflictRules.MERGE)) {
                        task.setStartDate(resolveCalendar(null, fields, timeSetFlag, field).getTimeInMillis());
                        task.setStartTimeSet(timeSetFlag.get());
                    }
                    break;
                case due_date:
                    // Same test as the start date: a missing due date is always filled, a
                    // differing one only under TEMPLATE_WINS or MERGE.
                    if (task.getDueDate() <= 0 || (notEqual(task.getDueDate(), resolveCalendar(null, fields, timeSetFlag, field).getTimeInMillis())
                            || notEqual(task.isDueTimeSet(), timeSetFlag.get())) && (
                            rule == TaskTemplateConflictRules.TEMPLATE_WINS || rule == TaskTemplateConflictRules.MERGE)) {
                        task.setDueDate(resolveCalendar(null, fields, timeSetFlag, field).getTimeInMillis());
                        task.setDueTimeSet(timeSetFlag.get());
                        // Unlike creation, the modifier is always rewritten: Floating for a
                        // floating field, DueBy otherwise.
                        task.setDueDateMod((field.isFloating() ? DateModifier.Floating : DateModifier.DueBy).value());
                    }
                    break;
                case priority:
                    // Inherited priority is never applied to an existing task.
                    if (!field.isInheritance() && notEqual(task.getPriority(), Priority.valueOf(field.getValue()).value())) {
                        if (rule == TaskTemplateConflictRules.TEMPLATE_WINS || rule == TaskTemplateConflictRules.MERGE)
                            task.setPriority(Priority.valueOf(field.getValue()).value());
                    }
                    break;
                case urgency:
                    if (notEqual(task.getUrgency(), Integer.parseInt(field.getValue()))) {
                        // The value is replaced under TEMPLATE_WINS or whenever the task's value
                        // is 0, whatever the rule; for example a task urgency of 2 survives MERGE
                        // against a stored 4, but 0 becomes 4.
                        if (rule == TaskTemplateConflictRules.TEMPLATE_WINS || (
                                rule == TaskTemplateConflictRules.MERGE && task.getUrgency() == 0)
                                || task.getUrgency() == 0)
                            task.setUrgency(Integer.parseInt(field.getValue()));
                    }
                    break;
                case importance:
                    if (notEqual(task.getImportance(), Integer.parseInt(field.getValue()))) {
                        if (rule == TaskTemplateConflictRules.TEMPLATE_WINS || (
                                rule == TaskTemplateConflictRules.MERGE && task.getImportance() == 0)
                                || task.getImportance() == 0)
                            task.setImportance(Integer.parseInt(field.getValue()));
                    }
                    break;
                case energy:
                    if (notEqual(task.getEnergy(), Integer.parseInt(field.getValue()))) {
                        if (rule == TaskTemplateConflictRules.TEMPLATE_WINS || (
                                rule == TaskTemplateConflictRules.MERGE && task.getEnergy() == 0)
                                || task.getEnergy() == 0)
                            task.setEnergy(Integer.parseInt(field.getValue()));
                    }
                    break;
                case duration:
                    if (notEqual(task.getDuration(), Integer.parseInt(field.getValue()))) {
                        if (rule == TaskTemplateConflictRules.TEMPLATE_WINS || (
                                rule == TaskTemplateConflictRules.MERGE && task.getDuration() == 0)
                                || task.getDuration() == 0)
                            task.setDuration(Integer.parseInt(field.getValue()));
                    }
                    break;
                case status:
                    // The stored ids are parsed up front; element 0 is the status id to apply.
                    long[] ids = new Gson().fromJson(field.getValue(), long[].class);
                    if (!field.isInheritance() && notEqual(task.getStatus(), ids[0])) {
                        // Like urgency: replaced under TEMPLATE_WINS or when the task has no
                        // status.
                        if (rule == TaskTemplateConflictRules.TEMPLATE_WINS || (
                                rule == TaskTemplateConflictRules.MERGE && task.getStatus() == 0) || (
                                        task.getStatus() == 0)) {
                            task.setStatus(ids[0]);
                        }
                    }
                    break;
                case assignee:
                    // notEqual returns false for inherited fields, so inherited lists are never
                    // applied here.
                    if (notEqual(task.getAssigneeList(), field)) {
                        List<Assignee> assignees = WeakEntityManager.findByIds(context, Assignee.class,
                                ProviderContract.Assignee.getContentUri(accountType),
                                toObjectList(new Gson().fromJson(field.getValue(), long[].class)), true);
                        // An empty task list takes the loaded entities under any rule.
                        if (rule == TaskTemplateConflictRules.TEMPLATE_WINS || task.getAssigneeList().isEmpty()) {
                            task.setAssigneeList(assignees);
                        } else if (rule == TaskTemplateConflictRules.MERGE) {
                            // MERGE appends only entities whose id the task list lacks, changing
                            // the task's list in place.
                            mergeEntities(task.getAssigneeList(), assignees);
                        }
                    }
                    break;
                case folder:
                    if (notEqual(task.getFolderList(), field)) {
                        List<Folder> folders = WeakEntityManager.findByIds(context, Folder.class,
                                ProviderContract.Folder.getContentUri(accountType),
                                toObjectList(new Gson().fromJson(field.getValue(), long[].class)), true);
                        if (rule == TaskTemplateConflictRules.TEMPLATE_WINS || task.getFolderList().isEmpty()) {
                            task.setFolderList(folders);
                        } else if (rule == TaskTemplateConflictRules.MERGE) {
                            mergeEntities(task.getFolderList(), folders);
                        }
                    }
                    break;
                case context:
                    if (notEqual(task.getContextList(), field)) {
                        List<SodaContext> contexts = WeakEntityManager.findByIds(context, SodaContext.class,
                                ProviderContract.Context.getContentUri(accountType),
                                toObjectList(new Gson().fromJson(field.getValue(), long[].class)), true);
                        if (rule == TaskTemplateConflictRules.TEMPLATE_WINS || task.getContextList().isEmpty()) {
                            task.setContextList(contexts);
                        } else if (rule == TaskTemplateConflictRules.MERGE) {
                            mergeEntities(task.getContextList(), contexts);
                        }
                    }
                    break;
                case tag:
                    if (notEqual(task.getTagList(), field)) {
                        List<Tag> tags = WeakEntityManager.findByIds(context, Tag.class,
                                ProviderContract.Tag.getContentUri(accountType),
                                toObjectList(new Gson().fromJson(field.getValue(), long[].class)), true);
                        if (rule == TaskTemplateConflictRules.TEMPLATE_WINS || task.getTagList().isEmpty()) {
                            task.setTagList(tags);
                        } else if (rule == TaskTemplateConflictRules.MERGE) {
                            mergeEntities(task.getTagList(), tags);
                        }
                    }
                    break;
                case goal:
                    if (notEqual(task.getGoalList(), field)) {
                        List<Goal> goals = WeakEntityManager.findByIds(context, Goal.class,
                                ProviderContract.Goal.getContentUri(accountType),
                                toObjectList(new Gson().fromJson(field.getValue(), long[].class)), true);
                        if (rule == TaskTemplateConflictRules.TEMPLATE_WINS || task.getGoalList().isEmpty()) {
                            task.setGoalList(goals);
                        } else if (rule == TaskTemplateConflictRules.MERGE) {
                            mergeEntities(task.getGoalList(), goals);
                        }
                    }
                    break;
                case repetition:
                    Recurrence recurrence = new Gson().fromJson(field.getValue(), Recurrence.class);
                    // The rule string is replaced under TEMPLATE_WINS or MERGE or when the task
                    // has none; repeat-from follows the zero-value pattern of urgency below.
                    if (notEqual(task.getRepeatPattern(), recurrence.getRrule())) {
                        if (rule == TaskTemplateConflictRules.TEMPLATE_WINS
                                || rule == TaskTemplateConflictRules.MERGE || StringUtils.isEmpty(
                                task.getRepeatPattern()))
                            task.setRepeatPattern(recurrence.getRrule());
                    }
                    if (notEqual(task.getRepeatFrom(), recurrence.getRepeatFrom())) {
                        if (rule == TaskTemplateConflictRules.TEMPLATE_WINS || (
                                rule == TaskTemplateConflictRules.MERGE && task.getRepeatFrom() == 0)
                                || task.getRepeatFrom() == 0)
                            task.setRepeatFrom(recurrence.getRepeatFrom());
                    }
                    break;
                case reminder:
                    // Runs before the first template reminder is compared, so under TEMPLATE_WINS
                    // the old reminders are all Deleted and are skipped by the comparison below.
                    if (rule == TaskTemplateConflictRules.TEMPLATE_WINS && !purgedPersistedReminders) {
                        purgePersistedReminders(task);
                        purgedPersistedReminders = true;
                    }

                    Reminder reminder = new Gson().fromJson(field.getValue(), Reminder.class);
                    reminder.setUuid(UUID.randomUUID().toString());
                    // The alarm time is set before comparing; the comparison itself copies the
                    // alarm field.
                    TaskManager.setReminderAlarmTime(task, reminder, false);
                    // Added only when no non-deleted task reminder matches on alarm, basedOn,
                    // place, preference and reminder; an empty list always gets it.
                    if (notEqual(task.getReminderList(), reminder)) {
                        task.getReminderList().add(reminder);
                        // Called after each addition since the new reminder changes the task's
                        // reminder list.
                        TaskManager.resetActiveReminderFlag(task);
                    }
                    break;
                case retention_policy:
                    // Only TEMPLATE_WINS and MERGE change the retention policy.
                    if (notEqual(task.getRetentionPolicy(), Integer.parseInt(field.getValue()))) {
                        if (rule == TaskTemplateConflictRules.TEMPLATE_WINS || rule == TaskTemplateConflictRules.MERGE)
                            task.setRetentionPolicy(Integer.parseInt(field.getValue()));
                    }
                    break;
                case type:
                    // True when the type differs under TEMPLATE_WINS or MERGE and the change keeps
                    // hierarchy safe: the current type lacks the hierarchy feature, the new type
                    // has it, or the task has no children. So a type with the feature is not
                    // switched to one without it while children exist.
                    boolean surgicalAttack = (notEqual(task.getType(), TaskType.valueOf(field.getValue()).value())
                            && (rule == TaskTemplateConflictRules.TEMPLATE_WINS
                            || rule == TaskTemplateConflictRules.MERGE)) && (!TaskType.hasHierarchyFeature(
                            task.getType()) || TaskType.hasHierarchyFeature(
                            TaskType.valueOf(field.getValue()).value()) || !haveChildren);
                    if (surgicalAttack) {
                        task.setType(TaskType.valueOf(field.getValue()).value());
                    }
                    break;
            }
        }
    }

    /**
     * Reminders in the New state have no stored row and are dropped from the list; others stay
     * with the Deleted state so their removal can be applied when the task is saved.
     */
    private static void purgePersistedReminders(Task task) {
        for (Iterator<Reminder> iterator = task.getReminderList().iterator(); iterator.hasNext(); ) {
            Reminder r = iterator.next();
            if (r.getState() == WeakEntityEnum.EntityState.New) {
                iterator.remove();
            } else
                r.setState(WeakEntityEnum.EntityState.Deleted);
        }
    }

    /**
     * Appends each source entity whose id isn't already in target, in source order; for example
     * target ids [1, 2] and source [2, 3] give [1, 2, 3].
     */
    private static <T extends WeakEntity> void mergeEntities(List<T> target, List<T> source) {
        for (T entity : source) {
            boolean present = false;
            for (T existing : target) {
                if (existing.getId() == entity.getId()) {
                    present = true;
                    break;
                }
            }
            if (!present)
                target.add(entity);
        }
    }

    /**
     * Delegates string inequality to StringUtils.
     */
    private static boolean notEqual(String actual, String expected) {
        return StringUtils.areNotEqual(actual, expected);
    }

    /**
     * An empty task string never counts as different.
     */
    private static boolean notEqualIgnoreEmpty(String actual, String expected) {
        return StringUtils.isEmpty(actual) ? false : StringUtils.areNotEqual(actual, expected);
    }

    /**
     * Compares a task's entity list with the stored id array as sets of ids; inherited fields
     * always compare equal. Example: task ids [5, 2] and stored [2, 5] sort to [2, 5], both ids
     * are found and the result is false; a size mismatch returns true before any search.
     */
    private static boolean notEqual(List<? extends WeakEntity> actualList, TaskTemplateField field) {
        if (field.isInheritance())
            return false;

        long[] expectedIds = new Gson().fromJson(field.getValue(), long[].class);
        if (actualList.size() != expectedIds.length)
            return true;

        // Arrays.binarySearch needs a sorted array; the array is freshly parsed, so sorting it
        // changes nothing stored.
        Arrays.sort(expectedIds);
        for (WeakEntity actualEntity : actualList) {
            if (Arrays.binarySearch(expectedIds, actualEntity.getId()) >= 0)
                continue;
            else
                return true;
        }
        return false;
    }

    /**
     * An empty task list is treated as unset and never differs.
     */
    private static boolean notEqualIgnoreEmpty(List<? extends WeakEntity> actualList, TaskTemplateField field) {
        if (field.isInheritance())
            return false;

        if (CollectionUtil.isEmpty(actualList))
            return false;
        return notEqual(actualList, field);
    }

    /**
     * True when no non-deleted reminder in the list matches expected. Only the five copied
     * attributes are compared, by serializing two fresh Reminder objects to JSON, so ids, UUIDs
     * and states never affect the result; an empty list always returns true.
     */
    private static boolean notEqual(List<Reminder> actualList, Reminder expected) {
        if (CollectionUtil.isEmpty(actualList))
            return true;

        // Copying into a fresh object leaves every uncompared attribute at its default, so both
        // JSON strings differ only in the five attributes.
        Reminder expectedReminder = new Reminder();
        expectedReminder.setAlarm(expected.getAlarm());
        expectedReminder.setBasedOn(expected.getBasedOn());
        expectedReminder.setPlace(expected.getPlace());
        expectedReminder.setPreference(expected.getPreference());
        expectedReminder.setReminder(expected.getReminder());

        // One scratch object is reused for each candidate; all five attributes are overwritten
        // each time.
        Reminder actualReminder = new Reminder();
        for (Reminder reminder : actualList) {
            if (reminder.getState() == WeakEntityEnum.EntityState.Deleted)
                continue;
            actualReminder.setAlarm(reminder.getAlarm());
            actualReminder.setBasedOn(reminder.getBasedOn());
            actualReminder.setPlace(reminder.getPlace());
            actualReminder.setPreference(reminder.getPreference());
            actualReminder.setReminder(reminder.getReminder());
            if (StringUtils.areEqual(new Gson().toJson(actualReminder), (new Gson().toJson(expectedReminder))))
                return false;
        }
        return true;
    }

    /**
     * Unlike the method above, an empty reminder list here counts as no conflict.
     */
    private static boolean notEqualIgnoreEmpty(List<Reminder> actualList, Reminder expectedReminder) {
        if (CollectionUtil.isEmpty(actualList))
            return false;
        return notEqual(actualList, expectedReminder);
    }

    private static boolean notEqual(int actual, int expected) {
        return actual != expected;
    }

    private static boolean notEqual(long actual, long expected) {
        return actual != expected;
    }

    private static boolean notEqual(boolean actual, boolean expected) {
        return actual != expected;
    }

    /**
     * A task value of 0 or below means unset and never differs: 0 against 3 gives false, 2 against
     * 3 gives true.
     */
    private static boolean notEqualIgnoreZero(int actual, int expected) {
        return actual > 0 && actual != expected;
    }

    /**
     * Same rule for long values such as status ids and repeat-from settings.
     */
    private static boolean notEqualIgnoreZero(long actual, long expected) {
        return actual > 0 && actual != expected;
    }
}
