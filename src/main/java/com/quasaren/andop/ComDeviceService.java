/*
 * Runs a line-based text command protocol with a remote device over Bluetooth or Wi-Fi and posts
 * every result to a UI Handler. A caller picks a transport with BluetoothServiceStart or
 * WifiServiceStart, gives a Handler through setHandler before anything posts, and calls
 * ConnectDevice. After a delay, ID (or OP plus a sub-address) is sent. Every received reply enters
 * CommandResponceReceived, which switches on the pair mState and mCurrentCommandState, posts the
 * decoded value and sends the next command of a chain. CountDownTimers drive reply timeouts, the
 * polling loop, its stop delay and scope-stream recording. Commands sent while polling runs are
 * parked in mCurrentMessageToSend and written once the stop delay ends.
 */
package com.quasaren.andop;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

import java.util.Arrays;

/**
 * Owns both transports and the seven countdown timers. Each state change goes through the
 * synchronized setState overloads, so a transport callback and a timer callback never interleave
 * their updates of mState and mCurrentCommandState.
 */
public class ComDeviceService {

	/**
	 * Protocol phase as a STATE_* value. Together with mCurrentCommandState it decides what
	 * CommandResponceReceived does with the next reply.
	 */
	private int mState = STATE_NONE;
	
	/**
	 * Which transport is active. WriteDevice and DeviceConnected check Bluetooth first. The delay,
	 * response, stop and loop timers act only while one of these flags is true, so stopping both
	 * transports silences their pending work.
	 */
	private boolean mBluetoothServiceStarted = false;
	private boolean mWifiServiceStarted = false;
	/**
	 * True from StartLoopreader until StopLoopreader. While it is true, SendCommand and
	 * ReadCommand park a user command instead of writing it straight away.
	 */
	private boolean mLoopReaderStartedBoolean = false;
	/**
	 * One-shot flag. StartWaitResponseTimer reads it and clears it, so UseLongTimeTimeout(true)
	 * lengthens the wait for the next command only.
	 */
	private boolean mUseLongTimeTimeout = false;
	
	private BluetoothService mBluetoothService;
    private WifiService mWifiService;
    
    /**
     * Static, so shared by every instance. It is set from the ID reply during connection and
     * selects the answers of the DeviceSupports* checks and CalcSamplesPrSecond.
     */
    private static int mCurrentDeviceId = 0;
    /**
     * Parsed from the IV reply. CalcSamplesPrSecond compares it against 400 for the LDU68 id
     * group.
     */
    private static int mCurrentDeviceVersion = 0;
    /**
     * Set only by SetDeviceName. Name checks against it pick the 8-character display width for
     * LDU69, LDM88 and DAD141 and the 7-character width for the rest.
     */
    private static String mCurrentDeviceName = "";
    /**
     * Parked command text, already ending in CH_RETURN. The loop-reader stop timer writes it and
     * then empties it.
     */
    private static String mCurrentMessageToSend = "";
    /**
     * Received text not yet ending in a return. It is carried between calls of
     * CommandResponceReceived and cleared by resetAll.
     */
    private static String mMainMessageBuffer = "";
    /**
     * Chooses between the main and calibration command chains in StartFilterReader and after GN
     * and NT replies. Any other value sends nothing at those branch points.
     */
    private static int mCurrentActivityConnection = MainActivity.CONNECTING_FROM_MAIN;
    /**
     * Which command the pending reply answers. It is passed to the UI as arg2 so the receiver can
     * tell replies apart.
     */
    private static int mCurrentCommandState = 0; 
    
	/**
	 * Names returned by SetDeviceName. Ids ending in _CHK, _FIL or _LIW map onto the same name.
	 */
	public static final String DEVICE_NAME_WCN122 = "WCN122";
	public static final String DEVICE_NAME_DAD141 = "DAD141";
	public static final String DEVICE_NAME_DAS72 = "DAS72";
	public static final String DEVICE_NAME_LDM88 = "LDM88";
	public static final String DEVICE_NAME_LDU78 = "LDU78";
	public static final String DEVICE_NAME_LDU68 = "LDU68";
	public static final String DEVICE_NAME_LDU69 = "LDU69";
	public static final String DEVICE_NAME_UNKNOWN = "Unknown";	
	
	/**
	 * Numeric ids parsed from the ID reply. Some of them enable extra commands through
	 * DeviceSupportsRW, DeviceSupportsGP and DeviceSupportsGA.
	 */
	public static final int DEVICE_ID_WCN122 = 1210;
	public static final int DEVICE_ID_DAD141_CHK = 1410;
	public static final int DEVICE_ID_DAD141_FIL = 1414;
	public static final int DEVICE_ID_DAS72_CHK = 7210;
	public static final int DEVICE_ID_DAS72_FIL = 7214;
	public static final int DEVICE_ID_LDM88_CHK = 8813;
	public static final int DEVICE_ID_LDM88_FIL = 8814;
	public static final int DEVICE_ID_LDM88_LIW = 8815;
	public static final int DEVICE_ID_LDU68 = 6810;
	public static final int DEVICE_ID_LDU69 = 6910;
	public static final int DEVICE_ID_LDU78_CHK = 7813;
	public static final int DEVICE_ID_LDU78_FIL = 7814;
	
	/**
	 * Default length in ms of the sample-record timer. RequestStreamStart replaces that timer with
	 * one of RecordTime ms.
	 */
	public static final int DEVICE_SAMPLE_TIME_NORMAL = 1000;
	/**
	 * Candidate waits after the final scope request before the recorded text is handed over.
	 * SetRemainingRecordTime picks one per recording.
	 */
	public static final int DEVICE_WAIT_SHORT_REMAINING_DATA_TIME = 400;
	public static final int DEVICE_WAIT_MEDIUM_REMAINING_DATA_TIME = 1000;
	public static final int DEVICE_WAIT_LONG_REMAINING_DATA_TIME = 3000;
	
	/**
	 * Terminates every outgoing command and delimits every incoming reply, in both the text and
	 * the binary GP framing.
	 */
	public static final char CH_RETURN = 0x0D;
	public static final String DEVICE_STRING_OK = "OK";
	public static final String DEVICE_STRING_ERR = "ERR"; 
	
	/**
	 * A received chunk of at least this many bytes makes CommandResponceReceived handle only the
	 * first complete reply in its buffer.
	 */
	public static final int MAX_PACKET_LENGTH = 200;
	
	/**
	 * The normal timeout restarts the connection on expiry. The long one only reports ERR to the
	 * UI.
	 */
	public static final int COMMAND_WAIT_TIMEOUT_NORMAL = 1000;
	public static final int COMMAND_WAIT_TIMEOUT_LONG = 10000;
	public static final int LOOP_READER_RUNNING_TIMEOUT = 125; // max 8 commands pr/sec for loop reader. Then split for 2 commands.
	/**
	 * Delay between cancelling the polling loop and going idle or writing the parked command.
	 * Replies to a poll still in flight arrive during this window while mState is one of the
	 * WAIT_LOOP_READER_STOPPED states, and CommandResponceReceived drops them there.
	 */
	public static final int LOOP_READER_STOP_TIMEOUT = 200;
	
	/**
	 * Command mnemonics written to the device, each followed by CH_RETURN. COMMAND_GP carries its
	 * "-1" suffix as is.
	 */
	public static final String COMMAND_CE = "CE";
	public static final String COMMAND_CG = "CG";
	public static final String COMMAND_CS = "CS";
	public static final String COMMAND_CZ = "CZ";
	public static final String COMMAND_DP = "DP";
	public static final String COMMAND_FL = "FL";
	public static final String COMMAND_FM = "FM";
	public static final String COMMAND_GA = "GA";
	public static final String COMMAND_GG = "GG";
	public static final String COMMAND_GN = "GN";
	public static final String COMMAND_GP = "GP-1";
	public static final String COMMAND_GS = "GS";
	public static final String COMMAND_GT = "GT";
	public static final String COMMAND_ID = "ID";
	public static final String COMMAND_IV = "IV";
	public static final String COMMAND_MT = "MT";
	public static final String COMMAND_NR = "NR";
	public static final String COMMAND_NT = "NT";
	public static final String COMMAND_OP = "OP";
	public static final String COMMAND_RT = "RT";
	public static final String COMMAND_RW = "RW";
	public static final String COMMAND_SA = "SA";
	public static final String COMMAND_SD = "SD";
	public static final String COMMAND_SG = "SG";
	public static final String COMMAND_SN = "SN";
	public static final String COMMAND_ST = "ST";
	public static final String COMMAND_TL = "TL";
	public static final String COMMAND_TT = "TT";
	public static final String COMMAND_UR = "UR";
	public static final String COMMAND_WP = "WP";
	
	/**
	 * Command states that pair with the mnemonics above. RequestDeviceCommand and WriteCommand map
	 * them back to text, and they travel as arg2 of Handler messages.
	 */
	public static final int COMMAND_STATE_NONE = 0;
	public static final int COMMAND_STATE_CE = 30;
	public static final int COMMAND_STATE_CG = 31;
	public static final int COMMAND_STATE_CS = 32;
	public static final int COMMAND_STATE_CZ = 33;
	public static final int COMMAND_STATE_DP = 40;
	public static final int COMMAND_STATE_FL = 50;
	public static final int COMMAND_STATE_FM = 51;
	public static final int COMMAND_STATE_GA = 61;
	public static final int COMMAND_STATE_GG = 62;
	public static final int COMMAND_STATE_GN = 63;
	public static final int COMMAND_STATE_GP = 64;
	public static final int COMMAND_STATE_GT = 65;
	public static final int COMMAND_STATE_GS = 66;
	public static final int COMMAND_STATE_ID = 70;
	public static final int COMMAND_STATE_IV = 71;
	public static final int COMMAND_STATE_MT = 72;
	public static final int COMMAND_STATE_NR = 80;
	public static final int COMMAND_STATE_NT = 81;
	public static final int COMMAND_STATE_OP = 85;
	public static final int COMMAND_STATE_RT = 90;
	public static final int COMMAND_STATE_RW = 91;
	public static final int COMMAND_STATE_SD = 100;
	public static final int COMMAND_STATE_ST = 101;
	public static final int COMMAND_STATE_TL = 110;
	public static final int COMMAND_STATE_TT = 111;
	public static final int COMMAND_STATE_UR = 120;
	public static final int COMMAND_STATE_WP = 130;

	/**
	 * Length of a GP packet before its return.
	 */
	public static final int GP_PACKETS_LENGTH = 8;
		
	/**
	 * Used both as mState and as arg1 of MESSAGE_DEVICE_STATE_CHANGE messages to the UI. The
	 * numeric order carries no meaning, for example STATE_WAIT_CONNECTING is 10 and
	 * STATE_START_CONNECTING is 11.
	 */
	public static final int STATE_NONE = 0;
	public static final int STATE_START_CONNECTING = 11;
	public static final int STATE_WAIT_CONNECTING = 10;
	public static final int STATE_CONNECTED = 13;
	public static final int STATE_CONNECTING = 12;
	public static final int STATE_CONNECTING_FAILED = 14;
	public static final int STATE_MESSAGE_WRITTEN_OK = 31;
	public static final int STATE_MESSAGE_WRITTEN_ERR = 32;
	public static final int STATE_WAIT_MESSAGE_WRITTEN = 30;
	public static final int STATE_WAIT_MESSAGE_RECEIVED = 40;
	public static final int STATE_MESSAGE_RECEIVED_OK = 41;
	public static final int STATE_MESSAGE_RECEIVED_ERR = 43;
	public static final int STATE_WAIT_MESSAGE_TIMED_OUT = 50;
	public static final int STATE_LOOP_READER_STARTED = 61;
	public static final int STATE_WAIT_LOOP_READER_START = 60;
	public static final int STATE_WAIT_LOOP_READER_STOPPED = 62;
	public static final int STATE_WAIT_LOOP_READER_STOPPED_AND_WRITE = 63;
	public static final int STATE_WAIT_LOOP_READER_STOPPED_AND_RECEIVE = 64;
	public static final int STATE_LOOP_READER_STOPPED = 65;
	public static final int STATE_FILTER_READER_STARTED = 70;
	public static final int STATE_MEASURE_READER_STARTED = 71;
	public static final int STATE_MEASURE_READING_READY = 72;
	public static final int STATE_IDLE = 20;
	public static final int STATE_WAIT_RECEIVING_TERMINAL_RESPONSE = 80;
	public static final int STATE_WAIT_RECEIVING_SCOPE_DATA_RESPONSE = 90;
	public static final int STATE_RECEIVED_TERMINAL_RESPONSE = 81;
	public static final int STATE_RECEIVED_SCOPE_DATA_RESPONSE = 91;
	public static final int STATE_SENDING_TERMINAL_REQUEST = 82;
	public static final int STATE_SENDING_SCOPE_DATA_REQUEST = 92;

