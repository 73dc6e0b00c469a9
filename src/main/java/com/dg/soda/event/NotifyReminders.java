package com.dg.soda.event;

/**
 * Event fired when notifications pertaining to reminders need to be created.
 */
public final class NotifyReminders extends AbstractBusEvent {
    public final int[] notificationsToDismiss;
    public final boolean cancelAlarm;

    public NotifyReminders(final int[] notificationsToDismiss, final boolean cancelAlarm) {
        this.notificationsToDismiss = notificationsToDismiss;
        this.cancelAlarm = cancelAlarm;
    }
}
