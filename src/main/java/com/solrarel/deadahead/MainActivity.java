/*
 * Game activity built on LoaderActivity: it plants a Timber debug tree once per process, keeps the
 * window in immersive full-screen, and logs each lifecycle step around the superclass call.
 * onCreate finishes at once when a launcher start lands in a task that already has a root
 * activity. onActivityResult offers each result to GamesManager and then still passes it to the
 * loader. hideNavigation runs at creation and again on each window-focus gain.
 */
package com.solrarel.deadahead;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.ideaworks3d.marmalade.LoaderActivity;
import com.solrarel.games.GamesManager;

import timber.log.Timber;

public class MainActivity extends LoaderActivity {
    private static final String TAG = "MainActivity";
    /**
     * Static so the tree is planted once per process even when the activity is recreated; planting
     * again would add a second tree and duplicate every log line.
     */
    private static boolean didInitTimber = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (!didInitTimber) {
            didInitTimber = true;

            Timber.plant(new Timber.DebugTree());
        }

        // Timber.tag applies only to the next log call, which is why each method sets it again.
        Timber.tag(TAG);
        Timber.d("onCreate begin savedInstanceState=%s this=%s", savedInstanceState, this);
        // Runs before super.onCreate, so the system-UI flags are already on the decor view when
        // the loader starts.
        hideNavigation();
        super.onCreate(savedInstanceState);

        if ( ! isTaskRoot() ) {
            // The task already exists; a launcher start must not open a second instance.
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();

            // Only a MAIN intent with the LAUNCHER category is rejected; other intents reaching a
            // non-root instance continue normally.
            if ( intent.hasCategory( Intent.CATEGORY_LAUNCHER ) && intentAction != null && intentAction.equals( Intent.ACTION_MAIN ) ) {
                Timber.w("Main Activity is not the root.  Finishing Main Activity instead of launching.");
                finish();
                // Returning skips the closing log line; super.onCreate has already run.
                return;
            }
        }

        Timber.d("onCreate end");
    }

    @Override
    protected void onStart() {
        Timber.tag(TAG);
        Timber.d("onStart begin");
        super.onStart();
        Timber.d("onStart end");
    }

    @Override
    protected void onRestart() {
        Timber.tag(TAG);
        Timber.d("onRestart begin");
        super.onRestart();
        Timber.d("onRestart end");
    }

    @Override
    protected void onResume() {
        Timber.tag(TAG);
        Timber.d("onResume begin");
        super.onResume();
        Timber.d("onResume end");
    }

    @Override
    protected void onPause() {
        Timber.tag(TAG);
        Timber.d("onPause begin");
        super.onPause();
        Timber.d("onPause end");
    }

    @Override
    protected void onStop() {
        Timber.tag(TAG);
        Timber.d("onStop begin");
        super.onStop();
        Timber.d("onStop end");
    }

    @Override
    protected void onDestroy() {
        Timber.tag(TAG);
        Timber.d("onDestroy begin, this=%s", this);
        super.onDestroy();
        Timber.d("onDestroy end");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.tag(TAG);
        Timber.d("onActivityResult begin requestCode=%d resultCode=%d data=%s", requestCode, resultCode, data);
        // GamesManager reports whether it consumed the result, but super is called either way.
        if ( GamesManager.onActivityResult(requestCode, resultCode, data) ) {
            Timber.d("onActivityResult handled by s3eGoogleGames");
        }
        super.onActivityResult(requestCode, resultCode, data);
        Timber.d("onActivityResult end");
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        Timber.tag(TAG);
        Timber.d("onSaveInstanceState begin");
        super.onSaveInstanceState(savedInstanceState);
        Timber.d("onSaveInstanceState end");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Timber.tag(TAG);
        Timber.d("onConfigurationChanged begin, newConfig=%s", newConfig);
        super.onConfigurationChanged(newConfig);
        Timber.d("onConfigurationChanged end");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent currentEvent) {
        return super.dispatchKeyEvent( currentEvent );
    }

    @Override
    public void onWindowFocusChanged( boolean hasFocus ) {
        super.onWindowFocusChanged( hasFocus );

        // Only focus gains reapply the flags; losing focus leaves them unchanged.
        if ( hasFocus ) {
            hideNavigation();
        }
    }

    @SuppressLint("NewApi")
    private void hideNavigation() {
        // Starts from the current flags and ORs in the full-screen set, so flags already on the
        // decor view are kept.
        View decorView = getWindow().getDecorView();

        // Hide the status bar.
        int uiOptions = decorView.getSystemUiVisibility();
        uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;

        // Hide the navigation bar.
        uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        // Set the content to appear under the system bars, so that the content doesn't resize when the system bars hide and show.
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        // Below KitKat there is no sticky mode, so revealed bars stay visible until the next
        // window-focus gain calls hideNavigation again.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
            // Sticky mode only supported in Android 19 and Kitkat and later.
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        decorView.setSystemUiVisibility(uiOptions);
    }
}