	/**
	 * Target of every send* method. It stays null until setHandler, and any post made before then
	 * throws.
	 */
	private Handler mHandler;
	/**
	 * One-shot delay before the handshake starts. ConnectDevice starts it.
	 */
	private DeviceWaitDelayConnectTimer mDeviceWaitDelayConnectTimer;
	/**
	 * Started for each command sent through SendCommand or ReadCommand. Every reply that completes
	 * a line cancels it through StopDeviceWaitResponceTimer.
	 */
	private DeviceWaitResponceTimer mDeviceWaitResponceTimer;
	private DeviceWaitResponceTimerLong mDeviceWaitResponceTimerLong;
	private DeviceLoopReaderTimer mDeviceLoopReaderTimer;
	private DeviceWaitLoopReaderStopTimer mDeviceWaitLoopReaderStopTimer;
	/**
	 * Public and rebuilt with RecordTime ms by RequestStreamStart. It is created there but not
	 * started there.
	 */
	public DeviceSampleRecordTimer mDeviceSampleRecordTimer;
	/**
	 * Rebuilt per recording by SetRemainingRecordTime. DeviceSampleRecordTimer starts it after the
	 * final scope request.
	 */
	private DeviceWaitRemaningDataTimer mDeviceWaitRemaningDataTimer;
	
	/**
	 * True after StartFilterReader and false after StartMeasureReader. When true, the reply to a
	 * single read or write restarts polling if polling is stopped.
	 */
	private boolean mUsingLoopReader = true;	
	/**
	 * "None" makes the handshake begin with ID. Any other text is sent appended to OP first, and
	 * an OK reply then leads to ID.
	 */
	private String mCurrentSubAddressStr = "None";
	/**
	 * Scope trigger settings. RequestStreamStart sets them, and triggerStreamFound compares each
	 * parsed line value against mTriggerValue.
	 */
	public boolean mUseTrigger = false;
	public boolean mTrigOnRising = true;
	public double mTriggerValue = 0;
	/**
	 * When true, triggerStreamFound looks for mAverageStartString at the end of a line instead of
	 * comparing values. The marker starts as "999999" until CalcAverageStartString replaces it.
	 */
	public boolean mAverageRecording = false;
	public String mAverageStartString = "999999";
	/**
	 * True when an average recording uses the binary GP stream. The remaining-data timer then
	 * hands over mConvertedStreamBuffer instead of mTmpStreamBuffer.
	 */
	public boolean mUseAverageGP = false;
	/**
	 * Set by RequestStreamStart. triggerStreamFound and triggerAverageFound swap them once
	 * recording starts, and the remaining-data timer clears mStreamingStarted.
	 */
	public boolean mStartListenStream = false;
	public boolean mStreamingStarted = false;
	/**
	 * Raw scope text scanned by triggerStreamFound. mConvertedStreamBuffer collects the text lines
	 * that GetGPData builds from binary packets.
	 */
	public String mTmpStreamBuffer = "";
	public String mConvertedStreamBuffer = "";
	/**
	 * Scan cursors of triggerStreamFound. -1 means no line boundary has been found since
	 * RequestStreamStart.
	 */
	public int mLineStart = -1;
	public int mLineEnd = -1;
	/**
	 * Bytes after the last return of the previous binary chunk. They are prepended to the next
	 * chunk so that a packet split across reads is decoded whole.
	 */
	public byte[] mTmpAverageBuffer;
	/**
	 * Reused 10-byte line: 'N', a sign, seven digits and CH_RETURN.
	 */
	public byte[] mTmpGPBuffer;
	
	/**
	 * Builds both transports with a reference back to this service and creates every timer with
	 * its default length. The remaining-data timer starts at the short 400 ms.
	 */
	public ComDeviceService() { 
		setState(STATE_NONE, COMMAND_STATE_NONE);
		mUseLongTimeTimeout = false;
		mStartListenStream = false;
		mStreamingStarted = false;
		mUsingLoopReader = true;
		mTmpStreamBuffer = "";
		mConvertedStreamBuffer = "";
		mTmpAverageBuffer = new byte[0];
		mTmpGPBuffer = new byte[10];
		mUseAverageGP = false;
		
        mWifiService = new WifiService(this);
        mBluetoothService = new BluetoothService(this);
        mDeviceWaitDelayConnectTimer = new DeviceWaitDelayConnectTimer(COMMAND_WAIT_TIMEOUT_NORMAL, COMMAND_WAIT_TIMEOUT_NORMAL);        
        mDeviceWaitResponceTimer = new DeviceWaitResponceTimer(COMMAND_WAIT_TIMEOUT_NORMAL, COMMAND_WAIT_TIMEOUT_NORMAL);
        mDeviceWaitResponceTimerLong = new DeviceWaitResponceTimerLong(COMMAND_WAIT_TIMEOUT_LONG, COMMAND_WAIT_TIMEOUT_LONG);
        mDeviceLoopReaderTimer = new DeviceLoopReaderTimer(LOOP_READER_RUNNING_TIMEOUT,LOOP_READER_RUNNING_TIMEOUT);
        mDeviceWaitLoopReaderStopTimer = new DeviceWaitLoopReaderStopTimer(LOOP_READER_STOP_TIMEOUT,LOOP_READER_STOP_TIMEOUT);
        mDeviceSampleRecordTimer = new DeviceSampleRecordTimer(DEVICE_SAMPLE_TIME_NORMAL,DEVICE_SAMPLE_TIME_NORMAL);
        mDeviceWaitRemaningDataTimer = new DeviceWaitRemaningDataTimer(DEVICE_WAIT_SHORT_REMAINING_DATA_TIME,DEVICE_WAIT_SHORT_REMAINING_DATA_TIME);
	}
	
	public synchronized void setCommandState(int state) {
        mCurrentCommandState = state;
    }

	public synchronized void setState(int state) {
        mState = state;
    }

	/**
	 * Sets both halves of the protocol state under one lock, so a reply handler never sees a new
	 * mState paired with the previous command state.
	 */
	public synchronized void setState(int state, int cmdState) {
        mState = state;
        mCurrentCommandState = cmdState;
    }
    
	/**
	 * Starts Wi-Fi first, then stops Bluetooth if it ran. BluetoothServiceStop runs resetAll, so
	 * every timer is cancelled and mState ends at STATE_NONE.
	 */
	public synchronized void WifiServiceStart() {
		setState(STATE_NONE, COMMAND_STATE_NONE);
		mUseLongTimeTimeout = false;
		mWifiService.start();
		mWifiServiceStarted = true;
		
		if(mBluetoothServiceStarted)
		{
			BluetoothServiceStop();
			mBluetoothServiceStarted = false;
		}
	}

	/**
	 * mState goes to STATE_NONE, where CommandResponceReceived ignores replies until ConnectDevice
	 * starts the handshake.
	 */
	public synchronized void WifiServiceConnect(String deviceAddressStr, int portNumber) {
		setState(STATE_NONE, COMMAND_STATE_NONE);
		mWifiService.connect(deviceAddressStr, portNumber);
	}

	/**
	 * The started flag is cleared before resetAll, so timer callbacks that check it do nothing
	 * afterwards. mState ends at STATE_NONE, not the STATE_IDLE that resetAll leaves.
	 */
	public synchronized void WifiServiceStop() {
        mWifiServiceStarted = false;
		resetAll();
		setState(STATE_NONE, COMMAND_STATE_NONE);
		mWifiService.stop();
	}

	/**
	 * Returns the transport's own state code, which DeviceConnected compares against
	 * WifiService.STATE_CONNECTED.
	 */
	public synchronized int WifiServiceGetState() {
		return mWifiService.getState();
	}

	/**
	 * Mirror of WifiServiceStart. After it returns, WriteDevice sends through Bluetooth because
	 * that flag is checked first.
	 */
	public synchronized void BluetoothServiceStart() {
		setState(STATE_NONE, COMMAND_STATE_NONE);
		mUseLongTimeTimeout = false;
		mBluetoothService.start();
		mBluetoothServiceStarted = true;
		
		if(mWifiServiceStarted)
		{
			WifiServiceStop();
			mWifiServiceStarted = false;
		}
	}

	public synchronized void BluetoothServiceConnect(BluetoothDevice device) {
		setState(STATE_NONE, COMMAND_STATE_NONE);
		mBluetoothService.connect(device);
	}

	public synchronized void BluetoothServiceStop() {
        mBluetoothServiceStarted = false;
		resetAll();
		setState(STATE_NONE, COMMAND_STATE_NONE);
		mBluetoothService.stop();
	}

	public synchronized int BluetoothServiceGetState() {
		return mBluetoothService.getState();
	}

	/**
	 * The same Handler is given to both transports, so their messages and this service's messages
	 * reach one receiver.
	 */
	public synchronized void setHandler(Handler handler) {
        mHandler = handler;
        mBluetoothService.setHandler(handler);
        mWifiService.setHandler(handler);
	}

	/**
	 * Read only when the handshake starts, in the delay timer or in DeviceConnectTimedOut. A
	 * change takes effect on the next connection attempt.
	 */
	public synchronized void setSubAddress(String SubAddressStr) {
		mCurrentSubAddressStr = SubAddressStr;
	}

	/**
	 * Clears all stream buffers and partial reply text, cancels every timer object currently held
	 * and leaves STATE_IDLE. The sample and remaining-data timers are whichever instances the last
	 * recording created.
	 */
	public synchronized void resetAll() { 
		mUseLongTimeTimeout = false;
		mStartListenStream = false;
		mStreamingStarted = false;
		mTmpStreamBuffer = "";
		mTmpAverageBuffer = new byte[0]; 
		mConvertedStreamBuffer = "";
		mMainMessageBuffer = "";
		mUseAverageGP = false;
		mDeviceLoopReaderTimer.cancel();
		mDeviceWaitResponceTimer.cancel();
		mDeviceWaitResponceTimerLong.cancel();
		mDeviceWaitDelayConnectTimer.cancel();
		mDeviceWaitLoopReaderStopTimer.cancel();
		mDeviceSampleRecordTimer.cancel();
		mDeviceWaitRemaningDataTimer.cancel();
		setState(STATE_IDLE, COMMAND_STATE_NONE);	
	}
	
	/**
	 * Same cleanup as resetAll, but the final state is STATE_NONE, so replies arriving afterwards
	 * are ignored.
	 */
	public synchronized void ConnectionLost() {
		resetAll();
		setState(STATE_NONE, COMMAND_STATE_NONE);	
	}
	
	/**
	 * Restarts the handshake from scratch. After the cleanup, the delay timer fires in 1000 ms and
	 * sends ID or OP. CommandResponceReceived also calls this on any malformed or ERR reply during
	 * the handshake.
	 */
	public synchronized void ConnectDevice() {
		resetAll();
		
		setState(STATE_WAIT_CONNECTING, COMMAND_STATE_NONE);
		mDeviceWaitDelayConnectTimer.start();
	}

	public synchronized void ConnectDevice(int currentActivityConnection) {
		mCurrentActivityConnection = currentActivityConnection;
		
		ConnectDevice();
	}
	
	/**
	 * Schedules one polling cycle. After 125 ms the loop timer sends GN. The reply chain then
	 * sends GG (main) or GS (calibration), then GA or GN, and calls this method again at GA or GS
	 * to schedule the next cycle.
	 */
	public synchronized void StartLoopreader() {
		mLoopReaderStartedBoolean = true;
		mUseLongTimeTimeout = false; 
		setState(STATE_WAIT_LOOP_READER_START, COMMAND_STATE_NONE);
		mDeviceLoopReaderTimer.start();
	}
	
	public synchronized void StartLoopreader(int currentActivityConnection) {
		mCurrentActivityConnection = currentActivityConnection;
		StartLoopreader();
	}
	
	/**
	 * Reads a fixed chain of settings before polling starts. From main the chain is GT, FL, NR,
	 * NT, then polling. From calibration it is CE, FL, NR, NT, CG, then polling. Each step is sent
	 * from the STATE_FILTER_READER_STARTED branch of CommandResponceReceived.
	 */
	public synchronized void StartFilterReader() {
		mUsingLoopReader = true;
		
		switch(mCurrentActivityConnection)
		{
			case MainActivity.CONNECTING_FROM_MAIN:
				setState(STATE_FILTER_READER_STARTED, COMMAND_STATE_GT);
				ReadCommand(COMMAND_GT);	
				break;
			case MainActivity.CONNECTING_FROM_CALIBRATION:
				setState(STATE_FILTER_READER_STARTED, COMMAND_STATE_CE);
				ReadCommand(COMMAND_CE);	
				break;
		}
	}

