/*
 * Stand-in for Unity's game activity (an engine, not rebuilt here): a plain activity with an empty
 * frame as its content that makes itself UnityPlayer.currentActivity. No game logic.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
        UnityPlayer.currentActivity = this;
    }
}
