package com.dg.android.soda.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

/**
 * A preference row for an on/off setting that is switched on its own screen (the preference's
 * fragment): clicking the row opens that screen, and the row shows the persisted state with a
 * switch. {@link #updateState()} re-reads the state after the screen changed it.
 */
public class MyPreference extends Preference {

    private boolean mChecked;

    public MyPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Redraws the row, which re-reads the persisted value.
     */
    public void updateState() {
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getBoolean(index, false);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            mChecked = getPersistedBoolean(mChecked);
        } else {
            mChecked = (Boolean) defaultValue;
            persistBoolean(mChecked);
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // the row's screen may have changed the value while this screen was not listening
        mChecked = getPersistedBoolean(mChecked);
        ViewGroup widgetFrame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
        if (widgetFrame == null) {
            return;
        }
        Switch stateSwitch;
        if (widgetFrame.getChildCount() > 0 && widgetFrame.getChildAt(0) instanceof Switch) {
            stateSwitch = (Switch) widgetFrame.getChildAt(0);
        } else {
            widgetFrame.removeAllViews();
            stateSwitch = new Switch(getContext());
            // the switch only shows the state, the row click opens the setting's screen
            stateSwitch.setClickable(false);
            stateSwitch.setFocusable(false);
            widgetFrame.addView(stateSwitch);
        }
        stateSwitch.setChecked(mChecked);
        widgetFrame.setVisibility(View.VISIBLE);
    }
}
