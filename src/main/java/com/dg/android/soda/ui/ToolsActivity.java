/*
 * Hosts the tools layout and reloads itself when the restart URI of UiNotifyChangeProvider reports
 * a change. The observer only sets a flag, and onResume later calls recreate, so the rebuild
 * happens when the screen is in front. The observer is registered in onCreate and removed in
 * onDestroy. The settings menu item opens SettingsActivity.
 */
package com.dg.android.soda.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import com.dg.android.soda.R;
import com.dg.android.soda.provider.UiNotifyChangeProvider;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.android.commons.Logger;

public class ToolsActivity extends Activity{
	
	private static final String TAG = "ToolsActivity";
	/**
	 * Set by the observer and cleared in onResume just before recreate, so each change leads to
	 * one rebuild.
	 */
	private boolean mIsRestartNeeded;
	/**
	 * The Handler is created with the activity on the main thread, so onChange runs there and the
	 * flag needs no locking.
	 */
	private ContentObserver mObserverForRestart = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
			mIsRestartNeeded = true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.setTheme(UIUtils.getTheme(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tools);

        // With notifyForDescendants set to true, changes to URIs under the restart URI also set
        // the flag.
        getContentResolver().registerContentObserver(UiNotifyChangeProvider.getRestartTaskDetailUri(), true, mObserverForRestart);
    }
    
    @Override
    protected void onResume() {
		Logger.d(TAG, String.format("onResume %s", this));
		super.onResume();
		
		/* Si se pidio reiniciar el activity, lo recreamos
		 **/
		if (mIsRestartNeeded) {
			mIsRestartNeeded = false;
			recreate();
		}
	} 
    
    @Override
    protected void onDestroy() {
        // The null check plus clearing the field keep the observer from being unregistered twice.
        if (mObserverForRestart != null) {
            getContentResolver().unregisterContentObserver(mObserverForRestart);
            mObserverForRestart = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_tools, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            // No SETTING_TYPE_KEY extra is sent, so SettingsActivity shows its main headers.
            Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
