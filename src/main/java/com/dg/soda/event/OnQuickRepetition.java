package com.dg.soda.event;

/**
 * Fired when repetition has been defined.
 */
public final class OnQuickRepetition extends AbstractBusEvent {
    public final String rrule;

    public OnQuickRepetition(final String rrule) {
        this.rrule = rrule;
    }
}
