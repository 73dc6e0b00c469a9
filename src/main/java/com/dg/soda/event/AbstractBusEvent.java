package com.dg.soda.event;

/**
 * Base class for events posted to the bus.
 */
public abstract class AbstractBusEvent {
}
