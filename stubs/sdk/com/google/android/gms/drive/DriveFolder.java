// Stand-in for Google Drive's DriveFolder (not part of this project): the app folder's files in
// memory, listed most recently modified first.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public final class DriveFolder {
    private final List<Metadata> children = new ArrayList<>();

    DriveFolder() {
    }

    public static final class DriveFileResult implements Result {
        @Override
        public Status getStatus() {
            // Always success in this stub, while the Drive API reports a failed file creation
            // through this status.
            return Status.RESULT_SUCCESS;
        }
    }

    public synchronized PendingResult<DriveApi.MetadataBufferResult> listChildren(GoogleApiClient client) {
        return new PendingResult<>(new DriveApi.MetadataBufferResult(new MetadataBuffer(new ArrayList<>(children))));
    }

    public synchronized PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changes, DriveContents contents) {
        children.add(0, new Metadata(changes.title, new DriveId(new DriveFile(contents.written()))));
        return new PendingResult<>(new DriveFileResult());
    }
}
