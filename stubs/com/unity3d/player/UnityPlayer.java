/*
 * Stand-in for the Unity engine's UnityPlayer, which Unity brings itself. UnitySendMessage writes
 * the call to the log under TAG instead of reaching a Unity script. It is left out of the
 * plug-in's jar.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnityPlayer";

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(TAG, gameObject + "." + methodName + "(" + message + ")");
    }
}
