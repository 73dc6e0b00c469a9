/*
 * Immutable bus event pairing the reqId value with the created parent's id, both fixed at
 * construction.
 */
package com.dg.soda.event;

/**
 * Fired when the parent is created.
 */
public final class OnParentCreated extends AbstractBusEvent {
    public final long reqId;
    public final long parentId;

    public OnParentCreated(final long reqId, final long parentId) {
        this.reqId = reqId;
        this.parentId = parentId;
    }
}
