package com.dg.soda.event;

/**
 * Fired when a quick schedule option has been chosen.
 */
public final class OnQuickSchedule extends AbstractBusEvent {
    public final int requestCode;
    public final int resourceId;

    public OnQuickSchedule(final int requestCode, final int resourceId) {
        this.requestCode = requestCode;
        this.resourceId = resourceId;
    }
}
