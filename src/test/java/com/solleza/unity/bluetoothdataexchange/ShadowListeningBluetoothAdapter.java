package com.solleza.unity.bluetoothdataexchange;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.IOException;
import java.util.UUID;

/**
 * Keeps the server socket that the plug-in listens on last, so that peers can connect to it.
 */
@Implements(BluetoothAdapter.class)
public class ShadowListeningBluetoothAdapter extends ShadowBluetoothAdapter {
    public static BluetoothServerSocket sServerSocket;

    @Implementation
    @Override
    protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
        sServerSocket = super.listenUsingRfcommWithServiceRecord(name, uuid);
        return sServerSocket;
    }
}