	/**
	 * Reads a chain of settings and posts STATE_MEASURE_READING_READY at the end. The usual order
	 * is FM, UR, FL, then TL, SD, MT and possibly RW and TT when GA is supported, and finally DP.
	 * LDU68 and LDU69 skip FM. Polling is not restarted afterwards because mUsingLoopReader is
	 * false.
	 */
	public synchronized void StartMeasureReader() {
		mUsingLoopReader = false;
		
		if(mCurrentDeviceName.equals(DEVICE_NAME_LDU68) || mCurrentDeviceName.equals(DEVICE_NAME_LDU69))
		{
			setState(STATE_MEASURE_READER_STARTED, COMMAND_STATE_UR);
			ReadCommand(COMMAND_UR);	
		}
		else
		{
			setState(STATE_MEASURE_READER_STARTED, COMMAND_STATE_FM);
			ReadCommand(COMMAND_FM);	
		}
	}
	
	/**
	 * state is stored as mState. It tells the stop timer whether to just stop or to send the parked
	 * command.
	 */
	public synchronized void StopLoopreader(int state) {
		mLoopReaderStartedBoolean = false;
		mDeviceLoopReaderTimer.cancel();
		// The stop timer is started before setState, but the timer callback runs only after 200 ms
		// and takes the same lock, so it always sees the state set here.
		mDeviceWaitLoopReaderStopTimer.start();
		setState(state); 	
	}
	
	/**
	 * Affects only the next command sent through SendCommand, ReadCommand or the stop timer,
	 * because StartWaitResponseTimer clears the flag. A null argument throws when it is unboxed.
	 */
	public synchronized void UseLongTimeTimeout(Boolean longtime) {
		mUseLongTimeTimeout = longtime; 	
	}

	/**
	 * Exactly one of the two reply timers is left running, and the other is cancelled so it can't
	 * fire for an earlier command. Expiry of the normal timer reconnects, while the long one only
	 * posts ERR.
	 */
	private synchronized void StartWaitResponseTimer() {
		if(mUseLongTimeTimeout)
		{
			mDeviceWaitResponceTimer.cancel();
			mDeviceWaitResponceTimerLong.start();
		}
		else
		{
			mDeviceWaitResponceTimerLong.cancel();
			mDeviceWaitResponceTimer.start(); 	
		}
		mUseLongTimeTimeout = false; 
	}
	
	/**
	 * Average recordings over the GP stream get a wait scaled to RecordTime: above 4000 ms it is
	 * 3000 ms, below 3000 ms it is 400 ms, and from 3000 to 4000 inclusive it is 1000 ms. For
	 * example, RecordTime 3500 gives 1000 ms. Every other recording waits 400 ms.
	 */
	private synchronized void SetRemainingRecordTime(int mode, int RecordTime) {
		if((mode == ScopeActivity.SCOPE_ACTIVITY_AVERAGE) && mUseAverageGP) {
				if(RecordTime > 4000) {
					mDeviceWaitRemaningDataTimer = new DeviceWaitRemaningDataTimer(DEVICE_WAIT_LONG_REMAINING_DATA_TIME,DEVICE_WAIT_LONG_REMAINING_DATA_TIME);
				}
				else if(RecordTime < 3000) {
					mDeviceWaitRemaningDataTimer = new DeviceWaitRemaningDataTimer(DEVICE_WAIT_SHORT_REMAINING_DATA_TIME,DEVICE_WAIT_SHORT_REMAINING_DATA_TIME);
				}
				else {
					mDeviceWaitRemaningDataTimer = new DeviceWaitRemaningDataTimer(DEVICE_WAIT_MEDIUM_REMAINING_DATA_TIME,DEVICE_WAIT_MEDIUM_REMAINING_DATA_TIME);
				}
		}
		else {
			mDeviceWaitRemaningDataTimer = new DeviceWaitRemaningDataTimer(DEVICE_WAIT_SHORT_REMAINING_DATA_TIME,DEVICE_WAIT_SHORT_REMAINING_DATA_TIME);
		}
	}
	
	/**
	 * Starts a scope recording and returns true when mState is STATE_IDLE, STATE_CONNECTED or
	 * STATE_SENDING_SCOPE_DATA_REQUEST and inputId is one of the three scope modes. The request is
	 * written raw, with no reply timer and no parking.
	 */
	public synchronized boolean RequestStreamStart(int inputId, int RecordTime, boolean useTrigger, int TriggerWeight, int DispDecimals) {
		boolean ret = false;
		if((mState == STATE_IDLE) || (mState == STATE_CONNECTED) || (mState == STATE_SENDING_SCOPE_DATA_REQUEST)){ 
			ret = true;
			// Timers from a previous recording are cancelled before being replaced, so a stale
			// instance can't fire into the new recording.
			mDeviceSampleRecordTimer.cancel();
			mDeviceWaitRemaningDataTimer.cancel();
			mTmpStreamBuffer = "";
			mStreamingStarted = false;
			mStartListenStream = true;
			mLineStart = -1;
			mLineEnd = -1;
			
			if(useTrigger) {
				// mTriggerValue is recomputed only when useTrigger is set. Otherwise the previous
				// value stays.
				CalcTriggerValueToDouble(DispDecimals, TriggerWeight);
			}
			// Decides whether an average recording uses binary GP packets or the SA text stream.
			// The net and gross cases override it to false below.
			mUseAverageGP = DeviceSupportsGP();	
			mDeviceSampleRecordTimer = new DeviceSampleRecordTimer(RecordTime,RecordTime);
			SetRemainingRecordTime(inputId, RecordTime);
			
			switch(inputId) {
				case ScopeActivity.SCOPE_ACTIVITY_NET:	// Normal Decimal stream	
					// The command state chooses what DeviceSampleRecordTimer sends at the end: GG
					// only for gross, GN for all other modes.
					setState(STATE_SENDING_SCOPE_DATA_REQUEST, COMMAND_STATE_GN);
					mUseTrigger = useTrigger;
					mUseAverageGP = false;
					mAverageRecording = false;
					WriteCommandScope(COMMAND_SN);	
					break;
				case ScopeActivity.SCOPE_ACTIVITY_GROSS: // Gross Decimal stream
					setState(STATE_SENDING_SCOPE_DATA_REQUEST, COMMAND_STATE_GG);	
					mUseTrigger = useTrigger;
					mUseAverageGP = false;
					mAverageRecording = false;
					WriteCommandScope(COMMAND_SG);
					break;
				case ScopeActivity.SCOPE_ACTIVITY_AVERAGE: // Average Stream
					// Average recordings always trigger. Text streams look for the start marker,
					// and GP streams look for a packet status of 2 or 4 in triggerAverageFound.
					mUseTrigger = true;
					mAverageRecording = true;
					
					if(!mUseAverageGP) {
						setState(STATE_SENDING_SCOPE_DATA_REQUEST, COMMAND_STATE_GN);
						CalcAverageStartString(DispDecimals);
						WriteCommandScope(COMMAND_SA);
					}
					else {
						mConvertedStreamBuffer = "";
						mTmpAverageBuffer = new byte[0]; 
						setState(STATE_SENDING_SCOPE_DATA_REQUEST, COMMAND_STATE_GP);
						WriteCommandScope(COMMAND_GP);
					}	
					break;
				default:
					ret = false;
					break;
			}
		}
		return ret;
	}
	
	/**
	 * Sends free text as a read. The command state is NONE, so CommandResponceReceived posts the
	 * reply unconverted through its default case. setState must run before ReadCommand because
	 * parking happens only in STATE_WAIT_MESSAGE_RECEIVED.
	 */
	public synchronized boolean RequestDeviceCommand(String commandStr) {
		boolean ret = false;
		if((mState == STATE_IDLE) || (mState == STATE_CONNECTED) || (mState == STATE_LOOP_READER_STARTED) || (mState == STATE_WAIT_LOOP_READER_START)){
			if(commandStr.length() > 0) {
				ret = true;
				setState(STATE_WAIT_MESSAGE_RECEIVED, COMMAND_STATE_NONE);
				ReadCommand(commandStr);
			}
			else {
				sendToastMessage("Nothing to send!");
			}
		}
		return ret;
	}

	/**
	 * Maps a command state to its mnemonic and sends it as a read. The same command state later
	 * chooses how the reply is decoded: GT and GA are formatted as display values, listed numeric
	 * states become integer text, and others are posted raw. States without a read mnemonic here
	 * return false and post a toast.
	 */
	public synchronized boolean RequestDeviceCommand(int cmdState) {
		boolean ret = false;
		if((mState == STATE_IDLE) || (mState == STATE_CONNECTED) || (mState == STATE_LOOP_READER_STARTED) || (mState == STATE_WAIT_LOOP_READER_START)){
			ret = true;
			setState(STATE_WAIT_MESSAGE_RECEIVED, cmdState);
			
			switch(cmdState) {
				case COMMAND_STATE_CE:
					ReadCommand(COMMAND_CE);
					break;
				case COMMAND_STATE_CG:
					ReadCommand(COMMAND_CG);
					break;
				case COMMAND_STATE_DP:
					ReadCommand(COMMAND_DP);
					break;
				case COMMAND_STATE_FL:
					ReadCommand(COMMAND_FL);
					break;
				case COMMAND_STATE_FM:
					ReadCommand(COMMAND_FM);
					break;
				case COMMAND_STATE_GA:
					ReadCommand(COMMAND_GA);
					break;
				case COMMAND_STATE_GG:
					ReadCommand(COMMAND_GG);
					break;
				case COMMAND_STATE_GN:
					ReadCommand(COMMAND_GN);
					break;
				case COMMAND_STATE_GT:
					ReadCommand(COMMAND_GT);
					break;
				case COMMAND_STATE_ID:
					ReadCommand(COMMAND_ID);
					break;
				case COMMAND_STATE_IV:
					ReadCommand(COMMAND_IV);
					break;
				case COMMAND_STATE_MT:
					ReadCommand(COMMAND_MT);
					break;
				case COMMAND_STATE_NR:
					ReadCommand(COMMAND_NR);
					break;
				case COMMAND_STATE_NT:
					ReadCommand(COMMAND_NT);
					break;
				case COMMAND_STATE_OP:
					ReadCommand(COMMAND_OP);
					break;
				case COMMAND_STATE_RT:
					ReadCommand(COMMAND_RT);
					break;
				case COMMAND_STATE_RW:
					ReadCommand(COMMAND_RW);
					break;
				case COMMAND_STATE_SD:
					ReadCommand(COMMAND_SD);
					break;
				case COMMAND_STATE_ST:
					ReadCommand(COMMAND_ST);
					break;
				case COMMAND_STATE_TL:
					ReadCommand(COMMAND_TL);
					break;
				case COMMAND_STATE_TT:
					ReadCommand(COMMAND_TT);
					break;
				case COMMAND_STATE_UR:
					ReadCommand(COMMAND_UR);
					break;
				default:
					ret = false;
					setCommandState(COMMAND_STATE_NONE);	
					sendToastMessage("RD. Not valid in this state!  " + cmdState);
					break;
			}			
		}
		return ret;
	}

	/**
	 * Sends free text as a write. The reply is only judged OK or not, and is posted as
	 * STATE_MESSAGE_WRITTEN_OK or STATE_MESSAGE_WRITTEN_ERR.
	 */
	public synchronized boolean WriteCommand(String commandStr) {
		boolean ret = false;
		if((mState == STATE_IDLE) || (mState == STATE_CONNECTED) || (mState == STATE_LOOP_READER_STARTED) || (mState == STATE_WAIT_LOOP_READER_START)){
			if(commandStr.length() > 0) {
				ret = true;
				setState(STATE_WAIT_MESSAGE_WRITTEN, COMMAND_STATE_NONE);
				SendCommand(commandStr);
			}
			else {
				sendToastMessage("Nothing to send!");
			}
		}
		return ret;
	}
	
	/**
	 * Accepted while idle or while a terminal reply is awaited, so terminal commands can follow
	 * one another without waiting. No reply timer is started. Each reply in this state is
	 * forwarded as STATE_RECEIVED_TERMINAL_RESPONSE.
	 */
	public synchronized boolean WriteCommandTerminal(String commandStr) {
		boolean ret = false;
		if((mState == STATE_IDLE) || (mState == STATE_WAIT_RECEIVING_TERMINAL_RESPONSE)) {
			if(commandStr.length() > 0) {
				ret = true;
				setState(STATE_SENDING_TERMINAL_REQUEST, COMMAND_STATE_NONE);
				SendRawCommand(commandStr);
				setState(STATE_WAIT_RECEIVING_TERMINAL_RESPONSE, COMMAND_STATE_NONE);
			}
			else {
				sendToastMessage("Nothing to send!");
			}
		}
		return ret;
	}
	
