/*
 * Contract for applying a user-entered value, or a removal, to a batch of ids.
 */
package com.dg.soda.bulkupdate;

import android.content.Context;

public interface BulkUpdateWorker<T> {

	void update(Context context, long[] ids, T userEntered);

	void remove(Context context, long[] ids);

	void remove(Context context, long[] ids, long[] removeIds);

}
