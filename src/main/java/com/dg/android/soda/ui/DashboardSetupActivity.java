/*
 * Hosts a board list pane and a board detail pane for editing dashboard boards. On a landscape
 * tablet both panes show at once; otherwise the panes are swapped by changing their visibility.
 * Selections and the add action place a BoardDetailSetupFragment, tagged FRAG_RIGHT, in the detail
 * container, and back, home, done, discard or a confirmed delete remove it and show the list
 * again. Two content observers registered in onCreate mark themselves dirty when board or board
 * list data changes. In that case finishIfDirty restarts MainActivity in a fresh task instead of
 * returning to it. The isTablet, isPortrait and isLandscape flags are computed once in onCreate
 * and drive every pane decision.
 */
package com.dg.android.soda.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.AbstractCursor;
import android.database.ContentObserver;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.dg.android.soda.R;
import com.dg.android.soda.provider.SodaProvider;
import com.dg.android.soda.ui.fragment.BoardDetailSetupFragment;
import com.dg.android.soda.ui.fragment.DashboardSetupFragment;
import com.dg.android.soda.ui.fragment.dialog.ConfirmDialogFragment;
import com.dg.android.soda.ui.view.NavigationPoint;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.android.commons.Logger;
import com.dg.soda.entity.board.AbstractBoard;

/**
 * An activity for setting up the boards of the dashboard. On tablets in
 * landscape the board list and the details are shown side by side, otherwise
 * only one of the two panes is shown at a time.
 */
