package com.quasaren.andop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import devicestandin.DeviceStandIn;

/**
 * Runs MainActivity as a returning user whose stored settings point at a device stand-in on a
 * loopback port. The main looper moves in steps of 5 ms while the socket threads run in real time.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTest {
	protected DeviceStandIn device;
	protected ActivityController<MainActivity> controller;
	protected MainActivity main;

	/** Starts a stand-in with the given id and MainActivity over WiFi, and waits for the loop reader. */
	protected MainActivity startConnected(int deviceId) throws Exception {
		return startConnected(new DeviceStandIn(deviceId));
	}

	/** The same with a stand-in preset before the app connects. */
	protected MainActivity startConnected(DeviceStandIn preset) throws Exception {
		device = preset;
		storeWifiAddress("127.0.0.1:" + device.startTcp(0));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		waitFor("values shown", () -> text(main, R.id.net_value).trim().length() > 0
				&& !text(main, R.id.gross_value).trim().isEmpty());
		return main;
	}

	/** Stores what a returning WiFi user has: the disclaimer read and the given address. */
	protected static void storeWifiAddress(String socket) {
		Context context = org.robolectric.RuntimeEnvironment.getApplication();
		context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
				.putBoolean(MainActivity.DISCLAMER_TEXT_READ, true)
				.putInt(MainActivity.PREFERRED_DEVICE_INTERFACE, MainActivity.PREFERRED_DEVICE_INTERFACE_WIFI)
				.putString(MainActivity.PREFERRED_SOCKET_ADDRESS, socket).commit();
	}

	/**
	 * Takes the EnterValueActivity that the parent started, types the value, presses the button and
	 * hands the result back to the parent.
	 */
	protected static void enterValue(Activity parent, String value, int buttonId) {
		IntentForResult request = shadowOf(parent).getNextStartedActivityForResult();
		assertEquals(EnterValueActivity.class.getName(), request.intent.getComponent().getClassName());
		EnterValueActivity enter = Robolectric.buildActivity(EnterValueActivity.class, request.intent).setup().get();
		EditText field = enter.findViewById(R.id.edit_command);
		// the field has the focus, as on a device; Robolectric keeps getCurrentFocus apart
		shadowOf(enter).setCurrentFocus(field);
		field.setText(value);
		enter.findViewById(buttonId).performClick();
		shadowOf(parent).receiveResult(request.intent, shadowOf(enter).getResultCode(), shadowOf(enter).getResultIntent());
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Moves the main looper until the condition holds, for at most 10 s. */
	protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 2000; i++) {
			if (condition.getAsBoolean())
				return;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
			Thread.sleep(5);
		}
		fail("timed out waiting for " + what);
	}

	@After
	public void stopDevice() {
		if (controller != null)
			controller.pause().stop().destroy();
		if (device != null)
			device.close();
	}
}
