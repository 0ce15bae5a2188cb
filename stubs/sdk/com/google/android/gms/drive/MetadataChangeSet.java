// Stand-in for Google Drive's MetadataChangeSet (not part of this project): a new file's title and type.
package com.google.android.gms.drive;

public final class MetadataChangeSet {
    final String title;

    MetadataChangeSet(String title) {
        this.title = title;
    }

    public static final class Builder {
        private String title;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /** Files are kept as bytes; the type is not used here. */
        public Builder setMimeType(String mimeType) {
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(title);
        }
    }
}
