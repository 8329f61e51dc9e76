package com.quasaren.andop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the scope recordings rest on (trigger search, GP packets, cut, rates). */
@RunWith(RobolectricTestRunner.class)
public class ScopeRulesTest {

	private static byte[] b(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	/** A service that has had the ID and IV replies of the given device and is idle. */
	private static ComDeviceService connected(int id, int version) {
		ComDeviceService svc = new ComDeviceService();
		svc.setHandler(new Handler(Looper.getMainLooper()));
		svc.resetAll(); // the reply buffer is static: drop what an earlier test left
		svc.setState(ComDeviceService.STATE_CONNECTING, ComDeviceService.COMMAND_STATE_ID);
		for (byte[] reply : new byte[][] { b(String.format("D:%04d\r", id)), b(String.format("V:%03d\r", version)) })
			svc.CommandResponceReceived(reply, reply.length);
		svc.setState(ComDeviceService.STATE_IDLE, ComDeviceService.COMMAND_STATE_NONE);
		return svc;
	}

	/** Runs the app's socket reader over the chunks, one chunk per read; returns what it wrote. */
	private static String read(ComDeviceService svc, byte[]... chunks) {
		Iterator<byte[]> it = Arrays.asList(chunks).iterator();
		InputStream in = new InputStream() {
			@Override
			public int read() {
				throw new UnsupportedOperationException();
			}

			@Override
			public int read(byte[] buf, int off, int len) {
				if (!it.hasNext())
					return -1;
				byte[] c = it.next();
				System.arraycopy(c, 0, buf, off, c.length);
				return c.length;
			}
		};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertThrows(IOException.class, () -> WifiService.readDevice(svc, in, out)); // at the end of the chunks
		return out.toString();
	}

	/** A GP-1 packet: 6 BCD digits of net increments, or 5 with the short layout bit 0x80. */
	private static byte[] gp(int status, long counts, int flags) {
		boolean shortLayout = (flags & 0x80) != 0;
		long a = Math.abs(counts);
		int[] d = new int[6];
		for (int i = (shortLayout ? 4 : 5); i >= 0; i--, a /= 10)
			d[i] = (int) (a % 10);
		return new byte[] { 'P', (byte) (status | flags), (byte) (shortLayout ? 0 : d[5]), 0, 0,
				(byte) ((counts < 0 ? 0x80 : 0) | d[0]), (byte) (d[1] << 4 | d[2]), (byte) (d[3] << 4 | d[4]), 0x0D };
	}

	@Test
	public void triggerSearchFindsTheLineAboveTheTriggerOverSplitChunks() {
		ComDeviceService svc = connected(1210, 123);
		assertTrue(svc.RequestStreamStart(1, 1000, true, 150, 1)); // SN, trigger above 15.0
		assertEquals("", read(svc, b("19.9\rN+0015.0\rN+00"), b("15.1\rN+00"), b("16.0\r")));
		assertEquals("N+0015.1\rN+0016.0\r", svc.mTmpStreamBuffer);

		// average without GP: the all-nines start marker, split over two chunks, starts the
		// recording after it and switches the device to SN
		svc = connected(7210, 123);
		assertTrue(svc.RequestStreamStart(3, 1000, false, 0, 1));
		assertEquals("SN\r", read(svc, b("N+0012.5\rN+0012.5\rN+99"), b("99.9\rN+0017.6\r"), b("N+0018.1\r")));
		assertEquals("N+0017.6\rN+0018.1\r", svc.mTmpStreamBuffer);
	}

	@Test
	public void gpPacketsSplitOverReadsAreDecodedFromTheFirstStatus2Packet() {
		ComDeviceService svc = connected(1210, 123);
		assertTrue(svc.RequestStreamStart(3, 1000, false, 0, 1)); // GP-1
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (byte[] p : new byte[][] { gp(0, 125, 0), gp(2, 175, 0), gp(4, -1234, 0x80), gp(4, 999999, 0x20), gp(0, 225, 0) })
			all.writeBytes(p);
		byte[] s = all.toByteArray(); // packets at 0, 9, 18, 27 (over: no sample) and 36
		read(svc, Arrays.copyOfRange(s, 0, 14), Arrays.copyOfRange(s, 14, 21), Arrays.copyOfRange(s, 21, 44),
				Arrays.copyOfRange(s, 44, 45));
		assertTrue(svc.mStreamingStarted);
		assertEquals("N+0001752\rN-0012344\rN+0002250\r", svc.mConvertedStreamBuffer);
	}

	@Test
	public void gpLinesDropTheStatusDigitSetTheMarkersAndAreCutToTheRecordTime() {
		connected(1210, 123); // a GP and RW device
		AnDOPCommonService.InitComDeviceService();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScopeActivity.class)
				.putExtra(MainActivity.SCOPE_ACTIVITY, ScopeActivity.SCOPE_ACTIVITY_AVERAGE)
				.putExtra(MainActivity.SAMPLES_PR_SECOND, 100.0).putExtra(MainActivity.DP_DISPLAY_POINT, 1);
		ScopeActivity scope = Robolectric.buildActivity(ScopeActivity.class, intent).setup().get();
		String statuses = "0".repeat(15) + "2".repeat(10) + "4".repeat(30) + "0".repeat(15) + "3".repeat(10) + "0".repeat(40);
		StringBuilder lines = new StringBuilder();
		for (int k = 0; k < statuses.length(); k++)
			lines.append(String.format("N+%06d%c\r", 125 + k, statuses.charAt(k)));
		scope.putResponseMessageInView(lines.toString());

		XYMultipleSeriesDataset dataset = (XYMultipleSeriesDataset) org.robolectric.util.ReflectionHelpers
				.getField(scope, "mDataset");
		XYSeries data = dataset.getSeriesAt(0);
		assertEquals(100, data.getItemCount()); // 1000 ms at 100 samples/s of the 120 lines
		assertEquals(990, data.getX(99), 1e-9);
		assertEquals(12.5, data.getY(0), 1e-9);
		assertEquals(14.5, data.getY(20), 1e-9); // "N+0001452" with status 2
		assertEquals(22.4, data.getY(99), 1e-9);
		double[] markers = { 150, 250, 550, 700, 800 }; // Trig, Start, End, Re Start, Re End
		for (int i = 0; i < markers.length; i++)
			assertEquals(dataset.getSeriesAt(i + 1).getTitle(), markers[i], dataset.getSeriesAt(i + 1).getX(0), 1e-9);
	}

