// Stand-in for Play Games services: SnapshotContents, the bytes of an opened snapshot; closed by
// commitAndClose or discardAndClose.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {
    byte[] bytes;
    boolean closed = false;
    // How many contents are open in the process.
    static int open = 0;

    SnapshotContents(byte[] bytes) {
        this.bytes = bytes.clone();
        open++;
    }

    void close() {
        if (!closed) {
            closed = true;
            open--;
        }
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
