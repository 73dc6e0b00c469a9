/*
 * Shows a small quick-add dialog for one home-screen widget instance, whose id must arrive in the
 * launching intent or the activity closes at once. initView derives that widget's own preference
 * keys, onStart copies the stored template, notify, instant-add and remove-keyword settings into
 * the views and then wires listeners that write every change straight back. Enter, the add button
 * or a speech result turn the typed title into a task through
 * ReceiveSharedContentActivity.createTaskImpl, choosing the template by title when the match-title
 * mode is set. The picker dialog reports a new template choice through onClick(int, long), which
 * saves it and rebinds the views.
 */
package com.dg.android.soda.ui;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.dg.android.soda.R;
import com.dg.android.soda.provider.widget.QuickAddHomeWidgetProvider;
import com.dg.android.soda.ui.fragment.dialog.TaskTemplatePickerDialogFragment;
import com.dg.android.soda.ui.phone.TaskDetailActivity;
import com.dg.android.soda.ui.widget.DoneOnEditorActionListener;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.commons.util.CollectionUtil;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.manager.TaskTemplateManager;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.entity.template.TaskTemplate;

import java.util.List;

public class QuickAddActivity extends AppCompatActivity implements View.OnClickListener,
		TaskTemplatePickerDialogFragment.OnDialogClickListener, View.OnLongClickListener {
	private static final String TAG = "QuickAddActivity";
	
	/**
	 * Widget instance id from the launching intent; every preference key below is derived from it,
	 * so each widget keeps its own settings.
	 */
	private int mAppWidgetId;
	private TextView mTaskTitle;
	private View mClean;
	private TextView mTemplate;
	private TextView mAlternativeTemplateLabel;
	private TextView mAlternativeTemplate;
	private AppCompatCheckBox mNotify;
	private AppCompatCheckBox mInstantAdd;
	private AppCompatCheckBox mRemoveKeyword;
	private View mAdd;
	private ImageButton mSpeakNow;
	/**
	 * Cached template id read by bindTemplate; create paths compare it with MATCH_TITLE_ID to
	 * decide whether the template is chosen from the title text.
	 */
	private long mTemplateId;
	/**
	 * Fallback template used in match-title mode when no template title is found in the task
	 * title.
	 */
	private long mAlternativeTemplateId;
	private SharedPreferences mPrefs;
	private String mQuickAddTemplateKey;
	private String mQuickAddAlternativeTemplateKey;
	private String mQuickAddNotifyKey;
	private String mQuickInstantAddKey;
	private String mQuickAddRemoveKeywordKey;
	
	
	/**
	 * Request code for the speech recognizer, matched again in onActivityResult.
	 */
	private final int REQ_RECOGNIZE_SPEECH = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme and the no-title feature must be set before super.onCreate and setContentView,
		// or they do not apply to the dialog window.
		setTheme(UIUtils.isDarkTheme(this) ? R.style.SodaMaterialDark_Dialog : R.style.SodaMaterialLight_Dialog);
		
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		mAppWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		// Without a widget id there are no preference keys to read, so the dialog closes before
		// any view is inflated.
		if (mAppWidgetId == -1) {
			finish();
			return;
		}

		setContentView(R.layout.activity_quick_add);
		initView();
	}

	private void initView() {
		// Each key combines a WidgetPrefKeys name with the widget id, so two widgets on the home
		// screen never share a template or checkbox setting.
		mQuickAddTemplateKey = QuickAddHomeWidgetProvider.getPrefKey(
			QuickAddHomeWidgetProvider.WidgetPrefKeys.quickAddTemplate.name(), mAppWidgetId);
		mQuickAddAlternativeTemplateKey = QuickAddHomeWidgetProvider.getPrefKey(
			QuickAddHomeWidgetProvider.WidgetPrefKeys.quickAddAlternativeTemplate.name(), mAppWidgetId);
		mQuickAddNotifyKey = QuickAddHomeWidgetProvider.getPrefKey(
			QuickAddHomeWidgetProvider.WidgetPrefKeys.notify.name(), mAppWidgetId);
		mQuickInstantAddKey = QuickAddHomeWidgetProvider.getPrefKey(
			QuickAddHomeWidgetProvider.WidgetPrefKeys.instantAdd.name(), mAppWidgetId);
		mQuickAddRemoveKeywordKey = QuickAddHomeWidgetProvider.getPrefKey(
			QuickAddHomeWidgetProvider.WidgetPrefKeys.removeKeyword.name(), mAppWidgetId);
		mPrefs = PrefsHelper.getHomeWidget(this);

		mTaskTitle = (TextView)findViewById(R.id.quick_add_title);
		mClean = findViewById(R.id.quick_add_title_clear_btn);
		mTemplate = (TextView)findViewById(R.id.template);
		mAlternativeTemplate = (TextView) findViewById(R.id.alternative_template);
		mAlternativeTemplateLabel = (TextView) findViewById(R.id.lbl_alternative_template);
		mNotify = (AppCompatCheckBox)findViewById(R.id.notify);
		mInstantAdd = (AppCompatCheckBox)findViewById(R.id.instantAdd);
		mRemoveKeyword = (AppCompatCheckBox) findViewById(R.id.removeKeyword);
		mSpeakNow = (ImageButton)findViewById(R.id.speaknow);
		mAdd = findViewById(R.id.add);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Values are bound before listeners are registered, so on first start the setChecked calls
		// in bindViews do not trigger the preference writes.
		bindViews();
		registerListeners();
		// The voice button is disabled and dimmed to 30% opacity when no installed activity can
		// handle a speech recognition intent.
		if (getPackageManager().queryIntentActivities(
			new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size() == 0) {
			mSpeakNow.setEnabled(false);
			mSpeakNow.setAlpha(0.3f);
		}
	}
	@Override
	public void onResume() {
		super.onResume();

		// Brings the clear button in line with any title text kept across a pause.
		renderCleanButton(mTaskTitle.getText());
		mTaskTitle.requestFocus();
		upAndRunningKeyboard();
	}

	@Override
	protected void onStop() {
		// Hides the soft keyboard that onResume opened, so it does not stay up after the dialog
		// leaves the screen.
		DoneOnEditorActionListener.hideKeyboard(mTaskTitle);
		super.onStop();
	}

	private void upAndRunningKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	}

	private void bindViews() {
		// bindTemplate must run before bindRemoveKeyword, because the remove-keyword checkbox is
		// shown only when the freshly read template id is MATCH_TITLE_ID.
		bindTemplate();
		bindNotify();
		bindInstantAdd();
		bindRemoveKeyword();
	}

	private void bindNotify() {
		mNotify.setChecked(mPrefs.getBoolean(mQuickAddNotifyKey, false));
	}

	private void bindInstantAdd() {
		mInstantAdd.setChecked(mPrefs.getBoolean(mQuickInstantAddKey, false));
	}

	private void bindRemoveKeyword() {
		if (mTemplateId == TaskTemplatePickerDialogFragment.MATCH_TITLE_ID) {
			mRemoveKeyword.setVisibility(View.VISIBLE);
		} else {
			mRemoveKeyword.setVisibility(View.GONE);
		}
		mRemoveKeyword.setChecked(mPrefs.getBoolean(mQuickAddRemoveKeywordKey, false));
	}

	private void bindTemplate() {
		// Defaults to INBOX_ID for a widget that has never saved a choice; an id with no stored
		// template is also labelled as Inbox.
		mTemplateId = mPrefs.getLong(mQuickAddTemplateKey, TaskTemplatePickerDialogFragment.INBOX_ID);
		if (mTemplateId == TaskTemplatePickerDialogFragment.MATCH_TITLE_ID) {
			mTemplate.setText(R.string.pref_task_template_match_title);
		} else {
			TaskTemplate tt = TaskTemplateManager.findById(this, "com.dg.soda", mTemplateId);
			if (tt == null) {
				mTemplate.setText(R.string.Inbox);
			} else {
				mTemplate.setText(tt.getTitle());
			}
		}
		bindAlternativeTemplate();
	}

	private void bindAlternativeTemplate() {
		// The alternative template and its label are shown only in match-title mode, since only
		// createTaskByMatchingTitle ever uses the alternative id.
		mAlternativeTemplateId = mPrefs.getLong(mQuickAddAlternativeTemplateKey,
			TaskTemplatePickerDialogFragment.INBOX_ID);
		if (mTemplateId == TaskTemplatePickerDialogFragment.MATCH_TITLE_ID) {
			TaskTemplate tt = TaskTemplateManager.findById(this, "com.dg.soda", mAlternativeTemplateId);
			if (tt == null) {
				mAlternativeTemplate.setText(R.string.Inbox);
			} else {
				mAlternativeTemplate.setText(tt.getTitle());
			}
			mAlternativeTemplate.setVisibility(View.VISIBLE);
			mAlternativeTemplateLabel.setVisibility(View.VISIBLE);
		} else {
			mAlternativeTemplate.setVisibility(View.GONE);
			mAlternativeTemplateLabel.setVisibility(View.GONE);
		}
	}

	private void registerListeners() {
		mTaskTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Soft-keyboard actions arrive with a null event; for hardware keys only
				// ACTION_DOWN is handled, so one Enter press creates one task and not two.
				if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
					if (actionId == EditorInfo.IME_NULL || event == null ||
						event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
						// An empty title closes the dialog instead of creating an empty task;
						// returning true consumes the action so no newline is added.
						if (StringUtils.isNotEmpty(v.getText().toString().trim())) {
							if (mTemplateId == TaskTemplatePickerDialogFragment.MATCH_TITLE_ID) {
								createTaskByMatchingTitle(v.getText());
							} else {
								createTask(v.getText(), mTemplateId);
							}
						} else {
							finish();
						}
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			}
		});

		InputFilter ignoreFirstWhiteSpace = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// Any inserted newline, for example a pasted multi-line text or an Enter key that
				// reaches the text, submits the current field text in dest and returns an empty
				// string to drop the insertion; null keeps the input unchanged.
				for (int i = start; i < end; i++) {
					if (source.charAt(i) == '\n') {
						if (StringUtils.isNotEmpty(dest.toString().trim())) {
							if (mTemplateId == TaskTemplatePickerDialogFragment.MATCH_TITLE_ID) {
								createTaskByMatchingTitle(dest);
							} else {
								createTask(dest, mTemplateId);
							}
						} else {
							finish();
						}
						return "";
					}
				}
				return null;
			}
		};
		mTaskTitle.setFilters(new InputFilter[] { ignoreFirstWhiteSpace });
		mTaskTitle.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				renderCleanButton(s);
			}
		});
		mClean.setOnClickListener(this);
		mTemplate.setOnClickListener(this);
		mAlternativeTemplate.setOnClickListener(this);
		mNotify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each checkbox writes through to the widget preferences on every change, so the
				// next open of this dialog shows the same state.
				mPrefs.edit().putBoolean(mQuickAddNotifyKey, isChecked).commit();
			}
		});
		mInstantAdd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mPrefs.edit().putBoolean(mQuickInstantAddKey, isChecked).commit();
			}
		});
		mRemoveKeyword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mPrefs.edit().putBoolean(mQuickAddRemoveKeywordKey, isChecked).commit();
			}
		});
		mSpeakNow.setOnClickListener(this);
		mAdd.setOnClickListener(this);
		mAdd.setOnLongClickListener(this);
	}

	private void renderCleanButton(CharSequence s) {
		// The clear button is visible only while the title has at least one character.
		if (s.toString().length() > 0) {
			mClean.setVisibility(View.VISIBLE);
		} else {
			mClean.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.template :
			case R.id.alternative_template :
				// The view id is passed to the picker and comes back in onClick(int, long), which
				// tells the main and the alternative choice apart.
				TaskTemplatePickerDialogFragment.newInstance(id, id == R.id.template ? mTemplateId :
					mAlternativeTemplateId, false, id == R.id.template, true).
					show(getFragmentManager(), null);
				break;
			case R.id.quick_add_title_clear_btn :
				mTaskTitle.setText("");
				break;
			case R.id.add :
				// The title is trimmed, so a title of only spaces counts as empty and just closes
				// the dialog.
				String title = mTaskTitle.getText().toString().trim();
				if (title.isEmpty()) {
					finish();
				} else {
					if (mTemplateId == TaskTemplatePickerDialogFragment.MATCH_TITLE_ID) {
						createTaskByMatchingTitle(title);
					} else {
						createTask(title, mTemplateId);
					}
				}
				break;
			case R.id.speaknow :
				Intent rec = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				rec.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				startActivityForResult(rec, REQ_RECOGNIZE_SPEECH);
				break;
			default :
				// Only the views registered in registerListeners are expected here.
				throw new IllegalStateException();
		}
	}

	private void createTaskByMatchingTitle(CharSequence chars) {
		// findTemplateByTitle may rewrite the builder, removing the matched keyword, so the task
		// title is read from sb afterwards and not from chars.
		StringBuilder sb = new StringBuilder(chars.toString());
		long templateId = ReceiveSharedContentActivity.findTemplateByTitle(this, sb,
			mRemoveKeyword.isChecked());
		// Long.MIN_VALUE means no template title occurred in the text; the widget's alternative
		// template is used then.
		if (templateId == Long.MIN_VALUE) {
			templateId = mAlternativeTemplateId;
		}
		createTask(sb.toString(), templateId);
	}

	@Override
	public boolean onLongClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.add :
				// A long press opens the full task editor with the trimmed title and the stored
				// template id, which may be MATCH_TITLE_ID since no title matching is done on this
				// path.
				String title = mTaskTitle.getText().toString().trim();
				if (StringUtils.isNotEmpty(title)) {
					Intent i = new Intent(this, TaskDetailActivity.class);
					i.putExtra("template_id", mTemplateId);
					i.putExtra(Intent.EXTRA_SUBJECT, title);
					// NEW_TASK lets the editor start in its own task from this dialog, and
					// NO_HISTORY keeps it out of the back stack once the user leaves it.
					i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
					mTaskTitle.setText("");
				}
				break;
			default :
				return false;
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQ_RECOGNIZE_SPEECH :
				if (data != null) {
					// Only the first recognition result is used.
					List<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					if (CollectionUtil.isNotEmpty(matches)) {
						// In match-title mode a recognized phrase always creates the task at once;
						// otherwise the instant-add checkbox decides between saving now and
						// placing the text in the field for editing.
						if (mTemplateId == TaskTemplatePickerDialogFragment.MATCH_TITLE_ID) {
							createTaskByMatchingTitle(matches.get(0));
						} else {
							if (mInstantAdd.isChecked()) {
								createTask(matches.get(0), mTemplateId);
							} else {
								mTaskTitle.setText(matches.get(0));
							}
						}
					}
				}
				break;
		}
	}

	private void createTask(CharSequence title, long templateId) {
		// A toast is always requested and the notify checkbox chooses whether a notification is
		// also posted.
		ReceiveSharedContentActivity.createTaskImpl(this, title.toString().trim(), null, templateId, true,
			mNotify.isChecked());
		// The dialog stays open after saving; clearing the field readies it for the next task.
		mTaskTitle.setText("");
	}

	@Override
	public void onClick(int id, long templateId) {
		switch (id) {
			case R.id.template :
				// After saving the new main template, both bind calls run because switching into
				// or out of match-title mode changes what the alternative and remove-keyword views
				// show.
				mPrefs.edit().putLong(mQuickAddTemplateKey, templateId).commit();
				bindTemplate();
				bindRemoveKeyword();
				break;
			case R.id.alternative_template :
				mPrefs.edit().putLong(mQuickAddAlternativeTemplateKey, templateId).commit();
				bindAlternativeTemplate();
				break;
			default :
				throw new IllegalStateException();
		}
	}

	@Override
	public void onCancel(int id) {
	}
}
