/*
 * Shows one notebook in a WebView built from the notebook.html asset, next to a title field and a
 * folder list, and saves, deletes or discards it on the host's request. editNotebook or
 * newNotebook loads mNotebook and mNotebookOld, then injectHtmlPage, bindTitle and bindFolder fill
 * the screen, and onPageFinished pushes the note into the page. The page reaches Java through
 * WebAppInterface, registered as "Android"; its methods hop to the main thread before touching the
 * shared fields. A null mNotebook means nothing is shown, and discard() returns the screen to that
 * state before notifying the host through Callbacks.
 */
package com.dg.android.soda.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dg.android.soda.R;
import com.dg.android.soda.provider.SodaProvider;
import com.dg.android.soda.ui.fragment.dialog.AddEntityItemPickerDialogFragment;
import com.dg.android.soda.ui.view.NavigationPoint;
import com.dg.android.soda.ui.widget.DoneOnEditorActionListener;
import com.dg.android.soda.util.DateHelper;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.android.commons.SystemUtility;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.manager.NotebookManager;
import com.dg.soda.data.accessor.manager.WeakEntityManager;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.entity.notebook.Notebook;
import com.dg.soda.entity.task.Folder;
import com.dg.soda.entity.task.WeakEntity;
import com.dg.soda.model.enums.WeakEntityEnum;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import net.margaritov.preference.colorpicker.ColorPickerPreference;

