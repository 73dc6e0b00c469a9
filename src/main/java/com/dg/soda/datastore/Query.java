package com.dg.soda.datastore;

import com.dg.soda.commons.base.Joiner;
import com.dg.soda.commons.base.Objects;
import com.dg.soda.commons.base.Preconditions;
import com.dg.soda.model.enums.SortEntityTypeEnum;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Describes a query over datastore entities. It can describe filtering and
 * ordering of the query results. An option <code>kind</code> can be specified
 * to indicate a tables name
 * 
 * A query is composed of a filter and a list of sort predicates. In order for a
 * query to be satisfied, any entities must match all the provided filters.
 * <p>
 * Query instances are <i>Serializable</i>.
 */

public final class Query implements Serializable {

	public enum SortableNoteField {

		created("note.created"), modified("note.modified"), note("note.note");

		public String columnName;

		private SortableNoteField(String columnName) {
			this.columnName = columnName;
		}
	}

	public enum SortableTaskField {
		created("task.created"), modified("task.modified"), deleted(
				"task.deleted"), completed("task.completed"), starred(
				"task.starred"), title("task.title"), note("task.note"), type(
				"task.type"), parent_id("task.parent_id"), timezone(
				"task.timezone"), earliest_date(""), start_date(
				"task.start_date"), due_date("task.due_date"), repeat_pattern(
				"task.repeat_pattern"), repeat_from("task.repeat_from"), priority(
				"task.priority"), urgency("task.urgency"), importance(
				"task.importance"), energy("task.energy"), duration(
				"task.duration"), status("status.title"), status_position(
				"status.position"), assignee("task_assignee.weak_entity_id"), folder(
				"task_folder.weak_entity_id"), context(
				"task_context.weak_entity_id"), tag("task_tag.weak_entity_id"), goal(
				"task_goal.weak_entity_id"), reminder("reminder.alarm");

		public String columnName;

		private SortableTaskField(String columnName) {
			this.columnName = columnName;
		}
	}

	public enum SortableNotebookField {
		created("notebook.created"), modified("notebook.modified"), title(
				"notebook.title"), note("notebook.note"), folder(
				"notebook_folder.weak_entity_id");

		public String columnName;

		private SortableNotebookField(String columnName) {
			this.columnName = columnName;
		}
	}

	public enum WeakEntitySortJoin {
		parent("LEFT JOIN task AS parent ON task.parent_id = parent._id"), reminder(
				"LEFT JOIN reminder ON task._id = reminder.task_id"), status(
				"LEFT JOIN status ON task.status = status._id"), assignee(
				"LEFT JOIN task_assignee ON task._id = task_assignee.strong_entity_id"), folder(
				"LEFT JOIN task_folder ON task._id = task_folder.strong_entity_id"), context(
				"LEFT JOIN task_context ON task._id = task_context.strong_entity_id"), tag(
				"LEFT JOIN task_tag ON task._id = task_tag.strong_entity_id"), goal(
				"LEFT JOIN task_goal ON task._id = task_goal.strong_entity_id");

		public String joinPredicate;

		private WeakEntitySortJoin(String joinPredicate) {
			this.joinPredicate = joinPredicate;
		}
	}

	public enum WeakEntityNotebookSortJoin {
		folder("LEFT JOIN notebook_folder ON notebook._id = notebook_folder.strong_entity_id");

		public String joinPredicate;

		private WeakEntityNotebookSortJoin(String joinPredicate) {
			this.joinPredicate = joinPredicate;
		}
	}

	public enum WeakEntityFilterJoin {
		additional_note(
				"LEFT JOIN note ta%s ON task._id = ta%s.task_id"), reminder("LEFT JOIN reminder ta%s ON task._id = ta%s.task_id"), assignee(
				"LEFT JOIN task_assignee ta%s ON task._id = ta%s.strong_entity_id"), folder(
				"LEFT JOIN task_folder ta%s ON task._id = ta%s.strong_entity_id"), context(
				"LEFT JOIN task_context ta%s ON task._id = ta%s.strong_entity_id"), tag(
				"LEFT JOIN task_tag ta%s ON task._id = ta%s.strong_entity_id"), goal(
				"LEFT JOIN task_goal ta%s ON task._id = ta%s.strong_entity_id"), location(
				"LEFT JOIN task_location ta%s ON task._id = ta%s.strong_entity_id");

		public String joinPredicate;

		private WeakEntityFilterJoin(String joinPredicate) {
			this.joinPredicate = joinPredicate;
		}
	}

	public enum WeakEntityNotebookFilterJoin {
		folder("LEFT JOIN notebook_folder ta%s ON notebook._id = ta%s.strong_entity_id");

		public String joinPredicate;

		private WeakEntityNotebookFilterJoin(String joinPredicate) {
			this.joinPredicate = joinPredicate;
		}
	}

	public enum TimeUnitHeader {

		yesterday, today, now(FilterOperator.BETWEEN, FilterOperator.LESS_THAN,
				FilterOperator.LESS_THAN_OR_EQUAL, FilterOperator.GREATER_THAN,
				FilterOperator.GREATER_THAN_OR_EQUAL), tomorrow, currentWeek(
				FilterOperator.EQUAL), date, other;

		public FilterOperator[] allowedOperators;

		TimeUnitHeader(FilterOperator... operators) {
			this.allowedOperators = operators;
		}

	}

	public enum TimeUnit {

		days("D"), weeks("W"), months("M"), years("Y");

		public String shortName;
		public FilterOperator[] allowedOperators;

		TimeUnit(String shortName) {
			this.shortName = shortName;
		}

