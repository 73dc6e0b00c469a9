/*
 * Builds and inspects the filter, sort and projection parts of Query objects for task, note and
 * notebook lists. A saved board list query is merged with quick filters from SharedPreferences:
 * the stored id lists are resolved through a content provider into JSON queries, and the quick
 * action options are added after them. Recursive walkers then search the merged filter tree for
 * the starred flag, a period day, an int value or a list of weak entity ids. setSortCriteria turns
 * the enabled sort criteria into ORDER BY terms, adding CASE projections and joins, and
 * setProjection fills in the column list. Every member is static, and all lasting state sits in
 * preferences and the provider.
 */
package com.dg.soda.data.accessor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseBooleanArray;

import com.dg.soda.commons.constant.GlobalEnum;
import com.dg.soda.commons.util.CollectionUtil;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.binding.BoardListBinding;
import com.dg.soda.data.accessor.dao.SortDao;
import com.dg.soda.data.accessor.provider.ProviderContract;
import com.dg.soda.datastore.Query;
import com.dg.soda.datastore.SortHelper;
import com.dg.soda.datastore.TableColumn;
import com.dg.soda.entity.sort.SortCriteria;
import com.dg.soda.entity.task.Assignee;
import com.dg.soda.entity.task.Folder;
import com.dg.soda.entity.task.Goal;
import com.dg.soda.entity.task.SodaContext;
import com.dg.soda.entity.task.Tag;
import com.dg.soda.entity.task.Task;
import com.dg.soda.model.enums.BoardEnum;
import com.dg.soda.model.enums.SortEntityTypeEnum;
import com.dg.soda.model.enums.TaskType;
import com.dg.soda.model.enums.ui.TaskTemplateFields;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Holds only static methods. The private constructor below keeps it from being instantiated.
 */
public final class QueryBuilderHelper {

    /**
     * Used as the key in the SparseBooleanArray that extractStarredFromFilters fills. It is 0, so
     * it is the same key that isStarredActiveInFilters reads back.
     */
    public static final int IDX_TASK_COUNT = 0;
    public static final int IDX_OVERDUE_TASK_COUNT = 1;

    private QueryBuilderHelper() {

    }

    /**
     * Merges the saved board query with the quick filters, passing parent id 0. It then searches
     * the resulting tree for a starred predicate with operator SET. The one-slot
     * SparseBooleanArray acts as an output flag that every level of the recursion can write to.
     * The result is false when no such predicate exists anywhere in the tree.
     */
    public static boolean isStarredActiveInFilters(final Context context, final String boardListId, final Query query) {
        final Query filterQuery = mergeBoardListQueryAndQuickFilterQuery(context, boardListId, query, 0L);
        final SparseBooleanArray isStarredActive = new SparseBooleanArray(1);

        extractStarredFromFilters(context, isStarredActive, filterQuery.getFilters());

        // An empty array means no match was found, and get(0) reads the slot written under
        // IDX_TASK_COUNT.
        return isStarredActive.size() > 0 && isStarredActive.get(0);
    }

    /**
     * Walks the filter tree depth first. Any filter that is not a FilterPredicate is cast to
     * CompositeFilter, so the tree may contain only those two kinds; any other kind would throw
     * ClassCastException.
     */
    private static void extractStarredFromFilters(final Context context, final SparseBooleanArray isStarredActive, final List<Query.Filter> filters) {
        if (filters.isEmpty()) {
            return;
        }

        for (final Query.Filter filter : filters) {
            if (filter instanceof Query.FilterPredicate) {
                final Query.FilterPredicate predicate = ((Query.FilterPredicate) filter);
                if (predicate.getPropertyName().equals(Query.FilterableField.starred.name()) && predicate.getOperator() == Query.FilterOperator.SET) {
                    isStarredActive.put(IDX_TASK_COUNT, true);
                    // This ends only the loop at the current depth, so enclosing levels keep
                    // scanning. That is harmless because writing true again leaves the flag
                    // unchanged.
                    break;
                }
            } else {
                extractStarredFromFilters(context, isStarredActive, ((Query.CompositeFilter) filter).getSubFilters());
            }
        }
    }

    /**
     * Returns the lower bound of the first BETWEEN predicate on start_date or due_date, in
     * depth-first order, as a Calendar in the default time zone. It returns null when no such
     * predicate exists. The value must be a List<String> whose first element parses as a long of
     * epoch millis. For example, a first element of "86400000" gives a Calendar one day after the
     * epoch.
     */
    public static Calendar extractDayFromPeriodFilter(final List<Query.Filter> filters) {
        if (filters.isEmpty()) {
            return null;
        }

        for (final Query.Filter filter : filters) {
            if (filter instanceof Query.FilterPredicate) {
                final Query.FilterPredicate predicate = ((Query.FilterPredicate) filter);
                if ((predicate.getPropertyName().equals(Query.FilterableField.start_date.name()) ||
                        predicate.getPropertyName().equals(Query.FilterableField.due_date.name())) &&
                        predicate.getOperator() == Query.FilterOperator.BETWEEN) {

                    // This cast is unchecked. A value of any other shape only fails when it is
                    // used, and a non-numeric first element makes parseLong throw
                    // NumberFormatException.
                    List<String> filterValues = (List<String>) predicate.getValue();
                    final Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(Long.parseLong(filterValues.get(0)));

                    return calendar;
                }
            } else {
                // A nested match returns at once. A null result lets the loop go on to the later
                // siblings.
                final Calendar calendar = extractDayFromPeriodFilter(((Query.CompositeFilter) filter).getSubFilters());
                if (calendar != null) {
                    return calendar;
                }
            }
        }

        return null;
    }

