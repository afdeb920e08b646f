/*
 * Keeps Android audio focus for the app through a retained headless fragment and relays gains and
 * losses to the native methods a and b. The constructor records itself as the static instance
 * under a shared lock. attachFragment must run first, because requestAudioFocus and
 * abandonAudioFocus do nothing while no fragment is linked. Both post to the main thread and flip
 * the fragment's focusRequested flag; the AudioManager call happens at once if the fragment is
 * resumed, otherwise in onResume. onPause gives focus back, and the suppressed flag silences every
 * call into the listener.
 */
package com.solrarel.audio;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class AudioFocusManager {
    /**
     * Guards the static instance and its focusFragment link, which the constructor and the
     * fragment's lifecycle callbacks share.
     */
    private static final Object lock = new Object();
    /**
     * The most recently constructed manager; fragment callbacks reach the listener through it, so
     * a later construction redirects them.
     */
    private static AudioFocusManager instance = null;
    private static int instanceCount = 0;

    /**
     * Set by attachFragment to the adapter that forwards pause to a and resume to b.
     */
    private FocusListener listener = null;
    private FocusFragment focusFragment = null;      // Headless fragment that handles audio focus callbacks.
    private Handler handler = null;

    public AudioFocusManager() {
        synchronized(lock) {
            instance = this;
            instanceCount++;

            handler = new Handler(Looper.getMainLooper());    // Run audio focus manipulations on the main thread, just in case.
        }
    }

    /**
     * Method to attach listeners etc to the activity.
     */
    public void attachFragment(final Activity activity) {
        // Assigned here so that requests posted before the fragment's onCreate still find it;
        // onCreate then stores the same object through instance.focusFragment.
        focusFragment = new FocusFragment();
        listener = new ActivityFocusListener();
        // The fragment is added without a tag, so it is reached only through focusFragment.
        activity.getFragmentManager().beginTransaction().add(focusFragment, null).commit();
    }

    /**
     * Makes Android audio API calls to get focus for the app
     */
    public void requestAudioFocus() {
        // Posting to the main thread orders the flag change with the fragment's lifecycle
        // callbacks, which run there too.
        handler.post(new Runnable() {
            public final void run() {
                if (focusFragment != null) {
                    FocusFragment fragment = focusFragment;
                    // A repeated request while focus is already wanted is ignored, so the
                    // AudioManager is not asked twice.
                    if (!fragment.focusRequested) {
                        fragment.focusRequested = true;

                        // While paused only the flag is recorded; onResume sees focusRequested and
                        // makes the request then.
                        if (fragment.resumed) {
                            fragment.requestFocus();
                        }
                    }
                }
            }
        });
    }

    /**
     * Makes Android audio API calls to abandon focus for the app
     */
    public void abandonAudioFocus() {
        handler.post(new Runnable() {
            public final void run() {
                if (focusFragment != null) {
                    FocusFragment fragment = focusFragment;
                    // Abandoning when nothing was requested does nothing.
                    if (fragment.focusRequested) {
                        fragment.focusRequested = false;

                        if (fragment.resumed) {
                            // pause is reported only if the system grants the abandon and
                            // callbacks are not suppressed.
                            if (fragment.audioManager.abandonAudioFocus(fragment) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                                if (!fragment.suppressed) {
                                    instance.listener.pause();
                                }
                            }

                            // Drops any retry still queued by requestFocus, so a refused request
                            // is not retried after being abandoned.
                            fragment.handler.removeCallbacksAndMessages(null);
                        }
                    }
                }
            }
        });
    }

    /**
     * Suppresses any callbacks for focus status changes.
     */
    public void suppressCallbacks() {
        // Not posted to the handler, so it takes effect immediately for the next callback that
        // checks it.
        if (focusFragment != null) {
            focusFragment.suppressed = true;
        }
    }

    /** Native callback for lost audio focus. */
    private native void a();

    /** Native callback for gained audio focus. */
    private native void b();


    /** Retained headless fragment that requests and abandons audio focus. */
    public static final class FocusFragment extends Fragment implements AudioManager.OnAudioFocusChangeListener {
        AudioManager audioManager = null;
        Handler handler = null;
        /**
         * Whether the app wants focus; saved in onSaveInstanceState and restored in onCreate.
         */
        boolean focusRequested = false;
        /**
         * True between onResume and onPause; focus is requested only while this holds.
         */
        boolean resumed = false;
        boolean suppressed = false; // True to prevent callbacks into native code
        /**
         * Posted by requestFocus after a refusal; it calls requestFocus again, so retries repeat
         * every 1000 ms until granted or until the handler is cleared.
         */
        private Runnable retryRunnable = new Runnable() {
            public final void run() {
                requestFocus();
            }
        };

        public FocusFragment() {
        }

        /**
         * Both attach overloads run the same check, whichever one the platform invokes.
         */
        @Override
        public final void onAttach(Context context) {
            super.onAttach(context);

            releaseIfOrphaned();
        }

        @Override
        public final void onAttach(Activity activity) {
            super.onAttach(activity);

            releaseIfOrphaned();
        }

        /**
         * With no manager instance there is nobody to report to, so the fragment removes itself
         * from its activity.
         */
        private void releaseIfOrphaned() {
            synchronized(lock) {
                // If the activity is no longer accessible, instance will be null and the presence of the fragment is no longer required.
                if (instance == null) {
                    getActivity().getFragmentManager().beginTransaction().remove(this).commit();
                }
            }
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Retained across configuration changes, so the flags and handler survive activity
            // recreation.
            setRetainInstance(true);

            synchronized(lock) {
                if (instance != null) {
                    instance.focusFragment = this;
                    // savedInstanceState is non-null only when the fragment is rebuilt from saved
                    // state; restoring the flag lets onResume ask for focus again.
                    if (savedInstanceState != null) {
                        focusRequested = savedInstanceState.getBoolean("mRequestingAudioFocus", false);
                    }
                }

                // Handler() binds to the current thread's looper, the main thread during onCreate,
                // so retries run there.
                handler = new Handler();
                audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
            }
        }

        @Override
        public final void onSaveInstanceState(Bundle savedInstanceState) {
            super.onSaveInstanceState(savedInstanceState);
            savedInstanceState.putBoolean("mRequestingAudioFocus", focusRequested);
        }

        @Override
        public final void onDestroy() {
            synchronized(lock) {
                if (instance != null) {
                    // Unlinking makes later requestAudioFocus and abandonAudioFocus posts no-ops.
                    instance.focusFragment = null;
                }
            }

            super.onDestroy();
        }

        @Override
        public final void onResume() {
            super.onResume();

            resumed = true;
            if (focusRequested) {
                requestFocus();
            }
        }

        /**
         * A granted request reports resume and clears queued retries; a refused one schedules
         * retryRunnable after 1000 ms.
         */
        final void requestFocus() {
            final boolean success = (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
            if (success) {
                if (!suppressed) {
                    instance.listener.resume();
                }
                handler.removeCallbacksAndMessages(null);
            } else {
                // Request failed.  Retry after a short period.
                handler.postDelayed(retryRunnable, 1000);
            }
        }

        /**
         * Focus is abandoned but focusRequested stays set, so the next onResume requests it again.
         */
        @Override
        public final void onPause() {
            resumed = false;
            if (focusRequested) {
                if (audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    if (!suppressed) {
                        instance.listener.pause();
                    }
                }

                handler.removeCallbacksAndMessages(null);
            }

            super.onPause();
        }

        /**
         * Gain codes are positive and loss codes negative: AUDIOFOCUS_GAIN is 1, AUDIOFOCUS_LOSS
         * is -1 and AUDIOFOCUS_LOSS_TRANSIENT is -2, so transient losses also pause.
         */
        @Override
        public final void onAudioFocusChange(int focusChange) {
            if (!suppressed) {
                if (focusChange > 0) {
                    instance.listener.resume();
                } else {
                    instance.listener.pause();
                }
            }
        }
    }


    private interface FocusListener {
        void pause();
        void resume();
    }

    /**
     * Adapter that turns listener calls into calls of the enclosing manager's native methods a and
     * b.
     */
    private final class ActivityFocusListener implements FocusListener {
        public final void pause() {
            a();
        }
        public final void resume() {
            b();
        }
    }
}
