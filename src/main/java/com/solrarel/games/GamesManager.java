/*
 * Connects a native game layer to Google Play Games services for sign-in, achievements,
 * leaderboards and cloud-save snapshots. GamesManager keeps itself in the static instance, guarded
 * by LOCK, and adds a retained headless GamesFragment that owns the GameHelper and the
 * GoogleApiClient. Most public methods post to a main-looper handler and act through that
 * fragment, so they dereference it and start must run first. A save or load lists every snapshot,
 * opens each with manual conflict resolution, and parses a 16-byte progress header. It then picks
 * the most advanced copy and either writes a new randomly named snapshot and deletes older ones,
 * or hands the remote bytes back through Callbacks. connectionState, pendingSave, pendingLoad,
 * resumeSave and pendingFragment order this work, and advanceQueue restarts deferred work once a
 * fragment goes idle.
 */
package com.solrarel.games;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.android.gms.plus.Plus;
import com.google.example.games.basegameutils.GameHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

/**
 * Fragments and tasks reach the manager only through the static instance, so only the most
 * recently constructed GamesManager receives their events.
 */
public class GamesManager {
    /**
     * Events sent back to the caller; CallbackAdapter is the implementation installed by start and
     * passes each event to a native method.
     */
    interface Callbacks {
        void onSignInChanged(boolean isSignedIn);
        void onSignedOut();
        void onResetDone(boolean ok);
        void onAchievementsLoaded(List<String> avail);
        /**
         * ok is false when listing, player checks or the client fail; local is true with null data
         * when a save for another player meets no remote copy; data holds remote bytes when the
         * remote copy is ahead of the save.
         */
        void onSnapshotSaveRequested(boolean ok, boolean local, byte[] data, String playerId);
    }

    /**
     * Gets the device account whose name matches the signed-in Games account, or null when the
     * permission is missing, no name is known or nothing matches.
     */
    interface AccountCallback {
        void onAccount(Account account);
    }

    /**
     * Completion of a ResetTask; ok is true only when the reset endpoint answered HTTP 200.
     */
    interface BooleanCallback {
        void onResetFinished(boolean ok);
    }

    /**
     * handleResult consumes the three viewer codes and RC_RESOLVE; RC_RESET_PERMISSION and RC_GMS
     * are used to launch activities, and handleResult returns false for them.
     */
    private static final int RC_ACHIEVEMENTS = 17892;
    private static final int RC_LEADERBOARDS = 17893;
    private static final int RC_SNAPSHOTS = 8527;
    private static final int RC_RESOLVE = 9001;
    private static final int RC_GMS = 9002;
    private static final int RC_RESET_PERMISSION = 34836;
    private static final int REQUEST_ACCOUNTS = 13884;

    /**
     * Guards the links between instance, fragment and helper, which are touched from lifecycle
     * callbacks, posted runnables and ResetTask.onPostExecute.
     */
    private static final Object LOCK = new Object();
    private static int instanceCount = 0;
    private Callbacks callbacks = null;
    /**
     * Achievement loads still in flight; signOut clears the list, and a result whose PendingResult
     * is no longer listed is dropped without a callback.
     */
    private ArrayList<PendingResult<Achievements.LoadAchievementsResult> > pendingLoads = new ArrayList<PendingResult<Achievements.LoadAchievementsResult> >();

    /**
     * Bound to the main looper, so the runnables that public methods post run on the UI thread
     * whatever thread called them.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copied into helper.r when the fragment is created; resetRetryState clears it after any
     * sign-in outcome, so a later fragment starts with r at 0.
     */
    private boolean signInRequested = false;
    /**
     * Picks the client flags in onCreate: true gives 9 (Games plus the Drive app folder), false
     * gives 1 (Games only).
     */
    private boolean resolveErrors = false;
    /**
     * Counts saveSnapshot calls that are posted but have not run yet. It is incremented on the
     * caller's thread and decremented inside the runnable. onStop and advanceQueue read it so a
     * fragment is not released while a save is still about to reach it.
     */
    private AtomicInteger pendingSaves = new AtomicInteger(0);
    /**
     * A single generator whose buffer is filled in place by openSnapshot; openSnapshot runs inside
     * result callbacks and posted work on the main thread.
     */
    private IdGenerator nameGenerator = new IdGenerator();

    /**
     * The live fragment: set by start and again by onCreate, cleared by onDestroy.
     */
    GamesFragment fragment = null;
    /**
     * A destroyed fragment kept alive because work was still running when its activity stopped;
     * advanceQueue clears it once that work drains.
     */
    private GamesFragment pendingFragment = null;

    static GamesManager instance = null;

    /**
     * A cloud save built by saveSnapshot; it reuses RequestBase's fan-out fields while startSave
     * and finishSave reconcile it with existing snapshots.
     */
    static final class SaveRequest extends RequestBase implements Comparable {
        /**
         * Game bytes written after the 16-byte progress and play-time header.
         */
        byte[] data;
        private String description;
        private String coverImageUrl;
        /**
         * When this save is newer than every remote copy, true makes finishSave write it without
         * deleting any older snapshots.
         */
        private boolean preferLocal;
        long progress;
        long playTime;
        /**
         * The player the caller meant to save for; startSave, finishSave and processSave compare
         * it against the signed-in player before writing anything.
         */
        private String playerId;

        SaveRequest(GamesFragment fragment, String playerId) {
            super(fragment);
            this.playerId = playerId;
        }

        @Override
        public final int compareTo(@NonNull Object other) {
            // The cast means the argument must be a RemoteProgress.
            return compareProgress((RemoteProgress)other);
        }

        /**
         * Orders by progress, then playTime, and on a full tie returns 0 only for identical bytes,
         * otherwise 1. For example, progress 7 against 7 and play time 300 against 250 gives 1.
         * Equal counters with different bytes also give 1, so the save is treated as newer and
         * gets written.
         */
        public final int compareProgress(@NonNull RemoteProgress other) {
            if (progress != other.progress) {
                return progress > other.progress ? 1 : -1;
            }
            if (playTime != other.playTime) {
                return playTime > other.playTime ? 1 : -1;
            }
            return Arrays.equals(data, other.data) ? 0 : 1;
        }

        @Override
        public final String toString() {
            return "SaveRequest progress:" + progress + " playTime:" + playTime;
        }
    }

    /**
     * One parsed remote snapshot; the open Snapshot is kept so deleteSnapshots can later read its
     * metadata.
     */
    private static final class RemoteProgress implements Comparable {
        long timestamp;
        long progress;
        long playTime;
        byte[] data;
        Snapshot snapshot;

        @Override
        public final int compareTo(@NonNull Object other) {
            return compareProgress((RemoteProgress)other);
        }

