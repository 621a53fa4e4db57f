/*
 * Sends Java-side Bluetooth events to Unity. Each method calls UnityInterop.UnitySendMessage with
 * a fixed handler name and a string payload.
 */
package com.solleza.unity.bluetoothdataexchange.interop;

import android.bluetooth.BluetoothDevice;

/**
 * Java to Unity events
 */
public final class UnityEvents {

    public static void connectedToServer(BluetoothDevice client) {
        // The device goes through UnityInterop.JavaToStringConverter.BluetoothDevice before it is
        // sent.
        UnityInterop.UnitySendMessage("JavaConnectedToServerHandler", UnityInterop.JavaToStringConverter.BluetoothDevice(client));
    }

    public static void readCommand(String command) {
        UnityInterop.UnitySendMessage("JavaCommandReadHandler", command);
    }

    public static void clientConnected(String deviceName) {
        UnityInterop.UnitySendMessage("JavaClientConnectedHandler", deviceName);
    }
}
