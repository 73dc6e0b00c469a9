package com.dg.android.soda.ui.fragment.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Switch;

import com.dg.android.soda.util.UIUtils;
import com.dg.soda.data.accessor.util.PrefsHelper;

/**
 * Listens to the given switch to flip the given preference key.
 */
public class SwitchPreferenceEnabler implements OnCheckedChangeListener
{
    // ********************************************************************************************
    //
    // private properties
    //
    // ********************************************************************************************

    private String mPrefKey;
    private Switch mSwitch;
    protected final Context mContext;

    // ********************************************************************************************
    //
    // constructor
    //
    // ********************************************************************************************

    /**
     * Create a new enabler.
     *
     * @param context The context.
     * @param sw The switch to flip.
     * @param key The pref key.
     */
    public SwitchPreferenceEnabler( Context context, Switch sw, String key )
    {
        mContext = context;
        mPrefKey = key;
        setSwitch( sw );
    }

    // ********************************************************************************************
    //
    // public methods
    //
    // ********************************************************************************************

    /**
     * Attach to a new switch.
     *
     * @param sw The switch.
     */
    public void setSwitch( Switch sw )
    {
        if ( mSwitch == sw )
        {
            return;
        }
        if ( mSwitch != null )
        {
            mSwitch.setOnCheckedChangeListener( null );
        }
        mSwitch = sw;
        mSwitch.setChecked( isSwitchOn() );
        mSwitch.setOnCheckedChangeListener( this );
    }

    @Override
    public void onCheckedChanged( CompoundButton compoundButton, boolean on )
    {
        // save the setting
        final SharedPreferences prefs = PrefsHelper.getSettings( mContext );
        prefs.edit().putBoolean( mPrefKey, on ).commit();
    }

    /**
     * Gets the switch state from user preference.
     *
     * @return True if the switch is on.
     */
    public boolean isSwitchOn()
    {
        // get default value
        final int defaultResId = UIUtils.getResId( mContext, mPrefKey + "_default", "string" );
        return PrefsHelper.getSettings( mContext ).getBoolean( mPrefKey, Boolean.valueOf( mContext.getString( defaultResId ) ) );
    }

    /**
     * Start listening.
     */
    public void resume()
    {
        mSwitch.setOnCheckedChangeListener( this );
        updateState();
    }

    /**
     * Stop listening.
     */
    public void pause()
    {
        mSwitch.setOnCheckedChangeListener( null );
    }

    public void updateState()
    {
        mSwitch.setChecked( isSwitchOn() );
    }

}
