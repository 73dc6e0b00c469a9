/*
 * Declares an empty interface with no methods or constants.
 */
package com.dg.cloud.backup;

public interface CloudBackup {
}
