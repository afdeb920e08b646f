/*
 * Each test signs a GamesManager in as one player and connects a second GoogleApiClient as that
 * same player. The test uses that client to seed snapshots on the server and read them back.
 * Snapshot contents hold an 8-byte progress, an 8-byte play time and the text bytes, which saves()
 * decodes as "progress/time/text" in server order. Tests call checkFragment and saveSnapshot, then
 * compare what remains on the server with the y() and w(...) callbacks. The cases cover saves
 * ahead of, level with or behind the latest, another player's save, sign-out, a blocked save and a
 * conflicted snapshot.
 */
package com.solrarel.games;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.solrarel.Game;
import com.solrarel.NativeShadows;
import com.solrarel.deadahead.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GamesSavesTest {
    private Main main;
    private GamesManager gm;
    private GoogleApiClient client;
    /**
     * Id of the signed-in player, read through the test's client; saves are made for it, and
     * w(...) expectations end with it.
     */
    private String p;

    /** Starts the game and a GamesManager signing in as account; the test's own client is that player too. */
    private void start(String account) {
        Game.addAccount(account);
        main = Game.launch().get();
        client = new GoogleApiClient.Builder(main, null, null).addApi(Games.API).build();
        client.connect();
        gm = new GamesManager();
        gm.start(main, true, false);
    }

    private void signIn(String account) throws Exception {
        start(account);
        Game.await("GamesManager.b(");
        p = Games.Players.getCurrentPlayerId(client);
        // Cleared so each test's expectations start after sign-in's b(true).
        NativeShadows.calls.clear();
    }

    private void save(String player, String text, long progress, long time, boolean preferLocal) {
        gm.saveSnapshot(player, text.getBytes(), progress, time, text, null, preferLocal);
    }

    private void loadThenSave(String player, String text, long progress) {
        gm.checkFragment();
        Game.idle();
        // Play time is always progress times 10 here, so progress 5 saves time 50.
        save(player, text, progress, progress * 10, false);
        Game.idle();
    }

    private String w(String data) {
        // The expected report, ok and not local: w("run-5") is "GamesManager.w(true, false, run-5,
        // " + p + ")", and w("null") is the same with null data.
        return "GamesManager.w(true, false, " + data + ", " + p + ")";
    }

    @SuppressWarnings("unchecked")
    private static <R> R get(PendingResult<R> result) {
        Object[] out = new Object[1];
        result.setResultCallback(r -> out[0] = r);
        Game.idle();
        return (R) out[0];
    }

    private Snapshot open(String name) {
        return get(Games.Snapshots.open(client, name, true, -1)).getSnapshot();
    }

    private void commit(Snapshot snapshot, long progress, long time, String text) {
        // The buffer is sized 16 plus the text length, which matches the text's byte count for the
        // ASCII texts used here.
        snapshot.getSnapshotContents().writeBytes(ByteBuffer.allocate(16 + text.length())
                .putLong(progress).putLong(time).put(text.getBytes()).array());
        get(Games.Snapshots.commitAndClose(client, snapshot, new SnapshotMetadataChange.Builder().build()));
    }

    private void put(String text, long progress, long time) {
        commit(open(text), progress, time, text);
    }

    /** Leaves snapshot "s" at text1 with a conflicting commit of text2. */
    private void conflict(String text1, long progress1, String text2, long progress2) {
        // Both opens come before either commit; that shared starting point is what turns the
        // second commit into a conflict.
        Snapshot first = open("s"), second = open("s");
        commit(first, progress1, progress1 * 10, text1);
        commit(second, progress2, progress2 * 10, text2);
    }

    /** The player's snapshots on the server, as "progress/playTime/data", once the game's work is done. */
    private List<String> saves() throws Exception {
        Game.idle();
        List<String> out = new ArrayList<String>();
        SnapshotMetadataBuffer buffer = get(Games.Snapshots.load(client, false)).getSnapshots();
        for (int i = 0; i < buffer.getCount(); i++) {
            ByteBuffer b = ByteBuffer.wrap(get(Games.Snapshots.open(client, buffer.get(i), -1)).getSnapshot().getSnapshotContents().readFully());
            // Reads progress, then time, then the remaining bytes as text, so contents of 5, 300
            // and c give "5/300/c".
            out.add(b.getLong() + "/" + b.getLong() + "/" + new String(b.array(), 16, b.remaining()));
        }
        return out;
    }

    @Test
    public void aSaveAheadOfTheLoadedLatestIsWrittenAndTheOlderOnesDeleted() throws Exception {
        signIn("job@example.com");
        put("a", 4, 900);
        put("b", 5, 300);
        put("c", 5, 300);
        put("d", 5, 200);
        int open = Snapshots.openContents();
        gm.checkFragment();
        Game.idle();
        // Loading with the snapshots a, b, c and d in place gives one y() and no w report.
        assertEquals(asList("GamesManager.y()"), NativeShadows.calls);

        save(p, "run-6", 6, 60, false);
        Game.idle();
        // An unchanged count of open contents shows the save closed every snapshot it opened.
        assertEquals(open, Snapshots.openContents());
        // Saving progress 6 keeps c, at progress 5 with time 300, and deletes a, b and d.
        assertEquals(asList("5/300/c", "6/60/run-6"), saves());
        assertEquals(asList("GamesManager.y()", w("null")), NativeShadows.calls);
    }

    @Test
    public void aLoadedSaveNotAheadOrForAnotherPlayerWritesNothing() throws Exception {
        signIn("loaded@example.com");
        loadThenSave("other", "x", 9);
        put("run-5", 5, 50);
        loadThenSave(p, "run-5", 5);
        loadThenSave(p, "run-2", 2);
        loadThenSave("other", "x", 9);
        // Only run-5 ends on the server: another player's saves and the saves at equal progress 5
        // and at lower progress 2 write nothing.
        assertEquals(asList("5/50/run-5"), saves());
        String y = "GamesManager.y()";
        assertEquals(asList(y, "GamesManager.w(true, true, null, " + p + ")", y, w("null"), y, w("run-5"), y, w("run-5")),
                NativeShadows.calls);
    }

    @Test
    public void checkFragmentWaitsForTheConnectionAndTheBusyFragmentAndFailsSignedOut() throws Exception {
        start("waits@example.com");
        gm.checkFragment();
        Game.await("GamesManager.b(");
        Game.idle();
        p = Games.Players.getCurrentPlayerId(client);
        gm.checkFragment();
        Game.idle();
        // Two checkFragment calls, the first before the connection is up, give b(true) and a
        // single y().
        assertEquals(asList("GamesManager.b(true)", "GamesManager.y()"), NativeShadows.calls);

        save(p, "run-1", 1, 10, false);
        assertEquals(asList("1/10/run-1"), saves());
        gm.showSaves();
        Game.idle();
        // 8527 is the request code of the saves screen.
        assertEquals(8527, shadowOf(main).getNextStartedActivityForResult().requestCode);

        gm.signOut();
        gm.checkFragment();
        gm.showSaves();
        Game.idle();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        // Signed out, the calls yield w(false, false, null, ) with an empty player id, and no
        // screen starts.
        assertEquals(asList("GamesManager.b(true)", "GamesManager.y()", w("null"), "GamesManager.y()",
                "GamesManager.b(false)", "GamesManager.w(false, false, null, )"), NativeShadows.calls);
    }

    @Test
    public void aSaveWithNoLoadWritesOnlyWhenAheadAndWaitsForTheRunningOne() throws Exception {
        signIn("direct@example.com");
        put("run-4", 4, 40);
        put("run-5", 5, 50);
        int open = Snapshots.openContents();
        save(p, "run-3", 3, 30, false);
        // A save behind the latest progress 5 writes nothing, closes what it opened and reports
        // run-5.
        Game.idle();
        assertEquals(open, Snapshots.openContents());
        assertEquals(asList("4/40/run-4", "5/50/run-5"), saves());
        assertEquals(asList(w("run-5")), NativeShadows.calls);

        // With preferLocal true, run-6 is added and nothing is deleted. run-7 and run-8, saved
        // back to back without idling, leave only themselves, and saving run-8 again changes
        // nothing.
        save(p, "run-6", 6, 60, true);
        assertEquals(asList("4/40/run-4", "5/50/run-5", "6/60/run-6"), saves());
        save(p, "run-7", 7, 70, false);
        save(p, "run-8", 8, 80, false);
        assertEquals(asList("7/70/run-7", "8/80/run-8"), saves());
        save(p, "run-8", 8, 80, false);
        assertEquals(asList("7/70/run-7", "8/80/run-8"), saves());
        assertEquals(asList(w("run-5")), NativeShadows.calls);
    }

    @Test
    public void aSnapshotThatCannotBeOpenedBlocksTheSave() throws Exception {
        signIn("blocked@example.com");
        put("run-5", 5, 50);
        save(p, "run-9", 9, 90, false);
        gm.signOut();
        gm.connect();
        assertEquals(asList("5/50/run-5"), saves());
        assertEquals("Failed to save game", ShadowToast.getTextOfLatestToast());
        // The save of run-9 is cut short by signOut and connect before any idle: run-5 stays, a
        // failure toast shows, and only the two b callbacks are recorded.
        assertEquals(asList("GamesManager.b(false)", "GamesManager.b(true)"), NativeShadows.calls);
    }

    @Test
    public void aConflictIsSettledForTheSideWithMoreProgress() throws Exception {
        signIn("conflict@example.com");
        conflict("run-3", 3, "run-8", 8);
        gm.checkFragment();
        Game.idle();
        save(p, "run-5", 5, 50, false);
        // After the conflict of progress 3 and 8, the save at 5 leaves only run-8, and run-8 is
        // reported.
        assertEquals(asList("8/80/run-8"), saves());

        conflict("run-9", 9, "run-2", 2);
        save(p, "run-7", 7, 70, false);
        // With 9 against 2, the save at 7 leaves only run-9, which is reported.
        assertEquals(asList("9/90/run-9"), saves());
        assertEquals(asList("GamesManager.y()", w("run-8"), w("run-9")), NativeShadows.calls);
    }
}
