// Stand-in for the Marmalade engine's loader activity. The engine itself (its native game code and
// renderer) is not rebuilt: this activity only records itself as the current one for LoaderAPI.
package com.ideaworks3d.marmalade;

import android.app.Activity;
import android.os.Bundle;

public class LoaderActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoaderAPI.activity = this;
    }
}
