package com.dg.soda.event;

/**
 * Fired when an item from the shortcut menu is selected.
 */
public final class OnShortcutInvocation extends AbstractBusEvent {
    private String shortcutType;
    private long shortcutId;

    public OnShortcutInvocation(final String shortcutType, final long shortcutId) {
        this.shortcutType = shortcutType;
        this.shortcutId = shortcutId;
    }

    public String getShortcutType() {
        return shortcutType;
    }

    public long getShortcutId() {
        return shortcutId;
    }
}
