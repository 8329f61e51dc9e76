package com.quasaren.andop;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * Performs socket connections to devices for communication at the Wifi level.
 */
public class WifiService {
    // Tag for logging
    private static final String TAG = "WifiService";
    private static final boolean D = true;

    // Member fields
    private Handler mHandler = null;

    private ComDeviceService mComDeviceService;
    // Volatile, as the connection threads read these outside the lock.
    private volatile ConnectedThread mConnectedThread = null;

    private volatile int mState;
    private volatile Boolean mWifiServiceStarted = false;

    // Constants that indicate the current connection state
    public static final int STATE_NONE = 0; // we're doing nothing
    public static final int STATE_LISTEN = 1; // now listening for incoming connections
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3; // now connected to a remote device
    public static final int STATE_CONNECTING_FAILED = 4; // the connection attempt failed
    public static final int STATE_CONNECTION_LOST = 5; // an established connection was lost

    // Carriage return delimiter
    public static final char CH_RETURN = 0x0d;

    // Constructor. Prepares a new wifi ip address connection session.
    public WifiService(ComDeviceService comDeviceService) {
	mComDeviceService = comDeviceService;
	mState = STATE_NONE; // we're doing nothing
    }

    /**
     * Set the Handler to get information from
     * 
     * @param handler
     *            A Handler to send messages to associated with this View.
     */
    public synchronized void setHandler(Handler handler) {
	mHandler = handler;
    }

    /**
     * Set the current state of the wifi connection
     * 
     * @param state
     *            An integer defining the current connection state
     */
    private synchronized void setState(int state) {
	if (D)
	    Log.d(TAG, "setState() " + mState + " -> " + state);

	// Message what MESSAGE_WIFI_STATE_CHANGE carries the new state in arg1. setHandler must be
	// called before any state change, or mHandler is null here.
	mState = state;

	// Give the new state to the Handler so the UI Activity can update
	mHandler.obtainMessage(MainActivity.MESSAGE_WIFI_STATE_CHANGE, state, -1).sendToTarget();
    }

    /**
     * Return the current connection state.
     */
    public synchronized int getState() {
	return mState;
    }

    // Start the wifi service
    public synchronized void start() {
	if (D)
	    Log.d(TAG, "start");
	// Sets the state directly, without notifying the handler.
	mState = STATE_CONNECTING;
	mWifiServiceStarted = true;

    }

    /**
     * Start the ConnectedThread to initiate a connection to a remote interface.
     * 
     * @param address
     *            The IP address of the remote interface
     * @param portnumber
     *            The IP port number of the remote interface
     */
    public synchronized void connect(String address, int portnumber) {
	if (D)

	    Log.d(TAG, "connect to: " + address);

	// Cancel any thread currently running a connection
	if (mConnectedThread != null) {
	    // An attempt still connecting is cancelled as well as an established connection.
	    mConnectedThread.cancel();
	    mConnectedThread = null;
	}

	// Start the thread to manage the connection and perform transmissions
	setState(STATE_CONNECTING);
	mConnectedThread = new ConnectedThread(address, portnumber);
	mConnectedThread.start();
    }

    /**
     * Mark the connection as established and notify the UI Activity.
     * 
     * @param address
     *            The IP address of the remote interface
     * @param portnumber
     *            The IP port number of the remote interface
     */
    public synchronized void connected(String address, int portnumber) {
	if (D)
	    Log.d(TAG, "connect to: " + address);
	// A thread that stop or connect has replaced reports nothing.
	if (Thread.currentThread() != mConnectedThread)
	    return;

	// One message carries both the state and the device name, so setState is not used here.
	mState = STATE_CONNECTED;

	// Send the name of the connected device back to the UI Activity
	Message msg = mHandler.obtainMessage(MainActivity.MESSAGE_WIFI_STATE_CHANGE, STATE_CONNECTED, -1);
	Bundle bundle = new Bundle();
	bundle.putString("wifi_device_name", address + "\n");
	msg.setData(bundle);
	mHandler.sendMessage(msg);
    }

