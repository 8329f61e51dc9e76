/*
 * Runs a text terminal: typed commands go to a ComDeviceService obtained from AnDOPCommonService,
 * and replies come back as Handler messages that are appended to a scrolling view. Preferences,
 * read at creation and on every resume, control whether requests are echoed, whether lines are
 * numbered and whether the input is cleared after sending. One line counter, shared by echoed
 * requests and replies, supplies the numbers and clears the view once it passes 400. Clearing the
 * view and handling a lost connection both go through ConfirmActivity started for a result, and
 * onActivityResult acts on the answer.
 */
package com.quasaren.andop;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class TerminalActivity extends Activity {
	private SharedPreferences mPreferences;
	/**
	 * These starting values act as defaults, because getPreferences passes the current field value
	 * when a key is absent.
	 */
	private boolean mShowRequest = false;
	private boolean mDisplayLineNumbers = false;
	private boolean mClearAfterSend = false;
	/**
	 * Lines shown so far, counting echoed requests and replies together; it supplies line numbers
	 * and triggers the automatic clear.
	 */
	private int mDeviceCommandResponseTextViewLineCounter = 0;

	private ComDeviceService mComDeviceService = null;
	private TextView mDeviceInfoTextView;
	private EditText mDeviceCommandRequestEditText;
	private TextView mDeviceCommandResponseTextView;
	private ScrollView mDeviceCommandResponseScrollView;
	/**
	 * Once the counter is above this, the next reply clears the view before it is shown.
	 */
	private static final int MAX_LINES_IN_RESPONSE_VIEW = 400;
	private InnerHandler mHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// mPreferences must be assigned first, since getPreferences reads from it.
		getPreferences();
		setContentView(R.layout.activity_terminal);
		// The layout must be set before setupTerminal, whose findViewById calls search it.
		setupTerminal();
		// The handler is created before the service is fetched, so the service is given this
		// activity's live handler.
		mHandler = new InnerHandler(this);
		mComDeviceService = AnDOPCommonService.getComDeviceService(mHandler);
		String str = getIntent().getStringExtra("device_name_info");

		// The caller sees RESULT_OK unless a lost connection later replaces it with
		// RESULT_CANCELED.
		setResult(RESULT_OK);
		mDeviceInfoTextView.setText(str);
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		// Reading again on resume applies changes made in TerminalPreferences once the user
		// returns.
		getPreferences();
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_terminal, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not listed here return false, leaving them to the default handling.
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.menu_terminal_clear:
        	confirmClearResponseView();
            handled = true;
            break;

        case R.id.menu_terminal_settings:
        	doPreferences();
            handled = true;
            break;
        }

        return handled;
    }

    private void doPreferences() {
        Intent i = new Intent(this, TerminalPreferences.class);
        startActivity(i);
    }

    private void getPreferences() {
        // Each field passes its own value as the default, so an absent key leaves it unchanged.
        mShowRequest = mPreferences.getBoolean("showRequest", mShowRequest);
        mDisplayLineNumbers = mPreferences.getBoolean("lineNumbers", mDisplayLineNumbers);
        mClearAfterSend = mPreferences.getBoolean("clearRequest", mClearAfterSend);
    }

    public void onTextSendClicked(View v) {
    	// Only empties the request field; nothing is sent.
    	mDeviceCommandRequestEditText.setText("");
    }
    
    public void onResquestButtonClicked(View v) {    	
    	SendMessageOnButtonClick();
    }
    
    /**
	 * Result will be -1 for OK, 0 otherwise
	 * 
	 */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// The request code used by confirmClearResponseView.
			case MainActivity.REQUEST_CLEAR_RESPONSE_VIEW: {
				if (resultCode == Activity.RESULT_OK) {					
					clearResponseView();
				}
				break;
			}
			// The request code used by lostConnection. Any result closes the terminal and
			// reports RESULT_CANCELED to the caller.
			case MainActivity.REQUEST_LEAVE_ACTIVITY_VIEW: {				
				Intent intent = new Intent();
				setResult(Activity.RESULT_CANCELED, intent);
				finish();
				break;
			}
		}
	}

    public void SendMessageOnButtonClick() {
		// The text is read before any clearing, so the field is emptied only after the message has
		// been sent.
		sendMessage(mDeviceCommandRequestEditText.getText().toString());
		if (mClearAfterSend)
			mDeviceCommandRequestEditText.setText("");
	}

	private void lostConnection() {
		// Whatever result this confirmation returns, onActivityResult closes the terminal.
		Intent intent = new Intent(this, ConfirmActivity.class);
		intent.putExtra("disable_no", true);
		intent.putExtra("yes_as_ok", true);
		intent.putExtra("confirm_message", getString(R.string.connection_lost_alert));
		startActivityForResult(intent, MainActivity.REQUEST_LEAVE_ACTIVITY_VIEW);		
	}
	
	private void setupTerminal() {
		mDeviceInfoTextView = (TextView) findViewById(R.id.device_id);
		
		mDeviceCommandRequestEditText = (EditText) findViewById(R.id.text_send);
				
		mDeviceCommandResponseTextView = (TextView) findViewById(R.id.command_response_textview);
		
		mDeviceCommandResponseScrollView = (ScrollView) findViewById(R.id.command_response_scrollview);
		
		mDeviceCommandRequestEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Pressing the keyboard's done action sends like the button does; returning false
				// leaves the event unconsumed.
				if (actionId == EditorInfo.IME_ACTION_DONE) {					
					SendMessageOnButtonClick();
				}
				return false;
			}
		});

	}

	private void scrollToBottom() {
		// Posting delays the scroll until pending layout has run, so it reaches text that was just
		// appended.
		mDeviceCommandResponseScrollView.post(new Runnable() {
			@Override
			public void run() {
				mDeviceCommandResponseScrollView.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
    }
	
	private void sendMessage(String message) {		
		// Empty input is neither echoed nor sent.
		if (message.length() > 0) {
			if (mShowRequest) {
				// An echoed request uses up a line number, so numbering runs on across requests
				// and replies.
				++mDeviceCommandResponseTextViewLineCounter;
				if (mDisplayLineNumbers)
					mDeviceCommandResponseTextView
							.append(String.format("%03d", mDeviceCommandResponseTextViewLineCounter) + ": ");
				mDeviceCommandResponseTextView
						.append(getString(R.string.command_request_text) + ' ' + message + '\n');
				scrollToBottom();
			}
			// The command is sent whether or not it is echoed.
			mComDeviceService.WriteCommandTerminal(message);
		}
	}

	public void putResponseMessageInView(String message) {
		String str = "";
		int length = message.length();
		if (length > 0) {
			if (mDeviceCommandResponseTextViewLineCounter > MAX_LINES_IN_RESPONSE_VIEW) {
				mDeviceCommandResponseTextViewLineCounter = 0;
				clearResponseView();
			}
			++mDeviceCommandResponseTextViewLineCounter;
			if (mDisplayLineNumbers)
				str = String.format("%03d", mDeviceCommandResponseTextViewLineCounter) + ": ";
			// each carriage return becomes a line break, numbering the following line if any
			for (int i = 0; i < length; ++i) {
				// Example with numbering on and the counter at 10: "OK\rREADY\r" becomes "011:
				// OK\n012: READY\n" and leaves the counter at 12; the trailing '\r' takes no
				// number, and every other character, including '\n', is copied unchanged.
				if (message.charAt(i) == '\r') {
					str += '\n';
					if (i < length - 1) {
						++mDeviceCommandResponseTextViewLineCounter;
						if (mDisplayLineNumbers)
							str += String.format("%03d", mDeviceCommandResponseTextViewLineCounter) + ": ";
					}
				} else {
					str += message.charAt(i);
				}
			}
			// The whole converted reply is added in a single append.
			mDeviceCommandResponseTextView.append(str);
			scrollToBottom();
		}
	}
	
	private void confirmClearResponseView() {
		Intent intent = new Intent(this, ConfirmActivity.class);
		intent.putExtra("confirm_message", this.getString(R.string.confirm_clear_view_text));
		startActivityForResult(intent, MainActivity.REQUEST_CLEAR_RESPONSE_VIEW);
	}

	public void clearResponseView() {
		// Resetting the counter together with the text makes numbering restart at 001.
		mDeviceCommandResponseTextView.setText("");
		mDeviceCommandResponseTextViewLineCounter = 0;
	}

	/**
	 * Static, holding the activity only weakly, so queued messages do not keep a finished activity
	 * in memory; messages that arrive after it has been collected are dropped.
	 */
	static class InnerHandler extends Handler {
		WeakReference<TerminalActivity> mTerminalActivity;

		public InnerHandler(TerminalActivity terminalActivity) {
			mTerminalActivity = new WeakReference<TerminalActivity>(terminalActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			TerminalActivity terminalActivity = mTerminalActivity.get();
			if (terminalActivity != null) {
				// Only terminal responses carrying "device_message", toasts, and a lost Bluetooth or
				// WiFi link are acted on; all others are ignored.
				switch (msg.what) {
				case MainActivity.MESSAGE_DEVICE_STATE_CHANGE:
					Bundle bundle = msg.getData();
					switch (msg.arg1) {
					// Within device state changes, only terminal replies are handled; other states
					// are ignored.
					case ComDeviceService.STATE_RECEIVED_TERMINAL_RESPONSE:
						terminalActivity.putResponseMessageInView(bundle.getString("device_message"));
						break;
					}
					break;
				case MainActivity.MESSAGE_TOAST:
					Toast.makeText(terminalActivity.getApplicationContext(), msg.getData().getString("toast"),
							Toast.LENGTH_SHORT).show();
					break;
				case MainActivity.MESSAGE_BLUETOOTH_STATE_CHANGE:
				case MainActivity.MESSAGE_WIFI_STATE_CHANGE:
					switch (msg.arg1) {
					// The WifiService connection-lost state is checked for both Bluetooth and WiFi
					// messages.
					case WifiService.STATE_CONNECTION_LOST:
						terminalActivity.lostConnection();						
						break;
					}
				}
			}
		}
	}
}
