/*
 * Resolves Android string and dimension resources by resource name at runtime rather than by
 * generated id. The TITLE_RES_KEY constants and enum constant names both act as those resource
 * names. getStringFromKey is the single lookup point, and the list and sort helpers call it once
 * per enum. getSortedValues orders enum constants by their resolved titles through sortByValue.
 */
package com.dg.soda.data.accessor.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.dg.soda.model.enums.BoardEnum;
import com.dg.soda.model.enums.Priority;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class ResourceHelper {

	private static final String TAG = "ResourceHelper";
	/**
	 * Each key must equal the name of a string resource exactly, otherwise getStringFromKey
	 * returns "n/a" for it.
	 */
	public static final String TITLE_RES_KEY_ALL_TASKS = "AllTasks";
	public static final String TITLE_RES_KEY_PRIORITY = "Priority";
	public static final String TITLE_RES_KEY_ACTIVE_ALARMS = "ActiveAlarms";
	public static final String TITLE_RES_KEY_NO_DUE_DATE = "NoDueDate";
	public static final String TITLE_RES_KEY_NEXT7DAYS = "Next7Days";
	public static final String TITLE_RES_KEY_NEXT7TO14DAYS = "From7To14Days";
	public static final String TITLE_RES_KEY_NEXT30DAYS = "Next30Days";
	public static final String TITLE_RES_KEY_NEXT15TO30DAYS = "From15To30Days";
	public static final String TITLE_RES_KEY_OVER30DAYS = "Over30Days";
	public static final String TITLE_RES_KEY_STARTED = "Started";
	public static final String TITLE_RES_KEY_TODAY = "Today";
	public static final String TITLE_RES_KEY_TOMORROW = "Tomorrow";
	public static final String TITLE_RES_KEY_OVERDUE = "Overdue";

	public static final String TITLE_RES_KEY_URGENT_IMPORTANT = "UrgentImportant";
	public static final String TITLE_RES_KEY_NOT_URGENT_IMPORTANT = "NotUrgentImportant";
	public static final String TITLE_RES_KEY_URGENT_NOT_IMPORTANT = "UrgentNotImportant";
	public static final String TITLE_RES_KEY_NOT_URGENT_NOT_IMPORTANT = "NotUrgentNotImportant";
	public static final String TITLE_RES_KEY_NO_START_DATE = "NoStartDate";
	public static final String TITLE_RES_KEY_INBOX = "Inbox";

	public static final String TITLE_RES_KEY_COMPLETED = "Completed";
	public static final String TITLE_RES_KEY_OUTLINE = "Outline";
	public static final String TITLE_RES_KEY_RECENTLY_ADDED = "RecentlyAdded";
	public static final String TITLE_RES_KEY_RECENTLY_MODIFIED = "RecentlyModified";
	public static final String TITLE_RES_KEY_RECENTLY_COMPLETED = "RecentlyCompleted";
	public static final String TITLE_RES_KEY_ANY_STATUS = "AnyStatus";
	public static final String TITLE_RES_KEY_NO_LOCATION = "NoLocation";
	public static final String TITLE_RES_KEY_ANY_TAG = "AnyTag";

	public static final String TITLE_RES_KEY_ANY_LOCATION = "AnyLocation";
	public static final String TITLE_RES_ANY_ASSIGNEE = "AnyAssignee";
	public static final String TITLE_RES_ANY_CONTEXT = "AnyContext";
	public static final String TITLE_RES_ANY_GOAL = "AnyGoal";
	public static final String TITLE_RES_ANY_FOLDER = "AnyFolder";
	public static final String TITLE_RES_KEY_NO_STATUS = "NoStatus";
	public static final String TITLE_RES_KEY_NO_TAG = "NoTag";
	public static final String TITLE_RES_NO_ASSIGNEE = "NoAssignee";
	public static final String TITLE_RES_NO_CONTEXT = "NoContext";
	public static final String TITLE_RES_NO_GOAL = "NoGoal";
	public static final String TITLE_RES_NO_FOLDER = "NoFolder";
	public static final String TITLE_RES_KEY_DUE_DATE = "DueDate";
	public static final String TITLE_RES_KEY_CALENDAR = "Calendar";
	public static final String TITLE_RES_KEY_MAIN = "Main";
	public static final String TITLE_RES_KEY_FOLDER = "Folder";
	public static final String TITLE_RES_KEY_PROJECTS = "Projects";
	public static final String TITLE_RES_KEY_TAG = "Tag";
	public static final String TITLE_RES_KEY_ASSIGNEE = "Assignee";
	public static final String TITLE_RES_KEY_CHECKLISTS = "Checklists";
	public static final String TITLE_RES_KEY_CUSTOM = "Custom";
	public static final String TITLE_RES_KEY_HOTLIST = "Hotlist";
	public static final String TITLE_RES_KEY_STARRED = "Starred";
	public static final String TITLE_RES_KEY_EISENHOWER = "UrgentImportantMatrix";
	public static final String TITLE_RES_KEY_START_DATE = "StartDate";
	public static final String TITLE_RES_KEY_STATUS = "Status";
	public static final String TITLE_RES_KEY_GOAL = "Goal";
	public static final String TITLE_RES_CONTEXT = "Context";

	/**
	 * These keys are the Priority constant names, so the string resources must be named exactly
	 * like the constants, for example "Top" and "High".
	 */
	public static final String TITLE_RES_KEY_TOP = Priority.Top.name();
	public static final String TITLE_RES_KEY_HIGH = Priority.High.name();
	public static final String TITLE_RES_KEY_MEDIUM = Priority.Medium.name();
	public static final String TITLE_RES_KEY_LOW = Priority.Low.name();
	public static final String TITLE_RES_KEY_NEGATIVE = Priority.Negative.name();

	/**
	 * Taken from the BoardName constant name, so renaming that constant changes which string
	 * resource is looked up.
	 */
	public static final String TITLE_RES_KEY_LOCATION = BoardEnum.BoardName.Location.name();

	/**
	 * Returns the string resource named by the given key, or "n/a" if the
	 * resource is not found.
	 * 
	 * @param context
	 *            context
	 * @param titleResKey
	 *            title resource key
	 * @return String title
	 */
	public static String getStringFromKey(Context context, String titleResKey) {
		// getIdentifier returns 0 when no string resource has this name, and getString(0) then
		// throws Resources.NotFoundException, which the catch below handles.
		String titleVal;
		try {
			titleVal = context.getString(context.getResources().getIdentifier(titleResKey, "string", context.getPackageName()));
		} catch (Resources.NotFoundException e) {
			// Only a missing resource is caught; the caller gets the literal "n/a" rather than
			// null, and the stack trace is logged under TAG.
			Log.e(TAG, String.format("Resource key not found: %s", titleResKey), e);
			titleVal = "n/a";
		}
		return titleVal;
	}

	/**
	 * Returns the list of titles named by the enum constants.
	 * 
	 * @param context
	 *            context
	 * @param titleEnumArray
	 *            array of title enums
	 * @return List of titles
	 */
	public static List<String> getStringsFromKeys(Context context, Enum<?>[] titleEnumArray) {
		// Arrays.asList wraps the array as a fixed-size list, which the list overload only reads.
		return getStringsFromKeys(context, Arrays.asList(titleEnumArray));
	}

	/**
	 * Returns the list of titles named by the enum constants.
	 * 
	 * @param context
	 *            context
	 * @param titleEnumList
	 *            list of enums
	 * @return List of titles
	 */
	public static List<String> getStringsFromKeys(Context context, List<? extends Enum<?>> titleEnumList) {
		// One title per enum in input order, with duplicates kept; for example [High, Low] gives
		// the titles of "High" and "Low" in that order.
		final List<String> titleValList = new ArrayList<String>(titleEnumList.size());
		for (final Enum<?> titleEnum : titleEnumList) {
			titleValList.add(getStringFromKey(context, titleEnum.name()));
		}
		return titleValList;
	}

	/**
	 * Returns 0 when no dimen resource has that name, so callers must check for 0 before passing
	 * the id to a resource lookup.
	 */
	public static int getDimenResId(Context context, String dimenResKey) {
		return context.getResources().getIdentifier(dimenResKey, "dimen", context.getPackageName());
	}

	public static List<Enum<?>> getSortedValues(Context context, Enum<?>[] valueEnumArray) {
		return getSortedValues(context, Arrays.asList(valueEnumArray));
	}

	/**
	 * Extracts values mapped by the enums and sorts them.
	 * 
	 * @param context
	 *            context
	 * @param valueEnumList
	 *            list of enums
	 * @return List of sorted enums
	 */
	public static List<Enum<?>> getSortedValues(Context context, List<Enum<?>> valueEnumList) {
		// Keyed by enum constant, so a constant listed twice collapses into one entry and the
		// result can be shorter than the input.
		final Map<Enum<?>, String> unsortedMap = new HashMap<Enum<?>, String>();
		for (final Enum<?> valueEnum : valueEnumList) {
			unsortedMap.put(valueEnum, getStringFromKey(context, valueEnum.name()));
		}

		final List<Enum<?>> sortedValueEnumList = new ArrayList<Enum<?>>(valueEnumList.size());
		// Orders by String.compareTo on the resolved titles, which is case-sensitive and not
		// locale-aware, so "Zeta" sorts before "alpha"; missing resources sort as "n/a".
		final Map<Enum<?>, String> sortedMap = ResourceHelper.sortByValue(unsortedMap);
		// The LinkedHashMap returned by sortByValue iterates its keys in sorted title order, which
		// this loop copies.
		for (final Enum<?> valueEnum : sortedMap.keySet()) {
			sortedValueEnumList.add(valueEnum);
		}
		return sortedValueEnumList;
	}

	/**
	 * Sorts the map entries by their values.
	 * 
	 * @param map
	 *            Map of unsorted values
	 * @return Map of sorted values
	 */
	private static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(final Map<K, V> map) {
		// The entries are copied into a list because a map cannot be sorted in place.
		final List<Map.Entry<K, V>> list = new LinkedList<Map.Entry<K, V>>(map.entrySet());
		// Collections.sort is stable, but entries with equal titles arrive in the unspecified
		// HashMap iteration order, so their relative order is not fixed.
		Collections.sort(list, new Comparator<Map.Entry<K, V>>() {
			public int compare(final Map.Entry<K, V> o1, final Map.Entry<K, V> o2) {
				return (o1.getValue()).compareTo(o2.getValue());
			}
		});

		// A LinkedHashMap keeps insertion order, so the sorted order survives when the entries are
		// put back into a map.
		final Map<K, V> result = new LinkedHashMap<K, V>();
		for (final Map.Entry<K, V> entry : list) {
			result.put(entry.getKey(), entry.getValue());
		}
		return result;
	}

}