        // Snapshot layout: progress (long), play time (long), then the game data
        static RemoteProgress fromSnapshot(Snapshot snapshot) {
            byte[] data;
            try {
                data = snapshot.getSnapshotContents().readFully();
            } catch (IOException ex) {
                ex.printStackTrace();
                return null;
            }
            // Null contents or fewer than 16 header bytes yield null, and callers skip that
            // snapshot as a candidate. For example, a 40-byte snapshot gives a 24-byte data array,
            // while a 10-byte one gives null.
            if (data == null) {
                return null;
            } else if (data.length < 2 * 8) {
                // Too short: falls through to return null.
            } else {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                RemoteProgress progress = new RemoteProgress();
                try {
                    progress.progress = dis.readLong();
                    progress.playTime = dis.readLong();
                    progress.data = new byte[data.length - 2 * 8];
                    dis.readFully(progress.data);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                // The last-modified time serves only as the third tie-breaker in compareProgress.
                progress.timestamp = snapshot.getMetadata().getLastModifiedTimestamp();
                progress.snapshot = snapshot;
                return progress;
            }
            return null;
        }

        /**
         * Compares progress, then play time, then last-modified time. For example, progress 5
         * against 5, play time 90 against 90, and timestamp 2000 against 1500 gives 1.
         */
        public final int compareProgress(@NonNull RemoteProgress other) {
            if (progress != other.progress) {
                return progress > other.progress ? 1 : -1;
            }
            if (playTime != other.playTime) {
                return playTime > other.playTime ? 1 : -1;
            }
            if (timestamp != other.timestamp) {
                return timestamp > other.timestamp ? 1 : -1;
            }
            return 0;
        }

        @Override
        public final String toString() {
            return "RemoteProgress progress:" + progress + " playTime:" + playTime + " timestamp:" + timestamp + " name:" + snapshot.getMetadata().getUniqueName();
        }
    }

    /**
     * Bookkeeping for the fan-out over snapshots. count is the number of opens still unsettled,
     * and candidates collects parsed copies. done is set when one open fails for good, which makes
     * the final step give up. metadataBuffer is released by finishLoad or releaseSave.
     */
    private static class RequestBase {
        GamesFragment fragment;
        SnapshotMetadataBuffer metadataBuffer = null;
        int count = 0;
        /**
         * Holds RemoteProgress objects parsed from each successfully opened snapshot; pickLatest
         * chooses among them, and the rest are what gets deleted after a newer write.
         */
        List<RemoteProgress> candidates = new ArrayList<RemoteProgress>();
        boolean done = false;

        RequestBase(GamesFragment fragment) {
            this.fragment = fragment;
        }
    }

    static final class LoadRequest extends RequestBase {
        String playerId;
        /**
         * The most advanced candidate chosen by applyLoad, or null when no snapshot could be
         * parsed.
         */
        RemoteProgress progress;

        LoadRequest(GamesFragment fragment, String playerId) {
            super(fragment);
            this.playerId = playerId;
        }
    }

