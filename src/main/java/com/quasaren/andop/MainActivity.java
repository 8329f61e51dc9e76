package com.quasaren.andop;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * This is a demonstration of a simple connection to a HB DI.
 * Simple commands are send and received on the selected device connection
 */

public class MainActivity extends Activity {
	// Debugging
	private static final String TAG = "AnDOP";
	private static final boolean D = true;

	// Message types sent from ComDeviceService to the Handler
	public static final int MESSAGE_BLUETOOTH_STATE_CHANGE 	= 1;
	public static final int MESSAGE_WIFI_STATE_CHANGE 		= 2;
	public static final int MESSAGE_DEVICE_STATE_CHANGE 	= 3;
	public static final int MESSAGE_STATUS 					= 4;
	public static final int MESSAGE_TOAST 					= 5;
	
	// Intent request codes
	public static final int REQUEST_SELECT_DEVICE_INTERFACE 	= 1;
	public static final int REQUEST_CONNECT_BT_DEVICE 			= 2;
	public static final int REQUEST_GET_WIFI_DEVICE_ADDRESS 	= 3;
	public static final int REQUEST_GET_SUB_ADDRESS_ADDRESS 	= 4;
	public static final int REQUEST_ENABLE_BT 					= 10;
	public static final int REQUEST_FOR_VALUE 					= 20;
	public static final int REQUEST_NO_WIFI_CONNECTION			= 70;

	public static final int REQUEST_FOR_TERMINAL_RETURN		= 30;
	public static final int REQUEST_FOR_CALIBRATION_RETURN		= 31;

	public static final int REQUEST_FOR_SCOPE_NET_RETURN		= 32;
	public static final int REQUEST_FOR_SCOPE_GROSS_RETURN		= 33;
	public static final int REQUEST_FOR_SCOPE_AVERAGE_RETURN	= 34;

	public static final int REQUEST_CLEAR_RESPONSE_VIEW 		= 40;
	public static final int REQUEST_LEAVE_ACTIVITY_VIEW 		= 41;

	public static final int REQUEST_CALIBRATE_ZERO				= 50;
	public static final int REQUEST_CALIBRATE_SPAN				= 51;
	public static final int REQUEST_CALIBRATE_SAVE				= 52;
	
	public static final int REQUEST_REMOVE_LIST_ITEM			= 60;
	
	/*
	 * some defines for start new activity
	 */
	public static final String TOAST 					= "toast";
	public static final String DEVICE_MESSAGE 			= "device_message";
	public static final String DEVICE_NAME_INFO 		= "device_name_info";
	public static final String BLUETOOTH_DEVICE_NAME 	= "bluetooth_device_name";

	public static final String SCOPE_ACTIVITY			= "scope_activity";
	
	public static final String TITLE_TEXT 				= "title_text";

	public static final String DISABLE_NO				= "disable_no";
	public static final String DISABLE_SAVE				= "disable_save";

	public static final String YES_AS_OK				= "yes_as_ok";

	public static final String WRITE_AS_OK				= "write_as_ok";
	
	public static final String WIFI_AVAILABLE			= "wifi_available";
	public static final String BLUETOOTH_AVAILABLE		= "bluetooth_available";
	public static final String WIFI_DEVICE_NAME			= "wifi_device_name";

	public static final String USE_OFFSET				= "use_offset";
	
	public static final String SAMPLES_PR_SECOND		= "samples_pr_second";
	public static final String DP_DISPLAY_POINT			= "dp_display_point";
	public static final String MT_MEASURE_TIME			= "mt_measure_time";
	public static final String RW_RE_TRIGGER_WINDOW		= "rw_re_trigger_window";
	public static final String SD_START_DELAY			= "sd_start_delay";
	public static final String TL_TRIGGER_LEVEL			= "tl_trigger_level";
	public static final String TT_RE_TRIGGER_TIME		= "tt_re_trigger_time";
	
	public static final String COMMAND_LABEL 			= "command_label";
	public static final String CONFIRM_MESSAGE 			= "confirm_message";

	public static final String SUB_ADDRESS				= "sub_address";

	public static final int CONNECTING_FROM_MAIN			= 1;
	public static final int CONNECTING_FROM_CALIBRATION	= 2;


	// Name of the connected bluetooth device
	private String mConnectedBluetoothDeviceName;
	private String mCurrentBluetoothDeviceAddress;

	// Name of the member data connected wifi device
	private String mCurrentWifiIPAddressPort;

	// Name of the current selected subAddress
	private String mCurrentSubAddressStr;

    /**
     * Preferred network interface to use, saved when a new interface is selected.
     * Used to set the initial network interface to use in the dialog box for
     * selecting a network interface.
     */
    private int mCurrentDeviceInterface;

	// Constants that indicates to the currently active network interface 
	public static final String PREFERRED_DEVICE_INTERFACE	= "PREFERRED_DEVICE_INTERFACE";
	public static final String PREFERRED_BT_DEVICE			= "PREFERRED_BT_DEVICE";
	public static final String PREFERRED_SOCKET_ADDRESS		= "PREFERRED_SOCKET_ADDRESS";
	public static final String PREFERRED_SUB_ADDRESS		= "PREFERRED_SUB_ADDRESS";
	
	public static final String DISCLAMER_TEXT_READ			= "DISCLAMER_TEXT_READ";
	
	public static final int PREFERRED_DEVICE_INTERFACE_NONE		= 1;
	public static final int PREFERRED_DEVICE_INTERFACE_WIFI 	= 2;
	public static final int PREFERRED_DEVICE_INTERFACE_BT 		= 3;
 
	public static final int DEVICE_CONNECT_TIMEOUT 				= 500;

	private BluetoothAdapter mBluetoothAdapter 	= null;
	private WifiManager mWifiAdapter 			= null;

	// Service:s used for connect/send/receive on interface
	private ComDeviceService mComDeviceService 	= null;

	// get preferences
    private SharedPreferences mPrivatePreferences;
    private SharedPreferences mSubAddressPreferences;
    private SharedPreferences.Editor mEditor;

    private TextView mDeviceInfoTextView;
    private TextView mDeviceNetValueTextView;
    private TextView mDeviceGrossValueTextView;
    private TextView mDeviceAverageValueTextView;
    private TextView mDeviceStatusTextView;
    private TextView mDeviceCurrentTareValueTextView;
    
    private TextView mDeviceFilterLevelValueText;
    private TextView mDeviceNoMotionRangeValueText;
    private TextView mDeviceNoMotionTimeValueText;

    private Button mSetTareButton;
    private Button mResetTareButton;
    private Button mCalibrationButton;
    private Button mTerminalButton;

    private boolean mBluetoothServiceStarted;
    private boolean mWifiServiceStarted;
    private boolean mReceiverRegistered;
    private boolean mUsingBluetoothService;
    private boolean mUsingWifiService;
    private boolean mHBDeviceConnected;
    private boolean mDisclamerTextIsread;

	/*** START for scope activity data fields ***/
    private int mDP = 0;
    private int mFL = 0;
    private int mFM = 0;
    private int mMT = 0;
    private int mRW = 0;
    private int mUR = 0;
    private int mSD = 0;
    private int mTL = 0;
    private int mTT = 0;

	/*** END for scope activity data fields ***/
	
	private boolean mScopeActivityOngoing;
	
	/**
	 * Which child activity to start once the read loop reports that it has stopped.
	 */
	private static final int WAITING_TO_START_NOTHING = 1;
	private static final int WAITING_TO_START_TERMINAL = 2;
	private static final int WAITING_TO_START_CALIBRATION = 3;
	private static final int WAITING_TO_START_SCOPE_NET = 4;
	private static final int WAITING_TO_START_SCOPE_GROSS = 5;
	private static final int WAITING_TO_START_SCOPE_AVERAGE = 6;

	private int mWaitingToStartActivity;