    /**
     * Searches the merged board and quick filter query, with parent id 0, for an EQUAL predicate
     * on the given property. It returns 0 when none is found.
     */
    public static int getIntValueFromFilters(final Context context, final String boardListId, final Query query, final String propertyName) {
        final Query filterQuery = mergeBoardListQueryAndQuickFilterQuery(context, boardListId, query, 0L);

        return getIntValueFromFilters(context, filterQuery.getFilters(), propertyName);
    }

    /**
     * A direct EQUAL match returns at once, even when its value is 0. A nested result of 0 counts
     * as not found, so the search moves on to later siblings. For example, a nested group holding
     * "0" followed by a sibling predicate holding "3" gives 3.
     */
    private static int getIntValueFromFilters(final Context context, final List<Query.Filter> filters, final String propertyName) {
        if (filters.isEmpty()) {
            return 0;
        }

        for (final Query.Filter filter : filters) {
            if (filter instanceof Query.FilterPredicate) {
                final Query.FilterPredicate predicate = ((Query.FilterPredicate) filter);
                if ((predicate.getPropertyName().equals(propertyName) &&
                        predicate.getOperator() == Query.FilterOperator.EQUAL)) {

                    List<String> filterValues = (List<String>) predicate.getValue();
                    // Only the first element of the value list is read. A non-integer string
                    // throws NumberFormatException.
                    return Integer.parseInt(filterValues.get(0));
                }
            } else {
                final int value = getIntValueFromFilters(context, ((Query.CompositeFilter) filter).getSubFilters(), propertyName);
                if (value != 0) {
                    return value;
                }
            }
        }

        return 0;
    }

    /**
     * Collects the first value of every EQUAL predicate on the property, in depth-first order,
     * from the merged board and quick filter query. Duplicates are kept, and the list is empty
     * when nothing matches.
     */
    public static List<Long> getWeakEntityIdsFromFilters(final Context context, final String boardListId, final Query query, final String propertyName) {
        final Query filterQuery = mergeBoardListQueryAndQuickFilterQuery(context, boardListId, query, 0L);
        final List<Long> additionalValues = new ArrayList<>();

        extractWeakEntityIdsFromFilters(context, additionalValues, filterQuery.getFilters(), propertyName);

        return additionalValues;
    }

    /**
     * Builds its filters from the parent task's own attributes plus the quick filters, instead of
     * from the board query. The ids collected therefore include the parent's values for the
     * property as well as any quick filter values.
     */
    public static List<Long> getWeakEntityIdsFromFilters(final Context context, final String boardListId, final Task parentTask, final String propertyName) {
        final Query filterQuery = mergeParentValuesAndQuickFilterQuery(context, boardListId, parentTask, propertyName);
        final List<Long> additionalValues = new ArrayList<>();

        extractWeakEntityIdsFromFilters(context, additionalValues, filterQuery.getFilters(), propertyName);

        return additionalValues;
    }

    /**
     * Unlike the int search, this does not stop at the first match. Every matching predicate at
     * every depth adds one id. A value that is not a number makes Long.valueOf throw
     * NumberFormatException.
     */
    private static void extractWeakEntityIdsFromFilters(final Context context, final List<Long> additionalValues, final List<Query.Filter> filters, final String propertyName) {
        if (filters.isEmpty()) {
            return;
        }

        for (final Query.Filter filter : filters) {
            if (filter instanceof Query.FilterPredicate) {
                final Query.FilterPredicate predicate = ((Query.FilterPredicate) filter);
                if ((predicate.getPropertyName().equals(propertyName) &&
                        predicate.getOperator() == Query.FilterOperator.EQUAL)) {

                    List<String> filterValues = (List<String>) predicate.getValue();
                    additionalValues.add(Long.valueOf(filterValues.get(0)));
                }
            } else {
                extractWeakEntityIdsFromFilters(context, additionalValues, ((Query.CompositeFilter) filter).getSubFilters(), propertyName);
            }
        }
    }

    /**
     * For each board name, reads an id list from the notebook filter preferences under the board
     * name, and an operator under the board name plus "_op". Here the operator defaults to OR,
     * while the task quick filters default to AND. The composite and its Notebook joins are added
     * to the query only when at least one group produced a filter.
     */
    public static void setNotebookFilters(final Context context, final String boardListId, final Query query) {
        final Query.CompositeFilter compositeFilter = new Query.CompositeFilter();

        for (BoardEnum.BoardName boardName : BoardEnum.BoardName.values()) {
            String filterIds = PrefsHelper.getNotebookFilters(context).getString(boardName.name(), null);
            String operator = PrefsHelper.getNotebookFilters(context).getString(boardName.name() + "_op", Query.LogicalOperator.OR.name());
            if (StringUtils.isNotEmpty(filterIds)) {
                // valueOf throws IllegalArgumentException if the stored operator string is not the
                // name of a LogicalOperator constant.
                addQuickFilters(context, boardListId, compositeFilter, filterIds, Query.LogicalOperator.valueOf(operator));
            }
        }

        if (CollectionUtil.isNotEmpty(compositeFilter.getSubFilters())) {
            query.addFilter(compositeFilter);
            query.prepareJoins(SortEntityTypeEnum.Notebook);
        }
    }

