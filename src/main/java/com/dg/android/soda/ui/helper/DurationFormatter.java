/*
 * Builds a display string for a DurationBean from its non-zero days, hours and minutes in one of
 * three styles. The style index selects the number-to-unit separator, the unit resource and the
 * surrounding brackets from parallel arrays. Unit names come from plain strings in the abbreviated
 * and short styles and from plural resources in the normal style.
 */
package com.dg.android.soda.ui.helper;

import android.content.Context;
import android.content.res.Resources;

import com.dg.android.soda.R;
import com.dg.soda.model.DurationBean;

public final class DurationFormatter {
	private static final String GROUP_SEPARATOR = " ";
	public static final int STYLE_ABBREV = 0;
	public static final int STYLE_SHORT = 1;
	public static final int STYLE_NORMAL = 2;
	/**
	 * Indexed by style. A two-character entry is split into an opening and a closing character, a
	 * one-character entry is placed on both sides, and an empty entry adds nothing.
	 */
	private static final String[] BOUNDARY_TEXT = new String[]{"[]", "", ""};
	private static final String[] SEPARATOR_TEXT = new String[]{"", " ", " "};
	private static final StringValueRef[] RES_ID_DAYS = new StringValueRef[]{
		new StringValueRef(R.string.days_abbrev, false), 
		new StringValueRef(R.string.days_short, false), 
		new StringValueRef(R.plurals.days, true)};
	private static final StringValueRef[] RES_ID_HOURS = new StringValueRef[]{
		new StringValueRef(R.string.hours_abbrev, false),
		new StringValueRef(R.string.hours_short, false),
		new StringValueRef(R.plurals.hours, true)};
	private static final StringValueRef[] RES_ID_MINUTES = new StringValueRef[]{
		new StringValueRef(R.string.minutes_abbrev, false),
		new StringValueRef(R.string.minutes_short, false),
		new StringValueRef(R.plurals.minutes, true)};

	private DurationFormatter() {
	}

	/**
	 * formatStyle must be 0, 1 or 2 because it indexes the style arrays directly. A zero total
	 * returns an empty string, and units that are zero or negative are left out. For example, 1
	 * day and 30 minutes in STYLE_ABBREV gives "[1" + days_abbrev text + " 30" + minutes_abbrev
	 * text + "]", with no space between number and unit.
	 */
	public static String format(Context context,  DurationBean duration, int formatStyle) {
		if (duration.toMinutes() == 0){
			return "";
		}
		
		Resources res = context.getResources();

		StringBuilder formattedDuration = new StringBuilder();
		if (duration.days > 0) {
			formattedDuration.append(duration.days).
				append(SEPARATOR_TEXT[formatStyle]).
				append(resolveTextResId(res, RES_ID_DAYS[formatStyle], duration.days));
		}

		if (duration.hours > 0) {
			if (formattedDuration.length() > 0)
				formattedDuration.append(GROUP_SEPARATOR);
			formattedDuration.append(duration.hours).
				append(SEPARATOR_TEXT[formatStyle]).
				append(resolveTextResId(res, RES_ID_HOURS[formatStyle], duration.hours));
		}

		if (duration.minutes > 0) {
			if (formattedDuration.length() > 0)
				formattedDuration.append(GROUP_SEPARATOR);
			formattedDuration.append(duration.minutes).
				append(SEPARATOR_TEXT[formatStyle]).
				append(resolveTextResId(res, RES_ID_MINUTES[formatStyle], duration.minutes));
		}
		
		if (BOUNDARY_TEXT[formatStyle].length() == 1) {
			formattedDuration.insert(0, BOUNDARY_TEXT[formatStyle]).
				append(BOUNDARY_TEXT[formatStyle]);
		} else if (BOUNDARY_TEXT[formatStyle].length() == 2) {
			formattedDuration.insert(0, BOUNDARY_TEXT[formatStyle].subSequence(0, 1)).
			append(BOUNDARY_TEXT[formatStyle].subSequence(1, 2));
		}
		
		return formattedDuration.toString();
	}

	/**
	 * Plural resources are chosen by the numeric value, so the normal style can show the singular
	 * or plural unit name.
	 */
	private static String resolveTextResId(Resources res, StringValueRef resId, int value){
		if (resId.isPlural)
			return res.getQuantityString(resId.resId, value);
		else
			return res.getString(resId.resId);
	}

	public static class StringValueRef {
		public int resId;
		public boolean isPlural;

		public StringValueRef(int resId, boolean isPlural) {
			super();
			this.resId = resId;
			this.isPlural = isPlural;
		}
	}

}
