// Stand-in for Play Games services: SnapshotMetadataBuffer, the snapshots a load listed; empty
// once released.
package com.google.android.gms.games.snapshot;

import java.util.ArrayList;
import java.util.List;

public class SnapshotMetadataBuffer {
    private final List<SnapshotMetadata> items;

    SnapshotMetadataBuffer(List<SnapshotMetadata> items) {
        this.items = new ArrayList<SnapshotMetadata>(items);
    }

    public int getCount() {
        return items.size();
    }

    public SnapshotMetadata get(int i) {
        return items.get(i);
    }

    public void release() {
        items.clear();
    }
}