    /**
     * Stop all threads
     */
    public synchronized void stop() {
	if (D)
	    Log.d(TAG, "stop");

	// The flag is cleared before the socket is closed. The read error that the close causes in the
	// thread is then not reported as a lost connection.
	mWifiServiceStarted = false;

	if (mConnectedThread != null) {
	    mConnectedThread.cancel();
	    mConnectedThread = null;
	}
	setState(STATE_NONE);
    }

    /**
     * Write to the ConnectedThread in an unsynchronized manner
     * 
     * @param out
     *            The bytes to write
     * @see ConnectedThread#write(byte[])
     */
    public void write(byte[] out) {
	// Create temporary object
	ConnectedThread r;

	// Synchronize a copy of the ConnectedThread
	synchronized (this) {

	    // The thread is read under the lock and written to outside it, so a slow socket write does
	    // not block the synchronized methods. A write made while not connected is dropped.
	    if (mState != STATE_CONNECTED)
		return;
	    r = mConnectedThread;
	}
	// Perform the write unsynchronized
	r.write(out);
    }

    /**
     * Write to the ConnectedThread in an unsynchronized manner
     * 
     * @param out
     *            The string to write
     * @see ConnectedThread#write(String)
     */
    public void write(String out) {

	// Create temporary object
	ConnectedThread r;

	// Synchronize a copy of the ConnectedThread
	synchronized (this) {
	    if (mState != STATE_CONNECTED)
		return;
	    r = mConnectedThread;
	}
	// Perform the write unsynchronized
	r.write(out);
    }

    /**
     * Indicate that the connection attempt failed and notify the UI Activity.
     */
    private void connectionFailed() {
	// Only if the service has not been stopped and
	// the connection failed unexpectedly.
	if (mWifiServiceStarted && (mState != STATE_NONE) && (Thread.currentThread() == mConnectedThread)) {
	    // Reports only while started, not already stopped and not replaced. The state goes to
	    // CONNECTING_FAILED and then, through stop, to NONE, so the handler receives both in that
	    // order.
	    mComDeviceService.ConnectionLost();

	    // Set the state of the com port service to be failed.
	    setState(STATE_CONNECTING_FAILED);

	    // Stop the connection thread and wait for the next request.
	    WifiService.this.stop();
	}
    }

    /**
     * Indicate that the connection was lost and notify the UI Activity.
     */
    private void connectionLost() {
	Log.e(TAG, "+ LOST CONNECTION +");

	// Only a drop from the connected state is reported. The state then stays CONNECTION_LOST until
	// stop or connect changes it.
	if (mWifiServiceStarted && (mState == STATE_CONNECTED) && (Thread.currentThread() == mConnectedThread)) {
	    mComDeviceService.ConnectionLost();

	    // Set the state of the com port service to be connection lost.
	    setState(STATE_CONNECTION_LOST);
	}
    }

