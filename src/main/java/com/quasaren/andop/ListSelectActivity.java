/*
 * Shows the current preferred connection described by the launching Intent and lets the user
 * choose Wifi, Bluetooth or sub-address setup from a three-item list. onCreate first sets
 * RESULT_CANCEL as the default result, then reads the extras through getCurrentDeviceInfo, builds
 * the status text from the fields that call filled, and attaches a click listener to the list. The
 * listener turns the tapped position into one of the RESULT_* codes, with Wifi and Bluetooth gated
 * by availability flags read from the extras, and then finishes the activity. Each returned Intent
 * is empty, so the caller learns only the result code.
 */
package com.quasaren.andop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class ListSelectActivity extends Activity {
	// Result codes
    public static final int RESULT_WIFI = 1;
    public static final int RESULT_BT = 2;
    public static final int RESULT_SUB_ADDRESS = 3;
    public static final int RESULT_CANCEL = 4;
    
    // Menu item positions
    public static final int SETUP_WIFI_MENU_POS = 0;
    public static final int SETUP_BT_MENU_POS = 1;
    public static final int SETUP_SUB_ADDRESS_MENU_POS = 2;

	/**
	 * Filled by getCurrentDeviceInfo from the launching Intent and read once in onCreate to build
	 * the status text.
	 */
	private String mCurrentDeviceInterfaceStr;
	private String mCurrentDeviceAddressStr;
	private String mConnectedBluetoothDeviceName;
	private String mCurrentSubAddressStr;
	/**
	 * These flags default to false when the extras are absent, so the Wifi and Bluetooth items
	 * then show a toast instead of setting a result.
	 */
	private boolean mWifiAvailable;
	private boolean mBTAvailable;
	
	private TextView mConnectionInfo;	

    private ArrayAdapter<String> mInterfaceListArrayAdapter;
    private ListView mInterfaceListView;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set result CANCELED in case the user backs out
        setResult(RESULT_CANCEL);
        
        // Setup the window
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // The window feature request above has to come before setContentView, because Android
        // rejects feature requests after the content is set.
        setContentView(R.layout.activity_list_select);
        
        setProgressBarIndeterminateVisibility(false);

    	// Get the current device info
        getCurrentDeviceInfo(getIntent());
        
        // Set up the connection info
        mConnectionInfo = (TextView)findViewById(R.id.title_current_connection);
        // The device name starts as "None" and is replaced only in the Bluetooth case, so the
        // extra device-name line appears only for Bluetooth. This check depends on
        // getCurrentDeviceInfo having run first.
        if (mConnectedBluetoothDeviceName.equals("None")) {
            mConnectionInfo.setText(getText(R.string.title_current_connection_line_1) + " " + mCurrentDeviceInterfaceStr + "\n" +
                    "\n" + getText(R.string.title_current_connection_line_2) + " " + mCurrentDeviceAddressStr +
                    "\n" + "\n" + getText(R.string.title_current_connection_line_4) + " " + mCurrentSubAddressStr + "\n");        	
        }
        else {
            mConnectionInfo.setText(getText(R.string.title_current_connection_line_1) + " " + mCurrentDeviceInterfaceStr + "\n" +
                    "\n" + getText(R.string.title_current_connection_line_2) + " " + mCurrentDeviceAddressStr + "\n" +
                    getText(R.string.title_current_connection_line_3) + " " + mConnectedBluetoothDeviceName + "\n" +
                    "\n" + getText(R.string.title_current_connection_line_4) + " " + mCurrentSubAddressStr + "\n");
        }

        // Initialize the interface list adapter
        mInterfaceListArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

        // Add the interface list
        mInterfaceListArrayAdapter.add((String) getText(R.string.select_wifi));
        // Items must be added in the order of the *_MENU_POS constants, because the click listener
        // maps list positions to results by index.
        mInterfaceListArrayAdapter.add((String) getText(R.string.select_bt));
        mInterfaceListArrayAdapter.add((String) getText(R.string.select_sub_address));

        // Find and set up the ListView for the interface list
        mInterfaceListView = (ListView) findViewById(R.id.device_interface_list);
        mInterfaceListView.setAdapter(mInterfaceListArrayAdapter);
        mInterfaceListView.setOnItemClickListener(mDeviceClickListener);
    }
 
    /**
     * Returns RESULT_CANCEL with an empty Intent and closes, giving the caller the same code as
     * backing out.
     */
    public void onConnectionCancelButton(View view) {
        Intent intent = new Intent();
        this.setResult(RESULT_CANCEL, intent);
        this.finish();
    }
	
    public void getCurrentDeviceInfo(Intent intent) {
    	// Initialize variables
    	int deviceInterface = intent.getIntExtra("PREFERRED_DEVICE_INTERFACE", 0);
    	mConnectedBluetoothDeviceName = "None";
    	// Codes: none, Wifi, Bluetooth. Any other code, including 0 when the extra is
    	// absent, leaves the interface and address strings null, which string concatenation prints
    	// as "null".
    	switch (deviceInterface) {
    	case MainActivity.PREFERRED_DEVICE_INTERFACE_NONE: {
    		mCurrentDeviceInterfaceStr = "None";
    		mCurrentDeviceAddressStr = "None";
    	}
    	break;
    	
    	case MainActivity.PREFERRED_DEVICE_INTERFACE_WIFI: {
    		mCurrentDeviceInterfaceStr = "Wifi";
    		mCurrentDeviceAddressStr = intent.getStringExtra("PREFERRED_SOCKET_ADDRESS");
    	}
    	break;
    	
    	case MainActivity.PREFERRED_DEVICE_INTERFACE_BT: {
    		mCurrentDeviceInterfaceStr = "Bluetooth";
    		mCurrentDeviceAddressStr = intent.getStringExtra("PREFERRED_BT_DEVICE");
    		mConnectedBluetoothDeviceName = intent.getStringExtra("bluetooth_device_name");
    	}
    	break;
    	
    	default: break;
    	}
    	
    	// The sub-address is read for every interface code, and it is null when the extra is
    	// missing.
    	mCurrentSubAddressStr = intent.getStringExtra("sub_address");
    	
        mWifiAvailable = intent.getBooleanExtra("wifi_available", false);
        mBTAvailable = intent.getBooleanExtra("bluetooth_available", false);
    }
    
    // The on-click listener for the interface list items
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
            // Create the result Intent
            Intent intent = new Intent();

            // Positions follow the adapter order, so 0 is Wifi, 1 is Bluetooth and 2 is
            // sub-address.
            switch (pos) {
            case SETUP_WIFI_MENU_POS : {
            	if (mWifiAvailable) {
            		setResult(RESULT_WIFI, intent);
            	}
                else {
                    Toast.makeText(getApplicationContext(), getText(R.string.wifi_not_available), Toast.LENGTH_SHORT).show();
                }
            }
            break;
                        
            case SETUP_BT_MENU_POS : {
            	if (mBTAvailable) {
            		setResult(RESULT_BT, intent);
            	}
                else {
                    Toast.makeText(getApplicationContext(), getText(R.string.bt_not_available), Toast.LENGTH_SHORT).show();
                }
            }
            break;
                        
            case SETUP_SUB_ADDRESS_MENU_POS : {
            	// The sub-address choice is not gated by any availability flag.
            	setResult(RESULT_SUB_ADDRESS, intent);
            }
            break;
            
            // The finish call below runs for every position. A tap on an unavailable interface
            // therefore still closes the activity, which returns the RESULT_CANCEL set in
            // onCreate.
            default: break;
            }

            // Finish this activity
            finish();
        }
    };
}