	/**
	 * Has no state check, timer or parking. It is used for scope requests, and by the
	 * sample-record timer while a recording runs.
	 */
	private synchronized boolean WriteCommandScope(String commandStr) {
		boolean ret = false;
		if(commandStr.length() > 0) {
			ret = true;
			SendRawCommand(commandStr);
		}
		else {
			sendToastMessage("Nothing to send!");
		}
		
		return ret;
	}
	
	/**
	 * cmdData is appended directly after the mnemonic. For example, COMMAND_STATE_FL with "3"
	 * sends "FL3" followed by a return.
	 */
	public synchronized boolean WriteCommand(int cmdState, String cmdData) {
		boolean ret = false;
		if((mState == STATE_IDLE) || (mState == STATE_CONNECTED) || (mState == STATE_LOOP_READER_STARTED) || (mState == STATE_WAIT_LOOP_READER_START)){
			ret = true;
			setState(STATE_WAIT_MESSAGE_WRITTEN, cmdState);
			
			switch(cmdState) {
				case COMMAND_STATE_CE:
					SendCommand(COMMAND_CE+cmdData);
					break;
				case COMMAND_STATE_CG:
					SendCommand(COMMAND_CG+cmdData);
					break;
				case COMMAND_STATE_CS:
					SendCommand(COMMAND_CS+cmdData);
					break;
				case COMMAND_STATE_CZ:
					SendCommand(COMMAND_CZ+cmdData);
					break;
				case COMMAND_STATE_DP:
					SendCommand(COMMAND_DP+cmdData);
					break;
				case COMMAND_STATE_FL:
					SendCommand(COMMAND_FL+cmdData);
					break;
				case COMMAND_STATE_FM:
					SendCommand(COMMAND_FM+cmdData);
					break;
				case COMMAND_STATE_MT:
					SendCommand(COMMAND_MT+cmdData);
					break;
				case COMMAND_STATE_NR:
					SendCommand(COMMAND_NR+cmdData);
					break;
				case COMMAND_STATE_NT:
					SendCommand(COMMAND_NT+cmdData);
					break;
				case COMMAND_STATE_OP:
					SendCommand(COMMAND_OP+cmdData);
					break;
				case COMMAND_STATE_RW:
					SendCommand(COMMAND_RW+cmdData);
					break;
				case COMMAND_STATE_SD:
					SendCommand(COMMAND_SD+cmdData);
					break;
				case COMMAND_STATE_TL:
					SendCommand(COMMAND_TL+cmdData);
					break;
				case COMMAND_STATE_TT:
					SendCommand(COMMAND_TT+cmdData);
					break;
				case COMMAND_STATE_UR:
					SendCommand(COMMAND_UR+cmdData);
					break;
				default:
					ret = false;
					setCommandState(COMMAND_STATE_NONE);	
					sendToastMessage("WR. Not valid in this state!  " + cmdState);
					break;
			}			
		}
		return ret;
	}
	
	/**
	 * Writes mnemonics that take no argument. Other command states return false, reset the command
	 * state and post a toast.
	 */
	public synchronized boolean WriteCommand(int cmdState) {
		boolean ret = false;
		if((mState == STATE_IDLE) || (mState == STATE_CONNECTED) || (mState == STATE_LOOP_READER_STARTED) || (mState == STATE_WAIT_LOOP_READER_START)){
			ret = true;
			setState(STATE_WAIT_MESSAGE_WRITTEN, cmdState);
			
			switch(cmdState) {
				case COMMAND_STATE_CS:
					SendCommand(COMMAND_CS);
					break;
				case COMMAND_STATE_CZ:
					SendCommand(COMMAND_CZ);
					break;
				case COMMAND_STATE_RT:
					SendCommand(COMMAND_RT);
					break;
				case COMMAND_STATE_ST:
					SendCommand(COMMAND_ST);
					break;
				case COMMAND_STATE_WP:
					SendCommand(COMMAND_WP);
					break;
				default:
					ret = false;
					setCommandState(COMMAND_STATE_NONE);	
					sendToastMessage("WR. Not valid in this state!  " + cmdState);
					break;
			}			
		}
		return ret;
	}

	/**
	 * Only WCN122, LDU78_CHK and LDM88_CHK return true. The measure chain reads RW after MT only
	 * for these.
	 */
	public synchronized boolean DeviceSupportsRW() {
		boolean ret = false;
		switch(mCurrentDeviceId) {
			case DEVICE_ID_WCN122:
				ret = true;
				break;
			case DEVICE_ID_LDU78_CHK:
				ret = true;
				break;
			case DEVICE_ID_LDM88_CHK:
				ret = true;
				break;
			default:
				ret = false;
				break;
		}
		
		return ret;
	}	
	
	/**
	 * True for four ids. RequestStreamStart uses it to choose binary GP packets over the SA text
	 * stream for average recordings.
	 */
	public synchronized boolean DeviceSupportsGP() {
		boolean ret = false;
		switch(mCurrentDeviceId) {
			case DEVICE_ID_WCN122:
				ret = true;
				break;
			case DEVICE_ID_DAD141_CHK:
				ret = true;
				break;
			case DEVICE_ID_LDU78_CHK:
				ret = true;
				break;
			case DEVICE_ID_LDM88_CHK:
				ret = true;
				break;
			default:
				ret = false;
				break;
		}
		
		return ret;
	}		

	/**
	 * True for six ids. It decides whether polling reads GA after GG, whether the measure chain
	 * reads TL, SD and MT, and whether a placeholder is posted after connecting.
	 */
	public synchronized boolean DeviceSupportsGA() {
		boolean ret = false;
		switch(mCurrentDeviceId) {
			case DEVICE_ID_WCN122:
				ret = true;
				break;
			case DEVICE_ID_DAD141_CHK:
				ret = true;
				break;
			case DEVICE_ID_DAS72_CHK:
				ret = true;
				break;
			case DEVICE_ID_LDU78_CHK:
				ret = true;
				break;
			case DEVICE_ID_LDM88_CHK:
				ret = true;
				break;
			case DEVICE_ID_LDU68:
				ret = true;
				break;
			default:
				ret = false;
				break;
		}
		
		return ret;
	}

	/**
	 * Any id not listed yields "Unknown", which then gets the 7-character display width
	 * everywhere.
	 */
	public synchronized String SetDeviceName(int id) {
		switch(id) {
			case DEVICE_ID_WCN122:
				mCurrentDeviceName = DEVICE_NAME_WCN122;
				break;
			case DEVICE_ID_DAD141_CHK:
				mCurrentDeviceName = DEVICE_NAME_DAD141;
				break;
			case DEVICE_ID_DAD141_FIL:
				mCurrentDeviceName = DEVICE_NAME_DAD141;
				break;
			case DEVICE_ID_DAS72_CHK:
				mCurrentDeviceName = DEVICE_NAME_DAS72;
				break;
			case DEVICE_ID_DAS72_FIL:
				mCurrentDeviceName = DEVICE_NAME_DAS72;
				break;
			case DEVICE_ID_LDU78_CHK:
				mCurrentDeviceName = DEVICE_NAME_LDU78;
				break;
			case DEVICE_ID_LDU78_FIL:
				mCurrentDeviceName = DEVICE_NAME_LDU78;
				break;
			case DEVICE_ID_LDM88_CHK:
				mCurrentDeviceName = DEVICE_NAME_LDM88;
				break;
			case DEVICE_ID_LDM88_FIL:
				mCurrentDeviceName = DEVICE_NAME_LDM88;
				break;
			case DEVICE_ID_LDM88_LIW:
				mCurrentDeviceName = DEVICE_NAME_LDM88;
				break;
			case DEVICE_ID_LDU68:
				mCurrentDeviceName = DEVICE_NAME_LDU68;
				break;
			case DEVICE_ID_LDU69:
				mCurrentDeviceName = DEVICE_NAME_LDU69;
				break;
			default:
				mCurrentDeviceName = DEVICE_NAME_UNKNOWN;
				break;
		}	

		return mCurrentDeviceName;
	}

	public synchronized String GetDeviceName() {
		return mCurrentDeviceName;
	}
	
	/**
	 * Placeholder of the same width that GetWeightValueStringFromMessage produces for the current
	 * device.
	 */
	public synchronized String GetDeviceInitDisp() {
		String nullVal;
		if(mCurrentDeviceName.equals(DEVICE_NAME_LDU69) || mCurrentDeviceName.equals(DEVICE_NAME_LDM88) || mCurrentDeviceName.equals(DEVICE_NAME_DAD141))
			nullVal = "--------";
		else
			nullVal = "-------";
		
		return nullVal;
	}
	
	// Organize the weight data to be suitable for display
	public synchronized String GetWeightValueStringFromMessage(String message, int cmdState) {	
		String weightValStr;
		
		// Replies of three characters or fewer are shown as blanks of the device's display width.
		if(message.length() > 3) {
			try {
				// Blanks leading '+' and '0' characters up to the first significant digit and
				// moves a minus sign next to that digit. Example: "N+001.20" with a return gives
				// "+001.20", then "   1.20". "-001.20" becomes "  -1.20". In "+000.50" the '0'
				// before the point stays, giving "   0.50", because the check for a following '.'
				// comes first.
				char [] unpackedMessageString = GetCommandValueString(message, cmdState).toCharArray();
				boolean isNegative = false;
				
				// The bound of length - 1 keeps index n+1 inside the array. n-1 is only read after
				// a '-' has been consumed, so it is at least 0.
				for(int n = 0; n < unpackedMessageString.length - 1;) {	
					if(unpackedMessageString[n+1] == '.') {
						if(isNegative)
							unpackedMessageString[n-1] = '-'; // Write back the minus sign
						else if(unpackedMessageString[n] == '+')
							unpackedMessageString[n] = ' ';
						break;
					}
					else if((unpackedMessageString[n] == '+') || (unpackedMessageString[n] == '0')) {
						unpackedMessageString[n] = ' '; // Make it invisible
						n++;
					}
					else if(unpackedMessageString[n] == '-'){
						isNegative = true;
						unpackedMessageString[n] = ' ';
						n++;
					}
					else {
						if(isNegative)
							unpackedMessageString[n-1] = '-'; // Write back the minus sign
						break;
					}
				}
				
				weightValStr = String.valueOf(unpackedMessageString);
	
				// Pads a 6-character value to the 7-character base width.
				if(weightValStr.length() == 6)
					weightValStr = " " + weightValStr;
	
				// Wide devices pad 7 characters to 8. Longer results are cut from the right to 8,
				// or to 7 for other devices.
				if(mCurrentDeviceName.equals(DEVICE_NAME_LDU69) || mCurrentDeviceName.equals(DEVICE_NAME_LDM88) || mCurrentDeviceName.equals(DEVICE_NAME_DAD141)) {
					if (weightValStr.length() > 8) {
						weightValStr = weightValStr.substring(0, 8);
					}
					else if(weightValStr.length() == 7)	{
						weightValStr = " " + weightValStr;
					}
				}
				else {
					if (weightValStr.length() > 7)	{
						weightValStr = weightValStr.substring(0, 7);
					}
				}
			} catch (Exception e) {
				// weightValStr is invalid so send error string 
				if(mCurrentDeviceName.equals(DEVICE_NAME_LDU69) || mCurrentDeviceName.equals(DEVICE_NAME_LDM88) || mCurrentDeviceName.equals(DEVICE_NAME_DAD141))
					weightValStr = "        ";
				else
					weightValStr = "       ";
			}		
		}
		else {
			if(mCurrentDeviceName.equals(DEVICE_NAME_LDU69) || mCurrentDeviceName.equals(DEVICE_NAME_LDM88) || mCurrentDeviceName.equals(DEVICE_NAME_DAD141))
				weightValStr = "        ";
			else
				weightValStr = "       ";
		}
		
		return weightValStr;
	}
	
	/**
	 * Any text that Integer.parseInt rejects gives 0, so a malformed reply reads the same as a
	 * real zero.
	 */
	public synchronized int GetCommandInt(String commandStr) {
		int retCmdVal = 0;

		try {
			retCmdVal = Integer.parseInt(commandStr);
		} catch (NumberFormatException nfe) {
			retCmdVal = 0;
		}

		return retCmdVal;
	}
	
