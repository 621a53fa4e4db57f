/*
 * Checks the plug-in's Unity-facing calls against Robolectric's Bluetooth shadows: return codes of
 * -1 on failure and 0 on success, the server and client ids it hands out, and the bytes that pass
 * between it and simulated peers. Servers listen through ShadowListeningBluetoothAdapter, whose
 * static sServerSocket is where connectPeer attaches each peer, while clients reach devices that
 * pair() registers as bonded. Every test drives the same singleton, so only connection indices
 * inside a freshly started server are expected to begin at zero. Events and logging are checked by
 * reading back the lines written under a log tag.
 */
package com.solleza.unity.bluetoothdataexchange;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.solleza.unity.bluetoothdataexchange.interop.LogHelper;
import com.solleza.unity.bluetoothdataexchange.interop.UnityEvents;
import com.solleza.unity.bluetoothdataexchange.player.BluetoothUnityPlayerNativeActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Both shadows make listening and RFCOMM socket creation throw IOException while the radio is off,
 * which is what lets the disable() steps below reach the failure paths.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowListeningBluetoothAdapter.class, ShadowListeningBluetoothAdapter.ShadowDevice.class})
public class BluetoothDataExchangeTest {
    // Must be a well-formed UUID string, since clientSocket parses it with UUID.fromString;
    // "not-a-uuid" is used instead wherever parsing has to fail.
    private static final String UUID_TEXT = "00001101-0000-1000-8000-00805f9b34fb";
    // Taken as an id the singleton has not handed out, so every per-id call made with it is
    // expected to return -1.
    private static final int UNKNOWN_ID = 1000;

    // Shared by all tests, so servers and clients from earlier tests may still be registered; ids
    // are only checked with >= 0 or reused as returned.
    private final BluetoothDataExchange mBtde = BluetoothDataExchange.getSingleton();

    @Test
    public void playerActivityIsTheManifestLauncherAndStarts() throws Exception {
        // Read relative to the working directory, so the test has to run from the module root.
        Element manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getDocumentElement();
        NodeList categories = manifest.getElementsByTagName("category");
        String launcher = null;
        for (int i = 0; i < categories.getLength(); i++) {
            Element category = (Element) categories.item(i);
            if ("android.intent.category.LAUNCHER".equals(category.getAttribute("android:name"))) {
                // The category's parent is the intent-filter and its grandparent the activity,
                // whose android:name names the launcher.
                launcher = ((Element) category.getParentNode().getParentNode()).getAttribute("android:name");
            }
        }
        // Concatenating package and name means the manifest must give the activity relative to the
        // package, starting with a dot.
        assertEquals(BluetoothUnityPlayerNativeActivity.class.getName(), manifest.getAttribute("package") + launcher);

        // setup() drives the activity through create, start and resume; isFinishing stays false
        // only if none of these called finish().
        Activity activity = Robolectric.buildActivity(BluetoothUnityPlayerNativeActivity.class).setup().get();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void radioInfosGiveNameAndAddressOfRadioZeroOnly() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.setName("radio");
        shadowOf(adapter).setAddress("AA:BB:CC:DD:EE:FF");

        // Radio 0 is the default adapter, and its name and address come back as the raw bytes of
        // those strings.
        BluetoothDataExchange.RadioInfos infos = mBtde.getRadioInfos(0);
        assertArrayEquals("radio".getBytes(), infos.mName);
        assertArrayEquals("AA:BB:CC:DD:EE:FF".getBytes(), infos.mAddress);
        assertNull(mBtde.getRadioInfos(1));
    }