    /**
     * Returns null instead of an empty composite, so callers can tell there is nothing to add and
     * skip it.
     */
    private static Query.CompositeFilter getQuickFilter(final Context context, final String boardListId, final long parentTaskId) {
        final Query.CompositeFilter compositeFilter = new Query.CompositeFilter();
        addQuickFilters(context, boardListId, compositeFilter, parentTaskId);

        return compositeFilter.getSubFilters().size() == 0 ? null : compositeFilter;
    }

    /**
     * Parses the saved board query from JSON with the shared Gson instance, then merges it as the
     * overload below does.
     */
    public static Query mergeBoardListQueryAndQuickFilterQuery(final Context context, final String boardListId, final String sqlQueryJson, final long parentTaskId) {
        return mergeBoardListQueryAndQuickFilterQuery(context, boardListId, BoardListBinding.GSON.fromJson(sqlQueryJson, Query.class), parentTaskId);
    }

    /**
     * Builds a new Query instead of adding to savedBoardQuery. It copies the property and
     * direction of each saved sort predicate, wraps all saved filters in one composite so they
     * stay grouped, and then appends the quick filter composite. For example, saved filters A and
     * B plus quick filter Q give the tree [(A, B), AND (Q)].
     */
    public static Query mergeBoardListQueryAndQuickFilterQuery(final Context context, final String boardListId, final Query savedBoardQuery, final long parentTaskId) {
        final Query goalData = new Query();

        for (Query.SortPredicate sortPredicate : savedBoardQuery.getSortPredicates()) {
            goalData.addSort(sortPredicate.getPropertyName(), sortPredicate.getDirection());
        }

        // Adding the filter conditions of the activated board list
        if (savedBoardQuery.getFilters().size() > 0) {
            // Grouping the saved filters keeps their own operators inside the group, so the AND
            // joining the quick filters applies to the group as a whole.
            final Query.CompositeFilter compositeFilter = new Query.CompositeFilter();
            for (Query.Filter filter : savedBoardQuery.getFilters()) {
                compositeFilter.addFilter(filter);
            }
            goalData.addFilter(compositeFilter);
        }

        // Adding the filters that are part of the quick filters
        final Query.CompositeFilter quickFiltersCompositeFilter = getQuickFilter(context, boardListId, parentTaskId);
        if (quickFiltersCompositeFilter != null) {
            // AND is set only when something comes before the quick filters. A quick filter
            // composite that stands first keeps the operator it already has.
            if (goalData.getFilters().size() > 0) {
                quickFiltersCompositeFilter.setLogicalOperator(Query.LogicalOperator.AND);
            }

            goalData.addFilter(quickFiltersCompositeFilter);
        }

        // Runs once, after every filter has been added to the new query.
        goalData.prepareJoins(SortEntityTypeEnum.Task);

        return goalData;
    }

    /**
     * Turns each attribute of the parent task into EQUAL predicates, all created with AND,
     * including the first one. Status is added only when it is above 0. Every value is a
     * one-element string list, which matches the get(0) reads in the extraction methods. For
     * example, status 4 with tags 7 and 9 gives status=4 AND tag=7 AND tag=9, followed by the
     * quick filters built with the parent's id.
     */
    public static Query mergeParentValuesAndQuickFilterQuery(final Context context, final String boardListId, final Task parentTask, final String propertyName) {
        final Query query = new Query();

        if (parentTask.getStatus() > 0) {
            query.addFilter(new Query.FilterPredicate(Query.LogicalOperator.AND, TaskTemplateFields.status.name(), Query.FilterOperator.EQUAL, Collections.singletonList(Long.toString(parentTask.getStatus()))));
        }

        if (!parentTask.getAssigneeList().isEmpty()) {
            for (Assignee assignee : parentTask.getAssigneeList()) {
                query.addFilter(new Query.FilterPredicate(Query.LogicalOperator.AND, TaskTemplateFields.assignee.name(), Query.FilterOperator.EQUAL, Collections.singletonList(Long.toString(assignee.getId()))));
            }
        }

        if (!parentTask.getFolderList().isEmpty()) {
            for (Folder folder : parentTask.getFolderList()) {
                query.addFilter(new Query.FilterPredicate(Query.LogicalOperator.AND, TaskTemplateFields.folder.name(), Query.FilterOperator.EQUAL, Collections.singletonList(Long.toString(folder.getId()))));
            }
        }

        if (!parentTask.getContextList().isEmpty()) {
            for (SodaContext sodaContext : parentTask.getContextList()) {
                query.addFilter(new Query.FilterPredicate(Query.LogicalOperator.AND, TaskTemplateFields.context.name(), Query.FilterOperator.EQUAL, Collections.singletonList(Long.toString(sodaContext.getId()))));
            }
        }

        if (!parentTask.getTagList().isEmpty()) {
            for (Tag tag : parentTask.getTagList()) {
                query.addFilter(new Query.FilterPredicate(Query.LogicalOperator.AND, TaskTemplateFields.tag.name(), Query.FilterOperator.EQUAL, Collections.singletonList(Long.toString(tag.getId()))));
            }
        }

        if (!parentTask.getGoalList().isEmpty()) {
            for (Goal goal : parentTask.getGoalList()) {
                query.addFilter(new Query.FilterPredicate(Query.LogicalOperator.AND, TaskTemplateFields.goal.name(), Query.FilterOperator.EQUAL, Collections.singletonList(Long.toString(goal.getId()))));
            }
        }

        // Adding the filters that are part of the quick filters
        final Query.CompositeFilter quickFiltersCompositeFilter = getQuickFilter(context, boardListId, parentTask.getId());
        // The quick filters are joined with AND only when parent values were added before them.
        if (quickFiltersCompositeFilter != null) {
            if (query.getFilters().size() > 0) {
                quickFiltersCompositeFilter.setLogicalOperator(Query.LogicalOperator.AND);
            }

            query.addFilter(quickFiltersCompositeFilter);
        }

        // Called only after both the parent predicates and the quick filters are in place.
        query.prepareJoins(SortEntityTypeEnum.Task);

        return query;
    }

