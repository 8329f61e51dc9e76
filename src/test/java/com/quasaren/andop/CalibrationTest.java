/*
 * Tests CalibrationActivity as opened from a connected main screen for device 1210. It covers the
 * zero, gain and save chain, decimal point and filter edits, refusals, and a refused enable.
 * openCalibration records in mark where the device's received-command list stands. sent() returns
 * the commands received since then, without the GN/GS polling, and moves the mark on. tapAndAnswer
 * drives the ConfirmActivity or EnterValueActivity child and passes its result back by hand.
 * waitStatus checks both the status text and its green or red background.
 */
package com.quasaren.andop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Calibration (mode 2 connect, zero, gain, save, decimal point, FL/NR/NT, refusals, back to main). */
public class CalibrationTest extends DeviceTest {
	private CalibrationActivity cal;
	/**
	 * Kept so the calibration result can be delivered back to main against the intent that started
	 * it.
	 */
	private IntentForResult started;
	/**
	 * Index into device.received of the first command not yet returned by sent().
	 */
	private int mark;

	/** Taps calibrationButton on the connected main screen and opens the calibration it starts. */
	private void openCalibration() throws Exception {
		startConnected(1210);
		main.findViewById(R.id.calibrationButton).performClick();
		// The condition assigns started, so it holds the request once the wait succeeds.
		waitFor("calibration started", () -> (started = shadowOf(main).getNextStartedActivityForResult()) != null);
		assertEquals(CalibrationActivity.class.getName(), started.intent.getComponent().getClassName());
		// Taken before the calibration activity is built, so the first sent() returns its start-up
		// reads.
		mark = device.received.size();
		cal = Robolectric.buildActivity(CalibrationActivity.class, started.intent).setup().get();
		waitFor("calibration values", () -> text(cal, R.id.sample_value).trim().equals("11.5")
				&& cal.findViewById(R.id.setZeroButton).isEnabled());
	}

	/** The commands the stand-in got since the last call, without the GN/GS loop. */
	private List<String> sent() {
		// Copied so that later arrivals leave it unchanged; mark advances by the copied count, so
		// each command is returned once, and GN/GS are dropped only from the result.
		List<String> all = List.copyOf(device.received.subList(mark, device.received.size()));
		mark += all.size();
		return all.stream().filter(c -> !c.equals("GN") && !c.equals("GS")).collect(Collectors.toList());
	}

