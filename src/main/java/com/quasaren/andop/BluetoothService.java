package com.quasaren.andop;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Performs the serial port connection to a Bluetooth device. It has the states of WifiService and
 * reads the device through WifiService.readDevice.
 */
public class BluetoothService {
    // Tag for logging
    private static final String TAG = "BluetoothService";
    private static final boolean D = true;

    // Serial port profile
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Member fields
    private Handler mHandler = null;

    private ComDeviceService mComDeviceService;
    // Volatile, as the connection threads read these outside the lock.
    private volatile ConnectedThread mConnectedThread = null;

    private volatile int mState;
    private volatile Boolean mBluetoothServiceStarted = false;

    // Constructor. Prepares a new Bluetooth connection session.
    public BluetoothService(ComDeviceService comDeviceService) {
	mComDeviceService = comDeviceService;
	mState = WifiService.STATE_NONE;
    }

    public synchronized void setHandler(Handler handler) {
	mHandler = handler;
    }

    /**
     * Message what 1 (MainActivity.MESSAGE_BLUETOOTH_STATE_CHANGE) carries the new state in arg1.
     */
    private synchronized void setState(int state) {
	if (D)
	    Log.d(TAG, "setState() " + mState + " -> " + state);
	mState = state;
	mHandler.obtainMessage(MainActivity.MESSAGE_BLUETOOTH_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState() {
	return mState;
    }

    // Start the Bluetooth service
    public synchronized void start() {
	mState = WifiService.STATE_CONNECTING;
	mBluetoothServiceStarted = true;
    }

    /**
     * Start the ConnectedThread to connect to the device's serial port.
     */
    public synchronized void connect(BluetoothDevice device) {
	if (D)
	    Log.d(TAG, "connect to: " + device);

	if (mConnectedThread != null) {
	    mConnectedThread.cancel();
	    mConnectedThread = null;
	}

	setState(WifiService.STATE_CONNECTING);
	mConnectedThread = new ConnectedThread(device);
	mConnectedThread.start();
    }

    /**
     * One message carries both the state and the device name.
     */
    private synchronized void connected(BluetoothDevice device) {
	// A thread that stop or connect has replaced reports nothing.
	if (Thread.currentThread() != mConnectedThread)
	    return;
	mState = WifiService.STATE_CONNECTED;

	Message msg = mHandler.obtainMessage(MainActivity.MESSAGE_BLUETOOTH_STATE_CHANGE,
		WifiService.STATE_CONNECTED, -1);
	Bundle bundle = new Bundle();
	bundle.putString(MainActivity.BLUETOOTH_DEVICE_NAME, device.getName());
	msg.setData(bundle);
	mHandler.sendMessage(msg);
    }

    /**
     * The flag is cleared before the socket is closed, so the read error that follows is not
     * reported as a lost connection.
     */
    public synchronized void stop() {
	mBluetoothServiceStarted = false;

	if (mConnectedThread != null) {
	    mConnectedThread.cancel();
	    mConnectedThread = null;
	}
	setState(WifiService.STATE_NONE);
    }

    /**
     * A write made while not connected is dropped.
     */
    public void write(byte[] out) {
	ConnectedThread r;
	synchronized (this) {
	    if (mState != WifiService.STATE_CONNECTED)
		return;
	    r = mConnectedThread;
	}
	r.write(out);
    }

    private void connectionFailed() {
	if (mBluetoothServiceStarted && (mState != WifiService.STATE_NONE)
		&& (Thread.currentThread() == mConnectedThread)) {
	    mComDeviceService.ConnectionLost();
	    setState(WifiService.STATE_CONNECTING_FAILED);
	    BluetoothService.this.stop();
	}
    }

    private void connectionLost() {
	Log.e(TAG, "+ LOST CONNECTION +");
	if (mBluetoothServiceStarted && (mState == WifiService.STATE_CONNECTED)
		&& (Thread.currentThread() == mConnectedThread)) {
	    mComDeviceService.ConnectionLost();
	    setState(WifiService.STATE_CONNECTION_LOST);
	}
    }

    /**
     * Connects the socket, then reads it on its own thread until an error.
     */
    private class ConnectedThread extends Thread {
	private final BluetoothDevice mmDevice;
	private volatile BluetoothSocket mmSocket;
	private OutputStream mmOutStream;

	public ConnectedThread(BluetoothDevice device) {
	    mmDevice = device;
	}

	public void run() {
	    InputStream inStream;
	    try {
		mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
		mmSocket.connect();
		inStream = mmSocket.getInputStream();
		mmOutStream = mmSocket.getOutputStream();
		connected(mmDevice);
	    } catch (Exception e) {
		connectionFailed();
		return;
	    }

	    try {
		WifiService.readDevice(mComDeviceService, inStream, mmOutStream);
	    } catch (Exception e) {
		Log.e(TAG, "disconnected", e);
		cancel();
		connectionLost();
	    }
	}

	public void write(byte[] buffer) {
	    try {
		mmOutStream.write(buffer);
	    } catch (Exception e) {
		Log.e(TAG, "Exception during write", e);
	    }
	}

	public void cancel() {
	    try {
		mmSocket.close();
	    } catch (Exception e) {
		Log.e(TAG, "close() of connect socket failed", e);
	    }
	}
    }

}
