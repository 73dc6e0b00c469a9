/*
 * Handles a note link with no UI and always finishes at once. If the note app's package is
 * installed and the URI has at least four path segments, it opens the note with the fourth segment
 * as its GUID. Otherwise an http or https link goes to a browser chooser.
 */
package com.dg.android.soda.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dg.soda.android.commons.SystemUtility;

import java.util.List;

public class EvernoteIntentActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Uri uri = intent.getData();
		List<String> paths = uri.getPathSegments();
		if (paths != null && paths.size() > 3 && SystemUtility.isAppInstalledOrNot(this, "com.evernote")){
			Intent i = new Intent("com.evernote.action.VIEW_NOTE");
			i.putExtra("NOTE_GUID", paths.get(3));
			startActivity(i);
		} else {
			// Any scheme not starting with http is dropped without feedback.
			if (uri.getScheme().startsWith("http")){
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
			    startActivity(Intent.createChooser(i, "Chose browser"));
			}
		}
		finish();
	}
}