public class NotebookDetailFragment extends Fragment
		implements
			View.OnClickListener, AddEntityItemPickerDialogFragment.OnEntityItemSetListener {
	private static final String TAG = NotebookDetailFragment.class
			.getSimpleName();

	/**
	 * Notebook being shown and edited; null means the detail is closed, which makes the page
	 * callbacks return early.
	 */
	private Notebook mNotebook;
	/**
	 * Second copy of the notebook, passed alongside mNotebook to NotebookManager.save; it is never
	 * edited here.
	 */
	private Notebook mNotebookOld;
	private ViewGroup mWebViewContainer;
	private WebView mWebView;
	private EditText mTitle;
	private TextView mFolder;
	private ImageButton mBtnDeleteFolder;
	private View mEditButton;
	private View mExitButton;
	private NavigationPoint mPoint;
	/**
	 * Set only to true in onActivityCreated (width < height); chooses the editor height
	 * substituted into the template.
	 */
	private boolean isPortrait;
	/**
	 * Chooses INVISIBLE, which keeps the layout space, over GONE when the container is hidden.
	 */
	private boolean isTablet;
	/**
	 * True after the edit button is pressed; then the note's latest HTML lives only in the page,
	 * so save() and discard() must talk to the page first.
	 */
	private boolean isInEditMode;
	/**
	 * Kept so registerListeners can remove the previous watcher; onStart runs on every start, and
	 * without the removal each start would add another watcher.
	 */
	private TextWatcher mTitleWatcher;

	private Callbacks mCallbacks;

	/**
	 * Callbacks interface that all activities containing this fragment must
	 * implement.
	 */
	public interface Callbacks {
		/**
		 * Called after the detail view has been closed.
		 */
		void onDetailClosed();

		/**
		 * Called after the notebook has been saved and the screen should finish.
		 */
		void finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps this instance and its fields across configuration changes; views are rebuilt, and
		// onActivityCreated rebinds them from the retained mNotebook.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");

		return inflater.inflate(R.layout.fragment_notebook_detail, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mWebViewContainer = (ViewGroup) view
				.findViewById(R.id.web_editor_container);
		mWebView = (WebView) view.findViewById(R.id.web_editor);

		mTitle = (EditText) view.findViewById(R.id.title);
		mFolder = (TextView) view.findViewById(R.id.folder);
		mBtnDeleteFolder = (ImageButton) view.findViewById(R.id.btnDeleteFolder);
		mEditButton = view.findViewById(R.id.edit_button);
		mExitButton = view.findViewById(R.id.exit_button);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails at attach time rather than on the first callback if the host lacks Callbacks.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}
		mCallbacks = (Callbacks) activity;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// JavaScript is required by the editor page, and the "Android" interface exposes
		// WebAppInterface to its scripts.
		WebSettings settings = mWebView.getSettings();
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		mWebView.addJavascriptInterface(new WebAppInterface(this.getActivity()),
				"Android");
		mWebView.setWebViewClient(new WebViewClient() {
			// Both overloads send every link to another app and return true, so the WebView never
			// navigates away from the editor page.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				openExternally(view.getContext(), url);
				return true;
			}

			@SuppressLint("NewApi")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view,
					WebResourceRequest request) {
				openExternally(view.getContext(), request.getUrl().toString());
				return true;
			}

			// Injects the note after each template load. Newlines are dropped, then backslashes
			// doubled before quotes are escaped; e.g. a'b\c becomes a\'b\\c, whereas escaping the
			// quote first would have its new backslash doubled too.
			@Override
			public void onPageFinished(WebView view, String url) {
				// A load finishing after discard() finds no notebook and does nothing.
				if (mNotebook == null) {
					return;
				}
				// the note goes into a single-quoted JS string, so escape it
				view.loadUrl("javascript:var x = document.getElementById('editor').innerHTML='"
						+ mNotebook.getNote().replace("\n", "")
								.replace("\\", "\\\\").replace("'", "\\'")
						+ "';");
				// Runs only after the note is in place, so the container is not revealed empty.
				view.loadUrl("javascript:showWebViewContainer();");
			}
		});

		mPoint = new NavigationPoint();
		getActivity().getWindowManager().getDefaultDisplay().getSize(mPoint);
		// A square display counts as landscape.
		if (mPoint.x < mPoint.y) {
			isPortrait = true;
		}
		isTablet = getResources().getBoolean(R.bool.isTablet);

		// Nothing loaded yet: keep the editor hidden until editNotebook or newNotebook.
		if (mNotebook == null) {
			if (isTablet) {
				mWebViewContainer.setVisibility(View.INVISIBLE);
			} else {
				mWebViewContainer.setVisibility(View.GONE);
			}
		} else {
			// A retained notebook after view recreation is reopened in view mode.
			isInEditMode = false;
			mExitButton.setVisibility(View.GONE);
			injectHtmlPage();
			bindTitle();
			bindFolder();
		}
	}

	/**
	 * If no app handles the URL, the error is logged and the link is ignored.
	 */
	private void openExternally(Context context, String url) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "openExternally()", e);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		registerListeners();
	}

	private void registerListeners() {
		mTitle.setOnEditorActionListener(new DoneOnEditorActionListener());
		DoneOnEditorActionListener.setFilterCR(mTitle);
		if (mTitleWatcher != null) {
			mTitle.removeTextChangedListener(mTitleWatcher);
		}
		mTitleWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Copies every title change into the notebook, including the one made by
				// bindTitle's setText.
				mNotebook.setTitle(s.toString());
			}
		};
		mTitle.addTextChangedListener(mTitleWatcher);

		mFolder.setOnClickListener(this);

		mBtnDeleteFolder.setOnClickListener(this);

		mEditButton.setOnClickListener(this);
		mExitButton.setOnClickListener(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The note only changes when WebAppInterface.saveInstanceState receives HTML and its
		// posted Runnable runs, so not before this method returns.
		mWebView.loadUrl("javascript:saveInstanceState();");

		super.onSaveInstanceState(outState);
	}

	private void bindTitle() {
		mTitle.setText(mNotebook.getTitle());
	}

	/**
	 * The rendered text decides the clear button: no live folders means empty text and a hidden
	 * button.
	 */
	private void bindFolder() {
		mFolder.setText(renderWeakEntityList(mNotebook.getFolderList()));
		if (StringUtils.isEmpty(mFolder.getText())) {
			mBtnDeleteFolder.setVisibility(View.GONE);
		} else {
			mBtnDeleteFolder.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Joins the stored titles of the live entries with ", ", skips Deleted ones and removes from
	 * the caller's list entries that no longer exist in storage. E.g. [A (Deleted), B, C
	 * (missing), D] yields "B, D" and the list loses C.
	 */
	private String renderWeakEntityList(List<? extends WeakEntity> entities) {
		StringBuilder sb = new StringBuilder();
		for (Iterator<? extends WeakEntity> it = entities.iterator(); it
				.hasNext();) {
			WeakEntity e = it.next();
			if (e.getState() == WeakEntityEnum.EntityState.Deleted) {
				continue;
			}
			WeakEntity exists = WeakEntityManager.findById(getActivity(),
					e.getClass(), "com.dg.soda", e.getId());
			if (exists == null) {
				it.remove();
				continue;
			} else if (sb.length() > 0) {
				sb.append(", ");
			}

			sb.append(exists.getTitle());
		}

		return sb.toString();
	}

	/**
	 * True whenever a notebook is loaded, in view mode as well as edit mode.
	 */
	public boolean isEditing() {
		return mNotebook != null;
	}

	/**
	 * Id 0 means the notebook has never been saved; requires a loaded notebook.
	 */
	public boolean isNew() {
		return mNotebook.getId() == 0;
	}

	/**
	 * Two separate findById calls fill mNotebook, which receives edits, and mNotebookOld. Both
	 * buttons stay hidden until WebAppInterface.showWebViewContainer reveals one.
	 */
	public void editNotebook(long notebookId) {
		isInEditMode = false;
		mEditButton.setVisibility(View.GONE);
		mExitButton.setVisibility(View.GONE);

		mNotebook = NotebookManager.findById(getActivity(),
				"com.dg.soda", notebookId);
		mNotebookOld = NotebookManager.findById(getActivity(),
				"com.dg.soda", notebookId);

		injectHtmlPage();
		bindTitle();
		bindFolder();
	}

	/**
	 * The Gson round trip gives mNotebookOld the same field values as a separate object.
	 */
	public void newNotebook() {
		mNotebook = new Notebook();
		mNotebookOld = new Gson().fromJson(new Gson().toJson(mNotebook),
				Notebook.class);

		injectHtmlPage();
		bindTitle();
		bindFolder();

		SystemUtility.showKeyboard(getActivity(), mTitle);
	}

	/**
	 * In edit mode the page is asked for its HTML, and the WebAppInterface methods of the same
	 * names store it and then call saveAndFinish or saveAndClose; otherwise mNotebook is already
	 * current and is saved at once.
	 */
	public void save(boolean andFinish) {
		if (isInEditMode) {
			if (andFinish) {
				mWebView.loadUrl("javascript:preSaveAndFinish();");
			} else {
				mWebView.loadUrl("javascript:preSave();");
			}
		} else if (andFinish) {
			saveAndFinish();
		} else {
			saveAndClose();
		}
	}

	/**
	 * Leaves the fields set; the host's finish() ends the screen.
	 */
	public void saveAndFinish() {
		NotebookManager.save(getActivity(), "com.dg.soda", mNotebook,
				mNotebookOld);

		mCallbacks.finish();
	}

	public void saveAndClose() {
		NotebookManager.save(getActivity(), "com.dg.soda", mNotebook,
				mNotebookOld);
		discard();
	}

	public void delete() {
		NotebookManager.delete(getActivity(), "com.dg.soda", mNotebook);
		discard();
	}

	/**
	 * Order matters: hideEditor is sent only while editing, the fields are cleared so later page
	 * callbacks return early, the keyboard is hidden using this view's window token, and the host
	 * is told last.
	 */
	public void discard() {
		if (isInEditMode) {
			mWebView.loadUrl("javascript:hideEditor();");
		}

		mNotebook = null;
		mNotebookOld = null;
		isInEditMode = false;
		mEditButton.setVisibility(View.GONE);
		mExitButton.setVisibility(View.GONE);
		if (isTablet) {
			mWebViewContainer.setVisibility(View.INVISIBLE);
		} else {
			mWebViewContainer.setVisibility(View.GONE);
		}

		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		mCallbacks.onDetailClosed();
	}

	/**
	 * Reads the template in 1024-char chunks, replaces its #...# placeholders with height, theme
	 * colours and date/time formats, and loads it with the asset folder as base URL so relative
	 * references resolve there. Finishing the load triggers onPageFinished; on I/O errors the
	 * failure is logged and no page is loaded.
	 */
	@SuppressWarnings("deprecation")
	private void injectHtmlPage() {
		try {
			InputStream is = getActivity().getAssets().open("notebook.html");
			Reader in = new BufferedReader(new InputStreamReader(is, "UTF8"));
			int readBufferSize = 1024;
			char[] buffer = new char[readBufferSize];
			int charRead;
			StringBuilder stringBuilder = new StringBuilder();
			// read returns -1 at end of stream, which ends the loop; a 0-char read appends
			// nothing.
			do {
				charRead = in.read(buffer, 0, buffer.length);
				if (charRead > 0) {
					stringBuilder.append(buffer, 0, charRead);
				}
			} while (charRead >= 0);
			in.close();
			int ink = UIUtils.getPrimaryTextColor(getActivity())
					.getDefaultColor();
			int bg = getActivity().getResources().getColor(
					UIUtils.getThemeResourceId(getActivity(),
							R.attr.right_fragment_bg_color));
			int color = getActivity().getResources().getColor(
					UIUtils.getThemeResourceId(getActivity(), R.attr.linkColor));

			String html = stringBuilder.toString();
			html = html.replace("#height#", isPortrait ? "91%" : "86%");
			html = html.replace("#ink#", ColorPickerPreference.convertToRGB(ink));
			html = html.replace("#bg#", ColorPickerPreference.convertToRGB(bg));
			html = html.replace("#link-color#", ColorPickerPreference.convertToRGB(color));
			html = html.replace("#dateformat#", dateFormat());
			html = html.replace("#timeformat#", timeFormat());

			mWebView.loadDataWithBaseURL("file:///android_asset/", html,
					"text/html", "UTF-8", null);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "injectHtmlPage()", e);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "injectHtmlPage()", e);
		} catch (IOException e) {
			Log.e(TAG, "injectHtmlPage()", e);
		}
	}

	/**
	 * Finds the stored short-date setting in the canonical array and returns the entry at the same
	 * index of the tinymce array, so both arrays must keep the same order. E.g. a match at index 2
	 * returns tinymce entry 2; no match gives "%Y-%m-%d".
	 */
	private CharSequence dateFormat() {
		SharedPreferences prefs = PrefsHelper.getSettings(getActivity());
		String value = prefs.getString(
				getString(R.string.key_pref_short_date_format),
				getString(R.string.pref_short_date_format_default));
		String[] entries = getResources().getStringArray(
				R.array.opt_values_canonical_short_date_format);
		for (int i = 0; i < entries.length; i++) {
			if (value.equals(entries[i])) {
				return getResources().getStringArray(
						R.array.opt_values_tinymce_short_date_format)[i];
			}
		}

		return "%Y-%m-%d";
	}

	private CharSequence timeFormat() {
		// 14:05 renders as "14:05" in 24-hour mode and as "02:05 PM" otherwise.
		return DateHelper.is24HourFormat(getActivity()) ? "%H:%M" : "%I:%M %p";
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnDeleteFolder :
				// Clears all folders, then re-renders, which also hides this button.
				deleteWeakEntityList(mNotebook.getFolderList());
				bindFolder();
				break;
			case R.id.folder :
				// Drops title focus before the folder picker opens.
				mTitle.clearFocus();
				TaskDetailFragment.showWeakEntityPicker(this,
						mNotebook.getFolderList(),
						getString(R.string.msg_new_folder),
						SodaProvider.getFolderUri(), R.id.folder_picker, 1);
				break;
			case R.id.edit_button :
				// The exit button appears only when the page calls editorInitialized.
				isInEditMode = true;
				mEditButton.setVisibility(View.GONE);
				mWebView.loadUrl("javascript: var y = initEditor();");
				break;
			case R.id.exit_button :
				// WebAppInterface.exitEditingMode stores the returned HTML and reloads the
				// template in view mode.
				isInEditMode = false;
				mExitButton.setVisibility(View.GONE);
				mWebView.loadUrl("javascript:exitEditingMode();");
				break;
		}
	}

	/**
	 * Folders still New are removed outright; saved ones stay but are marked Deleted, which
	 * renderWeakEntityList skips.
	 */
	private void deleteWeakEntityList(List<? extends WeakEntity> entities) {
		for (ListIterator<? extends WeakEntity> it = entities.listIterator(); it
				.hasNext();) {
			WeakEntity e = it.next();
			if (e.getState() == WeakEntityEnum.EntityState.New) {
				it.remove();
			} else {
				e.setState(WeakEntityEnum.EntityState.Deleted);
			}
		}
	}

	@Override
	public void onEntityItemSet(int id, long[] result) {
		// Only the folder picker's result is handled; the chosen ids are merged into the folder
		// list, then shown again.
		if (id == R.id.folder_picker) {
			TaskDetailFragment.handleAddEntityItemPickerDialogFragmentOnClick(
					this, Folder.class, mNotebook.getFolderList(), result,
					SodaProvider.getFolderUri());
			bindFolder();
		}
	}

	/**
	 * Methods here are called from the WebView's JavaScript thread, so each posts its work to the
	 * main looper before touching views or the fragment's fields.
	 */
	public class WebAppInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		WebAppInterface(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public void showWebViewContainer() {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				public void run() {
					mWebViewContainer.setVisibility(View.VISIBLE);
					if (isInEditMode) {
						mExitButton.setVisibility(View.VISIBLE);
					} else {
						mEditButton.setVisibility(View.VISIBLE);
					}
				}
			});
		}

		@JavascriptInterface
		public void saveInstanceState(final String html) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				public void run() {
					if (mNotebook != null) {
						// Newlines are stripped just as in onPageFinished, so the stored note can
						// be re-injected into a single-line JS string.
						mNotebook.setNote(html.replace("\n", ""));
					}
				}
			});
		}

		@JavascriptInterface
		public void exitEditingMode(final String html) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				public void run() {
					if (mNotebook == null) {
						return;
					}
					mNotebook.setNote(html.replace("\n", ""));
					// The reload runs onPageFinished with isInEditMode false, so the updated note
					// is shown with the edit button.
					injectHtmlPage();
				}
			});
		}

		@JavascriptInterface
		public void preSave(final String html) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				public void run() {
					if (mNotebook == null) {
						return;
					}
					mNotebook.setNote(html.replace("\n", ""));
					// The note now holds the editor's HTML, so the save and close happen only
					// after the page has replied.
					saveAndClose();
				}
			});
		}

		@JavascriptInterface
		public void preSaveAndFinish(final String html) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				public void run() {
					if (mNotebook == null) {
						return;
					}
					mNotebook.setNote(html.replace("\n", ""));
					saveAndFinish();
				}
			});
		}

		@JavascriptInterface
		public void editorInitialized() {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				public void run() {
					// Exit becomes available only once the page reports the editor ready.
					mExitButton.setVisibility(View.VISIBLE);
				}
			});
		}
	}
}
