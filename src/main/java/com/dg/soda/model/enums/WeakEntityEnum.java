/*
 * Holds EntityState, the three change states New, Changed and Deleted.
 */
package com.dg.soda.model.enums;

public class WeakEntityEnum {

    public enum EntityState {
        New,
        Changed,
        Deleted;
    }
}