		TimeUnit(FilterOperator... operators) {
			this.allowedOperators = operators;
		}
	}

	public enum TimePerspective {
		Before("-"), After("");

		public String timeShiftOperator;

		TimePerspective(String operator) {
			this.timeShiftOperator = operator;
		}
	}

	/**
	 * Allowed operators in filter predicates.
	 */
	public enum FilterOperator {

		/**
		 * The less-than operator.
		 */
		LESS_THAN("<"),

		/**
		 * The less-than-or-equal-to operator.
		 */
		LESS_THAN_OR_EQUAL("<="),

		/**
		 * The greater-than operator.
		 */
		GREATER_THAN(">"),

		/**
		 * The greater-than-or-equal-to operator.
		 */
		GREATER_THAN_OR_EQUAL(">="),

		/**
		 * The equal-to operator.
		 */
		EQUAL("="),

		/**
		 * The not-equal-to operator.
		 */
		NOT_EQUAL("!="),

		/**
		 * The text empty operator.
		 */
		EMPTY("=", false),

		/**
		 * The text not-empty operator.
		 */
		NOT_EMPTY("!=", false),

		/**
		 * The set operator.
		 */
		SET("!=", false),

		/**
		 * The not-set operator.
		 */
		NOT_SET("=", false),

		/**
		 * The IN operator.
		 */
		IN("IN"),

		/**
		 * The BETWEEN operator.
		 */
		BETWEEN("BETWEEN"),

		/**
		 * The DATE EQUAL operator.
		 */
		DATE_EQUAL("BETWEEN"),

		/**
		 * The DATE NOT EQUAL operator.
		 */
		DATE_NOT_EQUAL("NOT BETWEEN"),

		/**
		 * The starts-with operator.
		 */
		STARTS_WITH("LIKE '%s%%'"),
		/**
		 * The ENDS_WIDTH operator.
		 */
		ENDS_WIDTH("LIKE '%%%s'"),

		/**
		 * The contains operator.
		 */
		CONTAINS("LIKE '%%%s%%'"),

		IS_NULL("IS NULL", false), IS_NOT_NULL("IS NOT NULL", false),

		ALARM_ACTIVE("="),
		ALARM_SNOOZED("="),
		ALARM_FIRED("="),
		ALARM_FIRED_RELOAD("="),
		ALARM_MISSING_DATE("="),
		ALARM_DISMISSED("=");

		private final String shortName;

		private final boolean valueRequired;

		/**
		 * Creates an operator with its SQL representation that requires a
		 * value.
		 */
		FilterOperator(String shortName) {
			this(shortName, true);
		}

		/**
		 * Creates an operator with its SQL representation.
		 */
		FilterOperator(String shortName, boolean valueRequired) {
			this.shortName = shortName;
			this.valueRequired = valueRequired;
		}

		@Override
		public String toString() {
			return shortName;
		}

		public boolean isValueRequired() {
			return valueRequired;
		}
	}

	/**
	 * sort predicate. Contains a name of a table column used to sort data and
	 * direction.
	 *
	 */
	public static final class SortPredicate implements Serializable {
		static final long serialVersionUID = -623786024456258081L;

		private final String propertyName;
		private final SortDirection direction;

		/**
		 * Constructor for SortPredicate.
		 * 
		 * @param propertyName
		 *            Name of table column
		 * @param direction
		 *            Sort direction.
		 */
		public SortPredicate(String propertyName, SortDirection direction) {
			java.util.Objects.requireNonNull(propertyName, "Property name was null");
			java.util.Objects.requireNonNull(direction, "Direction was null");

			this.propertyName = propertyName;
			this.direction = direction;
		}

		/**
		 * Reversed sort predicate
		 * 
		 * @return New SortPredicate with reversed sort order
		 */
		public SortPredicate reverse() {
			return new SortPredicate(propertyName,
					(direction == SortDirection.ASC ? SortDirection.DESC
							: SortDirection.ASC));
		}

		/**
		 * Returns name of table column.
		 * 
		 * @return Table column name
		 */
		public String getPropertyName() {
			return propertyName;
		}

		/**
		 * Returns used sort direction
		 * 
		 * @return Sort direction
		 */
		public SortDirection getDirection() {
			return direction;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}

			if (o == null || getClass() != o.getClass()) {
				return false;
			}

			SortPredicate otherSortPredicate = (SortPredicate) o;

			if (direction != otherSortPredicate.direction) {
				return false;
			}

			if (!propertyName.equals(otherSortPredicate.propertyName)) {
				return false;
			}

			return true;
		}

		@Override
		public int hashCode() {
			// CHECKSTYLE DISABLE MagicNumber FOR 1 LINE
			return propertyName.hashCode() * 31 + direction.hashCode();
		}

