/*
 * Drives the connected main screen through taring and parameter editing, and checks each step
 * three ways: the status field's text and colour, the values the screen shows, and the commands
 * the device recorded. Each test connects to a device with id 1210 and acts through clicks. It
 * then polls with waitFor until the screen settles, because replies arrive on other threads.
 */
package com.quasaren.andop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;

import java.util.List;

import org.junit.Test;

/** Set / reset tare, and editing FL, NR, NT with write and save. */
public class TareAndFilterEditTest extends DeviceTest {

	/**
	 * True only when both the status text and its background colour match; the cast assumes the
	 * field's background is a ColorDrawable.
	 */
	private boolean status(int textId, int colorId) {
		return text(main, R.id.status_field).equals(main.getString(textId))
				&& ((ColorDrawable) main.findViewById(R.id.status_field).getBackground()).getColor() == main.getColor(colorId);
	}

	/** Taps the field, types the value in EnterValueActivity and presses the button. */
	private void edit(int fieldId, String value, int buttonId) {
		main.findViewById(fieldId).performClick();
		enterValue(main, value, buttonId);
	}

	@Test
	public void setTareThenResetTare() throws Exception {
		startConnected(1210);
		main.findViewById(R.id.setTareButton).performClick();
		waitFor("tare set and re-read", () -> status(R.string.st_set_tare_ok, R.color.my_green)
				&& text(main, R.id.tare_text_value).equals("Tare: 12.5") && text(main, R.id.net_value).trim().equals("0.0"));
		// Gross must read 12.5 with net 0.0 after taring, and the tare shown must come from a GT
		// sent after the ST.
		assertSentLater("ST", "GT");

		main.findViewById(R.id.resetTareButton).performClick();
		waitFor("tare reset and re-read", () -> status(R.string.rt_reset_tare_ok, R.color.my_green)
				&& text(main, R.id.tare_text_value).equals("Tare: 0.0") && text(main, R.id.net_value).trim().equals("12.5"));
		assertSentLater("RT", "GT");
		assertEquals(0.0, device.tare, 0);
	}

	/** The first command went out, and the second one after it. */
	private void assertSentLater(String first, String then) {
		// Takes a snapshot first, since commands keep being appended while the test reads them.
		List<String> sent = List.copyOf(device.received);
		// Searching from the last occurrence of first means an older pair cannot pass: the RT
		// check ignores the ST and GT sent before it.
		assertTrue(sent.toString(), sent.contains(first) && sent.subList(sent.lastIndexOf(first), sent.size()).contains(then));
	}

	@Test
	public void writeReadsBackAndSaveAlsoSendsWp() throws Exception {
		startConnected(1210);
		// typed "05": the field then shows the device's reading, "5"
		edit(R.id.edit_fl, "05", R.id.button_write);
		waitFor("FL written and read back", () -> status(R.string.value_written_ok, R.color.my_green)
				&& text(main, R.id.edit_fl).equals("5") && device.received.lastIndexOf("FL") > device.received.indexOf("FL05"));
		// A write alone must not save.
		assertEquals(0, device.saves);

		edit(R.id.edit_nr, "7", R.id.button_save);
		waitFor("NR saved", () -> status(R.string.value_saved_ok, R.color.my_green) && text(main, R.id.edit_nr).equals("7"));
		List<String> sent = List.copyOf(device.received);
		// A save is write, read-back, then WP, in exactly that order.
		assertEquals(List.of("NR7", "NR", "WP"), sent.subList(sent.indexOf("NR7"), sent.indexOf("NR7") + 3));
		assertEquals(1, device.saves);
		assertEquals(7, device.get("NR"));
	}

	@Test
	public void refusedValueShowsRedAndEmptyEntrySendsZero() throws Exception {
		startConnected(1210);
		edit(R.id.edit_fl, "99", R.id.button_write);
		waitFor("FL99 refused", () -> status(R.string.general_write_err, R.color.my_red));
		// After a refusal the field keeps the device's earlier reading, 2.
		assertEquals("2", text(main, R.id.edit_fl));

		// An empty entry goes out as zero, NT0.
		edit(R.id.edit_nt, "", R.id.button_write);
		waitFor("NT0 written and read back", () -> device.received.contains("NT0") && text(main, R.id.edit_nt).equals("0"));
		assertEquals(0, device.get("NT"));
	}
}