	@Test
	public void sampleRateByDevice() {
		assertEquals(1953, connected(1210, 123).CalcSamplesPrSecond(0, 3, 0), 1e-9); // FL counts only in FM 1
		assertEquals(1953 / 12.0, connected(1210, 123).CalcSamplesPrSecond(1, 3, 2), 1e-9);
		assertEquals(600 / 8.0, connected(7213, 123).CalcSamplesPrSecond(0, 0, 3), 1e-9);
		assertEquals(90 / 3.0, connected(6810, 399).CalcSamplesPrSecond(0, 0, 2), 1e-9); // LDU68: 1, 2, 3
		assertEquals(80 / 2.0, connected(6810, 400).CalcSamplesPrSecond(0, 0, 1), 1e-9);
		assertEquals(172 / 128.0, connected(6910, 123).CalcSamplesPrSecond(0, 0, 7), 1e-9);
		assertEquals(100, connected(1234, 123).CalcSamplesPrSecond(1, 8, 7), 1e-9); // not in the table
	}

	@Test
	public void triggerValueByDecimals() {
		ComDeviceService svc = connected(1210, 123);
		int[][] cases = { { 0, 150 }, { 1, 175 }, { 2, 1234 }, { 4, 5 }, { 3, 123456 } };
		double[] values = { 150, 17.5, 12.34, 0.0005, 123.456 };
		for (int i = 0; i < cases.length; i++) {
			svc.CalcTriggerValueToDouble(cases[i][0], cases[i][1]);
			assertEquals(values[i], svc.mTriggerValue, 1e-12);
		}
	}
}
