package com.quasaren.andop;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import devicestandin.DeviceStandIn;

/** Helpers for the Bluetooth tests: the host's adapter, a remote device and the stand-in behind its socket. */
public abstract class BluetoothDeviceTest extends DeviceTest {
	static final String ADDRESS = "00:11:22:33:44:55";
	protected BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	protected BluetoothDevice remote;

	/** A remote device with a name; the adapter is switched on or off. */
	protected void setUpBluetooth(boolean enabled) {
		shadowOf(adapter).setEnabled(enabled);
		remote = adapter.getRemoteDevice(ADDRESS);
		shadowOf(remote).setName("Scale");
		if (device == null)
			device = new DeviceStandIn(1210);
	}

	/** Stores Bluetooth and the device address as a returning user's settings. */
	protected void storeBluetoothDevice() {
		RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
				.putBoolean(MainActivity.DISCLAMER_TEXT_READ, true)
				.putInt(MainActivity.PREFERRED_DEVICE_INTERFACE, MainActivity.PREFERRED_DEVICE_INTERFACE_BT)
				.putString(MainActivity.PREFERRED_BT_DEVICE, ADDRESS).commit();
	}

	/**
	 * The socket the app will open next (the host hands out one per device until reset), with the
	 * stand-in serving its streams: it reads what the app writes and feeds what the app reads. The
	 * host's pipe wakes its reader only on flush or after 1 s, so the app's side flushes each write,
	 * as a real socket sends it at once.
	 */
	protected void serveNextSocket() throws Exception {
		ShadowBluetoothDevice.reset();
		BluetoothSocket socket = remote.createRfcommSocketToServiceRecord(UUID.randomUUID());
		ShadowBluetoothSocket shadow = shadowOf(socket);
		PipedInputStream fromApp = new PipedInputStream();
		shadow.setOutputStream(new PipedOutputStream(fromApp) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				super.write(b, off, len);
				flush();
			}
		});
		device.serve(fromApp, shadow.getInputStreamFeeder());
	}

	/** The next child activity MainActivity starts for a result, once its timers have run. */
	protected Intent nextStarted() throws InterruptedException {
		waitFor("a started activity", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
		return shadowOf(main).getNextStartedActivityForResult().intent;
	}

	protected static void tap(Activity activity, int listId, int position) {
		ListView list = (ListView) activity.findViewById(listId);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String item(Activity activity, int listId, int position) {
		return (String) ((ListView) activity.findViewById(listId)).getAdapter().getItem(position);
	}

	protected void waitForValues() throws InterruptedException {
		waitFor("values shown", () -> !text(main, R.id.net_value).trim().isEmpty()
				&& !text(main, R.id.gross_value).trim().isEmpty());
	}
}
