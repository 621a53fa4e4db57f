/*
 * Stand-in for the Unity engine's player activity, which Unity brings itself: it only lets the
 * plug-in's activity compile and start here. It is left out of the plug-in's jar.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerNativeActivity extends Activity {
}
