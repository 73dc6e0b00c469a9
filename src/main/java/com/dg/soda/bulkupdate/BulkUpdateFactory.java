/*
 * Maps each BulkUpdateDataType to a BulkUpdateWorker that applies one kind of change to many ids.
 * Related types share a worker class that receives the type in its constructor, while the rest get
 * a class of their own. getWorker returns a new instance on every call and keeps no state.
 */
package com.dg.soda.bulkupdate;

import com.dg.soda.bulkupdate.worker.ToggleFloatingWorker;
import com.dg.soda.bulkupdate.worker.ToggleStarredWorker;
import com.dg.soda.bulkupdate.worker.UpdateDateWorker;
import com.dg.soda.bulkupdate.worker.UpdateDurationWorker;
import com.dg.soda.bulkupdate.worker.UpdateEnergyWorker;
import com.dg.soda.bulkupdate.worker.UpdateImportanceWorker;
import com.dg.soda.bulkupdate.worker.UpdatePriorityWorker;
import com.dg.soda.bulkupdate.worker.UpdateReminderWorker;
import com.dg.soda.bulkupdate.worker.UpdateRepetitionWorker;
import com.dg.soda.bulkupdate.worker.UpdateRetentionPolicyWorker;
import com.dg.soda.bulkupdate.worker.UpdateStatusWorker;
import com.dg.soda.bulkupdate.worker.UpdateTimeWorker;
import com.dg.soda.bulkupdate.worker.UpdateTimeZoneWorker;
import com.dg.soda.bulkupdate.worker.UpdateUrgencyWorker;
import com.dg.soda.bulkupdate.worker.UpdateWeakEntityWorker;

public final class BulkUpdateFactory {
	private BulkUpdateFactory() { }

	public static BulkUpdateWorker getWorker(BulkUpdateDataType bulkUpdateDataType) {
		// Every current enum constant has a case, and a null argument throws NullPointerException
		// when the switch reads it.
		switch (bulkUpdateDataType) {
			case Starred:
				return new ToggleStarredWorker();

			// Weak Entities
			case Folder:
			case Context:
			case Tag:
			case Goal:
			case Assignee:
				// Folder, Context, Tag, Goal and Assignee all reach this single worker class.
				return new UpdateWeakEntityWorker(bulkUpdateDataType);

			// Single Value Entities
			case Status:
				return new UpdateStatusWorker();
			case TimeZone:
				return new UpdateTimeZoneWorker();

			// Date
			case StartDate:
			case DueDate:
				// Start and due dates share UpdateDateWorker, and their times likewise share
				// UpdateTimeWorker.
				return new UpdateDateWorker(bulkUpdateDataType);

			// Time
			case StartTime:
			case DueTime:
				return new UpdateTimeWorker(bulkUpdateDataType);

			// Various
			case Floating:
				return new ToggleFloatingWorker();
			case Reminder:
				return new UpdateReminderWorker();
			case Repetition:
				return new UpdateRepetitionWorker();
			case Priority:
				return new UpdatePriorityWorker();
			case Urgency:
				return new UpdateUrgencyWorker();
			case Importance:
				return new UpdateImportanceWorker();
			case Energy:
				return new UpdateEnergyWorker();
			case Duration:
				return new UpdateDurationWorker();
			case RetentionPolicy:
				return new UpdateRetentionPolicyWorker();
			default:
				// Reached only by a constant added to the enum without a matching case here.
				throw new IllegalArgumentException();
		}
	}
}
