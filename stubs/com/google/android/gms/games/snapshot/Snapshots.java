// Stand-in for Play Games services: Snapshots (saved games). The process keeps, like a server,
// each player's snapshots with a version; a commit on a snapshot changed since it was opened
// leaves a conflict instead of overwriting.
package com.google.android.gms.games.snapshot;

import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Saved games live only in the static maps of this process and vanish when it ends, unlike Play
 * Games services, which keeps them on its servers for the player across devices.
 */
public class Snapshots {
    public static class LoadSnapshotsResult {
        private final Status status;
        private final SnapshotMetadataBuffer snapshots;

        LoadSnapshotsResult(Status status, SnapshotMetadataBuffer snapshots) {
            this.status = status;
            this.snapshots = snapshots;
        }

        public Status getStatus() {
            return status;
        }

        public SnapshotMetadataBuffer getSnapshots() {
            return snapshots;
        }
    }

    public static class OpenSnapshotResult {
        private final Status status;
        private final Snapshot snapshot;
        private final String conflictId;
        private final Snapshot conflictingSnapshot;

        OpenSnapshotResult(Status status, Snapshot snapshot, String conflictId, Snapshot conflictingSnapshot) {
            this.status = status;
            this.snapshot = snapshot;
            this.conflictId = conflictId;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        public Status getStatus() {
            return status;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public String getConflictId() {
            return conflictId;
        }

        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }
    }

    public static class CommitSnapshotResult {
        private final Status status;

        CommitSnapshotResult(Status status) {
            this.status = status;
        }

        public Status getStatus() {
            return status;
        }
    }

    public static class DeleteSnapshotResult {
        private final Status status;
        private final String snapshotId;

        DeleteSnapshotResult(Status status, String snapshotId) {
            this.status = status;
            this.snapshotId = snapshotId;
        }

        public Status getStatus() {
            return status;
        }

        public String getSnapshotId() {
            return snapshotId;
        }
    }

    // A stored snapshot; conflictId is set while a conflicting commit waits for resolveConflict.
    private static final class Stored {
        SnapshotMetadata metadata;
        byte[] data;
        int version = 0;
        String conflictId = null;
        SnapshotMetadata conflictMetadata = null;
        byte[] conflictData = null;
    }

    public static final int RESOLUTION_POLICY_MANUAL = -1;
    private static final String ACTION_SHOW_SELECT_SNAPSHOT = "com.google.android.gms.games.SHOW_SELECT_SNAPSHOT";

    // player id -> unique name -> snapshot, in creation order
    private static final Map<String, Map<String, Stored>> STORE = new HashMap<String, Map<String, Stored>>();
    private static int lastId = 0;
    private static long lastTimestamp = 0;

    // Lists the player's snapshots; forceReload does not matter, nothing is cached.
    public PendingResult<LoadSnapshotsResult> load(GoogleApiClient client, boolean forceReload) {
        List<SnapshotMetadata> list = new ArrayList<SnapshotMetadata>();
        String playerId = Games.Players.getCurrentPlayerId(client);
        if (playerId == null) {
            return new PendingResult<LoadSnapshotsResult>(new LoadSnapshotsResult(notSignedIn(), new SnapshotMetadataBuffer(list)));
        }
        synchronized (STORE) {
            for (Stored stored : savesOf(playerId).values()) {
                list.add(stored.metadata.copy());
            }
        }
        return new PendingResult<LoadSnapshotsResult>(new LoadSnapshotsResult(ok(), new SnapshotMetadataBuffer(list)));
    }

    public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, SnapshotMetadata metadata, int conflictPolicy) {
        return open(client, metadata.getUniqueName(), false, conflictPolicy);
    }

