/*
 * Checks what happens when the link breaks or a reply goes wrong, and how weight replies become
 * display strings. The first test closes the DeviceStandIn under a running MainActivity. The other
 * two drive ComDeviceService directly, feeding it reply bytes and collecting the messages it posts
 * to a handler on the main looper.
 */
package com.quasaren.andop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Lost connection and the rules of the connection: handshake restarts, weight formatting. */
public class ConnectionRulesTest extends DeviceTest {

	@Test
	public void droppedLinkShowsNotConnected() throws Exception {
		startConnected(1210);
		device.close();
		// Both the not-connected text and the disabled controls must hold at once, so the wait
		// checks them together.
		waitFor("not connected shown", () -> text(main, R.id.device_id).equals(main.getString(R.string.no_hb_device_connected))
				&& !main.findViewById(R.id.setTareButton).isEnabled() && !main.findViewById(R.id.edit_fl).isEnabled());
		assertFalse(main.findViewById(R.id.resetTareButton).isEnabled());
		assertFalse(main.findViewById(R.id.terminalButton).isEnabled());
	}

	@Test
	public void handshakeRestartsOnErrOrShortReply() {
		List<String> shown = new ArrayList<>();
		ComDeviceService service = new ComDeviceService();
		service.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				shown.add(msg.arg1 + ":" + msg.getData().getString(MainActivity.DEVICE_MESSAGE));
			}
		});
		service.setSubAddress("None");
		service.WifiServiceStart(); // a started link with no socket: the restarted handshake writes nothing
		String restart = ComDeviceService.STATE_START_CONNECTING + ":Connecting to Acme device.";
		// Each row gives the command state, the reply and whether the handshake must restart: ERR
		// restarts in every state here, as does a reply of the wrong prefix or length, while OK to
		// OP and D:1210 to ID move on.
		Object[][] replies = {
				{ComDeviceService.COMMAND_STATE_OP, "ERR", true}, {ComDeviceService.COMMAND_STATE_OP, "XY", true},
				{ComDeviceService.COMMAND_STATE_OP, "OK", false},
				{ComDeviceService.COMMAND_STATE_ID, "ERR", true}, {ComDeviceService.COMMAND_STATE_ID, "D:12", true},
				{ComDeviceService.COMMAND_STATE_ID, "X:1210", true}, {ComDeviceService.COMMAND_STATE_ID, "D:1210", false},
				{ComDeviceService.COMMAND_STATE_IV, "V:1", true}, {ComDeviceService.COMMAND_STATE_IV, "ERR", true}};
		for (Object[] reply : replies) {
			shown.clear();
			service.setState(ComDeviceService.STATE_CONNECTING, (Integer) reply[0]);
			// Each reply ends in a carriage return and is turned into ISO-8859-1 bytes.
			byte[] bytes = (reply[1] + "\r").getBytes(StandardCharsets.ISO_8859_1);
			service.CommandResponceReceived(bytes, bytes.length);
			// 1100 ms of looper time lets a restart message posted with a delay reach the handler
			// before the check.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
			assertEquals(reply[0] + " " + reply[1], reply[2], shown.contains(restart));
		}
	}

	@Test
	public void weightValuesAreFormattedToTheDisplayWidth() {
		ComDeviceService service = new ComDeviceService();
		service.SetDeviceName(ComDeviceService.DEVICE_ID_LDM88_CHK);
		// With DEVICE_ID_LDM88_CHK the result is eight wide: the letter and plus sign drop and
		// leading zeros become spaces, but one zero stays before the point, so G-00.0350 becomes '
		// -0.0350'; a reply with no weight, such as OK, becomes all spaces.
		String[][] eightWide = {{"G+00012.5", "    12.5"}, {"G-00.0350", " -0.0350"}, {"G+0012.5", "    12.5"},
				{"G-012345.", " -12345."}, {"OK", "        "}};
		for (String[] c : eightWide)
			assertEquals(c[0], c[1], service.GetWeightValueStringFromMessage(c[0] + "\r", ComDeviceService.COMMAND_STATE_GG));
		service.SetDeviceName(ComDeviceService.DEVICE_ID_WCN122);
		// With DEVICE_ID_WCN122 it is seven wide and the minus sign moves next to the digits:
		// N-0012.5 gives '  -12.5', and N-1234.5 fills the whole width.
		String[][] sevenWide = {{"N+0012.5", "   12.5"}, {"N-0012.5", "  -12.5"}, {"N+0000.0", "    0.0"},
				{"N-0000.5", "   -0.5"}, {"N-1234.5", "-1234.5"}, {"N+00012.", "    12."}, {"N+012.5", "   12.5"},
				{"OK", "       "}, {"", "       "}};
		for (String[] c : sevenWide)
			assertEquals(c[0], c[1], service.GetWeightValueStringFromMessage(c[0] + "\r", ComDeviceService.COMMAND_STATE_GN));
	}
}