    /**
     * Adds the saved quick filter groups for every board name first, then the quick action
     * options. The order matters because each addition decides between AND and no operator by
     * checking whether the composite already has sub filters.
     */
    private static void addQuickFilters(final Context context, final String boardListId, final Query.CompositeFilter compositeFilter, final long parentTaskId) {
        for (BoardEnum.BoardName boardName : BoardEnum.BoardName.values()) {
            addQuickFilters(context, boardListId, compositeFilter, boardName.name());
        }

        addQuickActionableFilters(context, compositeFilter, parentTaskId);
    }

    /**
     * Applies three quick action preferences, and each predicate gets AND only when something
     * precedes it. Only the HIDE value of the completed option adds a filter here; the
     * MOVE_TO_BOTTOM value is handled in setSortCriteria. The hide-subtasks predicate is parent_id
     * = parentTaskId. With the 0 that the inspection methods pass, it keeps tasks whose parent_id
     * is 0. With a real task id, it keeps only that task's children.
     */
    private static void addQuickActionableFilters(final Context context, final Query.CompositeFilter compositeFilter, final long parentTaskId) {
        final SharedPreferences prefs = PrefsHelper.getQuickActionFilters(context);
        int hideCompletedOption = prefs.getInt(PrefKeys.quick_filter_hide_completed_option.name(), GlobalEnum.CompletedTaskFilterEnum.DONT_HIDE.code());
        if (hideCompletedOption == GlobalEnum.CompletedTaskFilterEnum.HIDE.code()) {
            compositeFilter.addFilter(new Query.FilterPredicate((compositeFilter.getSubFilters().size() > 0 ? Query.LogicalOperator.AND : null),
                    TableColumn.TaskColumns.completed.name(),
                    Query.FilterOperator.NOT_SET,
                    0));
        }

        boolean hideProjects = prefs.getBoolean(PrefKeys.quick_filter_hide_projects.name(), false);
        if (hideProjects) {
            compositeFilter.addFilter(new Query.FilterPredicate((compositeFilter.getSubFilters().size() > 0 ? Query.LogicalOperator.AND : null),
                    TableColumn.TaskColumns.type.name(),
                    Query.FilterOperator.NOT_EQUAL,
                    TaskType.Project.value()));
        }

        boolean hideSubtasks = prefs.getBoolean(PrefKeys.quick_filter_hide_subtasks.name(), false);
        if (hideSubtasks) {
            compositeFilter.addFilter(new Query.FilterPredicate((compositeFilter.getSubFilters().size() > 0 ? Query.LogicalOperator.AND : null),
                    TableColumn.TaskColumns.parent_id.name(),
                    Query.FilterOperator.EQUAL,
                    parentTaskId));
        }
    }

    /**
     * The id list is stored under the board name, and its operator under the board name plus
     * "_op", which defaults to AND. An empty or missing list adds nothing.
     */
    private static void addQuickFilters(final Context context, final String boardListId, final Query.CompositeFilter compositeFilter, final String boardName) {
        String filterIds = PrefsHelper.getQuickFilters(context).getString(boardName, null);
        String operator = PrefsHelper.getQuickFilters(context).getString(boardName + "_op", Query.LogicalOperator.AND.name());
        if (StringUtils.isNotEmpty(filterIds)) {
            addQuickFilters(context, boardListId, compositeFilter, filterIds, Query.LogicalOperator.valueOf(operator));
        }
    }

