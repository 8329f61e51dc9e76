/*
 * Walks a user through choosing an interface, building the WiFi address list and setting a sub
 * address. Each step runs in a child activity that the test builds from the intent that
 * MainActivity or WifiDeviceListActivity started for a result, and whose result it hands back. The
 * first test goes from no stored interface to live values over WiFi. The second checks the list's
 * handling of blank, duplicate, invalid and in-use addresses and of an interface that is not
 * available. The third checks that a stored sub address makes the reconnect begin with OP and the
 * address.
 */
package com.quasaren.andop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import devicestandin.DeviceStandIn;

/** Choosing the interface, the WiFi address list, the sub address. */
public class InterfaceAndAddressTest extends DeviceTest {

	/**
	 * The two preference files read here are named after MainActivity and WifiDeviceListActivity.
	 */
	private static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * Fails first if the parent started a different activity, then builds the child with the
	 * parent's intent and runs it through setup so it sees the same extras.
	 */
	private static <T extends Activity> T child(Class<T> type, IntentForResult request) {
		assertEquals(type.getName(), request.intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, request.intent).setup().get();
	}

	/** Hands the child's result back to the activity that started it. */
	private static void giveBack(Activity parent, IntentForResult request, Activity child) {
		// Passing the request's own intent to receiveResult routes the result to the
		// onActivityResult call for that request.
		shadowOf(parent).receiveResult(request.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Fills both fields and presses the add button, which leaves it to the list activity to accept
	 * or refuse the pair.
	 */
	private static void addAddress(WifiDeviceListActivity list, String address, String port) {
		((EditText) list.findViewById(R.id.new_ip_address)).setText(address);
		((EditText) list.findViewById(R.id.new_port_number)).setText(port);
		list.findViewById(R.id.button_wifi_address).performClick();
	}

	@Test
	public void noInterfaceChooseWifiAddAddressTapConnects() throws Exception {
		device = new DeviceStandIn(1210);
		String socket = "127.0.0.1:" + device.startTcp(0);
		// Only the disclaimer flag is stored, so no interface is chosen and MainActivity opens the
		// interface list on its own once the looper has moved.
		prefs("MainActivity").edit().putBoolean(MainActivity.DISCLAMER_TEXT_READ, true).commit();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		idle(600);

		IntentForResult select = shadowOf(main).getNextStartedActivityForResult();
		ListSelectActivity interfaces = child(ListSelectActivity.class, select);
		assertTrue(text(interfaces, R.id.title_current_connection).contains("Interface: None"));
		ListView items = interfaces.findViewById(R.id.device_interface_list);
		// The list offers its entries in a fixed order, so position 0 is WiFi and 2 is the sub
		// address.
		assertEquals("WiFi Bluetooth Sub address", items.getAdapter().getItem(0) + " "
				+ items.getAdapter().getItem(1) + " " + items.getAdapter().getItem(2));
		items.performItemClick(null, 0, 0);
		assertEquals(ListSelectActivity.RESULT_WIFI, shadowOf(interfaces).getResultCode());
		giveBack(main, select, interfaces);
		assertEquals(MainActivity.PREFERRED_DEVICE_INTERFACE_WIFI,
				prefs("MainActivity").getInt(MainActivity.PREFERRED_DEVICE_INTERFACE, 0));

		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		WifiDeviceListActivity addresses = child(WifiDeviceListActivity.class, pick);
		// The port is the part of socket after the colon, the one the DeviceStandIn listens on.
		addAddress(addresses, "127.0.0.1", socket.substring(socket.indexOf(':') + 1));
		((ListView) addresses.findViewById(R.id.wifi_devices)).performItemClick(null, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(addresses).getResultCode());
		giveBack(main, pick, addresses);
		assertEquals(socket, prefs("MainActivity").getString(MainActivity.PREFERRED_SOCKET_ADDRESS, ""));
		// 12.5 is the net value the DeviceStandIn gives when nothing is preset.
		waitFor("values from the chosen address", () -> text(main, R.id.net_value).trim().equals("12.5"));

		// the menu item lists the interfaces again, with the connection now in use
		shadowOf(main).clickMenuItem(R.id.set_wifi_bt);
		String current = text(child(ListSelectActivity.class, shadowOf(main).getNextStartedActivityForResult()),
				R.id.title_current_connection);
		// The title must now name the WiFi interface and the full socket address in use.
		assertTrue(current, current.contains("Interface: Wifi") && current.contains(socket));
	}

	@Test
	public void addressListRulesAndUnavailableInterface() {
		// The stored list holds each address followed by one space; here it has one entry.
		prefs("WifiDeviceListActivity").edit()
				.putString(WifiDeviceListActivity.PREFERRED_IP_ADDRESS_LIST, "10.0.0.7:4001 ").commit();
		Intent start = new Intent(RuntimeEnvironment.getApplication(), WifiDeviceListActivity.class)
				.putExtra(MainActivity.PREFERRED_SOCKET_ADDRESS, "10.0.0.7:4001");
		WifiDeviceListActivity list = Robolectric.buildActivity(WifiDeviceListActivity.class, start).setup().get();
		ListView view = list.findViewById(R.id.wifi_devices);

		addAddress(list, " ", "");
		assertEquals("127.0.0.1", text(list, R.id.new_ip_address));
		assertEquals("4001", text(list, R.id.new_port_number));
		assertEquals("10.0.0.7:4001 127.0.0.1:4001 ", prefs("WifiDeviceListActivity")
				.getString(WifiDeviceListActivity.PREFERRED_IP_ADDRESS_LIST, ""));
		// Pressing add again with the same filled fields gives the duplicate toast.
		list.findViewById(R.id.button_wifi_address).performClick();
		assertEquals(list.getString(R.string.socket_address_already_in_list), ShadowToast.getTextOfLatestToast());
		addAddress(list, "[bad", "4001");
		assertEquals(list.getString(R.string.invalid_ip_address), ShadowToast.getTextOfLatestToast());
		// Neither the duplicate nor the invalid address was added, so two rows remain.
		assertEquals(2, view.getAdapter().getCount());

		// the address in use cannot be removed; another one asks first
		view.getOnItemLongClickListener().onItemLongClick(view, null, 0, 0);
		// Row 0 equals the address passed in the start intent, so a long press on it starts no
		// confirmation.
		assertNull(shadowOf(list).getNextStartedActivityForResult());
		view.getOnItemLongClickListener().onItemLongClick(view, null, 1, 1);
		IntentForResult confirm = shadowOf(list).getNextStartedActivityForResult();
		ConfirmActivity yes = child(ConfirmActivity.class, confirm);
		assertEquals(list.getString(R.string.confirm_remove_list_Item), text(yes, R.id.confirmText));
		yes.findViewById(R.id.button_yes).performClick();
		// The row goes from both the view and the stored list only after Yes is pressed and the
		// result handed back.
		giveBack(list, confirm, yes);
		assertEquals(1, view.getAdapter().getCount());
		assertEquals("10.0.0.7:4001 ", prefs("WifiDeviceListActivity")
				.getString(WifiDeviceListActivity.PREFERRED_IP_ADDRESS_LIST, ""));

		// an interface that is not available gives a toast and no choice
		Intent offer = new Intent(list, ListSelectActivity.class).putExtra(MainActivity.WIFI_AVAILABLE, true)
				.putExtra(MainActivity.BLUETOOTH_AVAILABLE, false);
		// WiFi is marked available and Bluetooth not, so tapping row 1 must give a toast and
		// cancel.
		ListSelectActivity interfaces = Robolectric.buildActivity(ListSelectActivity.class, offer).setup().get();
		((ListView) interfaces.findViewById(R.id.device_interface_list)).performItemClick(null, 1, 1);
		assertEquals(interfaces.getString(R.string.bt_not_available), ShadowToast.getTextOfLatestToast());
		assertEquals(ListSelectActivity.RESULT_CANCEL, shadowOf(interfaces).getResultCode());
	}

	@Test
	public void subAddressIsStoredAndHandshakeStartsWithOp() throws Exception {
		startConnected(1210);
		device.subAddress = "7";
		shadowOf(main).clickMenuItem(R.id.set_wifi_bt);
		IntentForResult select = shadowOf(main).getNextStartedActivityForResult();
		ListSelectActivity interfaces = child(ListSelectActivity.class, select);
		((ListView) interfaces.findViewById(R.id.device_interface_list)).performItemClick(null, 2, 2);
		assertEquals(ListSelectActivity.RESULT_SUB_ADDRESS, shadowOf(interfaces).getResultCode());
		giveBack(main, select, interfaces);

		IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
		SubAddressPreferences sub = child(SubAddressPreferences.class, settings);
		PreferenceFragment fragment = (PreferenceFragment) sub.getFragmentManager().findFragmentById(android.R.id.content);
		((CheckBoxPreference) fragment.findPreference("useSubAddress")).performClick(fragment.getPreferenceScreen());
		EditTextPreference address = (EditTextPreference) fragment.findPreference("subAddress");
		// The empty text is tried before 7, so its refusal is seen against the starting value, 0.
		for (String typed : new String[] {"", "7"}) {
			address.performClick(fragment.getPreferenceScreen());
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			address.getEditText().setText(typed);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// A short idle lets the dialog's click handling finish before the text is read.
			idle(10);
			// an empty address is refused and the stored one kept
			assertEquals(typed.isEmpty() ? "0" : typed, address.getText());
		}
		SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(sub);
		assertTrue(stored.getBoolean("useSubAddress", false));
		giveBack(main, settings, sub);

		// Handing the settings result back copies the sub address into MainActivity's own
		// preferences and starts a new connection.
		assertEquals("7", prefs("MainActivity").getString(MainActivity.PREFERRED_SUB_ADDRESS, ""));
		waitFor("connected again after OP7", () -> device.received.contains("OP7")
				&& main.findViewById(R.id.setTareButton).isEnabled());
		// OP7 must open the handshake, with ID written right after it.
		assertEquals("ID", device.received.get(device.received.indexOf("OP7") + 1));
		assertTrue(text(main, R.id.device_id), text(main, R.id.device_id).contains("1210"));
	}
}
