/*
 * Opens one outgoing RFCOMM socket to an already paired device and moves raw bytes over it.
 * startClient must succeed before write, read or stopClient are useful, since they all work on the
 * socket it opens. Results are 0 for success and -1 for failure, and read blocks until the whole
 * requested count has arrived.
 */
package com.solleza.unity.bluetoothdataexchange;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

public class Client {
    private static final String TAG = "BTDE_Client";

    private int mId;

    private final BluetoothAdapter mAdapter;
    private int mChannel;
    private String mName;
    private String mAddress;
    private UUID mUuid;
    private BluetoothSocket mSocket;

    public Client() {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    };

    public int startClient(int maxCxnCycles, String address, String name, String uuid, int channel) {
        BluetoothDevice remote = null;
        mSocket = null;
        mName = name;
        mAddress = address;
        // Malformed UUID text throws IllegalArgumentException out of this method, before any
        // device lookup.
        mUuid = UUID.fromString(uuid);
        mChannel = channel;

        // find device by address or by name among paired devices
        Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) {
            // Only bonded devices are searched, and the first one matching either the address or
            // the name wins. An unpaired device therefore always ends in -1.
            if(mAddress.compareTo(device.getAddress()) == 0 || mName.equals(device.getName())) {
                remote = device;
                Log.d(TAG, "found remote device: ["+device.getAddress()+","+device.getName()+"]");
                break;
            }
        }

        if(remote == null) {
            Log.e(TAG, "unable to find remote device: ["+address+","+name+"]");
            return -1;
        }

        // cancel discovery
        mAdapter.cancelDiscovery();

        // connect
        try {
            mSocket = remote.createRfcommSocketToServiceRecord(mUuid);
            // connect blocks until the remote service accepts or the attempt fails with
            // IOException.
            mSocket.connect();
            Log.d(TAG, "connected to remote service: "+mUuid);
            return 0;
        } catch (IOException e) {
            Log.e(TAG, "failed to connect(): ", e);
            // The half-opened socket is closed so a failed attempt does not keep it open; mSocket
            // still refers to it afterwards.
            try {
                if(mSocket != null) {
                    mSocket.close();
                }
            } catch (IOException e2) {
                Log.e(TAG, "unable to close() socket during connection failure: ", e2);
            }
            return -1;
        }
    }

    public int stopClient() {
        // mSocket is null only when startClient has not yet reached socket creation, for example
        // when the device was not found.
        if(mSocket == null) {
            Log.e(TAG, "client not connected yet");
            return -1;
        }

        try {
            mSocket.close();
            return 0;
        } catch (IOException e) {
            Log.e(TAG, "close() of connect socket failed", e);
            return -1;
        }
    }

    public int write(byte []data, int size) {
        try {
            OutputStream out = mSocket.getOutputStream();
            out.write(data, 0, size);
            return 0;
        } catch (IOException e) {
            Log.e(TAG, "Exception during write", e);
            return -1;
        }
    }

    public int read(byte []data, int size) {
        try {
            InputStream in = mSocket.getInputStream();
            int nRecv = 0;
            // Loops until size bytes have arrived; for size 10, reads of 4 then 6 bytes finish
            // with nRecv 10. A return of -1 means the stream ended early and is reported as a
            // failure.
            while(nRecv < size) {
                int ret = in.read(data, nRecv, size - nRecv);
                if(ret < 0) {
                    throw new IOException("end of stream");
                }
                if(ret > 0) {
                    nRecv += ret;
                }
            }
            return 0;
        } catch (IOException e) {
            Log.e(TAG, "Exception during read", e);
            return -1;
        }
    }

    // ID
    public int getId() {
        return mId;
    }
    /**
     * Set by BluetoothDataExchange to the client's index in its table.
     */
    public void setId(int id) {
        mId = id;
    }

    @Override
    public String toString() {
        return "BTDE Client #"+mId;
    }
}
