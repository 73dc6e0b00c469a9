// Stand-in for Google Play services' com.google.android.gms.drive.DriveContents: the bytes of a Drive
// file. New contents are written to a temporary file that DriveFolder.createFile moves into place;
// opened contents read the stored file.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {

    private final File file;
    private final boolean isNew;
    private InputStream inputStream;
    private OutputStream outputStream;
    private boolean closed;

    DriveContents(File file, boolean isNew) {
        this.file = file;
        this.isNew = isNew;
    }

    public OutputStream getOutputStream() {
        if (closed || !isNew) {
            throw new IllegalStateException("Contents are not open for writing");
        }
        if (outputStream == null) {
            try {
                outputStream = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return outputStream;
    }

    public InputStream getInputStream() {
        if (closed || isNew) {
            throw new IllegalStateException("Contents are not open for reading");
        }
        if (inputStream == null) {
            try {
                inputStream = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return inputStream;
    }

    /**
     * The client is ignored: new contents lose their temporary file, while opened contents are
     * only closed and the stored file stays as it was.
     */
    public void discard(GoogleApiClient client) {
        close();
        if (isNew) {
            file.delete();
        }
    }

    /** Closes the contents and hands over the written file (for DriveFolder.createFile). */
    File commit() {
        if (closed || !isNew) {
            throw new IllegalStateException("Contents are already closed");
        }
        close();
        return file;
    }

    private void close() {
        closed = true;
        closeQuietly(inputStream);
        closeQuietly(outputStream);
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
