package com.dg.android.soda.ui.widget;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

/**
 * When an edit field's action is set to "done", this allows textfields to forgo
 * a submit button.
 * 
 * To use, set an instance of this class as the editor action listener of any
 * edit text in your Activity or Fragment.
 * 
 * Once the "Done" action is triggered, the keyboard will be hidden, the focus
 * will be taken out of the edit text and set to the root-most view.
 * 
 */
public class DoneOnEditorActionListener implements TextView.OnEditorActionListener {

	@SuppressWarnings("unused")
	static final String TAG = DoneOnEditorActionListener.class.getSimpleName();

	/**
	 * Drops typed newlines and hides the keyboard when one is entered.
	 */
	public static void setFilterCR(final TextView textView) {

		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter() {

			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				for (int i = start; i < end; i++) {
					if (source.charAt(i) == '\n') {
						hideKeyboard(textView);
						return source.subSequence(start, end).toString().replace("\n", "");
					}
				}
				return null;
			}
		};
		textView.setFilters(FilterArray);
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE
				|| actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
			hideKeyboard(view);
			return true;
		}
		if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
			if (actionId == EditorInfo.IME_NULL
					|| event == null
					|| event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				hideKeyboard(view);
				return true;
			}
		}
		return false;
	}

	public static void hideKeyboard(View v) {
		((InputMethodManager) v.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
				v.getWindowToken(), 0);
		v.clearFocus();
		v.getRootView().requestFocus();
	}

}
