/*
 * Receives the shortcut intent from outside the app and checks that the board it points to can
 * still be found. If it is found, the shortcut is handed on to ShortcutReceiverService; if not, a
 * broken-shortcut message is shown. The activity finishes right after handling, so it shows no
 * screen of its own.
 */
package com.dg.android.soda.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.dg.android.soda.R;
import com.dg.android.soda.service.ShortcutReceiverService;
import com.dg.soda.data.accessor.manager.BoardManager;
import com.dg.soda.entity.board.AbstractBoard;

/**
 * This entry activity is only for start from external Action
 * - Shortcut activation !!
 */
public class PublicEntryPoint extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Any action other than the shortcut action throws IllegalStateException before finish is
		// reached.
		switch(getIntent().getAction()) {
		case "com.dg.soda.intent.SHORTCUT":
			final String action = getIntent().getAction();
			// Shortcut handling with Service
			handleShortcut(getIntent(), action);
			break;
		default:
			throw new IllegalStateException();
		}
		finish();
	}
	
	private void handleShortcut(Intent src, String action) {
		String type = src.getStringExtra("KEY_SHORTCUT_ITEM_TYPE");
		// A missing id defaults to -1 and is still passed to the lookup.
		long id = src.getLongExtra("KEY_SHORTCUT_ITEM_ID", -1L);
		
		AbstractBoard board = null;
		// A type of Group is looked up with findBoardById; any other type, including a missing
		// one, goes through findBoardListById.
		if(AbstractBoard.BoardEntityType.Group.name().equals(type)) {
			// Get Board
			board = BoardManager.findBoardById(this, "com.dg.soda", id);
		} else {
			board = BoardManager.findBoardListById(this, "com.dg.soda", id);
		}
		
		if(board == null) {
			showErrorMsg();
		} else {
			// The service receives the same action, type and id, plus a start-app flag set to
			// true.
			Intent intent = new Intent(this, ShortcutReceiverService.class);
			intent.setAction(action);
			intent.putExtra("KEY_SHORTCUT_START_APP", true);
			intent.putExtra("KEY_SHORTCUT_ITEM_TYPE", type);
			intent.putExtra("KEY_SHORTCUT_ITEM_ID", id);
			
			startService(intent);
		}
	}
	
	private void showErrorMsg() {
		// Shortcut 를 설치하거나 실행시 오류가 발생하였습니다.
		// 해당 Shortcut이 더 이상 사용 불가능합니다. 
		// 단말기의 Launcher App에서 shortcut을 확인해 주세요. 
		Toast.makeText(this, R.string.msg_shortcut_broken, Toast.LENGTH_LONG).show();
	}

}
