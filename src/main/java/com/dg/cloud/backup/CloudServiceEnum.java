/*
 * Names the two cloud services; CloudBackupWorker parses its input with valueOf, so these exact
 * spellings are the accepted values.
 */
package com.dg.cloud.backup;

public enum CloudServiceEnum {
    Dropbox, Drive
}
