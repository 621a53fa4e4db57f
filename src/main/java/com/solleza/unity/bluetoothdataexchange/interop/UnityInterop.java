package com.solleza.unity.bluetoothdataexchange.interop;

import android.bluetooth.BluetoothDevice;

import com.unity3d.player.UnityPlayer;

/**
 * Hands Java events on to Unity scripts through UnityPlayer.
 */
public final class UnityInterop {
    /**
     * The Unity GameObject whose script holds the handlers of the plug-in's events.
     */
    public static final String GAME_OBJECT = "BluetoothDataExchange";

    public static void UnitySendMessage(String handler, String message) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, handler, message);
    }

    /**
     * Unity handlers only receive strings: these convert Java objects for them.
     */
    public static final class JavaToStringConverter {
        public static String BluetoothDevice(BluetoothDevice device) {
            return device.getName() + " [" + device.getAddress() + "]";
        }
    }
}
