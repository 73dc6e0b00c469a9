/*
 * Hosts a note list pane and a note detail pane for one task and relays selections, menu actions
 * and deletion between them. The task id comes from the launching intent on first creation and
 * from saved state after recreation. Both use the task table's _id column name as key, and the id
 * is exposed to the fragments through getSodaTaskId. The options menu is rebuilt from the detail
 * fragment's editing state, so actions that change that state call invalidateOptionsMenu. Deleting
 * goes through a confirm dialog whose positive click comes back with request id 2. Fragments are
 * looked up by id on every call and never cached.
 */
package com.dg.android.soda.ui;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.dg.android.soda.R;
import com.dg.android.soda.ui.fragment.NoteDetailFragment;
import com.dg.android.soda.ui.fragment.NoteListFragment;
import com.dg.android.soda.ui.fragment.dialog.ConfirmDialogFragment;
import com.dg.android.soda.ui.view.NavigationPoint;
import com.dg.android.soda.ui.widget.QuickFilterOverflowMenu;
import com.dg.android.soda.ui.widget.QuickSortOverflowMenu;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.datastore.TableColumn;

/**
 * Serves as the callback target for both fragments, the quick filter menu and the confirm dialog,
 * so all work across the two panes runs through this activity.
 */
public class NoteActivity extends Activity implements 
	NoteListFragment.Callbacks,
	NoteDetailFragment.Callbacks,
	QuickFilterOverflowMenu.Callbacks,
	ConfirmDialogFragment.Callbacks {			//구현했음. 두 창을 연계시켜야 됌	
	
	static final String TAG = "NoteActivity";	//로그 출력시 TAG 구분자 생성
	
    /**
     * Stays 0 when neither the saved state nor the intent carries the id.
     */
    private long mTaskId;						//Soda 작업 아이디

	private NavigationPoint mPoint;				//화면 크기
	/**
	 * All three are set once in onCreate; isPortrait starts false and is only ever set to true.
	 */
	private boolean isTablet,					//태블릿 여부
			isLandscape,						//화면 가로 방향 여부
			isPortrait;							//화면 세로 방향 여부

	//이 액티비티가 생성될 때에 호출되는 콜백 메서드
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(UIUtils.getTheme(this));		//디자인 테마 로딩
		super.onCreate(savedInstanceState);		//상위 클래스(액티비티)의 onCreate 수행
		
        // Saved state wins over the intent, and onSaveInstanceState writes under the same key, so
        // the id survives a rotation.
        if (savedInstanceState != null) {		//저장된 잔여 데이터가 존재한다면
            // Restore value of members from saved state
        	mTaskId = savedInstanceState.getLong(
        			TableColumn.TaskColumns._id.name(), 	//작업 테이블의 pk id값을 불러옴
        			0L);
        		
        } else {
        	mTaskId = getIntent().getLongExtra(
        			TableColumn.TaskColumns._id.name(), 	//작업이 가진 고유 id값
        			0L);
        }
        
		// The list fragment lookup further down depends on this layout being set first.
		setContentView(R.layout.activity_note_twopane);	//현재 액티비티의 화면 뷰를 xml 레이아웃 리소스를 이용하여 만듦
		mPoint = new NavigationPoint();				//현재 모바일 단말기 혹은 태블릿의 해상도를 설정하기 위한 클래스 변수 생성
		WindowManager wm = getWindowManager();		//현재 액티비티를 올리는 화면 관리자객체 생성
		Display display = wm.getDefaultDisplay();	//화면 디스플레이 객체 생성
		display.getSize(mPoint);					//화면 크기를 조사하여 mPoint 변수에 설정

		//화면 크기가 정해졌다면, 화면의 긴축(가로 혹은 세로) 설정
		if (mPoint.x < mPoint.y) {					//가로가 세로보다 작다면
			isPortrait = true;						//역시 세로축을 설정
		}
		isLandscape = !isPortrait;					//세로 축이였다면 가로축을 의미
		
		//태블릿 판정 및 가로축 판정에 따라 두개의 화면을 겹쳐지게 할지 연계시킬 지 판정하기 위한 구문
		isTablet = getResources().getBoolean(
				R.bool.isTablet);					//태블릿 기기라면
		
		//태블릿이고 가로라면 두 화면을 연계시킨다(두 화면의 레이아웃을 겹치지 않게)
		if(isTablet && isLandscape) {					
	        // In two-pane mode, list items can be activated
	        ((NoteListFragment) getFragmentManager().findFragmentById(R.id.item_list_fragment))
	                .setActivateOnItemClick(true);
		}

		// The up arrow shown here arrives in onOptionsItemSelected as android.R.id.home.
		setupHomeAsUp();
	}
    //해당 TaskId 를 반환한다.
    @Override
    public long getSodaTaskId() { return mTaskId; }

	private void setupHomeAsUp() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    //현재 작업 id 를 저장한다.
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    // Save the current user's task id
	    outState.putLong(TableColumn.TaskColumns._id.name(), mTaskId);
	    super.onSaveInstanceState(outState);
	}

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
	
    //메뉴를 생성한다
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// This runs again on every invalidateOptionsMenu, and inflating into a menu that was not
		// cleared would add the items twice.
		menu.clear();
		
		boolean isEditing = false;
		
		NoteDetailFragment detail = getDetailFragment();
		if (detail != null) {
			isEditing = detail.isEditing();
		}
		
		// The edit menu is used only while a detail fragment exists and is editing; a note flagged
		// isNew loses its delete item.
		if (detail != null && isEditing) {
			getMenuInflater().inflate(R.menu.note_edit, menu);
			if(detail.isNew()==true) {
				menu.removeItem(R.id.action_delete);
			}
		} else {
			getMenuInflater().inflate(R.menu.note_list, menu);
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		NoteDetailFragment detail = getDetailFragment();
		
		switch (item.getItemId()) {
			// Up saves a note in progress before finishing, so leaving by the arrow keeps the
			// edits.
			case android.R.id.home: {
				if(detail.isEditing()) {
					detail.save();
				}
				finish();
				break;
			}
	        // The new note is tied to the current task id, and the menu is rebuilt so it matches
	        // the detail fragment's new state.
	        case R.id.action_add: {
	        	detail.newNote(mTaskId);
	        	invalidateOptionsMenu();
	        	break;
	        }
			// Nothing is deleted here; the delete runs only when dialogPositiveClick receives this
			// same request id 2.
			case R.id.action_delete: {
				// 2: 노트 삭제 요청 id
				ConfirmDialogFragment dialog = ConfirmDialogFragment
					.newInstance(2, 
							null, null, 
							getString(R.string.msg_confirm_delete_this), 
							getString(R.string.action_delete), 
							getString(R.string.action_cancel_operation));

				dialog.show(getFragmentManager(), "TAG_CONFIRM_DIALOG");
				break;
			}
			case R.id.action_discard: {
				detail.discard();
				break;
			}
			case R.id.action_done: {
				detail.save();
				break;
			}
			case R.id.action_timestamp: {
				detail.insertTimestamp();
				break;
			}
	        case R.id.action_settings: {
	            Intent intent = new Intent(this, SettingsActivity.class);
	            startActivity(intent);
	            break;
	        }
			
			// Unhandled items return false so the framework can still process them.
			default: {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Implement NoteListFragment.Callback 
	 * 리스트 항목 선택시 호출된다.
	 */
	@Override
	public void onItemSelected(Long itemId) {
		// A note still being edited is saved before the selected one is loaded, so switching items
		// keeps its changes.
		NoteDetailFragment detail = getDetailFragment();
		if(detail.isEditing()) {
			detail.save();
		}
		detail.editNote(itemId);
		invalidateOptionsMenu();
	}

	//if implemented NoteDetailFragment.Callbacks 
	@Override
	public void onDetailClosed() {
		// The list highlight is cleared because the detail pane was closed, and the menu is
		// rebuilt from the detail fragment's current state.
		getListFragment().clearSelection();
		invalidateOptionsMenu();
	}

    //back 버튼클릭시 호출된다.
	@Override
	public void onBackPressed() {
		// Back while editing only saves and keeps the activity open; the default back behaviour
		// runs only when not editing.
		NoteDetailFragment detail = getDetailFragment();
		if(detail.isEditing()) {
			detail.save();
		} else {
			super.onBackPressed();
		}
	}

	//다이얼로그용 FragmentManager 를 반환한다.
	@Override
	public FragmentManager getFragmentManagerForDialog() {
		return getFragmentManager();
	}

	public void clickHandler(View v) {
		// Only the sort button is handled, opening a sort menu for note lists; other view ids do
		// nothing.
		switch(v.getId()) {
		case R.id.btn_sort:
			QuickSortOverflowMenu sortMenu = new QuickSortOverflowMenu(this, v, QuickSortOverflowMenu.ListType.Note);
			sortMenu.showMenu();
			break;
		}
	}
	
	private NoteListFragment getListFragment() {
		return ((NoteListFragment) getFragmentManager().findFragmentById(R.id.item_list_fragment));
	}
	
	//현재 상세 Note fragment 정보를 가져온다.
	private NoteDetailFragment getDetailFragment() {
		// findFragmentById returns null when no fragment has this id, which onCreateOptionsMenu
		// checks for.
		return ((NoteDetailFragment) getFragmentManager().findFragmentById(R.id.item_detail_fragment));
	}

	//확인 다이얼로그에서 긍정 버튼을 눌렀을 때 호출되는 콜백
	//TRIGGERED by ConfirmDialogFragment.class
	@Override
	public void dialogPositiveClick(int requestId, long[] checkedItemIds) {
		// Any request id other than 2 throws IllegalStateException.
		switch (requestId) {
		case 2: {
			getDetailFragment().delete();
			break;
		}
		default: {
			throw new IllegalStateException();
		}
		}
	}

	/**
	 * Declining the confirm dialog leaves the note as it is.
	 */
	@Override
	public void dialogNegativeClick(int requestId, long[] checkedItemIds) {
		
	}

	@Override
	public void dialogCancelled(int requestId, long[] checkedItemIds) {
		
	}
}
