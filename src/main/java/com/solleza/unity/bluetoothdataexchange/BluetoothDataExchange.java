/*
 * Exposes Bluetooth RFCOMM servers and clients to callers through integer handles and integer
 * status codes, using the one shared instance returned by getSingleton. Each started Server or
 * Client is appended to its own list, and its handle is its index there. Nothing here removes an
 * entry, so a handle stays valid after a stop and is never reused. Each operation looks the handle
 * up and delegates to Server or Client, and most turn a bad handle or bad UUID text into -1.
 * Clients connected to a server are addressed by a second index, learned by polling
 * getNewConnectionsId.
 */
package com.solleza.unity.bluetoothdataexchange;

import android.bluetooth.BluetoothAdapter;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BluetoothDataExchange {
    private static final String TAG = "BTDE";

    private static BluetoothDataExchange singleton = null;
    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized BluetoothDataExchange getSingleton() {
        if(singleton == null) {
            singleton = new BluetoothDataExchange();
            Log.d(TAG, "BTDE singleton created");
        }
        return singleton;
    }

    int sId = 0;

    /**
     * A handle is the index into these lists; entries are only ever appended, so earlier handles
     * keep their positions.
     */
    private List<Server> mTableServer = new ArrayList<Server>();
    private List<Client> mTableClient = new ArrayList<Client>();

    private BluetoothDataExchange() {
    }

    //----- Radio units management
    public class RadioInfos {
        public final byte []mName;
        public final byte []mAddress;
        public RadioInfos(byte []name, byte []address) {
            mName = name;
            mAddress = address;
        }
    }

    /**
     * Only radio 0, the default adapter, is known; other values and a device without an adapter
     * give null. Name and address strings are turned into bytes with the platform default charset.
     */
    public RadioInfos getRadioInfos(int radio) {
        if(radio != 0) {
            Log.e(TAG, "unknown radio: "+radio);
            return null;
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if(adapter == null) {
            Log.e(TAG, "no BT adapter available");
            return null;
        }
        return new RadioInfos(adapter.getName().getBytes(), adapter.getAddress().getBytes());
    }

    //----- Server management
    public int startServer(String name, String uuid, int backlog) {
        // UUID.fromString inside Server.startServer throws IllegalArgumentException on malformed
        // UUID text, caught below as -1.
        try {
            Server server = new Server();
            // A server that failed to start is not stored, so it uses up no handle.
            if(server.startServer(name, uuid, backlog) != 0) {
                return -1;
            }
            mTableServer.add(server);
            // The server was just appended and Server does not override equals, so indexOf yields
            // its position, which is size - 1.
            server.setId(mTableServer.indexOf(server));
            Log.d(TAG, "server started: " + server);
            return server.getId();
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }

    public int stopServer(int serverId) {
        try {
            Server server = mTableServer.get(serverId);
            server.stopServer();
            Log.d(TAG, "server stopped: " + server);
            return 0;
        } catch (IndexOutOfBoundsException e) {
            return -1;
        }
    }

    public int stopListeningNewConnections(int serverId) {
        try {
            Server server = mTableServer.get(serverId);
            server.stopListen();
            Log.d(TAG, "server stop listening: " + server);
            return 0;
        } catch (IndexOutOfBoundsException e) {
            return -1;
        }
    }

    /**
     * Writes the first and last new client ids into idRange and returns how many ints were
     * written. For example, with 2 clients already reported and 5 now connected, idRange becomes
     * {2, 4} and the result is 2; with nothing new the result is 0 and idRange is untouched.
     */
    public int getNewConnectionsId(int serverId, int[] idRange) {
        try {
            Server server = mTableServer.get(serverId);
            Server.ConnectRange range = new Server.ConnectRange();
            if (server.getNewConnectionsId(range) != 0) {
                return 0;
            }
            idRange[0] = range.min;
            idRange[1] = range.max;
            return 2;
        } catch (IndexOutOfBoundsException e) {
            return -1;
        }
    }

    /**
     * The client's socket is closed, but its slot stays in the server's list, so other client ids
     * do not shift.
     */
    public int closeServerConnection(int serverId, int clientId) {
        try {
            Server server = mTableServer.get(serverId);
            return server.disconnectClient(clientId);
        } catch (IndexOutOfBoundsException e) {
            return -1;
        }
    }

    //----- Client Management
    public int startClient(int maxCxnCycles, String remoteAddr, String remoteName, String uuid, int channel) {
        // Same handle scheme as startServer; an unknown paired device or a failed connect gives -1
        // and stores nothing.
        try {
            Client client = new Client();
            if(client.startClient(maxCxnCycles, remoteAddr, remoteName, uuid, channel) != 0) {
                return -1;
            }
            mTableClient.add(client);
            client.setId(mTableClient.indexOf(client));
            Log.d(TAG, "client started: " + client);
            return client.getId();
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }

    public int stopClient(int clientId) {
        try {
            Client client = mTableClient.get(clientId);
            client.stopClient();
            Log.d(TAG, "client stopped: "+client);
            return 0;
        } catch (IndexOutOfBoundsException e) {
            return -1;
        }
    }

    //----- Send/Recv methods
    public int sendFromServer(int serverId, int clientId, byte []data, int size) {
        try {
            // Any failure of the write is reported as -1; on the server side an IOException also
            // closes that client's socket.
            Server server = mTableServer.get(serverId);
            return server.write(clientId, data, size);
        } catch (IndexOutOfBoundsException e) {
            return -1;
        }
    }

    /**
     * Blocks until exactly size bytes are in data; returns 0 on success, not a byte count.
     */
    public int recvFromServer(int serverId, int clientId, byte []data, int size) {
        try {
            Server server = mTableServer.get(serverId);
            return server.read(clientId, data, size);
        } catch (IndexOutOfBoundsException e) {
            return -1;
        }
    }

    public int sendFromClient(int clientId, byte []data, int size) {
        try {
            Client client = mTableClient.get(clientId);
            return client.write(data, size);
        } catch (IndexOutOfBoundsException e) {
            return -1;
        }
    }

    public int recvFromClient(int clientId, byte []data, int size) {
        try {
            Client client = mTableClient.get(clientId);
            return client.read(data, size);
        } catch (IndexOutOfBoundsException e) {
            return -1;
        }
    }
}
