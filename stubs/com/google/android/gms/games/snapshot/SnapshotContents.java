// Stand-in for Play Games services: SnapshotContents, the bytes of an opened snapshot; closed by
// commitAndClose.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {
    byte[] bytes;
    boolean closed = false;

    SnapshotContents(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] readFully() throws IOException {
        if (closed) {
            throw new IOException("Snapshot contents are closed");
        }
        return bytes.clone();
    }

    // Replaces the contents.
    public void writeBytes(byte[] content) {
        if (closed) {
            throw new IllegalStateException("Snapshot contents are closed");
        }
        bytes = content.clone();
    }
}