    /**
     * Loads the sql_query_json of each board list criteria row whose _id is in filterIds, for the
     * given board list. Each row is parsed into a Query and becomes one sub filter. Rows without
     * filters are skipped, and the groups are then joined with the given operator. For example,
     * ids "3,5" with OR, where row 3 has filter A and row 5 has B and C, give (A OR (B, C)). That
     * group is ANDed onto compositeFilter when compositeFilter already holds filters.
     */
    private static void addQuickFilters(final Context context, final String boardListId, final Query.CompositeFilter compositeFilter, final String filterIds, final Query.LogicalOperator operator) {
        // filterIds is placed inside the IN list exactly as given, so it must already be a
        // comma-separated list of ids; "3,5" gives _id IN (3,5).
        final String selection = String.format("_id IN (%s)", filterIds);
        final Uri uri = ProviderContract.BoardListCriteria.getContentUri(boardListId);
        // No sort order is passed, so the groups follow whatever row order the provider returns. A
        // null cursor adds nothing.
        final Cursor cursor = context.getContentResolver().query(uri, new String[]{TableColumn.BoardListColumns.sql_query_json.name()}, selection, null, null);

        if (cursor != null) {
            try {

                final Query.CompositeFilter boardListCompositeFilter = new Query.CompositeFilter();

                while (cursor.moveToNext()) {
                    // Column 0 is sql_query_json, because that is the only column requested.
                    final String sqlQueryJson = cursor.getString(0);
                    final Query query = BoardListBinding.GSON.fromJson(sqlQueryJson, Query.class);

                    if (query.getFilters().isEmpty()) {
                        continue;
                    }

                    Query.Filter boardListSubFilter;
                    if (query.getFilters().size() > 1) {
                        // A row with several filters is wrapped so that its filters stay together
                        // as one operand of the outer operator.
                        boardListSubFilter = new Query.CompositeFilter();
                        for (Query.Filter filter : query.getFilters()) {
                            ((Query.CompositeFilter) boardListSubFilter).addFilter(filter);
                        }
                    } else {
                        // A lone filter is used directly. When it is not the first group, its own
                        // logical operator is overwritten just below.
                        boardListSubFilter = query.getFilters().get(0);
                    }

                    // We skip this for the first element
                    if (boardListCompositeFilter.getSubFilters().size() > 0) {
                        boardListSubFilter.setLogicalOperator(operator);
                    }
                    boardListCompositeFilter.addFilter(boardListSubFilter);
                }

                // If at least one of the ids existed in the database
                if (boardListCompositeFilter.getSubFilters().size() > 0) {
                    // The group needs AND only when earlier groups or board names have already
                    // added sub filters.
                    if (compositeFilter.getSubFilters().size() > 0) {
                        boardListCompositeFilter.setLogicalOperator(Query.LogicalOperator.AND);
                    }

                    compositeFilter.addFilter(boardListCompositeFilter);
                }

            } finally {
                // Closing in finally releases the cursor even when JSON parsing throws.
                cursor.close();
            }
        }
    }