    @Test
    public void serverReportsOnlyConnectionsNewSinceTheLastCall() throws Exception {
        // A malformed UUID makes startServer return -1 even before the radio is turned off.
        assertEquals(-1, mBtde.startServer("game", "not-a-uuid", 1));
        BluetoothAdapter.getDefaultAdapter().disable();
        // A Server made directly fails to listen with the radio off, yet stopServer on it returns
        // 0, so stopping a server that never listened is no error.
        Server server = new Server();
        assertEquals(-1, server.startServer("game", UUID_TEXT, 1));
        assertEquals(0, server.stopServer());
        assertEquals(-1, mBtde.startServer("game", UUID_TEXT, 1));
        BluetoothAdapter.getDefaultAdapter().enable();
        int serverId = mBtde.startServer("game", UUID_TEXT, 1);
        assertTrue(serverId >= 0);
        int[] range = new int[2];
        // 0 means no connection is new yet; connectPeer waits for 2, the code that comes with a
        // filled range.
        assertEquals(0, mBtde.getNewConnectionsId(serverId, range));

        connectPeer(serverId, range);
        // The range holds the first and last index of the new connections, both inclusive: the
        // first peer gives {0, 0}, a call with nothing new returns 0, and the next peer gives {1,
        // 1}, not {0, 1}.
        assertArrayEquals(new int[] {0, 0}, range);
        assertEquals(0, mBtde.getNewConnectionsId(serverId, range));
        connectPeer(serverId, range);
        assertArrayEquals(new int[] {1, 1}, range);
    }

    @Test
    public void serverReadsExactlySizeBytesAndWrites() throws Exception {
        int serverId = mBtde.startServer("game", UUID_TEXT, 1);
        BluetoothSocket peer = connectPeer(serverId, new int[2]);
        // Eleven bytes are queued, but a recv of size 5 must take exactly "hello" and leave "
        // world" unread.
        shadowOf(peer).getInputStreamFeeder().write("hello world".getBytes());

        byte[] data = new byte[5];
        assertEquals(0, mBtde.recvFromServer(serverId, 0, data, 5));
        assertArrayEquals("hello".getBytes(), data);
        assertEquals(0, mBtde.sendFromServer(serverId, 0, "ok".getBytes(), 2));
        // readPeer drains the peer's output sink, which holds what the server wrote to that peer.
        assertArrayEquals("ok".getBytes(), readPeer(peer, 2));
    }

    @Test
    public void unknownIdsAndBrokenLinksFail() throws Exception {
        byte[] data = new byte[4];
        // Each per-id call is expected to reject an id it does not know with -1 instead of
        // throwing.
        assertEquals(-1, mBtde.getNewConnectionsId(UNKNOWN_ID, new int[2]));
        assertEquals(-1, mBtde.recvFromServer(UNKNOWN_ID, 0, data, 4));
        assertEquals(-1, mBtde.sendFromClient(UNKNOWN_ID, data, 4));

        int serverId = mBtde.startServer("game", UUID_TEXT, 1);
        BluetoothSocket peer = connectPeer(serverId, new int[2]);
        // Only connection 0 exists, so index 1 is out of range.
        assertEquals(-1, mBtde.sendFromServer(serverId, 1, data, 4));
        // One byte followed by end of stream: a recv of 4 cannot be filled and must fail instead
        // of returning a short read.
        shadowOf(peer).getInputStreamFeeder().write(1);
        shadowOf(peer).getInputStreamFeeder().close();
        assertEquals(-1, mBtde.recvFromServer(serverId, 0, data, 4));

        pair("peer");
        // pair("peer") bonds the device at 00:00:00:00:00:00, which the client finds by name
        // because the address is empty.
        int clientId = mBtde.startClient(1, "", "peer", UUID_TEXT, 1);
        shadowOf(clientSocket()).getInputStreamFeeder().close();
        assertEquals(-1, mBtde.recvFromClient(clientId, data, 4));
    }

    @Test
    public void closingOneConnectionKeepsTheIndicesOfTheOthers() throws Exception {
        int serverId = mBtde.startServer("game", UUID_TEXT, 1);
        BluetoothSocket first = connectPeer(serverId, new int[2]);
        BluetoothSocket second = connectPeer(serverId, new int[2]);

        // After connection 0 closes, index 1 still reaches the second peer, so closing a
        // connection does not shift the indices of the others.
        assertEquals(0, mBtde.closeServerConnection(serverId, 0));
        assertFalse(first.isConnected());
        assertEquals(0, mBtde.sendFromServer(serverId, 1, "two".getBytes(), 3));
        assertArrayEquals("two".getBytes(), readPeer(second, 3));
    }

