/*
 * Asks for a password twice and enables Done only when both entries, trimmed, are non-empty and
 * equal and the agreement box is checked; it then reports the password, or a cancel, to the target
 * fragment or, without one, the activity. The title comes from the arguments, or from saved state
 * after the fragment is recreated. onCreateView binds the views and onViewCreated attaches a
 * whitespace-removing filter to both fields. It also registers listeners that rerun the Done check
 * after every edit or agreement click.
 */
package com.dg.android.soda.ui.fragment.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.dg.android.soda.R;
import com.dg.soda.commons.util.StringUtils;

public class PasswordDialogFragment extends DialogFragment implements View.OnClickListener {
    public static final String TAG = "PasswordDialogFragment";

    /**
     * Same key for the argument and for the saved-state title.
     */
    private static String ARG_TITLE = "arg_title";

    private LayoutInflater mInflater;

    private String mDialogTitle;

    private EditText mPassword;
    private EditText mConfirmPassword;
    private CheckBox mShowPassword;
    private CheckBox mAgreement;

    private Button mBtnDone;
    private Button mBtnCancel;

    public static PasswordDialogFragment newInstance(String dialogTitle) {
        PasswordDialogFragment frag = new PasswordDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, dialogTitle);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the title saved by onSaveInstanceState under the same key is used
        // instead of the arguments.
        if (savedInstanceState == null) {
            mDialogTitle = getArguments().getString(ARG_TITLE);
        } else {
            mDialogTitle = savedInstanceState.getString(ARG_TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // A null or empty title removes the title bar; the feature has to be requested before the
        // dialog's content is set.
        if (StringUtils.isEmpty(mDialogTitle)) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } else {
            getDialog().setTitle(mDialogTitle);
        }

        mInflater = inflater;
        View view = inflater.inflate(R.layout.dialog_password, container);

        mPassword = (EditText) view.findViewById(R.id.password);
        mConfirmPassword = (EditText) view.findViewById(R.id.confirm_password);
        mShowPassword = (CheckBox) view.findViewById(R.id.show_password);
        mAgreement = (CheckBox) view.findViewById(R.id.agreement);
        mBtnDone = (Button) view.findViewById(R.id.done_button);
        mBtnCancel = (Button) view.findViewById(R.id.cancel_button);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // One filter instance serves both fields; it keeps no state between calls.
        mPassword.setFilters(new InputFilter[] { mFilter });
        mConfirmPassword.setFilters(new InputFilter[] { mFilter });

        registerListeners();
    }

    private void registerListeners() {
        mPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reruns the Done check after every edit; the confirm field and the agreement box
                // do the same below.
                enableEncryption(mPassword, mConfirmPassword, mAgreement, mBtnDone);
            }
        });

        mConfirmPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                enableEncryption(mPassword, mConfirmPassword, mAgreement, mBtnDone);
            }
        });

        mShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // Checked shows plain text, unchecked restores password masking; only the input
                // type changes, the typed text stays.
                if (isChecked) {
                    mPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                    mConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        mAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableEncryption(mPassword, mConfirmPassword, mAgreement, mBtnDone);
            }
        });

        mBtnDone.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
    }

    /**
     * Example: "abc" and "abc" with the box checked enables the button; "abc" and "abd", an empty
     * field or an unchecked box disables it. A field of only spaces counts as empty after
     * trimming.
     */
    private void enableEncryption(EditText pwd, EditText confirmPwd, CheckBox agreement, Button btn) {
        String passwordStr = pwd.getText().toString().trim();
        String passwordConfirmStr = confirmPwd.getText().toString().trim();

        if ((passwordStr.length() > 0) && (passwordConfirmStr.length() > 0)
                && passwordStr.equals(passwordConfirmStr)
                && agreement.isChecked()) {
            btn.setEnabled(true);
        } else {
            btn.setEnabled(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Title is written before super so it is part of the saved state restored in onCreate.
        outState.putString(ARG_TITLE, mDialogTitle);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.cancel_button: {
                // dismiss does not invoke onCancel, so this is the only cancel callback sent for
                // the button.
                getCallback().dialogCancelled(getTargetRequestCode());
                dismiss();
                break;
            }
            case R.id.done_button: {
                // Sends the first field's text untrimmed; the confirm field only gates the button.
                getCallback().passwordChanged(getTargetRequestCode(), mPassword.getText().toString());
                dismiss();
                break;
            }
        }

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back press or a touch outside reaches the same dialogCancelled callback as the Cancel
        // button.
        getCallback().dialogCancelled(getTargetRequestCode());
    }

    /**
     * Strips every character Character.isWhitespace accepts from each insertion, so typed or
     * pasted spaces, tabs and line breaks never reach the fields; pasting "a b" inserts "ab".
     */
    private InputFilter mFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                Spanned dest, int dstart, int dend) {
            // use this instead of String.trim() to only disallow whitespace (including tab, linebreak etc.) instead of
            // all characters in range 0x00-0x20 (which includes invisible chars that we do allow)
            if (source instanceof SpannableStringBuilder) {
                SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder)source;
                // Walks backwards so deleting at i does not shift the indices still to be visited.
                for (int i = end - 1; i >= start; i--) {
                    char currentChar = source.charAt(i);
                    if (Character.isWhitespace(currentChar)) {
                        sourceAsSpannableBuilder.delete(i, i+1);
                    }
                }
                return source;
            } else {
                // Any other source is copied without whitespace, and the returned string replaces
                // the inserted range.
                StringBuilder filteredStringBuilder = new StringBuilder();
                for (int i = start; i < end; i++) {
                    char currentChar = source.charAt(i);
                    if (!Character.isWhitespace(currentChar)) {
                        filteredStringBuilder.append(currentChar);
                    }
                }
                return filteredStringBuilder.toString();
            }
        }
    };

    /**
     * A set target fragment takes precedence even when it does not implement Callbacks; only
     * without a target is the activity checked, and null is returned when neither applies.
     */
    private Callbacks getCallback() {
        Activity act = getActivity();
        Fragment targetFragment = getTargetFragment();

        if (targetFragment != null) {
            if (targetFragment instanceof PasswordDialogFragment.Callbacks)
                return (PasswordDialogFragment.Callbacks) targetFragment;
        } else if (act instanceof PasswordDialogFragment.Callbacks) {
            return (PasswordDialogFragment.Callbacks) act;
        }

        return null;
    }

    public interface Callbacks {
        void passwordChanged(int requestCode, String password);
        void dialogCancelled(int requestCode);
    }
}
