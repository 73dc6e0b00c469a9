/*
 * Bus event carrying one timestamp, fixed at construction and afterwards only readable through
 * getTimestamp.
 */
package com.dg.soda.event;

public class SetupGeofenceMonitoring extends AbstractBusEvent {

	private long timestamp;

	public SetupGeofenceMonitoring(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
