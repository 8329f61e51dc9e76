package com.quasaren.andop;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class WifiDeviceListActivity extends Activity {
    /**
     * Preference key of the stored address list
     */
    public static final String PREFERRED_IP_ADDRESS_LIST = "PREFERRED_IP_ADDRESS_LIST";

    /**
     * Member fields
     */
    private ListView mAddressListView;
    private ArrayAdapter<String> mWifiListArrayAdapter;
    private ArrayList<String> mWifiDeviceSockets;

    /**
     * Current selection and list items pending removal
     */
    private String mCurrentWifiIPAddressPort;
    private String mListItemToBeRemoved;
    private String mArrayItemToBeRemoved;
    private String mNoneDeviceItem;
    private SharedPreferences mPrivatePreferences;

    private EditText mEditNewAddress;
    private EditText mEditNewPortNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default result if the user backs out
        setResult(Activity.RESULT_CANCELED);

        // Set up the window with an indeterminate progress indicator
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // requestWindowFeature must run before setContentView, or the platform throws.
        setContentView(R.layout.wifi_device_list);
        setProgressBarIndeterminateVisibility(false);

        // Initialize Variables.
        mListItemToBeRemoved = "";
        mArrayItemToBeRemoved = "";

        // Initialize the array adapter for the wifi ip list
        mWifiListArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

        // Initialize the list of sockets
        mWifiDeviceSockets = new ArrayList<String>();

        // Set up the list and edit views
        setupViews();

        // Instance shared preference service.
        mPrivatePreferences = getPreferences(MODE_PRIVATE);

        // Populate store IP addresses and currently selected IP address
        getStoredDataAndInitList();

    }

    // The on-click listener for all devices in the list
    private OnItemClickListener mDeviceClickListener = new OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            try {
                // With only the none entry shown, mWifiDeviceSockets is empty, so a tap returns
                // nothing and the activity stays open.
                if (!mWifiDeviceSockets.isEmpty()) {
                    // The socket for the device contains IP and port number
                    String socketAddress = mWifiDeviceSockets.get(position);

                    // Create the result Intent and include the socket address
                    Intent intent = new Intent();
                    // The same key also carries the current address into this activity.
                    intent.putExtra("PREFERRED_SOCKET_ADDRESS", socketAddress);

                    // Set result and finish this Activity
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            } catch (Exception e) {
                // No operation
            }
        }
    };

    public void onWifiAddressButton(View v) {
        try {
            String addressString = mEditNewAddress.getText().toString().trim();
            String portString = mEditNewPortNumber.getText().toString().trim();

            // If the user leaves the edit box blank then just use the defaults in strings.xml
            if (addressString.equals("")) {
                addressString = getString(R.string.default_address);
                mEditNewAddress.setText(addressString);
            }

            if (portString.equals("")) {
                portString = getString(R.string.default_port);
                mEditNewPortNumber.setText(portString);
            }

            // Resolve any user input of host names or IP address and convert to IP address. The
            // lookup runs on its own thread, as Android refuses network access on the UI thread.
            final String hostString = addressString;
            FutureTask<InetAddress> lookup = new FutureTask<InetAddress>(new Callable<InetAddress>() {
                public InetAddress call() throws Exception {
                    return InetAddress.getByName(hostString);
                }
            });
            new Thread(lookup).start();
            InetAddress inet = lookup.get();
            // A name that cannot be resolved throws and ends in the invalid address toast. Names
            // are stored as numeric addresses, so one host typed two ways is caught as a
            // duplicate.
            addressString = inet.getHostAddress();
            // A port that is no number from 0 to 65535 throws here and ends in the same toast.
            new InetSocketAddress(inet, Integer.parseInt(portString));

            // Format the socket address
            String socketAddress = addressString + ":" + portString;

            // Add the device to the list if it is not already there
            if (!mWifiDeviceSockets.contains(socketAddress)) {
                // Index 0 always exists here. The adapter is never left empty, because both
                // initialization and removal put the none entry back. The placeholder is dropped
                // before the first real address goes in.
                if (mWifiListArrayAdapter.getItem(0).equals(mNoneDeviceItem)) {
                    mWifiListArrayAdapter.remove(mNoneDeviceItem);
                }

                // Add the name to the list
                mWifiDeviceSockets.add(socketAddress);
                mWifiListArrayAdapter.add(socketAddress);
                mWifiListArrayAdapter.notifyDataSetChanged();

                // Make the list title visible.
                findViewById(R.id.select_wifi_device).setVisibility(View.VISIBLE);

                // Update the stored IP address list
                putDataToStore();

            }

            else {
                Toast.makeText(this, getText(R.string.socket_address_already_in_list), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            Toast.makeText(this, getText(R.string.invalid_ip_address), Toast.LENGTH_SHORT).show();
        }

    }

    // The on-click listener for editing the address Edittext
    public void onEditTextAddress(View v) {
    }

    // The on-click listener for editing the port Edittext
    public void onEditTextPort(View v) {
    }

    // The on-long-click listener for remove items from the list
    private OnItemLongClickListener mDeviceLongClickListener = new OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView<?> av, View v, int position, long id) {
            try {
                // Get the displayed item and its socket address
                mListItemToBeRemoved = mWifiListArrayAdapter.getItem(position);

                // Positions match between the adapter and mWifiDeviceSockets. On the none entry
                // the socket list is empty, so get throws and the catch ignores the long click.
                mArrayItemToBeRemoved = mWifiDeviceSockets.get(position);

                // Only remove an item that is not the "none" entry
                // and not the currently used IP
                if (!mListItemToBeRemoved.equals(mNoneDeviceItem) && (mCurrentWifiIPAddressPort != null)
                        && !mArrayItemToBeRemoved.equals(mCurrentWifiIPAddressPort)) {
                    // mCurrentWifiIPAddressPort is never null after initialization (it defaults to
                    // empty), so the entry currently in use cannot be removed.
                    confirmRemoveListItem();

                }
            } catch (Exception e) {
                // No operation
            }

            // Always return true as the event has been handled
            return true;
        }
    };

    public void onWificancelButton(View v) {
        Intent intent = new Intent();
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    private void confirmRemoveListItem() {
        Intent i = new Intent(this, ConfirmActivity.class);
        i.putExtra("confirm_message", getString(R.string.confirm_remove_list_Item));
        // The request code must match the case in onActivityResult. The pending items are kept in
        // fields because the answer arrives in a separate callback.
        startActivityForResult(i, MainActivity.REQUEST_REMOVE_LIST_ITEM);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case MainActivity.REQUEST_REMOVE_LIST_ITEM:
            if (resultCode == Activity.RESULT_OK) {
                // Removal is by value, not position. The adapter drops the displayed text,
                // including any suffix, and the socket list drops the bare address.
                mWifiListArrayAdapter.remove(mListItemToBeRemoved);
                mWifiDeviceSockets.remove(mArrayItemToBeRemoved);

                if (mWifiListArrayAdapter.isEmpty()) {
                    // The none entry keeps the list from being empty, which the getItem(0) in
                    // onWifiAddressButton relies on.
                    mWifiListArrayAdapter.add(mNoneDeviceItem);

                    // Hide the list title.
                    findViewById(R.id.select_wifi_device).setVisibility(View.GONE);
                }

                mWifiListArrayAdapter.notifyDataSetChanged();

                // Update the stored IP address list
                putDataToStore();
            }
            break;
        }

    }

    private void getStoredDataAndInitList() {
        // Read the stored address list
        String wifiDeviceAddressList = mPrivatePreferences.getString(PREFERRED_IP_ADDRESS_LIST, "");

        // Delimit the string
        String[] deviceaddresses = wifiDeviceAddressList.split(" ");

        // Assigned after setupViews. The listeners read it only on user events, which come after
        // onCreate.
        mNoneDeviceItem = getString(R.string.no_addresses_in_list);
        mCurrentWifiIPAddressPort = "";

        // Find out what the current Wifi address and port is
        Intent intent = getIntent();

        // Do we have a current socket address
        if (null != intent.getStringExtra("PREFERRED_SOCKET_ADDRESS"))
            mCurrentWifiIPAddressPort = intent.getStringExtra("PREFERRED_SOCKET_ADDRESS");

        if (!wifiDeviceAddressList.equals("")) {
            // Make the list title visible.
            findViewById(R.id.select_wifi_device).setVisibility(View.VISIBLE);

            // Populate the array of items in the preferred list
            for (String deviceaddress : deviceaddresses) {
                // Add the devices to the list and indicate the one being used
                if ((mCurrentWifiIPAddressPort != null) && mCurrentWifiIPAddressPort.equals(deviceaddress)) {
                    // Only the displayed text gets the suffix, while mWifiDeviceSockets keeps the
                    // bare address. Both lists must grow and shrink together so positions stay
                    // aligned.
                    mWifiListArrayAdapter.add(deviceaddress + "\n(Currently selected)");

                } else {
                    mWifiListArrayAdapter.add(deviceaddress);
                }

                // Add the socket address to the list
                mWifiDeviceSockets.add(deviceaddress);
            }
        } else {
            // Indicate that there is no IP addresses in the preferred list
            mWifiListArrayAdapter.add(mNoneDeviceItem);
        }

        mWifiListArrayAdapter.notifyDataSetChanged();

    }

    private void putDataToStore() {
        // Build a space separated list of socket addresses
        String wifiDeviceAddressList = "";
        int addressListCount = mWifiDeviceSockets.size();

        if (addressListCount > 0) {
            for (int i = 0; i < addressListCount; i++) {
                wifiDeviceAddressList = wifiDeviceAddressList + mWifiDeviceSockets.get(i) + ' ';
            }
        }

        // Put the array of addresses in the Preferences
        SharedPreferences.Editor editor = mPrivatePreferences.edit();
        editor.putString(PREFERRED_IP_ADDRESS_LIST, wifiDeviceAddressList);

        // commit writes synchronously, so the list is stored before the activity can finish.
        editor.commit();
    }

    private void setupViews() {

        // Find and set up the ListView for stored addresses
        mAddressListView = (ListView) findViewById(R.id.wifi_devices);
        mAddressListView.setAdapter(mWifiListArrayAdapter);
        mAddressListView.setOnItemClickListener(mDeviceClickListener);
        mAddressListView.setOnItemLongClickListener(mDeviceLongClickListener);

        mEditNewAddress = (EditText) findViewById(R.id.new_ip_address);
        mEditNewPortNumber = (EditText) findViewById(R.id.new_port_number);

        mEditNewAddress.setHintTextColor(Color.LTGRAY);
        mEditNewPortNumber.setHintTextColor(Color.LTGRAY);

    }

}