    @Test
    public void stopListeningKeepsConnectedClients() throws Exception {
        int serverId = mBtde.startServer("game", UUID_TEXT, 1);
        BluetoothSocket peer = connectPeer(serverId, new int[2]);

        assertEquals(0, mBtde.stopListeningNewConnections(serverId));
        try {
            // accept() on the listening socket throws once listening stops, while the connection
            // that was already accepted keeps sending.
            ShadowListeningBluetoothAdapter.sServerSocket.accept();
            fail("still listening");
        } catch (IOException expected) {
        }
        assertEquals(0, mBtde.sendFromServer(serverId, 0, "up".getBytes(), 2));
        assertArrayEquals("up".getBytes(), readPeer(peer, 2));
    }

    @Test
    public void stopServerClosesItsConnectionsAndOtherServersKeepTheirIds() throws Exception {
        int firstId = mBtde.startServer("game", UUID_TEXT, 1);
        connectPeer(firstId, new int[2]);
        int secondId = mBtde.startServer("game", UUID_TEXT, 1);
        BluetoothSocket peer = connectPeer(secondId, new int[2]);

        // Stopping the first server makes its id fail, while the second id goes on working until
        // its own stop closes its peer.
        assertEquals(0, mBtde.stopServer(firstId));
        assertEquals(-1, mBtde.sendFromServer(firstId, 0, "x".getBytes(), 1));
        assertEquals(0, mBtde.sendFromServer(secondId, 0, "y".getBytes(), 1));
        assertArrayEquals("y".getBytes(), readPeer(peer, 1));
        assertEquals(0, mBtde.stopServer(secondId));
        assertFalse(peer.isConnected());
    }

    @Test
    public void clientConnectsToAPairedDeviceMatchingAddressOrName() throws Exception {
        // Pairs 00:00:00:00:00:00 with a null name and 00:00:00:00:00:01 as "peer", so that one
        // test can try matching by address and matching by name.
        pair(null, "peer");
        // Neither the address nor the name matches a bonded device, so no connection is attempted.
        assertEquals(-1, mBtde.startClient(1, "00:00:00:00:00:09", "nobody", UUID_TEXT, 1));
        assertEquals(-1, mBtde.startClient(1, "", "peer", "not-a-uuid", 1));
        BluetoothAdapter.getDefaultAdapter().disable();
        assertEquals(-1, mBtde.startClient(1, "", "peer", UUID_TEXT, 1));
        BluetoothAdapter.getDefaultAdapter().enable();

        // The address matches despite the wrong name; the next call has an empty address and
        // matches by name instead.
        assertTrue(mBtde.startClient(1, "00:00:00:00:00:00", "nobody", UUID_TEXT, 1) >= 0);
        assertTrue(mBtde.startClient(1, "", "peer", UUID_TEXT, 1) >= 0);
        // clientSocket returns the socket the plug-in opened, so this confirms that startClient
        // really connected.
        assertTrue(clientSocket().isConnected());
    }

    @Test
    public void clientReadsExactlySizeBytesAndWrites() throws Exception {
        pair("peer");
        int clientId = mBtde.startClient(1, "", "peer", UUID_TEXT, 1);
        BluetoothSocket link = clientSocket();
        // Six bytes are queued; a recv of 4 takes "abcd", and "hi" is then read back from the same
        // socket's sink.
        shadowOf(link).getInputStreamFeeder().write("abcdef".getBytes());

        byte[] data = new byte[4];
        assertEquals(0, mBtde.recvFromClient(clientId, data, 4));
        assertArrayEquals("abcd".getBytes(), data);
        assertEquals(0, mBtde.sendFromClient(clientId, "hi".getBytes(), 2));
        assertArrayEquals("hi".getBytes(), readPeer(link, 2));
    }