	// for restart connection when cancel BT enable request
	public static final int START_ACTIVITY_AFTER_BT_ENABLED_NONE = 1;
	public static final int START_ACTIVITY_AFTER_BT_ENABLED_BT_MENU = 2;
	public static final int START_ACTIVITY_AFTER_BT_ENABLED_BT_CONNECT = 3;

	private int mStartActivityAfterBtEnabled;

	// for restart connection when cancel WiFi enable request
	public static final int START_ACTIVITY_AFTER_WIFI_ENABLED_NONE = 1;
	public static final int START_ACTIVITY_AFTER_WIFI_ENABLED_WIFI_MENU = 2;
	public static final int START_ACTIVITY_AFTER_WIFI_ENABLED_WIFI_CONNECT = 3;

	private int mStartActivityAfterWifiEnabled;
	
	private ConnectionSelectDelayTimer mConnectionSelectDelayTimer;
	private BlootoothRequestDelayTimer mBluetoothRequestDelayTimer;
	private ConnectionStartDelayTimer mConnectionStartDelayTimer;
	private DeviceConnectDelayTimer mDeviceConnectDelayTimer;

	private int mCurrentCommandForEdit;   // command in process of editing
	private boolean mWriteAndSaveCommandValue_WP;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (D) Log.e(TAG, "+++ ON CREATE +++");

		// Each timer runs once for 500 ms. The onTick bodies are empty, so only onFinish does any
		// work.
		mConnectionSelectDelayTimer = new ConnectionSelectDelayTimer(500,500);
		mBluetoothRequestDelayTimer = new BlootoothRequestDelayTimer(500,500);
		mConnectionStartDelayTimer = new ConnectionStartDelayTimer(500,500);
		mDeviceConnectDelayTimer = new DeviceConnectDelayTimer(500,500);
		
        // Create instance for Handler 
        mHandler = new InnerHandler(this);
        
        // default mode to None
        mCurrentDeviceInterface = PREFERRED_DEVICE_INTERFACE_NONE;

        // default to none connected
        mUsingBluetoothService = false;
        mUsingWifiService = false;

        // Must run before the service is set up, because setSubAddress below reads
        // mCurrentSubAddressStr loaded here. mEditor, which every later preference write uses, is
        // also created here.
        getSharedPreferences();

        // default to not started
        mBluetoothServiceStarted = false;
        mWifiServiceStarted = false;
        mReceiverRegistered = false;
        mHBDeviceConnected = false;

        mWriteAndSaveCommandValue_WP = false;
        mCurrentCommandForEdit = 0;

        mWaitingToStartActivity = WAITING_TO_START_NOTHING;
        mStartActivityAfterBtEnabled = START_ACTIVITY_AFTER_BT_ENABLED_NONE;
        mStartActivityAfterWifiEnabled = START_ACTIVITY_AFTER_WIFI_ENABLED_NONE;

        mScopeActivityOngoing = false;
        // Set up the window layout
        setContentView(R.layout.activity_main);
		
		// Initialize the references to the views
        setupViews();
        
        // try to init service
        AnDOPCommonService.InitComDeviceService();
        mComDeviceService = AnDOPCommonService.getComDeviceService(mHandler);
    	mComDeviceService.setSubAddress(mCurrentSubAddressStr);

