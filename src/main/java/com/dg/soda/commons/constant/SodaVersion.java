/*
 * Holds the minimum version number used for value packs.
 */
package com.dg.soda.commons.constant;

public interface SodaVersion {
    int SODA_VALUE_PACK_MIN_VERSION = 22;
}
