// Stand-in for Play Games services: SnapshotMetadata, what is kept about a snapshot beside its
// bytes.
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

public class SnapshotMetadata {
    final String uniqueName;
    final String snapshotId;
    long lastModifiedTimestamp;
    /**
     * These four have no public getters, unlike Play Games services, which offers getDescription,
     * getProgressValue and getPlayedTime.
     */
    String description;
    long progressValue;
    long playedTime;
    Bitmap coverImage;

    SnapshotMetadata(String uniqueName, String snapshotId) {
        this.uniqueName = uniqueName;
        this.snapshotId = snapshotId;
    }

    SnapshotMetadata copy() {
        SnapshotMetadata copy = new SnapshotMetadata(uniqueName, snapshotId);
        copy.lastModifiedTimestamp = lastModifiedTimestamp;
        copy.description = description;
        copy.progressValue = progressValue;
        copy.playedTime = playedTime;
        copy.coverImage = coverImage;
        return copy;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public String getSnapshotId() {
        return snapshotId;
    }

    public long getLastModifiedTimestamp() {
        return lastModifiedTimestamp;
    }
}