    /**
     * Reads the device until the stream fails or ends, which throws. The ComDeviceService flags
     * route each read to trigger search, stream collection or command responses. BluetoothService
     * reads its socket through this method too.
     */
    static void readDevice(ComDeviceService mComDeviceService, InputStream mmInStream, OutputStream mmOutStream)
	    throws IOException {
	// One read returns at most 4096 bytes. Longer data arrives over several reads, which is
	// why fragments are accumulated.
	byte[] buffer = new byte[4096];
	// Holds the bytes of an unfinished average packet between reads.
	byte[] mTmpAverageBuffer = new byte[0];
	byte[] mTmpGPBuffer = new byte[10];
	int bytes;
	boolean firstStreamPacketRead = true;

	// Generate a GP String with defaults and modify each field as necessary
	mTmpGPBuffer[0] = 0x4E;
	// Slots 0 and 9 are the same for every output packet. The parser overwrites only slots 1
	// to 8 of this reused array.
	mTmpGPBuffer[9] = CH_RETURN; // <cr>

	// Keep listening to the InputStream while connected
	while (true) {
	    // read returns -1 at end of stream. It is turned into an exception so that closing and
	    // reporting happen in one place.
	    // Read from the InputStream
	    bytes = mmInStream.read(buffer);

	    // The remote side closed the connection
	    if (bytes < 0)
		throw new IOException("Stream closed");

	    // Waiting for the start of a stream
	    if (mComDeviceService.mStartListenStream) {
		// Errors in here only reset the text buffer and keep the connection open. Errors
		// outside these inner blocks, such as from CommandResponceReceived, close the socket
		// and report a lost connection.
		try {
		    if (mComDeviceService.mUseTrigger) {
			if (!mComDeviceService.mUseAverageGP) {
			    // Add the incoming ComDevice fragment to the temp string to work on
			    mComDeviceService.mTmpStreamBuffer += new String(buffer, 0, bytes);

			    // if a complete trigger packet has been found
			    if (mComDeviceService.triggerStreamFound()) {

				// Average recording asks the device for one average packet. With
				// firstStreamPacketRead false, the first read after streaming starts begins
				// the timer instead.
				if (mComDeviceService.mAverageRecording) {
				    // set the indicator that the next incoming packet is the average packet
				    firstStreamPacketRead = false;

				    // Send a command that will generate a single Average GPS data packet
				    mmOutStream.write(("SN" + '\r').getBytes());

				} else {
				    // Set the flag that the triggered stream packet has been received
				    firstStreamPacketRead = true;

				    // Start the timer that will be used to collect the correct duration of
				    // stream
				    mComDeviceService.mDeviceSampleRecordTimer.start();
				}
			    }
			}

			else {
			    // Look for the trigger of the Average GP packet
			    if (mComDeviceService.triggerAverageFound(buffer, bytes)) {
				// Bytes that followed the trigger are copied into the local buffer, so the
				// first average packet may begin in the same read.
				firstStreamPacketRead = true;

				// Copy back any bytes that followed the trigger
				if (mComDeviceService.mTmpAverageBuffer.length > 0)
				    mTmpAverageBuffer = Arrays.copyOfRange(mComDeviceService.mTmpAverageBuffer,
					    0, mComDeviceService.mTmpAverageBuffer.length);
				else // Its an empty buffer
				    mTmpAverageBuffer = new byte[0];

				// Start the timer that will be used to collect the correct duration of
				// stream
				mComDeviceService.mDeviceSampleRecordTimer.start();
			    }

			    // else continue looking for a trigger
			}
		    }

		    else {
			// There is no trigger for streaming now kick off recording trigger
			mComDeviceService.mStreamingStarted = true;
			mComDeviceService.mStartListenStream = false;

			// Start the timer that will be used to collect the correct duration of stream
			mComDeviceService.mDeviceSampleRecordTimer.start();
		    }
		} catch (Exception e) {
		    // If there is a problem clear the incorrectly assembled packet parts
		    mComDeviceService.mTmpStreamBuffer = "";
		}
	    }

	    // Used to store the fragmented streaming data coming from the comPort
	    else if (mComDeviceService.mStreamingStarted) {
		try {
		    if (!mComDeviceService.mUseAverageGP) {
			if (!firstStreamPacketRead) {
			    // set the indicator that the next incoming packet part is the remainder
			    // of the standard packet
			    firstStreamPacketRead = true;

			    // Start the timer that will be used to collect the correct duration of
			    // stream
			    mComDeviceService.mDeviceSampleRecordTimer.start();

			}

			// Add the incoming ComDevice fragment to the temp string to work on
			mComDeviceService.mTmpStreamBuffer += new String(buffer, 0, bytes);
		    }

		    else // Processing the average packet
		    {
			// If no carriage return is found at index 8 or later, bufferCount stays 0 and the
			// whole combined buffer is kept for the next read.
			int bufferCount = 0; // index after the last processed packet

			// Add the current mTmpAverageBuffer content and the new bytes
			byte[] tmpByteBuffer = new byte[mTmpAverageBuffer.length + bytes];

			// if it is a non zero length then copy the array and continue with the new buffer of bytes
			if (mTmpAverageBuffer.length > 0)
			    System.arraycopy(mTmpAverageBuffer, 0, tmpByteBuffer, 0, mTmpAverageBuffer.length);

			// Now copy the received bytes onto the end of the current GPS stream buffer
			System.arraycopy(buffer, 0, tmpByteBuffer, mTmpAverageBuffer.length, bytes);

			// Search for 9 byte packets starting with 'P' and ending with <return>
			for (int h = 0; h < tmpByteBuffer.length; h++) {
			    // Packets are 9 bytes, from index h-8 to h, and end in a carriage return.
			    // Every carriage return at index 8 or later moves bufferCount past it, even
			    // when the packet is rejected. So only the bytes after the last such return
			    // carry over to the next read.
			    if ((tmpByteBuffer[h] == '\r') && (h >= 8)) {
				// A packet is used only when byte 0 is 'P' and bits 5 and 4 of byte 1 are
				// clear. Bit 7 of byte 1 then selects the digit layout.
				if ((tmpByteBuffer[h - 8 + 0] == 'P') // only extract good command bytes
					&& (tmpByteBuffer[h - 8 + 1] & 32) == 0
					&& (tmpByteBuffer[h - 8 + 1] & 16) == 0) {

				    // Example with bit 7 clear: bytes 1, 2, 5, 6, 7 = 0x02, 0x09, 0x83, 0x45,
				    // 0x67 give sign '-' from bit 7 of byte 5 and digits "3456792" in slots 2
				    // to 8. Each shift acts on the sign-extended int and is then masked, so
				    // bytes above 0x7F still yield the right high nibble.
				    if ((tmpByteBuffer[h - 8 + 1] & 128) == 0) {
					// Sign and the numerical digits
					mTmpGPBuffer[1] = (byte) (((tmpByteBuffer[h - 8 + 5]) & 0x80) != 0 ? '-'
						: '+');
					mTmpGPBuffer[2] = (byte) (((tmpByteBuffer[h - 8 + 5]) & 0xF) + '0'); // 4 lsb bits of byte 5

					mTmpGPBuffer[3] = (byte) (((tmpByteBuffer[h - 8 + 6]) >> 4 & 0xF) + '0'); // 4 msb bits of byte 6
					mTmpGPBuffer[4] = (byte) (((tmpByteBuffer[h - 8 + 6]) & 0xF) + '0'); // 4 lsb bits of byte 6

					mTmpGPBuffer[5] = (byte) (((tmpByteBuffer[h - 8 + 7]) >> 4 & 0xF) + '0'); // 4 msb bits of byte 7
					mTmpGPBuffer[6] = (byte) (((tmpByteBuffer[h - 8 + 7]) & 0xF) + '0'); // 4 lsb bits of byte 7

					mTmpGPBuffer[7] = (byte) (((tmpByteBuffer[h - 8 + 2]) & 0xF) + '0'); // 4 lsb bits of byte 2

					mTmpGPBuffer[8] = (byte) (((tmpByteBuffer[h - 8 + 1]) & 7) + '0'); // 3 lsb bits of byte 1

				    } else {
					// Sign and the numerical digits
					mTmpGPBuffer[1] = (byte) (((tmpByteBuffer[h - 8 + 5]) & 0x80) != 0 ? '-'
						: '+');
					// With bit 7 set, slot 2 is a fixed '0', the digits from bytes 5 to 7 move
					// one slot right, and byte 2 is not used.
					mTmpGPBuffer[2] = '0';
					mTmpGPBuffer[3] = (byte) (((tmpByteBuffer[h - 8 + 5]) & 0xF) + '0'); // 4 lsb bits of byte 5

					mTmpGPBuffer[4] = (byte) (((tmpByteBuffer[h - 8 + 6]) >> 4 & 0xF) + '0'); // 4 msb bits of byte 6
					mTmpGPBuffer[5] = (byte) (((tmpByteBuffer[h - 8 + 6]) & 0xF) + '0'); // 4 lsb bits of byte 6

					mTmpGPBuffer[6] = (byte) (((tmpByteBuffer[h - 8 + 7]) >> 4 & 0xF) + '0'); // 4 msb bits of byte 7
					mTmpGPBuffer[7] = (byte) (((tmpByteBuffer[h - 8 + 7]) & 0xF) + '0'); // 4 lsb bits of byte 7

					mTmpGPBuffer[8] = (byte) (((tmpByteBuffer[h - 8 + 1]) & 7) + '0'); // 3 lsb bits of byte 1
				    }

				    // Save the converted packet as a string
				    mComDeviceService.mConvertedStreamBuffer = mComDeviceService.mConvertedStreamBuffer
					    + new String(mTmpGPBuffer);
				}

				bufferCount = h + 1; // ready for next search
			    }
			}

			// Lastly keep only the unprocessed bytes
			mTmpAverageBuffer = Arrays.copyOfRange(tmpByteBuffer, bufferCount, tmpByteBuffer.length);

		    }
		} catch (Exception e) {
		    // If there is a problem clear the incorrectly assembled packet parts
		    mComDeviceService.mTmpStreamBuffer = "";
		}
	    }

	    // Pass normal commands or responses back to the Service
	    else
		mComDeviceService.CommandResponceReceived(buffer, bytes);

	}
    }

