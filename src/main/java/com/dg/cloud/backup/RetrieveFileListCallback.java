/*
 * Receives a file listing, either as names or as metadata entries, or an error that the Drive code
 * passes as null.
 */
package com.dg.cloud.backup;

import java.util.List;

public interface RetrieveFileListCallback {
    void onDataLoaded(String[] fileNames);
    void onDataLoaded(List<FileMetadata> fileMetadata);
    void onError(Exception e);
}
