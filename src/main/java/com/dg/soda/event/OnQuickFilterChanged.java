package com.dg.soda.event;

/**
 * Fired when the Quick Smartlist's filters change.
 */
public final class OnQuickFilterChanged extends AbstractBusEvent {
    public final int filterMapSize;

    public OnQuickFilterChanged(final int filterMapSize) {
        this.filterMapSize = filterMapSize;
    }
}
