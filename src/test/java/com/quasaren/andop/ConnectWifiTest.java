package com.quasaren.andop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: connecting over WiFi shows the device's values. */
public class ConnectWifiTest extends DeviceTest {

	@Test
	public void connectShowsDeviceInfoValuesAndFilters() throws Exception {
		startConnected(1210);
		assertTrue(text(main, R.id.device_id), text(main, R.id.device_id).contains("1210"));
		assertEquals("12.5", text(main, R.id.net_value).trim());
		assertEquals("12.5", text(main, R.id.gross_value).trim());
		assertEquals(String.valueOf(device.get("FL")), text(main, R.id.edit_fl));
	}
}
