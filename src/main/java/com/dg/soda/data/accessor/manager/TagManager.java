/*
 * Static pass-through to TagDao that loads the tags attached to a task and forwards fullLoad
 * unchanged.
 */
package com.dg.soda.data.accessor.manager;

import android.content.Context;

import com.dg.soda.data.accessor.dao.task.TagDao;
import com.dg.soda.entity.task.Tag;

import java.util.List;

public final class TagManager {
	
	private TagManager() {
	}
	
	public static List<Tag> findByTaskId(Context context, long taskId, boolean fullLoad) {
		return TagDao.findByTaskId(context, taskId, fullLoad);
	}
}