        // setup use broadcasting form services
        setupAdaptors();
        // The filter is built here and registered in onResume, so it has to exist before the first
        // onResume.
        mBroadcastFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        mBroadcastFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mBroadcastFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        
        // On first run the connection starts from the disclaimer's Accept button, and onStart
        // skips it because the flag is still false. Once accepted, the flag is stored and onStart
        // connects on every start.
        if(!mDisclamerTextIsread){
        	// open disclamer text window, and if accept: start connect selected device
            StartDisclaimerAccept();
        }
        
	} // END ON CREATE
	
	@Override
	public void onStart() {
		super.onStart();
        // check device to connect
        if(mDisclamerTextIsread){
            // StartConnectionSetup does nothing while a device is connected, so coming back to
            // this activity does not restart a live link.
            StartConnectionSetup();
        }
	}


	@Override
	public synchronized void onResume() {
		super.onResume();
		
		// The flag keeps registration and unregistration paired. Unregistering a receiver that is
		// not registered throws IllegalArgumentException.
		if (!mReceiverRegistered) {
			// register for broadcastreceiver
			registerReceiver(mReceiver, mBroadcastFilter);
			mReceiverRegistered = true;
		}
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
		
		if (mReceiverRegistered) {
			// unregister broadcastreceiver
			unregisterReceiver(mReceiver);
			mReceiverRegistered = false;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Stop the Bluetooth and WiFi services
		super.onDestroy();
		
		if (mReceiverRegistered){
			// unregister broadcastreceiver
			unregisterReceiver(mReceiver);
			mReceiverRegistered = false;
		}
        mComDeviceService.BluetoothServiceStop();
        mComDeviceService.WifiServiceStop();
		mConnectionSelectDelayTimer.cancel();
		mBluetoothRequestDelayTimer.cancel();
		mConnectionStartDelayTimer.cancel();
		mDeviceConnectDelayTimer.cancel();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.option_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.set_wifi_bt:
			setupConnectionSelectMenu();
			break;
		default:
			break;
		}

		return false;
	}

	/**
	 * Opening a scope view takes two steps. This method only records the target and stops the read
	 * loop. The scope activity is started later from the handler, on STATE_LOOP_READER_STOPPED and
	 * then STATE_MEASURE_READING_READY.
	 * mScopeActivityOngoing blocks a second tap until initstartScopeActivity runs or the
	 * connection drops.
	 */
	public void onNetDisplayField(View v) {
		// Net value field on click
		if (mHBDeviceConnected && !mScopeActivityOngoing) {
			mScopeActivityOngoing = true;
			mWaitingToStartActivity = WAITING_TO_START_SCOPE_NET;
			mComDeviceService.StopLoopreader(ComDeviceService.STATE_WAIT_LOOP_READER_STOPPED);
		}
	}

	public void onGrossDisplayField(View v) {
		// Gross value field on click
		if (mHBDeviceConnected && !mScopeActivityOngoing) {
			mScopeActivityOngoing = true;
			mWaitingToStartActivity = WAITING_TO_START_SCOPE_GROSS;
			mComDeviceService.StopLoopreader(ComDeviceService.STATE_WAIT_LOOP_READER_STOPPED);
		}
	}

	public void onAverageDisplayField(View v) {
		// Average value field on click
		if (mHBDeviceConnected && mComDeviceService.DeviceSupportsGA() && !mScopeActivityOngoing) {
			mScopeActivityOngoing = true;
			mWaitingToStartActivity = WAITING_TO_START_SCOPE_AVERAGE;
			mComDeviceService.StopLoopreader(ComDeviceService.STATE_WAIT_LOOP_READER_STOPPED);
		}
	}

	public void onFilterLevelField(View v) {
		Intent intent = new Intent(this,  EnterValueActivity.class);
		intent.putExtra(COMMAND_LABEL, getString(R.string.text_fl));
		// The edited value is written to this command number. The same number comes back as arg2
		// in the write-accepted and read-result messages.
		mCurrentCommandForEdit = ComDeviceService.COMMAND_STATE_FL;
		startActivityForResult(intent, REQUEST_FOR_VALUE);

	}

	public void onMotionRangeField(View v) {
		Intent intent = new Intent(this,  EnterValueActivity.class);
		intent.putExtra(COMMAND_LABEL, getString(R.string.text_nr));
		mCurrentCommandForEdit = ComDeviceService.COMMAND_STATE_NR;
		startActivityForResult(intent, REQUEST_FOR_VALUE);

	}

	public void onMotionTimeField(View v) {
		Intent intent = new Intent(this,  EnterValueActivity.class);
		intent.putExtra(COMMAND_LABEL, getString(R.string.text_nt));
		mCurrentCommandForEdit = ComDeviceService.COMMAND_STATE_NT;
		startActivityForResult(intent, REQUEST_FOR_VALUE);
		
	}

	public void onStatusField(View v) {
		resetStatusField();
	}

	public void onSetTareButton(View v) {
		mComDeviceService.WriteCommand(ComDeviceService.COMMAND_STATE_ST);
	}

	public void onResetTareButton(View v) {
		mComDeviceService.WriteCommand(ComDeviceService.COMMAND_STATE_RT);
	}

	public void onCalibrationButton(View v) {
		mWaitingToStartActivity = WAITING_TO_START_CALIBRATION;
		mComDeviceService.StopLoopreader(ComDeviceService.STATE_WAIT_LOOP_READER_STOPPED);

	}

	public void onTerminalButton(View v) {
		mWaitingToStartActivity = WAITING_TO_START_TERMINAL;
		mComDeviceService.StopLoopreader(ComDeviceService.STATE_WAIT_LOOP_READER_STOPPED);
	}


	/**
	 * Runs when the sub-address screen closes, whatever its result. It reads the default shared
	 * preferences, not the private file used elsewhere. When useSubAddress is false the stored
	 * value becomes "None". The value is copied into the private preferences so the next start
	 * loads it, and then the device connect is restarted. Any exception is silently ignored.
	 */
	private void getSubAddressPreferences(){
		try{
			// get connection sub address settings
			// set default settings
			PreferenceManager.setDefaultValues(this, R.xml.scope_preferences, false);
			mSubAddressPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			boolean useSubAddress = mSubAddressPreferences.getBoolean("useSubAddress", false);
			String subAddress = mSubAddressPreferences.getString("subAddress", "0");
			
			if(useSubAddress){
				mCurrentSubAddressStr = subAddress;
			}
			else {
				mCurrentSubAddressStr = "None";
			}
			// update preferences
			mEditor.putString(PREFERRED_SUB_ADDRESS, mCurrentSubAddressStr);
			mEditor.commit();
			
			mComDeviceService.setSubAddress(mCurrentSubAddressStr);
			mComDeviceService.ConnectDevice(CONNECTING_FROM_MAIN);
		}
		catch (Exception e) {
		}
	}

	/**
	 * Read data from SharedPreferences with default values if not exist.
	 */
	private void getSharedPreferences() {
		try {
			mPrivatePreferences = getPreferences(MODE_PRIVATE);

			mCurrentBluetoothDeviceAddress = mPrivatePreferences
					.getString(PREFERRED_BT_DEVICE, "");
			mCurrentWifiIPAddressPort = mPrivatePreferences.getString(
					PREFERRED_SOCKET_ADDRESS, "");
			// default to dummy value
			mCurrentSubAddressStr = mPrivatePreferences.getString(
					PREFERRED_SUB_ADDRESS, "None");

			mCurrentDeviceInterface = mPrivatePreferences.getInt(
					PREFERRED_DEVICE_INTERFACE, PREFERRED_DEVICE_INTERFACE_NONE);

			mDisclamerTextIsread = mPrivatePreferences.getBoolean(DISCLAMER_TEXT_READ, false);

			mConnectedBluetoothDeviceName = "None";

			mEditor = mPrivatePreferences.edit();
		}
		catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Error opening preferences!", Toast.LENGTH_LONG).show();
			return;
		}
	}

	/**
	 * The dialog is not cancelable, so the back key cannot dismiss it and one button must be
	 * chosen. Cancel closes the activity.
	 */
	private void StartDisclaimerAccept() {
		 AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_TRADITIONAL);
		 builder.setTitle("AnDOP Disclaimer");
		 builder.setIcon(R.drawable.ic_launcher);
		 builder.setCancelable(false);
		 builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			 @Override
			public void onClick(DialogInterface dialog, int which) {
				 finish();
			}} );

		 builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
			 @Override
			public void onClick(DialogInterface dialog, int which) {
				// mHBDeviceConnected is still false here, so the connect goes ahead. The flag is
				// then saved with apply, which writes asynchronously.
				StartConnectionSetup();
				mDisclamerTextIsread = true;
				mEditor.putBoolean(DISCLAMER_TEXT_READ, mDisclamerTextIsread);
				mEditor.apply();
				dialog.dismiss();   
			}} );
		 builder.setMessage(disclaimerText());
		  AlertDialog alert = builder.create();
		 alert.show();
	}
	
	/**
	 * Reads the raw resource one byte at a time. toString decodes with the platform default
	 * charset. On IOException, whatever was read so far is returned.
	 */
	private String disclaimerText() {
		  InputStream inputStream = getResources().openRawResource(R.raw.disclaimer);

		  ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		  int i;
		  try {
		   i = inputStream.read();
		   while (i != -1)
		   {
		    byteArrayOutputStream.write(i);
		    i = inputStream.read();
		   }
		   inputStream.close();
		  } catch (IOException e) {
		  }

		return byteArrayOutputStream.toString();
	}

	
	/**
	 * Chooses the next step from the stored interface and address. With no interface, it opens the
	 * interface menu. With an empty address, it opens the device list. When the radio is off, it
	 * records what to do once the radio is enabled.
	 */
	private void StartConnectionSetup() {
		if(!mHBDeviceConnected){
			// get current connection settings
			if(!getCurrentConnection()) {
				// no interface selected => call for selecting device (bluetooth or wifi)
				mConnectionSelectDelayTimer.start();
			}
			else if(mUsingBluetoothService) {
				if (mBluetoothAdapter.isEnabled()) {
					if(!"".equals(mCurrentBluetoothDeviceAddress)) {
						connectBluetoothDevice();
					}
					else {
						mBluetoothServiceStarted = false;
						setupBTMenuItem();
					}
				}
				else {
					mBluetoothServiceStarted = false;
					// The recorded action is carried out in onActivityResult for
					// REQUEST_ENABLE_BT.
					if(!"".equals(mCurrentBluetoothDeviceAddress)) 
						mStartActivityAfterBtEnabled = START_ACTIVITY_AFTER_BT_ENABLED_BT_CONNECT;
					else
						mStartActivityAfterBtEnabled = START_ACTIVITY_AFTER_BT_ENABLED_BT_MENU;

					mBluetoothRequestDelayTimer.start();
				}
			}
			else if(mUsingWifiService) {
				if (mWifiAdapter.isWifiEnabled()) {
					if(!"".equals(mCurrentWifiIPAddressPort)) {
						connectWifiDevice();
					}
					else {
						mWifiServiceStarted = false;
						setupWifiMenuItem();
					}
				}
				else{
					mWifiServiceStarted = false;
					// The recorded action runs from mReceiver when the network reports CONNECTED,
					// not from the confirm dialog's result.
					if(!"".equals(mCurrentWifiIPAddressPort)) {
						mStartActivityAfterWifiEnabled = START_ACTIVITY_AFTER_WIFI_ENABLED_WIFI_CONNECT;
					}
					else {
						mStartActivityAfterWifiEnabled = START_ACTIVITY_AFTER_WIFI_ENABLED_WIFI_MENU;
					}
					reportMissingWifi();
				}
			}
		} 
	} // END StartConnectionSetup
	
	private void setupAdaptors() {
        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            // The adapter stays null, and setupConnectionSelectMenu reports Bluetooth as
            // unavailable.
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
        }

        // Determine if wifi is available
        if(ConnectivityManager.isNetworkTypeValid (ConnectivityManager.TYPE_WIFI))
        {
        	mWifiAdapter = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        }
        else
        {
            mWifiAdapter = null;
            Toast.makeText(this, "WiFi is not available", Toast.LENGTH_LONG).show();
        }
	} // setupAdaptors
	
	private void setupViews() {
        // The textview for displaying device info
		mDeviceInfoTextView = (TextView) findViewById(R.id.device_id);
		// The textview for displaying the net value
		mDeviceNetValueTextView = (TextView) findViewById(R.id.net_value);

		// The textview for displaying the gross value
		mDeviceGrossValueTextView = (TextView) findViewById(R.id.gross_value);

		// The textview for displaying the average value
		mDeviceAverageValueTextView = (TextView) findViewById(R.id.average_value);

		// The textview for displaying tare status
		mDeviceCurrentTareValueTextView = (TextView) findViewById(R.id.tare_text_value);

		// The textview for displaying calibration data
		mDeviceFilterLevelValueText = (TextView) findViewById(R.id.edit_fl);
		mDeviceNoMotionRangeValueText = (TextView) findViewById(R.id.edit_nr);
		mDeviceNoMotionTimeValueText = (TextView) findViewById(R.id.edit_nt);
		
		// The textview for displaying status
		mDeviceStatusTextView = (TextView) findViewById(R.id.status_field);

		// setup connect buttons
		mSetTareButton = (Button) findViewById(R.id.setTareButton);
		mResetTareButton = (Button) findViewById(R.id.resetTareButton);

		mCalibrationButton = (Button) findViewById(R.id.calibrationButton);
		mTerminalButton = (Button) findViewById(R.id.terminalButton);

		// Controls stay disabled until STATE_CONNECTED reports a connected device.
		enableButtonsAndFields(false);
	}


	private void TestDensity() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int density = metrics.densityDpi;
		switch (density) {
		case DisplayMetrics.DENSITY_LOW:
			Toast.makeText(this, "DENSITY_LOW", Toast.LENGTH_SHORT).show();
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			Toast.makeText(this, "DENSITY_MEDIUM", Toast.LENGTH_SHORT).show();
			break;
		case DisplayMetrics.DENSITY_HIGH:
			Toast.makeText(this, "DENSITY_HIGH", Toast.LENGTH_SHORT).show();
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			Toast.makeText(this, "DENSITY_XHIGH", Toast.LENGTH_SHORT).show();
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			Toast.makeText(this, "DENSITY_XXHIGH", Toast.LENGTH_SHORT).show();
			break;
		case DisplayMetrics.DENSITY_XXXHIGH:
			Toast.makeText(this, "DENSITY_XXXHIGH", Toast.LENGTH_SHORT).show();
			break;
		default:
			Toast.makeText(this, "DENSITY_OTHER", Toast.LENGTH_SHORT).show();
			break;
		}
	}

	
	// get current connection device
	private final boolean getCurrentConnection() {
        mUsingWifiService = false;
        mUsingBluetoothService = false;
		switch (mCurrentDeviceInterface) {
		case PREFERRED_DEVICE_INTERFACE_WIFI:
			mUsingWifiService = true;
			break;
		case PREFERRED_DEVICE_INTERFACE_BT:
			mUsingBluetoothService = true;
			break;
		case PREFERRED_DEVICE_INTERFACE_NONE:
		default:
			break;
		}
		// return True if an interface is selected
		if (mUsingWifiService || mUsingBluetoothService) {
			return true;
		}
		return false;
	} // END getCurrentConnection


    /**
     * Set the device status textview to OK/not OK
     * @param str text to show in the status field
     * @param statusOK true if marked as ok
     */
    private final void setStatusField(String str, boolean statusOK) {

		// The previous status is always cleared first. The background is green for OK and red
		// otherwise.
		if (mDeviceStatusTextView == null) return;
		resetStatusField(); // reset previous status
		mDeviceStatusTextView.invalidate();
		mDeviceStatusTextView.setVisibility(View.VISIBLE);

		mDeviceStatusTextView.setText(str);
		if (statusOK) {
			mDeviceStatusTextView.setBackgroundResource(R.color.my_green);
		}
		else {
			mDeviceStatusTextView.setBackgroundResource(R.color.my_red);
		}
	} // END setStatusField

    /**
     * start TerminalActivity
     * when TerminalActivity return this Activity then returnd information 
     * is used to restart this activity or to set to disconnected status
     */
    private final void startTerminalActivity() {
    	// disable buttons and fields
    	enableButtonsAndFields(false);
		Intent intent = new Intent(this, TerminalActivity.class);
		intent.putExtra(DEVICE_NAME_INFO, mDeviceInfoTextView.getText().toString());
		startActivityForResult(intent, REQUEST_FOR_TERMINAL_RETURN);
    } // END startTerminalActivity

    /**
     * start CalibrationActivity
     * when CalibrationActivity return this Activity then returnd information 
     * is used to restart this activity or to set to disconnected status
     */
    private final void startCalibrationActivity() {
    	// disable buttons and fields
    	enableButtonsAndFields(false);
		Intent intent = new Intent(this, CalibrationActivity.class);
		intent.putExtra(DEVICE_NAME_INFO, mDeviceInfoTextView.getText().toString());
		startActivityForResult(intent, REQUEST_FOR_CALIBRATION_RETURN);
    } // END startCalibrationActivity
    
    /**
     * scopeMode is one of the SCOPE_ACTIVITY_ modes of ScopeActivity. Samples per second are
     * computed from mFM, mFL and mUR, and every value sent is 0 if its read result never arrived.
     */
    private final void initstartScopeActivity(int scopeMode, int requestCode) {

    	// disable buttons and fields
    	enableButtonsAndFields(false);

    	Intent intent = new Intent(this, ScopeActivity.class);
		intent.putExtra(DEVICE_NAME_INFO, mDeviceInfoTextView.getText().toString());
		intent.putExtra(SCOPE_ACTIVITY, scopeMode);

		// get current fileds data
		intent.putExtra(SAMPLES_PR_SECOND, mComDeviceService.CalcSamplesPrSecond(mFM, mFL, mUR));
        intent.putExtra(DP_DISPLAY_POINT, mDP);
        intent.putExtra(MT_MEASURE_TIME, mMT);
        intent.putExtra(RW_RE_TRIGGER_WINDOW, mRW);
        intent.putExtra(SD_START_DELAY, mSD);
        intent.putExtra(TL_TRIGGER_LEVEL, mTL);
        intent.putExtra(TT_RE_TRIGGER_TIME, mTT);

		startActivityForResult(intent, requestCode);
		
		// Cleared at launch, so the guard only covers the time between the tap and this call.
		mScopeActivityOngoing = false;
    } // END initstartScopeActivity
	
	/*
	 * Connection status is currently not displayed
	 * @param resId for new String in statusfield
	 */
	private final void showConnectionStatus(int resId) {
	} // END showConnectionStatus

	private final void showConnectionStatus(CharSequence subTitle) {
	} // END showConnectionStatus

	/**
	 * Uses the views found in setupViews, so it must not be called before setupViews.
	 */
	private final void enableButtonsAndFields(Boolean enabled) {
		mDeviceFilterLevelValueText.setEnabled(enabled);
		mDeviceNoMotionRangeValueText.setEnabled(enabled);
		mDeviceNoMotionTimeValueText.setEnabled(enabled);
		
		mSetTareButton.setEnabled(enabled);
		mResetTareButton.setEnabled(enabled);
		mCalibrationButton.setEnabled(enabled);
		mTerminalButton.setEnabled(enabled);

	} // END enableButtonsAndFields
	
	
	/**
	 * Shows a confirm with No disabled and Yes shown as OK. REQUEST_NO_WIFI_CONNECTION has no case
	 * in onActivityResult, so what happens next comes from the broadcast receiver.
	 */
	public void reportMissingWifi() {
		Intent intent = new Intent(this, ConfirmActivity.class);
		intent.putExtra(DISABLE_NO, true);
		intent.putExtra(YES_AS_OK, true);
		intent.putExtra(CONFIRM_MESSAGE, getString(R.string.confirm_no_wifi_connection));

		startActivityForResult(intent, REQUEST_NO_WIFI_CONNECTION);
	}

	
	/**
	 * This is the last step of "write and save". After a write of FL, NR or NT is accepted, the
	 * handler reads the value back. The read result calls this method, which sends WP once and
	 * clears the flag, so later reads of the same value do not save again. When WP is accepted,
	 * the saved status is shown.
	 */
	private final void checkForDoSendSaveCommand() {
		if (!mWriteAndSaveCommandValue_WP) {
			return;
		}
		// save the written value in the device
		mComDeviceService.WriteCommand(ComDeviceService.COMMAND_STATE_WP);
		mWriteAndSaveCommandValue_WP = false;
		
	}
	// The Handler that gets information back from the ComDeviceService
	private InnerHandler mHandler;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {  
	    @Override
	    public void onReceive(Context context, Intent intent) {  
	         String action = intent.getAction();  

	         // bluetooth stuff
	         if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
	        	 if(mUsingBluetoothService) {
	        		 int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
	        		 switch (state) {
	        		 case BluetoothAdapter.STATE_OFF:
	        			 showConnectionStatus(R.string.bt_not_enabled); 
	        			 break;
	        		 case BluetoothAdapter.STATE_ON:
	        			 showConnectionStatus(R.string.bt_enabled); 
	        			 break;
	        		 default:
	        			 break;
	        		 }
	        	 }
	         }

	         // Wifi 
	         if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
	             // On CONNECTED, the pending action runs once and is then reset to NONE, so later
	             // reconnects of the network do not repeat it. All other network states are
	             // ignored.
	             NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
	             switch (info.getState()) {
	             case CONNECTED:
	            	 if(mUsingWifiService) {
	        			 switch (mStartActivityAfterWifiEnabled) {
	        			 case START_ACTIVITY_AFTER_WIFI_ENABLED_WIFI_MENU:
	        				 mWifiServiceStarted = false;
	        				 setupWifiMenuItem();
	        				 break;
	        			 case START_ACTIVITY_AFTER_WIFI_ENABLED_WIFI_CONNECT: 
	        				 connectWifiDevice();
	        				 break;
	        			 case START_ACTIVITY_AFTER_WIFI_ENABLED_NONE:
	        			 default:
	        				 break;
	        			 }
	     				 mStartActivityAfterWifiEnabled = START_ACTIVITY_AFTER_WIFI_ENABLED_NONE;
	            	 }
	             break;
	             default:
	             break;
	             }
	         }

	         if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)){
	        	 int state = intent.getIntExtra( WifiManager.EXTRA_WIFI_STATE, 0 );
	        	 switch (state) {
	        	 default:
	        		 break;
	        	 }
	         } 
	    }// onReceive
	}; // BroadcastReceiver
	
	
	public class ConnectionSelectDelayTimer extends CountDownTimer {

		public ConnectionSelectDelayTimer(long millisInFuture,
				long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			setupConnectionSelectMenu();

		}

		@Override
		public void onTick(long millisUntilFinished) {

		}
	}
	public class BlootoothRequestDelayTimer extends CountDownTimer {

		public BlootoothRequestDelayTimer(long millisInFuture,
				long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
	        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);

		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}
	
	public class ConnectionStartDelayTimer extends CountDownTimer {

		public ConnectionStartDelayTimer(long millisInFuture,
				long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/**
		 * The started flag becomes true only here, 500 ms after the service start. The actual
		 * connect follows 500 ms later in DeviceConnectDelayTimer.
		 */
		@Override
		public void onFinish() {
			if(mUsingBluetoothService) {
				mBluetoothServiceStarted = true;
				mDeviceConnectDelayTimer.start();
			}
			else if(mUsingWifiService)
			{
				mWifiServiceStarted = true;
				mDeviceConnectDelayTimer.start();
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}
	public class DeviceConnectDelayTimer extends CountDownTimer {

		public DeviceConnectDelayTimer(long millisInFuture,
				long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			if(mUsingBluetoothService)
			{
				// getRemoteDevice throws IllegalArgumentException when the stored string is not a
				// valid Bluetooth hardware address.
				BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mCurrentBluetoothDeviceAddress);
				mComDeviceService.BluetoothServiceConnect(device);
			}
			else if(mUsingWifiService)
			{
				try {
					String[] addressAndPort= mCurrentWifiIPAddressPort.split(":");
					mComDeviceService.WifiServiceStart();
					mComDeviceService.WifiServiceConnect(addressAndPort[0],Integer.parseInt(addressAndPort[1]));
				}
				catch (Exception e) {
					Toast.makeText(getApplicationContext(), getText(R.string.invalid_ip_address), Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}
	/**
	 * The handler is static and holds only a weak reference, so queued service messages do not
	 * keep a destroyed activity alive. Messages that arrive after the activity is collected are
	 * dropped.
	 */
	static class InnerHandler extends Handler {
	    WeakReference<MainActivity> mMainActivity; 

	    public InnerHandler(MainActivity activity) {
	    	mMainActivity = new WeakReference<MainActivity>(activity);
	    }
	    
	    @Override
	    public void handleMessage(Message msg) {
	        MainActivity activity = mMainActivity.get();
	        if (activity != null) {
	            switch (msg.what) {
	            case MESSAGE_TOAST:
					Toast.makeText(activity.getApplicationContext(), msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();
					break;
					
	            case MESSAGE_BLUETOOTH_STATE_CHANGE:
	                switch (msg.arg1) {
	                case WifiService.STATE_NONE:
	                case WifiService.STATE_LISTEN:
	                	activity.showConnectionStatus(R.string.title_not_connected); 
	                    break;
	                case WifiService.STATE_CONNECTING:
	                	// connecting
	                	activity.mHBDeviceConnected = false;
	            		activity.mScopeActivityOngoing = false;
	                	activity.showConnectionStatus(R.string.title_connecting); 
	                	activity.mDeviceInfoTextView.setText(R.string.bt_connecting);
	                    break;
	                // The name is kept for the interface menu, and the device connect starts on
	                // top of the Bluetooth link.
	                case WifiService.STATE_CONNECTED:
	                	// bluetooth device name received
	                	activity.mConnectedBluetoothDeviceName = msg.getData().getString(BLUETOOTH_DEVICE_NAME);
	                	activity.showConnectionStatus(activity.mConnectedBluetoothDeviceName); 
	                	// Attempt to connect to the HB device
	                	activity.mComDeviceService.ConnectDevice(CONNECTING_FROM_MAIN);
	                	break; 
	                // Opens the device list. If Bluetooth is off, it first asks for it to be
	                // enabled and shows the list afterwards.
	                case WifiService.STATE_CONNECTING_FAILED:
						// No device connected: select a device again
						if(activity.mUsingBluetoothService){
							activity.mHBDeviceConnected = false;
							activity.mScopeActivityOngoing = false;
							activity.mDeviceInfoTextView.setText(activity.getString(R.string.no_hb_device_connected));
							activity.showConnectionStatus(R.string.title_not_connected);
							activity.enableButtonsAndFields(false);
							activity.resetStatusField();

							activity.mBluetoothServiceStarted = false;

							if (activity.mBluetoothAdapter.isEnabled()) {
								activity.setupBTMenuItem();
							}
							else{
								activity.mStartActivityAfterBtEnabled = START_ACTIVITY_AFTER_BT_ENABLED_BT_MENU;
								activity.mBluetoothRequestDelayTimer.start();
							}
						}
	                	break;
	                // Reconnects to the stored device only if a start cycle had finished;
	                // mBluetoothServiceStarted is set true only in ConnectionStartDelayTimer. A
	                // drop inside the start window leaves the link disconnected instead of
	                // looping.
	                case WifiService.STATE_CONNECTION_LOST:
						// No device connected: reconnect to the same device
						if(activity.mUsingBluetoothService){
							activity.mHBDeviceConnected = false;
							activity.mScopeActivityOngoing = false;
							activity.mDeviceInfoTextView.setText(activity.getString(R.string.no_hb_device_connected));
							activity.showConnectionStatus(R.string.title_not_connected);
							activity.enableButtonsAndFields(false);
							activity.resetStatusField();

							if (activity.mBluetoothAdapter.isEnabled()) {
	                 			if(activity.mBluetoothServiceStarted){
									activity.mBluetoothServiceStarted = false;
									activity.connectBluetoothDevice();
	        					}
							}
							else{
								activity.mBluetoothServiceStarted = false;
								activity.mStartActivityAfterBtEnabled = START_ACTIVITY_AFTER_BT_ENABLED_BT_CONNECT;
								activity.mBluetoothRequestDelayTimer.start();
							}
						}
	                	break;
	                default:
	                    break;
	                }
	                
	                break;

	            case MESSAGE_WIFI_STATE_CHANGE:
	                switch (msg.arg1) {
	                    case WifiService.STATE_NONE:
	                    case WifiService.STATE_LISTEN:
	                    	activity.showConnectionStatus(R.string.title_not_connected);
	                    break;
	                    case WifiService.STATE_CONNECTING:
	                    	// connecting
	                    	activity.mHBDeviceConnected = false;
	                		activity.mScopeActivityOngoing = false;
	                    	activity.showConnectionStatus(R.string.title_connecting); 
	                    	activity.mDeviceInfoTextView.setText("Connecting to address: " + activity.mCurrentWifiIPAddressPort);
	                    break;
	                    // The WiFi link is up, so the device connect starts on top of it.
	                    case WifiService.STATE_CONNECTED:
	                    	// Attempt to connect to the HB device
							activity.mComDeviceService.ConnectDevice(CONNECTING_FROM_MAIN);
	                    break;
	                    // Unlike Bluetooth STATE_CONNECTING_FAILED, this reconnects to the stored
	                    // address when WiFi is on. It falls back to the address list only when WiFi
	                    // is off, and does so after WiFi comes back.
	                    case WifiService.STATE_CONNECTING_FAILED:
							activity.mHBDeviceConnected = false;
							activity.mScopeActivityOngoing = false;
							activity.mDeviceInfoTextView.setText(activity.getString(R.string.no_hb_device_connected));
							activity.showConnectionStatus(R.string.title_not_connected);
							activity.enableButtonsAndFields(false);
							activity.resetStatusField();

							activity.mWifiServiceStarted = false;

		        	 		// start reconnect after new wifi check
		        	 		if(activity.mWifiAdapter.isWifiEnabled()){
		        	 			activity.connectWifiDevice();
		        	 		} else {
		        	 			activity.mStartActivityAfterWifiEnabled = START_ACTIVITY_AFTER_WIFI_ENABLED_WIFI_MENU;
		        	 			activity.reportMissingWifi();
		        	 		}
	                    break;
	                    // Same rule as Bluetooth STATE_CONNECTION_LOST: reconnect only if
	                    // mWifiServiceStarted shows that a start cycle had finished. If WiFi is off, reconnect to the
	                    // stored address once the network reports CONNECTED.
	                    case WifiService.STATE_CONNECTION_LOST:
							activity.mHBDeviceConnected = false;
							activity.mScopeActivityOngoing = false;
							activity.mDeviceInfoTextView.setText(activity.getString(R.string.no_hb_device_connected));
							activity.showConnectionStatus(R.string.title_not_connected);
							activity.enableButtonsAndFields(false);
							activity.resetStatusField();

	                 		if (activity.mWifiAdapter.isWifiEnabled()) {
	                			 if (activity.mWifiServiceStarted){
									activity.mWifiServiceStarted = false;
									activity.connectWifiDevice();
	                			 }
	                		}
	                		// start reconnect after new wifi check
	                		else{
	                			 activity.mWifiServiceStarted = false;
	    						 activity.mStartActivityAfterWifiEnabled = START_ACTIVITY_AFTER_WIFI_ENABLED_WIFI_CONNECT;
	    						 activity.reportMissingWifi();
	                		}
	                	break;
	                    default:
	                    break;
	                }
	            break;
	                
	            case MESSAGE_DEVICE_STATE_CHANGE:
	            	switch (msg.arg1) {
	           		// STATE_START_CONNECTING drops the connected state and disables the controls
	           		// while showing the service's message.
	           		case ComDeviceService.STATE_START_CONNECTING:
	                    activity.mDeviceInfoTextView.setText(msg.getData().getString(DEVICE_MESSAGE));
	                    activity.enableButtonsAndFields(false);
	                    activity.mScopeActivityOngoing = false;
	                    activity.mHBDeviceConnected = false;
	                    activity.resetStatusField();
	                	break;
	           		case ComDeviceService.STATE_CONNECTING:
	                    activity.mDeviceInfoTextView.setText(msg.getData().getString(DEVICE_MESSAGE));
	                	break;
	           		// This is the only state that enables the controls and sets
	           		// mHBDeviceConnected.
	           		case ComDeviceService.STATE_CONNECTED:
	           			// HB device connected
	                    activity.mDeviceInfoTextView.setText(msg.getData().getString(DEVICE_NAME_INFO));
	                    activity.enableButtonsAndFields(true);
	                    activity.mHBDeviceConnected = true;
	                    activity.resetStatusField();
	                	break;
	            	// arg2 is the command that was written. Edited fields are read back, so the
	            	// view shows the device's value rather than the text that was entered. Both
	            	// tare commands read GT afterwards to show the new tare.
	            	case ComDeviceService.STATE_MESSAGE_WRITTEN_OK:
	            		// write command accepted
	            		switch (msg.arg2) {
	            		case ComDeviceService.COMMAND_STATE_FL:
	            			activity.setStatusField(activity.getString(R.string.value_written_ok), true);
	            			// get new set value
	            			activity.mComDeviceService.RequestDeviceCommand(ComDeviceService.COMMAND_STATE_FL);
	            			break;

	            		case ComDeviceService.COMMAND_STATE_NR:
	            			activity.setStatusField(activity.getString(R.string.value_written_ok), true);
	            			// get new set value
	            			activity.mComDeviceService.RequestDeviceCommand(ComDeviceService.COMMAND_STATE_NR);
	            			break;

	            		case ComDeviceService.COMMAND_STATE_NT:
	            			activity.setStatusField(activity.getString(R.string.value_written_ok), true);
	            			// get new set value
	            			activity.mComDeviceService.RequestDeviceCommand(ComDeviceService.COMMAND_STATE_NT);
	            			break;

	            		case ComDeviceService.COMMAND_STATE_RT:
	            			activity.setStatusField(activity.getString(R.string.rt_reset_tare_ok), true);
	            			// get tare value
	            			activity.mComDeviceService.RequestDeviceCommand(ComDeviceService.COMMAND_STATE_GT);
	            			break;

	            		case ComDeviceService.COMMAND_STATE_ST:
	            			activity.setStatusField(activity.getString(R.string.st_set_tare_ok), true);
	            			// get tare value
	            			activity.mComDeviceService.RequestDeviceCommand(ComDeviceService.COMMAND_STATE_GT);
	            			break;

	            		case ComDeviceService.COMMAND_STATE_WP:
	            			activity.setStatusField(activity.getString(R.string.value_saved_ok), true);
	            			break;

	            		default:
	            			activity.resetStatusField();
	            			break;
	            		}
	            		break;
	           		// Only the tare commands have their own error text; every other failed write
	           		// shows the general write error.
	           		case ComDeviceService.STATE_MESSAGE_WRITTEN_ERR:
	           			// write command failed
	            			switch (msg.arg2) {
	                		case ComDeviceService.COMMAND_STATE_RT:
	                			activity.setStatusField(activity.getString(R.string.rt_reset_tare_err), false);
	                			break;

	                		case ComDeviceService.COMMAND_STATE_ST:
	                			activity.setStatusField(activity.getString(R.string.st_set_tare_err), false);
	                			break;

	                		default:
	                			activity.setStatusField(activity.getString(R.string.general_write_err), false);
	                			break;
	            			}
	            			break;
	            		
	            	// arg2 is the command that was read. The values kept in mDP, mFL, mFM, mMT,
	            	// mRW, mSD, mTL, mTT and mUR feed initstartScopeActivity, and any not read yet
	            	// stay 0. Reads of FL, NR and NT finish a pending save through
	            	// checkForDoSendSaveCommand.
	            	case ComDeviceService.STATE_MESSAGE_RECEIVED_OK:
	            		// read command result
		            		switch (msg.arg2) {
		                	case ComDeviceService.COMMAND_STATE_DP:
		                		activity.mDP =  activity.mComDeviceService.GetCommandInt(msg.getData().getString(DEVICE_MESSAGE));
		    		        	break;
		                	case ComDeviceService.COMMAND_STATE_FL:
		                		activity.mDeviceFilterLevelValueText.setText(msg.getData().getString(DEVICE_MESSAGE));
		                		activity.mFL =  activity.mComDeviceService.GetCommandInt(msg.getData().getString(DEVICE_MESSAGE));
		                		activity.checkForDoSendSaveCommand();
		    		        	break;
		                	case ComDeviceService.COMMAND_STATE_FM:
		                		activity.mFM =  activity.mComDeviceService.GetCommandInt(msg.getData().getString(DEVICE_MESSAGE));
		    		        	break;
		                	case ComDeviceService.COMMAND_STATE_GT:
		                		activity.mDeviceCurrentTareValueTextView.setText(activity.getString(R.string.tare_value) + " " + msg.getData().getString(DEVICE_MESSAGE));
		                		break;
		                	case ComDeviceService.COMMAND_STATE_MT:
		                		activity.mMT = activity.mComDeviceService.GetCommandInt(msg.getData().getString(DEVICE_MESSAGE));
		    		        	break;
		                	case ComDeviceService.COMMAND_STATE_NR:
				        		activity.mDeviceNoMotionRangeValueText.setText(msg.getData().getString(DEVICE_MESSAGE));
		                		activity.checkForDoSendSaveCommand();
		                		break;
		                	case ComDeviceService.COMMAND_STATE_NT:
				        		activity.mDeviceNoMotionTimeValueText.setText(msg.getData().getString(DEVICE_MESSAGE));
		                		activity.checkForDoSendSaveCommand();
		                		break;
		                	case ComDeviceService.COMMAND_STATE_RW:
		                		activity.mRW = activity.mComDeviceService.GetCommandInt(msg.getData().getString(DEVICE_MESSAGE));
		    		        	break;
		                	case ComDeviceService.COMMAND_STATE_SD:
		                		activity.mSD = activity.mComDeviceService.GetCommandInt(msg.getData().getString(DEVICE_MESSAGE));
		    		        	break;
		                	case ComDeviceService.COMMAND_STATE_TL:
		                		activity.mTL = activity.mComDeviceService.GetCommandInt(msg.getData().getString(DEVICE_MESSAGE));
		    		        	break;
		                	case ComDeviceService.COMMAND_STATE_TT:
		                		activity.mTT = activity.mComDeviceService.GetCommandInt(msg.getData().getString(DEVICE_MESSAGE));
		    		        	break;
		                	case ComDeviceService.COMMAND_STATE_UR:
		                		activity.mUR = activity.mComDeviceService.GetCommandInt(msg.getData().getString(DEVICE_MESSAGE));
		    		        	break;
		    		        	
		                	default:
		    		        	break;
		            		}
	                		break;
	            		
	            	// arg2 selects the display field.
	            	case ComDeviceService.STATE_LOOP_READER_STARTED:
	            		// measure values
		            		switch (msg.arg2) {
		                	case ComDeviceService.COMMAND_STATE_GA:
				        		activity.mDeviceAverageValueTextView.setText(msg.getData().getString(DEVICE_MESSAGE));
		                		break;
		                	case ComDeviceService.COMMAND_STATE_GG:
				        		activity.mDeviceGrossValueTextView.setText(msg.getData().getString(DEVICE_MESSAGE));
		                		break;
		                	case ComDeviceService.COMMAND_STATE_GN:
				        		activity.mDeviceNetValueTextView.setText(msg.getData().getString(DEVICE_MESSAGE));
		                		break;
		                	default:
		                		break;
		            		}
	            		break;

	            	// The read loop has stopped after StopLoopreader. Terminal and calibration
	            	// start at once. Scope modes first start the measure reader and wait for
	            	// STATE_MEASURE_READING_READY.
	            	case ComDeviceService.STATE_LOOP_READER_STOPPED:
	            		// read loop stopped: start the waiting activity
	            		switch (activity.mWaitingToStartActivity) {
	            		case WAITING_TO_START_TERMINAL:
	            			activity.startTerminalActivity();
	            			break;
	            		case WAITING_TO_START_CALIBRATION:
	            			activity.startCalibrationActivity();
	            			break;
	            		case WAITING_TO_START_SCOPE_NET:
	            		case WAITING_TO_START_SCOPE_GROSS:
	            		case WAITING_TO_START_SCOPE_AVERAGE:
	            			activity.mComDeviceService.StartMeasureReader();
	            			break;
	            		default:
	            			break;
	            		}
	            		break;

	            	// This is the second step of a scope launch and picks the scope mode, each
	            	// with its own return request code.
	            	case ComDeviceService.STATE_MEASURE_READING_READY:
	            		switch (activity.mWaitingToStartActivity) {
	            		case WAITING_TO_START_SCOPE_NET:
	            			activity.initstartScopeActivity(ScopeActivity.SCOPE_ACTIVITY_NET,REQUEST_FOR_SCOPE_NET_RETURN);
	            			break;
	            		case WAITING_TO_START_SCOPE_GROSS:
	            			activity.initstartScopeActivity(ScopeActivity.SCOPE_ACTIVITY_GROSS,REQUEST_FOR_SCOPE_GROSS_RETURN);
	            			break;
	            		case WAITING_TO_START_SCOPE_AVERAGE:
	            			activity.initstartScopeActivity(ScopeActivity.SCOPE_ACTIVITY_AVERAGE,REQUEST_FOR_SCOPE_AVERAGE_RETURN);
	            			break;
	            		default:
	            			break;
	            		}
	            		break;
	            	
	            	default:
	                    break;
	            	}
	                break;

	            default:
	                break;
	            }
	        }
	    }
	};
	 
	/**
	 * Clears the started flag so a drop during this start cycle does not trigger an automatic
	 * reconnect.
	 */
	private void connectBluetoothDevice() {
		mBluetoothServiceStarted = false;
		if (mBluetoothAdapter.isEnabled()) {
			// The Bluetooth service starts now. The device connect follows after the two 500 ms
			// timers.
			mComDeviceService.BluetoothServiceStart();
			mConnectionStartDelayTimer.start();
		}
		else{
			mStartActivityAfterBtEnabled = START_ACTIVITY_AFTER_BT_ENABLED_BT_CONNECT;
			mBluetoothRequestDelayTimer.start();
		}
	}
	/**
	 * Clears the started flag for the same reason as connectBluetoothDevice.
	 */
	private void connectWifiDevice() {
		 mWifiServiceStarted = false;
		// start reconnect after new wifi check
	 	if(mWifiAdapter.isWifiEnabled()){
	 		// The WiFi service is stopped here and started again in DeviceConnectDelayTimer. Each
	 		// connect therefore runs stop, then start, then connect, spaced by the two 500 ms
	 		// timers.
	 		mComDeviceService.WifiServiceStop();
	 		mConnectionStartDelayTimer.start();
	 	} else {
	 		mStartActivityAfterWifiEnabled = START_ACTIVITY_AFTER_WIFI_ENABLED_WIFI_CONNECT;
	 		reportMissingWifi();
	 	}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Logging is gated by D.
		if (D) Log.d(TAG, "onActivityResult " + resultCode);
		switch (requestCode) {
		case REQUEST_CONNECT_BT_DEVICE:
			// When BluetoothDeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				// Get the device MAC address
				mCurrentBluetoothDeviceAddress = data.getExtras()
						.getString(PREFERRED_BT_DEVICE);
				//UPDATE new settings
				mEditor.putString(PREFERRED_BT_DEVICE, mCurrentBluetoothDeviceAddress);
				// commit writes synchronously, so the address is stored before the connect starts.
				mEditor.commit();
				connectBluetoothDevice();
			}
			break;

		case REQUEST_GET_WIFI_DEVICE_ADDRESS:
			// When WifiDeviceListActivity returns with an address to connect
			if (resultCode == Activity.RESULT_OK) {
				mCurrentWifiIPAddressPort = data.getStringExtra(PREFERRED_SOCKET_ADDRESS);
				//UPDATE new settings
				mEditor.putString(PREFERRED_SOCKET_ADDRESS, mCurrentWifiIPAddressPort);
				mEditor.commit();
				connectWifiDevice();
			}
			break;

		case REQUEST_GET_SUB_ADDRESS_ADDRESS:
			getSubAddressPreferences();

			break;

		// The pending action is cleared whatever the result. After a refusal nothing more happens
		// until an interface is picked again from the menu.
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				switch (mStartActivityAfterBtEnabled) {
					case START_ACTIVITY_AFTER_BT_ENABLED_BT_MENU:
						mBluetoothServiceStarted = false;
						// Launch the BluetoothDeviceListActivity to see devices and do scan
						setupBTMenuItem();
						break;
					case START_ACTIVITY_AFTER_BT_ENABLED_BT_CONNECT:
						connectBluetoothDevice();
						break;
					default:
						break;
				}
			} 
			mStartActivityAfterBtEnabled = START_ACTIVITY_AFTER_BT_ENABLED_NONE;
			break;
			
			
		// These are the custom result codes of ListSelectActivity.
		// RESULT_CANCELED (0) and RESULT_OK (-1) fall to default, which leaves the current
		// interface unchanged.
		case REQUEST_SELECT_DEVICE_INTERFACE:
			// When the request 'start using new interface' returns
			switch (resultCode) {
			case ListSelectActivity.RESULT_WIFI:
				// WiFi selected
				mCurrentDeviceInterface = PREFERRED_DEVICE_INTERFACE_WIFI;
				//UPDATE new settings
				mEditor.putInt(PREFERRED_DEVICE_INTERFACE, PREFERRED_DEVICE_INTERFACE_WIFI);
				mEditor.commit();
				mUsingWifiService = true;
				mUsingBluetoothService = false;
	        	// get Wifi Address from user
				mWifiServiceStarted = false;
				setupWifiMenuItem();			 
				break;

			case ListSelectActivity.RESULT_BT:
				// Bluetooth selected
				mCurrentDeviceInterface = PREFERRED_DEVICE_INTERFACE_BT;
				//UPDATE new settings
				mEditor.putInt(PREFERRED_DEVICE_INTERFACE, PREFERRED_DEVICE_INTERFACE_BT);
				mEditor.commit();
				mUsingWifiService = false;
				mUsingBluetoothService = true;
				mBluetoothServiceStarted = false;
				if (mBluetoothAdapter.isEnabled()) {
					setupBTMenuItem();		            	
				}
				else {
					mStartActivityAfterBtEnabled = START_ACTIVITY_AFTER_BT_ENABLED_BT_MENU;
					mBluetoothRequestDelayTimer.start();
				}
				break;
				
			case ListSelectActivity.RESULT_SUB_ADDRESS:
				// sub address settings selected
				try {
					Intent i = new Intent(this, SubAddressPreferences.class);
					startActivityForResult(i, REQUEST_GET_SUB_ADDRESS_ADDRESS);
				}
				catch (Exception e) {
					Toast.makeText(getApplicationContext(), "Error opening preferences!", Toast.LENGTH_LONG).show();
				}
				
				break;

			default:
				break;
			}
			break;

			
		// Shared return path for the child activities. The handler is set back so that service
		// messages reach this activity again. Any result other than RESULT_OK marks the device
		// disconnected. Otherwise "ID" is written and the connection restarted.
		case REQUEST_FOR_TERMINAL_RETURN:
		case REQUEST_FOR_CALIBRATION_RETURN:
		case REQUEST_FOR_SCOPE_NET_RETURN:
		case REQUEST_FOR_SCOPE_GROSS_RETURN:
		case REQUEST_FOR_SCOPE_AVERAGE_RETURN:
			// reset source handler etc
			mComDeviceService.resetAll();
			mComDeviceService.setHandler(mHandler);
			mScopeActivityOngoing = false;
			if (resultCode != Activity.RESULT_OK) {
				// unplugged or other problem
				mHBDeviceConnected = false;
				mDeviceInfoTextView.setText(getString(R.string.no_hb_device_connected));
				showConnectionStatus(R.string.title_not_connected);
				enableButtonsAndFields(false);
				resetStatusField();
				break;
			}
        	// "ID" is written before the connect restarts.
        	mComDeviceService.WriteCommand("ID");
        	// restart connection
        	mComDeviceService.ConnectDevice(CONNECTING_FROM_MAIN);
 			break;

		// RESULT_WRITE only writes the value. RESULT_SAVE writes it and sets the flag, so
		// checkForDoSendSaveCommand saves it after the read-back. The command number comes from
		// mCurrentCommandForEdit, set by the field that opened the editor.
		case REQUEST_FOR_VALUE:
			// edit (new) value
			switch(resultCode) {
			case EnterValueActivity.RESULT_WRITE:
				// value accepted
				String commandValue = data.getStringExtra("command_edit_value");
				mWriteAndSaveCommandValue_WP = false;
				mComDeviceService.WriteCommand(mCurrentCommandForEdit, commandValue);
				break;
				
			case EnterValueActivity.RESULT_SAVE:
				// value accepted and save needed
				 commandValue = data.getStringExtra("command_edit_value");
				mWriteAndSaveCommandValue_WP = true;
				mComDeviceService.WriteCommand(mCurrentCommandForEdit, commandValue);
				break;
				
			default:
				break;
			}
			break;
			
		default:
			break;
		}
	}

	
	// Launch the ListSelectActivity to select the device interface
	private final void setupConnectionSelectMenu() {
    	Intent intent = new Intent(this, ListSelectActivity.class);
		// A null adapter from setupAdaptors is reported as unavailable.
		intent.putExtra(BLUETOOTH_AVAILABLE, mBluetoothAdapter!=null);
		intent.putExtra(WIFI_AVAILABLE, mWifiAdapter!=null);

		// get current fileds data
        intent.putExtra(PREFERRED_DEVICE_INTERFACE, mCurrentDeviceInterface);
        intent.putExtra(PREFERRED_SOCKET_ADDRESS, mCurrentWifiIPAddressPort);
        intent.putExtra(PREFERRED_BT_DEVICE, mCurrentBluetoothDeviceAddress);
        intent.putExtra(BLUETOOTH_DEVICE_NAME, mConnectedBluetoothDeviceName);
        intent.putExtra(SUB_ADDRESS, mCurrentSubAddressStr);

		startActivityForResult(intent, REQUEST_SELECT_DEVICE_INTERFACE);
	}

	// Launch the BluetoothDeviceListActivity to select a device
	private final void setupBTMenuItem() {
		Intent serverIntent = new Intent(this, BluetoothDeviceListActivity.class);
		serverIntent.putExtra(PREFERRED_BT_DEVICE, mCurrentBluetoothDeviceAddress);
    	startActivityForResult(serverIntent, REQUEST_CONNECT_BT_DEVICE);
	}

	// Launch the WifiDeviceListActivity to select a device address
	private final void setupWifiMenuItem() {
		Intent serverIntent = new Intent(this, WifiDeviceListActivity.class);
		serverIntent.putExtra(PREFERRED_SOCKET_ADDRESS, mCurrentWifiIPAddressPort);
		startActivityForResult(serverIntent, REQUEST_GET_WIFI_DEVICE_ADDRESS);
	}

    /**
     * The null check covers calls made before the status view has been looked up.
     */
    private final void resetStatusField() {
		if (mDeviceStatusTextView == null) return;
    	mDeviceStatusTextView.setText("");
		mDeviceStatusTextView.setVisibility(View.INVISIBLE);
    }

    private IntentFilter mBroadcastFilter;
}
