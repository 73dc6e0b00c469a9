package com.dg.soda.event;

/**
 * Fired when the scroll state of the smart list pages changes.
 */
public final class OnSmartListPageScrollStateChanged extends AbstractBusEvent {
    public final int state;

    public OnSmartListPageScrollStateChanged(final int state) {
        this.state = state;
    }
}