    // Opens the stored snapshot, creating an empty one when missing and createIfMissing is set.
    // A pending conflict is answered as STATUS_SNAPSHOT_CONFLICT under the manual policy (-1);
    // any other policy settles it for the stored version.
    public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String uniqueName, boolean createIfMissing, int conflictPolicy) {
        String playerId = Games.Players.getCurrentPlayerId(client);
        if (playerId == null) {
            return openResult(new OpenSnapshotResult(notSignedIn(), null, null, null));
        }
        synchronized (STORE) {
            Map<String, Stored> saves = savesOf(playerId);
            Stored stored = saves.get(uniqueName);
            if (stored == null) {
                if (!createIfMissing) {
                    return openResult(new OpenSnapshotResult(new Status(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND), null, null, null));
                }
                stored = new Stored();
                stored.metadata = new SnapshotMetadata(uniqueName, "snapshot-" + (++lastId));
                stored.metadata.lastModifiedTimestamp = nextTimestamp();
                stored.data = new byte[0];
                saves.put(uniqueName, stored);
            }
            if (stored.conflictId != null) {
                if (conflictPolicy == RESOLUTION_POLICY_MANUAL) {
                    Snapshot conflicting = new Snapshot(stored.conflictMetadata.copy(), stored.conflictData, stored.version);
                    return openResult(new OpenSnapshotResult(new Status(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT),
                            opened(stored), stored.conflictId, conflicting));
                }
                // The conflicting commit is dropped whatever the policy, unlike Play Games
                // services, where policies such as most recently modified or highest progress can
                // keep that side instead.
                clearConflict(stored);
            }
            return openResult(new OpenSnapshotResult(ok(), opened(stored), null, null));
        }
    }

    // Stores the snapshot's bytes with its metadata changed by change and a new last-modified
    // time, then closes its contents. When the stored snapshot changed since this one was opened,
    // the commit is kept as the conflicting side instead.
    public PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
        String playerId = Games.Players.getCurrentPlayerId(client);
        if (playerId == null) {
            return new PendingResult<CommitSnapshotResult>(new CommitSnapshotResult(notSignedIn()));
        }
        SnapshotContents contents = snapshot.getSnapshotContents();
        if (contents.closed) {
            throw new IllegalStateException("Snapshot is already closed");
        }
        synchronized (STORE) {
            Stored stored = savesOf(playerId).get(snapshot.getMetadata().getUniqueName());
            if (stored == null || !stored.metadata.snapshotId.equals(snapshot.getMetadata().getSnapshotId())) {
                return new PendingResult<CommitSnapshotResult>(new CommitSnapshotResult(new Status(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND)));
            }
            SnapshotMetadata metadata = snapshot.getMetadata().copy();
            change.applyTo(metadata);
            metadata.lastModifiedTimestamp = nextTimestamp();
            byte[] data = contents.bytes.clone();
            contents.close();
            if (stored.version == snapshot.version) {
                stored.metadata = metadata;
                stored.data = data;
                stored.version++;
            } else {
                stored.conflictId = "conflict-" + (++lastId);
                stored.conflictMetadata = metadata;
                stored.conflictData = data;
            }
            return new PendingResult<CommitSnapshotResult>(new CommitSnapshotResult(ok()));
        }
    }

    // Closes the snapshot's contents without storing them.
    public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
        synchronized (STORE) {
            snapshot.getSnapshotContents().close();
        }
    }

    // For tests: how many opened snapshots are neither committed nor discarded.
    public static int openContents() {
        synchronized (STORE) {
            return SnapshotContents.open;
        }
    }

    public PendingResult<DeleteSnapshotResult> delete(GoogleApiClient client, SnapshotMetadata metadata) {
        String playerId = Games.Players.getCurrentPlayerId(client);
        if (playerId == null) {
            return new PendingResult<DeleteSnapshotResult>(new DeleteSnapshotResult(notSignedIn(), metadata.getSnapshotId()));
        }
        Status status;
        synchronized (STORE) {
            Map<String, Stored> saves = savesOf(playerId);
            Stored stored = saves.get(metadata.getUniqueName());
            if (stored != null && stored.metadata.snapshotId.equals(metadata.getSnapshotId())) {
                saves.remove(metadata.getUniqueName());
                status = ok();
            } else {
                status = new Status(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND);
            }
        }
        return new PendingResult<DeleteSnapshotResult>(new DeleteSnapshotResult(status, metadata.getSnapshotId()));
    }

    // The stored snapshot takes the contents and metadata of the resolved side, the conflict is
    // cleared, and the snapshot is answered opened.
    public PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot resolved) {
        String playerId = Games.Players.getCurrentPlayerId(client);
        if (playerId == null) {
            return openResult(new OpenSnapshotResult(notSignedIn(), null, null, null));
        }
        synchronized (STORE) {
            for (Stored stored : savesOf(playerId).values()) {
                if (conflictId.equals(stored.conflictId)) {
                    stored.metadata = resolved.getMetadata().copy();
                    stored.data = resolved.getSnapshotContents().bytes.clone();
                    stored.version++;
                    clearConflict(stored);
                    return openResult(new OpenSnapshotResult(ok(), opened(stored), null, null));
                }
            }
        }
        return openResult(new OpenSnapshotResult(new Status(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND), null, null, null));
    }

    public Intent getSelectSnapshotIntent(GoogleApiClient client, String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
        Games.requireConnected(client);
        return new Intent(ACTION_SHOW_SELECT_SNAPSHOT)
                .putExtra("title", title)
                .putExtra("allowAddButton", allowAddButton)
                .putExtra("allowDelete", allowDelete)
                .putExtra("maxSnapshots", maxSnapshots);
    }

    private static Map<String, Stored> savesOf(String playerId) {
        Map<String, Stored> saves = STORE.get(playerId);
        if (saves == null) {
            saves = new LinkedHashMap<String, Stored>();
            STORE.put(playerId, saves);
        }
        return saves;
    }

    private static Snapshot opened(Stored stored) {
        return new Snapshot(stored.metadata.copy(), stored.data, stored.version);
    }

    private static void clearConflict(Stored stored) {
        stored.conflictId = null;
        stored.conflictMetadata = null;
        stored.conflictData = null;
    }

    // Last-modified times strictly increase, even within one millisecond.
    private static long nextTimestamp() {
        lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
        return lastTimestamp;
    }

    private static PendingResult<OpenSnapshotResult> openResult(OpenSnapshotResult result) {
        return new PendingResult<OpenSnapshotResult>(result);
    }

    private static Status ok() {
        return new Status(GamesStatusCodes.STATUS_OK);
    }

    private static Status notSignedIn() {
        return new Status(ConnectionResult.SIGN_IN_REQUIRED);
    }
}
