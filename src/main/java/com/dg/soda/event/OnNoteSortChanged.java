package com.dg.soda.event;

/**
 * Fired when Note's sort order is changed.
 */
public final class OnNoteSortChanged extends AbstractBusEvent {
    public final long sortId;

    public OnNoteSortChanged(final long sortId) {
        this.sortId = sortId;
    }
}
