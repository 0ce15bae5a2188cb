// Stand-in for Google Drive's DriveApi (not part of this project): the one stand-in account's app
// folder, whose files are kept in memory.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class DriveApi {
    private static final DriveFolder appFolder = new DriveFolder();

    public static final class MetadataBufferResult implements Result {
        private final MetadataBuffer buffer;

        MetadataBufferResult(MetadataBuffer buffer) {
            this.buffer = buffer;
        }

        @Override
        public Status getStatus() {
            return Status.RESULT_SUCCESS;
        }

        public MetadataBuffer getMetadataBuffer() {
            return buffer;
        }
    }

    public static final class DriveContentsResult implements Result {
        private final DriveContents contents;

        DriveContentsResult(DriveContents contents) {
            this.contents = contents;
        }

        @Override
        public Status getStatus() {
            return Status.RESULT_SUCCESS;
        }

        public DriveContents getDriveContents() {
            return contents;
        }
    }

    public DriveFolder getAppFolder(GoogleApiClient client) {
        return appFolder;
    }

    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        return new PendingResult<>(new DriveContentsResult(new DriveContents(new byte[0])));
    }

    /**
     * Always answers success at once here, while the real requestSync can fail, for example when
     * syncs are asked for too often.
     */
    public PendingResult<Status> requestSync(GoogleApiClient client) {
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }
}