    @Test
    public void stopClientClosesItsLinkAndOtherClientsKeepTheirIds() throws Exception {
        pair("peer");
        int firstId = mBtde.startClient(1, "", "peer", UUID_TEXT, 1);
        int secondId = mBtde.startClient(1, "", "peer", UUID_TEXT, 1);

        // Stopping the first client returns 0 and leaves the second id valid both for sending and
        // for its own stop.
        assertEquals(0, mBtde.stopClient(firstId));
        assertFalse(clientSocket().isConnected());
        assertEquals(0, mBtde.sendFromClient(secondId, "z".getBytes(), 1));
        assertEquals(0, mBtde.stopClient(secondId));
    }

    @Test
    public void eventsReachTheirOwnUnityHandlers() {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("pad");

        // Each event goes to the "BluetoothDataExchange" GameObject with its own handler name; the
        // device is converted to "name [address]", here "pad [00:11:22:33:44:55]".
        UnityEvents.connectedToServer(device);
        UnityEvents.readCommand("jump");
        UnityEvents.clientConnected("pad");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        assertEquals("BluetoothDataExchange.JavaConnectedToServerHandler(pad [00:11:22:33:44:55])", logs.get(0).msg);
        assertEquals("BluetoothDataExchange.JavaCommandReadHandler(jump)", logs.get(1).msg);
        assertEquals("BluetoothDataExchange.JavaClientConnectedHandler(pad)", logs.get(2).msg);
    }

    @Test
    public void logHelperWritesEachLevelUnderOneTag() {
        // A null message is logged as "null" at debug level, and a null last argument to logError
        // still logs the message at error level.
        LogHelper.log(null, (String) null);
        LogHelper.logWarning("careful", this);
        LogHelper.logError("broken", BluetoothDataExchangeTest.class, null);

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(LogHelper.LOG_TAG);
        assertEquals(Log.DEBUG, logs.get(0).type);
        assertEquals("null", logs.get(0).msg);
        assertEquals(Log.WARN, logs.get(1).type);
        assertEquals("careful", logs.get(1).msg);
        assertEquals(Log.ERROR, logs.get(2).type);
        assertEquals("broken", logs.get(2).msg);
    }

    /** Connects a peer to the last server socket and waits until the server reports it. */
    private static BluetoothSocket connectPeer(int serverId, int[] range) throws Exception {
        // deviceConnected queues the peer on the listening socket; the server then has to accept
        // it, so this polls every 10 ms, up to 500 times (about 5 seconds), until
        // getNewConnectionsId reports 2.
        BluetoothSocket peer = shadowOf(ShadowListeningBluetoothAdapter.sServerSocket)
                .deviceConnected(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"));
        for (int i = 0; i < 500; i++) {
            if (BluetoothDataExchange.getSingleton().getNewConnectionsId(serverId, range) == 2) {
                // Marks the peer's socket connected, so later isConnected checks can show whether
                // the plug-in closed it.
                peer.connect();
                return peer;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("connection not accepted");
    }

    private static byte[] readPeer(BluetoothSocket peer, int size) throws IOException {
        byte[] data = new byte[size];
        // Requiring read to return size makes sure the whole message arrived in a single read.
        assertEquals(size, shadowOf(peer).getOutputStreamSink().read(data));
        return data;
    }

    /** Pairs a device for each name, at addresses 00:00:00:00:00:00, 00:00:00:00:00:01, ... */
    private static void pair(String... names) {
        HashSet<BluetoothDevice> devices = new HashSet<BluetoothDevice>();
        for (int i = 0; i < names.length; i++) {
            // "0" + i gives the last byte only one digit, so this works for up to ten names,
            // 00:00:00:00:00:00 through 00:00:00:00:00:09.
            BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:00:00:00:00:0" + i);
            shadowOf(device).setName(names[i]);
            devices.add(device);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices);
    }

    /** Robolectric hands every RFCOMM client the same socket. */
    private static BluetoothSocket clientSocket() throws IOException {
        // Asks for the socket of the device at 00:00:00:00:00:00 with the test UUID, which
        // Robolectric hands back as the same socket the plug-in's client opened.
        return ShadowBluetoothDevice.newInstance("00:00:00:00:00:00")
                .createRfcommSocketToServiceRecord(UUID.fromString(UUID_TEXT));
    }
}
