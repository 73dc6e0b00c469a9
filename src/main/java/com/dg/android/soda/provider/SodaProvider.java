/*
 * Content provider bound to the "com.dg.soda" authority, plus static helpers that build per-entity
 * content URIs through ProviderContract. Request handling comes from SodaAbstractProvider; this
 * class itself only supplies getAuthority. The task, board and board-list URIs are cached in
 * static fields after first use, and the other helpers rebuild their URI on each call.
 */
package com.dg.android.soda.provider;

import android.net.Uri;

import com.dg.soda.data.accessor.provider.ProviderContract;
import com.dg.soda.data.accessor.provider.SodaAbstractProvider;

public class SodaProvider extends SodaAbstractProvider
{
	
	/**
	 * Filled on first request by the matching getter and reused afterwards.
	 */
	private static Uri taskUri;
	private static Uri boardUri;
	private static Uri boardListUri;

	public static Uri getTaskUri() {
	  if (taskUri == null) {
	    taskUri = ProviderContract.Task.getContentUri("com.dg.soda");
	  }
	  return taskUri;
	}

	/**
	 * Not cached, because the result depends on the argument.
	 */
	public static Uri getTaskUriForBoardList(final Long boardListId) {
	  return ProviderContract.Task.getContentUriForBoardList("com.dg.soda", boardListId);
	}

	public static Uri getTaskUriForChildrenList(final Long taskId) {
	  return  ProviderContract.Task.getContentUriForChildrenList("com.dg.soda", taskId);
	}

	public static Uri getTaskUriForRecursiveChildrenList(final Long taskId) {
	  return  ProviderContract.Task.getContentUriForRecursiveChildrenList("com.dg.soda", taskId);
	}

	public static Uri getTaskUriForPositionRangeList() {
	  return  ProviderContract.Task.getContentUriForPositionRangeList("com.dg.soda");
	}

	public static Uri getTemplateUri() {
	  return ProviderContract.TaskTemplate.getContentUri("com.dg.soda");
	}

	public static Uri getTemplateUri(Long templateId) {
	  // The id is passed as a string, so a null templateId throws NullPointerException.
	  return ProviderContract.TaskTemplate.buildEntityUri(templateId.toString(), "com.dg.soda");
	}

	public static Uri getTemplateFieldUri(Long templateFieldId) {
	  return ProviderContract.TaskTemplateField.buildEntityUri(templateFieldId.toString(), "com.dg.soda");
	}
  	  
	public static Uri getBoardUri() {
	  if (boardUri == null) {
	    boardUri = ProviderContract.Board.getContentUri("com.dg.soda");
	  }
	  return boardUri;
	}
	  
	public static Uri getBoardListUri() {
	  if (boardListUri == null) {
	    // Uses the "com.dg.soda" authority, unlike BoardSelectionProvider.getBoardListUri, which
	    // uses the Dashboard authority.
	    boardListUri = ProviderContract.BoardListCriteria.getContentUri("com.dg.soda");
	  }
	  return boardListUri;
    }

  	public static Uri getStatusUri() {
  	  return ProviderContract.Status.getContentUri("com.dg.soda");
  	}
  
  	public static Uri getAssigneeUri() {
  	  return ProviderContract.Assignee.getContentUri("com.dg.soda");
  	}

  	public static Uri getFolderUri() {
  	  return ProviderContract.Folder.getContentUri("com.dg.soda");
  	}

  	public static Uri getContextUri() {
  	  return ProviderContract.Context.getContentUri("com.dg.soda");
  	}

  	public static Uri getTagUri() {
  	  return ProviderContract.Tag.getContentUri("com.dg.soda");
  	}

  	public static Uri getGoalUri() {
  	  return ProviderContract.Goal.getContentUri("com.dg.soda");
  	}

    public static Uri getNoteUri() {
      return ProviderContract.Note.getContentUri("com.dg.soda");
    }
    
    public static Uri getNotebookUri() {
      return ProviderContract.Notebook.getContentUri("com.dg.soda");
    }
  	
    public static Uri getSortUri() {
      return ProviderContract.SortCriteria.getContentUri("com.dg.soda");
    }
  	
	@Override
	public String getAuthority() {
		return "com.dg.soda";
	}
    
	  	  
}
