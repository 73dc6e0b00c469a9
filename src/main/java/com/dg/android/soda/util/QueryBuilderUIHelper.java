/*
 * Turns saved query predicates into short rich text for display, and defines the operator sets the
 * query builder offers for each kind of field. Both toUiText overloads look up localized labels by
 * enum constant name through ResourceHelper, build an HTML string with the field label in bold,
 * and parse it with Html.fromHtml. The filter overload formats the operand according to the
 * operator and the field's FieldType. It hands dates to dateToString and turns stored ids or
 * numeric codes into entity titles or localized names. The nested enums carry no logic beyond the
 * FilterOperator mapping in SeekbarOperator and TextOperator and the name list in Placeholder.
 */
package com.dg.android.soda.util;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.dg.android.soda.R;
import com.dg.soda.commons.base.Preconditions;
import com.dg.soda.data.accessor.manager.WeakEntityManager;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.data.accessor.util.ResourceHelper;
import com.dg.soda.datastore.DateFilterBean;
import com.dg.soda.datastore.Query.FieldType;
import com.dg.soda.datastore.Query.FilterOperator;
import com.dg.soda.datastore.Query.FilterPredicate;
import com.dg.soda.datastore.Query.FilterableField;
import com.dg.soda.datastore.Query.SortPredicate;
import com.dg.soda.datastore.Query.SortableTaskField;
import com.dg.soda.datastore.Query.TimeUnitHeader;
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Holds only static helpers and nested enums, so it needs no state and no instance.
 */
public final class QueryBuilderUIHelper {

    /**
     * Blocks instantiation, because every member is static or a nested type.
     */
    private QueryBuilderUIHelper() {
    }

