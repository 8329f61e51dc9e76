/*
 * Opens ScopeActivity from the main screen's value fields and records from a DeviceStandIn that
 * streams samples in real time, then reads the chart's private dataset and renderer by reflection.
 * The tests cover net and average recordings with and without GP packets, the marker lines and
 * chart title, the scope settings screen, and editing device parameters from the scope menu.
 * Before a scope opens, MainActivity reads a list of parameters from the device, which the tests
 * check as the last commands it received.
 */
package com.quasaren.andop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Scope net/gross and average recordings, scope settings and trigger edits. */
public class ScopeTest extends DeviceTest {
	/**
	 * The intent MainActivity started the scope with; its extras carry the rate and the trigger
	 * and delay values, and it is reused to hand the result back.
	 */
	private Intent scopeIntent;
	/**
	 * Kept so a test can pause and resume the scope after changing its settings.
	 */
	private ActivityController<ScopeActivity> scopeController;

	/** Taps a value field on the main screen and starts the ScopeActivity it asks for. */
	private ScopeActivity openScope(int fieldId) throws Exception {
		main.findViewById(fieldId).performClick();
		// The scope starts only once the parameter reads over the socket have finished, so this
		// waits instead of reading the started activity at once.
		waitFor("scope opened", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
		scopeIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		scopeController = Robolectric.buildActivity(ScopeActivity.class, scopeIntent).setup();
		return scopeController.get();
	}

	private List<String> last(int n) {
		// A view of the tail of the received list, taken at call time.
		return device.received.subList(device.received.size() - n, device.received.size());
	}

	private static void waitDone(ScopeActivity scope) throws InterruptedException {
		// Waiting for Done or Error and then asserting Done fails at once on an error instead of
		// running into the 10 s timeout.
		waitFor("recording done", () -> text(scope, R.id.device_id).matches("Recording (Done|Error)"));
		assertEquals("Recording Done", text(scope, R.id.device_id));
	}

	private static Object field(Object o, String name) {
		try {
			// getDeclaredField looks only at the runtime class itself, not at its superclasses.
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Opens the scope settings from the menu: the offset screen is asked for as given. */
	private static PreferenceFragment openSettings(ScopeActivity scope, boolean useOffset) {
		shadowOf(scope).clickMenuItem(R.id.menu_scope_settings);
		Intent prefsIntent = shadowOf(scope).getNextStartedActivity();
		// The default is the opposite of the expected value, so a missing extra fails as well.
		assertEquals(useOffset, prefsIntent.getBooleanExtra("use_offset", !useOffset));
		ScopePreferences prefs = Robolectric.buildActivity(ScopePreferences.class, prefsIntent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return (PreferenceFragment) prefs.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/** Sets a preference as its dialog does: the change listener first, then the value. */
	private static void set(PreferenceFragment fragment, String key, Object value) {
		Preference p = fragment.findPreference(key);
		Preference.OnPreferenceChangeListener l = p.getOnPreferenceChangeListener();
		// A listener that returns false vetoes the change, and then the value is not set, as in
		// the dialog.
		if (l != null && !l.onPreferenceChange(p, value))
			return;
		if (p instanceof ListPreference)
			((ListPreference) p).setValue((String) value);
		else if (p instanceof EditTextPreference)
			((EditTextPreference) p).setText((String) value);
		else
			((CheckBoxPreference) p).setChecked((Boolean) value);
	}

	private static String chartTitle(ScopeActivity scope) {
		return ((XYMultipleSeriesRenderer) field(scope, "mRenderer")).getChartTitle();
	}

	private static XYSeries series(ScopeActivity scope, int i) throws Exception {
		return ((XYMultipleSeriesDataset) field(scope, "mDataset")).getSeriesAt(i);
	}

	private static double minY(XYSeries s) {
		// On an empty series minY returns Double.MAX_VALUE and maxY its negative.
		double m = Double.MAX_VALUE;
		for (int i = 0; i < s.getItemCount(); i++)
			m = Math.min(m, s.getY(i));
		return m;
	}

	private static double maxY(XYSeries s) {
		double m = -Double.MAX_VALUE;
		for (int i = 0; i < s.getItemCount(); i++)
			m = Math.max(m, s.getY(i));
		return m;
	}

	/** A two-point marker line at the given sample: its x over the app's ms per sample. */
	private static void assertMarker(XYSeries marker, int sample, double msPerSample) {
		// The tolerance is one sample: 200 ms at the DeviceStandIn's 4 ms is sample 50, which the
		// app places at 50 × 4.096 ms.
		assertEquals(marker.getTitle(), sample, marker.getX(0) / msPerSample, 1);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void netRecordDrawsChartRecordsAgainOnLongPressAndReturnsToMain() throws Exception {
		startConnected(1210);
		// UR 3 gives the app 1953 / 8 = 244.125 samples/s, about 4.1 ms apart, close to the 4 ms
		// at which the DeviceStandIn streams.
		device.set("UR", 3); // 1953 / 8 = 244 samples/s in the app, the stand-in streams every 4 ms
		device.streamIntervalMs = 4;
		ScopeActivity scope = openScope(R.id.net_value);
		// These are the commands read when the net field is tapped, in this order.
		assertEquals(List.of("FM", "UR", "FL", "TL", "SD", "MT", "RW", "TT", "DP"), last(9));
		assertEquals(1953 / 8.0, scopeIntent.getDoubleExtra(MainActivity.SAMPLES_PR_SECOND, 0), 1e-9);
		assertEquals(175, scopeIntent.getIntExtra(MainActivity.TL_TRIGGER_LEVEL, 0));

		scope.findViewById(R.id.chart).performLongClick();
		waitDone(scope);
		XYSeries data = series(scope, 0);
		assertTrue(data.getItemCount() > 100);
		// The recording covers under 1000 ms, and its values run from 12.5 to 22.5.
		assertTrue(data.getX(data.getItemCount() - 1) < 1000);
		assertEquals(12.5, minY(data), 1e-9);
		assertEquals(22.5, maxY(data), 1e-9);
		assertEquals("Recorded Net Values", chartTitle(scope));

		// screenshot: the yellow sample line is drawn inside the chart
		View screen = scope.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The PNG goes to target when that folder exists, otherwise to the buildDir property or
		// the working folder.
		File dir = new File("target");
		if (!dir.isDirectory())
			dir = new File(System.getProperty("buildDir", "."));
		try (FileOutputStream out = new FileOutputStream(new File(dir, "andop-scope.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		int[] at = new int[2];
		// The drawn chart is the first child of the chart container, and its window position
		// bounds the pixel count.
		View chart = ((ViewGroup) scope.findViewById(R.id.chart)).getChildAt(0);
		chart.getLocationInWindow(at);
		int yellow = 0;
		for (int y = at[1]; y < at[1] + chart.getHeight(); y++)
			for (int x = at[0]; x < at[0] + chart.getWidth(); x++)
				if (bitmap.getPixel(x, y) == Color.YELLOW)
					yellow++;
		// More yellow pixels than half the chart's width means the sample line runs across much of
		// it.
		assertTrue("yellow pixels " + yellow, yellow > chart.getWidth() / 2);

		// a long press on the chart records again
		long t = SystemClock.uptimeMillis();
		// The press is held until the second SN arrives and only then released, so the long press
		// itself starts the new record.
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		waitFor("second record", () -> device.received.stream().filter("SN"::equals).count() == 2);
		chart.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 100, 0));
		waitDone(scope);
		assertTrue(series(scope, 0).getItemCount() > 100);

		// back on the main screen the app writes ID and connects again
		scope.finish();
		device.setLoad(20);
		int before = device.received.size();
		// Hands RESULT_OK back with the scope's own intent, as if the scope had closed, and main
		// then reconnects.
		shadowOf(main).receiveResult(scopeIntent, Activity.RESULT_OK, null);
		waitFor("values again", () -> text(main, R.id.net_value).trim().equals("20.0"));
		assertEquals("ID", device.received.get(before));
	}

	@Test
	public void averageRecordWithGpDrawsStartAndEndLinesAndGaInTitle() throws Exception {
		startConnected(1210);
		device.set("UR", 3);
		device.streamIntervalMs = 4;
		device.set("SD", 200); // the measure window (SD 200 .. SD+MT 500) lies in the item's hold
		device.itemPeriodMs = 3000; // one item in the recording
		ScopeActivity scope = openScope(R.id.average_value);
		assertEquals(200, scopeIntent.getIntExtra(MainActivity.SD_START_DELAY, 0));
		shadowOf(scope).clickMenuItem(R.id.menu_start_record);
		// The trigger level read from the device, 175, is shown while waiting.
		assertEquals("Waiting for Trigger (175)", text(scope, R.id.device_id));
		waitDone(scope);
		assertTrue(device.received.contains("GP-1"));

		// App milliseconds per sample: 1000 / 244.125 ≈ 4.096.
		double ms = 1000 / (1953 / 8.0);
		XYSeries data = series(scope, 0);
		// TL 175 with DP 1 is 17.5, so the first sample is at or just above the trigger.
		assertTrue("trigger sample " + data.getY(0), data.getY(0) >= 17.5 && data.getY(0) < 18); // TL 175, DP 1
		for (int i = 0; i < data.getItemCount(); i++) // one decimal, as DP 1 says
			assertEquals(Math.round(data.getY(i) * 10) / 10.0, data.getY(i), 1e-9);
		assertEquals(22.5, maxY(data), 1e-9);
		assertMarker(series(scope, 2), 200 / 4, ms); // status 4 after SD, the stand-in's 4 ms samples
		assertMarker(series(scope, 3), 500 / 4, ms); // status 0 after SD + MT
		assertEquals(22.5, series(scope, 3).getY(1), 1e-9); // marker lines span the data
		waitFor("GA in title", () -> chartTitle(scope).equals("Average Measurement = 22.5"));
	}

	@Test
	public void averageRecordWithoutGpDrawsSdAndMtLinesFromTheOffset() throws Exception {
		startConnected(7210);
		device.set("FM", 1); // 600 / 3 = 200 samples/s, as the stand-in streams (5 ms)
		device.set("FL", 3);
		ScopeActivity scope = openScope(R.id.average_value);
		assertEquals(List.of("FM", "UR", "FL", "TL", "SD", "MT", "DP"), last(7)); // no RW, TT
		assertEquals(200, scopeIntent.getDoubleExtra(MainActivity.SAMPLES_PR_SECOND, 0), 1e-9);

		// the settings for a device without GP offer the start offset
		PreferenceFragment fragment = openSettings(scope, true);
		set(fragment, "averageOffset", "100");
		// averageOffset is offered only for a device without GP; pausing and resuming the scope
		// makes it use the new value.
		scopeController.pause().resume();

		scope.findViewById(R.id.chart).performLongClick();
		waitDone(scope);
		assertTrue(device.received.containsAll(List.of("SA", "SN")));
		XYSeries data = series(scope, 0);
		// The first point sits at the 100 ms offset, and no all-nines start marker value gets into
		// the data.
		assertEquals(100, data.getX(0), 1e-9);
		assertTrue("no start marker in the data: " + maxY(data), maxY(data) < 100);
		assertEquals(22.5, maxY(data), 1e-9);
		assertEquals("SD", series(scope, 1).getTitle());
		// The SD line is at 50 ms and the MT line at 350 ms, and the MT line reaches the data's
		// maximum.
		assertEquals(50, series(scope, 1).getX(0), 1e-9);
		assertEquals(350, series(scope, 2).getX(0), 1e-9);
		assertEquals(22.5, series(scope, 2).getY(1), 1e-9);
		waitFor("GA in title", () -> chartTitle(scope).equals("Average Measurement = 22.5"));
	}

	@Test
	public void settingsChangeTheNextRecordAndEditsWriteAndReadBack() throws Exception {
		startConnected(1210);
		device.set("UR", 3);
		device.streamIntervalMs = 4;
		ScopeActivity scope = openScope(R.id.gross_value);

		PreferenceFragment fragment = openSettings(scope, false);
		// For a device with GP the offset preference is absent.
		assertNull(fragment.findPreference("averageOffset"));
		set(fragment, "sampleTimeNetGross", "500");
		String title = fragment.findPreference("sampleTimeNetGross").getTitle().toString();
		// The sample-time title shows the chosen value in brackets.
		assertTrue(title, title.endsWith("(500)"));
		set(fragment, "lineWidthScopeSetup", "4");
		set(fragment, "useTrigger", true);
		set(fragment, "triggerIncrements", "200");
		fragment.getActivity().finish();
		// Finishing the settings and pausing and resuming the scope puts the new record time, line
		// width and trigger into use.
		scopeController.pause().resume();

		shadowOf(scope).clickMenuItem(R.id.menu_start_record);
		assertEquals("Waiting for Trigger (200)", text(scope, R.id.device_id));
		waitDone(scope);
		XYSeries data = series(scope, 0);
		// A trigger of 200 increments at DP 1 is 20.0, so the first sample lies above it, and the
		// 500 ms record time caps the last x.
		assertTrue("starts above the trigger: " + data.getY(0), data.getY(0) > 20.0);
		assertTrue(data.getX(data.getItemCount() - 1) < 500);
		assertEquals(4f, ((XYMultipleSeriesRenderer) field(scope, "mRenderer")).getSeriesRendererAt(0).getLineWidth(), 0);

		// edit TL, SD, MT, RW, TT: each is written, read back and shown; Save also sends WP
		String[] names = { "TL", "SD", "MT", "RW", "TT" };
		// The edit menu lists TL, SD, MT, RW and TT in that order; each gets 120 plus its
		// position, written with Write except TT, which uses Save.
		for (int pos = 0; pos < names.length; pos++) {
			shadowOf(scope).clickMenuItem(R.id.menu_command_edit);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(pos);
			enterValue(scope, String.valueOf(120 + pos), pos == 4 ? R.id.button_save : R.id.button_write);
			String name = names[pos];
			int value = 120 + pos;
			// Waits until the scope's own field for the name, such as mTL, holds the value read
			// back.
			waitFor(name + " read back", () -> (int) field(scope, "m" + name) == value);
			assertEquals(value, device.get(name));
		}
		// The single Save press must raise the DeviceStandIn's save count to one.
		waitFor("saved", () -> device.saves == 1);
		shadowOf(scope).clickMenuItem(R.id.menu_command_edit);
		// Each menu item ends with a line break and the value it now holds.
		CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
		for (int pos = 0; pos < names.length; pos++)
			assertTrue(items[pos].toString(), items[pos].toString().endsWith("\n" + (120 + pos)));
	}
}
