/*
 * Renders a timestamp into a TextView as a relative day label or a formatted date, optionally
 * followed by the time, and may recolor the text by how many days the date lies from today.
 * decorateDate picks one of seven buckets: passed, today, tomorrow, next 7, 7 to 14, under 30, and
 * 30 or over. A DateDecorator maps each bucket to a pair of resource ids: one keys a boolean in
 * TasklistDecorator.USE_DATE_COLOR and the other keys a color in TasklistDecorator.DATE_COLOR. The
 * due-date and start-date decorators differ only in which ids they return.
 */
package com.dg.android.soda.ui.helper;

import android.content.Context;
import android.text.format.DateFormat;
import android.widget.TextView;

import com.dg.android.soda.R;
import com.dg.soda.data.accessor.util.CalendarHelper;

import java.util.Calendar;

public class DateColorHelper {
	/**
	 * Both decorators hold no state, so these shared instances can be passed to decorateDate from
	 * anywhere.
	 */
	public static final DateDecorator DUE_DATE_DECORATOR = new DueDateDecorator();
	public static final DateDecorator START_DATE_DECORATOR = new StartDateDecorator();

	private DateColorHelper() {
	}

	/**
	 * When the bucket's flag is false, setTextColor is skipped and the view keeps whatever color
	 * it already had, so a reused TextView can carry an earlier color; the text itself is always
	 * replaced.
	 */
	public static void decorateDate(Context context, TextView textView, long date, boolean showTime, DateDecorator decorator) {
		
		
		final StringBuilder dateStr = new StringBuilder();
		// The date is copied into a Calendar and cut to midnight in the default time zone, so only
		// the calendar day, not the time, affects the day difference below.
		Calendar dateTime = Calendar.getInstance();
		dateTime.setTimeInMillis(date);
		dateTime.set(Calendar.HOUR_OF_DAY, 0);
		dateTime.set(Calendar.MINUTE, 0);
		dateTime.set(Calendar.SECOND, 0);
		dateTime.set(Calendar.MILLISECOND, 0);
		// Milliseconds between the two midnights are divided by 86,400,000 per day and rounded to
		// the nearest whole day, since a daylight-saving change can make a day shorter or longer.
		// For example, a date tomorrow at 15:30 becomes tomorrow 00:00, and if getTodayBod() gives
		// today 00:00 the result is 1.0, which selects the tomorrow branch. The value stays a
		// double and is compared with == against whole numbers.
		double daysFromToday = Math.round((double)(dateTime.getTimeInMillis() - CalendarHelper.getTodayBod().getTimeInMillis()) / (double)(1000*60*60*24));
		
		// Two or more days back: shown as a formatted date but colored with the same passed-date
		// pair as yesterday.
		if (daysFromToday < -1){
			dateStr.append(DateFormat.format(TasklistDecorator.DATE_FORMAT, date));
			if (TasklistDecorator.USE_DATE_COLOR.get(decorator.getUsePassedDateColorResId())) 
				textView.setTextColor(TasklistDecorator.DATE_COLOR.get(decorator.getPassedDateColorResId())); 
		}else if (daysFromToday == -1){
			dateStr.append(context.getString(R.string.Yesterday));
			if (TasklistDecorator.USE_DATE_COLOR.get(decorator.getUsePassedDateColorResId())) 
				textView.setTextColor(TasklistDecorator.DATE_COLOR.get(decorator.getPassedDateColorResId())); 
		}else if (daysFromToday == 0){
			dateStr.append(context.getString(R.string.today));
			// The time of day counts only when showTime is set. Then a date earlier today whose
			// time has already gone by takes the passed color, while without showTime any date
			// today gets the today color.
			if (showTime && date < System.currentTimeMillis()){
				if (TasklistDecorator.USE_DATE_COLOR.get(decorator.getUsePassedDateColorResId())) 
					textView.setTextColor(TasklistDecorator.DATE_COLOR.get(decorator.getPassedDateColorResId())); 
			}else{
				if (TasklistDecorator.USE_DATE_COLOR.get(decorator.getUseTodayColorResId())) 
					textView.setTextColor(TasklistDecorator.DATE_COLOR.get(decorator.getTodayColorResId())); 
			}
		}else if (daysFromToday == 1){
			dateStr.append(context.getString(R.string.tomorrow));
			if (TasklistDecorator.USE_DATE_COLOR.get(decorator.getUseTomorrowColorResId())) 
				textView.setTextColor(TasklistDecorator.DATE_COLOR.get(decorator.getTomorrowColorResId())); 
		}else {
			// date is beyond tomorrow
			dateStr.append(DateFormat.format(TasklistDecorator.DATE_FORMAT, date));
			// Reached for dates two or more days ahead. For example, 5 days falls in the next-7
			// bucket, 10 in the 7 to 14 bucket, 20 in the next-30 bucket and 45 in the over-30
			// bucket.
			if (daysFromToday < 7){
				if (TasklistDecorator.USE_DATE_COLOR.get(decorator.getUseNext7DaysColorResId()))
					textView.setTextColor(TasklistDecorator.DATE_COLOR.get(decorator.getNext7DaysColorResId())); 
			}else if (daysFromToday >= 7 && daysFromToday < 14){
				if (TasklistDecorator.USE_DATE_COLOR.get(decorator.getUseFrom7To14DaysColorResId()))
					textView.setTextColor(TasklistDecorator.DATE_COLOR.get(decorator.getFrom7To14DaysColorResId())); 
			}else if (daysFromToday < 30){
				if (TasklistDecorator.USE_DATE_COLOR.get(decorator.getUseNext30DaysColorResId()))
					textView.setTextColor(TasklistDecorator.DATE_COLOR.get(decorator.getNext30DaysColorResId())); 
			}else if (daysFromToday >= 30){
				if (TasklistDecorator.USE_DATE_COLOR.get(decorator.getUseOver30DaysColorResId()))
					textView.setTextColor(TasklistDecorator.DATE_COLOR.get(decorator.getOver30DaysColorResId())); 
			}
		}

		// The time is appended after the day text whatever bucket was chosen, upper-cased after
		// formatting with TIME_FORMAT.
		if (showTime) {
			dateStr.append(" ").append(DateFormat.format(TasklistDecorator.TIME_FORMAT, date).toString().toUpperCase());
		}

		textView.setText(dateStr.toString());
		
	}

