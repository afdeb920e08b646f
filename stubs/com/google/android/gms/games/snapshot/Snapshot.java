// Stand-in for Play Games services: Snapshot, an opened saved game; it remembers the stored
// version it was opened at.
package com.google.android.gms.games.snapshot;

public class Snapshot {
    private final SnapshotMetadata metadata;
    private final SnapshotContents contents;
    final int version;

    Snapshot(SnapshotMetadata metadata, byte[] data, int version) {
        this.metadata = metadata;
        this.contents = new SnapshotContents(data);
        this.version = version;
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }
}
