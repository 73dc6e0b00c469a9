/*
 * Turns a date-filter value into a relative or absolute date and back again. The value is either a
 * pattern of sign, count and unit letter joined by ":", or a long millisecond timestamp. The
 * constructor parses the string at index 0 or 1 of a list into a header, unit, perspective and
 * count, then normalises common cases to named headers. getPattern rebuilds the string.
 * parsePatternToValue computes epoch milliseconds from the current time, snapped to the start or
 * end of the day or week depending on the filter operator and on whether this bean is the first or
 * second bound.
 */
package com.dg.soda.datastore;

import com.dg.soda.commons.util.CalendarUtil;

import java.util.Calendar;
import java.util.List;

public final class DateFilterBean {
	/**
	 * Selects the branch in parsePatternToValue; only "other" uses timeUnit and timeUnitValue for
	 * date arithmetic.
	 */
	private Query.TimeUnitHeader timeUnitHeader;
	private Query.TimeUnit timeUnit;
	private Query.TimePerspective timePerspective;
	private int timeUnitValue;
	/**
	 * Milliseconds since the epoch; read only when timeUnitHeader is date.
	 */
	private long date;
	/**
	 * True for the lower bound of a range and false for the upper bound, which decides
	 * start-of-day versus end-of-day for BETWEEN and the date-equality operators.
	 */
	private boolean firstValue;

	private static String TOKEN = ":";
	private static String DIGIT_REGEX = "\\d+";
	/**
	 * Numeric tokens of up to 3 digits are counts; longer ones, such as a 13-digit millisecond
	 * value, are read as an absolute date.
	 */
	private static int MAX_TIME_UNIT_DIGITS = 3;

	/**
	 * Ready-made patterns in sign:count:unit form; for example YESTERDAY is "-:1:D".
	 */
	public static final String YESTERDAY = "-" + TOKEN + "1" + TOKEN + "D";
	public static final String TODAY = "+" + TOKEN + "0" + TOKEN + "D";
	public static final String TOMORROW = "+" + TOKEN + "1" + TOKEN + "D";
	public static final String NOW = "+" + TOKEN + "0" + TOKEN + "N";

	private DateFilterBean() {
	}

	/**
	 * value is expected to be a List of pattern strings; this bean reads index 0 when firstValue
	 * is true and index 1 otherwise.
	 */
	public DateFilterBean(Object value, boolean firstValue) {
		this.firstValue = firstValue;
		// Defaults used when value is not a list or is too short: the first bound means today and
		// the second means tomorrow.
		timeUnitHeader = Query.TimeUnitHeader.today;
		timeUnit = Query.TimeUnit.days;
		timePerspective = Query.TimePerspective.Before;

		if (!firstValue) {
			timeUnitHeader = Query.TimeUnitHeader.tomorrow;
			timeUnit = Query.TimeUnit.days;
			timeUnitValue = 1;
			timePerspective = Query.TimePerspective.After;
		}

		int i = firstValue ? 0 : 1;
		if (value != null && value instanceof List) {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			List<Object> valueList = (List) value;

			if (valueList.size() > i) {
				// The element is cast to String, so a non-string entry throws ClassCastException.
				// Tokens are read in any order and later ones overwrite earlier ones; for example
				// "+:3:W" gives After, a count of 3, weeks and header other.
				String[] elements = ((String) valueList.get(i)).split(TOKEN);
				for (String element : elements) {
					if ("-".equals(element)) {
						timePerspective = Query.TimePerspective.Before;
					} else if ("+".equals(element)) {
						timePerspective = Query.TimePerspective.After;
					} else if ("N".equals(element)) {
						timeUnitHeader = Query.TimeUnitHeader.now;
						timeUnit = Query.TimeUnit.days;
					} else if ("D".equals(element)) {
						timeUnitHeader = Query.TimeUnitHeader.other;
						timeUnit = Query.TimeUnit.days;
					} else if ("W".equals(element)) {
						timeUnitHeader = Query.TimeUnitHeader.other;
						timeUnit = Query.TimeUnit.weeks;
					} else if ("M".equals(element)) {
						timeUnitHeader = Query.TimeUnitHeader.other;
						timeUnit = Query.TimeUnit.months;
					} else if ("Y".equals(element)) {
						timeUnitHeader = Query.TimeUnitHeader.other;
						timeUnit = Query.TimeUnit.years;
					} else if (element.matches(DIGIT_REGEX)) {
						if (element.length() <= MAX_TIME_UNIT_DIGITS) {
							timeUnitValue = Integer.valueOf(element);
						} else {
							timeUnitHeader = Query.TimeUnitHeader.date;
							date = Long.valueOf(element);
						}
					}
				}
			}
		}

		// Normalises day offsets to named headers: "-:1:D" becomes yesterday, "+:1:D" becomes
		// tomorrow, and a count of 0 with either sign becomes today.
		if (timeUnit == Query.TimeUnit.days && timeUnitHeader == Query.TimeUnitHeader.other) {
			if (timeUnitValue == 0) {
				timeUnitHeader = Query.TimeUnitHeader.today;
			} else if (timeUnitValue == 1) {
				if (timePerspective == Query.TimePerspective.Before) {
					if (timeUnitValue == 1) {
						timeUnitHeader = Query.TimeUnitHeader.yesterday;
					}
				} else {
					if (timeUnitValue == 1) {
						timeUnitHeader = Query.TimeUnitHeader.tomorrow;
					}
				}
			}
		}

		// "+:0:W" becomes currentWeek, so it resolves to the week's first or last day instead of
		// an offset of zero weeks.
		if (timeUnit == Query.TimeUnit.weeks && timeUnitHeader == Query.TimeUnitHeader.other && timeUnitValue == 0) {
			timeUnitHeader = Query.TimeUnitHeader.currentWeek;
		}

	}

