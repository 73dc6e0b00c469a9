/*
 * Draws a month calendar into the row view's holder: a start/due date spinner, a month label,
 * previous, next and today buttons, and a six-week grid of day cells, all driven by the nav
 * calendar SharedPreferences. Every button and day cell shares one click listener, which writes
 * the viewed or selected month and day back to those prefs. It then either reports the selection
 * to the callback or rebuilds the whole widget by calling drawWidget again. The static fields are
 * rewritten on each draw. After the grid is built, a badge count load starts from the first cell's
 * date.
 */
package com.dg.android.soda.ui.widget;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dg.android.soda.R;
import com.dg.android.soda.ui.adapter.BoardListAdapter;
import com.dg.android.soda.ui.worker.CalendarTaskCounterWorkerTask;
import com.dg.android.soda.util.DateHelper;
import com.dg.android.soda.util.FontUtils;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.android.commons.Logger;
import com.dg.soda.data.accessor.util.CalendarHelper;
import com.dg.soda.data.accessor.util.PrefKeys;
import com.dg.soda.data.accessor.util.PrefsHelper;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class MenuDrawerMonthCalendarWidget {

	static final String TAG = MenuDrawerMonthCalendarWidget.class
			.getSimpleName();

	/**
	 * Number of week rows in the grid, so 42 day cells are drawn; it is also passed to the badge
	 * counter loader.
	 */
	private static final int numWeeks = 6;

	/**
	 * True when the nav calendar prefs hold any key at all, including the date type written by the
	 * spinner; it gates both day and month selection highlighting.
	 */
	private static boolean selected;

	/**
	 * One listener for the four header controls and every day cell, replaced on each draw so it
	 * captures the current callback, view and ids.
	 */
	private static View.OnClickListener onClickListener;

	/**
	 * Date of the grid's first cell, handed to the badge counter loader at the end of a draw.
	 */
	private static Calendar calendarForTaskCounterQuery;

	/**
	 * Months passed to both methods are Calendar's zero-based months; the Activity is used for
	 * strings, resources and fonts.
	 */
	public interface OnMonthCalendarClickListener {

		Activity getActivity();

		void onDaySelected(long boardId, long listId, int year, int month,
				int day);

		void onMonthSelected(long boardId, long listId, int year, int month);
	}

	public static void drawWidget(final OnMonthCalendarClickListener callback,
			final LayoutInflater inflater, final View view, final long boardId,
			final long boardListId) {

		SharedPreferences prefs = PrefsHelper.getNavCalendar(view.getContext());

		if (prefs.getAll().size() > 0) {
			selected = true;
		} else {
			selected = false;
		}

		Logger.d(TAG, "selected " + selected);

		// The row view must carry a BoardListAdapter.ViewHolder as its tag, or this cast fails.
		final BoardListAdapter.ViewHolder viewHolder = (BoardListAdapter.ViewHolder) view.getTag();

		// Index into spinnerOptions below: 0 means start date and 1, the default, means due date.
		final int selection = PrefsHelper.getNavCalendar(callback.getActivity())
				.getInt(PrefKeys.nav_cal_date_type.name(), 1);

		String[] spinnerOptions = {
				callback.getActivity().getString(R.string.start_date),
				callback.getActivity().getString(R.string.due_date) };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				callback.getActivity(), android.R.layout.simple_spinner_item,
				spinnerOptions);
		adapter.setDropDownViewResource(R.layout.simple_list_item_single_choice);
		viewHolder.dateType.setAdapter(adapter);
		viewHolder.dateType.setSelection(selection);

		viewHolder.dateType
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parentView,
							View selectedItemView, int position, long id) {
						// Compared with the index read at draw time, so a selection event for the
						// already stored type does not rewrite prefs or redraw again.
						if (position != selection) {
							PrefsHelper.getNavCalendar(view.getContext()).edit()
									.putInt(PrefKeys.nav_cal_date_type.name(), position)
									.commit();
							view.setHasTransientState(false);
							drawWidget(callback, inflater, view, boardId,
									boardListId);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parentView) {
					}

				});

		onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences prefs = PrefsHelper
						.getNavCalendar(v.getContext());
				SharedPreferences.Editor editor = prefs.edit();
				// Starts at the 1st of the viewed month; each branch below moves or reads it.
				Calendar calendar = getCalendarFromPrefs(prefs);

				boolean drawWidget = true;

				switch (v.getId()) {

				// Clears any selected day so the whole viewed month counts as selected, then
				// leaves redrawing to the callback.
				case R.id.month_label:
					editor.remove(PrefKeys.nav_cal_selected_day.name())
							.putInt(PrefKeys.nav_cal_selected_month.name(),
									calendar.get(Calendar.MONTH))
							.putInt(PrefKeys.nav_cal_selected_year.name(),
									calendar.get(Calendar.YEAR)).commit();
					callback.onMonthSelected(boardId, boardListId,
							calendar.get(Calendar.YEAR),
							calendar.get(Calendar.MONTH));
					drawWidget = false;
					break;

				case R.id.prev_month_button:
					// Calendar rolls the year as needed, e.g. January 2024 minus one month gives
					// December 2023, and both fields are stored.
					calendar.add(Calendar.MONTH, -1);
					editor.putInt(PrefKeys.nav_cal_view_month.name(),
							calendar.get(Calendar.MONTH))
							.putInt(PrefKeys.nav_cal_view_year.name(),
									calendar.get(Calendar.YEAR)).commit();
					break;

				case R.id.next_month_button:
					calendar.add(Calendar.MONTH, 1);
					editor.putInt(PrefKeys.nav_cal_view_month.name(),
							calendar.get(Calendar.MONTH))
							.putInt(PrefKeys.nav_cal_view_year.name(),
									calendar.get(Calendar.YEAR)).commit();
					break;

				case R.id.today:
					// Only year and month change; the day stays at the 1st.
					calendar.set(Calendar.YEAR,
							Calendar.getInstance().get(Calendar.YEAR));
					calendar.set(Calendar.MONTH,
							Calendar.getInstance().get(Calendar.MONTH));
					editor.putInt(PrefKeys.nav_cal_view_month.name(),
							calendar.get(Calendar.MONTH))
							.putInt(PrefKeys.nav_cal_view_year.name(),
									calendar.get(Calendar.YEAR)).commit();
					break;

				default:
					// Only day cells reach this branch; their text view tag holds the millis set
					// when the cell was drawn.
					long dayOfMonth = (Long) v.getTag(R.id.day_of_month);
					calendar.setTimeInMillis(dayOfMonth);
					editor.putLong(PrefKeys.nav_cal_selected_day.name(), dayOfMonth)
							.putInt(PrefKeys.nav_cal_selected_month.name(),
									calendar.get(Calendar.MONTH))
							.putInt(PrefKeys.nav_cal_selected_year.name(),
									calendar.get(Calendar.YEAR)).commit();
					callback.onDaySelected(boardId, boardListId,
							calendar.get(Calendar.YEAR),
							calendar.get(Calendar.MONTH),
							calendar.get(Calendar.DAY_OF_MONTH));
					drawWidget = false;
				}

				if (drawWidget) {
					Logger.d(TAG, "drawWidget");
					view.setHasTransientState(false);
					drawWidget(callback, inflater, view, boardId, boardListId);
				}

			}

		};

		Calendar now = Calendar.getInstance();
		int todayDayOfYear = now.get(Calendar.DAY_OF_YEAR);
		int todayYear = now.get(Calendar.YEAR);

		Calendar selectedCal = Calendar.getInstance();
		// With no stored day this is epoch 0, while selected_day below reads -1 for the same case
		// and is what the month test uses.
		selectedCal.setTimeInMillis(prefs.getLong(
				PrefKeys.nav_cal_selected_day.name(), 0L));
		long selected_day = prefs.getLong(
				PrefKeys.nav_cal_selected_day.name(), -1L);
		int viewMonth = prefs.getInt(PrefKeys.nav_cal_view_month.name(),
				now.get(Calendar.MONTH));
		int selectedMonth = prefs.getInt(
				PrefKeys.nav_cal_selected_month.name(), -1);
		int viewYear = prefs.getInt(PrefKeys.nav_cal_view_year.name(),
				now.get(Calendar.YEAR));
		int selectedYear = prefs.getInt(
				PrefKeys.nav_cal_selected_year.name(), -1);

		// Set to the 1st of the viewed month; it is later moved back to the start of the grid and
		// walked cell by cell.
		Calendar calendar = getCalendarFromPrefs(prefs);

		viewHolder.month_label
				.setText(DateFormat.format("MMM yyyy", calendar));

		// If the viewed month itself is selected (no day), highlight the month label
		if (selected
				&& selected_day == -1
				&& viewMonth == selectedMonth
				&& viewYear == selectedYear) {
			// setBackground exists only from API 16, so older versions use setBackgroundDrawable.
			if (!UIUtils.isJellyBean()) {
				viewHolder.month_label
						.setBackgroundDrawable(callback
								.getActivity()
								.getResources()
								.getDrawable(
										UIUtils.getThemeResourceId(
												callback.getActivity(),
												R.attr.nav_drawer_month_cal_sel_day)));
			} else {
				viewHolder.month_label
						.setBackground(callback
								.getActivity()
								.getResources()
								.getDrawable(
										UIUtils.getThemeResourceId(
												callback.getActivity(),
												R.attr.nav_drawer_month_cal_sel_day)));
			}
		} else {
			if (!UIUtils.isJellyBean()) {
				viewHolder.month_label.setBackgroundDrawable(callback
						.getActivity().getResources()
						.getDrawable(
								UIUtils.getThemeResourceId(
										callback.getActivity(),
										android.R.attr.selectableItemBackground)));
			} else {
				viewHolder.month_label.setBackground(callback.getActivity()
						.getResources().getDrawable(
								UIUtils.getThemeResourceId(
										callback.getActivity(),
										android.R.attr.selectableItemBackground)));
			}
		}

		// A Calendar weekday constant, 1 for Sunday through 7 for Saturday.
		int firstDayOfWeek = DateHelper.getFirstDayOfWeekAsCalendar(callback
				.getActivity());

		calendar.set(Calendar.DATE, 1);
		// Moves back to the start of the week holding the 1st, e.g. a Wednesday 1st (4) with
		// Monday first (2) goes back (4 - 2 + 7) % 7 = 2 days.
		calendar.add(Calendar.DATE, -((calendar.get(Calendar.DAY_OF_WEEK)
				- firstDayOfWeek + 7) % 7));

		// get the calendar for task counter task
		calendarForTaskCounterQuery = Calendar.getInstance();
		// A separate copy, because calendar keeps advancing while the cells are filled.
		calendarForTaskCounterQuery.setTimeInMillis(calendar.getTimeInMillis());

		// populate with rows
		viewHolder.calendar.setVisibility(View.GONE);
		viewHolder.calendar.removeAllViews();
		ViewGroup row = (ViewGroup) inflater.inflate(R.layout.nav_cal_row_header,
				viewHolder.calendar, false);

		// This array is indexed by the Calendar weekday constants 1 to 7.
		String[] day = DateFormatSymbols.getInstance().getShortWeekdays();

		for (int i = firstDayOfWeek; i < firstDayOfWeek + 7; i++) {
			TextView textView = (TextView) inflater.inflate(
					R.layout.nav_cal_cell_header, row, false);
			// Wraps the index past Saturday, e.g. with Monday first i runs 2 to 8 and 8 maps to 1,
			// Sunday.
			textView.setText(day[i <= 7 ? i : i - 7]);
			textView.setTypeface(FontUtils
					.getRobotoCondensedBold(callback.getActivity()));
			row.addView(textView);
		}

		viewHolder.calendar.addView(row);

		ViewGroup day_cell;
		boolean sameMonth = false;
		boolean sameYear = false;
		boolean sameDay = false;
		boolean sameSelectedDay = false;
		for (int week = 0; week < numWeeks; week++) {
			row = (ViewGroup) inflater.inflate(R.layout.nav_cal_row_week,
					viewHolder.calendar, false);

			for (int i = 0; i < 7; i++) {
				// Only the month is compared, so cells from the weeks before and after the viewed
				// month get the plain layout.
				sameMonth = calendar.get(Calendar.MONTH) == viewMonth;
				sameYear = todayYear == viewYear;
				// Today is highlighted only when the viewed year is the current year, the cell is
				// in the viewed month and its day of year matches today.
				sameDay = sameYear && sameMonth
						&& calendar.get(Calendar.DAY_OF_YEAR) == todayDayOfYear;
				sameSelectedDay = calendar.get(Calendar.YEAR) == selectedCal
						.get(Calendar.YEAR)
						&& calendar.get(Calendar.DAY_OF_YEAR) == selectedCal
						.get(Calendar.DAY_OF_YEAR) && selected;

				// Layout precedence is selected day, then today, then any day of the viewed month,
				// then the plain cell.
				int layout = R.layout.nav_cal_cell_day;
				if (sameSelectedDay) {
					layout = R.layout.nav_cal_cell_day_selected;
				} else if (sameDay) {
					layout = R.layout.nav_cal_cell_today;
				} else if (sameMonth) {
					layout = R.layout.nav_cal_cell_day_this_month;
				}

				day_cell = (ViewGroup) inflater.inflate(layout, row, false);
				// Tags the cell with its date as an integer, e.g. 15 March 2024 becomes 20240315.
				day_cell.setTag(Integer.valueOf(DateFormat.format("yyyyMMdd", calendar)
						.toString()));
				TextView textView = (TextView) day_cell
						.findViewById(android.R.id.text1);
				textView.setText(Integer.toString(calendar
						.get(Calendar.DAY_OF_MONTH)));
				// Read back by the click listener's default branch to select this day.
				textView.setTag(R.id.day_of_month, calendar.getTimeInMillis());
				textView.setOnClickListener(onClickListener);
				row.addView(day_cell);
				// After 42 cells the calendar lies past the grid and is no longer used.
				calendar.add(Calendar.DATE, 1);
			}

			viewHolder.calendar.addView(row);
		}

		// The listener tells these controls apart by view id.
		viewHolder.prev_month.setOnClickListener(onClickListener);
		viewHolder.next_month.setOnClickListener(onClickListener);
		viewHolder.month_label.setOnClickListener(onClickListener);
		viewHolder.today.setOnClickListener(onClickListener);
		viewHolder.calendar.setVisibility(View.VISIBLE);

		// load badge counter
		Logger.d(TAG, "CalendarTaskCounterWorkerTask.loadBadgeCounter");
		// Starts loading badge counts for this list over numWeeks weeks from the grid's first
		// date.
		CalendarTaskCounterWorkerTask.loadBadgeCounter(view, boardListId,
				numWeeks, calendarForTaskCounterQuery);

	}

	/**
	 * Get the current nav cal calendar from the prefs
	 * 
	 * @param prefs the nav cal prefs
	 * @return a calendar set to the viewed month and year
	 */
	private static Calendar getCalendarFromPrefs(SharedPreferences prefs) {
		// Today's date supplies the month and year defaults when the view keys are missing.
		Calendar calendar = CalendarHelper.getTodayNoonUTCIfNotSet(0, null);
		int month = prefs.getInt(PrefKeys.nav_cal_view_month.name(),
				calendar.get(Calendar.MONTH));
		int year = prefs.getInt(PrefKeys.nav_cal_view_year.name(),
				calendar.get(Calendar.YEAR));
		// The day is pinned to the 1st so that, for example, a current date of the 31st does not
		// roll a 30-day viewed month into the next one.
		calendar.set(Calendar.DATE, 1);
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		return calendar;
	}

}
