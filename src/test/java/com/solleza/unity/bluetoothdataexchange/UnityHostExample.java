/*
 * Runs the plug-in from start to end as a Unity script would, printing each call with its result
 * to standard output. The player activity is started first, then radio 0 is read, a server accepts
 * one simulated peer and swaps "ping" and "pong" with it before it is stopped, and finally a
 * client connects by name to a bonded "pad" device and swaps "hello" and "world". Each exchange
 * follows the order the API needs: start, wait for or make the link, send and receive, stop.
 */
package com.solleza.unity.bluetoothdataexchange;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.solleza.unity.bluetoothdataexchange.player.BluetoothUnityPlayerNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.UUID;

/**
 * Plays Unity's part: starts the player activity, then makes the calls a Unity script makes, with
 * Robolectric as the Android device, its radio and the Bluetooth peers. Run it with
 * mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowListeningBluetoothAdapter.class)
public class UnityHostExample {
    private static final String UUID_TEXT = "00001101-0000-1000-8000-00805f9b34fb";

    @Test
    public void playUnity() throws Exception {
        // Sends Robolectric's log lines, UnityPlayer's messages among them, to standard output,
        // where they appear between the lines that show prints.
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(BluetoothUnityPlayerNativeActivity.class).setup();
        BluetoothDataExchange btde = BluetoothDataExchange.getSingleton();

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.setName("phone");
        shadowOf(adapter).setAddress("AA:BB:CC:DD:EE:FF");
        BluetoothDataExchange.RadioInfos infos = btde.getRadioInfos(0);
        show("getRadioInfos(0)", new String(infos.mName) + " " + new String(infos.mAddress));

        int serverId = btde.startServer("game", UUID_TEXT, 1);
        show("startServer(game, " + UUID_TEXT + ", 1)", serverId);
        // Queues a peer on the socket the server has just opened to listen on.
        BluetoothSocket peer = shadowOf(ShadowListeningBluetoothAdapter.sServerSocket)
                .deviceConnected(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"));
        int[] range = new int[2];
        int found = 0;
        // Polls every 10 ms, up to about 5 seconds, until a non-zero code shows the accepted peer;
        // if none arrives, found stays 0 and the calls that follow fail.
        for (int i = 0; found == 0 && i < 500; i++) {
            Thread.sleep(10);
            found = btde.getNewConnectionsId(serverId, range);
        }
        show("getNewConnectionsId(" + serverId + ")", found + " [" + range[0] + ", " + range[1] + "]");
        shadowOf(peer).getInputStreamFeeder().write("ping".getBytes());
        byte[] data = new byte[4];
        // Prints the return code followed by the four bytes received, "ping".
        show("recvFromServer(" + serverId + ", 0, 4)", btde.recvFromServer(serverId, 0, data, 4) + " " + new String(data));
        show("sendFromServer(" + serverId + ", 0, pong)", btde.sendFromServer(serverId, 0, "pong".getBytes(), 4));
        // Reads back from the peer's sink the bytes that sendFromServer wrote.
        shadowOf(peer).getOutputStreamSink().read(data);
        show("peer received", new String(data));
        show("stopServer(" + serverId + ")", btde.stopServer(serverId));

        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(device).setName("pad");
        // Bonds "pad", so that startClient with an empty address finds it by name.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        int clientId = btde.startClient(1, "", "pad", UUID_TEXT, 1);
        show("startClient(1, \"\", pad, " + UUID_TEXT + ", 1)", clientId);
        // Asks again for the same device and UUID to get the socket the plug-in connected on, so
        // that its sink and feeder can stand in for the pad's end.
        BluetoothSocket link = device.createRfcommSocketToServiceRecord(UUID.fromString(UUID_TEXT));
        show("sendFromClient(" + clientId + ", hello)", btde.sendFromClient(clientId, "hello".getBytes(), 5));
        data = new byte[5];
        shadowOf(link).getOutputStreamSink().read(data);
        show("pad received", new String(data));
        shadowOf(link).getInputStreamFeeder().write("world".getBytes());
        // Reuses the five-byte buffer, which now holds "world" if the receive succeeds.
        show("recvFromClient(" + clientId + ", 5)", btde.recvFromClient(clientId, data, 5) + " " + new String(data));
        show("stopClient(" + clientId + ")", btde.stopClient(clientId));
    }

    /**
     * Prints each call in the form ">> call -> result".
     */
    private static void show(String call, Object result) {
        System.out.println(">> " + call + " -> " + result);
    }
}
