/*
 * Shows and edits one sorted entity on phones by hosting a SortDetailFragment, built from the
 * intent's "entity" name and "item_id" and kept under the tag "FRAG_SORT_RIGHT" so the menu, back
 * and dialog handlers can find it again. Home, done and back all save the fragment's changes
 * before leaving, and discard closes without saving. Delete first opens a confirmation dialog, and
 * its positive answer deletes the item and closes the screen.
 */
package com.dg.android.soda.ui.phone;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import com.dg.android.soda.R;
import com.dg.android.soda.ui.fragment.dialog.ConfirmDialogFragment;
import com.dg.android.soda.ui.fragment.sort.SortDetailFragment;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.model.enums.SortEntityTypeEnum;

public class SortDetailActivity extends Activity implements ConfirmDialogFragment.Callbacks {

    /**
     * Refreshed from the tagged fragment whenever a menu item or back is handled;
     * dialogPositiveClick looks it up again before deleting.
     */
    private SortDetailFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setTheme(UIUtils.getTheme(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_detail);

        // After recreation the fragment manager restores the tagged fragment, so one is added only
        // on first creation; valueOf throws if the "entity" extra is missing or is not a constant
        // name, and a missing item_id becomes 0.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            SortDetailFragment fragment =
                    SortDetailFragment.newInstance(
                            SortEntityTypeEnum.valueOf(this.getIntent().getStringExtra("entity")),
                            this.getIntent().getLongExtra("item_id", 0));

            getFragmentManager().beginTransaction()
                    .add(R.id.item_detail_container, fragment, "FRAG_SORT_RIGHT")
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
                // Request code 2 ties this dialog to the delete branch of dialogPositiveClick.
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
            // Saving happens before super.onBackPressed so the edits are stored before the
            // activity finishes.
            mFragment.saveChanges();
        }

        super.onBackPressed();
    }

    private SortDetailFragment getRightFragment() {
        return (SortDetailFragment) getFragmentManager().findFragmentByTag("FRAG_SORT_RIGHT");
    }

    @Override
    public void dialogPositiveClick(int requestCode, long[] dialogArgIds) {
        // 2 is the request code of the delete confirmation
        if (requestCode == 2){
            mFragment = getRightFragment();
            mFragment.deleteItem();
            finish();
        }
        else{
            // Only the delete dialog is opened from this screen, so any other request code is
            // rejected.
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
