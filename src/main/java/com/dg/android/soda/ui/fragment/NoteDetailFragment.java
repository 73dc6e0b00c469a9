/*
 * Edits one note in an EditText shown inside a container that stays hidden while no note is open.
 * editNote or newNote load mNote plus a baseline copy mNoteOld and then show the container and
 * keyboard. save, delete and discard all end in discard, which clears both notes, hides the
 * container and calls onDetailClosed on the host. Across configuration changes both notes are
 * stored as Gson JSON and rebuilt in onViewCreated, and onActivityCreated hides the container only
 * if no note was restored.
 */
package com.dg.android.soda.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dg.android.soda.R;
import com.dg.android.soda.ui.view.NavigationPoint;
import com.dg.android.soda.util.DateHelper;
import com.dg.soda.android.commons.SystemUtility;
import com.dg.soda.data.accessor.manager.NoteManager;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.entity.task.Note;
import com.google.gson.Gson;

/**
 * A fragment representing a single Note detail screen.
 */
public class NoteDetailFragment extends Fragment {
    private static final String TAG = NoteDetailFragment.class.getSimpleName();

    /**
     * Null means no note is open; isEditing and isNew test this.
     */
    private Note mNote;
    /**
     * Unedited baseline passed with mNote to NoteManager.save.
     */
    private Note mNoteOld;
    private EditText mText;
    private NavigationPoint mPoint;
    /**
     * Set only when the display is narrower than it is tall.
     */
    private boolean isPortrait;
    private boolean isTablet;
    private ViewGroup mNoteViewContainer;

    private Callbacks mCallbacks;

    /**
     * Mandatory constructor for instantiating the fragment.
     */
    public NoteDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_note_detail, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mNoteViewContainer = (ViewGroup) view.findViewById(R.id.note_editor_container);
        mText = (EditText) view.findViewById(R.id.note);

        if (savedInstanceState != null) {
            // When there is no stored JSON, Gson returns null and nothing is bound.
            String jsonData = savedInstanceState.getString("KEY_SERIALIZED_NOTE");
            mNote = new Gson().fromJson(jsonData, Note.class);
            if (mNote != null) {
                jsonData = savedInstanceState.getString("KEY_SERIALIZED_NOTE_OLD");
                mNoteOld = new Gson().fromJson(jsonData, Note.class);
                bindData();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mPoint = new NavigationPoint();
        // Writes the display size in pixels into mPoint, which getSize accepts as a Point.
        getActivity().getWindowManager().getDefaultDisplay().getSize(mPoint);
        if (mPoint.x < mPoint.y) {
            isPortrait = true;
        }

        isTablet = getResources().getBoolean(R.bool.isTablet);

        // onViewCreated runs before this, so the container stays visible only when it restored a
        // note there. Tablets use INVISIBLE to keep the layout space; phones use GONE.
        if (savedInstanceState == null || mNote == null) {
            if (isTablet) {
                mNoteViewContainer.setVisibility(View.INVISIBLE);
            } else {
                mNoteViewContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        registerListeners();
    }

    /* (non-Javadoc)
     * @see android.app.Fragment#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is written while no note is open.
        if (mNote != null) {
            outState.putString("KEY_SERIALIZED_NOTE", new Gson().toJson(mNote));
            outState.putString("KEY_SERIALIZED_NOTE_OLD", new Gson().toJson(mNoteOld));
            super.onSaveInstanceState(outState);
        }
    }

    private void registerListeners() {
    }

    private void bindNote() {
        mText.setText(mNote.getNote());
    }

    public boolean isEditing() {
        return mNote != null;
    }

    public boolean isNew() {
        // An id of 0 marks a note that has not been stored yet.
        return mNote == null || mNote.getId() == 0;
    }

    public void editNote(long adapterId) {
        // Fetches the note twice, once as the working copy and once as the baseline for save.
        mNote = NoteManager.findById(getActivity(), "com.dg.soda", adapterId);
        mNoteOld = NoteManager.findById(getActivity(), "com.dg.soda", adapterId);
        bindData();
        mText.requestFocus();
        SystemUtility.showKeyboard(getActivity(), mText);
    }

    public void newNote(long adapterId) {
        this.mNote = new Note();
        this.mNote.setTaskId(adapterId);
        // The Gson round trip makes the baseline a separate object with the same field values, so
        // editing mNote does not change it.
        mNoteOld = new Gson().fromJson(new Gson().toJson(this.mNote), Note.class);
        bindData();
        mText.requestFocus();
        SystemUtility.showKeyboard(getActivity(), mText);
    }

    private void bindData() {
        bindNote();
        mNoteViewContainer.setVisibility(View.VISIBLE);
    }

    public void save() {
        // The trimmed editor text is copied into the note only now, so edits exist only in the
        // EditText until save.
        this.mNote.setNote(mText.getText().toString().trim());
        NoteManager.save(getActivity(), "com.dg.soda", this.mNote, mNoteOld);
        discard();
    }

    public void delete() {
        NoteManager.delete(getActivity(), "com.dg.soda", this.mNote);
        discard();
    }

    public void discard() {
        this.mNote = null;
        this.mNoteOld = null;
        // Hiding the keyboard needs the view's window token, so the view must exist when discard
        // runs.
        SystemUtility.hideKeyboard(getActivity(), getView().getWindowToken());
        if (isTablet) {
            mNoteViewContainer.setVisibility(View.INVISIBLE);
        } else {
            mNoteViewContainer.setVisibility(View.GONE);
        }
        // Reached from save and delete as well, so the host is told about every close.
        this.mCallbacks.onDetailClosed();
    }

    /**
     * Builds the pattern from the short date format preference (or its default), a space and the
     * time format, formats the current time with it and inserts the result plus a trailing space
     * at the selection start.
     */
    public void insertTimestamp() {
        String datePattern = PrefsHelper.getSettings(getActivity()).getString(
                getString(R.string.key_pref_short_date_format), getString(R.string.pref_short_date_format_default));
        datePattern += " " + DateHelper.getTimeFormatPattern(getActivity());
        String date = DateFormat.format(datePattern, System.currentTimeMillis()) + " ";
        int cursorPosition = mText.getSelectionStart();
        Editable contentEditable = mText.getText();
        contentEditable.insert(cursorPosition, date);
    }

    public interface Callbacks {
        void onDetailClosed();
    }
}
