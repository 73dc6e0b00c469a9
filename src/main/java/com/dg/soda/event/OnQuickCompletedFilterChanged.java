package com.dg.soda.event;

/**
 * Fired when the completed tasks filter on Quick Smartlist's changes.
 */
public final class OnQuickCompletedFilterChanged extends AbstractBusEvent {
}
