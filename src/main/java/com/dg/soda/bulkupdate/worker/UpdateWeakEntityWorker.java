/*
 * Adds, replaces or removes one kind of task relation (folder, context, tag, goal or assignee)
 * across many tasks in one pass; the BulkUpdateDataType passed to the constructor picks the kind.
 * update loads each task and edits that task's own relation list in place through
 * handleWeakEntity. It keeps only the tasks whose Gson serialization changed and saves them with a
 * single TaskManager.bulkUpdate call. remove marks matching relations Deleted and leaves them in
 * the list. The four switch helpers all key on the same field and throw IllegalArgumentException
 * for any other value.
 */
package com.dg.soda.bulkupdate.worker;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.dg.soda.bulkupdate.BulkUpdateDataType;
import com.dg.soda.bulkupdate.BulkUpdateWorker;
import com.dg.soda.bulkupdate.R;
import com.dg.soda.commons.util.CollectionUtil;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.manager.TaskManager;
import com.dg.soda.data.accessor.manager.WeakEntityManager;
import com.dg.soda.data.accessor.provider.ProviderContract;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.entity.task.Assignee;
import com.dg.soda.entity.task.Folder;
import com.dg.soda.entity.task.Goal;
import com.dg.soda.entity.task.SodaContext;
import com.dg.soda.entity.task.Tag;
import com.dg.soda.entity.task.Task;
import com.dg.soda.entity.task.WeakEntity;
import com.dg.soda.model.enums.WeakEntityEnum;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

public class UpdateWeakEntityWorker implements BulkUpdateWorker<long[]> {

    //region private members

    private Gson gson = new Gson();

    private BulkUpdateDataType bulkUpdateDataType;
    /**
     * Assigned at the start of each update call and read only by isOneToMany; it stays null until
     * update has run once.
     */
    private SharedPreferences settings;

    //endregion

    public UpdateWeakEntityWorker(BulkUpdateDataType bulkUpdateDataType) {
        this.bulkUpdateDataType = bulkUpdateDataType;
    }

    //region public methods

    @Override
    public void update(Context context, long[] taskIds, long[] updateIds) {
        // This must run before isOneToMany on the next lines, because isOneToMany reads the
        // preference from this field.
        settings = PrefsHelper.getSettings(context);

        List<Task> tasks = new ArrayList<>(taskIds.length);
        // A false value means one-to-one, which is why handleWeakEntity receives the negation
        // below.
        boolean isOneToMany = isOneToMany(context);
        Class weakEntityClass = getClazz();
        Uri uri = getUri();

        for (long taskId : taskIds) {
            Task task = TaskManager.findById(context, "com.dg.soda", taskId, true, false);
            // Ids with no matching task are skipped silently, so the saved batch can be smaller
            // than taskIds.
            if (null == task) continue;

            // This snapshot is taken before handleWeakEntity edits the task's list in place, so
            // the comparison below can detect any change. The title sort counts as a change: if
            // the updateIds are already linked but the list was out of title order, the JSON still
            // differs and the task is saved.
            String taskJson = gson.toJson(task);

            List<? extends WeakEntity> currentWeakEntities = getCurrentRelations(task);

            handleWeakEntity(context, !isOneToMany, weakEntityClass, currentWeakEntities, updateIds, uri);

            // compare with original task
            if (!taskJson.equals(gson.toJson(task))) {
                tasks.add(task);
            }
        }
        // When no task changed, nothing is written.
        if (!tasks.isEmpty()) {
            TaskManager.bulkUpdate(context, tasks, "com.dg.soda");
        }
    }

