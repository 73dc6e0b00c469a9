/*
 * Edits one task template on phones by hosting a TaskTemplateDetailFragment, built from the
 * intent's "item_id" and kept under "FRAG_TEMPLATE_RIGHT" so the handlers can look it up. Home,
 * done and back save the fragment's changes before leaving, and discard closes without saving.
 * Delete opens a confirmation dialog, and its positive answer deletes the template through the
 * fragment and finishes.
 */
package com.dg.android.soda.ui.phone;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import com.dg.android.soda.R;
import com.dg.android.soda.ui.fragment.dialog.ConfirmDialogFragment;
import com.dg.android.soda.ui.fragment.template.TaskTemplateDetailFragment;
import com.dg.android.soda.util.UIUtils;

public class TaskTemplateDetailActivity extends Activity implements  ConfirmDialogFragment.Callbacks {

    /**
     * Reloaded by tag whenever a menu item or back is handled or a dialog answer arrives.
     */
    private TaskTemplateDetailFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setTheme(UIUtils.getTheme(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_detail);


        // The fragment manager restores the tagged fragment after recreation, so a new one is
        // added only on first creation; a missing item_id becomes 0.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            
           TaskTemplateDetailFragment fragment = TaskTemplateDetailFragment.newInstance(this.getIntent().getLongExtra("item_id", 0));

            getFragmentManager().beginTransaction()
                    .add(R.id.item_detail_container, fragment, "FRAG_TEMPLATE_RIGHT")
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	mFragment = getRightFragment();
    	
        switch (item.getItemId()) {

	        case android.R.id.home:
	
	            onBackPressed();
	            return true;
	
	        case R.id.action_delete:


                // Request code 2 routes the confirmation to the delete branch of
                // dialogPositiveClick.
                ConfirmDialogFragment.newInstance(
                        2,
                        null, null,
                        getString(R.string.msg_confirm_delete_this),
                        getString(R.string.action_delete),
                        getString(R.string.action_cancel_operation)
                ).show(getFragmentManager(),
                        "TAG_CONFIRM_DIALOG"
                );
	            return true; // consume event
	
	        case R.id.action_discard:
	
	            finish();
	            return true;
	
	        case R.id.action_done:
	            onBackPressed();
	            return true;
        }
		return false;
    }

    @Override
    public void onBackPressed() {
    	mFragment = getRightFragment();

    	if (null != mFragment) {
            // Saving runs before super.onBackPressed, so edits are stored before the screen
            // closes.
            mFragment.saveChanges();
        }

        super.onBackPressed();
    }
    
    private TaskTemplateDetailFragment getRightFragment() {
    	return (TaskTemplateDetailFragment)getFragmentManager().findFragmentByTag("FRAG_TEMPLATE_RIGHT");
    }

    @Override
    public void dialogPositiveClick(int requestCode, long[] dialogArgIds) {
        // 2 is the request code of the delete confirmation
        if (requestCode == 2){
            // Looked up again because the activity may have been recreated while the dialog was
            // shown.
            mFragment = getRightFragment();
            mFragment.deleteItem();
            finish();
        }
        else{
            // Only the delete dialog is opened here, so any other request code is rejected.
            throw new IllegalStateException();
        }
    	
    }
    @Override
    public void dialogNegativeClick(int requestCode, long[] dialogArgIds) {
    }

    @Override
    public void dialogCancelled(int requestCode, long[] dialogArgIds) {
    }
}
