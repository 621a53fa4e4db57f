/*
 * Runs one RFCOMM listening service and keeps the sockets of clients that connect to it.
 * startServer opens the listening socket and starts an AcceptThread that appends each accepted
 * socket to mTableConnected. A socket's index there is the client id used by write, read and
 * disconnectClient. getNewConnectionsId reports which indices appeared since its last call. The
 * accept thread and those methods synchronize on the list, and read and write release the lock
 * before blocking on a stream.
 */
package com.solleza.unity.bluetoothdataexchange;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Server {
    private static final String TAG = "BTDE_Server";

    private int mId;

    private final BluetoothAdapter mAdapter;
    private String mServiceName;
    private UUID mServiceUUID;
    private AcceptThread mAcceptThread;
    private int mBacklog;
    /**
     * Closed sockets are not removed, so the ids of later clients stay stable. The list is emptied
     * only by startServer and stopServer.
     */
    private List<BluetoothSocket> mTableConnected = new ArrayList<BluetoothSocket>();
    /**
     * Number of sockets already reported by getNewConnectionsId; indices below it are not reported
     * again.
     */
    private int mConnectedLastCount = 0;

    public Server() {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    };

    // Start server
    public int startServer(String name, String uuid, int backlog) {
        if(mAdapter == null) {
            Log.e(TAG, "cannot start server without BT adapter");
            return -1;
        }

        // A non-null thread means the server is listening; after stopListen it is null again and
        // the server can be restarted.
        if(mAcceptThread != null) {
            Log.e(TAG, "server already started");
            return -1;
        }

        // start server
        mServiceName = name;
        mServiceUUID = UUID.fromString(uuid);
        mBacklog = backlog;

        mAcceptThread = new AcceptThread(this);
        // A null server socket means listening failed; the thread is never started.
        if(mAcceptThread.mServerSocket == null) {
            mAcceptThread = null;
            return -1;
        }
        mAcceptThread.start();

        mTableConnected.clear();

        return 0;
    }

    public int stopServer() {
        // Accepting stops first, then every stored socket is closed under the lock. Close errors
        // are ignored so that one failing socket does not keep the rest open.
        stopListen();
        synchronized(mTableConnected) {
            for(BluetoothSocket bs: mTableConnected) {
                try {
                    bs.close();
                } catch (IOException e) {
                }
            }
            mTableConnected.clear();
        }
        return 0;
    }

    public void stopListen() {
        if (mAcceptThread != null) {
            // Closing the server socket makes the blocked accept() throw, which ends the thread's
            // loop.
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
    }

    /**
     * Inner class, so it reads the enclosing server's adapter, service name, UUID and connection
     * list.
     */
    private class AcceptThread extends Thread {
        private final BluetoothServerSocket mServerSocket;
        private final Server mServer;

        /**
         * If listening fails, mServerSocket stays null and startServer drops this thread.
         */
        public AcceptThread(Server server) {
            mServer = server;
            BluetoothServerSocket tmp = null;

            try {
                tmp = mAdapter.listenUsingRfcommWithServiceRecord(mServiceName, mServiceUUID);
            } catch (IOException e) {
                Log.e(TAG, "AcceptThread listen() failed: ", e);
            }
            mServerSocket = tmp;
        }

        public void run() {
            Log.d(TAG, "BEGIN mAcceptThread for " + mServer);
            setName("AcceptThread");
            BluetoothSocket cxn = null;

            // The loop exits only when accept() throws, as it does after cancel closes the socket.
            while (mServerSocket != null) {
                try {
                    cxn = mServerSocket.accept();
                } catch (IOException e) {
                    break;
                }

                // Appending makes the new socket's client id equal to its index.
                if (cxn != null) {
                    synchronized (mTableConnected) {
                        mTableConnected.add(cxn);
                    }

                    Log.i(TAG, "new client connected on " + mServer);
                }
            }
            Log.d(TAG, "END mAcceptThread for " + mServer);

        }

        public void cancel() {
            Log.d(TAG, "cancel accept for " + mServer);
            try {
                mServerSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "socket close() failed for " + mServer + ": ", e);
            }
        }
    }

    //----- write/read on socket
    public int write(int clientId, byte []data, int size) {
        try {
            OutputStream out;
            // The lock covers only the lookup, so a slow write does not hold up the accept thread
            // or other clients.
            synchronized(mTableConnected) {
                BluetoothSocket socket = mTableConnected.get(clientId);
                out = socket.getOutputStream();
            }
            out.write(data, 0, size);
            return 0;
        } catch(IndexOutOfBoundsException e) {
            Log.e(TAG, "wrong client id for" + this + ": ", e);
            return -1;
        } catch (IOException e) {
            // After an IOException the socket is closed; its slot stays, so later calls with this
            // id fail again.
            Log.e(TAG, this + ": removing socket: ", e);
            disconnectClient(clientId);
            return -1;
        }
    }

    public int read(int clientId, byte []data, int size) {
        try {
            InputStream in;
            int nRecv = 0;
            synchronized(mTableConnected) {
                BluetoothSocket socket = mTableConnected.get(clientId);
                in = socket.getInputStream();
            }
            // Reads until exactly size bytes are in data; a return of -1 from the stream is turned
            // into an IOException.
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
        } catch(IndexOutOfBoundsException e) {
            Log.e(TAG, "wrong client id for" + this + ": ", e);
            return -1;
        } catch (IOException e) {
            Log.e(TAG, this + ": removing socket: ", e);
            disconnectClient(clientId);
            return -1;
        }
    }

    public static class ConnectRange {
        public int min;
        public int max;
    }

    /**
     * Returns the still-unreported index range and marks it reported. With mConnectedLastCount 2
     * and 5 sockets stored, the range is min 2, max 4, and the count becomes 5. A second call with
     * no new sockets returns -1.
     */
    public int getNewConnectionsId(ConnectRange cxRange) {
        synchronized(mTableConnected) {
            int size = mTableConnected.size();
            if(size > mConnectedLastCount) {
                cxRange.min = mConnectedLastCount;
                cxRange.max = size - 1;

                mConnectedLastCount = size;
                return 0;
            }
        };
        return -1;
    }

    public int disconnectClient(int clientId) {
        synchronized(mTableConnected) {
            // An unknown clientId makes get throw before the try, so that exception reaches the
            // caller; BluetoothDataExchange turns it into -1.
            BluetoothSocket socket = mTableConnected.get(clientId);
            try {
                socket.close();
                return 0;
            } catch(IndexOutOfBoundsException e) {
                Log.e(TAG, "wrong client id for" + this + ": ", e);
                return -1;
            } catch (IOException e) {
                Log.e(TAG, "connected socket close() failed for " + this + ": ", e);
                return -1;
            }
        }
    }

    // ID
    public int getId() {
        return mId;
    }
    public void setId(int id) {
        // Set by BluetoothDataExchange to the server's index in its table.
        mId = id;
    }

    @Override
    public String toString() {
        return "BTDE Server #"+mId;
    }
}
