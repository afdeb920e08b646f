package com.solrarel;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Looper;

import com.solrarel.deadahead.Main;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Starts the game as the launcher does and runs its main looper, for the tests and the example. */
public final class Game {
    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.solrarel.deadahead", Main.class.getName());
    }

    /** Launches Main, resumed and visible, with no native callback recorded yet. */
    public static ActivityController<Main> launch() {
        NativeShadows.calls.clear();
        return Robolectric.buildActivity(Main.class, launcherIntent()).setup();
    }

    /** Runs the main looper's tasks that are due within the next 100 ms of its clock. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper until a native callback starting with prefix arrives; fails after 10 s. */
    public static String await(String prefix) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            idle();
            synchronized (NativeShadows.calls) {
                for (String call : NativeShadows.calls) {
                    if (call.startsWith(prefix)) {
                        return call;
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no native callback " + prefix + " in " + NativeShadows.calls);
    }

    /** Puts a Google account on the device. */
    public static Account addAccount(String name) {
        Account account = new Account(name, "com.google");
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(account);
        return account;
    }
}