    @Override
    public void remove(Context context, long[] taskIds) {
        // Only the overload that takes updateIds is implemented.
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove(Context context, long[] taskIds, long[] updateIds) {
        // binarySearch below needs a sorted array, and this sorts the caller's array in place. A
        // null updateIds marks every relation of each task Deleted.
        if (null != updateIds) {
            Arrays.sort(updateIds);
        }

        List<Task> tasks = new ArrayList<>(taskIds.length);

        for (long taskId : taskIds) {
            Task task = TaskManager.findById(context, "com.dg.soda", taskId, true, false);
            if (null == task) continue;

            List<? extends WeakEntity> currentWeakEntities = getCurrentRelations(task);
            if (CollectionUtil.isNotEmpty(currentWeakEntities)) {
                for (WeakEntity weakEntity : currentWeakEntities) {
                    if (null != updateIds) {
                        // binarySearch returns a non-negative index only when the id is present.
                        if (Arrays.binarySearch(updateIds, weakEntity.getId()) > -1) {
                            // delete relation
                            weakEntity.setState(WeakEntityEnum.EntityState.Deleted);
                            // The task is added once for each matching relation, so one task with
                            // two matching tags is added twice.
                            tasks.add(task);
                        }
                    } else {
                        // delete relation
                        weakEntity.setState(WeakEntityEnum.EntityState.Deleted);
                        tasks.add(task);
                    }
                }
            }
        }

        if (!tasks.isEmpty()) {
            TaskManager.bulkUpdate(context, tasks, "com.dg.soda");
        }
    }

    //endregion

    //region private methods

    private boolean isOneToMany(Context context) {
        // Reads one boolean preference per relation kind. Its default comes from a string resource
        // parsed by Boolean.valueOf, which yields true only for "true", ignoring case. Assignees
        // have no preference and are always one-to-many.
        boolean isOneToMany;
        switch (bulkUpdateDataType) {
            case Folder:
                isOneToMany = settings.getBoolean(context.getString(R.string.key_pref_task_cardinality_folder)
                        , Boolean.valueOf(context.getString(R.string.pref_task_cardinality_folder_default)));
                break;
            case Context:
                isOneToMany = settings.getBoolean(context.getString(R.string.key_pref_task_cardinality_context)
                        , Boolean.valueOf(context.getString(R.string.pref_task_cardinality_context_default)));
                break;
            case Tag:
                isOneToMany = settings.getBoolean(context.getString(R.string.key_pref_task_cardinality_tag)
                        , Boolean.valueOf(context.getString(R.string.pref_task_cardinality_tag_default)));
                break;
            case Goal:
                isOneToMany = settings.getBoolean(context.getString(R.string.key_pref_task_cardinality_goal)
                        , Boolean.valueOf(context.getString(R.string.pref_task_cardinality_goal_default)));
                break;
            case Assignee:
                isOneToMany = true;
                break;
            default:
                throw new IllegalArgumentException();
        }
        return isOneToMany;
    }

    /**
     * Returns a raw Class, which is handed on unchanged to the WeakEntityManager lookups.
     */
    private Class getClazz() {
        Class<? extends WeakEntity> weakEntityClass;
        switch (bulkUpdateDataType) {
            case Folder:
                weakEntityClass = Folder.class;
                break;
            case Context:
                weakEntityClass = SodaContext.class;
                break;
            case Tag:
                weakEntityClass = Tag.class;
                break;
            case Goal:
                weakEntityClass = Goal.class;
                break;
            case Assignee:
                weakEntityClass = Assignee.class;
                break;
            default:
                throw new IllegalArgumentException();
        }
        return weakEntityClass;
    }

    /**
     * Every relation kind resolves against the same "com.dg.soda" authority; only the contract
     * table differs.
     */
    private Uri getUri() {
        Uri uri;
        switch (bulkUpdateDataType) {
            case Folder:
                uri = ProviderContract.Folder.getContentUri("com.dg.soda");
                break;
            case Context:
                uri = ProviderContract.Context.getContentUri("com.dg.soda");
                break;
            case Tag:
                uri = ProviderContract.Tag.getContentUri("com.dg.soda");
                break;
            case Goal:
                uri = ProviderContract.Goal.getContentUri("com.dg.soda");
                break;
            case Assignee:
                uri = ProviderContract.Assignee.getContentUri("com.dg.soda");
                break;
            default:
                throw new IllegalArgumentException();
        }
        return uri;
    }

    /**
     * Returns the task's own list rather than a copy built here, so additions, removals and state
     * changes made later show up in the task and in its serialized form.
     */
    private List<? extends WeakEntity> getCurrentRelations(Task task) {
        List<? extends WeakEntity> currentWeakEntities;
        switch (bulkUpdateDataType) {
            case Folder:
                currentWeakEntities = task.getFolderList();
                break;
            case Context:
                currentWeakEntities = task.getContextList();
                break;
            case Tag:
                currentWeakEntities = task.getTagList();
                break;
            case Goal:
                currentWeakEntities = task.getGoalList();
                break;
            case Assignee:
                currentWeakEntities = task.getAssigneeList();
                break;
            default:
                throw new IllegalArgumentException();
        }
        return currentWeakEntities;
    }

    /**
     * When {@code isOneToOne} is set, existing relations not among {@code updateIds} are dropped first;
     * then the entities for any missing ids are added and the list is sorted by title.
     */
    private void handleWeakEntity(Context context, boolean isOneToOne, Class weakEntityClass, List<? extends WeakEntity> currentWeakEntities, long[] updateIds, Uri uri) {

        // In one-to-one mode, relations whose id is absent from updateIds are dropped. New ones,
        // which were never stored, leave the list, and others are marked Deleted. Example: current
        // [A stored, B New] with updateIds [C] ends as [A Deleted, C].
        if (isOneToOne) {
            for (ListIterator<? extends WeakEntity> listIterator = currentWeakEntities.listIterator(); listIterator.hasNext(); ) {
                WeakEntity weakEntity = listIterator.next();
                if (!containKey(weakEntity, updateIds)) {
                    if (weakEntity.getState() == WeakEntityEnum.EntityState.New) {
                        // remove from list
                        listIterator.remove();
                    } else {
                        // delete relation
                        weakEntity.setState(WeakEntityEnum.EntityState.Deleted);
                    }
                } else if (weakEntity.getState() == WeakEntityEnum.EntityState.Deleted) {
                    // undelete relation
                    weakEntity.setState(null);
                }
            }
        }

        List<Long> newIds = new ArrayList<>();
        // Each id costs one findById lookup, and the result is matched against the list through
        // WeakEntity equality. Deleted entries are still in the list, so an id revived above is
        // not treated as new.
        for (long id : updateIds) {
            if (!currentWeakEntities.contains(WeakEntityManager.findById(context, weakEntityClass, "com.dg.soda", id))) {
                newIds.add(id);
            }
        }
        // The entities for all missing ids are fetched in one batch and appended after the
        // existing ones.
        List newWeakEntities = WeakEntityManager.findByIds(context, weakEntityClass, uri, newIds, true);
        currentWeakEntities.addAll(newWeakEntities);

        // Titles are compared in lower case using the device's default locale. emptyToDefault maps
        // a title to "", so such entries sort first. In one-to-many mode this is the only step
        // that can reorder a list without adding to it.
        Collections.sort(currentWeakEntities, new Comparator<WeakEntity>() {
            @Override
            public int compare(WeakEntity lhs, WeakEntity rhs) {
                return StringUtils.emptyToDefault(lhs.getTitle(), "").toLowerCase(Locale.getDefault())
                        .compareTo(StringUtils.emptyToDefault(rhs.getTitle(), "").toLowerCase(Locale.getDefault()));
            }
        });
    }

    /**
     * A linear scan is used because update does not sort updateIds, unlike remove, so binarySearch
     * cannot be used here.
     */
    private boolean containKey(WeakEntity e, long[] ids) {
        boolean ret = false;
        for (long id : ids) {
            if (e.getId() == id) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    //endregion

}
