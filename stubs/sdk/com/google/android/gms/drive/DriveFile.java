// Stand-in for Google Drive's DriveFile (not part of this project): a file's contents in memory.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public final class DriveFile {
    public static final int MODE_READ_ONLY = 268435456;

    private final byte[] data;

    DriveFile(byte[] data) {
        this.data = data;
    }

    /** No download progress is reported, so the listener is not used. */
    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, Object progressListener) {
        return new PendingResult<>(new DriveApi.DriveContentsResult(new DriveContents(data)));
    }
}
