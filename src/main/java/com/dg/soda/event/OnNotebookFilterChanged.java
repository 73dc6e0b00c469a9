package com.dg.soda.event;

/**
 * Fired when the Notebook's filters change.
 */
public final class OnNotebookFilterChanged extends AbstractBusEvent {
    public final int filterMapSize;

    public OnNotebookFilterChanged(final int filterMapSize) {
        this.filterMapSize = filterMapSize;
    }
}