	/**
	 * Rebuilds the pattern that the constructor parses: a date header writes only the digits, and
	 * the now header writes "N" in place of the unit. Otherwise the unit is written as
	 * timeUnit.shortName, which must match the letters the constructor reads for the pattern to
	 * parse back to the same values.
	 */
	public String getPattern() {
		StringBuilder sb = new StringBuilder();
		if (timeUnitHeader == Query.TimeUnitHeader.date) {
			sb.append(date);
		} else {
			sb.append(timePerspective == Query.TimePerspective.Before ? "-" : "+");
			sb.append(TOKEN);
			sb.append(timeUnitValue);
			sb.append(TOKEN);
			if (timeUnitHeader == Query.TimeUnitHeader.now) {
				sb.append("N");
			} else {
				sb.append(timeUnit.shortName);
			}

		}
		return sb.toString();
	}

	/**
	 * Starts from the current instant. The now header has no case here, so it returns the current
	 * time without any day snapping.
	 */
	public long parsePatternToValue(Query.FilterOperator filterOperator) {
		Calendar cal = Calendar.getInstance();

		switch (timeUnitHeader) {
		case yesterday:
			// Both sides of this comparison are the same constant, so yesterday always moves back
			// exactly one day whatever timePerspective holds.
			cal.add(Calendar.DAY_OF_MONTH, Query.TimePerspective.Before == Query.TimePerspective.Before ? -1 : 1);
			setBodEod(cal, filterOperator);
			break;
		case today:
			setBodEod(cal, filterOperator);
			break;
		case tomorrow:
			cal.add(Calendar.DAY_OF_MONTH, Query.TimePerspective.After == Query.TimePerspective.Before ? -1 : 1);
			setBodEod(cal, filterOperator);
			break;
		case currentWeek:
			// Replaces the calendar with the week boundary that CalendarUtil supplies when the
			// operator has one, so the current date is not used directly.
			Calendar bowEow = getBowEow(filterOperator);
			if (bowEow != null) {
				cal = bowEow;
			}
			break;
		case date:
			cal.setTimeInMillis(date);
			setBodEod(cal, filterOperator);
			break;
		case other:
			switch (timeUnit) {
			case days:
				// The count is signed by perspective; for example After with 3 days moves three
				// days ahead, and the result is then snapped to the start or end of that day.
				cal.add(Calendar.DAY_OF_MONTH, timeUnitValue * (timePerspective == Query.TimePerspective.After ? 1 : -1));
				setBodEod(cal, filterOperator);
				break;
			case weeks:
				cal.add(Calendar.WEEK_OF_YEAR, timeUnitValue * (timePerspective == Query.TimePerspective.After ? 1 : -1));
				setBodEod(cal, filterOperator);
				break;
			case months:
				cal.add(Calendar.MONTH, timeUnitValue * (timePerspective == Query.TimePerspective.After ? 1 : -1));
				setBodEod(cal, filterOperator);
				break;
			case years:
				cal.add(Calendar.YEAR, timeUnitValue * (timePerspective == Query.TimePerspective.After ? 1 : -1));
				setBodEod(cal, filterOperator);
				break;
			}
			break;
		}

		return cal.getTimeInMillis();
	}

