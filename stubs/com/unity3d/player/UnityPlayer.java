/*
 * Stand-in for Unity's player (an engine, not rebuilt here): only the static currentActivity that
 * plug-ins read. The game activity stand-in, UnityPlayerActivity, sets it.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
