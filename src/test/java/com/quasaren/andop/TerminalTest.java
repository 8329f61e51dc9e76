/*
 * Tests the terminal screen opened from the connected main screen: typed commands go to the device
 * unchanged, replies are appended to the response view, view settings change how lines are shown,
 * and leaving returns a result that main acts on. Robolectric controllers build each child
 * activity from the intent its parent started. Results are handed back with receiveResult, so each
 * test plays both sides of startActivityForResult. openTerminal must run first, because it fills
 * the three fields the other helpers use.
 */
package com.quasaren.andop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The terminal (send, replies, view settings, clear, back to main). */
public class TerminalTest extends DeviceTest {
	/**
	 * Set by openTerminal: the terminal's controller, its activity, and main's start request,
	 * whose intent is later used to hand the result back.
	 */
	private ActivityController<TerminalActivity> tc;
	private TerminalActivity term;
	private IntentForResult started;

	/** Taps terminalButton on the connected main screen and opens the terminal it starts. */
	private void openTerminal() throws Exception {
		startConnected(1210);
		main.findViewById(R.id.terminalButton).performClick();
		waitFor("terminal started", () -> (started = shadowOf(main).getNextStartedActivityForResult()) != null);
		assertEquals(TerminalActivity.class.getName(), started.intent.getComponent().getClassName());
		// setup() takes the terminal through create, start and resume with main's intent.
		tc = Robolectric.buildActivity(TerminalActivity.class, started.intent).setup();
		term = tc.get();
	}

	private EditText input() {
		return term.findViewById(R.id.text_send);
	}

	private String view() {
		return text(term, R.id.command_response_textview);
	}

	/** Types the command and presses the send button, then waits for the view to end with expected. */
	private void send(String command, String expected) throws InterruptedException {
		input().setText(command);
		term.findViewById(R.id.button_send).performClick();
		waitFor("view ending " + expected, () -> view().endsWith(expected));
	}

	/** Sets the checkboxes in TerminalPreferences, opened from the terminal menu, and returns. */
	private void settings(boolean showRequest, boolean lineNumbers, boolean clearRequest) {
		shadowOf(term).clickMenuItem(R.id.menu_terminal_settings);
		Intent intent = shadowOf(term).getNextStartedActivity();
		ActivityController<TerminalPreferences> pc = Robolectric.buildActivity(TerminalPreferences.class, intent).setup();
		// Runs pending main-looper work so the preference fragment is in place before it is looked
		// up.
		shadowOf(Looper.getMainLooper()).idle();
		PreferenceFragment screen = (PreferenceFragment) pc.get().getFragmentManager().findFragmentById(android.R.id.content);
		((CheckBoxPreference) screen.findPreference("showRequest")).setChecked(showRequest);
		((CheckBoxPreference) screen.findPreference("lineNumbers")).setChecked(lineNumbers);
		((CheckBoxPreference) screen.findPreference("clearRequest")).setChecked(clearRequest);
		pc.pause().stop().destroy();
		// Cycling the terminal through pause and resume lets it pick up the changed settings
		// before the next send.
		tc.pause().resume();
	}

	@Test
	public void commandsGoOutRawRepliesShownAndBackReconnects() throws Exception {
		openTerminal();
		assertEquals(text(main, R.id.device_id), text(term, R.id.device_id));
		List<String> received = device.received;
		int before = received.size();
		send("FL", "FL2\n");
		input().setText("NR");
		input().onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The keyboard Done action sends just like the button; with these settings the view holds
		// only the raw replies.
		waitFor("NR reply", () -> view().equals("FL2\nNR2\n"));
		assertEquals(List.of("FL", "NR"), received.subList(before, received.size()));
		// Without the clear-request setting, the typed text stays in the input.
		assertEquals("NR", input().getText().toString());

		term.onBackPressed();
		assertTrue(term.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(term).getResultCode());
		// Hands the terminal's result to main, which makes main reconnect.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(term).getResultIntent());
		device.setLoad(20.0);
		waitFor("values again", () -> text(main, R.id.net_value).trim().equals("20.0"));
		// Skips the two commands sent from the terminal; after them, main's reconnect goes ID, ID,
		// IV, GT.
		assertEquals(List.of("ID", "ID", "IV", "GT"), received.subList(before + 2, before + 6));
		assertTrue(main.findViewById(R.id.terminalButton).isEnabled());
	}

	/** Lost connection in a child screen: a dropped WiFi link asks, closes with RESULT_CANCELED, main shows not connected. */
	@Test
	public void lostLinkAsksThenClosesCanceled() throws Exception {
		openTerminal();
		device.close();
		IntentForResult[] confirm = new IntentForResult[1];
		waitFor("lost link confirm", () -> (confirm[0] = shadowOf(term).getNextStartedActivityForResult()) != null);
		assertEquals(term.getString(R.string.connection_lost_alert), confirm[0].intent.getStringExtra(MainActivity.CONFIRM_MESSAGE));
		// Answering the lost-link question finishes the terminal with RESULT_CANCELED rather than
		// OK.
		shadowOf(term).receiveResult(confirm[0].intent, Activity.RESULT_OK, null);
		assertTrue(term.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(term).getResultCode());
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertEquals(main.getString(R.string.no_hb_device_connected), text(main, R.id.device_id));
	}

	@Test
	public void settingsNumberLinesShowRequestsAndClearTheInput() throws Exception {
		openTerminal();
		settings(true, true, true);
		send("FL", "001: > FL\n002: FL2\n");
		assertEquals("", input().getText().toString());
		settings(false, false, false);
		// Turning the settings off leaves earlier lines as they were; only the new reply comes
		// unnumbered and without its request.
		send("NR", "002: FL2\nNR2\n");
		assertEquals("NR", input().getText().toString());
	}

	@Test
	public void clearMenuAsksFirstAndLongViewClearsPast400Lines() throws Exception {
		openTerminal();
		settings(false, true, false);
		send("FL", "001: FL2\n");
		// The first pass answers No and the view is kept; the second answers Yes and the view is
		// emptied.
		for (int yes = 0; yes < 2; yes++) {
			shadowOf(term).clickMenuItem(R.id.menu_terminal_clear);
			IntentForResult r = shadowOf(term).getNextStartedActivityForResult();
			ConfirmActivity confirm = Robolectric.buildActivity(ConfirmActivity.class, r.intent).setup().get();
			confirm.findViewById(yes == 1 ? R.id.button_yes : R.id.button_no).performClick();
			shadowOf(term).receiveResult(r.intent, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
			assertEquals(yes == 1 ? "" : "001: FL2\n", view());
		}
		// 400 replies, in batches below the 200-byte packet size (above it the service keeps only one reply)
		for (int n = 0; n < 400; n += 25) {
			for (int i = 0; i < 25; i++) {
				input().setText("ID");
				term.findViewById(R.id.button_send).performClick();
			}
			String last = String.format("%03d: D:1210\n", n + 25);
			waitFor(last, () -> view().endsWith(last));
		}
		send("IV", "401: V:123\n");
		input().setText("IV");
		term.findViewById(R.id.button_send).performClick();
		waitFor("cleared view", () -> view().equals("001: V:123\n"));
	}
}