    /**
     * Reads the enabled sort criteria id for the entity type. The default of -1 means none is
     * enabled and falls back to the position sort. A value of 0 re-reads the query's existing sort
     * predicates, and a positive value loads that SortCriteria for the board list. The table
     * prefix is used only for the title sort and the generic pass-through sort. Any other entity
     * type throws IllegalStateException.
     */
    public static void setSortCriteria(final Context context, final String boardListId, final Query query, final SortEntityTypeEnum sortEntityType) {
        long sortCriteriaIdEnabled;
        String tablePrefix;

        switch (sortEntityType) {
            case Task:
                sortCriteriaIdEnabled = PrefsHelper.getTaskSortCriteria(context).getLong(PrefKeys.sort_criteria_id_enabled.name(), -1L);
                tablePrefix = "task.";
                break;
            case Note:
                sortCriteriaIdEnabled = PrefsHelper.getNoteSortCriteria(context).getLong(PrefKeys.sort_criteria_id_enabled.name(), -1L);
                tablePrefix = "";
                break;
            case Notebook:
                sortCriteriaIdEnabled = PrefsHelper.getNotebookSortCriteria(context).getLong(PrefKeys.sort_criteria_id_enabled.name(), -1L);
                tablePrefix = "notebook.";
                break;
            default:
                throw new IllegalStateException();
        }

        List<Query.SortPredicate> sortPredicateList = null;

        if (sortCriteriaIdEnabled == 0) { // Custom
            // The query's current sort string must be read here, before the sort predicates are
            // cleared further down, or the custom order would be lost.
            String sortPredicate = query.getSortPredicateForContentProvider();
            sortPredicateList = SortHelper.extractSortPredicate(sortPredicate);
        } else if (sortCriteriaIdEnabled > 0) { // Not the default.
            SortCriteria sortCriteria = SortDao.findById(context, boardListId, sortCriteriaIdEnabled);
            // A missing SortCriteria passes a null predicate on. If parsing yields null or an
            // empty list, the position fallback at the end applies.
            String sortPredicate = sortCriteria != null ? sortCriteria.getSortPredicate() : null;
            sortPredicateList = SortHelper.extractSortPredicate(sortPredicate);
        }

        int hideCompletedOption = PrefsHelper.getQuickActionFilters(context).getInt(PrefKeys.quick_filter_hide_completed_option.name(), GlobalEnum.CompletedTaskFilterEnum.DONT_HIDE.code());
        // MOVE_TO_BOTTOM is one value of the same preference that holds HIDE. The two settings are
        // therefore exclusive: completed tasks are either filtered out or sorted last, never both.
        boolean moveCompletedTasksToBottom = hideCompletedOption == GlobalEnum.CompletedTaskFilterEnum.MOVE_TO_BOTTOM.code();

        // Clearing makes the rebuilt list replace any earlier ordering instead of being appended
        // to it.
        query.getSortPredicates().clear();

        // The completed-to-bottom flag is the first to be added to the sort predicates,
        // so it will be the first ORDER BY clause in the query.
        // That means that everything else can change, but completed tasks will always be at the bottom
        if (sortEntityType == SortEntityTypeEnum.Task && moveCompletedTasksToBottom) {
            // Open tasks get 0 and completed tasks get 1. Sorted ASC as the first term, this puts
            // completed tasks last whatever direction the later terms use.
            query.addProjection("CASE WHEN task.completed > 0 THEN 1 ELSE 0 END AS case_completed_bottom");
            query.addSort("case_completed_bottom", Query.SortDirection.ASC);
        }

        if (CollectionUtil.isNotEmpty(sortPredicateList)) {
            for (Query.SortPredicate sortPredicate : sortPredicateList) {
                // Most branches follow one pattern. A flag column sorted ASC comes first, with 0
                // when the value is present and 1 when it is absent, so rows without the value
                // always go last. Then comes the value itself in the chosen direction.
                if (sortPredicate.getPropertyName().equals(Query.SortableTaskField.earliest_date.name())) {

                    // A row falls in group 0 when either date is above 0, and in group 1 when
                    // neither is set.
                    query.addProjection("CASE WHEN max(task.start_date, task.due_date) > 0 THEN 0 ELSE 1 END AS case_earliest_date_group");
                    query.addSort("case_earliest_date_group", Query.SortDirection.ASC);

                    // When both dates are set this is the smaller one. When one of them is 0, min
                    // is 0, so the other date is taken. For example, start 0 and due 500 give 500,
                    // while start 300 and due 500 give 300.
                    query.addProjection("CASE WHEN min("
                            + "task.start_date, "
                            + "task.due_date) > 0 "

                            + "THEN min(task.start_date, task.due_date) "
                            + "ELSE max(task.start_date, task.due_date) END AS case_earliest_date");

                    query.addSort("case_earliest_date", sortPredicate.getDirection());

                } else if (sortPredicate.getPropertyName().equals(Query.SortableTaskField.due_date.name())) {

                    query.addProjection("CASE WHEN task.due_date > 0 THEN 0 ELSE 1 END AS case_due_date");
                    query.addSort("case_due_date", Query.SortDirection.ASC);

                    // Without a set time, the UTC value gets ' 99:99' appended. As text, that
                    // sorts after any real ' hh:mm' suffix on the same prefix, so date-only tasks
                    // follow the timed tasks of that date when ascending.
                    query.addProjection("CASE WHEN task.due_time_set > 0 THEN task.due_date_utc "
                            + "ELSE task.due_date_utc || ' 99:99' END AS case_due_date_utc");

                    query.addSort("case_due_date_utc", sortPredicate.getDirection());

                } else if (sortPredicate.getPropertyName().equals(Query.SortableTaskField.start_date.name())) {

                    query.addProjection("CASE WHEN task.start_date > 0 THEN 0 ELSE 1 END AS case_start_date");
                    query.addSort("case_start_date", Query.SortDirection.ASC);

                    // Uses the same ' 99:99' ordering as the due date, applied to the start date.
                    query.addProjection("CASE WHEN task.start_time_set > 0 THEN task.start_date_utc "
                            + "ELSE task.start_date_utc || ' 99:99' END AS case_start_date_utc");

                    query.addSort("case_start_date_utc", sortPredicate.getDirection());

                } else if (sortPredicate.getPropertyName().equals(Query.SortableTaskField.completed.name())) {

                    // Here completed tasks get flag 0 and come first, then they are ordered by
                    // their completed value in the chosen direction.
                    query.addProjection("CASE WHEN task.completed > 0 THEN 0 ELSE 1 END AS case_completed");
                    query.addSort("case_completed", Query.SortDirection.ASC);

                    query.addSort("task.completed", sortPredicate.getDirection());

                } else if (sortPredicate.getPropertyName().equals(Query.SortableTaskField.parent_id.name())) {

                    // Joins the parent task row. Tasks without a parent take flag 1 and sort last,
                    // and parent titles compare without regard to case.
                    query.addJoin(Query.WeakEntitySortJoin.parent.joinPredicate);

                    query.addProjection("CASE WHEN parent._id IS NOT NULL THEN 0 ELSE 1 END AS case_parent_title_flag");
                    query.addSort("case_parent_title_flag", Query.SortDirection.ASC);

                    query.addProjection("CASE WHEN parent._id IS NOT NULL THEN parent.title ELSE '' END AS case_parent_title");
                    query.addSort("case_parent_title COLLATE NOCASE", sortPredicate.getDirection());

                } else if (sortPredicate.getPropertyName().equals(Query.SortableTaskField.status.name())) {

                    // Added through addAsFirstJoinPredicate rather than addJoin. Tasks without a
                    // status sort last, and the rest are ordered by the status title_ascii.
                    query.addAsFirstJoinPredicate(Query.WeakEntitySortJoin.status.joinPredicate);

                    query.addProjection("CASE WHEN status._id IS NOT NULL THEN 0 ELSE 1 END AS case_status_title_flag");
                    query.addSort("case_status_title_flag", Query.SortDirection.ASC);

                    query.addProjection("CASE WHEN status._id IS NOT NULL THEN status.title_ascii ELSE '' END AS case_status_title");
                    query.addSort("case_status_title", sortPredicate.getDirection());

                } else if (sortPredicate.getPropertyName().equals(Query.SortableTaskField.status_position.name())) {

                    query.addAsFirstJoinPredicate(Query.WeakEntitySortJoin.status.joinPredicate);

                    query.addProjection("CASE WHEN status._id IS NOT NULL THEN 0 ELSE 1 END AS case_status_rank_flag");
                    query.addSort("case_status_rank_flag", Query.SortDirection.ASC);

                    // The 0 given to rows without a status has no effect on their placement,
                    // because the flag term already puts those rows last.
                    query.addProjection("CASE WHEN status._id IS NOT NULL THEN status.position ELSE 0 END AS case_status_rank");
                    query.addSort("case_status_rank", sortPredicate.getDirection());

                    // Notebook specific
                } else if (sortEntityType == SortEntityTypeEnum.Notebook
                        && sortPredicate.getPropertyName().equals(Query.SortableNotebookField.folder.name())) {

                    query.addJoin(Query.WeakEntityNotebookSortJoin.folder.joinPredicate);

                    query.addProjection("CASE WHEN notebook_folder.weak_entity_id IS NOT NULL THEN 0 ELSE 1 END AS case_folder_flag");
                    query.addSort("case_folder_flag", Query.SortDirection.ASC);

                    // GROUP_CONCAT joins the titles of all folders linked to the notebook. A
                    // notebook in several folders is therefore sorted by that combined string.
                    query.addProjection("CASE WHEN notebook_folder.strong_entity_id IS NOT NULL "
                            + "THEN (SELECT GROUP_CONCAT(folder.title) "
                            + "FROM notebook_folder "
                            + "LEFT JOIN folder ON notebook_folder.weak_entity_id = folder._id "
                            + "WHERE notebook_folder.strong_entity_id = notebook._id) "
                            + "ELSE '' END AS case_folder");

                    query.addSort("case_folder COLLATE NOCASE", sortPredicate.getDirection());

                    // Task specific. Folder is a weak entity in tasks
                } else if (sortPredicate.getPropertyName().equals(Query.SortableTaskField.folder.name())) {

                    // Tasks are sorted the same way through the task_folder link table: tasks
                    // without a folder go last, and the rest by their concatenated folder titles,
                    // ignoring case.
                    query.addJoin(Query.WeakEntitySortJoin.folder.joinPredicate);

                    query.addProjection("CASE WHEN task_folder.weak_entity_id IS NOT NULL THEN 0 ELSE 1 END AS case_folder_flag");
                    query.addSort("case_folder_flag", Query.SortDirection.ASC);

                    query.addProjection("CASE WHEN task_folder.strong_entity_id IS NOT NULL "
                            + "THEN (SELECT GROUP_CONCAT(folder.title) "
                            + "FROM task_folder "
                            + "LEFT JOIN folder ON task_folder.weak_entity_id = folder._id "
                            + "WHERE task_folder.strong_entity_id = task._id) "
                            + "ELSE '' END AS case_folder");

                    query.addSort("case_folder COLLATE NOCASE", sortPredicate.getDirection());

                } else if (sortPredicate.getPropertyName().equals(Query.SortableTaskField.context.name())) {

                    // Same link table pattern as folders, using task_context and context titles.
                    query.addJoin(Query.WeakEntitySortJoin.context.joinPredicate);

                    query.addProjection("CASE WHEN task_context.weak_entity_id IS NOT NULL THEN 0 ELSE 1 END AS case_context_flag");
                    query.addSort("case_context_flag", Query.SortDirection.ASC);

                    query.addProjection("CASE WHEN task_context.strong_entity_id IS NOT NULL "
                            + "THEN (SELECT GROUP_CONCAT(context.title) "
                            + "FROM task_context "
                            + "LEFT JOIN context ON task_context.weak_entity_id = context._id "
                            + "WHERE task_context.strong_entity_id = task._id) "
                            + "ELSE '' END AS case_context");

                    query.addSort("case_context COLLATE NOCASE", sortPredicate.getDirection());

                } else if (sortPredicate.getPropertyName().equals(Query.SortableTaskField.tag.name())) {

                    // Same link table pattern, using task_tag and tag titles.
                    query.addJoin(Query.WeakEntitySortJoin.tag.joinPredicate);

                    query.addProjection("CASE WHEN task_tag.weak_entity_id IS NOT NULL THEN 0 ELSE 1 END AS case_tag_flag");
                    query.addSort("case_tag_flag", Query.SortDirection.ASC);

                    query.addProjection("CASE WHEN task_tag.strong_entity_id IS NOT NULL "
                            + "THEN (SELECT GROUP_CONCAT(tag.title) "
                            + "FROM task_tag "
                            + "LEFT JOIN tag ON task_tag.weak_entity_id = tag._id "
                            + "WHERE task_tag.strong_entity_id = task._id) "
                            + "ELSE '' END AS case_tag");

                    query.addSort("case_tag COLLATE NOCASE", sortPredicate.getDirection());

                } else if (sortPredicate.getPropertyName().equals(Query.SortableTaskField.goal.name())) {

                    // Same link table pattern, using task_goal and goal titles.
                    query.addJoin(Query.WeakEntitySortJoin.goal.joinPredicate);

                    query.addProjection("CASE WHEN task_goal.weak_entity_id IS NOT NULL THEN 0 ELSE 1 END AS case_goal_flag");
                    query.addSort("case_goal_flag", Query.SortDirection.ASC);

                    query.addProjection("CASE WHEN task_goal.strong_entity_id IS NOT NULL "
                            + "THEN (SELECT GROUP_CONCAT(goal.title) "
                            + "FROM task_goal "
                            + "LEFT JOIN goal ON task_goal.weak_entity_id = goal._id "
                            + "WHERE task_goal.strong_entity_id = task._id) "
                            + "ELSE '' END AS case_goal");

                    query.addSort("case_goal COLLATE NOCASE", sortPredicate.getDirection());

                } else if (sortPredicate.getPropertyName().equals(Query.SortableTaskField.assignee.name())) {

                    // Same link table pattern, using task_assignee and assignee titles.
                    query.addJoin(Query.WeakEntitySortJoin.assignee.joinPredicate);

                    query.addProjection("CASE WHEN task_assignee.weak_entity_id IS NOT NULL THEN 0 ELSE 1 END AS case_assignee_flag");
                    query.addSort("case_assignee_flag", Query.SortDirection.ASC);

                    query.addProjection("CASE WHEN task_assignee.strong_entity_id IS NOT NULL "
                            + "THEN (SELECT GROUP_CONCAT(assignee.title) "
                            + "FROM task_assignee "
                            + "LEFT JOIN assignee ON task_assignee.weak_entity_id = assignee._id "
                            + "WHERE task_assignee.strong_entity_id = task._id) "
                            + "ELSE '' END AS case_assignee");

                    query.addSort("case_assignee COLLATE NOCASE", sortPredicate.getDirection());

                } else if (sortPredicate.getPropertyName().equals(Query.SortableTaskField.reminder.name())) {

                    query.addJoin(Query.WeakEntitySortJoin.reminder.joinPredicate);

                    query.addProjection("CASE WHEN reminder.task_id IS NOT NULL THEN 0 ELSE 1 END AS case_reminder_flag");
                    query.addSort("case_reminder_flag", Query.SortDirection.ASC);

                    // Takes the earliest alarm among the task's reminders with status 0 or 1. A
                    // task whose reminders are all outside those statuses gets a value one below
                    // the value given to tasks with no reminder, so it sorts just before them. The
                    // flag term already keeps tasks with no reminder last.
                    query.addProjection("CASE WHEN reminder.task_id IS NOT NULL "

                            + "THEN IFNULL((SELECT MIN(reminder.alarm) "
                            + "FROM reminder "
                            + "WHERE reminder.task_id = task._id "
                            + "AND reminder.status IN (0,1)), 9999999999998) "
                            + "ELSE 9999999999999 END "
                            + "AS case_reminder_alarm");

                    query.addSort("case_reminder_alarm", sortPredicate.getDirection());

                } else if (sortPredicate.getPropertyName().equals(Query.SortableTaskField.repeat_pattern.name())) {

                    // Non-repeatable tasks last
                    query.addProjection("CASE WHEN task.repeat_pattern != '' THEN 0 ELSE 1 END AS case_repeat");
                    query.addSort("case_repeat", Query.SortDirection.ASC);
                    // The raw pattern text then orders the repeating tasks in the chosen
                    // direction.
                    query.addSort("task.repeat_pattern", sortPredicate.getDirection());

                } else if (sortPredicate.getPropertyName().equals(Query.SortableTaskField.title.name())) {

                    // Title sorting ignores case. Notes have an empty prefix, so they use the bare
                    // title column.
                    query.addSort(tablePrefix + "title COLLATE NOCASE", sortPredicate.getDirection());

                } else {
                    // Any other property is passed through as a column name with the table prefix;
                    // for a Notebook, position becomes notebook.position.
                    query.addSort(tablePrefix + sortPredicate.getPropertyName(), sortPredicate.getDirection());
                }
            }
        } else {
            // With no usable criteria, rows sort ascending by getKind() followed by ".position".
            // This uses the query's kind, not the table prefix, so notes are qualified as well.
            query.addSort(query.getKind() + "." + TableColumn.TaskColumns.position.name(), Query.SortDirection.ASC);
        }
    }

