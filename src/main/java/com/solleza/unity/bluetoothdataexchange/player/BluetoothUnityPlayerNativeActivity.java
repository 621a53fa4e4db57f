/*
 * Subclasses UnityPlayerNativeActivity, and its onCreate only calls the superclass, so it adds no
 * behaviour of its own.
 */
package com.solleza.unity.bluetoothdataexchange.player;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerNativeActivity;

public class BluetoothUnityPlayerNativeActivity extends UnityPlayerNativeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
