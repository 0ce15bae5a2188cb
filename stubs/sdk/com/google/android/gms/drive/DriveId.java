// Stand-in for Google Drive's DriveId (not part of this project).
package com.google.android.gms.drive;

public final class DriveId {
    private final DriveFile file;

    DriveId(DriveFile file) {
        this.file = file;
    }

    public DriveFile asDriveFile() {
        return file;
    }
}
