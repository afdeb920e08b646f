// Stand-in for Play Games services: SnapshotMetadataChange, the metadata a commit sets; what is
// not set keeps its value.
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

public class SnapshotMetadataChange {
    Long playedTimeMillis;
    Long progressValue;
    String description;
    Bitmap coverImage;

    private SnapshotMetadataChange() {
    }

    public static class Builder {
        private final SnapshotMetadataChange change = new SnapshotMetadataChange();

        public Builder setPlayedTimeMillis(long playedTimeMillis) {
            change.playedTimeMillis = playedTimeMillis;
            return this;
        }

        public Builder setProgressValue(long progressValue) {
            change.progressValue = progressValue;
            return this;
        }

        public Builder setDescription(String description) {
            change.description = description;
            return this;
        }

        public Builder setCoverImage(Bitmap coverImage) {
            change.coverImage = coverImage;
            return this;
        }

        /**
         * The built change is the builder's own object, so setters called after build() still
         * alter it, unlike Play Games services, which builds a separate change.
         */
        public SnapshotMetadataChange build() {
            return change;
        }
    }

    void applyTo(SnapshotMetadata metadata) {
        if (playedTimeMillis != null) {
            metadata.playedTime = playedTimeMillis;
        }
        if (progressValue != null) {
            metadata.progressValue = progressValue;
        }
        if (description != null) {
            metadata.description = description;
        }
        if (coverImage != null) {
            metadata.coverImage = coverImage;
        }
    }
}