	/**
	 * For G* states, drops the first character and the trailing return. For ID and IV it drops two
	 * leading characters and the return, so a 7-character reply keeps the four characters in
	 * between. Other states return the text unchanged.
	 */
	public synchronized String GetCommandValueString(String commandStr, int cmdState) {
		switch(cmdState) {
			case COMMAND_STATE_GA:
			case COMMAND_STATE_GG:
			case COMMAND_STATE_GN:
			case COMMAND_STATE_GT:
			case COMMAND_STATE_GS:
				commandStr = commandStr.substring(1, commandStr.length() - 1);
				break;
			case COMMAND_STATE_ID:
			case COMMAND_STATE_IV:
				commandStr = commandStr.substring(2, commandStr.length() - 1);
				break;
			default:
				break;
		}
		return commandStr;
	}

	/**
	 * Drops two leading characters and the trailing return, then parses and reprints the number,
	 * which removes leading zeros and a '+'. Example: two letters, "0003" and a return give "3".
	 * Unlisted states return the text unchanged.
	 */
	public synchronized String GetCommandIntValueString(String commandStr, int cmdState) {
		switch(cmdState) {
			case COMMAND_STATE_DP:	
			case COMMAND_STATE_CE:
			case COMMAND_STATE_CG:
			case COMMAND_STATE_FL:
			case COMMAND_STATE_NR:
			case COMMAND_STATE_NT:
			case COMMAND_STATE_TT:
			case COMMAND_STATE_OP:
			case COMMAND_STATE_FM:
			case COMMAND_STATE_SD:
			case COMMAND_STATE_UR:
			case COMMAND_STATE_TL:
			case COMMAND_STATE_MT:
			case COMMAND_STATE_RW:
				commandStr = String.valueOf(GetCommandInt(commandStr.substring(2, commandStr.length() - 1)));
				break;
			default:
				break;
		}
		return commandStr;
	}
	
	/**
	 * Removes only the last character, the return, and compares the rest to "OK". A buffer holding
	 * several replies therefore never matches. Empty input throws, and CommandResponceReceived
	 * catches it.
	 */
	public synchronized boolean CommandValueIsOK(String commandStr) {
		boolean isOK = false;
		commandStr = commandStr.substring(0, commandStr.length() - 1); 
		if(commandStr.equals(DEVICE_STRING_OK)) {
			isOK = true;
		}
		return isOK;
	}
		
	/**
	 * Same comparison as CommandValueIsOK but against "ERR".
	 */
	public synchronized boolean CommandValueIsERR(String commandStr) {
		boolean isERR = false;
        commandStr = commandStr.substring(0, commandStr.length() - 1); 	
		if(commandStr.equals(DEVICE_STRING_ERR)) {
			isERR = true;
		}
		return isERR;
	}
	
	/**
	 * Bluetooth wins when it is started. Otherwise the bytes go to Wi-Fi whether or not it was
	 * started. Text is encoded with the platform default charset.
	 */
	private synchronized void WriteDevice(String commandStr) {
        if(mBluetoothServiceStarted) {
            mBluetoothService.write(commandStr.getBytes());
        }else {
            mWifiService.write(commandStr.getBytes());
        }
    }
	
	// Both services report the states of WifiService
	private synchronized boolean DeviceConnected() {
		// With neither transport started the result is false. The three send methods then drop the
		// command without any message or timer.
		boolean connected = true;
		
		if(mBluetoothServiceStarted) {
			if(mBluetoothService.getState() != WifiService.STATE_CONNECTED){
				connected = false;
			}
		}
		else if(mWifiServiceStarted) {
			if(mWifiService.getState() != WifiService.STATE_CONNECTED){
				connected = false;
			}
		}
		else {
			connected = false;
		}
		
		return connected;
	}
	
	/**
	 * Appends the return and writes, with no reply timer and no parking.
	 */
	private synchronized void SendRawCommand(String commandStr) {
		if(DeviceConnected()) {
			commandStr += CH_RETURN; // Make sure to include the return char
			WriteDevice(commandStr);
		}
	}
	
	/**
	 * During polling, a write made in STATE_WAIT_MESSAGE_WRITTEN is parked and the loop is
	 * stopped. The stop timer restores STATE_WAIT_MESSAGE_WRITTEN after 200 ms, starts the reply
	 * timer and writes the text. Otherwise the reply timer starts and the text is written now.
	 */
	private synchronized void SendCommand(String commandStr) {
        if(DeviceConnected()) {
        	commandStr += CH_RETURN; // Make sure to include the return char

        	if( mLoopReaderStartedBoolean && (mState == STATE_WAIT_MESSAGE_WRITTEN)) {
        		mCurrentMessageToSend = commandStr;
        		StopLoopreader(STATE_WAIT_LOOP_READER_STOPPED_AND_WRITE);
        	}
        	else {
        		StartWaitResponseTimer();
        		WriteDevice(commandStr);
        	}
        }
    }
	
	/**
	 * Same as SendCommand for reads. Parking requires STATE_WAIT_MESSAGE_RECEIVED, so the loop
	 * timer's own GN reads, made in STATE_LOOP_READER_STARTED, go straight out.
	 */
	private synchronized void ReadCommand(String commandStr) {
        if(DeviceConnected()) {
        	commandStr += CH_RETURN; // Make sure to include the return char
        	
        	if( mLoopReaderStartedBoolean && (mState == STATE_WAIT_MESSAGE_RECEIVED)) {
        		mCurrentMessageToSend = commandStr;
        		StopLoopreader(STATE_WAIT_LOOP_READER_STOPPED_AND_RECEIVE);
        	}
        	else {
        		StartWaitResponseTimer();
        		WriteDevice(commandStr);
        	}
        }
    }
	
	/**
	 * Posts the whole recording as one message and returns to STATE_IDLE, even when posting
	 * throws, so a new recording can be requested.
	 */
	private synchronized void StreamDataReceived(String RawMessage) {
		try {
			sendDeviceTextMessage(STATE_RECEIVED_SCOPE_DATA_RESPONSE, RawMessage);
			setState(STATE_IDLE, COMMAND_STATE_NONE);
		} catch (Exception e) {
			setState(STATE_IDLE, COMMAND_STATE_NONE);
		}
	}	

