/*
 * Connects MainActivity over WiFi to a DeviceStandIn on a loopback port and checks what the main
 * screen shows. One test presets every value the screen reads and compares each field. The other
 * stores an address whose connect never completes, has the user pick a working address while it
 * hangs, and checks that the later failure of the first attempt leaves the chosen link up.
 */
package com.quasaren.andop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import devicestandin.DeviceStandIn;

/** Connecting over WiFi shows the device's values. */
public class ConnectWifiTest extends DeviceTest {

	@Test
	public void connectShowsDeviceInfoValuesAndFilters() throws Exception {
		// a stand-in whose every shown value differs, set before the app connects
		device = new DeviceStandIn(1210, 20.0);
		// With gross 20.0 and tare 4.5 the net field must read 15.5, and the last average load
		// 18.0 less the same tare reads 13.5; each is right-aligned to seven characters.
		device.tare = 4.5;
		device.lastAverageLoad = 18.0;
		device.version = 402;
		device.set("FL", 4);
		device.set("NR", 6);
		device.set("NT", 30);
		startConnected(device);
		// startConnected only waits for net and gross, so this also waits for the average and an
		// enabled tare button before any field is read.
		waitFor("values shown", () -> !text(main, R.id.average_value).trim().isEmpty()
				&& main.findViewById(R.id.setTareButton).isEnabled());

		assertEquals("Acme device WCN122 with id 1210 version 402", text(main, R.id.device_id));
		assertEquals("   15.5", text(main, R.id.net_value));
		assertEquals("   20.0", text(main, R.id.gross_value));
		assertEquals("   13.5", text(main, R.id.average_value));
		assertEquals("Tare: 4.5", text(main, R.id.tare_text_value));
		assertEquals("4", text(main, R.id.edit_fl));
		assertEquals("6", text(main, R.id.edit_nr));
		assertEquals("30", text(main, R.id.edit_nt));
	}

	@Test
	public void addressChosenWhileTheFirstConnectHangsKeepsItsLink() throws Exception {
		// a listener with a full accept queue: a connect to it hangs in its retries
		List<Socket> queued = new ArrayList<>();
		// With a backlog of 1 on loopback, connects go on until one times out after 300 ms, which
		// shows the accept queue is full; at most ten are tried, and each socket is listed before
		// its connect so the timed-out one is closed later too.
		try (ServerSocket jammed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			try {
				while (queued.size() < 10) {
					Socket s = new Socket();
					queued.add(s);
					s.connect(jammed.getLocalSocketAddress(), 300);
				}
			} catch (SocketTimeoutException full) {
			}
			device = new DeviceStandIn(1210);
			String socket = "127.0.0.1:" + device.startTcp(0);
			// The stored address is the jammed listener, so the app's first connect hangs while
			// the DeviceStandIn waits on its own port.
			storeWifiAddress("127.0.0.1:" + jammed.getLocalPort());
			controller = Robolectric.buildActivity(MainActivity.class).setup();
			main = controller.get();
			waitFor("connecting", () -> text(main, R.id.device_id).startsWith("Connecting to address"));

			// the user picks the stand-in while that connect still hangs
			shadowOf(main).clickMenuItem(R.id.set_wifi_bt);
			IntentForResult select = shadowOf(main).getNextStartedActivityForResult();
			shadowOf(main).receiveResult(select.intent, ListSelectActivity.RESULT_WIFI, null);
			IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
			shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
					new Intent().putExtra(MainActivity.PREFERRED_SOCKET_ADDRESS, socket));
			waitFor("values from the stand-in", () -> main.findViewById(R.id.setTareButton).isEnabled());
		}
		for (Socket s : queued)
			s.close();
		// the abandoned attempt is refused at its next retry, within 4 s; the link in use stays up
		for (long end = System.currentTimeMillis() + 6000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
			assertTrue("link dropped", main.findViewById(R.id.setTareButton).isEnabled());
		}
		// Exactly one ID means only the chosen link ran the handshake.
		assertEquals(1, device.received.stream().filter("ID"::equals).count());
	}
}
