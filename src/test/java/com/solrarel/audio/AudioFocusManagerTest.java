/*
 * Each test launches Main, attaches a new manager to it and compares the whole NativeShadows.calls
 * list with the expected order. The runs show b() for gaining focus or resuming, and a() for
 * losing focus, abandoning it or pausing. After suppressCallbacks, neither is recorded.
 */
package com.solrarel.audio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import com.solrarel.Game;
import com.solrarel.NativeShadows;
import com.solrarel.deadahead.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioFocusManagerTest {
    /**
     * Kept so a test can pause and resume the very activity the manager is attached to, and fetch
     * its AudioManager.
     */
    private ActivityController<Main> main;

    private AudioFocusManager attach() {
        main = Game.launch();
        AudioFocusManager manager = new AudioFocusManager();
        manager.attachFragment(main.get());
        return manager;
    }

    @Test
    public void requestGainsFocusAndAbandonGivesItUp() {
        AudioFocusManager manager = attach();
        manager.requestAudioFocus();
        Game.idle();
        manager.abandonAudioFocus();
        Game.idle();
        assertEquals(Arrays.asList("AudioFocusManager.b()", "AudioFocusManager.a()"), NativeShadows.calls);
    }

    @Test
    public void systemChangesAndPauseAndResumeAreReported() {
        AudioFocusManager manager = attach();
        manager.requestAudioFocus();
        Game.idle();
        AudioManager audio = (AudioManager) main.get().getSystemService(Context.AUDIO_SERVICE);
        // The listener the manager passed with its last focus request. Calling it acts as a focus
        // change sent by the system: a transient loss gives a() and a gain gives b().
        AudioManager.OnAudioFocusChangeListener system = shadowOf(audio).getLastAudioFocusRequest().listener;
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        main.pause();
        main.resume();
        assertEquals(Arrays.asList("AudioFocusManager.b()", "AudioFocusManager.a()", "AudioFocusManager.b()",
                "AudioFocusManager.a()", "AudioFocusManager.b()"), NativeShadows.calls);
    }

    @Test
    public void afterSuppressCallbacksNothingIsReported() {
        AudioFocusManager manager = attach();
        // Idling before suppressing lets whatever attaching posted run first, so the empty list is
        // due to suppressCallbacks alone.
        Game.idle();
        manager.suppressCallbacks();
        manager.requestAudioFocus();
        Game.idle();
        manager.abandonAudioFocus();
        Game.idle();
        assertEquals(Arrays.asList(), NativeShadows.calls);
    }
}