	/**
	 * Scans mTmpStreamBuffer line by line, each line ending in a return. mLineStart is the start of
	 * the line under test and persists between calls. RequestStreamStart sets it to -1, so text
	 * before the first return, possibly a partial line, is skipped. On return the buffer starts at
	 * the trigger line (after it for the average start marker) or at the unfinished line, and
	 * mLineStart is 0. Example: trigger 1.0 and buffer "5.1", return, "N+001.20", return, "N+0". The
	 * first return at 3 makes mLineStart 4 and the next return is at 12. "+001.20" parses to 1.2,
	 * which is above 1.0, so recording starts and the buffer becomes "N+001.20", return, "N+0".
	 */
	public synchronized boolean triggerStreamFound() {
		boolean foundTrigger = false;
		boolean ret = false;
		
		try {
			while(!foundTrigger) {
				// With no boundary known yet, everything up to and including the first return is
				// skipped. Without any return the call returns false and keeps the buffer intact.
				if(mLineStart == -1) {
					mLineStart = mTmpStreamBuffer.indexOf(CH_RETURN);
					if(mLineStart != -1) {
						mLineStart++;
						continue;
					}
					else {
						return ret;
					}
				}
				
				mLineEnd = mTmpStreamBuffer.indexOf(CH_RETURN, mLineStart);
					
				if(mLineEnd == -1) {
					break;
				}
				else {
					// Test for Trigger
					int lineLength = mLineEnd - mLineStart;
					// Lines of 7 characters or fewer are never tested. "N+001.20" has 8 and is.
					if(lineLength > 7) {
						if(mAverageRecording) {
							// Compares the last six characters of the line with the marker. With
							// one decimal the marker is "9999.9", so a line such as "N+9999.9"
							// matches.
							if(mTmpStreamBuffer.substring(mLineEnd - 6, mLineEnd).equals(mAverageStartString)) {
								mLineStart = mLineEnd + 1; // the start marker is no sample
								foundTrigger = true;
								break;
							}
						}
						else {
							try {
								// The first character of the line is skipped and the rest parsed.
								// Double.parseDouble accepts a leading sign, and lines that fail
								// to parse are passed over.
								if(Double.parseDouble(mTmpStreamBuffer.substring(mLineStart + 1, mLineEnd)) > mTriggerValue) {
									foundTrigger = true;
									break;
								}
							} catch (Exception e) {
							}
						}
					}
					mLineStart = mLineEnd + 1;
				}
			}
				
			// Keeps text from mLineStart. When no trigger is found, that is the unfinished last
			// line, so the next call resumes at it with mLineStart 0.
			mTmpStreamBuffer = mTmpStreamBuffer.substring(mLineStart);
			mLineStart = 0;
				
			if(foundTrigger) {
				mStreamingStarted = true;
				mStartListenStream = false;
				sendStatusMessage("Recording Started");
				ret = true;
			}
		} catch(Exception e) {
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Finds the first binary packet whose status is 2 or 4 and starts recording from it. Each
	 * return at index 8 or more ends an 8-byte packet that starts 8 bytes before it. Leftover
	 * bytes after the last return are kept for the next call. The result is true only when
	 * recording starts.
	 */
	public synchronized boolean triggerAverageFound(byte[] buffer, int bytes) {
		int startPos = 0;
		boolean ret = false;
		try {
			byte[] combinedBuffer = new byte[mTmpAverageBuffer.length + bytes];
			
			if(mTmpAverageBuffer.length > 0) {
				System.arraycopy(mTmpAverageBuffer, 0, combinedBuffer, 0, mTmpAverageBuffer.length);
			}
			
			System.arraycopy(buffer, 0, combinedBuffer, mTmpAverageBuffer.length, bytes);
			
			for(int n = 0; n < combinedBuffer.length; n++) {
				if((combinedBuffer[n] == CH_RETURN) && (n >= GP_PACKETS_LENGTH)) {
					byte status = GetGPStatus(combinedBuffer, n - GP_PACKETS_LENGTH);
					if((status == 2) || (status == 4)) { 
						// it is overload or below min.
						mStreamingStarted = true;
						mStartListenStream = false;
						// The leftover buffer is cleared before convertGpData, because that method
						// prepends mTmpAverageBuffer. Otherwise the bytes already in the copy
						// would be decoded twice.
						mConvertedStreamBuffer = "";
						mTmpAverageBuffer = new byte[0];
						// The copy starts at the triggering packet, so that packet becomes the
						// first converted line.
						convertGpData(Arrays.copyOfRange(combinedBuffer, n - GP_PACKETS_LENGTH, combinedBuffer.length), combinedBuffer.length - (n - GP_PACKETS_LENGTH));
						sendStatusMessage("Recording Started");
						ret = true;
						return ret;
					}
					startPos = n+1;
				}
			}
			mTmpAverageBuffer = Arrays.copyOfRange(combinedBuffer, startPos, combinedBuffer.length);
					
		} catch(Exception e) {
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Uses the same framing as triggerAverageFound. Each complete packet is decoded by GetGPData
	 * and appended to mConvertedStreamBuffer, and the bytes after the last return wait for the
	 * next chunk. On an exception the leftover is not updated.
	 */
	public synchronized void convertGpData(byte[] buffer, int bytes) {
		int startPos = 0;
		
		try {
			byte[] combinedBuffer = new byte[mTmpAverageBuffer.length + bytes];
			
			if(mTmpAverageBuffer.length > 0) {
				System.arraycopy(mTmpAverageBuffer, 0, combinedBuffer, 0, mTmpAverageBuffer.length);
			}
			
			System.arraycopy(buffer, 0, combinedBuffer, mTmpAverageBuffer.length, bytes);
			
			for(int n = 0; n < combinedBuffer.length; n++) {
				if((combinedBuffer[n] == CH_RETURN) && (n >= GP_PACKETS_LENGTH)) {
					GetGPData(combinedBuffer, n - GP_PACKETS_LENGTH);
					startPos = n+1;
				}
			}
			mTmpAverageBuffer = Arrays.copyOfRange(combinedBuffer, startPos, combinedBuffer.length);
			
		} catch(Exception e) {
			
		}
	}
	
	/**
	 * Classifies a packet without decoding it. When the first byte is 80 the result is the low
	 * three bits of the second byte. First bytes 78, then 79 with 75, then 69 with 82 give 32, 0
	 * and 16. Anything else gives 17.
	 */
	public byte GetGPStatus(byte[] GP_Bytes, int offset) {
		byte GP_status = 17;
		if(GP_Bytes[offset + 0] == 80)
		{
			GP_status = (byte) ((GP_Bytes[offset + 1] & 0x07)); // In the case it is overload or below min.
		}
		else if((GP_Bytes.length > 0) && (GP_Bytes[offset + 0] == 78))
		{
			GP_status = 32;
		}
		else if((GP_Bytes.length > 1) && (GP_Bytes[offset + 0] == 79) && (GP_Bytes[offset + 1] == 75))
		{
			GP_status = 0;
		}
		else if((GP_Bytes.length > 1) && (GP_Bytes[offset + 0] == 69) && (GP_Bytes[offset + 1] == 82))
		{
			GP_status = 16;
		}
		return GP_status;
	}
	
	/**
	 * Like GetGPStatus, but a packet with first byte 80 and neither bit 0x20 nor bit 0x10 set in
	 * byte 1 is also turned into a text line. Bit 0x80 of byte 5 gives the sign. Bit 0x80 of byte
	 * 1 picks the digit layout. The low three bits of byte 1 become the last digit.
	 */
	public byte GetGPData(byte[] GP_Bytes, int offset) {
		byte GP_status = 17;
		if(GP_Bytes[offset + 0] == 80) {
			if(((GP_Bytes[offset + 1] & 0x20) != 0) || ((GP_Bytes[offset + 1] & 0x10) != 0)) {  // Check for overload || ( below min))
				GP_status = (byte) (GP_Bytes[offset + 1] & 0x07); // In the case it is overload or below min.
			}
			else {
				// Example without the 0x80 bit: byte 1 0x03, byte 2 0x04, byte 5 0x01, byte 6 0x23
				// and byte 7 0x45 give "N+1234543" followed by a return.
				if((GP_Bytes[offset + 1] & 0x80) == 0) { 
					// Not used MSB digit
					mTmpGPBuffer[0] = 'N'; 
					
					if((GP_Bytes[offset + 5] & 0x80) != 0) // Decode minus sign 
						mTmpGPBuffer[1] = '-'; 
					else
						mTmpGPBuffer[1] = '+';
					
					mTmpGPBuffer[2] = (byte) (((GP_Bytes[offset + 5] & 0x0F)) + '0'); 
					mTmpGPBuffer[3] = (byte) (((GP_Bytes[offset + 6] >> 4) & 0x0F) + '0'); 
					mTmpGPBuffer[4] = (byte) (((GP_Bytes[offset + 6]) & 0x0F) + '0'); 
					mTmpGPBuffer[5] = (byte) (((GP_Bytes[offset + 7] >> 4) & 0x0F) + '0'); 
					mTmpGPBuffer[6] = (byte) (((GP_Bytes[offset + 7]) & 0x0F) + '0'); 
					mTmpGPBuffer[7] = (byte) (((GP_Bytes[offset + 2]) & 0x0F) + '0'); 
					mTmpGPBuffer[8] = (byte) (((GP_Bytes[offset + 1]) & 0x07) + '0'); 
				}
				else {
					// Used MSB digit
					mTmpGPBuffer[0] = 'N'; 
					
					if((GP_Bytes[offset + 5] & 0x80) != 0) // Decode minus sign 
						mTmpGPBuffer[1] = '-'; 
					else
						mTmpGPBuffer[1] = '+';
					
					mTmpGPBuffer[2] = '0';
					mTmpGPBuffer[3] = (byte) (((GP_Bytes[offset + 5] & 0x0F)) + '0'); 
					mTmpGPBuffer[4] = (byte) (((GP_Bytes[offset + 6] >> 4) & 0x0F) + '0'); 
					mTmpGPBuffer[5] = (byte) (((GP_Bytes[offset + 6]) & 0x0F) + '0'); 
					mTmpGPBuffer[6] = (byte) (((GP_Bytes[offset + 7] >> 4) & 0x0F) + '0'); 
					mTmpGPBuffer[7] = (byte) (((GP_Bytes[offset + 7]) & 0x0F) + '0'); 	
					mTmpGPBuffer[8] = (byte) (((GP_Bytes[offset + 1]) & 0x07) + '0'); 
				}
				mTmpGPBuffer[9] = CH_RETURN;
				// mTmpGPBuffer is reused for every packet. Appending makes a new String from it,
				// so later packets don't change text already collected.
				mConvertedStreamBuffer += new String(mTmpGPBuffer);
				GP_status = (byte) ((GP_Bytes[offset + 1] & 0x07));
			}
		}
		else if((GP_Bytes.length > 0) && (GP_Bytes[offset + 0] == 78)) {
			
			GP_status = 32;
		}
		else if((GP_Bytes.length > 1) && (GP_Bytes[offset + 0] == 79) && (GP_Bytes[offset + 1] == 75)) {
			GP_status = 0;
		}
		else if((GP_Bytes.length > 1) && (GP_Bytes[offset + 0] == 69) && (GP_Bytes[offset + 1] == 82)) {
			GP_status = 16;
		}
		return GP_status;
	}
	
	/**
	 * Collects bytes until at least one return has arrived, then handles the complete text. The
	 * timeouts are cancelled, and the pair mState and mCurrentCommandState selects the action:
	 * continue the handshake, report a single command, advance a chain or forward terminal output.
	 * Exceptions are swallowed, so a malformed reply leaves the state as it was.
	 */
	public synchronized void CommandResponceReceived(byte[] buffer, int bytes) {
		String messageStr = "" ;
		try {
			mMainMessageBuffer += new String(buffer, 0, bytes);
			// Example: buffer "OK", return, "N+0" gives an end index of 3. The reply "OK" plus
			// return is handled, and "N+0" waits for more bytes. An index of 0 means no return
			// yet.
			int endOfResponseIndex = mMainMessageBuffer.lastIndexOf(CH_RETURN) + 1;
	
			if(endOfResponseIndex != 0)
			{
				// For a chunk of 200 bytes or more only the first reply is handled. The line below
				// still drops everything up to the last return, so any replies in between are
				// discarded.
				if(bytes < MAX_PACKET_LENGTH) {
					// if the last received buffer is less than max package size there should be message complete at end of buffer.
					// Take the full buffer - it could hold several messages.
					messageStr = mMainMessageBuffer.substring(0, endOfResponseIndex);
				}
				else {
					// if message is at max package size it is because we run faster than the receiving. Take only the first message.
					messageStr = mMainMessageBuffer.substring(0, mMainMessageBuffer.indexOf(CH_RETURN) + 1);
				}
				mMainMessageBuffer = mMainMessageBuffer.substring(endOfResponseIndex);
				
				// Got message - so drop the message timeout
				StopDeviceWaitResponceTimer();
				
				switch (mState) {
				case STATE_NONE:
					break;
				case STATE_WAIT_CONNECTING:
					break;
				case STATE_CONNECTING:
					// check if the byte received is okay / error/or known 
					if(mCurrentCommandState == COMMAND_STATE_OP) {
						if(CommandValueIsERR(messageStr)) {
							// Got Error message - so start connection again
							sendDeviceTextMessage(STATE_MESSAGE_RECEIVED_ERR, "ERROR Received while connecting");
							ConnectDevice();
						}
						else if(CommandValueIsOK(messageStr)) {
							// Got OK message - Connect to device and read Devices ID number
							setCommandState(COMMAND_STATE_ID);
							ReadCommand(COMMAND_ID);
						}
						else {
							ConnectDevice();
						}
					}
					else if(mCurrentCommandState == COMMAND_STATE_ID) {
						// An ID reply must be longer than 5 characters and start with 'D'.
						// Otherwise the connection restarts.
						if(CommandValueIsERR(messageStr) || (messageStr.length() <= 5)) {
							// Got Error message or device data is simply not in valid format (5 chars or less) - So start connection
							sendDeviceTextMessage(STATE_MESSAGE_RECEIVED_ERR, "ERROR Received while connecting");
							ConnectDevice();
						}
						else if(messageStr.charAt(0) == 'D') {
							// Got Device ID - now read device version
							mCurrentDeviceId = GetCommandInt(GetCommandValueString(messageStr, COMMAND_STATE_ID));
							SetDeviceName(mCurrentDeviceId);

							setCommandState(COMMAND_STATE_IV);
							ReadCommand(COMMAND_IV);
						}
						else {
							ConnectDevice();
						}
					}
					else if(mCurrentCommandState == COMMAND_STATE_IV) {
						if(CommandValueIsERR(messageStr) || (messageStr.length() <= 5)) {
							// Got Error message or device data is simply not in valid format (5 chars or less) - So start connection
							sendDeviceTextMessage(STATE_MESSAGE_RECEIVED_ERR, "ERROR string Received while connecting");
							ConnectDevice();
						}
						else if(messageStr.charAt(0) == 'V') {
							setState(STATE_CONNECTED);
							
							// Got device version - Connected to device and started a loop reading.
							mCurrentDeviceVersion = GetCommandInt(GetCommandValueString(messageStr, COMMAND_STATE_IV)); 
							sendDeviceInfoMessage("Acme device " + GetDeviceName() + " with id " + mCurrentDeviceId + " version "+ GetCommandValueString(messageStr, COMMAND_STATE_IV));
							
							if(!DeviceSupportsGA()) {
								if(mCurrentDeviceName.equals(DEVICE_NAME_LDU69) || mCurrentDeviceName.equals(DEVICE_NAME_LDM88)) {
									sendDeviceTextMessage(STATE_LOOP_READER_STARTED, COMMAND_STATE_GA, "--------");
								}	
								else {
									sendDeviceTextMessage(STATE_LOOP_READER_STARTED, COMMAND_STATE_GA, "-------");
								}
							}
							StartFilterReader();
						}
						else {
							ConnectDevice();
						}
					}		
					break;			
				// A reply nobody asked for after connecting. It is reported and the service moves
				// to IDLE so that requests are accepted.
				case STATE_CONNECTED:
					sendDeviceInfoMessage("Unexpected STATE_CONNECTED state");
					setState(STATE_IDLE);
					break;					
				case STATE_IDLE:
					sendDeviceInfoMessage("Unexpected STATE_IDLE state");
					break;
				// Anything other than OK counts as a failed write. After reporting, polling
				// restarts if it was in use, because SendCommand had stopped it to make this
				// write.
				case STATE_WAIT_MESSAGE_WRITTEN:
					if(CommandValueIsOK(messageStr)) {
						sendDeviceTextMessage(STATE_MESSAGE_WRITTEN_OK, mCurrentCommandState, messageStr);
					}
					else {
						sendDeviceTextMessage(STATE_MESSAGE_WRITTEN_ERR, mCurrentCommandState, messageStr);
					}
					
					setState(STATE_IDLE, COMMAND_STATE_NONE);	
					
					if(mUsingLoopReader && !mLoopReaderStartedBoolean) {
						StartLoopreader();
					}
					break;
				// ERR replies are posted unconverted. Other replies are decoded by command state
				// before posting, and polling restarts as it does after a write.
				case STATE_WAIT_MESSAGE_RECEIVED:
						if(CommandValueIsERR(messageStr)) {
							sendDeviceTextMessage(STATE_MESSAGE_RECEIVED_ERR, mCurrentCommandState, messageStr);
						}
						else {
							switch(mCurrentCommandState) {
								case COMMAND_STATE_GT:
								case COMMAND_STATE_GA:
									sendDeviceTextMessage(STATE_MESSAGE_RECEIVED_OK, mCurrentCommandState, GetWeightValueStringFromMessage(messageStr, mCurrentCommandState).trim());
									break;
								case COMMAND_STATE_CE:
								case COMMAND_STATE_CG:
								case COMMAND_STATE_NR:
								case COMMAND_STATE_NT:
								case COMMAND_STATE_TL:
								case COMMAND_STATE_TT:
								case COMMAND_STATE_MT:
								case COMMAND_STATE_DP:
								case COMMAND_STATE_FL:
								case COMMAND_STATE_FM:
								case COMMAND_STATE_RW:
								case COMMAND_STATE_UR:
								case COMMAND_STATE_SD:							
									sendDeviceTextMessage(STATE_MESSAGE_RECEIVED_OK, mCurrentCommandState, GetCommandIntValueString(messageStr, mCurrentCommandState));
									break;
								default:
									sendDeviceTextMessage(STATE_MESSAGE_RECEIVED_OK, mCurrentCommandState, messageStr);
									break;
							}
						}
					setState(STATE_IDLE, COMMAND_STATE_NONE);	
					if(mUsingLoopReader && !mLoopReaderStartedBoolean) {
						StartLoopreader();
					}
					break;
				case STATE_WAIT_MESSAGE_TIMED_OUT:
					sendDeviceInfoMessage("Unexpected STATE_WAIT_MESSAGE_TIMED_OUT state");
					break;
				case STATE_WAIT_LOOP_READER_START:
					break;
				case STATE_LOOP_READER_STARTED:
					// Polling cycle. After GN comes GG (main) or GS (calibration). After GG comes
					// GA if supported, otherwise GN again, which keeps polling back-to-back
					// without the 125 ms pause. GA and GS schedule the next timed cycle.
					switch(mCurrentCommandState) {
						case COMMAND_STATE_GA:
							sendDeviceTextMessage(STATE_LOOP_READER_STARTED, mCurrentCommandState, GetWeightValueStringFromMessage(messageStr, mCurrentCommandState));
							StartLoopreader();
							break;
						case COMMAND_STATE_GN:
							sendDeviceTextMessage(STATE_LOOP_READER_STARTED, mCurrentCommandState, GetWeightValueStringFromMessage(messageStr, mCurrentCommandState));
							switch(mCurrentActivityConnection)
							{
								case MainActivity.CONNECTING_FROM_MAIN:
									setState(STATE_LOOP_READER_STARTED, COMMAND_STATE_GG);
									ReadCommand(COMMAND_GG);
									break;
								case MainActivity.CONNECTING_FROM_CALIBRATION:
									setState(STATE_LOOP_READER_STARTED, COMMAND_STATE_GS);
									ReadCommand(COMMAND_GS);
									break;
							}
							break;
						case COMMAND_STATE_GG:
							sendDeviceTextMessage(STATE_LOOP_READER_STARTED, mCurrentCommandState, GetWeightValueStringFromMessage(messageStr, mCurrentCommandState));
							if(DeviceSupportsGA()) {
								setState(STATE_LOOP_READER_STARTED, COMMAND_STATE_GA);
								ReadCommand(COMMAND_GA);
							}
							else {
								setState(STATE_LOOP_READER_STARTED, COMMAND_STATE_GN);
								ReadCommand(COMMAND_GN);
							}
							break;
						case COMMAND_STATE_GS:
							sendDeviceTextMessage(STATE_LOOP_READER_STARTED, mCurrentCommandState, GetWeightValueStringFromMessage(messageStr, mCurrentCommandState));
							StartLoopreader();
							break;
						default:
							break;
					}
					break;
				// Replies to a poll still in flight while the loop is stopping are dropped, so
				// they are never read as the answer to the parked command.
				case STATE_WAIT_LOOP_READER_STOPPED:
					break;
				case STATE_WAIT_LOOP_READER_STOPPED_AND_WRITE:
					break;
				case STATE_WAIT_LOOP_READER_STOPPED_AND_RECEIVE:
					break;
				// Steps of the filter chain set up by StartFilterReader. Each reply is posted, and
				// the next setting is read until polling starts.
				case STATE_FILTER_READER_STARTED:
					switch(mCurrentCommandState) {
						case COMMAND_STATE_CE:
							sendDeviceTextMessage(STATE_MESSAGE_RECEIVED_OK, mCurrentCommandState, GetCommandIntValueString(messageStr, mCurrentCommandState));
							setState(STATE_FILTER_READER_STARTED,COMMAND_STATE_FL);
							ReadCommand(COMMAND_FL);
							break;
						case COMMAND_STATE_CG:
							sendDeviceTextMessage(STATE_MESSAGE_RECEIVED_OK, mCurrentCommandState, GetCommandIntValueString(messageStr, mCurrentCommandState));
							StartLoopreader();
							break;
						case COMMAND_STATE_FL:
							sendDeviceTextMessage(STATE_MESSAGE_RECEIVED_OK, mCurrentCommandState, GetCommandIntValueString(messageStr, mCurrentCommandState));
							setState(STATE_FILTER_READER_STARTED, COMMAND_STATE_NR);
							ReadCommand(COMMAND_NR);
							break;
						case COMMAND_STATE_GT:
							sendDeviceTextMessage(STATE_MESSAGE_RECEIVED_OK, mCurrentCommandState, GetWeightValueStringFromMessage(messageStr, mCurrentCommandState).trim());
							setState(STATE_FILTER_READER_STARTED,COMMAND_STATE_FL);
							ReadCommand(COMMAND_FL);
							break;
						case COMMAND_STATE_NR:
							sendDeviceTextMessage(STATE_MESSAGE_RECEIVED_OK, mCurrentCommandState, GetCommandIntValueString(messageStr, mCurrentCommandState));
							setState(STATE_FILTER_READER_STARTED, COMMAND_STATE_NT);
							ReadCommand(COMMAND_NT);
							break;
						case COMMAND_STATE_NT:
							sendDeviceTextMessage(STATE_MESSAGE_RECEIVED_OK, mCurrentCommandState, GetCommandIntValueString(messageStr, mCurrentCommandState));
							
							switch(mCurrentActivityConnection)
							{
								case MainActivity.CONNECTING_FROM_MAIN:
									StartLoopreader();
									break;
								case MainActivity.CONNECTING_FROM_CALIBRATION:
									setState(STATE_FILTER_READER_STARTED, COMMAND_STATE_CG);
									ReadCommand(COMMAND_CG);	
									break;
							}	
							break;
						default:
							break;
					}					
					break;
				// Steps of the measure chain set up by StartMeasureReader. The DP reply ends it in
				// STATE_IDLE and posts STATE_MEASURE_READING_READY.
				case STATE_MEASURE_READER_STARTED:
					switch(mCurrentCommandState) {
						case COMMAND_STATE_FM:
							sendDeviceTextMessage(STATE_MESSAGE_RECEIVED_OK, mCurrentCommandState, GetCommandIntValueString(messageStr, mCurrentCommandState));
							setState(STATE_MEASURE_READER_STARTED, COMMAND_STATE_UR);
							ReadCommand(COMMAND_UR);
							break;
						case COMMAND_STATE_UR:
							sendDeviceTextMessage(STATE_MESSAGE_RECEIVED_OK, mCurrentCommandState, GetCommandIntValueString(messageStr, mCurrentCommandState));
							setState(STATE_MEASURE_READER_STARTED, COMMAND_STATE_FL);
							ReadCommand(COMMAND_FL);
							break;
						case COMMAND_STATE_FL:
							sendDeviceTextMessage(STATE_MESSAGE_RECEIVED_OK, mCurrentCommandState, GetCommandIntValueString(messageStr, mCurrentCommandState));
							if(DeviceSupportsGA()) {
								setState(STATE_MEASURE_READER_STARTED, COMMAND_STATE_TL);
								ReadCommand(COMMAND_TL);
							}
							else {
								setState(STATE_MEASURE_READER_STARTED, COMMAND_STATE_DP);
								ReadCommand(COMMAND_DP);
							}							
							break;
						case COMMAND_STATE_TL:
							sendDeviceTextMessage(STATE_MESSAGE_RECEIVED_OK, mCurrentCommandState, GetCommandIntValueString(messageStr, mCurrentCommandState));
							setState(STATE_MEASURE_READER_STARTED, COMMAND_STATE_SD);
							ReadCommand(COMMAND_SD);
							break;
						case COMMAND_STATE_SD:
							sendDeviceTextMessage(STATE_MESSAGE_RECEIVED_OK, mCurrentCommandState, GetCommandIntValueString(messageStr, mCurrentCommandState));
							setState(STATE_MEASURE_READER_STARTED, COMMAND_STATE_MT);
							ReadCommand(COMMAND_MT);
							break;
						case COMMAND_STATE_MT:
							sendDeviceTextMessage(STATE_MESSAGE_RECEIVED_OK, mCurrentCommandState, GetCommandIntValueString(messageStr, mCurrentCommandState));
							if(DeviceSupportsRW()) {
								setState(STATE_MEASURE_READER_STARTED, COMMAND_STATE_RW);
								ReadCommand(COMMAND_RW);
							}
							else {
								setState(STATE_MEASURE_READER_STARTED, COMMAND_STATE_DP);
								ReadCommand(COMMAND_DP);
							}							
							break;
						case COMMAND_STATE_RW:
							sendDeviceTextMessage(STATE_MESSAGE_RECEIVED_OK, mCurrentCommandState, GetCommandIntValueString(messageStr, mCurrentCommandState));
							setState(STATE_MEASURE_READER_STARTED, COMMAND_STATE_TT);
							ReadCommand(COMMAND_TT);
							break;
						case COMMAND_STATE_TT:
							sendDeviceTextMessage(STATE_MESSAGE_RECEIVED_OK, mCurrentCommandState, GetCommandIntValueString(messageStr, mCurrentCommandState));
							setState(STATE_MEASURE_READER_STARTED, COMMAND_STATE_DP);
							ReadCommand(COMMAND_DP);
							break;	
						case COMMAND_STATE_DP:
							sendDeviceTextMessage(STATE_MESSAGE_RECEIVED_OK, mCurrentCommandState, GetCommandIntValueString(messageStr, mCurrentCommandState));
							setState(STATE_IDLE, COMMAND_STATE_NONE);
							mCurrentMessageToSend = "";
							sendDeviceStateChanged(STATE_MEASURE_READING_READY);
							break;		
						default:
							break;
					}
					break;
				case STATE_WAIT_RECEIVING_TERMINAL_RESPONSE:
				case STATE_SENDING_TERMINAL_REQUEST:
					sendDeviceTextMessage(STATE_RECEIVED_TERMINAL_RESPONSE, messageStr);
					break;	
				case STATE_CONNECTING_FAILED:
					break;	
				// Every other state, including STATE_SENDING_SCOPE_DATA_REQUEST, falls back to
				// STATE_IDLE.
				default:
					setState(STATE_IDLE, COMMAND_STATE_NONE);
					break;
				}
			}	
		}
		catch(Exception e)
		{
			
		}
	}
	
    /**
     * Turns the trigger integer into a decimal by placing a point DispDecimals digits from the
     * right. Example: 150 with 2 decimals gives "00000150", then "000001.50", then 1.5. A parse
     * failure sets 0.
     */
    public synchronized void CalcTriggerValueToDouble(int DispDecimals, int Trigvalue)
    {
    	String tmpTrigStr = "00000";
    	if (DispDecimals == 0)
    		mTriggerValue = Trigvalue;
    	else 
    	{
    		try
    		{
    			tmpTrigStr += Integer.toString(Trigvalue); // make sure there is enough leading zeros (5 in total)
        		mTriggerValue = Double.parseDouble(tmpTrigStr.substring(0,tmpTrigStr.length() - DispDecimals) +'.'+ tmpTrigStr.substring(tmpTrigStr.length() - DispDecimals,tmpTrigStr.length()));	
    		} 
    		catch (Exception e) 
    		{
    			mTriggerValue = 0;
    		}
    	}
    }
    
    /**
     * Builds the six-character marker of all nines with the point placed for DispDecimals. Values
     * outside 0 to 5 keep the previous marker.
     */
    public synchronized void CalcAverageStartString(int DispDecimals) {
    	try
		{
    		switch(DispDecimals) 	{    	
				case 0:
					mAverageStartString = "99999.";
					break;
				case 1:
					mAverageStartString = "9999.9";
					break;
				case 2:
					mAverageStartString = "999.99";
					break;
				case 3:
					mAverageStartString = "99.999";
					break;
				case 4:
					mAverageStartString = "9.9999";
					break;
				case 5:
					mAverageStartString = ".99999";
					break;
				default:
					break;	
			}
		} 
		catch (Exception e) 
		{
		}
    }
    
    /**
     * Computes the device's maximum rate divided by the update-rate factor and the filter factor.
     * Example: DAD141_CHK, UpdateRate 3 and AnalogMode 1 with AnalogIndex 4 give 600 / (8 * 4) =
     * 18.75. Ids without an entry keep MaxLinSpeed 100 and always return 100.
     */
    public synchronized double CalcSamplesPrSecond(int AnalogMode, int AnalogIndex, int UpdateRate)
    {
    	double SamplesPrSecond, MaxLinSpeed;
    	double UR_factor, FIR_factor;
    	
    	try 
    	{
    		SamplesPrSecond = 100;
    		MaxLinSpeed = 100;
    		UR_factor = 1.0;
    		FIR_factor = 1.0;
    		
       		// LDU68 uses a short factor table of 1, 2 and 3. Other devices double the factor per
       		// step, up to 128 at step 7. Steps outside a table keep the factor at 1.
       		if (mCurrentDeviceName != DEVICE_NAME_LDU68)
       		{
	       	    switch (UpdateRate)
	    	    {
	    	    	case 0:
	    	    		UR_factor = 1;
	    	    		break;
	    	    	case 1:
	    	    		UR_factor = 2;
	    	    		break;
	    	    	case 2:
	    	    		UR_factor = 4;
	    	    		break;
	    	    	case 3:
	    	    		UR_factor = 8;
	    	    		break;
	    	    	case 4:
	    	    		UR_factor = 16;
	    	    		break;
	    	    	case 5:
	    	    		UR_factor = 32;
	    	    		break;
	    	    	case 6:
	    	    		UR_factor = 64;
	    	    		break;
	    	    	case 7:
	    	    		UR_factor = 128;
	    	    		break;
	    	    	default:
	    	    		break;
	        	}	   
       		}
       		else {
	       	    switch (UpdateRate)
	    	    {
	    	    	case 0:
	    	    		UR_factor = 1;
	    	    		break;
	    	    	case 1:
	    	    		UR_factor = 2;
	    	    		break;
	    	    	case 2:
	    	    		UR_factor = 3;
	    	    		break;
	    	    	default:
	    	    		break;
	        	}	   
       		}
    		
    		
    		// The filter factor applies only in analog mode 1. Indexes 0 and 1 both give 1.
    		if (AnalogMode == 1) 
    		{
    			switch (AnalogIndex) 
	    		{    	
		    		case 0:
		    			FIR_factor = 1;
		    			break;
		    		case 1:
		    			FIR_factor = 1;
		    			break;
		    		case 2:
		    			FIR_factor = 2;
		    			break;
		    		case 3:
		    			FIR_factor = 3;
		    			break;
		    		case 4:
		    			FIR_factor = 4;
		    			break;
		    		case 5:
		    			FIR_factor = 5;
		    			break;
		    		case 6:
		    			FIR_factor = 6;
		    			break;
		    		case 7:
		    			FIR_factor = 7;
		    			break;
		    		case 8:
		    			FIR_factor = 8;
		    			break;
		    		default:
		    			break;	
	    		}
    		}
    		
    		// Hard coded maximum samples per second for each device type
    		switch (mCurrentDeviceId) {
        		case DEVICE_ID_WCN122:
        			MaxLinSpeed = 1953;
        			break;
           		case DEVICE_ID_DAD141_CHK:
        			MaxLinSpeed = 600;
        			break;
           		case DEVICE_ID_DAS72_CHK:
				case DEVICE_ID_DAS72_CHK+3:
				case DEVICE_ID_DAS72_FIL:
				case DEVICE_ID_DAS72_FIL+1:
        			MaxLinSpeed = 600;
        			break;
        		case DEVICE_ID_LDM88_CHK-3:
        		case DEVICE_ID_LDM88_CHK: 
				case DEVICE_ID_LDM88_FIL:
				case DEVICE_ID_LDM88_LIW:
        			MaxLinSpeed = 600;
        			break;
        		case DEVICE_ID_LDU68:
				case DEVICE_ID_LDU68+2:
				case DEVICE_ID_LDU68+3:
				case DEVICE_ID_LDU68+4:
				case DEVICE_ID_LDU68+5:
					if (mCurrentDeviceVersion < 400) {
						MaxLinSpeed = 90;
					}	
					else {
						MaxLinSpeed = 80;
					}
					break;
        		case DEVICE_ID_LDU69:
        			MaxLinSpeed = 172;
        			break;
        		case DEVICE_ID_LDU78_CHK-3:
        		case DEVICE_ID_LDU78_CHK:
				case DEVICE_ID_LDU78_FIL:
				case DEVICE_ID_LDU78_FIL+1:
        			MaxLinSpeed = 600;
        			break;
        		default:
        			break;
        	}
    		
    		// 100 serves as the "no device match" sentinel, so a matched rate is always divided by
    		// the factors.
    		if (MaxLinSpeed != 100) {
    			SamplesPrSecond = MaxLinSpeed / (UR_factor * FIR_factor);
    		}
    		else {
    			SamplesPrSecond = 100;
    		}
    	} 
    	catch (Exception e) 
    	{
    		SamplesPrSecond = 100;
    	}
    	
    	return SamplesPrSecond;
    }
    
	/**
	 * Cancels both reply timers, since either may be running for the last command.
	 */
	public synchronized void StopDeviceWaitResponceTimer() {
		mDeviceWaitResponceTimer.cancel();
		mDeviceWaitResponceTimerLong.cancel();
	}
	
	/**
	 * Resends ID, or OP with the sub-address, straight away, without the 1000 ms delay or the
	 * reset that ConnectDevice performs.
	 */
	public void DeviceConnectTimedOut() {
		if(mBluetoothServiceStarted || mWifiServiceStarted) {
			sendDeviceTextMessage(STATE_CONNECTING, "No Acme Device Connected!");
			if(mCurrentSubAddressStr.equals("None")) {
				setState(STATE_CONNECTING, COMMAND_STATE_ID);
				ReadCommand(COMMAND_ID);
			}
			else {
				setState(STATE_CONNECTING, COMMAND_STATE_OP);
				ReadCommand(COMMAND_OP + mCurrentSubAddressStr);
			}
		}
	}
	
	/**
	 * A timeout during the handshake or right after it only resends the first handshake command.
	 * In any other state, for example during polling or a chain, the full ConnectDevice reset
	 * runs.
	 */
	public void CommandResponceWaitTimedOut() {
		switch(mState) {
			case STATE_CONNECTING:
				DeviceConnectTimedOut();
				break;
			case STATE_CONNECTED:
				DeviceConnectTimedOut(); // Try to reconnect
				break;
			default: // If all else fails, try to reconnect 
				sendDeviceTextMessage(STATE_CONNECTING, "Connecting to Acme device.");
				ConnectDevice();
				break;
		}
	}
	
	/**
	 * Fires once, 1000 ms after ConnectDevice, and starts the handshake. An ID or OP reply then
	 * arrives in STATE_CONNECTING.
	 */
	public class DeviceWaitDelayConnectTimer extends CountDownTimer {
        public DeviceWaitDelayConnectTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            if(mBluetoothServiceStarted || mWifiServiceStarted) {
            	sendDeviceTextMessage(STATE_START_CONNECTING, "Connecting to Acme device.");
    			if(mCurrentSubAddressStr.equals("None")) {
    				setState(STATE_CONNECTING, COMMAND_STATE_ID);
    				ReadCommand(COMMAND_ID);	
    			}
    			else {
    				setState(STATE_CONNECTING, COMMAND_STATE_OP);
    				ReadCommand(COMMAND_OP + mCurrentSubAddressStr);
    			}
            }
        }
    }
	
	/**
	 * Normal reply timeout of 1000 ms, which leads to CommandResponceWaitTimedOut.
	 */
	public class DeviceWaitResponceTimer extends CountDownTimer {
        public DeviceWaitResponceTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            if(mBluetoothServiceStarted || mWifiServiceStarted) {
            	CommandResponceWaitTimedOut();
            }
        }
    }

	/**
	 * Long reply timeout of 10000 ms. It posts ERR for the current command state and leaves the
	 * state and connection untouched.
	 */
	public class DeviceWaitResponceTimerLong extends CountDownTimer {
        public DeviceWaitResponceTimerLong(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            if(mBluetoothServiceStarted || mWifiServiceStarted) {
            	sendDeviceTextMessage(STATE_MESSAGE_RECEIVED_ERR, mCurrentCommandState, DEVICE_STRING_ERR);
            }
        }
    }
	
	/**
	 * Runs 200 ms after StopLoopreader. Its state, set by StopLoopreader, decides whether to go
	 * idle or to send the parked command.
	 */
	public class DeviceWaitLoopReaderStopTimer extends CountDownTimer {
        public DeviceWaitLoopReaderStopTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            if(mBluetoothServiceStarted || mWifiServiceStarted) {
                switch(mState) {
                	// Plain stop. It goes idle, discards any parked text and tells the UI the loop
                	// has stopped.
                	case STATE_WAIT_LOOP_READER_STOPPED:
                		setState(STATE_IDLE);
                		mCurrentMessageToSend = "";
                		sendDeviceStateChanged(STATE_LOOP_READER_STOPPED);
                		break;
                	// Restores the waiting state before writing, so the reply is treated as the
                	// answer to the parked command. The reply timer starts only now, not when the
                	// command was parked.
                	case STATE_WAIT_LOOP_READER_STOPPED_AND_WRITE:
                		setState(STATE_WAIT_MESSAGE_WRITTEN);
                		StartWaitResponseTimer(); 
                		WriteDevice(mCurrentMessageToSend);
                		mCurrentMessageToSend = "";
                		break;
                	case STATE_WAIT_LOOP_READER_STOPPED_AND_RECEIVE:
                		setState(STATE_WAIT_MESSAGE_RECEIVED);
                		StartWaitResponseTimer(); 
                		WriteDevice(mCurrentMessageToSend);
                		mCurrentMessageToSend = "";
                		break;
                	default:
                		break;
                }
            }
        }
    }
	
	public class DeviceSampleRecordTimer extends CountDownTimer {
        public DeviceSampleRecordTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        /**
         * Fires once after RecordTime ms. It sends GG for gross streams and GN for everything else,
         * then starts the remaining-data timer.
         */
        @Override
        public void onFinish() {
            if(mCurrentCommandState == COMMAND_STATE_GG) {
            	WriteCommandScope(COMMAND_GG);	
            }
            else {
            	WriteCommandScope(COMMAND_GN);
            }
            // Starts whichever wait SetRemainingRecordTime chose for this recording, giving the
            // final data time to arrive before it is handed over.
            mDeviceWaitRemaningDataTimer.start();
        }
    }

	public class DeviceWaitRemaningDataTimer extends CountDownTimer {
        public DeviceWaitRemaningDataTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        /**
         * Ends the recording and hands it over. GP average recordings send the converted lines.
         * Text that starts with "N" is sent whole. Any other text drops everything up to the first
         * return, for example "5.1", return, "N+001.20", return becomes "N+001.20", return.
         * Without any return the whole text is sent.
         */
        @Override
        public void onFinish() {
        	mStreamingStarted = false;
        	if(mAverageRecording && mUseAverageGP) {
        		StreamDataReceived(mConvertedStreamBuffer);
        	}
        	else if(mTmpStreamBuffer.startsWith("N")) {
        		StreamDataReceived(mTmpStreamBuffer);
        	}
        	else {
        		StreamDataReceived(mTmpStreamBuffer.substring(mTmpStreamBuffer.indexOf(CH_RETURN)+1));
        	}
        }
    }
	
	/**
	 * Fires once, 125 ms after StartLoopreader, and sends one GN poll. The next cycle is scheduled
	 * from the reply chain, not from here.
	 */
	public class DeviceLoopReaderTimer extends CountDownTimer {
        public DeviceLoopReaderTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
        	if(mBluetoothServiceStarted || mWifiServiceStarted) {
				setState(STATE_LOOP_READER_STARTED, COMMAND_STATE_GN);
				ReadCommand(COMMAND_GN);	
            }
        }
    }
	