    /**
     * Opens the socket, then reads it on its own thread until an error. The ComDeviceService flags
     * route each read to trigger search, stream collection or command responses.
     */
    private class ConnectedThread extends Thread {
	private final Socket mmSocket = new Socket();
	private InputStream mmInStream;
	private OutputStream mmOutStream;

	private final String mAddress;
	private final int mPortNumber;

	public ConnectedThread(String address, int portnumber) {
	    mAddress = address;
	    mPortNumber = portnumber;
	}

	public void run() {
	    Log.i(TAG, "BEGIN mConnectedThread");
	    // Open the socket and get its input and output streams
	    try {
		// The blocking connect runs on this thread, not the caller's. Any failure, including an
		// unknown host, goes to connectionFailed.
		mmSocket.connect(new InetSocketAddress(mAddress, mPortNumber));
		mmInStream = mmSocket.getInputStream();
		mmOutStream = mmSocket.getOutputStream();

		// *************************************************************************
		// Successful connection made so set the correct flags
		// *************************************************************************

		connected(mAddress, mPortNumber);
	    } catch (Exception e) {
		// Make sure that we now indicate a failed connection attempt.
		WifiService.this.connectionFailed();
		return;
	    }

	    try {
		readDevice(mComDeviceService, mmInStream, mmOutStream);
	    } catch (Exception e) {
		Log.e(TAG, "disconnected", e);

		try {
		    mmSocket.close();
		} catch (IOException e2) {
		    // No action
		}

		// Error while reading a stream indicates a lost connection.
		WifiService.this.connectionLost();
	    }
	}

	/**
	 * Write to the connected OutStream.
	 * 
	 * @param buffer
	 *            The bytes to write
	 */
	public void write(byte[] buffer) {
	    try {
		mmOutStream.write(buffer);
	    } catch (Exception e) {
		Log.e(TAG, "Exception during write", e);
	    }
	}

	/**
	 * Write to the connected OutStream.
	 * 
	 * @param string
	 *            The string to write
	 */
	public void write(String string) {
	    try {
		mmOutStream.write(string.getBytes());
	    } catch (Exception e) {
		Log.e(TAG, "Exception during write", e);
	    }
	}

	public void cancel() {
	    try {
		// Closing the socket ends a pending connect or read in run, which then leaves.
		this.mmSocket.close();
	    } catch (Exception e) {
		Log.e(TAG, "close() of connect socket failed", e);
	    }
	}
    }

}
