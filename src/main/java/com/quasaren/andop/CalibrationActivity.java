/*
 * Runs the device calibration screen. It shows live net and sample readings, edits filter level,
 * no-motion range and time, decimal point and span increments, and runs zero, gain and save
 * calibration through the shared ComDeviceService. Taps open EnterValueActivity or
 * ConfirmActivity. onActivityResult turns their answers into a first device write and stores the
 * command that ends the sequence in mCurrentCommandForEdit and mCurrentCommandValue. InnerHandler
 * advances each sequence only when the previous write reports success, reads edited values back,
 * and sends WP when a save was asked for. AnDOPCommonService.InitComDeviceService must have run
 * before onCreate.
 */
package com.quasaren.andop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class CalibrationActivity extends Activity {

	/**
	 * The process-wide service from AnDOPCommonService. Fetching it in onCreate hands it this
	 * screen's InnerHandler, which then handles its state messages.
	 */
	private ComDeviceService mComDeviceService = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calibration);

		// Starts with no pending save, no queued command and an empty TAC value. A CE write sent
		// before any CE read-back carries the empty string.
		mWriteAndSaveCommandValue_WP = false;
		mCurrentCommandForEdit = ComDeviceService.COMMAND_STATE_NONE;
		mCurrentCommandValue = "";
		mCurrentTacValue = "";

		setupViews();

		// The handler is created and passed to the service here, before onStart calls
		// ConnectDevice, so the connection state messages find it.
		mHandler = new InnerHandler(this);
		mComDeviceService = AnDOPCommonService.getComDeviceService(mHandler);

		String deviceName = getIntent().getStringExtra("device_name_info");
		// Makes OK the result the caller sees if the screen is closed with back. Only a lost
		// connection returns RESULT_CANCELED.
		setResult(RESULT_OK);
		mDeviceInfoTextView.setText(deviceName);
		// Both readouts show the service's initial text until GN and GS readings arrive with
		// STATE_LOOP_READER_STARTED.
		mDeviceNetValueTextView.setText(mComDeviceService
				.GetDeviceInitDisp());
		mDeviceSampleValueTextView.setText(mComDeviceService
				.GetDeviceInitDisp());
	}

	@Override
	public void onStart() {
		super.onStart();
		// Connects each time the screen becomes visible and passes the calibration origin tag.
		mComDeviceService.ConnectDevice(MainActivity.CONNECTING_FROM_CALIBRATION);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.calibration, menu);
		return true;
	}

	/**
	 * Records FL as the command under edit. A Write result then writes FL directly, and a Save
	 * result writes it and sends WP after the value is read back.
	 */
	public void onFilterLevelField(View view) {
		Intent intent = new Intent(this, EnterValueActivity.class);
		intent.putExtra(EnterValueActivity.COMMAND_LABEL, getString(R.string.text_fl));
		mCurrentCommandForEdit = ComDeviceService.COMMAND_STATE_FL;
		startActivityForResult(intent, CALL_ENTER_VALUE);
	}

	/**
	 * Same flow as the filter level field, for command NR.
	 */
	public void onMotionRangeField(View view) {
		Intent intent = new Intent(this, EnterValueActivity.class);
		intent.putExtra(EnterValueActivity.COMMAND_LABEL, getString(R.string.text_nr));
		mCurrentCommandForEdit = ComDeviceService.COMMAND_STATE_NR;
		startActivityForResult(intent, CALL_ENTER_VALUE);
	}
	/**
	 * Same flow as the filter level field, for command NT.
	 */
	public void onMotionTimeField(View view) {
		Intent intent = new Intent(this, EnterValueActivity.class);
		intent.putExtra(EnterValueActivity.COMMAND_LABEL, getString(R.string.text_nt));
		mCurrentCommandForEdit = ComDeviceService.COMMAND_STATE_NT;
		startActivityForResult(intent, CALL_ENTER_VALUE);
	}
	/**
	 * Shares the decimal point dialog with the settings menu item.
	 */
	public void onDecimalPointField(View view) {
		SetDecimalPoint();
	}

	public void onSpanIncrementsField(View view) {
		Intent intent = new Intent(this, EnterValueActivity.class);
		// This field only fills the local text. Set gain later sends that text as the value of
		// command CG.
		intent.putExtra(EnterValueActivity.DISABLE_SAVE, true);
		intent.putExtra(EnterValueActivity.WRITE_AS_OK, true);
		intent.putExtra(EnterValueActivity.TITLE_TEXT,
				getString(R.string.enter_cg_value_text));
		intent.putExtra(EnterValueActivity.COMMAND_LABEL, getString(R.string.text_cg));
		// Save is hidden here, so the dialog returns only RESULT_WRITE, which fills the span field
		// without writing, or a cancel, which is ignored.
		mCurrentCommandForEdit = ComDeviceService.COMMAND_STATE_CG;
		startActivityForResult(intent, CALL_ENTER_VALUE);
	}

	/**
	 * Tapping the status field clears and hides it.
	 */
	public void onStatusField(View view) {
		resetStatusField();
	}
	/**
	 * Only RESULT_OK from the confirmation starts set zero. No or back returns RESULT_CANCELED and
	 * shows the red cancel message.
	 */
	public void onSetZeroButton(View view) {
		Intent intent = new Intent(this, ConfirmActivity.class);
		intent.putExtra(ConfirmActivity.CONFIRM_MESSAGE,
				getString(R.string.calibrate_zero_alert));
		startActivityForResult(intent, CALL_SETZERO_CONFIRM);
	}

	public void onSetGainButton(View view) {
		Intent intent = new Intent(this, ConfirmActivity.class);
		intent.putExtra(ConfirmActivity.CONFIRM_MESSAGE,
				getString(R.string.calibrate_span_alert));
		startActivityForResult(intent, CALL_SETGAIN_CONFIRM);
	}

	public void onSaveCalibrationButton(View view) {
		Intent intent = new Intent(this, ConfirmActivity.class);
		intent.putExtra(ConfirmActivity.CONFIRM_MESSAGE,
				getString(R.string.calibrate_save_alert));
		startActivityForResult(intent, CALL_SAVECALIB_CONFIRM);
	}

	/**
	 * Returns RESULT_OK to the caller with an empty Intent and closes the screen.
	 */
	public void onMainButton(View view) {
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns false for unknown items so the platform can handle them.
		boolean rc = false;
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_settings:
			SetDecimalPoint();
			rc = true;
			break;
		default:
			break;
		}
		return rc;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Answers from EnterValueActivity. RESULT_CANCEL, RESULT_CANCELED and any other code fall
		// to the inner default and change nothing.
		case CALL_ENTER_VALUE:
			switch (resultCode) {
			case EnterValueActivity.RESULT_WRITE: {
				String commandEdit = data
						.getStringExtra(EnterValueActivity.COMMAND_EDIT_VALUE);
				// A plain write must not trigger command WP when the read-back arrives.
				mWriteAndSaveCommandValue_WP = false;
				switch (mCurrentCommandForEdit) {
				case ComDeviceService.COMMAND_STATE_DP:{
					// decimal point is written after the TAC write succeeded
					mCurrentCommandValue = commandEdit;
					mComDeviceService.WriteCommand(ComDeviceService.COMMAND_STATE_CE, mCurrentTacValue );
				}	break;
				case ComDeviceService.COMMAND_STATE_CG:
					mDeviceSpanIncrementsValueText.setText(commandEdit);
					break;
				// FL, NR and NT are written directly. The handler reads each one back after a
				// successful write and shows the device's value.
				default:
					mComDeviceService.WriteCommand(mCurrentCommandForEdit,
							commandEdit);
					break;
				}
			}	break;
			// Only FL, NR and NT can arrive here, since the DP and CG dialogs hide Save. For NR
			// the steps are: write NR, read NR back, send WP, then show the saved message once WP
			// succeeds.
			case EnterValueActivity.RESULT_SAVE:{
				String commandEdit = data
						.getStringExtra(EnterValueActivity.COMMAND_EDIT_VALUE);
				// checkForDoSendSaveCommand sends WP once the written value has been read back.
				mWriteAndSaveCommandValue_WP = true;
				mComDeviceService.WriteCommand(mCurrentCommandForEdit,
						commandEdit);
			}	break;
			default:
				break;
			}
			break;
		case CALL_SETZERO_CONFIRM: {
			switch (resultCode) {
			case RESULT_OK: {
				// The chain is RT, then CE with the TAC value, then CZ. The handler sends each
				// step when the previous write succeeds.
				mCurrentCommandForEdit = ComDeviceService.COMMAND_STATE_CZ;
				mCurrentCommandValue = "";
				// The yellow wait message stays until a later success or failure status replaces
				// it through setStatusField.
				mDeviceStatusTextView.setVisibility(View.VISIBLE);
				mDeviceStatusTextView
						.setText(getString(R.string.calibrate_zero_wait));
				mDeviceStatusTextView.setBackgroundResource(R.color.yellow);
				mComDeviceService
						.WriteCommand(ComDeviceService.COMMAND_STATE_RT);
			}break;
			default:
				mDeviceStatusTextView.setVisibility(View.VISIBLE);
				mDeviceStatusTextView
						.setText(getString(R.string.calibrate_zero_cancel));
				mDeviceStatusTextView.setBackgroundResource(R.color.my_red);
				break;
			}
		}break;
		case CALL_SETGAIN_CONFIRM: {
			switch (resultCode) {
			case RESULT_OK: {
				// This is the same chain as set zero, but it ends with CG carrying the span
				// increments text.
				mCurrentCommandForEdit = ComDeviceService.COMMAND_STATE_CG;
				// The value is captured when the user confirms. For span text 1000 the chain ends
				// by writing CG with 1000, and later edits to the field do not change it.
				mCurrentCommandValue = mDeviceSpanIncrementsValueText.getText()
						.toString();
				mDeviceStatusTextView.setVisibility(View.VISIBLE);
				mDeviceStatusTextView
						.setText(getString(R.string.calibrate_span_wait));
				mDeviceStatusTextView.setBackgroundResource(R.color.yellow);
				mComDeviceService
						.WriteCommand(ComDeviceService.COMMAND_STATE_RT);
				}break;
			default:
				mDeviceStatusTextView.setVisibility(View.VISIBLE);
				mDeviceStatusTextView
						.setText(getString(R.string.calibrate_span_cancel));
				mDeviceStatusTextView.setBackgroundResource(R.color.my_red);
				break;
			}
		}	break;
		case CALL_SAVECALIB_CONFIRM:
			switch (resultCode) {
			case RESULT_OK:{
				// The chain is CE with the TAC value, then CS. Success re-reads CE to refresh the
				// TAC display.
				mCurrentCommandForEdit = ComDeviceService.COMMAND_STATE_CS;
				mCurrentCommandValue = "";
				// CS is not among the CE-success cases that disable controls, so the screen stays
				// usable while saving.
				mComDeviceService.WriteCommand(ComDeviceService.COMMAND_STATE_CE, mCurrentTacValue );
			}	break;
			default:
				mDeviceStatusTextView.setVisibility(View.VISIBLE);
				mDeviceStatusTextView
						.setText(getString(R.string.calibrate_save_cancel));
				mDeviceStatusTextView.setBackgroundResource(R.color.my_red);
				break;
			}
			break;
		// The lost-connection alert has no No button. Whatever it returns, the screen ends and
		// reports RESULT_CANCELED to its caller.
		case CALL_LOST_CONNECTION:{
			Intent intent = new Intent();
			setResult(RESULT_CANCELED, intent);
			finish();
		}break;
		}
	}
	
	/**
	 * Opens the value dialog without Save, so only a Write or a cancel can come back for DP.
	 */
	public void SetDecimalPoint() {
		Intent intent = new Intent(this, EnterValueActivity.class);
		intent.putExtra(EnterValueActivity.DISABLE_SAVE, true);
		intent.putExtra(EnterValueActivity.TITLE_TEXT,
				getString(R.string.enter_dp_value_text));
		intent.putExtra(EnterValueActivity.COMMAND_LABEL, getString(R.string.text_dp));
		// The case COMMAND_STATE_DP branch of onActivityResult holds the entered value and sends it
		// only after command CE succeeds.
		mCurrentCommandForEdit = ComDeviceService.COMMAND_STATE_DP;
		startActivityForResult(intent, CALL_ENTER_VALUE);
	}


	private InnerHandler mHandler = null;

	private TextView mDeviceInfoTextView;
	private TextView mDeviceNetValueTextView;
	private TextView mDeviceSampleValueTextView;
	private TextView mDeviceCurrentTacValueTextView;
	private TextView mDeviceFilterLevelValueText;
	private TextView mDeviceNoMotionRangeValueText;
	private TextView mDeviceNoMotionTimeValueText;
	private TextView mDeviceSpanIncrementsValueText;

	private Button mSetZeroButton;
	private Button mSetGainButton;
	private Button mSaveCalibrationButton;
	private Button mMainButton;
	private TextView mDeviceStatusTextView;
	/**
	 * Command that ends the current dialog or sequence. onActivityResult reads it to choose the
	 * write, and the handler reads it after RT and CE succeed to choose the next step.
	 */
	private int mCurrentCommandForEdit;
	/**
	 * Value sent with the final command after CE succeeds: the entered DP value, the span text for
	 * CG, or empty for CZ and CS.
	 */
	private String mCurrentCommandValue;
	/**
	 * Last TAC text read with CE. Every CE write in the zero, gain, save and decimal point
	 * sequences sends it back.
	 */
	private String mCurrentTacValue;
	/**
	 * True only between a Save result and the read-back that sends WP. A Write result clears it.
	 */
	private boolean mWriteAndSaveCommandValue_WP;

	/**
	 * Distinct request codes let onActivityResult tell apart the value dialog, the three
	 * confirmations and the lost-connection alert.
	 */
	private final static int CALL_ENTER_VALUE = 20;
	private final static int CALL_SETZERO_CONFIRM = 50;
	private final static int CALL_SETGAIN_CONFIRM = 51;
	private final static int CALL_SAVECALIB_CONFIRM = 52;
	private final static int CALL_LOST_CONNECTION = 41;

	/**
	 * Static and holding the activity weakly, so queued messages do not keep a finished screen
	 * alive. Messages arriving after it is collected are dropped.
	 */
	static class InnerHandler extends Handler {
		WeakReference<CalibrationActivity> mCalibrationActivity;

		public InnerHandler(CalibrationActivity calibrationActivity) {
			mCalibrationActivity = new WeakReference<CalibrationActivity>(calibrationActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			CalibrationActivity calibrationActivity = mCalibrationActivity.get();
			if(calibrationActivity != null){
				// what gives the message kind, arg1 the connection or transfer state, and arg2 the
				// command that state refers to.
				switch (msg.what) {
				case MainActivity.MESSAGE_TOAST:
					Toast.makeText(calibrationActivity.getApplicationContext(),
							msg.getData().getString("toast"),
							Toast.LENGTH_SHORT).show();
					break;
				case MainActivity.MESSAGE_BLUETOOTH_STATE_CHANGE:
				case MainActivity.MESSAGE_WIFI_STATE_CHANGE:
					// Bluetooth and Wi-Fi changes are both tested against
					// WifiService.STATE_CONNECTION_LOST, and other states are ignored here.
					switch (msg.arg1) {
					case WifiService.STATE_CONNECTION_LOST:
						// connection to the device was lost
						calibrationActivity.lostConnection();
						break;
					default:
						break;
					}
					break;
				case MainActivity.MESSAGE_DEVICE_STATE_CHANGE:
					switch (msg.arg1) {
					// Connected: shows the device name from the message, enables the controls and
					// clears any old status.
					case ComDeviceService.STATE_CONNECTED:
						calibrationActivity.mDeviceInfoTextView.setText(msg.getData().getString(
								"device_name_info"));
						calibrationActivity.enableButtonsAndFields(true);
						calibrationActivity.resetStatusField();
						break;
					// A new connection attempt disables the controls until STATE_CONNECTED.
					case ComDeviceService.STATE_START_CONNECTING:
						calibrationActivity.mDeviceInfoTextView.setText(msg.getData().getString(
								"device_message"));
						calibrationActivity.enableButtonsAndFields(false);
						calibrationActivity.resetStatusField();
						break;
					case ComDeviceService.STATE_CONNECTING:
						calibrationActivity.mDeviceInfoTextView.setText(msg.getData().getString(
								"device_message"));
						break;
					case ComDeviceService.STATE_MESSAGE_WRITTEN_OK:
						// command written successfully
						switch (msg.arg2) {
						case ComDeviceService.COMMAND_STATE_CE:{
							// Zero and gain disable the controls and switch the service to its
							// long timeout before the calibration command goes out. DP and CS go
							// straight on.
							switch (calibrationActivity.mCurrentCommandForEdit) {
							case ComDeviceService.COMMAND_STATE_CZ:
							case ComDeviceService.COMMAND_STATE_CG:{
								calibrationActivity.enableButtonsAndFields(false);
								calibrationActivity.mComDeviceService.UseLongTimeTimeout(true);
							}	break;
							default:
								break;
							}
							// Sends the command queued by onActivityResult. Examples are DP with
							// the entered value, or CS with no value.
							calibrationActivity.mComDeviceService.WriteCommand(
									calibrationActivity.mCurrentCommandForEdit, 
									calibrationActivity.mCurrentCommandValue);
						}	break;
						// Zero done: the controls come back, since the CE success step disabled
						// them.
						case ComDeviceService.COMMAND_STATE_CZ:
							calibrationActivity.enableButtonsAndFields(true);
							calibrationActivity.setStatusField(calibrationActivity.getString(R.string.calibrate_zero_ok),  true);
							break;
						// After a write succeeds the value is requested back. Its reply at
						// STATE_MESSAGE_RECEIVED_OK updates the field and may send WP.
						case ComDeviceService.COMMAND_STATE_NR:{
							calibrationActivity.setStatusField(calibrationActivity.getString(R.string.value_written_ok), true);
							calibrationActivity.mComDeviceService.RequestDeviceCommand(ComDeviceService.COMMAND_STATE_NR);
						}	break;
						case ComDeviceService.COMMAND_STATE_NT:{
							calibrationActivity.setStatusField(calibrationActivity.getString(R.string.value_written_ok), true);
							calibrationActivity.mComDeviceService.RequestDeviceCommand(ComDeviceService.COMMAND_STATE_NT);
						}	break;
						case ComDeviceService.COMMAND_STATE_FL:{
							calibrationActivity.setStatusField(calibrationActivity.getString(R.string.value_written_ok), true);
							calibrationActivity.mComDeviceService.RequestDeviceCommand(ComDeviceService.COMMAND_STATE_FL);
						}	break;
						// In this screen CG is written only at the end of set gain, because the
						// span field never writes. Success re-enables the controls disabled at CE.
						case ComDeviceService.COMMAND_STATE_CG:{
							calibrationActivity.enableButtonsAndFields(true);
							calibrationActivity.setStatusField(calibrationActivity.getString(R.string.calibrate_span_ok), true);
						}	break;
						case ComDeviceService.COMMAND_STATE_RT:{
							// Only zero and span calibration continue after RT. Other RT results
							// end here.
							switch (calibrationActivity.mCurrentCommandForEdit) {
							case ComDeviceService.COMMAND_STATE_CZ:
							case ComDeviceService.COMMAND_STATE_CG:{
								calibrationActivity.mComDeviceService.WriteCommand(ComDeviceService.COMMAND_STATE_CE, calibrationActivity.mCurrentTacValue );
							}	break;
							default:
								break;
							}
						}	break;
						case ComDeviceService.COMMAND_STATE_DP:
							calibrationActivity.setStatusField(calibrationActivity.getString(R.string.decimal_point_set_ok), true);
							break;
							case ComDeviceService.COMMAND_STATE_CS: {
								calibrationActivity.setStatusField(calibrationActivity.getString(R.string.calibrate_save_ok),  true);
								// Re-reads CE so the TAC display and mCurrentTacValue follow the
								// saved calibration.
								calibrationActivity.mComDeviceService.RequestDeviceCommand(ComDeviceService.COMMAND_STATE_CE);
							}
							break;
						// Last step of a write-and-save.
						case ComDeviceService.COMMAND_STATE_WP:{
							calibrationActivity.setStatusField(calibrationActivity.getString(R.string.value_saved_ok), true);
						}	break;
						// Any other successful write just hides the status field.
						default:
							calibrationActivity.resetStatusField();
							break;
						}
						break;
					case ComDeviceService.STATE_MESSAGE_RECEIVED_OK:
						// value read from the device
						switch (msg.arg2) {
						case ComDeviceService.COMMAND_STATE_CE:
							// Later command CE writes in every chain send this value.
							calibrationActivity.mCurrentTacValue = msg.getData().getString("device_message");
							calibrationActivity.mDeviceCurrentTacValueTextView.setText(calibrationActivity.getString(R.string.tac_value) + " " + calibrationActivity.mCurrentTacValue);
							break;
						// Fills the span field that set gain later sends as the CG value.
						case ComDeviceService.COMMAND_STATE_CG:
							calibrationActivity.mDeviceSpanIncrementsValueText.setText(msg.getData()
									.getString("device_message"));
							break;
						case ComDeviceService.COMMAND_STATE_NT:
							calibrationActivity.mDeviceNoMotionTimeValueText.setText(msg.getData()
									.getString("device_message"));
							// Reads of NR, NT and FL complete a write-and-save, and the save
							// command goes out from here.
							calibrationActivity.checkForDoSendSaveCommand();
							break;
						case ComDeviceService.COMMAND_STATE_NR:
							calibrationActivity.mDeviceNoMotionRangeValueText.setText(msg.getData()
									.getString("device_message"));
							calibrationActivity.checkForDoSendSaveCommand();
							break;
						case ComDeviceService.COMMAND_STATE_FL:
							calibrationActivity.mDeviceFilterLevelValueText.setText(msg.getData()
									.getString("device_message"));
							calibrationActivity.checkForDoSendSaveCommand();
							break;
						default:
							break;
						}
						break;
					case ComDeviceService.STATE_LOOP_READER_STARTED:
						// display values
						switch (msg.arg2) {
						// GN fills the net readout and GS the sample readout. Other commands are
						// ignored.
						case ComDeviceService.COMMAND_STATE_GN:
							calibrationActivity.mDeviceNetValueTextView.setText(msg.getData()
									.getString("device_message"));
							break;
						case ComDeviceService.COMMAND_STATE_GS:
							calibrationActivity.mDeviceSampleValueTextView.setText(msg.getData()
									.getString("device_message"));
							break;
						default:
							break;
						}
						break;
					case ComDeviceService.STATE_MESSAGE_WRITTEN_ERR:
						// command write failed
						switch (msg.arg2) {
						// A failed CE stops any sequence, since the next step is sent only on
						// success. The controls need no re-enabling, because the calibration
						// sequences disable them only after CE succeeds.
						case ComDeviceService.COMMAND_STATE_CE:{
							calibrationActivity.setStatusField(calibrationActivity.getString(R.string.calibrate_enable_err),  false);
						}	break;
						// CZ and CG failures re-enable the controls that the CE success step
						// disabled.
						case ComDeviceService.COMMAND_STATE_CZ:{
							calibrationActivity.enableButtonsAndFields(true);
							calibrationActivity.setStatusField(calibrationActivity.getString(R.string.calibrate_zero_err),  false);
						}	break;
						case ComDeviceService.COMMAND_STATE_CG:{
							calibrationActivity.enableButtonsAndFields(true);
							calibrationActivity.setStatusField(calibrationActivity.getString(R.string.calibrate_span_err),  false);
						}	break;
						case ComDeviceService.COMMAND_STATE_CS:{
							calibrationActivity.setStatusField(calibrationActivity.getString(R.string.calibrate_save_err), false);
						}	break;
						case ComDeviceService.COMMAND_STATE_DP: {
							calibrationActivity.setStatusField(calibrationActivity.getString(R.string.decimal_point_set_err), false);
						}	break;
						// A failed RT stops zero or gain before CE is written.
						case ComDeviceService.COMMAND_STATE_RT: {
							calibrationActivity.setStatusField(calibrationActivity.getString(R.string.rt_reset_tare_err), false);
						} break;
						default:
							calibrationActivity.setStatusField(calibrationActivity.getString(R.string.general_write_err),  false);
							break;
						}
						break;
					}
					break;
				}
			}
		}
	}

	private void setupViews() {

		mDeviceInfoTextView = (TextView) findViewById(R.id.device_id);
		mDeviceNetValueTextView = (TextView) findViewById(R.id.net_value);
		mDeviceSampleValueTextView = (TextView) findViewById(R.id.sample_value);
		mDeviceCurrentTacValueTextView = (TextView) findViewById(R.id.tac_text_value);
		mDeviceFilterLevelValueText = (TextView) findViewById(R.id.edit_fl);
		mDeviceNoMotionRangeValueText = (TextView) findViewById(R.id.edit_nr);
		mDeviceNoMotionTimeValueText = (TextView) findViewById(R.id.edit_nt);
		mDeviceSpanIncrementsValueText = (TextView) findViewById(R.id.edit_cg);
		mDeviceStatusTextView = (TextView) findViewById(R.id.status_field);
		mSetZeroButton = (Button) findViewById(R.id.setZeroButton);
		mSetGainButton = (Button) findViewById(R.id.setGainButton);
		mSaveCalibrationButton = (Button) findViewById(R.id.saveCalibrationButton);
		mMainButton = (Button) findViewById(R.id.mainButton);
		// Controls stay disabled until the device reports a connection (STATE_CONNECTED).
		// This call must come after every lookup above, since it touches those views.
		enableButtonsAndFields(false);
	}

	/**
	 * Clears first, then shows the message on green for success or red for failure. Does nothing
	 * if the status view was not found.
	 */
	private final void setStatusField(final String message, final boolean ok) {
		if(mDeviceStatusTextView != null) {
			resetStatusField();
			mDeviceStatusTextView.invalidate();
			mDeviceStatusTextView.setVisibility(View.VISIBLE);
			mDeviceStatusTextView.setText(message);
			if (ok)
				mDeviceStatusTextView.setBackgroundResource(R.color.my_green);
			else
				mDeviceStatusTextView.setBackgroundResource(R.color.my_red);
		}
	}

	/**
	 * INVISIBLE keeps the field's layout space, so the screen does not shift when status messages
	 * come and go.
	 */
	private final void resetStatusField() {
		if(mDeviceStatusTextView != null) {
			mDeviceStatusTextView.setText("");
			mDeviceStatusTextView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The main button is enabled whatever the argument, so the screen can be left while the
	 * calibration controls are locked.
	 */
	private final void enableButtonsAndFields(final boolean enabled) {
		mDeviceFilterLevelValueText.setEnabled(enabled);
		mDeviceNoMotionRangeValueText.setEnabled(enabled);
		mDeviceNoMotionTimeValueText.setEnabled(enabled);
		mDeviceSpanIncrementsValueText.setEnabled(enabled);
		mSetZeroButton.setEnabled(enabled);
		mSetGainButton.setEnabled(enabled);
		mSaveCalibrationButton.setEnabled(enabled);
		mMainButton.setEnabled(true);
	}
	/**
	 * Sends WP at most once per Save request. Clearing the flag keeps later read-backs of NR, NT
	 * or FL from saving again.
	 */
	private final void checkForDoSendSaveCommand() {
		if (mWriteAndSaveCommandValue_WP) {
			mComDeviceService.WriteCommand(ComDeviceService.COMMAND_STATE_WP);
			mWriteAndSaveCommandValue_WP= false;
		}
	}
	/**
	 * Shows a one-button alert whose default result is OK. The CALL_LOST_CONNECTION case closes
	 * the screen once it returns.
	 */
	private void lostConnection() {
		Intent intent = new Intent(this, ConfirmActivity.class);
		intent.putExtra(ConfirmActivity.DISABLE_NO, true);
		intent.putExtra(ConfirmActivity.YES_AS_OK, true);
		intent.putExtra(ConfirmActivity.CONFIRM_MESSAGE,
				getString(R.string.connection_lost_alert));
		startActivityForResult(intent, CALL_LOST_CONNECTION);
	}
}
