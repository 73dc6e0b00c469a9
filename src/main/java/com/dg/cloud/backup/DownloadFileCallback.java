/*
 * Receives the outcome of a download: the written local file, or an exception that the Drive code
 * may pass as null.
 */
package com.dg.cloud.backup;

import java.io.File;

public interface DownloadFileCallback {
    void onDownloadComplete(File file);
    void onError(Exception e);
}