	/**
	 * Holds a text value together with a status byte.
	 */
	public class ComDataStatElement {
		public String dataStr; 
		public byte status;
	}

	// Send data to UI
	public void sendDeviceInfoMessage(String message) {
		// Always posts arg1 STATE_CONNECTED, with the text under key "device_name_info".
		Message msg = mHandler.obtainMessage(MainActivity.MESSAGE_DEVICE_STATE_CHANGE, STATE_CONNECTED, -1);
		Bundle bundle = new Bundle();
		bundle.putString("device_name_info", message);
		msg.setData(bundle);
		mHandler.sendMessage(msg);	
	}
	
	/**
	 * Posts only the state, with no Bundle.
	 */
	public void sendDeviceStateChanged(int state) {
		Message msg = mHandler.obtainMessage(MainActivity.MESSAGE_DEVICE_STATE_CHANGE, state, -1);
		mHandler.sendMessage(msg);	
	}
	
	/**
	 * arg2 is -1, which marks the message as not tied to a command state.
	 */
	public void sendDeviceTextMessage(int state, String message) {
		Message msg = mHandler.obtainMessage(MainActivity.MESSAGE_DEVICE_STATE_CHANGE, state, -1);
		Bundle bundle = new Bundle();
		bundle.putString("device_message", message);
		msg.setData(bundle);
		mHandler.sendMessage(msg);	      
	}
	
	/**
	 * arg2 carries the command state, so the receiver can tell which command the text answers.
	 */
	public void sendDeviceTextMessage(int state, int cmdState, String message) {
		Message msg = mHandler.obtainMessage(MainActivity.MESSAGE_DEVICE_STATE_CHANGE, state, cmdState);
		Bundle bundle = new Bundle();
		bundle.putString("device_message", message);
		msg.setData(bundle);
		mHandler.sendMessage(msg);	      
	}
	
	/**
	 * Posts under MESSAGE_TOAST with the text under key "toast".
	 */
	public void sendToastMessage(String message) {
		Message msg = mHandler.obtainMessage(MainActivity.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString("toast", message);
		msg.setData(bundle);
		mHandler.sendMessage(msg);	      
	}
	
	/**
	 * Posts under MESSAGE_STATUS, but with the same "device_message" key as the device text
	 * messages.
	 */
	public void sendStatusMessage(String message) {
		Message msg = mHandler.obtainMessage(MainActivity.MESSAGE_STATUS);
		Bundle bundle = new Bundle();
		bundle.putString("device_message", message);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}
}