public class DashboardSetupActivity extends Activity implements
		DashboardSetupFragment.Callbacks, BoardDetailSetupFragment.Callbacks,
		ConfirmDialogFragment.Callbacks {

	/**
	 * The thing to tag the right column which will be used as details view when
	 * in two pane mode
	 */
	private static final String FRAG_RIGHT = "DASHBOARD_FRAG_RIGHT";
	
	/**
	 * for logging
	 */
	private static final String TAG = DashboardSetupActivity.class.getSimpleName();

	/**
	 * Read from a resource boolean, so its value comes from the device's resource qualifiers; with
	 * isPortrait it decides between single-pane and two-pane behaviour.
	 */
	private boolean isTablet;
	/**
	 * Assigned only in onCreate, as the negation of isPortrait.
	 */
	private boolean isLandscape;
	/**
	 * True only when the display is narrower than it is tall; a square display counts as
	 * landscape.
	 */
	private boolean isPortrait;

	/**
	 * Watches the board URI and its descendants; it is replaced in setNotificationUri and released
	 * in onDestroy.
	 */
	private SelfContentObserver mSelfObserverGroup;
	/**
	 * Watches the board list URI and its descendants, with the same lifecycle as
	 * mSelfObserverGroup.
	 */
	private SelfContentObserver mSelfObserverChild;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView, so that the inflated
		// views pick it up.
		super.setTheme(UIUtils.getTheme(this));
		super.onCreate(savedInstanceState);
		// The two-pane layout is always used; single-pane behaviour comes only from hiding
		// item_list or item_detail_container at runtime.
		setContentView(R.layout.activity_dashboard_setup_twopane);

		isTablet = getResources().getBoolean(R.bool.isTablet);
		Display display = getWindowManager().getDefaultDisplay();
		NavigationPoint p = new NavigationPoint();

		// Fills p with the display size, e.g. 800x1280 gives x < y and so portrait, while 1280x800
		// leaves isPortrait false and so landscape.
		display.getSize(p);

		if (p.x < p.y) {
			isPortrait = true;
		}
		isLandscape = !isPortrait;

		if (isTablet) {
			// Only in side-by-side mode does the list keep the clicked row activated, since the
			// details are then visible next to it.
			if (isLandscape) {
				// show fragments side by side
				((DashboardSetupFragment) getFragmentManager()
						.findFragmentById(R.id.item_list))
						.setActivateOnItemClick(true);
			}
		}


		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(
				getIntent()
						.getBooleanExtra("enable_home_as_up", true));
		
		// if user want to add board list under a particular group
		long id = getIntent().getLongExtra("entity_id", 0);
		// Both extras default to 0 when absent, which the check below treats as no request.
		long boardId = getIntent().getLongExtra("board_id", 0);
		
		// if entity id is zero then it is not nested group but list so check if we need to 
		// straight away open particular board
		if (id == 0 && boardId > 0 && savedInstanceState == null){
			// Opens the new-list detail pane straight away, e.g. entity_id absent and board_id 5
			// calls addNewBoardList(5); any nonzero entity_id skips this.
			addNewBoardList(boardId);
		}
		
		// update notification
		setNotificationUri(getContentResolver());
	}

	/**
	 * Unregisters the content observers
	 * {@inheritDoc}
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// Set to null after unregistering, so a repeated pass skips it.
		if (mSelfObserverGroup != null){
			Logger.d(TAG, "unregister group observer");
			getContentResolver().unregisterContentObserver(mSelfObserverGroup);
			mSelfObserverGroup = null;
		}
		if (mSelfObserverChild != null){
			Logger.d(TAG, "unregister child observer");
			getContentResolver().unregisterContentObserver(mSelfObserverChild);
			mSelfObserverChild = null;
		}
		super.onDestroy();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Cleared first, so inflating board_setup never duplicates items already in the menu.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.board_setup, menu);
		return super.onCreateOptionsMenu(menu);
	}


	/**
	 * Callback Handler for group edit and cancel button clicks
	 * 
	 * @param view
	 */
	public void editGroupClickHandler(View view) {
		DashboardSetupFragment frag = (DashboardSetupFragment) getFragmentManager()
				.findFragmentById(R.id.item_list);
		// The tag must be an Integer group index set on the clicked view; any other tag type
		// throws ClassCastException here.
		int position = (Integer) view.getTag(); // int as we are passing index
												// of group as tag
		frag.toggleGroup(position);
	}

	/**
	 * Callback method from {@link DashboardSetupFragment.Callbacks} indicating
	 * that the item with the given ID was selected.
	 */
	@Override
	public void onGroupSelected(long id) {
		// Both list callbacks funnel into onItemSelected, differing only in the entity type
		// passed.
		onItemSelected(AbstractBoard.BoardEntityType.Group, id);
	}

	/**
	 * Callback method from {@link DashboardSetupFragment.Callbacks} indicating
	 * that the item with the given ID was selected.
	 */
	@Override
	public void onChildSelected(long id) {
		onItemSelected(AbstractBoard.BoardEntityType.Child, id);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Logger.d(TAG, "onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
		
		// Fragments are restored by super above, so a showing detail fragment can be found by its
		// tag; the pane visibility is then reapplied from the current flags.
		BoardDetailSetupFragment rightFragment = getRightFragment();
		if (rightFragment != null && rightFragment.isAdded()){
			if (isPortrait || !isTablet){
				// two pane return 
				findViewById(R.id.item_list).setVisibility(View.GONE);
			}
		} else {
			// restore the screen
			restoreContainersIfSinglePane();
		}
	}

	/**
	 * Callback method to handle board item selections.
	 */
	private void onItemSelected(AbstractBoard.BoardEntityType type, long id) {

		// In two-pane mode, show the detail view in this activity by
		// adding or replacing the detail fragment using a
		// fragment transaction.

		BoardDetailSetupFragment fragment = BoardDetailSetupFragment
				.newInstance(id, type.name());
		// Replace keeps at most one detail fragment in the container under FRAG_RIGHT, which
		// getRightFragment relies on.
		getFragmentManager().beginTransaction()
				.replace(R.id.item_detail_container, fragment, FRAG_RIGHT)
				.commit();

		// In single-pane mode the detail pane takes the screen and the list is hidden; on a
		// landscape tablet both stay visible.
		if (isPortrait || !isTablet) {
			// this code will execute in portrait mode or in single pane mode
			findViewById(R.id.item_detail_container).setVisibility(View.VISIBLE);
			findViewById(R.id.item_list).setVisibility(View.GONE);

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// In single-pane mode Up behaves exactly like Back, closing an open detail pane first.
			if (isPortrait || !isTablet) {
				onBackPressed();
			} else {
				// On a landscape tablet, Up saves any open detail and then always finishes,
				// restarting MainActivity first if board data changed.
				BoardDetailSetupFragment rightFragment = getRightFragment();
				if (rightFragment != null) {
					// may have respective fragment but might not be added like in portrait/single pane mode
					rightFragment.saveChanges();	
				}
				finishIfDirty(true);
			}
			break;
		case R.id.action_add:
			DashboardSetupFragment frag = (DashboardSetupFragment) getFragmentManager()
					.findFragmentById(R.id.item_list);
				// The new list is created under the group returned by
				// getCurrentlyUniqueExpandedGroup.
				addNewBoardList(frag.getCurrentlyUniqueExpandedGroup().getId());
			break;
		case R.id.action_discard:
			// user changed his mind
			removeRightFragment();
			break;
		case R.id.action_done:
			BoardDetailSetupFragment rightFragment = getRightFragment();
			if (rightFragment != null) {
				// The detail pane is removed only when saveChanges reports true; otherwise it
				// stays open.
				if (rightFragment.saveChanges()) {
					removeRightFragment();
				}
			}
			break;
		case R.id.action_delete:
			String deleteMsg = getString(R.string.msg_confirm_delete_this);
			// show confirm dialog, request code 2 is the delete request
			ConfirmDialogFragment dialogFragment = ConfirmDialogFragment.newInstance(
					2, null, null, 
					deleteMsg, 
					getString(R.string.action_delete), 
					getString(R.string.action_cancel_operation));
			// Nothing is deleted here; the deletion runs in dialogPositiveClick when the dialog
			// answers with request code 2.
			dialogFragment.show(getFragmentManager(), "TAG_CONFIRM_DIALOG");
			break;
		}
		return true;
	}

	/**
	 * Expects a detail fragment to be present under FRAG_RIGHT.
	 */
	private void removeRightFragment() {
		BoardDetailSetupFragment rightFragment = getRightFragment();
		getFragmentManager().beginTransaction().remove(rightFragment).commit();
		restoreContainersIfSinglePane();
	}

	/**
	 * Returns null when no fragment carries the FRAG_RIGHT tag.
	 */
	private BoardDetailSetupFragment getRightFragment() {
		return (BoardDetailSetupFragment) getFragmentManager().findFragmentByTag(
				FRAG_RIGHT);
	}

	/**
	 * Shows the list pane again when only one pane is displayed at a time.
	 */
	public void restoreContainersIfSinglePane() {
		// On a landscape tablet the list never gets hidden, so nothing needs restoring there.
		if (isPortrait || !isTablet) {
			findViewById(R.id.item_list).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Uses the one-argument newInstance to open the detail fragment for a new list, with the same
	 * pane swap as onItemSelected.
	 */
	private void addNewBoardList(long groupId) {
		BoardDetailSetupFragment fragment = BoardDetailSetupFragment
				.newInstance(groupId);
		getFragmentManager().beginTransaction()
				.replace(R.id.item_detail_container, fragment, FRAG_RIGHT)
				.commit();

		if (isPortrait || !isTablet) {
			findViewById(R.id.item_detail_container).setVisibility(View.VISIBLE);
			findViewById(R.id.item_list).setVisibility(View.GONE);
		}
	}

	/**
	 * @return the isLandscape
	 */
	@Override
	public boolean isLandscape() {
		// These flags are exposed to the fragments through their Callbacks interfaces, so the
		// fragments can adapt to the pane mode.
		return isLandscape;
	}

	/**
	 * @return the isPortrait
	 */
	@Override
	public boolean isPortrait() {
		return isPortrait;
	}

	/**
	 * @return the isTablet
	 */
	@Override
	public boolean isTablet() {
		return isTablet;
	}

	@Override
	public void onBackPressed() {
		// removes the detail pane in single column mode
		// in case of double column mode also removes the pane

		// if detail mode then go back to single mode
		BoardDetailSetupFragment rightFragment = getRightFragment();
		// Back first closes an open detail pane, and only when saveChanges returns true; the
		// activity is left only when no detail fragment exists.
		if (rightFragment != null) {
			boolean wantRemove = rightFragment.saveChanges();
			if (wantRemove) {
				getFragmentManager().beginTransaction().remove(rightFragment)
						.commit();
				restoreContainersIfSinglePane();
			}
		} else {
			// If board data changed, this starts MainActivity and finishes before the default back
			// handling runs; otherwise only super.onBackPressed leaves.
			finishIfDirty(false);
			super.onBackPressed();
		}

	}
	
	/**
	 * Sets the notification 
	 * @param resolver content resolver
	 */
	private void setNotificationUri(ContentResolver resolver){
		// Unregistering any earlier observers first avoids duplicate registrations if this method
		// runs again.
		if (mSelfObserverGroup != null) {
			resolver.unregisterContentObserver(mSelfObserverGroup);
		}
		if (mSelfObserverChild != null) {
			resolver.unregisterContentObserver(mSelfObserverChild);
		}
		// Built with a null handler, so onChange is invoked on a binder thread rather than the
		// main thread.
		mSelfObserverGroup = new SelfContentObserver(null);
		// notifyForDescendants is true, so a change to any URI below the board URI also marks this
		// observer dirty.
		resolver.registerContentObserver(SodaProvider.getBoardUri(), true,
				mSelfObserverGroup);
		mSelfObserverChild = new SelfContentObserver(null);
		resolver.registerContentObserver(SodaProvider.getBoardListUri(), true,
				mSelfObserverChild);
	}
	
	/**
	 * When enforceFinish is true the activity always finishes; when it is false, it finishes only
	 * if an observer saw a change. The dont_restart extra suppresses the MainActivity launch but
	 * not the finish.
	 */
	private void finishIfDirty(boolean enforceFinish){
		if (mSelfObserverGroup != null && mSelfObserverGroup.isDirty()
				|| mSelfObserverChild != null && mSelfObserverChild.isDirty()) {
			Logger.d(TAG, "force finish and restart MainActivity");
			if (!getIntent().getBooleanExtra("dont_restart", false)){
				// finish the activity and launch the MainActivity again
				Intent in = new Intent(this, MainActivity.class);
				// NEW_TASK with CLEAR_TASK discards the existing task, so MainActivity becomes the
				// root of a new one.
				in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(in);
			}
			enforceFinish = true; // enforce finish as we are restarting the Application
		}
		if (enforceFinish){
			finish();
		}
	}
	
	/**
	 * content observer which listen on change in group/leaf table data
	 */
	protected static class SelfContentObserver extends ContentObserver {
		public SelfContentObserver(AbstractCursor cursor) {
			super(null);
		}

		/**
		 * flag indicating whether there were changes after observing
		 */
		boolean dirty;

		@Override
		public void onChange(boolean selfChange) {

			// The flag is sticky: it is set on the first change and never cleared, so any change
			// while the activity lives forces the restart.
			dirty = true;
		}

		/**
		 * get the dirty flag
		 * 
		 * @return the dirty
		 */
		public boolean isDirty() {
			return dirty;
		}

		@Override
		public boolean deliverSelfNotifications() {
			// Returning false means notifications flagged as self changes are not requested.
			return false;
		}
	}



	/**
	 * Dismissing the delete dialog needs no action; the detail pane simply stays open.
	 */
	@Override
	public void dialogNegativeClick(int reqCode, long[] args) {

	}

	@Override
	public void dialogCancelled(int reqCode, long[] args) {

	}

	@Override
	public void dialogPositiveClick(int reqCode, long[] args) {
		// Code 2 matches the delete dialog shown from onOptionsItemSelected.
		if (reqCode == 2){
			// detail fragment should have delete() 
			BoardDetailSetupFragment rightFragment = getRightFragment();
			if (rightFragment != null){
				rightFragment.deleteItem();
				getFragmentManager().beginTransaction()
				.remove(rightFragment)
				.commit();
			}
			// Runs even when no detail fragment existed, so the list reappears in single-pane
			// mode.
			restoreContainersIfSinglePane();
		}
	}
}