		@Override
		public String toString() {
			return propertyName
					+ ((direction == SortDirection.ASC) ? "" : " DESC");
		}
	}

	public enum SortDirection {

		/**
		 * The ascending direction.
		 */
		ASC,

		/**
		 * The descending direction.
		 */
		DESC;

	}

	/**
	 * The applied logical operation to the query.
	 */
	public enum LogicalOperator {
		AND("AND"), AND_NOT("AND NOT"), OR("OR"), OR_NOT("OR NOT");

		public String logicalOperator;

		private LogicalOperator(String logicalOperator) {
			this.logicalOperator = logicalOperator;
		}
	}

	public enum FilterableField {
		account("task.account_id", FieldType.System), created("task.created",
				FieldType.Date), modified("task.modified", FieldType.Date), deleted(
				"task.deleted", FieldType.Date), completed("task.completed",
				FieldType.Date), title("task.title", FieldType.Text), note(
				"task.note", FieldType.Text), additional_note(
				".note", FieldType.NoteEntity), type("task.type",
				FieldType.MandatoryEnumeration), starred("task.starred",
				FieldType.Boolean), parent_id("task.parent_id",
				FieldType.Boolean), timezone("task.timezone", FieldType.Text), start_date(
				"task.start_date", FieldType.Date), start_time_set(
				"task.start_time_set", FieldType.Boolean), due_date(
				"task.due_date", FieldType.Date), due_time_set(
				"task.due_time_set", FieldType.Boolean), due_date_modifier(
				"task.due_date_mod", FieldType.MandatoryEnumeration), repeat_pattern(
				"task.repeat_pattern", FieldType.BooleanText), repeat_from(
				"task.repeat_from", FieldType.MandatoryEnumeration), priority(
				"task.priority", FieldType.MandatoryNumericEnumeration), status(
				"task.status", FieldType.Entity), assignee(".weak_entity_id",
				FieldType.WeakEntity), folder(".weak_entity_id",
				FieldType.WeakEntity), context(".weak_entity_id",
				FieldType.WeakEntity), tag(".weak_entity_id",
				FieldType.WeakEntity), goal(".weak_entity_id",
				FieldType.WeakEntity), urgency("task.urgency",
				FieldType.Seekbar), importance("task.importance",
				FieldType.Seekbar), energy("task.energy", FieldType.Seekbar), duration(
				"task.duration", FieldType.Duration), reminder(".status",
				FieldType.Reminder);

		public String columnName;
		public FieldType dataType;

		private FilterableField(String columnName, FieldType type) {
			this.columnName = columnName;
			this.dataType = type;
		}

		public static FilterableField[] nonSystemValues() {
			List<FilterableField> result = new ArrayList<FilterableField>();
			for (FilterableField filterableField : values()) {
				if (filterableField.dataType != FieldType.System) {
					result.add(filterableField);
				}
			}

			return result.toArray(new FilterableField[result.size()]);
		}
	}

	public enum FieldType {
		Text, NoteEntity, BooleanText, Seekbar, Date, Boolean, Enumeration, MandatoryEnumeration, MandatoryNumericEnumeration, Duration, Entity, WeakEntity, Reminder, System
	}

	public enum FilterType {
		FilterPredicate, CompositeFilter;
	}

	String getFullTextSearch() {
		return fullTextSearch;
	}

	Query setFullTextSearch(String fullTextSearch) {
		this.fullTextSearch = fullTextSearch;
		return this;
	}

	private String kind = "";
	private final List<SortPredicate> sortPredicates = new ArrayList<SortPredicate>();
	private final List<Filter> filters = new ArrayList<Filter>();
	private final List<String> projectionSet = new ArrayList<String>();
	private final List<String> joins = new ArrayList<String>();
	private Boolean distinct;
	private transient String fullTextSearch;

	private static AtomicLong filterObjNr = new AtomicLong();

	/**
	 * Creates a query over the given table (kind).
	 */
	public Query(String kind, Boolean distinct) {
		this.kind = kind;
		this.distinct = distinct;
	}

	Query(Collection<SortPredicate> sort, Collection<Filter> filters,
			Collection<String> projection, boolean distinct,
			String fullTextSearch) {
		this.fullTextSearch = fullTextSearch;
		this.distinct = distinct;
		this.filters.addAll(filters);
		this.sortPredicates.addAll(sort);
		for (String p : projection) {
			this.addProjection(p);
		}
	}

	/**
	 * Creates a distinct query selecting all columns from the task table.
	 */
	public Query() {
		this("task", Boolean.TRUE);
	}

	public List<Filter> getFilters() {
		return filters;
	}

	private void readObject(ObjectInputStream ois) throws IOException,
			ClassNotFoundException {
		ois.defaultReadObject();

	}

	/**
	 * Query parameter to specify the the query should return distinct values.
	 * The distinct mode is Boolean.TRUE by default.
	 * 
	 * @param distinct
	 */
	public Query setDistinct(Boolean distinct) {
		this.distinct = distinct;
		return this;
	}

	/**
	 * Returns the distinct propriety. If Boolean.TRUE the query will return
	 * distinct values
	 * 
	 */
	public Boolean getDistinct() {
		return this.distinct;
	}

	/**
	 * Adds a filter that this query's results must satisfy.
	 * 
	 * @param filter
	 *            The filter of type Filter. It can be a single filter or a
	 *            composite filter.
	 * @return This Query.
	 */
	public Query addFilter(Filter filter) {
		if (!filters.isEmpty()) {
			Preconditions.checkState(filter.hasLogicalOperator());
		}

		if (!filters.contains(filter)) {
			filters.add(filter);
		}
		return this;
	}

	/**
	 * Adds an ascending sort to this query.
	 * 
	 * @param propertyName
	 *            Name of table column
	 * @return This Query object
	 */
	public Query addSort(String propertyName) {
		return addSort(propertyName, SortDirection.ASC);
	}

	/**
	 * Adds a sort to this query.
	 * 
	 * @param propertyName
	 *            Name of table column
	 * @param direction
	 *            Sort direction.
	 * @return This Query object.
	 */
	public Query addSort(String propertyName, SortDirection direction) {
		sortPredicates.add(new SortPredicate(propertyName, direction));
		return this;
	}

	/**
	 * Returns sort predicates
	 * 
	 * @return List of SortPredicate
	 */
	public List<SortPredicate> getSortPredicates() {
		return sortPredicates;
	}

	/**
	 * Adds a left join to the query. Used to join to tables, example: left join
	 * note on task._id = note.task_id
	 * 
	 * @param joinPredicate
	 *            String with join condition, applied to sql.
	 * @return This Query
	 */
	public Query addJoin(String joinPredicate) {
		if (!joins.contains(joinPredicate)) {
			joins.add(joinPredicate);
		}
		return this;
	}

	/**
	 * Adds a join predicate at the start of the join list, unless it is
	 * already present.
	 * 
	 * @return This Query
	 */
	public Query addAsFirstJoinPredicate(String joinPredicate) {
		if (!joins.contains(joinPredicate)) {
			joins.add(0, joinPredicate);
		}
		return this;
	}

	/**
	 * Adds columns which should be returned into the Query container.
	 * 
	 * @param prjItem
	 *            The column name.
	 * @return This Query object.
	 */

	public Query addProjection(String prjItem) {
		if (!projectionSet.contains(prjItem)) {
			projectionSet.add(prjItem);
		}
		return this;
	}

	/**
	 * Return all projection columns
	 * 
	 * @return List with column names
	 */
	public List<String> getProjections() {
		return projectionSet;
	}

	/**
	 * Reverse the current query. This function can inverses the current sort
	 * order of the entity retrieved with the query.
	 * 
	 * @return A new Query object with the inverted order.
	 */
	public Query reverse() {
		List<SortPredicate> reverseSortPredicates = new ArrayList<SortPredicate>(
				sortPredicates.size());
		for (SortPredicate prop : sortPredicates) {
			if (Boolean.TRUE.equals(distinct)) {
				/*
				 * With distinct, sort predicates on fields outside the
				 * projection keep their order.
				 */
				if (!projectionSet.contains(prop.getPropertyName())) {
					reverseSortPredicates.add(prop);
					continue;
				}
			}
			reverseSortPredicates.add(prop.reverse());
		}
		Query reversed = new Query(reverseSortPredicates, this.filters, this.projectionSet,
				Boolean.TRUE.equals(distinct), fullTextSearch);
		reversed.kind = kind;
		reversed.distinct = distinct;
		reversed.joins.addAll(joins);
		return reversed;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		Query q = (Query) o;
		if (!filters.equals(q.filters)) {
			return false;
		}

		if (!sortPredicates.equals(q.sortPredicates)) {
			return false;
		}

		if (!projectionSet.equals(q.projectionSet)) {
			return false;
		}

		if (distinct != q.distinct) {
			return false;
		}

		if (!Objects.equal(fullTextSearch, q.fullTextSearch)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(sortPredicates, filters, projectionSet,
				distinct, fullTextSearch);
	}

	@Override
	public String toString() {
		return toString(false, SortEntityTypeEnum.Task);
	}

	public String toString(boolean removeSort) {
		return toString(removeSort, SortEntityTypeEnum.Task);
	}

	/**
	 * Serialized query to String format.
	 * 
	 * @return The string
	 */

	public String toString(boolean removeSort, SortEntityTypeEnum sortEntityType) {

		prepareJoins(sortEntityType);

		StringBuilder s = new StringBuilder();

		s.append("SELECT ");

		// CHECKSTYLE DISABLE BooleanExpressionComplexity FOR 1 LINE
		if (distinct != null && distinct.booleanValue() == true) {
			s.append("DISTINCT ");
		}

		if (!projectionSet.isEmpty()) {
			Joiner.on(", ").appendTo(s, projectionSet);
		} else {
			s.append(kind).append(".*");
		}

		if (kind != null && kind.trim().length() > 0) {
			s.append(" FROM ").append(kind);
		}

		if (!joins.isEmpty()) {
			for (String join : joins) {
				s.append(" ").append(join);
			}
		}

		if (!filters.isEmpty()) {
			s.append(" WHERE ");
			if (removeSort) {
				s.append(" ( ");
			}
			Joiner.on("").appendTo(s, filters);
			if (removeSort) {
				s.append(" ) ");
			}
		}

		if (!sortPredicates.isEmpty() && !removeSort) {
			s.append(" ORDER BY ");
			Joiner.on(", ").appendTo(s, sortPredicates);
		}

		return s.toString();
	}

	/** Returns the requested kind (table name) */
	public String getKind() {
		return kind;
	}

	/**
	 * Return the join clause of the Query object in the format accepted by the
	 * framework content providers.
	 * 
	 * @return The join clause without where clause.
	 */
	public String getKindForContentProvider() {
		StringBuilder s = new StringBuilder(kind);

		if (!joins.isEmpty()) {
			for (String join : joins) {
				s.append(" ").append(join);
			}
		}

		return s.toString();
	}

	/**
	 * Return the filter clause of the Query object in the format accepted by
	 * the framework content providers.
	 * 
	 * @return The filter clause.
	 */
	public String getFilterForContentProvider() {

		StringBuilder s = new StringBuilder();
		Joiner.on("").appendTo(s, filters);
		return s.toString();
	}

	/**
	 * Return the sort predicate of the Query object in the format accepted by
	 * the framework content providers.
	 * 
	 * @return The sort predicate
	 */
	public String getSortPredicateForContentProvider() {
		StringBuilder s = new StringBuilder();
		Joiner.on(", ").appendTo(s, sortPredicates);
		return s.toString();
	}

	/**
	 * Return the projection set of the Query object in the format accepted by
	 * the framework content providers.
	 * 
	 * @return A list of strings which contain the projection set.
	 */
	public String[] getProjectionForContentProvider() {
		return projectionSet.toArray(new String[0]);
	}

	/**
	 * Remove recursive from root predicate
	 * 
	 * @param uuid
	 *            The UUID of the target filter
	 */
	public void removeFilter(String uuid) {
		removeFilter(this.filters, uuid);
	}

	/**
	 * The recursive code for filter removal. It iterates over the filters and,
	 * if the filter with the UUID was not found, it calls itself for nested
	 * CompositeFilters. The recursion stops when the filter with the specified
	 * UUID is found.
	 * 
	 * @param uuid
	 *            The UUID of the target filter
	 * @return A boolean which result the UUID was found(true) or not(false)
	 */
	public boolean removeFilter(List<Filter> filterList, String uuid) {
		int filterCount = filterList.size();
		for (int i = 0; i < filterCount; i++) {
			if (filterList.get(i).getUuid().equals(uuid)) {
				filterList.remove(i);
				return true;
			} else if (filterList.get(i) instanceof CompositeFilter) {
				CompositeFilter f = (CompositeFilter) filterList.get(i);
				if (removeFilter(f.getSubFilters(), uuid))
					return true;
			}
		}
		return false;
	}

	public void prepareJoins(SortEntityTypeEnum sortEntityType) {
		prepareJoins(filters, sortEntityType);
	}

	/**
	 * Inspect the query filters and build the join with other tables taking in
	 * account the sort type and the filter field names.
	 * 
	 * @param sortEntityType
	 *            The SortEntityTypeEnum type.
	 * @param filterList
	 *            The List of filters.
	 */
	private void prepareJoins(List<Filter> filterList,
			SortEntityTypeEnum sortEntityType) {
		boolean hasStatusFilter = false;
		for (Filter f : filterList) {
			if (f instanceof FilterPredicate) {
				FilterPredicate filterPredicate = (FilterPredicate) f;
				String fieldName = filterPredicate.getPropertyName();

				if (fieldName.equals(FilterableField.status.name())) {
					hasStatusFilter = true;
				} else if (fieldName.equals(FilterableField.additional_note
						.name())
						|| fieldName.equals(FilterableField.reminder.name())
						|| fieldName.equals(FilterableField.assignee.name())
						|| fieldName.equals(FilterableField.folder.name())
						|| fieldName.equals(FilterableField.context.name())
						|| fieldName.equals(FilterableField.tag.name())
						|| fieldName.equals(FilterableField.goal.name())) {
					String joinPredicate = sortEntityType == SortEntityTypeEnum.Task ? WeakEntityFilterJoin
							.valueOf(fieldName).joinPredicate
							: WeakEntityNotebookFilterJoin
									.valueOf(fieldName).joinPredicate;
					this.addJoin(String.format(joinPredicate, f.getId(),
							f.getId()));
				}
			} else if (f instanceof CompositeFilter) {
				CompositeFilter compositeFilter = (CompositeFilter) f;
				prepareJoins(compositeFilter.getSubFilters(), sortEntityType);
			}
		}

		if (hasStatusFilter) {
			this.addAsFirstJoinPredicate(WeakEntitySortJoin.valueOf(
					FilterableField.status.name()).joinPredicate);
		}
	}

	/**
	 * Checks that the filters are well formed.
	 * 
	 * @return The UUID of the first malformed filter, or null.
	 */
	public String validate() {
		return validate(this.filters);
	}

	private String validate(List<Filter> filterList) {

		String currentUUID = null;
		try {
			Query newQuery = new Query();

			for (Filter f : filterList) {
				currentUUID = f.getUuid();

				if (f instanceof FilterPredicate) {
					FilterPredicate fp = (FilterPredicate) f;
					newQuery.addFilter(new FilterPredicate(fp.logicalOperator,
							fp.propertyName, fp.operator, fp.value));
				} else {

					CompositeFilter rootCompositeFilter = (CompositeFilter) f;
					CompositeFilter newCompositeFilter = new CompositeFilter(
							rootCompositeFilter.logicalOperator);
					newQuery.addFilter(newCompositeFilter);

					String error = validate(rootCompositeFilter,
							newCompositeFilter);

					if (error != null) {
						currentUUID = error;
						return currentUUID;
					}

				}
				currentUUID = null;
			}
		} catch (Exception e) {
			System.out.println("Not well formed filter: " + currentUUID);
			return currentUUID;
		}
		return null;
	}

	private String validate(CompositeFilter rootCompositeFilter,
			CompositeFilter newCompositeFilter) {

		String UUIDError = rootCompositeFilter.uuid;
		try {

			Preconditions.checkArgument(rootCompositeFilter.subFilters.size() >= 2,
					"At least two sub filters are required.");

			for (Filter f : rootCompositeFilter.subFilters) {
				UUIDError = f.getUuid();
				if (f instanceof FilterPredicate) {
					FilterPredicate fp = (FilterPredicate) f;
					newCompositeFilter.addFilter(new FilterPredicate(
							fp.logicalOperator, fp.propertyName, fp.operator,
							fp.value));
				} else {
					CompositeFilter currentCompositeFilter = (CompositeFilter) f;
					CompositeFilter newNewcompositeFilter = new CompositeFilter(
							currentCompositeFilter.logicalOperator);
					newCompositeFilter.addFilter(newNewcompositeFilter);

					String error = validate(currentCompositeFilter,
							newNewcompositeFilter);
					if (error != null) {
						UUIDError = error;
						return UUIDError;
					}
				}
				UUIDError = null;
			}
		} catch (Exception e) {
			System.out.println("Not well formed filter: " + UUIDError);
			return UUIDError;
		}
		return null;
	}

	public static final class FilterPredicate implements
			com.dg.soda.datastore.Query.Filter {
		static final long serialVersionUID = 7681475799401864259L;

		private FilterOperator operator;

		private String propertyName;

		private Object value;

		private transient String uuid = UUID.randomUUID().toString();
		private transient long id = filterObjNr.incrementAndGet();

		private LogicalOperator logicalOperator;

		public FilterPredicate() {
		}

		private void readObject(ObjectInputStream ois) throws IOException,
				ClassNotFoundException {
			ois.defaultReadObject();
			uuid = UUID.randomUUID().toString();
			id = filterObjNr.incrementAndGet();
		}

		public FilterPredicate(LogicalOperator logicalOperator,
				String propertyName, FilterOperator operator, Object value) {
			init(propertyName, operator, value);
			this.logicalOperator = logicalOperator;
		}

		public void init(String propertyName, FilterOperator operator,
				Object value) {
			java.util.Objects.requireNonNull(propertyName, "Property name was null");
			java.util.Objects.requireNonNull(operator, "Operator was null");
			if (operator == FilterOperator.IN) {
				if (value instanceof Collection<?>) {
				} else if (value instanceof Iterable<?>) {
					List<Object> objs = new ArrayList<Object>();
					Iterable<?> iter = (Iterable<?>) value;
					for (Object obj : iter) {
						objs.add(obj);
					}
					value = objs;
				}
				Preconditions.checkArgument(
						((Collection<?>) value).size() > 0,
						"IN operator requires at least one arguments");
			} else if (operator == FilterOperator.BETWEEN) {
				if (value instanceof Collection<?>) {
				} else if (value instanceof Iterable<?>) {
					List<Object> objs = new ArrayList<Object>();
					Iterable<?> iter = (Iterable<?>) value;
					for (Object obj : iter) {
						objs.add(obj);
					}
					value = objs;
				}
				Preconditions.checkArgument(
						((Collection<?>) value).size() == 2,
						"BETWEEN operator requires two arguments");
			}

			this.propertyName = propertyName;
			this.operator = operator;
			this.value = value;
		}

		/**
		 * Delete the logical operator from the query.
		 */
		public void clearLocigalOperator() {
			this.logicalOperator = null;
		}

		/**
		 * Returns whether a logical operator is set.
		 */
		public boolean hasLogicalOperator() {
			return logicalOperator != null ? true : false;
		}

		/**
		 * Get the logical operator
		 * 
		 */
		public LogicalOperator getLogicalOperator() {
			return logicalOperator;
		}

		/**
		 * Set the logical operator.
		 * 
		 * @param lo
		 *            The LogicalOperator type.
		 */
		public void setLogicalOperator(LogicalOperator lo) {
			logicalOperator = lo;

		}

		/**
		 * Get the filter id.
		 */
		@Override
		public long getId() {
			return id;
		}

		@Override
		public String getUuid() {
			return uuid;
		}

		/**
		 * Returns the property name to use in this predicate. The property name
		 * may not be null.
		 * 
		 * @return The non-null property name.
		 */
		public String getPropertyName() {
			return propertyName;
		}

		/**
		 * Returns the operator to apply in this predicate. The operator may not
		 * be null.
		 * 
		 * @return The non-null operator.
		 */
		public FilterOperator getOperator() {
			return operator;
		}

		/**
		 * Returns the value against which to compare the entity's property.
		 * 
		 * @return The value, which may be null.
		 */
		public Object getValue() {
			return value;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}

			if (o == null || getClass() != o.getClass()) {
				return false;
			}

			FilterPredicate that = (FilterPredicate) o;

			if (logicalOperator != that.logicalOperator) {
				return false;
			}

			if (operator != that.operator) {
				return false;
			}

			if (!propertyName.equals(that.propertyName)) {
				return false;
			}

			if (!Objects.equal(value, that.value)) {
				return false;
			}

			return true;
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(logicalOperator, propertyName, operator,
					value);
		}

		@Override
		public int hashCodeNoFilterValues() {
			return Objects.hashCode(logicalOperator, propertyName, operator);
		}

		@Override
		public String toString() {
			StringBuilder s = new StringBuilder();

			if (this.logicalOperator != null) {
				s.append(" ").append(logicalOperator.logicalOperator)
						.append(" ");
			}

			FilterableField field = FilterableField.valueOf(this.propertyName);

			if (field.dataType == FieldType.Date) {
				s.append(parseDateFilter(field));
			} else {
				s.append(getExpressionFieldName(this, field))
						.append(" ")
						.append(this.operator.toString())
						.append(" ");

				if (value != null) {
					if (value instanceof String) {

						switch (operator) {
						case IS_NULL:
						case IS_NOT_NULL:
							break;
						case STARTS_WITH:
						case ENDS_WIDTH:
						case CONTAINS:
							// single quotes are doubled to keep the SQL literal intact
							return String.format(s.toString(), value.toString().replace("'", "''"));
						default:
							s.append("'").append(((String) value).replace("'", "''")).append("'");
							break;
						}

					} else if (value instanceof Collection<?>) {
						switch (operator) {
						case IN:
							s.append("(");
							Collection<?> l = (Collection<?>) value;
							for (Object o : l) {
								s.append(toSqlLiteral(o)).append(",");
							}
							s.setLength(s.length() - 1);
							s.append(")");
							break;
						case BETWEEN:
							Iterator<?> iterator = ((Collection<?>) value)
									.iterator();
							while (iterator.hasNext()) {
								s.append(toSqlLiteral(iterator.next()));
								if (iterator.hasNext()) {
									s.append(" AND ");
								}
							}
							break;
						case IS_NULL:
						case IS_NOT_NULL:
							break;
						case SET:
						case NOT_SET:
							s.append(0);
							break;
						case DATE_EQUAL:
						case DATE_NOT_EQUAL:
							s.append(new DateFilterBean(this.value, true)
									.parsePatternToValue(operator));
							s.append(" AND ");
							s.append(new DateFilterBean(this.value, false)
									.parsePatternToValue(operator));
							break;
						default:
							List<?> values = (List<?>) value;
							if (field.dataType == FieldType.Date) {
								s.append(new DateFilterBean(this.value, true)
										.parsePatternToValue(operator));
							} else {
								s.append(toSqlLiteral(values.get(0)));

							}
						}
					} else {
						s.append(toSqlLiteral(value));
					}
				} else {
					if (operator == FilterOperator.SET
							|| operator == FilterOperator.NOT_SET) {
						s.append(0);
					} else if (operator == FilterOperator.EMPTY
							|| operator == FilterOperator.NOT_EMPTY) {
						s.append("''");
					} else if (!operator.toString().endsWith("NULL")) {
						s.append("NULL");
					}
				}

			}
			return s.toString();
		}

		private static String toSqlLiteral(Object o) {
			if (o instanceof Number || o instanceof Boolean) {
				return o.toString();
			}
			return "'" + String.valueOf(o).replace("'", "''") + "'";
		}

		private Object getExpressionFieldName(Filter filter, FilterableField field) {
			if (this.propertyName.equals(FilterableField.additional_note.name())
					|| this.propertyName.equals(FilterableField.reminder.name())
					|| this.propertyName.equals(FilterableField.assignee.name())
					|| this.propertyName.equals(FilterableField.folder.name())
					|| this.propertyName.equals(FilterableField.context.name())
					|| this.propertyName.equals(FilterableField.tag.name())
					|| this.propertyName.equals(FilterableField.goal.name())) {
				return "ta" + filter.getId() + field.columnName;
			}

			return field.columnName;
		}

		private String parseDateFilter(FilterableField field) {
			StringBuilder filterValuae = new StringBuilder();
			switch (operator) {
			case BETWEEN:
				DateFilterBean fromDate = new DateFilterBean(value, true);
				DateFilterBean toDate = new DateFilterBean(value, false);
				if ((field == FilterableField.start_date || field == FilterableField.due_date)
						&& (fromDate.getTimeUnitHeader() == TimeUnitHeader.now
								|| toDate.getTimeUnitHeader() == TimeUnitHeader.now)) {
					filterValuae.append(resolveNowTime(field, fromDate, toDate));
				} else {
					filterValuae.append(field.columnName).append(" ")
							.append(operator.toString()).append(" ")
							.append(fromDate.parsePatternToValue(operator))
							.append(" AND ")
							.append(toDate.parsePatternToValue(operator));
				}
				break;
			case DATE_EQUAL:
			case DATE_NOT_EQUAL:
				filterValuae.append(field.columnName).append(" ")
						.append(operator.toString()).append(" ")
						.append(new DateFilterBean(value, true).parsePatternToValue(operator))
						.append(" AND ")
						.append(new DateFilterBean(value, false)
								.parsePatternToValue(operator));
				break;

			case SET:
			case NOT_SET:
				filterValuae.append(field.columnName).append(" ")
						.append(operator.toString()).append(" ")
						.append(0);
				break;
			default:
				DateFilterBean date = new DateFilterBean(value, true);
				if (date.getTimeUnitHeader() == TimeUnitHeader.now
						&& (field == FilterableField.start_date || field == FilterableField.due_date)) {
					filterValuae.append(resolveNowTime(field));
				} else {
					filterValuae.append(field.columnName).append(" ")
							.append(operator.toString()).append(" ")
							.append(date.parsePatternToValue(operator));
				}
			}
			return filterValuae.toString();
		}

		private String resolveNowTime(FilterableField field,
				DateFilterBean fromDate, DateFilterBean toDate) {

			Calendar calendar = Calendar.getInstance();
			boolean lowerDate = fromDate.getTimeUnitHeader() == TimeUnitHeader.now ? true
					: false;

			if (lowerDate) {
				calendar.set(Calendar.HOUR_OF_DAY, 00);
				calendar.set(Calendar.MINUTE, 00);
				calendar.set(Calendar.SECOND, 00);
				calendar.set(Calendar.MILLISECOND, 0);

			} else {
				calendar.set(Calendar.HOUR_OF_DAY, 23);
				calendar.set(Calendar.MINUTE, 59);
				calendar.set(Calendar.SECOND, 59);
				calendar.set(Calendar.MILLISECOND, 999);
			}

			String fieldName = field.columnName;
			String fieldTimeSet = field == FilterableField.start_date ? FilterableField.start_time_set
					.toString() : FilterableField.due_time_set.toString();

			StringBuilder filterValue = new StringBuilder();

			filterValue.append("((").append(fieldName).append(" BETWEEN ")
					.append(fromDate.parsePatternToValue(operator))
					.append(" AND ")
					.append(toDate.parsePatternToValue(operator)).append(" AND ")
					.append(fieldTimeSet).append(" = 1")
					.append(") OR (");
			if (fromDate.getTimeUnitHeader() == TimeUnitHeader.now) {
				filterValue.append(fieldName).append(" BETWEEN ")
						.append(calendar.getTimeInMillis()).append(" AND ")
						.append(toDate.parsePatternToValue(operator));
			} else {
				filterValue.append(fieldName).append(" BETWEEN ")
						.append(fromDate.parsePatternToValue(operator))
						.append(" AND ").append(calendar.getTimeInMillis());
			}

			filterValue.append(" AND ").append(fieldTimeSet).append(" = 0")
					.append("))");
			return filterValue.toString();
		}

		private String resolveNowTime(FilterableField field) {
			Calendar calendar = Calendar.getInstance();

			boolean lowerDate = operator == FilterOperator.GREATER_THAN
					|| operator == FilterOperator.GREATER_THAN_OR_EQUAL ? false
					: true;

			if (lowerDate) {
				calendar.set(Calendar.HOUR_OF_DAY, 00);
				calendar.set(Calendar.MINUTE, 00);
				calendar.set(Calendar.SECOND, 00);
				calendar.set(Calendar.MILLISECOND, 0);

			} else {
				calendar.set(Calendar.HOUR_OF_DAY, 23);
				calendar.set(Calendar.MINUTE, 59);
				calendar.set(Calendar.SECOND, 59);
				calendar.set(Calendar.MILLISECOND, 999);
			}

			String fieldName = field.columnName;
			String fieldTimeSet = field == FilterableField.start_date ? FilterableField.start_time_set
					.columnName : FilterableField.due_time_set.columnName;
			StringBuilder filter = new StringBuilder();
			filter.append("((")
					.append(fieldName)
					.append(" ")
					.append(operator.toString())
					.append(" ")
					.append(System.currentTimeMillis())
					.append(" AND ")
					.append(fieldTimeSet)
					.append(" = 1")
					.append(") OR (")
					.append(fieldName)
					.append(" ")
					.append(operator.toString())
					.append(" ")
					.append(calendar.getTimeInMillis())
					.append(" AND ").append(fieldTimeSet).append(" = 0")
					.append("))");
			return filter.toString();
		}
	}

	/**
	 * Opaque filter interface, which are either single filters or composite
	 * filters.
	 */
	public interface Filter extends Serializable {
		/**
		 * Explicitly defined serial version UID.
		 */
		public static final long serialVersionUID = -845113806195204425L;

		public void clearLocigalOperator();

		public LogicalOperator getLogicalOperator();

		public void setLogicalOperator(LogicalOperator lo);

		public boolean hasLogicalOperator();

		public String getUuid();

		public long getId();

		/**
		 * A hash code like hashCode(), but ignoring the filter values.
		 */
		int hashCodeNoFilterValues();

	}

	/**
	 * A composite filter which shape is defined in the logical operator.
	 * 
	 * 
	 */
	public static final class CompositeFilter implements
			com.dg.soda.datastore.Query.Filter {
		static final long serialVersionUID = 7930286402872420509L;
		private transient String uuid = UUID.randomUUID().toString();
		private long id = filterObjNr.incrementAndGet();

		private List<Filter> subFilters = new ArrayList<Filter>();

		/**
		 * The fiter's logical operator: {@code AND}, {@code AND NOT} or
		 * {@code OR}, {@code OR NOT}.
		 */
		private LogicalOperator logicalOperator;

		public CompositeFilter() {
		}

		private void readObject(ObjectInputStream ois) throws IOException,
				ClassNotFoundException {
			ois.defaultReadObject();
			uuid = UUID.randomUUID().toString();
		}

		public CompositeFilter(LogicalOperator logicalOperator) {
			this.logicalOperator = logicalOperator;
		}

		/**
		 * Clear the logical operator
		 */
		public void clearLocigalOperator() {
			logicalOperator = null;
		}

		/**
		 * Add the subfilter in the sub filters List. The subfilter can be
		 * FilterPredicate or CompositeFilter.
		 * 
		 * 
		 * @param filter
		 *            The subfilter.
		 * @return This CompositeFilter.
		 */
		public CompositeFilter addFilter(Filter filter) {
			if (!subFilters.isEmpty()) {
				Preconditions.checkState(filter.hasLogicalOperator());
			}

			if (!subFilters.contains(filter)) {
				subFilters.add(filter);

			}
			return this;
		}

		@Override
		public long getId() {
			return id;
		}

		@Override
		public String getUuid() {
			return uuid;
		}

		/**
		 * 
		 * Get the logical operator of the composite filter. {@code AND},
		 * {@code AND NOT} {@code OR}, {@code OR NOT}
		 * 
		 * 
		 * @return The logical operator.
		 */
		@Override
		public LogicalOperator getLogicalOperator() {
			return logicalOperator;
		}

		/**
		 * 
		 * Set the logical operator
		 * 
		 * 
		 * 
		 * @param lo
		 *            the LogicalOperator type.
		 */
		public void setLogicalOperator(LogicalOperator lo) {
			this.logicalOperator = lo;
		}

		public List<Filter> getSubFilters() {
			return subFilters;
		}

		@Override
		public boolean hasLogicalOperator() {
			return logicalOperator != null ? true : false;
		}

		@Override
		public String toString() {
			StringBuilder s = new StringBuilder();

			if (this.logicalOperator != null)
				s.append(" " + logicalOperator.logicalOperator + " ");

			s.append('(');
			Joiner.on("").appendTo(s, subFilters);
			return s.append(')').toString();
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(logicalOperator, subFilters);
		}

		@Override
		public int hashCodeNoFilterValues() {
			int hashCode = 31 + (logicalOperator == null ? 0 : logicalOperator.hashCode());
			for (Filter filter : subFilters) {
				hashCode = 31 * hashCode + filter.hashCodeNoFilterValues();
			}

			return hashCode;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}

			if (!(o instanceof CompositeFilter)) {
				return false;
			}

			CompositeFilter other = (CompositeFilter) o;

			if (logicalOperator != other.logicalOperator) {
				return false;
			}

			return subFilters.equals(other.subFilters);
		}
	}

}