	/**
	 * Range and equality operators snap the first bound to 00:00:00.000 and the second to
	 * 23:59:59.999, so whole days are covered. LESS_THAN_OR_EQUAL and GREATER_THAN use the end of
	 * the day, so the day is included or excluded as a whole, while LESS_THAN and
	 * GREATER_THAN_OR_EQUAL use its start. Any other operator leaves the time of day unchanged.
	 */
	private void setBodEod(Calendar cal, Query.FilterOperator filterOperator) {
		switch (filterOperator) {
		case BETWEEN:
		case DATE_EQUAL:
		case DATE_NOT_EQUAL:
			if (firstValue) {
				setBod(cal);
			} else {
				setEod(cal);
			}
			break;
		case LESS_THAN_OR_EQUAL:
		case GREATER_THAN:
			setEod(cal);
			break;
		case LESS_THAN:
		case GREATER_THAN_OR_EQUAL:
			setBod(cal);
			break;
		}
	}

	/**
	 * Uses the same operator-to-boundary mapping as setBodEod but with the first or last day of
	 * the week; for any other operator it returns null.
	 */
	private Calendar getBowEow(Query.FilterOperator filterOperator) {
		Calendar cal = null;

		switch (filterOperator) {
		case BETWEEN:
		case DATE_EQUAL:
		case DATE_NOT_EQUAL:
			if (firstValue) {
				cal = CalendarUtil.getFirstDayOfWeek();
				setBod(cal);
			} else {
				cal = CalendarUtil.getLastDayOfWeek();
				setEod(cal);
			}
			break;
		case LESS_THAN_OR_EQUAL:
		case GREATER_THAN:
			cal = CalendarUtil.getLastDayOfWeek();
			setEod(cal);
			break;
		case LESS_THAN:
		case GREATER_THAN_OR_EQUAL:
			cal = CalendarUtil.getFirstDayOfWeek();
			setBod(cal);
			break;
		}

		return cal;
	}

	private void setBod(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

	private void setEod(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
	}

	public Query.TimeUnitHeader getTimeUnitHeader() {
		return timeUnitHeader;
	}

	/**
	 * Named headers also reset unit, count and perspective, so getPattern stays consistent; for
	 * example tomorrow yields "+:1:D". The date and other headers leave those fields untouched.
	 */
	public void setTimeUnitHeader(Query.TimeUnitHeader timeUnitHeader) {
		this.timeUnitHeader = timeUnitHeader;

		switch (timeUnitHeader) {
		case yesterday:
			timeUnit = Query.TimeUnit.days;
			timeUnitValue = 1;
			timePerspective = Query.TimePerspective.Before;
			break;
		case now:
		case today:
			timeUnit = Query.TimeUnit.days;
			timeUnitValue = 0;
			timePerspective = Query.TimePerspective.After;
			break;
		case tomorrow:
			timeUnit = Query.TimeUnit.days;
			timeUnitValue = 1;
			timePerspective = Query.TimePerspective.After;
			break;
		case currentWeek:
			timeUnit = Query.TimeUnit.weeks;
			timeUnitValue = 0;
			timePerspective = Query.TimePerspective.After;
			break;
		}
	}

	public int getTimeUnitValue() {
		return timeUnitValue;
	}

	/**
	 * Does not update timeUnitHeader, so the count has no effect on parsePatternToValue unless the
	 * header is other.
	 */
	public void setTimeUnitValue(int timeUnitValue) {
		this.timeUnitValue = timeUnitValue;
	}

	public Query.TimeUnit getTimeUnit() {
		return timeUnit;
	}

	public void setTimeUnit(Query.TimeUnit timeUnit) {
		this.timeUnit = timeUnit;
	}

	public Query.TimePerspective getTimePerspective() {
		return timePerspective;
	}

	public void setTimePerspective(Query.TimePerspective timePerspective) {
		this.timePerspective = timePerspective;
	}

	public long getDate() {
		return date;
	}

	/**
	 * Does not switch timeUnitHeader to date, so this value is used only when
	 * setTimeUnitHeader(date) is also called.
	 */
	public void setDate(long date) {
		this.date = date;
	}

	/**
	 * Checks the fields rather than the header, so a pattern that was normalised to the yesterday
	 * header still matches.
	 */
	public boolean isYesterday() {
		return timePerspective == Query.TimePerspective.Before && timeUnitValue == 1 && timeUnit == Query.TimeUnit.days;
	}

	/**
	 * Ignores perspective, so both "-:0:D" and "+:0:D" count as today.
	 */
	public boolean isToday() {
		return timeUnitValue == 0 && timeUnit == Query.TimeUnit.days;
	}

	public boolean isTomorrow() {
		return timePerspective == Query.TimePerspective.After && timeUnitValue == 1 && timeUnit == Query.TimeUnit.days;
	}

	public boolean isNow() {
		return timeUnitHeader == Query.TimeUnitHeader.now;
	}
}
