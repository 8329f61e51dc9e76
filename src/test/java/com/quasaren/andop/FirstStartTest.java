/*
 * Starts MainActivity with no stored preferences and checks the disclaimer dialog it shows:
 * accepting stores that it was read and leads on to choosing an interface, and cancelling finishes
 * the activity.
 */
package com.quasaren.andop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import java.io.InputStream;
import java.time.Duration;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The disclaimer on first start. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

	private AlertDialog startAndGetDisclaimer(MainActivity activity) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		InputStream raw = activity.getResources().openRawResource(R.raw.disclaimer);
		// The \A delimiter matches only at the start of input, so next() returns the whole raw
		// resource, which must equal the dialog's message.
		String text = new Scanner(raw).useDelimiter("\\A").next();
		assertEquals(text, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		return dialog;
	}

	@Test
	public void acceptStoresReadAndStartsConnectionSetup() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		AlertDialog dialog = startAndGetDisclaimer(activity);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Moves the main looper 600 ms so what the accept click set going has run before the
		// stored flag and the started activity are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

		assertTrue(activity.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
				.getBoolean(MainActivity.DISCLAMER_TEXT_READ, false));
		// no interface stored yet: the interface list opens
		assertEquals(ListSelectActivity.class.getName(),
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void cancelFinishes() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		startAndGetDisclaimer(activity).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs what the cancel click posted before isFinishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
