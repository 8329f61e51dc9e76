package com.quasaren.andop;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import devicestandin.DeviceStandIn;

/** Job 6: connecting over WiFi shows the device's values. */
public class ConnectWifiTest extends DeviceTest {

	@Test
	public void connectShowsDeviceInfoValuesAndFilters() throws Exception {
		// a stand-in whose every shown value differs, set before the app connects
		device = new DeviceStandIn(1210, 20.0);
		device.tare = 4.5;
		device.lastAverageLoad = 18.0;
		device.version = 402;
		device.set("FL", 4);
		device.set("NR", 6);
		device.set("NT", 30);
		startConnected(device);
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
}
