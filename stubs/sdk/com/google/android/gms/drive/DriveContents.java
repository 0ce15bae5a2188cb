// Stand-in for Google Drive's DriveContents (not part of this project): a file's bytes to read, or
// new bytes being written.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class DriveContents {
    private final byte[] data;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    DriveContents(byte[] data) {
        this.data = data;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(data);
    }

    public OutputStream getOutputStream() {
        return out;
    }

    /** Closing the contents without committing them changes no file. */
    public void discard(GoogleApiClient client) {
    }

    byte[] written() {
        return out.toByteArray();
    }
}
