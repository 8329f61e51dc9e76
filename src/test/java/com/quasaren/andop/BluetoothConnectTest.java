/*
 * Drives MainActivity's Bluetooth path for a user whose Bluetooth address is already stored. The
 * tests cover values after a connect, a refused socket reopening the device list with the stored
 * device marked, reconnecting after the link drops, and nothing more happening after the enable
 * request is refused. Each test first calls setUpBluetooth to switch the shadow adapter on or off,
 * then startStored, which writes the preferences before building MainActivity.
 */
package com.quasaren.andop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Connecting over Bluetooth, with connect failure and lost link. */
public class BluetoothConnectTest extends BluetoothDeviceTest {

	@Test
	public void storedDeviceConnectsAndShowsValues() throws Exception {
		setUpBluetooth(true);
		// Set before the connect, so the first readout already includes the tare.
		device.tare = 2.5;
		serveNextSocket();
		startStored();
		waitFor("values, tare and filters", () -> !text(main, R.id.net_value).trim().isEmpty()
				&& !text(main, R.id.average_value).trim().isEmpty() && !text(main, R.id.edit_nt).isEmpty()
				&& text(main, R.id.tare_text_value).contains("2.5"));
		assertTrue(text(main, R.id.device_id), text(main, R.id.device_id).contains("1210"));
		// With tare 2.5, the gross of 12.5 minus 2.5 gives this net of 10.0.
		assertEquals("10.0", text(main, R.id.net_value).trim());
		assertEquals("12.5", text(main, R.id.gross_value).trim());
		assertEquals("10.0", text(main, R.id.average_value).trim());
		// Filter fields must show exactly what the device holds, compared as strings.
		assertEquals(String.valueOf(device.get("FL")), text(main, R.id.edit_fl));
		assertEquals(String.valueOf(device.get("NR")), text(main, R.id.edit_nr));
		assertEquals(String.valueOf(device.get("NT")), text(main, R.id.edit_nt));
		// the interface list names the connected device
		shadowOf(main).clickMenuItem(R.id.set_wifi_bt);
		Activity interfaces = Robolectric.buildActivity(ListSelectActivity.class, nextStarted()).setup().get();
		assertTrue(text(interfaces, R.id.title_current_connection), text(interfaces, R.id.title_current_connection).contains("Scale"));
	}

	private void startStored() {
		// Preferences are written before the activity is built, so MainActivity starts as a
		// returning Bluetooth user with ADDRESS.
		storeBluetoothDevice();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
	}

	@Test
	public void refusedConnectReopensTheDeviceListWithTheCurrentOneMarked() throws Exception {
		setUpBluetooth(true);
		// Bonding the remote puts it in the paired list, where it can carry the selected marker.
		shadowOf(remote).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Set.of(remote));
		// the host's socket fails its connect once closed
		BluetoothSocket socket = remote.createRfcommSocketToServiceRecord(UUID.randomUUID());
		shadowOf(socket).setConnectException(new IOException("refused"));
		socket.close();
		startStored();
		// The refused connect makes MainActivity start the device list for a result.
		Intent pick = nextStarted();
		assertEquals(BluetoothDeviceListActivity.class.getName(), pick.getComponent().getClassName());
		Activity list = Robolectric.buildActivity(BluetoothDeviceListActivity.class, pick).setup().get();
		// The list marks the row because MainActivity passed ADDRESS as PREFERRED_BT_DEVICE in the
		// intent.
		assertEquals("Scale\n" + ADDRESS + "\n(Currently selected)", item(list, R.id.paired_devices, 0));
	}

	@Test
	public void lostLinkReconnectsToTheStoredDevice() throws Exception {
		setUpBluetooth(true);
		serveNextSocket();
		startStored();
		waitForValues();
		// Closing the device ends the link, and the main screen must fall back to the no-device
		// text.
		device.close();
		waitFor("not connected", () -> text(main, R.id.device_id).equals(main.getString(R.string.no_hb_device_connected)));
		// The new load and a fresh socket are set before the reconnect, so a net of 20.0 proves
		// the values came over the new link.
		device.setLoad(20.0);
		serveNextSocket();
		waitFor("values again", () -> text(main, R.id.net_value).trim().equals("20.0"));
	}

	@Test
	public void refusedEnableDoesNothingMore() throws Exception {
		// Adapter off, so the first thing MainActivity starts is the enable request.
		setUpBluetooth(false);
		startStored();
		Intent enable = nextStarted();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		shadowOf(main).receiveResult(enable, Activity.RESULT_CANCELED, null);
		// Runs two seconds of main-looper time so that delayed tasks would fire, then checks
		// nothing was started and no connect was shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(shadowOf(main).peekNextStartedActivityForResult());
		assertNotEquals(main.getString(R.string.bt_connecting), text(main, R.id.device_id));
	}
}
