/*
 * Shows the bonded Bluetooth devices in one list and, after a scan, the unbonded devices found in
 * a second list, then returns the tapped device's address with RESULT_OK. onCreate registers
 * mReceiver for the found and discovery-finished broadcasts, and onDestroy cancels discovery and
 * unregisters it, so the receiver lives as long as the activity. Each device row is a
 * "name\naddress" string, with a third line when the address equals the PREFERRED_BT_DEVICE extra.
 * mDeviceClickListener depends on that layout, taking the address from the second line.
 */
package com.quasaren.andop;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the paired Bluetooth devices and those found by a scan. A tap returns the device address
 * under PREFERRED_BT_DEVICE.
 */
public class BluetoothDeviceListActivity extends Activity {

    /**
     * Assigned from the default adapter in onCreate; used by the scan, the click listener and
     * onDestroy.
     */
    private BluetoothAdapter mBtAdapter;
    /**
     * Holds one row per bonded device, or the single none_paired text when there are none.
     */
    private ArrayAdapter<String> mPairedDevicesArrayAdapter;
    /**
     * Filled by mReceiver with unbonded devices only, or with the single none_found text after an
     * empty scan.
     */
    private ArrayAdapter<String> mNewDevicesArrayAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default result if the user backs out
        setResult(Activity.RESULT_CANCELED);

        // A window feature must be requested before setContentView adds content, or Android
        // throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.device_list);
        // The spinner starts hidden; doDiscovery shows it and the discovery-finished broadcast
        // hides it again.
        setProgressBarIndeterminateVisibility(false);

        findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doDiscovery();
            }
        });
        // Finishing here keeps the RESULT_CANCELED set at the top of onCreate.
        findViewById(R.id.button_bt_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // The click listener casts each row view to TextView, so the device_name layout must be a
        // TextView.
        mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
        mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
        pairedListView.setAdapter(mPairedDevicesArrayAdapter);
        // One listener serves both lists because it reads the row text, not the position.
        pairedListView.setOnItemClickListener(mDeviceClickListener);

        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);

        // Register for devices found and for the end of discovery
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered before any scan can start, so no found broadcast is missed.
        registerReceiver(mReceiver, filter);

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        // The current device is marked as WifiDeviceListActivity marks its own
        String currentAddress = getIntent().getStringExtra(MainActivity.PREFERRED_BT_DEVICE);
        // With no extra, currentAddress is null and equals returns false, so no row is marked.
        if (mBtAdapter.getBondedDevices().size() > 0) {
            for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
                if (device.getAddress().equals(currentAddress)) {
                    // For example, a bonded "Scale" at 00:11:22:33:44:55 matching the extra gives
                    // "Scale\n00:11:22:33:44:55\n(Currently selected)", and the address is still
                    // the second line.
                    mPairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress() + "\n(Currently selected)");
                } else {
                    mPairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                }
            }
        } else {
            // The none_paired row has a single line, so a tap on it is ignored.
            findViewById(R.id.title_paired_devices).setVisibility(View.GONE);
            mPairedDevicesArrayAdapter.add(getText(R.string.none_paired).toString());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any scan started here before the receiver goes away.
        mBtAdapter.cancelDiscovery();
        unregisterReceiver(mReceiver);
    }

    /**
     * Rows from an earlier scan are kept, so a repeat scan appends to the new-devices list.
     */
    private void doDiscovery() {
        setProgressBarIndeterminateVisibility(true);
        setTitle(R.string.scanning);
        findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);

        // A scan in progress is cancelled so that startDiscovery begins a fresh one.
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
        mBtAdapter.startDiscovery();
    }

    // The address is the second line of a device entry; the none entries have one line only.
    private OnItemClickListener mDeviceClickListener = new OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // For example, "Scale\n00:11:22:33:44:55" splits into two lines and lines[1] is the
            // address, while a one-line none entry returns here and leaves the activity open.
            String[] lines = ((TextView) v).getText().toString().split("\n");
            if (lines.length < 2) {
                return;
            }
            // Stops any running scan before the result is returned.
            mBtAdapter.cancelDiscovery();

            Intent intent = new Intent();
            intent.putExtra(MainActivity.PREFERRED_BT_DEVICE, lines[1]);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    // Adds the found devices that are not paired, and says so when discovery found none
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bonded devices already appear in the paired list, so a found bonded device is
                // skipped and shows in only one list.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                setProgressBarIndeterminateVisibility(false);
                setTitle(R.string.select_device);
                // none_found is added only when the scan added no row; being a single line, it is
                // ignored on tap.
                if (mNewDevicesArrayAdapter.getCount() == 0) {
                    mNewDevicesArrayAdapter.add(getText(R.string.none_found).toString());
                }
            }
        }
    };

}
