/*
 * Binds cursor text into TextViews for dialog lists and highlights the first match of a filter in
 * the theme's master color.
 */
package com.dg.android.soda.ui.fragment.dialog;

import android.content.Context;
import android.database.Cursor;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.dg.android.soda.R;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.util.ResourceHelper;
import com.dg.soda.datastore.TableColumn;

import java.util.Locale;

public class DialogCursorViewBinder implements SimpleCursorAdapter.ViewBinder {
	/**
	 * Held upper-cased and passed through stripAccents; while empty, nothing is highlighted.
	 */
	private String mFilterAscii = "";
	final ForegroundColorSpan mFCS;

	public DialogCursorViewBinder(Context context) {
		int fgColorResKey = UIUtils.getThemeResourceId(context, R.attr.ic_master_color);
		int fgColor = context.getResources().getColor(fgColorResKey);
		mFCS = new ForegroundColorSpan(fgColor);
	}

	public void setFilter(final String filter) {
		mFilterAscii = StringUtils.stripAccents(filter.toUpperCase(Locale.getDefault()));
	}

	@Override
	public boolean setViewValue(View v, Cursor c, int col) {
		String name = c.getString(col);
		if (TextUtils.isEmpty(name)) {
			col = c.getColumnIndex(TableColumn.BoardBaseColumns.title_res_key.name());
			if (col >= 0) {
				String key = c.getString(col);
				if (!TextUtils.isEmpty(key)) {
					name = ResourceHelper.getStringFromKey(v.getContext(), key);
				} else {
					name = "n/a";
				}
			} else {
				name = "n/a";
			}
		}
		((TextView) v).setText(matchString(name));
		return true;
	}

	private SpannableStringBuilder matchString(String name) {
		final SpannableStringBuilder spn = new SpannableStringBuilder(name);
		if (StringUtils.isEmpty(mFilterAscii)) {
			return spn;
		}

		final String nameAscii = StringUtils.stripAccents(
				name.toUpperCase(Locale.getDefault()));
		final int start = nameAscii.indexOf(mFilterAscii);
		final int end = start + mFilterAscii.length();

		// For example, the name "Buy milk" with the filter "mil" gives "BUY MILK" and "MIL", so
		// start is 4 and end is 7, and "mil" is colored. Offsets found in the converted text are
		// applied only when its length equals the original's, so they still line up.
		if (start >= 0 && nameAscii.length() == name.length()) {
			spn.setSpan(mFCS, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return spn;
	}
}