    /**
     * Headless fragment kept across activity recreation; it owns the helper and client and runs
     * the load and save state machine on the main thread.
     */
    public final static class GamesFragment extends Fragment
            implements
            GoogleApiClient.ConnectionCallbacks,
            GameHelper.a_2 {
        private GameHelper helper = null;
        GoogleApiClient apiClient = null;

        private Bitmap defaultIcon = null;

        /**
         * A save deferred because the fragment was busy; advanceQueue starts it, or applyLoad
         * hands it to processSave.
         */
        SaveRequest pendingSave = null;
        /**
         * Set by checkFragment while busy or still connecting; advanceQueue then starts
         * loadSnapshots once the fragment is idle and signed in.
         */
        private boolean resumeSave = false;
        /**
         * Set in onStop while work is running. It sends the fragment to pendingFragment in
         * onDestroy, keeping its helper and client, and makes the next onStart skip restarting the
         * helper.
         */
        private boolean retainForRotation = false;

        /**
         * Application context, which outlives the activity; toasts and icon loading use it after
         * the fragment may have lost its activity.
         */
        Context appContext = null;

        /**
         * startSave sets SAVING and loadSnapshots sets LOADING; advanceQueue puts the state back
         * to IDLE, and while it is anything else new saves wait in pendingSave.
         */
        static final class ConnectionState {
            public static final int IDLE = 1;
            public static final int WAITING = 2;
            public static final int LOADING = 3;
            public static final int SAVING = 4;
        }

        int connectionState = ConnectionState.IDLE;
        LoadRequest pendingLoad = null;
        /**
         * Cached at sign-in and compared with each request's player id to drop work started for a
         * different player.
         */
        private String playerId = null;

        @Override
        public final void onAttach(Activity activity) {
            // A fragment attached with no manager in existence removes itself.
            super.onAttach(activity);

            synchronized (LOCK) {
                if (instance == null) {
                    getActivity().getFragmentManager().beginTransaction().remove(this).commit();
                }
            }
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            // Retaining the instance keeps this fragment, with its client and in-flight callbacks,
            // across activity recreation.
            super.onCreate(savedInstanceState);
            setRetainInstance(true);

            synchronized (LOCK) {
                // Without a manager the fragment stays inert: helper and apiClient remain null.
                if (instance == null)
                    return;
                instance.fragment = this;

                appContext = getActivity().getApplicationContext();

                // client flags: 1 = Games, 2 = Plus, 8 = Drive app folder
                int clientsToUse = instance.resolveErrors ? 9 : 1;
                helper = new GameHelper(getActivity(), clientsToUse);
                helper.o = true;
                helper.r = instance.signInRequested ? 1 : 0;

                // A helper that is already set up stops fragment creation with an exception.
                if (helper.a_4) {
                    throw new IllegalStateException("GameHelper: you cannot call GameHelper.setup() more than once!");
                }
                helper.q = this;
                if (helper.g == null) {
                    if (helper.a_4) {
                        throw new IllegalStateException("GameHelper: you called GameHelper.createApiClientBuilder() after calling setup. You can only get a client builder BEFORE performing setup.");
                    }
                    // The helper is passed as both the connection-callbacks and the
                    // connection-failure listener; helper.e supplies the context.
                    GoogleApiClient.Builder builder = new GoogleApiClient.Builder(helper.e, helper, helper);
                    if ((helper.j & 1) != 0) {
                        builder.addApi(Games.API, helper.h);
                        builder.addScope(Games.SCOPE_GAMES);
                    }
                    if ((helper.j & 2) != 0) {
                        builder.addApi(Plus.API);
                        builder.addScope(Plus.SCOPE_PLUS_LOGIN);
                    }
                    if ((helper.j & 8) != 0) {
                        builder.addScope(Drive.SCOPE_APPFOLDER);
                        builder.addApi(Drive.API);
                    }
                    helper.g = builder;
                }
                // The builder is consumed and cleared, and the helper is marked set up, so the
                // checks above reject any second build.
                helper.i = helper.g.build();
                helper.g = null;
                helper.a_4 = true;

                if (helper.i == null) {
                    throw new IllegalStateException("No GoogleApiClient. Did you call setup()?");
                }
                apiClient = helper.i;
                // Registering lets this fragment receive onConnected and onConnectionSuspended;
                // both are empty, and onDestroy unregisters it.
                apiClient.registerConnectionCallbacks(this);
            }
        }

        @Override
        public final void onDestroy() {
            // Clears instance.fragment even when another fragment has since become current.
            synchronized (LOCK) {
                if (instance != null) {
                    if (apiClient != null) {
                        apiClient.unregisterConnectionCallbacks(this);
                    }
                    // A fragment with running work keeps its helper and client and waits in
                    // pendingFragment until advanceQueue finishes it; otherwise both references
                    // are dropped.
                    if (retainForRotation) {
                        instance.pendingFragment = this;
                    } else {
                        helper = null;
                        apiClient = null;
                    }

                    instance.fragment = null;
                }
            }

            super.onDestroy();
        }

        @Override
        public final void onDetach() {
            super.onDetach();
        }

        @Override
        public final void onStart() {
            super.onStart();

            // A retained fragment returning after a stop had its helper kept alive, so the restart
            // below is skipped once and the flag is cleared.
            if (retainForRotation) {
                retainForRotation = false;
            } else {
                synchronized (LOCK) {
                    final GameHelper gameHelper = helper;
                    // Points the helper at the new activity and its application context before any
                    // connection attempt.
                    gameHelper.e = getActivity();
                    gameHelper.f = gameHelper.e.getApplicationContext();
                    gameHelper.a("onStart");
                    if (gameHelper.k) {
                        if (!gameHelper.i.isConnected()) {
                            gameHelper.b_3 = true;
                            gameHelper.i.connect();
                        }
                    } else {
                        // not connecting on start: report a failed sign-in shortly after
                        gameHelper.p.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                gameHelper.a(false);
                            }
                        }, 1000L);
                    }
                }
            }
        }

        @Override
        public final void onStop() {
            // keep the client alive while saves or snapshot work are still running
            if (instance.pendingSaves.get() > 0 || connectionState != ConnectionState.IDLE) {
                if (instance.pendingFragment == null) {
                    retainForRotation = true;
                }
            }

            // The helper's b() runs when nothing is pending, or when another fragment already
            // holds pendingFragment. For example, with one save posted and no pendingFragment, the
            // retain flag is set and b() is skipped. If pendingFragment is already set, b() runs
            // even with work pending, and this fragment is not retained.
            if (instance.pendingSaves.get() == 0 && connectionState == ConnectionState.IDLE || instance.pendingFragment != null) {
                synchronized (LOCK) {
                    helper.b();
                }
            }

            super.onStop();
        }

        @Override
        public final void onPause() {
            super.onPause();
        }

        @Override
        public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
            // Same path the host activity can reach through the static
            // GamesManager.onActivityResult.
            super.onActivityResult(requestCode, resultCode, intent);

            handleResult(requestCode, resultCode);
        }

        @Override
        public final void b() {
            playerId = Games.Players.getCurrentPlayerId(apiClient);

            resetRetryState();
            instance.callbacks.onSignInChanged(true);

            advanceQueue(true);
        }

        @Override
        public final void a() {
            resetSignIn();
        }

        /**
         * Drops the deferred save and resume flag and releases the buffer of any parked load
         * before reporting signed out, so nothing queued survives into a later session.
         */
        private void resetSignIn() {
            resetRetryState();

            pendingSave = null;
            resumeSave = false;

            if (pendingLoad != null && pendingLoad.metadataBuffer != null) {
                pendingLoad.metadataBuffer.release();
            }
            pendingLoad = null;

            instance.callbacks.onSignInChanged(false);
        }

        @Override
        public final void onConnected(Bundle connectionHint) {
        }

        @Override
        public final void onConnectionSuspended(int cause) {
        }

        /**
         * Returns true when the code belongs to this class. A RESULT_RECONNECT_REQUIRED from
         * either viewer disconnects the client and resets sign-in state.
         */
        final boolean handleResult(int requestCode, int resultCode) {
            switch (requestCode) {
                case RC_ACHIEVEMENTS:
                    if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                        apiClient.disconnect();
                        resetSignIn();
                    }

                    return true;
                case RC_LEADERBOARDS:
                    if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                        apiClient.disconnect();
                        resetSignIn();
                    }

                    return true;
                case RC_SNAPSHOTS:
                    return true;
            }

            // result of the sign-in resolution started by the helper
            GameHelper gameHelper = helper;
            if (requestCode == RC_RESOLVE) {
                gameHelper.c = false;
                // The result is handled only while b_3 is set; otherwise RC_RESOLVE is still
                // reported as consumed.
                if (gameHelper.b_3) {
                    if (resultCode == Activity.RESULT_OK) {
                        gameHelper.c();
                    } else if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                        gameHelper.c();
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        gameHelper.d = true;
                        gameHelper.k = false;
                        gameHelper.l = false;
                        gameHelper.n = null;
                        gameHelper.b_3 = false;
                        gameHelper.i.disconnect();
                        gameHelper.s++;
                        gameHelper.a(false);
                    } else {
                        gameHelper.a(new GameHelper.b(gameHelper.m.getErrorCode(), resultCode));
                    }
                }
            }

            // Among the codes that fall through, only RC_RESOLVE counts as consumed; RC_GMS and
            // any other code give false.
            return requestCode == RC_RESOLVE;
        }

        /**
         * Clearing signInRequested as well as helper.r means a fragment created later copies 0
         * into r.
         */
        private void resetRetryState() {
            if (instance != null) {
                instance.signInRequested = false;
            }

            if (helper != null) {
                helper.r = 0;
            }
        }

        /**
         * Linear scan keeping the first strictly greater item, so ties keep the earlier one. For
         * example, with candidates at progress 3, 5 and 5 and equal play times and timestamps, the
         * second is returned. An empty list gives null.
         */
        private static RemoteProgress pickLatest(List<RemoteProgress> progress) {
            RemoteProgress latest = null;
            for (RemoteProgress item : progress) {
                if (latest == null || item.compareProgress(latest) > 0) {
                    latest = item;
                }
            }
            return latest;
        }

        /**
         * True while a different retained fragment still owns running work; new saves and loads
         * wait until advanceQueue releases it.
         */
        final boolean hasPendingOther() {
            return instance.pendingFragment != null && instance.pendingFragment != this;
        }

        private void loadSnapshots() {
            connectionState = ConnectionState.LOADING;

            // The request captures the player id now, so applyLoad can tell if the player changed
            // while the asynchronous opens ran.
            final LoadRequest request = new LoadRequest(this, playerId);
            Games.Snapshots.load(apiClient, false).setResultCallback(new ResultCallback<Snapshots.LoadSnapshotsResult>() {
                @Override
                public void onResult(@NonNull Snapshots.LoadSnapshotsResult result) {
                    final Status status = result.getStatus();
                    final int statusCode = status.getStatusCode();

                    // Stale cached data is accepted as success, so a network failure can still
                    // work from the cached snapshot list.
                    final boolean ok = statusCode == GamesStatusCodes.STATUS_OK || statusCode == GamesStatusCodes.STATUS_NETWORK_ERROR_STALE_DATA;
                    if (!ok) {
                        // There is no buffer to release yet; finishLoad reports failure and
                        // advanceQueue resets the state from LOADING.
                        finishLoad(request, false, false, null);
                        return;
                    }

                    final SnapshotMetadataBuffer buffer = result.getSnapshots();
                    request.metadataBuffer = buffer;

                    final int count = buffer.getCount();
                    // With no snapshots, applyLoad runs at once with an empty candidate list, so
                    // request.progress ends up null.
                    if (count == 0) {
                        applyLoad(request);
                    } else {
                        // Set before any open starts, so completeLoadRequest can only reach zero
                        // after every snapshot has been settled.
                        request.count = count;
                        for (int i = 0; i < count; ++i) {
                            SnapshotMetadata metadata = buffer.get(i);
                            final String name = metadata.getUniqueName();

                            // The manual resolution policy hands conflicts back to openForLoad
                            // instead of having the service settle them.
                            PendingResult<Snapshots.OpenSnapshotResult> snapshotResult = Games.Snapshots.open(apiClient, metadata, Snapshots.RESOLUTION_POLICY_MANUAL);
                            openForLoad(snapshotResult, request, name, 2);
                        }
                    }
                }
            });
        }

        /**
         * Each branch either settles the snapshot through exactly one completeLoadRequest call or,
         * on a conflict, recurses without settling it. retries is checked before the conflict
         * branch. Starting at 2, a first and second conflict are resolved; a third conflict marks
         * the request done.
         */
        private void openForLoad(PendingResult<Snapshots.OpenSnapshotResult> pendingResult, final LoadRequest request, final String name, final int retries) {
            pendingResult.setResultCallback(new ResultCallback<Snapshots.OpenSnapshotResult>() {
                @Override
                public void onResult(@NonNull Snapshots.OpenSnapshotResult result) {
                    final Status status = result.getStatus();
                    final int statusCode = status.getStatusCode();
                    if (status.isSuccess()) {
                        RemoteProgress progress = RemoteProgress.fromSnapshot(result.getSnapshot());
                        // Only the parsed data and the metadata are used later.
                        Games.Snapshots.discardAndClose(apiClient, result.getSnapshot());
                        if (progress != null)
                            request.candidates.add(progress);
                        completeLoadRequest(request);
                    } else if (statusCode == GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND) {
                        completeLoadRequest(request);
                    } else if (retries == 0) {
                        request.done = true;
                        completeLoadRequest(request);
                    } else if (statusCode == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
                        String conflictId = result.getConflictId();

                        // keep whichever side holds more progress
                        Snapshot snapshot = result.getSnapshot();
                        Snapshot conflict = result.getConflictingSnapshot();
                        RemoteProgress snapshotProgress = RemoteProgress.fromSnapshot(snapshot);
                        RemoteProgress conflictProgress = RemoteProgress.fromSnapshot(conflict);
                        // Picks the side with more progress, with ties going to the conflicting
                        // copy. For example, snapshot progress 4 against conflict progress 6 picks
                        // the conflict. An unparseable snapshot picks the conflict. An unparseable
                        // conflict with a parseable snapshot picks the snapshot.
                        Snapshot resolved = snapshotProgress == null || conflictProgress != null && snapshotProgress.compareProgress(conflictProgress) <= 0 ? conflict : snapshot;
                        PendingResult<Snapshots.OpenSnapshotResult> snapshotResult = Games.Snapshots.resolveConflict(apiClient, conflictId, resolved);
                        openForLoad(snapshotResult, request, name, retries - 1);
                    } else {
                        // Any other error marks the whole request done; processSave then reports
                        // failure without writing.
                        request.done = true;
                        completeLoadRequest(request);
                    }
                }
            });
        }

        /**
         * Called once per listed snapshot; the final call hands the collected candidates to
         * applyLoad.
         */
        private void completeLoadRequest(LoadRequest request) {
            --request.count;
            if (request.count == 0)
                applyLoad(request);
        }

        private void applyLoad(LoadRequest request) {
            // A player change since the load started ends the request as a failure.
            if (!playerId.equals(request.playerId)) {
                finishLoad(request, false, false, null);
            } else {
                // The request is parked in pendingLoad and the state stays LOADING until
                // processSave consumes it; a later saveSnapshot call sees pendingLoad and goes
                // straight to processSave.
                pendingLoad = request;
                if (request.candidates.size() == 0) {
                    request.progress = null;
                } else {
                    request.progress = pickLatest(request.candidates);
                }

                if (pendingSave != null) {
                    SaveRequest save = pendingSave;
                    pendingSave = null;
                    processSave(save);
                } else {
                    // With no save waiting, the onSignedOut callback is raised and the parked
                    // request waits for the next save.
                    instance.callbacks.onSignedOut();
                }
            }
        }

        /**
         * Every load path ends here exactly once: it releases the listing buffer, reports to the
         * caller, and lets advanceQueue reset the state and start deferred work.
         */
        private void finishLoad(LoadRequest request, boolean ok, boolean isLocal, byte[] localData) {
            if (request.metadataBuffer != null) {
                request.metadataBuffer.release();
                request.metadataBuffer = null;
            }

            instance.callbacks.onSnapshotSaveRequested(ok, isLocal, localData, request.playerId);

            advanceQueue(false);
        }

        /**
         * Save-path counterpart of finishLoad: it releases the buffer and advances the queue
         * without reporting to the caller.
         */
        private void releaseSave(SaveRequest save) {
            if (save.metadataBuffer != null) {
                save.metadataBuffer.release();
                save.metadataBuffer = null;
            }

            advanceQueue(false);
        }

        /**
         * Reconciles a save with the parked load. Each path ends in a single finishLoad, and the
         * parked request is taken out first so no other save can reuse it.
         */
        private void processSave(final SaveRequest save) {
            final LoadRequest request = pendingLoad;
            pendingLoad = null;

            if (apiClient == null || !apiClient.isConnected()) {
                finishLoad(request, false, false, null);
                return;
            }

            if (request.done) {
                finishLoad(request, false, false, null);
                return;
            }

            if (!request.playerId.equals(playerId)) {
                finishLoad(request, false, false, null);
                return;
            }

            // A save made for a different player writes nothing. The caller gets ok with local
            // true and null data when no remote copy exists, or the remote bytes when one does.
            if (!playerId.equals(save.playerId)) {
                if (request.progress == null) {
                    finishLoad(request, true, true, null);
                } else {
                    finishLoad(request, true, false, request.progress.data);
                }

                return;
            }

            final ReadyCallback callback = new ReadyCallback() {
                @Override
                public void onReady() {
                    finishLoad(request, true, false, null);
                }
            };

            if (request.progress == null) {
                openSnapshot(save, callback);
            } else {
                // A newer save is written and older copies are deleted; an equal save is reported
                // with no data; an older save gets the remote bytes back so the caller can adopt
                // them.
                int cmp = save.compareProgress(request.progress);
                if (cmp > 0) {
                    // write the newer save, then drop the older remote copies
                    final CompletionCounter.OnDone completion = new CompletionCounter.OnDone() {
                        @Override
                        public void onComplete() {
                            finishLoad(request, true, false, null);
                        }
                    };

                    // The most advanced remote copy is taken out of the list, so it is kept and
                    // only the other candidates are deleted once the new snapshot is written.
                    request.candidates.remove(request.progress);

                    CompletionCounter completionCounter = new CompletionCounter(completion);
                    openSnapshot(save, completionCounter);
                    deleteSnapshots(request.candidates, completionCounter);
                } else if (cmp == 0) {
                    finishLoad(request, true, false, null);
                } else {
                    finishLoad(request, true, false, request.progress.data);
                }
            }
        }

        final void startSave(final SaveRequest save) {
            // The state is set before the early exits, so releaseSave's advanceQueue sees SAVING
            // and resets it to IDLE.
            connectionState = ConnectionState.SAVING;

            if (apiClient == null || !apiClient.isConnected()) {
                releaseSave(save);
                return;
            }

            if (!playerId.equals(save.playerId)) {
                releaseSave(save);
                return;
            }

            Games.Snapshots.load(apiClient, false).setResultCallback(new ResultCallback<Snapshots.LoadSnapshotsResult>() {
                @Override
                public void onResult(@NonNull Snapshots.LoadSnapshotsResult result) {
                    final Status status = result.getStatus();
                    final int statusCode = status.getStatusCode();

                    // Stale cached data counts as success, as in loadSnapshots.
                    final boolean ok = statusCode == GamesStatusCodes.STATUS_OK || statusCode == GamesStatusCodes.STATUS_NETWORK_ERROR_STALE_DATA;
                    if (!ok) {
                        releaseSave(save);
                        return;
                    }

                    final SnapshotMetadataBuffer buffer = result.getSnapshots();
                    save.metadataBuffer = buffer;

                    final int count = buffer.getCount();
                    final ReadyCallback callback = new ReadyCallback() {
                        @Override
                        public void onReady() {
                            releaseSave(save);
                        }
                    };

                    if (count == 0) {
                        // With no existing snapshots the save is written straight away, and
                        // releaseSave runs after the commit.
                        openSnapshot(save, callback);
                    } else {
                        save.count = count;

                        // The number of conflict resolutions tried per snapshot before the save
                        // gives up on it.
                        final int conflictRetries = 2;
                        for (int i = 0; i < count; ++i) {
                            final SnapshotMetadata metadata = buffer.get(i);
                            final String name = metadata.getUniqueName();

                            PendingResult<Snapshots.OpenSnapshotResult> snapshotResult = Games.Snapshots.open(apiClient, metadata, Snapshots.RESOLUTION_POLICY_MANUAL);
                            openForSave(snapshotResult, save, name, conflictRetries);
                        }
                    }
                }
            });
        }

        /**
         * Same settling rules as openForLoad, with finishSave counting down; a hard failure also
         * shows a toast while a fragment is attached.
         */
        private void openForSave(PendingResult<Snapshots.OpenSnapshotResult> pendingResult, final SaveRequest save, final String name, final int retries) {
            pendingResult.setResultCallback(new ResultCallback<Snapshots.OpenSnapshotResult>() {
                @Override
                public void onResult(@NonNull Snapshots.OpenSnapshotResult result) {
                    final Status status = result.getStatus();
                    final int statusCode = status.getStatusCode();
                    if (status.isSuccess()) {
                        RemoteProgress progress = RemoteProgress.fromSnapshot(result.getSnapshot());
                        Games.Snapshots.discardAndClose(apiClient, result.getSnapshot());
                        if (progress != null)
                            save.candidates.add(progress);
                        finishSave(save);
                    } else if (statusCode == GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND) {
                        finishSave(save);
                    } else if (retries == 0) {
                        save.done = true;
                        finishSave(save);
                    } else if (statusCode == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
                        String conflictId = result.getConflictId();

                        // keep whichever side holds more progress
                        Snapshot snapshot = result.getSnapshot();
                        Snapshot conflict = result.getConflictingSnapshot();
                        RemoteProgress snapshotProgress = RemoteProgress.fromSnapshot(snapshot);
                        RemoteProgress conflictProgress = RemoteProgress.fromSnapshot(conflict);
                        Snapshot resolved = snapshotProgress == null || conflictProgress != null && snapshotProgress.compareProgress(conflictProgress) <= 0 ? conflict : snapshot;
                        final PendingResult<Snapshots.OpenSnapshotResult> snapshotResult = Games.Snapshots.resolveConflict(apiClient, conflictId, resolved);
                        openForSave(snapshotResult, save, name, retries - 1);
                    } else {
                        save.done = true;
                        if (instance.fragment != null)
                            Toast.makeText(appContext, "Failed to save game", Toast.LENGTH_SHORT).show();

                        finishSave(save);
                    }
                }
            });
        }

        /**
         * Runs the decision once the last listed snapshot is settled. A save marked done, or made
         * for a player other than the signed-in one, is released without writing. Otherwise it is
         * compared with the most advanced remote copy.
         */
        final void finishSave(final SaveRequest save) {
            --save.count;
            if (save.count != 0)
                return;

            if (save.done) {
                releaseSave(save);
                return;
            }

            if (!save.playerId.equals(playerId)) {
                releaseSave(save);
                return;
            }

            final ReadyCallback callback = new ReadyCallback() {
                @Override
                public void onReady() {
                    releaseSave(save);
                }
            };

            if (save.candidates.size() == 0) {
                openSnapshot(save, callback);
            } else {
                RemoteProgress latest = pickLatest(save.candidates);
                int cmp = save.compareProgress(latest);
                if (cmp > 0) {
                    // With preferLocal set, the newer save is written but no remote copy is
                    // deleted.
                    if (save.preferLocal) {
                        openSnapshot(save, callback);
                    } else {
                        // write the newer save, then drop the older remote copies
                        final CompletionCounter.OnDone completion = new CompletionCounter.OnDone() {
                            @Override
                            public void onComplete() {
                                releaseSave(save);
                            }
                        };

                        // As in processSave, the best remote copy survives and only the rest are
                        // deleted after the write.
                        save.candidates.remove(latest);

                        CompletionCounter completionCounter = new CompletionCounter(completion);
                        openSnapshot(save, completionCounter);
                        deleteSnapshots(save.candidates, completionCounter);
                    }
                } else if (cmp == 0) {
                    // An equal save writes nothing and sends no callback.
                    releaseSave(save);
                } else {
                    // The remote copy is ahead: its bytes go back to the caller and nothing is
                    // written.
                    instance.callbacks.onSnapshotSaveRequested(true, false, latest.data, save.playerId);
                    releaseSave(save);
                }
            }
        }

        /**
         * Each write goes to a fresh random name, so a save adds a snapshot rather than
         * overwriting one; older copies disappear only through deleteSnapshots. The true argument
         * asks the service to create the snapshot when the name is new.
         */
        private void openSnapshot(final SaveRequest save, final ReadyCallback callback) {
            IdGenerator idg = instance.nameGenerator;
            for (int i = 0; i < idg.buffer.length; ++i) {
                // The shared buffer is overwritten in place; new String copies it, so the buffer
                // can be reused by the next write.
                idg.buffer[i] = idg.CHARS[idg.random.nextInt(idg.CHARS.length)];
            }
            final String uniqueName = new String(idg.buffer);

            PendingResult<Snapshots.OpenSnapshotResult> snapshotResult = Games.Snapshots.open(apiClient, uniqueName, true, 4);
            snapshotResult.setResultCallback(new ResultCallback<Snapshots.OpenSnapshotResult>() {
                @Override
                public void onResult(@NonNull Snapshots.OpenSnapshotResult result) {
                    final Status status = result.getStatus();
                    if (!status.isSuccess()) {
                        // A failed open still signals onReady, so the counters and the queue move
                        // on even though nothing was saved.
                        callback.onReady();
                        return;
                    }

                    Snapshot snapshot = result.getSnapshot();
                    SnapshotContents contents = snapshot.getSnapshotContents();

                    // Writes the layout that fromSnapshot reads: progress, play time, then data.
                    // The stream grows past its initial 16-byte size as data is added.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(2 * 8);
                    DataOutputStream dos = new DataOutputStream(baos);
                    try {
                        dos.writeLong(save.progress);
                        dos.writeLong(save.playTime);
                        dos.write(save.data);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    byte[] bytes = baos.toByteArray();
                    contents.writeBytes(bytes);

                    // The cover image and the header values also go into the snapshot metadata, so
                    // the system snapshot list can show progress and play time.
                    Bitmap image = loadIcon(save.coverImageUrl);
                    SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                            .setPlayedTimeMillis(save.playTime)
                            .setProgressValue(save.progress)
                            .setDescription(save.description)
                            .setCoverImage(image)
                            .build();
                    Games.Snapshots.commitAndClose(apiClient, snapshot, metadataChange).setResultCallback(new ResultCallback<Snapshots.CommitSnapshotResult>() {
                        @Override
                        public void onResult(@NonNull Snapshots.CommitSnapshotResult result) {
                            // Called whatever the commit status, so the save always reaches
                            // releaseSave or its CompletionCounter.
                            callback.onReady();
                        }
                    });
                }
            });
        }

        /**
         * Deletes each candidate's snapshot and signals once all deletions have answered, whatever
         * their status. An empty list signals at once, so a CompletionCounter still reaches zero.
         * For example, three candidates count 3, 2, 1, 0, and onDone fires on the third result.
         */
        private void deleteSnapshots(List<RemoteProgress> snapshots, final Completion callback) {
            if (snapshots.size() == 0) {
                callback.onDone();
                return;
            }

            final Counter counter = new Counter(snapshots.size());
            for (RemoteProgress progress : snapshots) {
                SnapshotMetadata metadata = progress.snapshot.getMetadata();
                Games.Snapshots.delete(apiClient, metadata).setResultCallback(new ResultCallback<Snapshots.DeleteSnapshotResult>() {
                    @Override
                    public void onResult(@NonNull Snapshots.DeleteSnapshotResult result) {
                        --counter.remaining;
                        if (counter.remaining == 0) {
                            callback.onDone();
                        }
                    }
                });
            }
        }

        // Runs queued work once the fragment is idle; a retained fragment is
        // released and the active fragment then gets its turn.
        private void advanceQueue(boolean isConnected) {
            GamesFragment current = this;
            // The loop runs while no other fragment is retained, and either the state is busy or
            // the caller passed true. After one pass isConnected is true, so it repeats only when
            // current is switched to the active fragment. For example, when a retained fragment's
            // save finishes, it is released here, and the connected, idle active fragment then
            // gets a pass to start its own deferred save or load.
            for (; !current.hasPendingOther() && (current.connectionState != ConnectionState.IDLE || isConnected); isConnected = true) {
                current.connectionState = ConnectionState.IDLE;

                // A deferred save takes priority over a resumed load and ends the loop, since
                // startSave sets the state to SAVING.
                if (current.pendingSave != null && instance.isConnected()) {
                    SaveRequest save = current.pendingSave;
                    current.pendingSave = null;
                    current.startSave(save);
                    return;
                }

                // A fragment that is not retained only starts a resumed load, and only while
                // signed in, then stops.
                if (!current.retainForRotation) {
                    if (current.resumeSave && instance.isConnected()) {
                        current.resumeSave = false;
                        current.loadSnapshots();
                    }
                    return;
                }

                // Saves are still posted toward this retained fragment, so it keeps its client
                // until they arrive.
                if (instance.pendingSaves.get() > 0)
                    return;

                current.retainForRotation = false;
                current.helper.b();

                // From here the retained fragment is released: its retain flag is cleared and the
                // helper's b() is called.
                if (instance.pendingFragment == current)
                    instance.pendingFragment = null;

                // If the retained fragment is also the current one, it keeps its helper and
                // client.
                if (instance.fragment == current) {
                    return;
                }

                current.helper = null;
                current.apiClient = null;

                // The active fragment gets a pass only when it is connected and idle; otherwise
                // its own callbacks will advance it later.
                if (instance.fragment == null || instance.fragment.apiClient == null || !instance.fragment.apiClient.isConnected() || instance.fragment.connectionState != ConnectionState.IDLE)
                    return;

                current = instance.fragment;
            }
        }

        /**
         * Tries the caller's image URI through MediaStore. On an IOException, or with no URI, it
         * falls back to the package's drawable named icon, which is decoded once and cached in
         * defaultIcon.
         */
        private Bitmap loadIcon(String coverImageUrl) {
            if (coverImageUrl != null) {
                Uri uri = Uri.parse(coverImageUrl);
                try {
                    return MediaStore.Images.Media.getBitmap(appContext.getContentResolver(), uri);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            if (defaultIcon == null) {
                Resources r = appContext.getResources();
                int resId = r.getIdentifier("icon", "drawable", appContext.getPackageName());
                defaultIcon = BitmapFactory.decodeResource(r, resId);
            }

            return defaultIcon;
        }

        // Fires once both the write and the deletions have finished
        static final class CompletionCounter implements ReadyCallback, Completion {
            /**
             * Two events are expected: one onReady from openSnapshot and one onDone from
             * deleteSnapshots. onComplete fires when the second arrives, in either order.
             */
            private int remaining = 2;
            private OnDone callback;

            interface OnDone {
                void onComplete();
            }

            CompletionCounter(OnDone callback) {
                this.callback = callback;
            }

            @Override
            public void onReady() {
                --remaining;
                tryFinish();
            }

            @Override
            public void onDone() {
                --remaining;
                tryFinish();
            }

            private void tryFinish() {
                if (remaining == 0) {
                    callback.onComplete();
                }
            }
        }

        interface ReadyCallback {
            void onReady();
        }

        private interface Completion {
            void onDone();
        }

        /**
         * Mutable holder so the anonymous delete callbacks can share and decrement one count.
         */
        private static final class Counter {
            int remaining;

            Counter(int remaining) {
                this.remaining = remaining;
            }
        }
    }

    // Produces random 16-character snapshot names from digits and lowercase letters
    private static final class IdGenerator {
        /**
         * 36 symbols: the ten digits followed by the 26 lowercase letters, giving 36 to the power
         * 16 possible names.
         */
        final char[] CHARS;
        final Random random = new Random();
        final char[] buffer = new char[16];

        IdGenerator() {
            int i = 0;
            StringBuilder builder = new StringBuilder();
            for (i = '0'; i <= '9'; ++i) {
                builder.append((char)i);
            }
            for (i = 'a'; i <= 'z'; ++i) {
                builder.append((char)i);
            }
            CHARS = builder.toString().toCharArray();
        }
    }

    /**
     * Implemented in native code; in this class only CallbackAdapter calls these.
     */
    private native void b(boolean isSignedIn);

    private native void d(int numAvail, String[] ids);

    private native void e(boolean ok);

    private native void w(boolean ok, boolean local, byte[] data, String playerId);

    private native void y();

    /**
     * Routes each Callbacks event to its native method.
     */
    private final class CallbackAdapter implements Callbacks {
        @Override
        public final void onSignInChanged(boolean isSignedIn) {
            b(isSignedIn);
        }

        @Override
        public final void onAchievementsLoaded(List<String> avail) {
            int numAvail = avail.size();
            // An empty list arrives as a count of 0 and a null array rather than an empty array.
            String[] ids = numAvail > 0 ? avail.toArray(new String[0]) : null;
            d(numAvail, ids);
        }

        @Override
        public final void onResetDone(boolean ok) {
            e(ok);
        }

        @Override
        public final void onSnapshotSaveRequested(boolean ok, boolean local, byte[] data, String playerId) {
            w(ok, local, data, playerId);
        }

		@Override
		public void onSignedOut() {
			y();
		}
    }

    /**
     * Each construction replaces the static instance, so fragments and tasks report to the newest
     * manager only.
     */
    public GamesManager() {
        synchronized (LOCK) {
            instance = this;
            ++instanceCount;
        }
    }

    /**
     * The flags are stored before the fragment is added, because the fragment's onCreate reads
     * them. The transaction is committed asynchronously, so the helper and client exist only after
     * onCreate runs.
     */
    public void start(Activity activity, boolean connectNow, boolean resolveErrors)
    {
        signInRequested = connectNow;
        this.resolveErrors = resolveErrors;
        callbacks = new CallbackAdapter();
        fragment = new GamesFragment();
        activity.getFragmentManager().beginTransaction().add(fragment, null).commit();
    }

    /**
     * Requires a fragment and a helper and then defers to helper.a(); it is false before onCreate
     * has run or after a fragment was destroyed without being retained.
     */
    private boolean isConnected() {
        synchronized (LOCK) {
            return fragment != null && fragment.helper != null && fragment.helper.a();
        }
    }

    public boolean isSignedIn() {
        return isConnected();
    }

    /**
     * Posted to the main thread; it does nothing when the fragment has no helper.
     */
    public void connect() {
        synchronized (LOCK) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    synchronized (LOCK) {
                        if (fragment.helper != null) {
                            GameHelper gameHelper = fragment.helper;
                            gameHelper.d = false;
                            gameHelper.k = true;
                            if (gameHelper.i.isConnected()) {
                                gameHelper.a(true);
                            } else if (!gameHelper.b_3) {
                                gameHelper.l = true;
                                if (gameHelper.m != null) {
                                    gameHelper.b_3 = true;
                                    gameHelper.d();
                                } else {
                                    gameHelper.b_3 = true;
                                    gameHelper.c();
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    public void signOut() {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                synchronized (LOCK) {
                    // Sign-in state is read before disconnecting, so onSignInChanged(false) fires
                    // only when the player had been signed in.
                    boolean signedIn = fragment.helper.a();
                    GameHelper gameHelper = fragment.helper;
                    if (gameHelper.i.isConnected()) {
                        // client flags: 2 = Plus, 1 = Games
                        if ((gameHelper.j & 2) != 0) {
                            Plus.AccountApi.clearDefaultAccount(gameHelper.i);
                        }
                        if ((gameHelper.j & 1) != 0) {
                            Games.signOut(gameHelper.i);
                        }
                        gameHelper.k = false;
                        gameHelper.b_3 = false;
                        gameHelper.i.disconnect();
                    }
                    // Clearing the list makes results of achievement loads already in flight be
                    // dropped without a callback.
                    pendingLoads.clear();
                    if(signedIn) {
                        callbacks.onSignInChanged(false);
                    }
                }
            }
        });
    }

    /**
     * Dropped silently when not signed in; nothing is queued for later.
     */
    public void unlockAchievement(final String id) {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                synchronized (LOCK) {
                    if (fragment.helper != null && fragment.helper.a()) {
                        Games.Achievements.unlock(fragment.apiClient, id);
                    }
                }
            }
        });
    }

    public void showAchievements() {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                synchronized (LOCK) {
                    if (fragment.helper != null && fragment.helper.a()) {
                        Intent intent = Games.Achievements.getAchievementsIntent(fragment.apiClient);
                        fragment.startActivityForResult(intent, RC_ACHIEVEMENTS);
                    }
                }
            }
        });
    }

    /**
     * Resets the player's achievements through a web endpoint. When the fragment is not connected
     * it reports true straight away. A missing GET_ACCOUNTS permission shows a toast, requests it,
     * and reports false, so the caller has to try again after granting.
     */
    public void resetAchievements() {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                if (!isConnected()) {
                    callbacks.onResetDone(true);
                    return;
                }

                final AccountCallback accountCallback = new AccountCallback() {
                    @Override
                    public final void onAccount(Account account) {
                        if (account == null) {
                            callbacks.onResetDone(false);
                            return;
                        }

                        BooleanCallback resetCallback = new BooleanCallback() {
                            @Override
                            public final void onResetFinished(boolean ok) {
                                callbacks.onResetDone(ok);
                            }
                        };

                        // The scope uses the oauth2: prefix that GoogleAuthUtil.getToken expects;
                        // the task posts to the reset endpoint and its callback reports the
                        // result.
                        ResetTask resetTask = new ResetTask(fragment.getActivity(), account, "oauth2:https://www.googleapis.com/auth/games", "https://www.googleapis.com/games/v1management/achievements/reset", resetCallback);
                        resetTask.execute(new Void[]{null});
                    }
                };

                Account account = null;

                if (ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                    String text = "Grant permission and retry";
                    Toast.makeText(fragment.getActivity(), text, Toast.LENGTH_SHORT).show();
                    ActivityCompat.requestPermissions(fragment.getActivity(), new String[]{Manifest.permission.GET_ACCOUNTS}, REQUEST_ACCOUNTS);
                    accountCallback.onAccount(null);
                } else {
                    final String email = Games.getCurrentAccountName(fragment.apiClient);

                    if (email == null) {
                        accountCallback.onAccount(null);
                    } else {
                        AccountManager accountManager = AccountManager.get(fragment.getActivity());
                        Account[] accounts = accountManager.getAccountsByType("com.google");
                        // Accounts are matched by exact name against the Games account name; with
                        // several matches the last one wins.
                        for (Account acnt : accounts) {
                            if (acnt.name.equals(email)) {
                                account = acnt;
                            }
                        }
                        accountCallback.onAccount(account);
                    }
                }
            }
        });
    }

    /**
     * Dropped silently when not signed in.
     */
    public void submitScore(final String id, final long score) {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                synchronized (LOCK) {
                    if (fragment.helper != null && fragment.helper.a()) {
                        Games.Leaderboards.submitScore(fragment.apiClient, id, score);
                    }
                }
            }
        });
    }

    /**
     * The viewer's result returns through handleResult under RC_LEADERBOARDS, where a
     * reconnect-required result signs the player out.
     */
    public void showLeaderboards() {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                if (!fragment.helper.a())
                    return;

                Intent intent = Games.Leaderboards.getAllLeaderboardsIntent(fragment.apiClient);
                fragment.startActivityForResult(intent, RC_LEADERBOARDS);
            }
        });
    }

    public void showLeaderboard(final String id) {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                if (!fragment.helper.a())
                    return;

                Intent intent = Games.Leaderboards.getLeaderboardIntent(fragment.apiClient, id);
                fragment.startActivityForResult(intent, RC_LEADERBOARDS);
            }
        });
    }

    /**
     * Same account lookup as resetAchievements, but with no callback: a missing account does
     * nothing, and success or failure shows only a toast.
     */
    public void resetLeaderboard(final String id) {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                if (!isConnected())
                    return;

                final AccountCallback callback = new AccountCallback() {
                    @Override
                    public final void onAccount(Account account) {
                        if (account == null)
                            return;

                        // The leaderboard id is placed into the URL path as given.
                        String url = "https://www.googleapis.com/games/v1management/leaderboards/" + id + "/scores/reset";
                        ResetTask task = new ResetTask(fragment.getActivity(), account, "oauth2:https://www.googleapis.com/auth/games", url, null);
                        task.execute(new Void[]{null});
                    }
                };

                Account account = null;

                if (ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                    String text = "Grant permission and retry";
                    Toast.makeText(fragment.getActivity(), text, Toast.LENGTH_SHORT).show();
                    ActivityCompat.requestPermissions(fragment.getActivity(), new String[]{Manifest.permission.GET_ACCOUNTS}, REQUEST_ACCOUNTS);
                    callback.onAccount(null);
                } else {
                    final String email = Games.getCurrentAccountName(fragment.apiClient);

                    if (email == null) {
                        callback.onAccount(null);
                    } else {
                        AccountManager accountManager = AccountManager.get(fragment.getActivity());
                        Account[] accounts = accountManager.getAccountsByType("com.google");
                        for (Account acnt : accounts) {
                            if (acnt.name.equals(email)) {
                                account = acnt;
                            }
                        }

                        callback.onAccount(account);
                    }
                }
            }
        });
    }

    /**
     * Runs on the caller's thread rather than being posted, and gives null when not connected.
     */
    public String getPlayerId() {
        if (isConnected()) {
            return Games.Players.getCurrentPlayerId(fragment.apiClient);
        }

        return null;
    }

    /**
     * Same conditions as getPlayerId; the name comes from the current Player object.
     */
    public String getPlayerName() {
        if (isConnected()) {
            return Games.Players.getCurrentPlayer(fragment.apiClient).getDisplayName();
        }

        return null;
    }

    /**
     * Reports the ids of unlocked achievements. A failed load reports an empty list, unless a
     * sign-out cleared the request first, in which case nothing is reported.
     */
    public void loadAchievements() {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                if (!fragment.helper.a()) {
                    return;
                }

                final PendingResult<Achievements.LoadAchievementsResult> pendingResult = Games.Achievements.load(fragment.apiClient, false);
                pendingLoads.add(pendingResult);

                pendingResult.setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
                    @Override
                    public final void onResult(@NonNull Achievements.LoadAchievementsResult result) {
                        Status status = result.getStatus();
                        AchievementBuffer achievements = result.getAchievements();
                        List<String> avail = new ArrayList<String>();
                        // results of loads cancelled by a sign-out are ignored
                        if (pendingLoads.contains(pendingResult)) {
                            pendingLoads.remove(pendingResult);
                            if (status.getStatusCode() == GamesStatusCodes.STATUS_OK && achievements.getCount() > 0) {
                                for (Achievement achievement : achievements) {
                                    if (achievement.getState() == Achievement.STATE_UNLOCKED) {
                                        avail.add(achievement.getAchievementId());
                                    }
                                }
                            }
                            callbacks.onAchievementsLoaded(avail);
                        }

                        // The buffer is released even when the result is ignored.
                        achievements.release();
                    }
                });
            }
        });
    }

    /**
     * Builds the request against the current fragment and counts it in pendingSaves before
     * posting, so onStop sees the save even before it runs. On the main thread the save is dropped
     * when not signed in. Otherwise it goes to a parked load, waits as the deferred save, or
     * starts at once.
     */
    public void saveSnapshot(String playerId,
                             byte[] data,
                             long progress,
                             long playTime,
                             String description,
                             String coverImageUrl,
                             boolean preferLocal)
    {
        final GamesManager.SaveRequest request =
                new GamesManager.SaveRequest(fragment, playerId);
        request.data = data;
        request.progress = progress;
        request.playTime = playTime;
        request.description = description;
        request.coverImageUrl = coverImageUrl;
        request.preferLocal = preferLocal;

        pendingSaves.incrementAndGet();

        handler.post(new Runnable() {
            @Override
            public final void run() {
                pendingSaves.decrementAndGet();
                if (!(request.fragment.helper != null && request.fragment.helper.a()))
                return;

                if (request.fragment.pendingLoad != null) {
                    request.fragment.processSave(request);
                } else if (request.fragment.connectionState != GamesManager.GamesFragment.ConnectionState.IDLE || request.fragment.hasPendingOther()) {
                    // Replaces any earlier deferred save, so only the most recent waiting save is
                    // written.
                    request.fragment.pendingSave = request;
                } else {
                    request.fragment.startSave(request);
                }
            }
        });
    }

    /**
     * Opens the system snapshot list with delete allowed and the add button hidden; the result
     * returns under RC_SNAPSHOTS and is only marked as consumed.
     */
    public void showSaves() {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                if (!fragment.helper.a())
                    return;

                String title = "See My Saves";
                boolean allowAddButton = false;
                boolean allowDelete = true;
                int maxCount = -1;
                fragment.startActivityForResult(Games.Snapshots.getSelectSnapshotIntent(fragment.apiClient, title, allowAddButton, allowDelete, maxCount), RC_SNAPSHOTS);
            }
        });
    }

    /**
     * Starts a snapshot load for the current fragment. When the client is neither connected nor
     * connecting, it reports failure with an empty player id. When the fragment is busy, still
     * connecting, or waiting on a retained fragment, it sets resumeSave so advanceQueue starts the
     * load later.
     */
    public void checkFragment() {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                if (instance.fragment == null)
                    return;

                GamesFragment fragment = instance.fragment;
                if (fragment.apiClient == null || !fragment.apiClient.isConnected() && !fragment.apiClient.isConnecting()) {
                    instance.callbacks.onSnapshotSaveRequested(false, false, null, "");
                    return;
                }

                if (fragment.connectionState != GamesFragment.ConnectionState.IDLE || fragment.apiClient.isConnecting() || fragment.hasPendingOther()) {
                    fragment.resumeSave = true;
                } else {
                    fragment.loadSnapshots();
                }
            }
        });
    }

    /**
     * For the host activity to forward its results; gives false when there is no manager or
     * fragment to handle them.
     */
    public static boolean onActivityResult(int requestCode, int responseCode, Intent intent) {
        if (instance == null || instance.fragment == null)
            return false;

        return instance.fragment.handleResult(requestCode, responseCode);
    }

    /**
     * Runs the HTTP reset off the main thread; the toast and the settings prompt run on the main
     * thread before and after it.
     */
    private final class ResetTask extends AsyncTask<Void, Void, Boolean> {
        Context context;
        Account account;
        String scope;
        String url;
        BooleanCallback callback;

        ResetTask(Context context, Account account, String scope, String url, BooleanCallback callback) {
            this.context = context;
            this.account = account;
            this.scope = scope;
            this.url = url;
            this.callback = callback;
        }

        @Override
        protected final void onPreExecute() {
            Toast.makeText(context, "Resetting for " + account.name + "...", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            try {
                String token = GoogleAuthUtil.getToken(context, account, scope);
                // The OAuth token is passed as the access_token query parameter of the POST.
                String resetUrl = url + "?access_token=" + token;
                URL url = new URL(resetUrl);
                HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
                connection.setRequestMethod("POST");
                try {
                    int code = connection.getResponseCode();
                    InputStream stream;
                    // The body is read from the success or error stream and then discarded; only
                    // the status code decides the result.
                    if (code == HttpURLConnection.HTTP_OK)
                        stream = connection.getInputStream();
                    else
                        stream = connection.getErrorStream();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                    StringBuilder builder = new StringBuilder();
                    try {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            builder.append(line);
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }

                    return code == HttpURLConnection.HTTP_OK;
                } finally {
                    connection.disconnect();
                }
            } catch (UserRecoverableAuthException ex) {
                ex.printStackTrace();
                // The consent intent is started with RC_RESET_PERMISSION and the task reports
                // false, so the reset must be run again once consent is given.
                fragment.startActivityForResult(ex.getIntent(), RC_RESET_PERMISSION);
                return false;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }

        @Override
        protected final void onPostExecute(Boolean ok) {
            synchronized (LOCK) {
                if (fragment != null) {
                    // On success the settings page for the Google Play services package is opened;
                    // either way the callback runs afterwards, when one was given.
                    if (ok) {
                        Toast.makeText(context, "Force stop and clear cache for Google Play services app", Toast.LENGTH_LONG).show();
                        Uri packageUri = Uri.parse("package:com.google.android.gms");
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
                        fragment.getActivity().startActivityForResult(intent, RC_GMS);
                    } else {
                        Toast.makeText(context, "Failed to reset", Toast.LENGTH_LONG).show();
                    }
                }

                if (callback != null) {
                    callback.onResetFinished(ok);
                }
            }
        }
    }
}
