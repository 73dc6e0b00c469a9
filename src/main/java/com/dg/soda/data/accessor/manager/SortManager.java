/*
 * Maintains sort criteria and a per-type preference file that records which criterion is enabled.
 * Hiding a criterion writes its visible column through the content resolver, while deletion goes
 * through SortDao. In both cases, if the affected criterion is the enabled one, the Task, Notebook
 * or Note preference file is cleared and observers of the task URI are notified.
 */
package com.dg.soda.data.accessor.manager;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.dg.soda.data.accessor.dao.SortDao;
import com.dg.soda.data.accessor.provider.ProviderContract;
import com.dg.soda.data.accessor.util.Converter;
import com.dg.soda.data.accessor.util.PrefKeys;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.datastore.TableColumn.SortColumns;
import com.dg.soda.entity.sort.SortCriteria;
import com.dg.soda.model.enums.SortEntityTypeEnum;

public class SortManager {
	
	private SortManager() {
	}
	
	public static void updateSortVisibility(Context context, Uri uri, long id, boolean visibility,
			SortEntityTypeEnum type) {
		ContentValues values = new ContentValues();
		// The boolean is stored as an int through Converter.
		values.put(SortColumns.visible.name(), Converter.booleanToInt(visibility));
		
		StringBuilder selection = new StringBuilder();
		selection.append(SortColumns._id.name());
		selection.append("=?");
		
		// Visibility is written before the type is checked, so an unsupported type still updates
		// the row and then throws.
		context.getContentResolver().update(uri, values, selection.toString(), Converter.selectionArgs(id));
		
		SharedPreferences prefs = null;
		switch (type) {
		case Task:
			prefs = PrefsHelper.getTaskSortCriteria(context);
			break;
		case Notebook:
			prefs = PrefsHelper.getNotebookSortCriteria(context);
			break;
		case Note:
			prefs = PrefsHelper.getNoteSortCriteria(context);;
			break;
		default:
			throw new IllegalStateException();
		}
		// -1 is the fallback when no criterion is enabled, so it matches only an id of -1.
		long enabled = prefs.getLong(PrefKeys.sort_criteria_id_enabled.name(), -1);
		if (!visibility && enabled == id) {
			// clear() drops every key in that preference file, not only the enabled id, and commit
			// writes synchronously before observers are notified.
			prefs.edit().clear().commit();
			// The task URI is built here from the URI's authority, whereas delete builds it from
			// the account name.
			context.getContentResolver().notifyChange(ProviderContract.Task.getContentUri(uri.getAuthority()), null);
		}
	}
	
	public static void save(Context context, String accountName, SortCriteria entity) {
		SortDao.save(context, accountName, entity);
	}
	public static void delete(Context context, String accountName, SortCriteria sortCriteria) {
		// The type is resolved before deletion, so an unsupported type throws while the row is
		// still in place.
		SortEntityTypeEnum type = SortEntityTypeEnum.valueOf(sortCriteria.getType());
		SharedPreferences prefs = null;
		switch (type) {
		case Task:
			prefs = PrefsHelper.getTaskSortCriteria(context);
			break;
		case Notebook:
			prefs = PrefsHelper.getNotebookSortCriteria(context);
			break;
		case Note:
			prefs = PrefsHelper.getNoteSortCriteria(context);;
			break;
		default:
			throw new IllegalStateException();
		}
		// The enabled id is read before the row is deleted and is then compared with the deleted
		// criterion's id.
		long enabled = prefs.getLong(PrefKeys.sort_criteria_id_enabled.name(), -1);
		SortDao.delete(context, accountName, sortCriteria);
		if (enabled == sortCriteria.getId()) {
			prefs.edit().clear().commit();
			context.getContentResolver().notifyChange(ProviderContract.Task.getContentUri(accountName), null);
		}
	}
}