    /**
     * A null or empty projection is replaced with every column of the entity type, and the kind
     * prefix is then forced on. Otherwise the prefix follows addKindPrefix. A prefixed column
     * becomes kind.column AS column, so the result keeps the plain name; with kind K, title
     * becomes K.title AS title. Any other entity type throws IllegalStateException when the
     * projection is empty.
     */
    public static void setProjection(final Query query, String[] projection, final SortEntityTypeEnum sortEntityType, boolean addKindPrefix) {
        if (projection == null || projection.length == 0) {
            switch (sortEntityType) {
                case Task:
                    projection = TableColumn.columnNames(TableColumn.TaskColumns.class);
                    break;
                case Note:
                    projection = TableColumn.columnNames(TableColumn.NoteColumns.class);
                    break;
                case Notebook:
                    projection = TableColumn.columnNames(TableColumn.NotebookColumns.class);
                    break;
                default:
                    throw new IllegalStateException();
            }
            addKindPrefix = true;
        }

        final StringBuilder stringBuilder = new StringBuilder();

        for (String columnName : projection) {
            // One builder is reused for every column, so it has to be reset at the start of each
            // pass.
            stringBuilder.setLength(0);

            if (addKindPrefix) {
                stringBuilder.append(query.getKind()).append(".").append(columnName).append(" AS ");
            }

            stringBuilder.append(columnName);

            query.addProjection(stringBuilder.toString());
        }
    }

}