    /**
     * Composes readable text to present a filter predicate.
     * @param filterPredicate filter predicate
     * @return Composed text.
     */
    public static Spanned toUiText(Context context, String accountName, FilterPredicate filterPredicate) {
        // getPropertyName() must be the exact name of a FilterableField constant, or Enum.valueOf
        // throws IllegalArgumentException. That same constant name is then the key for the
        // localized field label.
        String filterField = ResourceHelper.getStringFromKey(context, FilterableField.valueOf(filterPredicate.getPropertyName()).name());
        FilterOperator filterOperator = filterPredicate.getOperator();
        // The operator label is looked up by the FilterOperator constant name, the same way the
        // field label is.
        String filterOperatorString = ResourceHelper.getStringFromKey(context, filterOperator.name());

        // Holds the operand text. It stays empty for operators that take no operand, so the result
        // is just the field label followed by the operator label.
        StringBuilder value = new StringBuilder();
        switch (filterOperator) {
            // These operators describe the field's own state, so no value is shown after the
            // operator text.
            case EMPTY:
            case NOT_EMPTY: {
                break;
            }
            case SET:
            case NOT_SET:
            case ALARM_ACTIVE:
            case ALARM_SNOOZED:
            case ALARM_FIRED:
            case ALARM_FIRED_RELOAD:
            case ALARM_DISMISSED:
            case ALARM_MISSING_DATE:
            case IS_NULL:
            case IS_NOT_NULL: {
                break;
            }
            // Shows a single date only. It is built with the true flag, the same flag the BETWEEN
            // branches below use for the first bound.
            case DATE_EQUAL:
            case DATE_NOT_EQUAL: {
                value.append(dateToString(context, new DateFilterBean(filterPredicate.getValue(), true), filterOperator));
                if (filterOperator == FilterOperator.BETWEEN) {
                    value.append(" ");
                    value.append(context.getString(R.string.between_operator));
                    value.append(" ");
                    value.append(dateToString(context, new DateFilterBean(filterPredicate.getValue(), false), filterOperator));
                }
                break;
            }
            default: {
                // Any operator not listed above renders its value here, based on the value's
                // runtime type: null, Collection, String or anything else.
                Object val = filterPredicate.getValue();
                if (val == null) {
                    // A missing value shows as the literal text NULL instead of failing on
                    // toString.
                    value.append("NULL");
                } else if (val instanceof Collection) {
                    // For collections, the field's declared data type decides the format, not the
                    // element types.
                    FilterableField field = FilterableField.valueOf(filterPredicate.getPropertyName());
                    FieldType fieldType = field.dataType;
                    switch (fieldType) {
                        case Date: {
                            // The first date comes from the true flag. For BETWEEN a second date
                            // is built with the false flag and joined using the localized between
                            // word.
                            value.append(dateToString(context, new DateFilterBean(val, true), filterOperator));
                            if (filterOperator == FilterOperator.BETWEEN) {
                                value.append(" ");
                                value.append(context.getString(R.string.between_operator));
                                value.append(" ");
                                value.append(dateToString(context, new DateFilterBean(val, false), filterOperator));
                            }
                            break;
                        }
                        default: {
                            // IN shows every element in a comma-separated list in parentheses, for
                            // example [3, 7] becomes "(3,7)".
                            if (filterOperator == FilterOperator.IN) {
                                value.append("(");
                                @SuppressWarnings("unchecked") Collection<Object> col = (Collection<Object>) val;
                                for (Object obj : col) {
                                    value.append(obj.toString());
                                    value.append(",");
                                }
                                // Removes the comma left after the last element before the closing
                                // parenthesis is added.
                                value.setLength(value.length() - 1);
                                value.append(")");
                            } else {
                                if (filterOperator == FilterOperator.BETWEEN) {
                                    // BETWEEN on a non-date field uses the first two list elements
                                    // as the bounds and ignores any further elements.
                                    FilterableField ff = FilterableField.valueOf(filterPredicate.getPropertyName());
                                    switch (ff) {
                                        case duration: {
                                            List<Object> durationValues = (List<Object>) val;
                                            // Duration bounds may be stored as any type whose
                                            // toString parses as an int. Each bound is rendered by
                                            // UIUtils.renderDuration so it reads as a duration and
                                            // not a bare number.
                                            value.append(UIUtils.renderDuration(context, new DurationBean(Integer.parseInt(durationValues.get(0).toString()))));
                                            value.append(" ");
                                            value.append(context.getString(R.string.between_operator));
                                            value.append(" ");
                                            value.append(UIUtils.renderDuration(context, new DurationBean(Integer.parseInt(durationValues.get(1).toString()))));
                                        }
                                        break;
                                        default: {
                                            List<Object> betweenValues = (List<Object>) val;
                                            value.append(betweenValues.get(0).toString());
                                            value.append(" ");
                                            value.append(context.getString(R.string.between_operator));
                                            value.append(" ");
                                            value.append(betweenValues.get(1).toString());
                                        }
                                    }
                                } else {
                                    // Every other operator on a collection shows only its first
                                    // element, turned into readable text according to the field.
                                    List<Object> listValues = (List<Object>) val;
                                    FilterableField ff = FilterableField.valueOf(filterPredicate.getPropertyName());
                                    switch (ff) {
                                        case status: {
                                            // The first element is read as a long entity id and
                                            // looked up for this account. If no entity is found,
                                            // nothing is appended, so the operand shows as empty.
                                            WeakEntity status = WeakEntityManager.findById(context, Status.class, accountName, Long.parseLong(listValues.get(0).toString()));
                                            if (status != null) {
                                                value.append(status.getTitle());
                                            }
                                        }
                                        break;
                                        case type: {
                                            // The type, priority, repeat-from and
                                            // due-date-modifier fields store integer codes. Each
                                            // code is mapped to its enum constant, and the
                                            // constant name is the key for the localized label.
                                            TaskType taskType = TaskType.getTaskType(Integer.parseInt(listValues.get(0).toString()));
                                            value.append(ResourceHelper.getStringFromKey(context, taskType.name()));
                                        }
                                        break;
                                        case duration: {
                                            value.append(UIUtils.renderDuration(context, new DurationBean(Integer.parseInt(listValues.get(0).toString()))));
                                        }
                                        break;
                                        case priority: {
                                            Priority priority = Priority.valueOf(Integer.parseInt(listValues.get(0).toString()));
                                            value.append(ResourceHelper.getStringFromKey(context, priority.name()));
                                        }
                                        break;
                                        case repeat_from: {
                                            RepeatFrom repeatFrom = RepeatFrom.valueOf(Integer.parseInt(listValues.get(0).toString()));
                                            value.append(ResourceHelper.getStringFromKey(context, repeatFrom.name()));
                                        }
                                        break;
                                        case context: {
                                            // Context, tag, goal and folder follow the status
                                            // pattern: the id is resolved within the given account
                                            // to a WeakEntity, and its title is shown only if it
                                            // exists.
                                            WeakEntity sodaContext =
                                                    WeakEntityManager.findById(context, SodaContext.class, accountName, Long.parseLong(listValues.get(0).toString()));
                                            if (sodaContext != null) {
                                                value.append(sodaContext.getTitle());
                                            }
                                        }
                                        break;
                                        case tag: {
                                            WeakEntity tag =
                                                    WeakEntityManager.findById(context, Tag.class, accountName, Long.parseLong(listValues.get(0).toString()));
                                            if (tag != null) {
                                                value.append(tag.getTitle());
                                            }
                                        }
                                        break;
                                        case goal: {
                                            WeakEntity goal =
                                                    WeakEntityManager.findById(context, Goal.class, accountName, Long.parseLong(listValues.get(0).toString()));
                                            if (goal != null) {
                                                value.append(goal.getTitle());
                                            }
                                        }
                                        break;
                                        case folder: {
                                            WeakEntity folder =
                                                    WeakEntityManager.findById(context, Folder.class, accountName, Long.parseLong(listValues.get(0).toString()));
                                            if (folder != null) {
                                                value.append(folder.getTitle());
                                            }
                                        }
                                        break;
                                        case due_date_modifier: {
                                            DateModifier modifier = DateModifier.valueOf(Integer.parseInt(listValues.get(0).toString()));
                                            value.append(ResourceHelper.getStringFromKey(context, modifier.name()));
                                        }
                                        break;
                                        default: {
                                            // Fields with no special handling show the first
                                            // element's toString unchanged.
                                            value.append(listValues.get(0).toString());
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (val instanceof String) {
                    // Plain strings are shown in single quotes, for example abc becomes 'abc', so
                    // they stand apart from the operator text.
                    value.append("'");
                    value.append(val);
                    value.append("'");
                } else {
                    value.append(val.toString());
                }
            }
        }

        // The operator label and the operand are HTML-escaped, so characters such as < or & in
        // user values show as literal text. Only the field label sits inside the bold tags.
        StringBuilder builder = new StringBuilder();
        builder.append("<b>").append(filterField).append("</b>")
                .append(" ")
                .append(TextUtils.htmlEncode(filterOperatorString))
                .append(" ")
                .append(TextUtils.htmlEncode(value.toString()));

        return Html.fromHtml(builder.toString());
    }

    /**
     * Builds the same bold-field layout for a sort predicate. getPropertyName() must name a
     * SortableTaskField constant, and the direction's constant name is the key for its localized
     * label.
     */
    public static Spanned toUiText(Context context, SortPredicate sortPredicate) {
        String filterField = ResourceHelper.getStringFromKey(context, SortableTaskField.valueOf(sortPredicate.getPropertyName()).name());
        String filterOperatorString = ResourceHelper.getStringFromKey(context, sortPredicate.getDirection().name());

        StringBuilder builder = new StringBuilder();
        builder.append("<b>").append(filterField).append("</b>")
                .append(" ")
                .append(filterOperatorString);

        return Html.fromHtml(builder.toString());
    }

    /**
     * Turns one bound of a date filter into text. The bean's time unit header picks an absolute
     * formatted date, the localized current-week label, or a relative phrase.
     */
    private static String dateToString(Context context, DateFilterBean dateFilter, FilterOperator filterOperator) {
        TimeUnitHeader timeUnitHeader = dateFilter.getTimeUnitHeader();
        switch (timeUnitHeader) {
            case date: {
                // The date pattern comes from the user's preference stored under a
                // resource-defined key, with a resource-defined default when it is unset.
                String formatSettings = context.getString(R.string.key_pref_date_format_task_filter);
                String dateFilterFormat = PrefsHelper.getSettings(context).getString(formatSettings, context.getString(R.string.pref_date_format_task_filter_default));
                // parsePatternToValue resolves the filter to a concrete time for this operator,
                // and Android DateFormat formats that time with the chosen pattern.
                return DateFormat.format(dateFilterFormat, dateFilter.parsePatternToValue(filterOperator)).toString();
            }
            case currentWeek:
                return ResourceHelper.getStringFromKey(context, timeUnitHeader.name());
            default: {
                // The named relative days are checked in a fixed order (yesterday, now, today,
                // tomorrow) and the first match wins. Only when none match is the numeric phrase
                // built.
                if (dateFilter.isYesterday()) {
                    return context.getString(R.string.Yesterday);
                } else if (dateFilter.isNow()) {
                    return context.getString(R.string.now);
                } else if (dateFilter.isToday()) {
                    return context.getString(R.string.today);
                } else if (dateFilter.isTomorrow()) {
                    return context.getString(R.string.tomorrow);
                } else {
                    // The numeric phrase is the unit value, the pluralized unit name, then the
                    // localized time perspective. For example, a value of 3 with unit days gives
                    // "3 ", the days plural chosen for quantity 3, a space, and the perspective
                    // label.
                    StringBuilder sb = new StringBuilder().append(dateFilter.getTimeUnitValue()).append(" ");

                    int quantityStringRes;
                    // Only days, weeks, months and years have plural resources. Any other unit
                    // fails the state check with its name in the message.
                    switch (dateFilter.getTimeUnit()) {
                        case days:
                            quantityStringRes = R.plurals.days;
                            break;
                        case weeks:
                            quantityStringRes = R.plurals.weeks;
                            break;
                        case months:
                            quantityStringRes = R.plurals.months;
                            break;
                        case years:
                            quantityStringRes = R.plurals.years;
                            break;
                        default:
                            Preconditions.checkState(false, "Unexpected TimeUnit:" + dateFilter.getTimeUnit());
                            // This assignment exists only to satisfy Java's definite-assignment
                            // rule after the failed check.
                            quantityStringRes = 0;
                    }
                    // The unit value is passed both as the quantity that selects the plural form
                    // and as the format argument for the plural string.
                    sb.append(context.getResources().getQuantityString(quantityStringRes, dateFilter.getTimeUnitValue(), dateFilter.getTimeUnitValue()));
                    sb.append(" ")
                            .append(ResourceHelper.getStringFromKey(context, dateFilter.getTimePerspective().name()));

                    return sb.toString();
                }
            }
        }
    }

    /**
     * Placeholders to be used in saved filters
     */
    public enum Placeholder {
        /**
         * Begin of day, current day
         */
        BOD("#BOD"),
        /**
         * End of day, current day
         */
        EOD("#EOD"),
        /**
         * Current timestamp
         */
        NOW("#NOW");

        /**
         * Holds the '#'-prefixed token stored in saved filters for this placeholder.
         */
        public String placeholder;

        private Placeholder(String placeholder) {
            this.placeholder = placeholder;
        }

        /**
         * Returns the constant names (BOD, EOD, NOW) in declaration order, not the '#' tokens. It
         * covers all constants no matter which instance it is called on.
         */
        public List<String> valuesAsString() {
            Placeholder[] values = Placeholder.values();
            List<String> valuesAsString = new ArrayList<String>(values.length);
            for (Placeholder placeholder : values) {
                valuesAsString.add(placeholder.name());
            }
            return valuesAsString;
        }
    }

    /**
     * Operators offered for seekbar-driven fields. Each constant wraps the FilterOperator with the
     * same name.
     */
    public enum SeekbarOperator {
        BETWEEN(FilterOperator.BETWEEN),
        GREATER_THAN(FilterOperator.GREATER_THAN),
        GREATER_THAN_OR_EQUAL(FilterOperator.GREATER_THAN_OR_EQUAL),
        LESS_THAN(FilterOperator.LESS_THAN),
        LESS_THAN_OR_EQUAL(FilterOperator.LESS_THAN_OR_EQUAL),
        EQUAL(FilterOperator.EQUAL),
        NOT_EQUAL(FilterOperator.NOT_EQUAL);

        private final FilterOperator operator;
        private SeekbarOperator(FilterOperator operator) {
            this.operator = operator;
        }
    }

    /**
     * Operators offered for free-text fields. Each constant wraps the FilterOperator with the same
     * name, including the ENDS_WIDTH spelling.
     */
    public enum TextOperator {
        CONTAINS(FilterOperator.CONTAINS),
        STARTS_WITH(FilterOperator.STARTS_WITH),
        ENDS_WIDTH(FilterOperator.ENDS_WIDTH),
        EQUAL(FilterOperator.EQUAL),
        NOT_EQUAL(FilterOperator.NOT_EQUAL),
        EMPTY(FilterOperator.EMPTY),
        NOT_EMPTY(FilterOperator.NOT_EMPTY);

        private final FilterOperator operator;
        private TextOperator(FilterOperator operator) {
            this.operator = operator;
        }
    }

    /**
     * The constant names in this and the following operator sets all match FilterOperator constant
     * names used elsewhere in this class. Each set lists the choices for one kind of field, here
     * date fields.
     */
    public enum DateOperator {
        BETWEEN,
        GREATER_THAN,
        GREATER_THAN_OR_EQUAL,
        LESS_THAN,
        LESS_THAN_OR_EQUAL,
        DATE_EQUAL,
        DATE_NOT_EQUAL,
        SET,
        NOT_SET
    }

    /**
     * Contains EQUAL, NOT_EQUAL, SET, NOT_SET
     */
    public enum EnumerationOperator {
        EQUAL,
        NOT_EQUAL,
        SET,
        NOT_SET
    }

    /**
     * Like EnumerationOperator, but without SET or NOT_SET, so the field cannot be tested for
     * being unset.
     */
    public enum MandatoryEnumerationOperator {
        EQUAL,
        NOT_EQUAL
    }

    /**
     * Adds ordering comparisons to equality, for enumerations whose values are ordered numeric
     * codes.
     */
    public enum MandatoryNumericEnumerationOperator {
        EQUAL,
        NOT_EQUAL,
        GREATER_THAN,
        GREATER_THAN_OR_EQUAL,
        LESS_THAN,
        LESS_THAN_OR_EQUAL
    }

    /**
     * Duration fields get range, comparison, equality and set checks. BETWEEN is shown through the
     * duration branch of toUiText.
     */
    public enum DurationOperator {
        BETWEEN,
        LESS_THAN,
        LESS_THAN_OR_EQUAL,
        GREATER_THAN,
        GREATER_THAN_OR_EQUAL,
        EQUAL,
        NOT_EQUAL,
        SET,
        NOT_SET
    }

    /**
     * Text operators plus IS_NULL and IS_NOT_NULL, so a note can be tested for having no value at
     * all.
     */
    public enum NoteEntityOperator {
        CONTAINS,
        STARTS_WITH,
        ENDS_WIDTH,
        EQUAL,
        NOT_EQUAL,
        EMPTY,
        NOT_EMPTY,
        IS_NOT_NULL,
        IS_NULL
    }

    /**
     * Contains EQUAL, NOT_EQUAL, SET, NOT_SET
     */
    public enum EntityOperator {
        EQUAL,
        NOT_EQUAL,
        SET,
        NOT_SET
    }

    /**
     * Contains EQUAL, NOT_EQUAL, SET, IS_NULL
     */
    public enum WeakEntityOperator {
        EQUAL,
        NOT_EQUAL,
        SET,
        IS_NULL
    }

    /**
     * Boolean fields are only tested as set or not set. Neither operator takes an operand.
     */
    public enum BooleanOperator {
        SET,
        NOT_SET
    }

    /**
     * Alarm-state operators plus IS_NULL. None of them take an operand, so toUiText shows only the
     * field and operator labels.
     */
    public enum ReminderOperator {
        ALARM_ACTIVE,
        ALARM_SNOOZED,
        ALARM_FIRED,
        ALARM_FIRED_RELOAD,
        ALARM_DISMISSED,
        ALARM_MISSING_DATE,
        IS_NULL
    }

    /**
     * Offers only SET and NOT_SET, like BooleanOperator, as a separate type.
     */
    public enum MutualExclusiveTextOperator {
        SET,
        NOT_SET
    }
}