	/**
	 * Each bucket has two resource ids: a getUse...ResId id that keys the on/off flag and a plain
	 * ...ResId id that keys the color. decorateDate reads the flag first and reads the color only
	 * when the flag is true.
	 */
	public interface DateDecorator {
		int getUseTodayColorResId();
		int getTodayColorResId();

		int getUseTomorrowColorResId();
		int getTomorrowColorResId();

		int getUseNext7DaysColorResId();
		int getNext7DaysColorResId();

		int getUseFrom7To14DaysColorResId();
		int getFrom7To14DaysColorResId();

		int getUseNext30DaysColorResId();
		int getNext30DaysColorResId();

		int getUseOver30DaysColorResId();
		int getOver30DaysColorResId();

		int getUsePassedDateColorResId();
		int getPassedDateColorResId();
	}

	/**
	 * Supplies the due-date preference keys; its passed bucket maps to the overdue keys.
	 */
	public static class DueDateDecorator implements DateDecorator {
		@Override
		public int getUseTodayColorResId() {
			return R.string.key_pref_use_duedate_today_color;
		}

		@Override
		public int getTodayColorResId() {
			return R.string.key_pref_duedate_today_color;
		}

		@Override
		public int getUseTomorrowColorResId() {
			return R.string.key_pref_use_duedate_tomorrow_color;
		}
		
		@Override
		public int getTomorrowColorResId() {
			return R.string.key_pref_duedate_tomorrow_color;
		}
		
		@Override
		public int getUseNext7DaysColorResId() {
			return R.string.key_pref_use_duedate_next_7_color;
		}
		
		@Override
		public int getNext7DaysColorResId() {
			return R.string.key_pref_duedate_next_7_color;
		}
		
		@Override
		public int getUseFrom7To14DaysColorResId() {
			return R.string.key_pref_use_duedate_7_14_color;
		}
		
		@Override
		public int getFrom7To14DaysColorResId() {
			return R.string.key_pref_duedate_7_14_color;
		}
		
		@Override
		public int getUseNext30DaysColorResId() {
			return R.string.key_pref_use_duedate_next_30_color;
		}
		
		@Override
		public int getNext30DaysColorResId() {
			return R.string.key_pref_duedate_next_30_color;
		}

		@Override
		public int getUseOver30DaysColorResId() {
			return R.string.key_pref_use_duedate_over_30_color;
		}
		
		@Override
		public int getOver30DaysColorResId() {
			return R.string.key_pref_duedate_over_30_color;
		}
		
		@Override
		public int getUsePassedDateColorResId() {
			return R.string.key_pref_use_duedate_overdue_color;
		}
		
		@Override
		public int getPassedDateColorResId() {
			return R.string.key_pref_duedate_overdue_color;
		}
	}

	/**
	 * Supplies the start-date preference keys; its passed bucket maps to the started keys.
	 */
	public static class StartDateDecorator implements DateDecorator {
		@Override
		public int getUseTodayColorResId() {
			return R.string.key_pref_use_startdate_today_color;
		}

		@Override
		public int getTodayColorResId() {
			return R.string.key_pref_startdate_today_color;
		}

		@Override
		public int getUseTomorrowColorResId() {
			return R.string.key_pref_use_startdate_tomorrow_color;
		}
		
		@Override
		public int getTomorrowColorResId() {
			return R.string.key_pref_startdate_tomorrow_color;
		}
		
		@Override
		public int getUseNext7DaysColorResId() {
			return R.string.key_pref_use_startdate_next_7_color;
		}
		
		@Override
		public int getNext7DaysColorResId() {
			return R.string.key_pref_startdate_next_7_color;
		}
		
		@Override
		public int getUseFrom7To14DaysColorResId() {
			return R.string.key_pref_use_startdate_7_14_color;
		}
		
		@Override
		public int getFrom7To14DaysColorResId() {
			return R.string.key_pref_startdate_7_14_color;
		}
		
		@Override
		public int getUseNext30DaysColorResId() {
			return R.string.key_pref_use_startdate_next_30_color;
		}
		
		@Override
		public int getNext30DaysColorResId() {
			return R.string.key_pref_startdate_next_30_color;
		}

		@Override
		public int getUseOver30DaysColorResId() {
			return R.string.key_pref_use_startdate_over_30_color;
		}
		
		@Override
		public int getOver30DaysColorResId() {
			return R.string.key_pref_startdate_over_30_color;
		}
		
		@Override
		public int getUsePassedDateColorResId() {
			return R.string.key_pref_use_startdate_started_color;
		}
		
		@Override
		public int getPassedDateColorResId() {
			return R.string.key_pref_startdate_started_color;
		}
	}
}
