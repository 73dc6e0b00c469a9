package com.dg.cloud.backup;

/**
 * A backup file stored in a cloud service: its title (the file name) and the id the service
 * finds it by (an encoded DriveId for Drive, the file path for Dropbox).
 */
public class FileMetadata {

    private final String mTitle;
    private final String mId;

    public FileMetadata(String title, String id) {
        mTitle = title;
        mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getId() {
        return mId;
    }
}
