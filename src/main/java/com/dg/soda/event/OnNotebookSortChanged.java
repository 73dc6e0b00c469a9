package com.dg.soda.event;

/**
 * Fired when the Notebook's sort order changes.
 */
public final class OnNotebookSortChanged extends AbstractBusEvent {
    public final long sortId;

    public OnNotebookSortChanged(final long sortId) {
        this.sortId = sortId;
    }
}
