/*
 * Contract for enums that carry an integer code, read through value().
 */
package com.dg.soda.model.enums;

public interface BaseEnum {
    int value();
}
