/*
 * Tests the Bluetooth device list, both as reached from MainActivity and on its own. The first
 * test walks a user who has only read the disclaimer: choosing Bluetooth in the interface list,
 * granting the enable request, scanning, and tapping a found device. MainActivity must then store
 * the address and show values. The second test builds the list alone with nothing bonded or found,
 * and checks that taps on the none rows do nothing and that cancel returns RESULT_CANCELED. Each
 * child activity is built separately, so its result is handed to main by hand.
 */
package com.quasaren.andop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The Bluetooth device list, from the interface list (Bluetooth off, enable granted) to a connect. */
public class BluetoothListTest extends BluetoothDeviceTest {

	@Test
	public void chooseBluetoothEnableItAndPickAFoundDevice() throws Exception {
		setUpBluetooth(false);
		// A second bonded device, distinct from the remote, lets the test check that bonded
		// devices stay out of the found list.
		BluetoothDevice paired = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
		shadowOf(paired).setName("Paired");
		shadowOf(paired).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Set.of(paired));
		// No interface is stored, so MainActivity's first start is the interface list.
		RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
				.putBoolean(MainActivity.DISCLAMER_TEXT_READ, true).commit();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();

		// the interface list: Bluetooth
		Intent select = nextStarted();
		Activity interfaces = Robolectric.buildActivity(ListSelectActivity.class, select).setup().get();
		tap(interfaces, R.id.device_interface_list, ListSelectActivity.SETUP_BT_MENU_POS);
		// The child's result code and intent are passed to main as the framework would.
		shadowOf(main).receiveResult(select, shadowOf(interfaces).getResultCode(), shadowOf(interfaces).getResultIntent());

		// Bluetooth is off: enable it first
		Intent enable = nextStarted();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		// The adapter is switched on before RESULT_OK is returned, as it would be after a real
		// grant.
		shadowOf(adapter).setEnabled(true);
		shadowOf(main).receiveResult(enable, Activity.RESULT_OK, null);

		Intent pick = nextStarted();
		Activity list = Robolectric.buildActivity(BluetoothDeviceListActivity.class, pick).setup().get();
		// No address is stored yet, so the paired row carries no selected marker.
		assertEquals("Paired\nAA:BB:CC:DD:EE:FF", item(list, R.id.paired_devices, 0));
		list.findViewById(R.id.button_scan).performClick();
		assertTrue(adapter.isDiscovering());
		// Both devices are reported found, but the bonded one is filtered out, which leaves a
		// count of one.
		for (BluetoothDevice found : new BluetoothDevice[] { paired, remote })
			RuntimeEnvironment.getApplication().sendBroadcast(
					new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		// Idling delivers the queued broadcasts to the list's receiver.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ((ListView) list.findViewById(R.id.new_devices)).getCount());
		assertEquals("Scale\n" + ADDRESS, item(list, R.id.new_devices, 0));

		// Served before the tap, because main connects as soon as it receives the result.
		serveNextSocket();
		tap(list, R.id.new_devices, 0);
		// The tap must cancel the scan before the list finishes.
		assertFalse(adapter.isDiscovering());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		assertEquals(ADDRESS, main.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
				.getString(MainActivity.PREFERRED_BT_DEVICE, null));
		waitForValues();
		assertEquals("12.5", text(main, R.id.net_value).trim());
	}

	@Test
	public void emptyListsOfferNothingAndCancelReturnsCanceled() throws Exception {
		setUpBluetooth(true);
		// Built with no intent, so no row can be marked as selected.
		ActivityController<BluetoothDeviceListActivity> listController = Robolectric.buildActivity(BluetoothDeviceListActivity.class).setup();
		Activity list = listController.get();
		// Nothing is bonded here, so the paired list holds only none_paired.
		assertEquals(list.getString(R.string.none_paired), item(list, R.id.paired_devices, 0));
		list.findViewById(R.id.button_scan).performClick();
		// A finished scan with nothing found must add none_found.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(list.getString(R.string.none_found), item(list, R.id.new_devices, 0));
		// Both none rows are single lines, so these taps must leave the list open.
		tap(list, R.id.paired_devices, 0);
		tap(list, R.id.new_devices, 0);
		assertFalse(list.isFinishing());
		list.findViewById(R.id.button_bt_cancel).performClick();
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
		// Destroying runs onDestroy, which must cancel the scan the button started.
		listController.destroy();
		assertFalse(adapter.isDiscovering());
	}
}