	/** Taps the view, then answers the ConfirmActivity or EnterValueActivity it opened. */
	private void tapAndAnswer(int viewId, int button, String value) {
		// A viewId of 0 means the entry dialog was already opened some other way, such as from the
		// menu.
		if (viewId != 0)
			cal.findViewById(viewId).performClick();
		// A value means an EnterValueActivity, answered by enterValue with the given button.
		if (value != null) {
			enterValue(cal, value, button);
			return;
		}
		IntentForResult r = shadowOf(cal).getNextStartedActivityForResult();
		assertEquals(ConfirmActivity.class.getName(), r.intent.getComponent().getClassName());
		Activity child = Robolectric.buildActivity(ConfirmActivity.class, r.intent).setup().get();
		child.findViewById(button).performClick();
		shadowOf(cal).receiveResult(r.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	private void waitStatus(int stringId, boolean green) throws InterruptedException {
		waitFor(cal.getString(stringId), () -> text(cal, R.id.status_field).equals(cal.getString(stringId)));
		// The background is a ColorDrawable: green for success, red for a cancel or an error.
		int color = ((ColorDrawable) cal.findViewById(R.id.status_field).getBackground()).getColor();
		assertEquals(cal.getColor(green ? R.color.my_green : R.color.my_red), color);
	}

	private void waitNet(String value) throws InterruptedException {
		waitFor("net " + value, () -> text(cal, R.id.net_value).trim().equals(value));
	}

	@Test
	public void zeroGainSaveThenMainReconnects() throws Exception {
		openCalibration();
		// The start-up reads, in order: ID, IV, CE, FL, NR, NT and CG.
		assertEquals(List.of("ID", "IV", "CE", "FL", "NR", "NT", "CG"), sent());
		assertEquals("TAC: 1", text(cal, R.id.tac_text_value));
		assertEquals("10000", text(cal, R.id.edit_cg));
		waitNet("12.5");

		tapAndAnswer(R.id.setZeroButton, R.id.button_yes, null);
		waitStatus(R.string.calibrate_zero_ok, true);
		// Zeroing sends RT, then the CE1 enable, then CZ, after which net reads 0.0.
		assertEquals(List.of("RT", "CE1", "CZ"), sent());
		waitNet("0.0");

		device.setLoad(20.0);
		// Zero was taken where load 20.0 now reads 7.5, so it sits at 12.5.
		waitNet("7.5");
		tapAndAnswer(R.id.edit_cg, R.id.button_write, "1000");
		assertEquals("1000", text(cal, R.id.edit_cg));
		tapAndAnswer(R.id.setGainButton, R.id.button_yes, null);
		waitStatus(R.string.calibrate_span_ok, true);
		assertEquals(List.of("RT", "CE1", "CG1000"), sent());
		// Gain 1000 scales the 7.5 above zero to 100.0.
		waitNet("100.0");

		tapAndAnswer(R.id.saveCalibrationButton, R.id.button_yes, null);
		waitStatus(R.string.calibrate_save_ok, true);
		waitFor("TAC 2", () -> text(cal, R.id.tac_text_value).equals("TAC: 2"));
		// Save sends CE1 and CS, then reads CE back; the TAC rises to 2 and calibration closes.
		assertEquals(List.of("CE1", "CS", "CE"), sent());
		assertFalse(device.calOpen);

		cal.findViewById(R.id.mainButton).performClick();
		assertTrue(cal.isFinishing());
		shadowOf(main).receiveResult(started.intent, shadowOf(cal).getResultCode(), shadowOf(cal).getResultIntent());
		device.setLoad(27.5);
		// Load 27.5 is 15.0 above zero, twice 7.5, so it reads twice 100.0, showing main uses the
		// saved calibration.
		waitFor("main net", () -> text(main, R.id.net_value).trim().equals("200.0"));
		assertTrue(main.findViewById(R.id.calibrationButton).isEnabled());
	}

	@Test
	public void decimalPointAndFilterEditsWriteAndReadBack() throws Exception {
		openCalibration();
		sent();
		// Tapping net opens the decimal point entry; "2" sends DP2, and 12.5 shows as 12.50.
		tapAndAnswer(R.id.net_value, R.id.button_write, "2");
		waitStatus(R.string.decimal_point_set_ok, true);
		assertEquals(List.of("CE1", "DP2"), sent());
		waitNet("12.50");
		// The menu opens the same entry without a view tap, hence viewId 0 in the next call.
		shadowOf(cal).clickMenuItem(R.id.action_settings);
		tapAndAnswer(0, R.id.button_write, "0");
		waitNet("13."); // 12.5 in whole increments
		assertEquals(List.of("CE1", "DP0"), sent());

		// button_save writes FL4, reads FL back and sends WP, while button_write on NR sends only
		// NR5 and NR, so exactly one save is counted.
		tapAndAnswer(R.id.edit_fl, R.id.button_save, "4");
		waitStatus(R.string.value_saved_ok, true);
		assertEquals("4", text(cal, R.id.edit_fl));
		tapAndAnswer(R.id.edit_nr, R.id.button_write, "5");
		waitFor("NR 5", () -> text(cal, R.id.edit_nr).equals("5"));
		// An empty entry is sent as NT0.
		tapAndAnswer(R.id.edit_nt, R.id.button_write, "");
		waitFor("NT 0", () -> text(cal, R.id.edit_nt).equals("0"));
		assertEquals(List.of("FL4", "FL", "WP", "NR5", "NR", "NT0", "NT"), sent());
		assertEquals(1, device.saves);
	}

	@Test
	public void refusalsAndErrShowRedAndStopTheChain() throws Exception {
		openCalibration();
		sent();
		tapAndAnswer(R.id.setZeroButton, R.id.button_no, null);
		waitStatus(R.string.calibrate_zero_cancel, false);
		tapAndAnswer(R.id.setGainButton, R.id.button_no, null);
		waitStatus(R.string.calibrate_span_cancel, false);
		tapAndAnswer(R.id.saveCalibrationButton, R.id.button_no, null);
		waitStatus(R.string.calibrate_save_cancel, false);
		// Every refusal sends nothing to the device.
		assertEquals(List.of(), sent());

		device.set("CE", 7); // the counter moved on: the CE1 the screen read is refused
		// Kept to show that the refused chain never reached CZ.
		double zero = device.zero;
		tapAndAnswer(R.id.setZeroButton, R.id.button_yes, null);
		waitStatus(R.string.calibrate_enable_err, false);
		// The chain stops at the refused CE1, with no CZ.
		assertEquals(List.of("RT", "CE1"), sent());
		assertEquals(zero, device.zero, 0);
		assertTrue(cal.findViewById(R.id.setGainButton).isEnabled());

		cal.findViewById(R.id.status_field).performClick();
		tapAndAnswer(R.id.saveCalibrationButton, R.id.button_yes, null);
		waitStatus(R.string.calibrate_enable_err, false);
		// Save also stops at the refused CE1, and CE stays 7.
		assertEquals(List.of("CE1"), sent());
		assertEquals(7, device.get("CE"));
	}
}
