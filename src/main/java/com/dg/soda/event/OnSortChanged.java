package com.dg.soda.event;

/**
 * Fired when task's sort order is changed.
 */
public final class OnSortChanged extends AbstractBusEvent {
    public final long sortId;

    public OnSortChanged(final long sortId) {
        this.sortId = sortId;
    }
}
