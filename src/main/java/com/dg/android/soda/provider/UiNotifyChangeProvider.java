/*
 * Holds content URIs under the com.dg.soda authority, each made of one fixed path segment and
 * built on first request, then cached in a static field. The class is not a ContentProvider and
 * serves no data. Its authority matches SodaProvider's, so these URIs differ from entity URIs only
 * by path.
 */
package com.dg.android.soda.provider;

import android.net.Uri;

public class UiNotifyChangeProvider {

	public static final String CONTENT_AUTHORITY = "com.dg.soda";
	
	private static Uri restartTaskDetail;
	public static Uri getRestartTaskDetailUri() {
		if (restartTaskDetail == null) {
			restartTaskDetail = Uri.parse("content://" + CONTENT_AUTHORITY).buildUpon().appendPath("restartTaskDetail").build();
		}
	  return restartTaskDetail;
	}

	private static Uri restartMainActivity;
	public static Uri getRestartMainActivityUri() {
		if (restartMainActivity == null) {
			restartMainActivity = Uri.parse("content://" + CONTENT_AUTHORITY).buildUpon().appendPath("restartMainActivity").build();
		}
	  return restartMainActivity;
	}

	private static Uri refreshTabbedDashboard;
	public static Uri getRefreshTabbedDashboardUri() {
		if (refreshTabbedDashboard == null) {
			refreshTabbedDashboard = Uri.parse("content://" + CONTENT_AUTHORITY).buildUpon().appendPath("refreshTabbedDashboard").build();
		}
	    return refreshTabbedDashboard;
	}

	private static Uri forceUpdateBoardList;
	/**
	 * Same pattern as the getters above, with the path segment forceUpdateBoardList.
	 */
	public static Uri getForceUpdateBoardlist() {
		if (forceUpdateBoardList == null) {
			forceUpdateBoardList = Uri.parse("content://" + CONTENT_AUTHORITY).buildUpon().appendPath("forceUpdateBoardList").build();
		}
	    return forceUpdateBoardList;
	}

    private static Uri boardListItemRedraw;
    public static Uri getBoardListItemRedraw() {
        if (boardListItemRedraw == null) {
            // Same pattern, with the path segment boardListItemRedraw.
            boardListItemRedraw = Uri.parse("content://" + CONTENT_AUTHORITY).buildUpon().appendPath("boardListItemRedraw").build();
        }
        return boardListItemRedraw;
    }
    
}
