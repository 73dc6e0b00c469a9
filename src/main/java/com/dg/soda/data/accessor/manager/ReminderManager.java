/*
 * Static facade over ReminderDao for a task's reminders. Lookups and plain updates go straight to
 * the DAO, and this class adds change notification on the account's task URI, time-zone shifting
 * of stored times, and status rules for snoozing and dismissal. updateTimeZone writes through a
 * database handle supplied by the caller. dismissTaskReminders only edits in-memory reminders and
 * collects cancellation keys into the caller's list.
 */
package com.dg.soda.data.accessor.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dg.soda.commons.util.CollectionUtil;
import com.dg.soda.data.accessor.dao.task.ReminderDao;
import com.dg.soda.data.accessor.provider.ProviderContract;
import com.dg.soda.entity.task.Reminder;
import com.dg.soda.entity.task.Task;
import com.dg.soda.model.enums.ReminderStatusEnum;
import com.dg.soda.model.enums.ReminderTypeEnum;
import com.dg.soda.model.enums.WeakEntityEnum.EntityState;

import java.util.List;

public final class ReminderManager {
	
	private ReminderManager() {
	}
	
	public static Reminder findById(Context context, String accountName, long reminderId) {
		return ReminderDao.findById(context, accountName, reminderId);
	}
	
	public static List<Reminder> findByTaskId(Context context, long taskId, boolean fullLoad) {
		return ReminderDao.findByTaskId(context, taskId, fullLoad);
	}
	
	public static Reminder findByUuid(Context context, String accountName, String uuid) {
		return ReminderDao.findByUuid(context, accountName, uuid);
	}
	
	public static void update(Context context, String accountName, Reminder reminder) {
		ReminderDao.update(context, accountName, reminder);
		// Observers of the account's task URI are notified rather than those of a reminder URI, so
		// task-level queries refresh after a reminder row changes.
		context.getContentResolver().notifyChange(ProviderContract.Task.getContentUri(accountName), null);
	}
	
	public static void updateTimeZone(Context context, String accountName, SQLiteDatabase db, long taskId, int delta) {
		// Reminders are read through the context, but each write below goes through the caller's
		// db handle.
		List<Reminder> reminders = findByTaskId(context, taskId, false);
		for (Reminder reminder : reminders) {
			// Every reminder's alarm shifts by delta, while the reminder time shifts only for
			// CustomTime and CustomDateTime; for example, alarm 1000 with delta 60 becomes 1060
			// for every type.
			reminder.setAlarm(reminder.getAlarm() + delta);
			ReminderTypeEnum type = ReminderTypeEnum.valueOf(reminder.getType());
			switch (type) {
			case CustomTime:
			case CustomDateTime:
				reminder.setReminder(reminder.getReminder() + delta);
				break;
			default:
				break;
			}
			// A null state becomes Changed so the row counts as modified; a New or Deleted state
			// is kept as it is.
			if (reminder.getState() == null) {
				reminder.setState(EntityState.Changed);
			}
			ReminderDao.update(context, accountName, db, reminder);
		}
	}
	
	public static boolean canBeSnoozed(Reminder reminder) {
		// Only Active and Snoozed reminders qualify; WeakEntityManager uses this to dismiss the
		// reminders of completed tasks.
		return reminder.getStatus() == ReminderStatusEnum.Active.value()
				|| reminder.getStatus() == ReminderStatusEnum.Snoozed.value();
	}
	
	public static List<Reminder> findActiveLocationReminders(Context context, String accountName, long taskId) {
		return ReminderDao.findActiveLocationReminders(context, accountName, taskId);
	}
	
	public static void updateStatusByUuid(Context context, String accountName, List<String> uuids, ReminderStatusEnum status) {
		ReminderDao.updateStatusByUuid(context, accountName, uuids, status);
	}
	
	public static void dismissTaskReminders(Task task, List<Integer> uuidsToCancel) {
		// An empty reminder list leaves uuidsToCancel unchanged.
		if (CollectionUtil.isNotEmpty(task.getReminderList())) {
			for (Reminder reminder : task.getReminderList()) {
				// Active, Snoozed and FiredReload reminders become Dismissed and Changed, and
				// other statuses are left alone.
				if (reminder.getStatus() == ReminderStatusEnum.Active.value()
						|| reminder.getStatus() == ReminderStatusEnum.Snoozed.value()
						|| reminder.getStatus() == ReminderStatusEnum.FiredReload.value()) {
					reminder.setState(EntityState.Changed);
					reminder.setStatus(ReminderStatusEnum.Dismissed.value());
				}
				// Every reminder's uuid hash is collected whatever its status, so
				// already-dismissed reminders are added too; a null uuid would throw here.
				uuidsToCancel.add(reminder.getUuid().hashCode());
			}
		}
	}
}
