/*
 * Records a stream of weight samples from a device service and plots them as an AChartEngine line
 * chart, in net, gross or average mode. Messages from ComDeviceService reach InnerHandler on the
 * main thread. A scope data message goes through putResponseMessageInView, which fills
 * mRecordedDataBuffer and the marker positions, then to recordedDataReady, which builds the
 * dataset and renderer, and then to buildScopeChart. Editing a device command is also a round
 * trip: the dialog opens EnterValueActivity, onActivityResult writes the value, a written-OK
 * message requests a read-back, and the read-back updates the shown field and may send WP.
 */
package com.quasaren.andop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Fields fall into three groups. The device command values mTL to mTT mirror the device. The
 * record settings come from preferences and intent extras. The marker positions and flags are set
 * while a recorded message is parsed.
 */
public class ScopeActivity extends Activity {
	/**
	 * Codes for the "scope_activity" intent extra. They select the titles, the parsing path and
	 * the chart channels.
	 */
	public static final int SCOPE_ACTIVITY_NET = 1;
	public static final int SCOPE_ACTIVITY_GROSS = 2;
	public static final int SCOPE_ACTIVITY_AVERAGE = 3;
	/**
	 * Indices into the edit dialog list. The last two exist only when the device supports RW,
	 * because otherwise the list has three entries.
	 */
	public static final int EDIT_TRIGGER_LEVEL_POS = 0;
	public static final int EDIT_START_DELAY_POS = 1;
	public static final int EDIT_MEASURE_TIME_POS = 2;
	public static final int EDIT_RE_TRIGGER_WINDOW_POS = 3;
	public static final int EDIT_RE_TRIGGER_TIME_POS = 4;
	/**
	 * Added to the second x of each marker so its two points differ in x and draw a vertical line.
	 * For example, a marker at 250 ms gets points at x=250 and x=250.001.
	 */
	public static final double SCOPE_MEASURE_ADJUST_FACTOR = 0.001;
	/**
	 * Both flags are read once from ComDeviceService in onCreate. GP switches the average-mode
	 * parsing to read a status character and draw markers from the stream positions. RW adds the
	 * two re-trigger markers and edit entries.
	 */
	private boolean mDeviceSupportsGP;
	private boolean mDeviceSupportsRW;
	private TextView mDeviceInfoTextView;
	private LinearLayout mScopeLayout;
	private String mScopeActivityTitle;
	private GestureDetector gestureScanner;
	private MenuItem mEditCheckWeigherMenuItem = null;
	private MenuItem mSettingsMenuItem = null;
	private MenuItem mStartRecordingMenuItem = null;
	/**
	 * Stays 0 until setupScopeParameters reads the intent, and 0 matches no scope activity case.
	 */
	private int mCurrentScopeActivity = 0;
	private float mCurrentScopeLineWidth = 2.0f;
	private boolean mRecordOngoing = false;
	private boolean mFirstRecordDone = false;
	/**
	 * Converts sample index to milliseconds (1000 / this) and caps the plotted sample count in
	 * recordedDataReady.
	 */
	private double mSamplesPrSecond = 0;
	private int mCurrentRecordTime = 1000;
	private boolean mUseTrigger = false;
	private int mCurrentTriggerIncrements = 100;
	/**
	 * Added to every x value only when the device lacks GP. getPreferences sets it only in average
	 * mode; for net and gross it is 0.
	 */
	private int mCurrentStartOffset = 0;
	/**
	 * Number of digits placed after the inserted decimal point when parsing GP average values. It
	 * is also passed to RequestStreamStart.
	 */
	private int mDP = 0;
	/**
	 * Command values shown in the edit dialog and saved across recreation. Each is refreshed from
	 * the device read-back after a write. Without GP, mSD and mSD + mMT give the marker positions
	 * in ms.
	 */
	private int mMT = 0;
	private int mRW = 0;
	private int mSD = 0;
	private int mTL = 0;
	private int mTT = 0;
	/**
	 * Sample indices where checkStatusField saw a status change. The value -1 means not seen, and
	 * setRecordIsStarted resets all of them at the start and end of each record.
	 */
	private int mTriggerPos = -1;
	private int mStartMeasurePos = -1;
	private int mEndMeasurePos = -1;
	private int mStartRetriggerPos = -1;
	private int mEndRetriggerPos = -1;
	/**
	 * These two flags show whether a measure interval or a re-trigger interval is still open, so a
	 * later '0' or '8' status knows which end position to set.
	 */
	private boolean m_CalculatingAverage;
	private boolean m_ReTrigged;
	/**
	 * Last status character seen. It is not reset by setRecordIsStarted, so it keeps its value
	 * from one record into the next.
	 */
	private char mCurrentStatus;
	/**
	 * Command code chosen in the edit dialog. onActivityResult writes the entered value to this
	 * command.
	 */
	private int mCurrentCommandForEdit = ComDeviceService.COMMAND_STATE_NONE;
	/**
	 * When true, the next command read-back sends WP once through checkForDoSendSaveCommand.
	 */
	private boolean mWriteAndSaveCommandValue_WP = false;
	private CommonGraphStuff mCurrentChartHandle;
	private XYMultipleSeriesDataset mDataset;
	private XYMultipleSeriesRenderer mRenderer;
	private GraphicalView mChartView;
	private ComDeviceService mComDeviceService = null;
	private SharedPreferences mPreferences;
	private InnerHandler mHandler = null;
	/**
	 * One string per '\r'-terminated sample of the current record. setRecordIsStarted clears it at
	 * the start and end of a record.
	 */
	private ArrayList<String> mRecordedDataBuffer;
	private String mXTimeTitle;
	private String mYWeightTitle;
	private String mRecordActivityTitle;
	public static final String SAVE_RECORD_ONGOING = "save_record_ongoing";
	public static final String SAVE_FIRST_RECORD_DONE = "save_first_record_done";
	public static final String SAVE_DEVICE_INFO = "save_device_info";
	public static final String SAVE_COMMAND_FOR_EDIT = "save_current_command_for_edit";
	public static final String SAVE_WRITE_OR_SAVE_FLAG = "save_write_or_save_flag";
	public static final String SAVE_TRIGGER_LEVEL = "save_trigger_level";
	public static final String SAVE_START_DELAY = "save_start_delay";
	public static final String SAVE_MEASURE_TIME = "save_measure_time";
	public static final String SAVE_RE_TRIGGER_WINDOW = "save_re_trigger_window";
	public static final String SAVE_RE_TRIGGER_TIME = "save_re_trigger_time";
	public static final String SAVE_SCOPE_DATA_SET = "save_scope_data_set";
	public static final String SAVE_SCOPE_RENDERER = "save_scope_renderer";
	/**
	 * Only a long press acts here. This listener is attached to the chart view in buildScopeChart,
	 * so a long press on a drawn chart re-records into the existing dataset through StartRecord.
	 */
	GestureDetector.OnGestureListener scopeOnGestureListener = new GestureDetector.OnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			StartRecord();
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	};

	/**
	 * Runs after onCreate, so mDeviceInfoTextView already exists. The dataset and renderer are
	 * restored only when a record was done, mirroring onSaveInstanceState; onResume then builds
	 * the chart, because mChartView is still null in the new instance. Any exception shows a toast
	 * and skips the remaining fields.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		try {
			super.onRestoreInstanceState(savedState);
			mFirstRecordDone = savedState.getBoolean(SAVE_FIRST_RECORD_DONE);
			mDeviceInfoTextView.setText(savedState.getString(SAVE_DEVICE_INFO));
			mTL = savedState.getInt(SAVE_TRIGGER_LEVEL);
			mSD = savedState.getInt(SAVE_START_DELAY);
			mMT = savedState.getInt(SAVE_MEASURE_TIME);
			mRW = savedState.getInt(SAVE_RE_TRIGGER_WINDOW);
			mTT = savedState.getInt(SAVE_RE_TRIGGER_TIME);
			mCurrentCommandForEdit = savedState.getInt(SAVE_COMMAND_FOR_EDIT);
			mWriteAndSaveCommandValue_WP = savedState
					.getBoolean(SAVE_WRITE_OR_SAVE_FLAG);
			// Also resets the markers and clears the buffer; the menu items may not exist yet,
			// which that method tolerates.
			setRecordIsStarted(savedState.getBoolean(SAVE_RECORD_ONGOING));
			if (mFirstRecordDone) {
				mDataset = (XYMultipleSeriesDataset) savedState
						.getSerializable(SAVE_SCOPE_DATA_SET);
				mRenderer = (XYMultipleSeriesRenderer) savedState
						.getSerializable(SAVE_SCOPE_RENDERER);
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),
					"Error in onRestoreInstanceState", Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * The chart dataset and renderer are stored with putSerializable, and only once a record
	 * exists, since before that they are unset.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			super.onSaveInstanceState(outState);
			outState.putBoolean(SAVE_RECORD_ONGOING, mRecordOngoing);
			outState.putBoolean(SAVE_FIRST_RECORD_DONE, mFirstRecordDone);
			outState.putString(SAVE_DEVICE_INFO, mDeviceInfoTextView.getText()
					.toString());
			outState.putInt(SAVE_TRIGGER_LEVEL, mTL);
			outState.putInt(SAVE_START_DELAY, mSD);
			outState.putInt(SAVE_MEASURE_TIME, mMT);
			outState.putInt(SAVE_RE_TRIGGER_WINDOW, mRW);
			outState.putInt(SAVE_RE_TRIGGER_TIME, mTT);
			outState.putInt(SAVE_COMMAND_FOR_EDIT, mCurrentCommandForEdit);
			outState.putBoolean(SAVE_WRITE_OR_SAVE_FLAG,
					mWriteAndSaveCommandValue_WP);
			if (mFirstRecordDone) {
				outState.putSerializable(SAVE_SCOPE_DATA_SET, mDataset);
				outState.putSerializable(SAVE_SCOPE_RENDERER, mRenderer);
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),
					"Error in onSaveInstanceState", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Order matters here. The handler must exist before it is passed to the service, and the
	 * layout must be set before setupScope looks up views. getPreferences runs here while
	 * mCurrentScopeActivity is still 0, so the net/gross branch applies until onResume reads the
	 * preferences again.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gestureScanner = new GestureDetector(this, scopeOnGestureListener);
		mRecordOngoing = false;
		mFirstRecordDone = false;
		m_CalculatingAverage = false;
		m_ReTrigged = false;
		mCurrentChartHandle = new CommonGraphStuff();
		mRecordedDataBuffer = new ArrayList<String>();
		mHandler = new InnerHandler(this);
		mComDeviceService = AnDOPCommonService.getComDeviceService(mHandler);
		PreferenceManager.setDefaultValues(this, R.xml.scope_preferences, false);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		getPreferences();
		mDeviceSupportsGP = mComDeviceService.DeviceSupportsGP();
		mDeviceSupportsRW = mComDeviceService.DeviceSupportsRW();
		setContentView(R.layout.activity_scope);
		setupScope();
		// The default result. It changes to RESULT_CANCELED only after a lost connection is
		// confirmed.
		setResult(Activity.RESULT_OK);
	}

	/**
	 * Preferences are read again because ScopePreferences may have changed them. A recorded chart
	 * is rebuilt when the view is missing, as after recreation, and otherwise only repainted.
	 */
	@Override
	public synchronized void onResume() {
		super.onResume();
		getPreferences();
		if (mFirstRecordDone) {
			if (mChartView == null) {
				buildScopeChart();
			} else {
				mChartView.repaint();
			}
		} else {
			Toast.makeText(getApplicationContext(),
					"Long press center of screen to record", Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * The references are kept so setRecordIsStarted can hide and show the items. All three stay
	 * hidden while a record is ongoing.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_scope, menu);
		mStartRecordingMenuItem = menu.findItem(R.id.menu_start_record);
		mEditCheckWeigherMenuItem = menu.findItem(R.id.menu_command_edit);
		mSettingsMenuItem = menu.findItem(R.id.menu_scope_settings);
		mStartRecordingMenuItem.setVisible(!mRecordOngoing);
		mEditCheckWeigherMenuItem.setVisible(!mRecordOngoing);
		mSettingsMenuItem.setVisible(!mRecordOngoing);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;

		switch (item.getItemId()) {
		case R.id.menu_command_edit:
			editCheckWeigherCommands();
			break;
		case R.id.menu_start_record:
			// StartRecord clears and repaints an existing dataset and chart, so the first record
			// must use StartFirstRecord instead.
			if (mFirstRecordDone) {
				StartRecord();
			} else {
				StartFirstRecord();
			}
			break;
		case R.id.menu_scope_settings:
			doPreferences();
			break;
		default:
			retval = false;
		}
		return retval;
	}

	/**
	 * This and the four methods below follow one pattern. Each stores the command code before
	 * opening EnterValueActivity, so onActivityResult knows which command the returned value
	 * belongs to.
	 */
	public void onTriggerLevelField() {
		Intent intent = new Intent(this, EnterValueActivity.class);
		intent.putExtra("command_label", getString(R.string.text_tl));
		mCurrentCommandForEdit = ComDeviceService.COMMAND_STATE_TL;
		this.startActivityForResult(intent, MainActivity.REQUEST_FOR_VALUE);
	}

	public void onStartDelayField() {
		Intent intent = new Intent(this, EnterValueActivity.class);
		intent.putExtra("command_label", getString(R.string.text_sd));
		mCurrentCommandForEdit = ComDeviceService.COMMAND_STATE_SD;
		this.startActivityForResult(intent, MainActivity.REQUEST_FOR_VALUE);
	}

	public void onMeasureTimeField() {
		Intent intent = new Intent(this, EnterValueActivity.class);
		intent.putExtra("command_label", getString(R.string.text_mt));
		mCurrentCommandForEdit = ComDeviceService.COMMAND_STATE_MT;
		this.startActivityForResult(intent, MainActivity.REQUEST_FOR_VALUE);
	}

	public void onReTriggerWindowField() {
		Intent intent = new Intent(this, EnterValueActivity.class);
		intent.putExtra("command_label", getString(R.string.text_rw));
		mCurrentCommandForEdit = ComDeviceService.COMMAND_STATE_RW;
		this.startActivityForResult(intent, MainActivity.REQUEST_FOR_VALUE);
	}

	public void onReTriggerTimeField() {
		Intent intent = new Intent(this, EnterValueActivity.class);
		intent.putExtra("command_label", getString(R.string.text_tt));
		mCurrentCommandForEdit = ComDeviceService.COMMAND_STATE_TT;
		this.startActivityForResult(intent, MainActivity.REQUEST_FOR_VALUE);
	}

	/**
	 * Called after each command read-back. Clearing the flag makes a save send WP only once.
	 */
	private final void checkForDoSendSaveCommand() {
		if (mWriteAndSaveCommandValue_WP) {
			mComDeviceService.WriteCommand(ComDeviceService.COMMAND_STATE_WP);
			mWriteAndSaveCommandValue_WP = false;
		}
	}

	/**
	 * The list texts show the current values, and their order must match the EDIT_*_POS constants.
	 * The positive button is labelled "Cancel" and only dismisses the dialog. Picking an entry
	 * opens value entry and then closes the dialog.
	 */
	private void editCheckWeigherCommands() {
		CharSequence[] items;
		if (mDeviceSupportsRW) {
			CharSequence[] tpmItemsRW = { "TL - Trigger Level\n" + mTL,
					"SD - Start Delay\n" + mSD, "MT - Measure Time\n" + mMT,
					"RW - Re Trigger Window\n" + mRW,
					"TT - Re Trigger Time\n" + mTT };
			items = tpmItemsRW;
		} else {
			CharSequence[] tmpItems = { "TL - Trigger Level\n" + mTL,
					"SD - Start Delay\n" + mSD, "MT - Measure Time\n" + mMT };
			items = tmpItems;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.title_edit));
		builder.setPositiveButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int item) {
						// To cancel selection
						dialog.cancel();
					}
				});

		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int pos) {
				// With the three-entry list, pos never reaches the re-trigger positions.
				switch (pos) {
				case EDIT_TRIGGER_LEVEL_POS:
					onTriggerLevelField();
					break;
				case EDIT_START_DELAY_POS:
					onStartDelayField();
					break;
				case EDIT_MEASURE_TIME_POS:
					onMeasureTimeField();
					break;
				case EDIT_RE_TRIGGER_WINDOW_POS:
					onReTriggerWindowField();
					break;
				case EDIT_RE_TRIGGER_TIME_POS:
					onReTriggerTimeField();
					break;
				}
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Every extra defaults to 0 when missing. The long click on the chart layout starts the very
	 * first record. After a chart exists, re-recording is done through the chart view's gesture
	 * detector.
	 */
	private void setupScopeParameters() {
		Intent intent = getIntent();
		mDeviceInfoTextView = (TextView) findViewById(R.id.device_id);
		mScopeLayout = (LinearLayout) findViewById(R.id.chart);
		mDeviceInfoTextView.setText(intent.getStringExtra("device_name_info"));
		mCurrentScopeActivity = intent.getIntExtra("scope_activity", 0);
		mSamplesPrSecond = intent.getDoubleExtra("samples_pr_second", 0);
		mDP = intent.getIntExtra("dp_display_point", 0);
		mTL = intent.getIntExtra("tl_trigger_level", 0);
		mSD = intent.getIntExtra("sd_start_delay", 0);
		mMT = intent.getIntExtra("mt_measure_time", 0);
		mRW = intent.getIntExtra("rw_re_trigger_window", 0);
		mTT = intent.getIntExtra("tt_re_trigger_time", 0);

		mScopeLayout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(final View v) {
				StartFirstRecord();
				return true;
			}
		});
	}

	/**
	 * Used both at record start (true) and at the end of recordedDataReady (false). Clearing the
	 * buffer at both points means it only ever holds the record being received. The menu items are
	 * null until onCreateOptionsMenu has run.
	 */
	private void setRecordIsStarted(final boolean isStarted) {
		try {
			mTriggerPos = -1;
			mStartMeasurePos = -1;
			mEndMeasurePos = -1;
			mStartRetriggerPos = -1;
			mEndRetriggerPos = -1;
			m_CalculatingAverage = false;
			m_ReTrigged = false;
			mRecordOngoing = isStarted;
			if (mStartRecordingMenuItem != null) {
				mStartRecordingMenuItem.setVisible(!mRecordOngoing);
			}
			if (mEditCheckWeigherMenuItem != null) {
				mEditCheckWeigherMenuItem.setVisible(!mRecordOngoing);
			}
			if (mSettingsMenuItem != null) {
				mSettingsMenuItem.setVisible(!mRecordOngoing);
			}
			mRecordedDataBuffer.clear();
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),
					"Error in setRecordIsStarted", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The parameters must come first because the titles depend on mCurrentScopeActivity.
	 */
	private void setupScope() {
		setupScopeParameters();
		setScopeTitles();
	}

	/**
	 * A scope activity code outside the three cases leaves the titles unset.
	 */
	private void setScopeTitles() {
		mXTimeTitle = "Sample Time (ms)";
		switch (mCurrentScopeActivity) {
		case SCOPE_ACTIVITY_NET:
			mRecordActivityTitle = "Recorded Net Values";
			mScopeActivityTitle = "Net Weight Recording";
			mYWeightTitle = "Net Weight";
			break;
		case SCOPE_ACTIVITY_GROSS:
			mRecordActivityTitle = "Recorded Gross Values";
			mScopeActivityTitle = "Gross Weight Recording";
			mYWeightTitle = "Gross Weight";
			break;
		case SCOPE_ACTIVITY_AVERAGE:
			mRecordActivityTitle = "Average Measurement";
			mScopeActivityTitle = "Average Measurement";
			mYWeightTitle = "Net Weight";
			break;
		}
	}

	/**
	 * "use_offset" is true only without GP, which matches recordedDataReady adding
	 * mCurrentStartOffset only in that case.
	 */
	private void doPreferences() {
		try {
			Intent intent = new Intent(this, ScopePreferences.class);
			if (mDeviceSupportsGP) {
				intent.putExtra("use_offset", false);
			} else {
				intent.putExtra("use_offset", true);
			}
			this.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),
					"Error opening preferences!", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The preferences are stored as strings and parsed here. The width gets an "f" suffix, which
	 * Float.parseFloat accepts, so "3" becomes "3f", which parses to 3.0. On a parse failure,
	 * record time, trigger increments and line width fall back to 1000, 100 and 2.0.
	 * mCurrentStartOffset keeps whatever was set before the failure. mUseTrigger uses its current
	 * value as the default.
	 */
	private void getPreferences() {
		try {
			String currentNetGrossRecordTimeStr = mPreferences.getString(
					"sampleTimeNetGross", "1000");
			mUseTrigger = mPreferences.getBoolean("useTrigger", mUseTrigger);
			String currentTriggerIncrementsStr = mPreferences.getString(
					"triggerIncrements", "100");
			String currentAverageRecordTimeStr = mPreferences.getString(
					"sampleTimeAverage", "1000");
			String currentStartOffsetStr = mPreferences.getString(
					"averageOffset", "40");
			String currentScopeLineWidthStr = mPreferences
					.getString("lineWidthScopeSetup", "2") + "f";
			try {
				// Average mode has its own record time and start offset preferences (offset
				// default "40"). Net and gross always use offset 0.
				if (mCurrentScopeActivity == SCOPE_ACTIVITY_AVERAGE) {
					mCurrentRecordTime = Integer
							.parseInt(currentAverageRecordTimeStr);
					mCurrentStartOffset = Integer
							.parseInt(currentStartOffsetStr);
				} else {
					mCurrentRecordTime = Integer
							.parseInt(currentNetGrossRecordTimeStr);
					mCurrentStartOffset = 0;
				}
				mCurrentTriggerIncrements = Integer
						.parseInt(currentTriggerIncrementsStr);
				mCurrentScopeLineWidth = Float
						.parseFloat(currentScopeLineWidthStr);
			} catch (NumberFormatException err) {
				mCurrentRecordTime = 1000;
				mCurrentTriggerIncrements = 100;
				mCurrentScopeLineWidth = 2.0f;
			}
		} catch (Exception e) {
			mCurrentRecordTime = 1000;
			mCurrentTriggerIncrements = 100;
			mCurrentScopeLineWidth = 2.0f;
		}
	}

	/**
	 * Marks the record as started and shows the waiting text. Average mode shows mTL; net and
	 * gross show the trigger increments only when the trigger is used.
	 */
	public void SetupRecord() {
		setRecordIsStarted(true);
		if (mCurrentScopeActivity == SCOPE_ACTIVITY_AVERAGE) {
			mDeviceInfoTextView.setText("Waiting for Trigger (" + mTL + ")");
		} else {
			if (mUseTrigger) {
				mDeviceInfoTextView.setText("Waiting for Trigger ("
						+ mCurrentTriggerIncrements + ")");
			} else {
				mDeviceInfoTextView.setText("Recording Started");
			}
		}
	}

	/**
	 * The stream request carries the mode, record time in ms, trigger use, trigger increments and
	 * mDP.
	 */
	public void StartFirstRecord() {
		SetupRecord();
		mComDeviceService.RequestStreamStart(mCurrentScopeActivity,
				mCurrentRecordTime, mUseTrigger, mCurrentTriggerIncrements, mDP);
	}

	/**
	 * Every series of the existing dataset is emptied and the chart repainted, so the old plot
	 * disappears while the new record is pending.
	 */
	public void StartRecord() {
		SetupRecord();
		for (int i = 0; i < mDataset.getSeries().length; i++) {
			mDataset.getSeriesAt(i).clear();
		}
		mDataset.getSeriesAt(0).clear();
		mChartView.repaint();
		mComDeviceService.RequestStreamStart(mCurrentScopeActivity,
				mCurrentRecordTime, mUseTrigger, mCurrentTriggerIncrements, mDP);
	}

	/**
	 * RESULT_WRITE clears the save flag so a plain write never sends WP, and RESULT_SAVE sets it.
	 * In both cases the command code stored by the field method is written.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		switch (requestCode) {
		case MainActivity.REQUEST_FOR_VALUE:
			switch (resultCode) {
			case Activity.RESULT_CANCELED:
				break;
			case EnterValueActivity.RESULT_WRITE:
				String commandValue = data.getStringExtra("command_edit_value");
				mWriteAndSaveCommandValue_WP = false;
				mComDeviceService.WriteCommand(mCurrentCommandForEdit,
						commandValue);
				break;
			case EnterValueActivity.RESULT_SAVE:
				commandValue = data.getStringExtra("command_edit_value");
				// With the flag set, the read-back response for the written command triggers
				// checkForDoSendSaveCommand, which sends command WP once and clears the flag.
				mWriteAndSaveCommandValue_WP = true;
				mComDeviceService.WriteCommand(mCurrentCommandForEdit,
						commandValue);
				break;
			}
			break;
		// Any result from the lost-connection confirmation closes this activity.
		case MainActivity.REQUEST_LEAVE_ACTIVITY_VIEW:
			Intent intent = new Intent();
			// Connection lost was confirmed, close this activity
			setResult(Activity.RESULT_CANCELED, intent);
			this.finish();
			break;
		}
	}

	/**
	 * The confirmation shows only an OK button. Its result returns through onActivityResult with
	 * REQUEST_LEAVE_ACTIVITY_VIEW.
	 */
	private void lostConnection() {
		Intent intent = new Intent(this, ConfirmActivity.class);
		intent.putExtra("disable_no", true);
		intent.putExtra("yes_as_ok", true);
		intent.putExtra("confirm_message",
				getString(R.string.connection_lost_alert));
		startActivityForResult(intent, MainActivity.REQUEST_LEAVE_ACTIVITY_VIEW);
	}

	/**
	 * Acts only when the status differs from the previous one, so each change records the sample
	 * index once. Tracing statuses 0,0,2,2,4,4,0 at indices 0 to 6: '2' at index 2 sets trigger 2
	 * and opens the measure flag, '4' at index 4 sets start 4, and '0' at index 6 sets end 6.
	 */
	private void checkStatusField(char status, int place) {
		if (mCurrentStatus != status) {
			switch (status) {
			case '2':
				m_ReTrigged = false;
				m_CalculatingAverage = true;
				mTriggerPos = place;
				break;
			case '3':
				m_CalculatingAverage = false;
				m_ReTrigged = true;
				mEndRetriggerPos = -1;
				mStartRetriggerPos = place;
				break;
			case '4':
				m_CalculatingAverage = true;
				mEndMeasurePos = -1;
				mStartMeasurePos = place;
				break;
			case '0':
			case '8':
				// A '0' or '8' closes whichever interval is open. A '2' followed directly by '0'
				// sets an end with no start.
				if (m_CalculatingAverage) {
					m_CalculatingAverage = false;
					mEndMeasurePos = place;
				}
				if (m_ReTrigged) {
					m_ReTrigged = false;
					mEndRetriggerPos = place;
				}
				break;
			}
			mCurrentStatus = status;
		}
	}

	/**
	 * A message of length 0 or 1 is ignored. Otherwise it is split on '\r', the index of each
	 * sample is passed as its position, text after the last '\r' is dropped, and the whole message
	 * is charted as one record by a single recordedDataReady call.
	 */
	public void putResponseMessageInView(final String rawMessage) {
		String msg = "";
		int count = 0;
		int i;
		int messageLength = rawMessage.length();
		if (messageLength > 1) {
			for (i = 0; i < messageLength; i++) {
				if (rawMessage.charAt(i) == '\r') {
					if (mCurrentScopeActivity == SCOPE_ACTIVITY_AVERAGE
							&& mDeviceSupportsGP) {
						checkStatusField(rawMessage.charAt(i - 1), count);
						// The character before each '\r' is passed to checkStatusField as the
						// status and left out of the stored value, which gets a '.' before its last
						// mDP digits. For example, msg "+123452" with mDP 2 becomes "+123.45".
						mRecordedDataBuffer.add(msg.substring(0, msg.length()
								- mDP - 1)
								+ '.'
								+ msg.substring(msg.length() - mDP - 1, msg.length() - 1));
					} else {
						// Outside GP average mode the whole text is stored unchanged.
						// recordedDataReady later drops its first character.
						mRecordedDataBuffer.add(msg);
					}
					msg = "";
					count++;
				} else {
					msg = msg + rawMessage.charAt(i);
				}
			}
			recordedDataReady();
		}
	}

	/**
	 * Each of the four setup methods replaces mRenderer and returns the series titles. Their color
	 * count must equal the number of series recordedDataReady adds, in the same order. This one
	 * has one series, the samples.
	 */
	public String[] setupScopeSingleChannel() {
		int[] colors = new int[] { Color.YELLOW };
		PointStyle[] styles = new PointStyle[] { PointStyle.POINT };
		mRenderer = mCurrentChartHandle.buildRenderer(colors, styles);
		mRenderer.setClickEnabled(true);
		((XYSeriesRenderer) mRenderer.getSeriesRendererAt(0))
				.setLineWidth(mCurrentScopeLineWidth);
		return new String[] { "Sample Data" };
	}

	/**
	 * Three series: samples, the SD marker and the SD+MT marker, used in average mode without GP.
	 */
	public String[] setupScopeMultiChannel() {
		int[] colors = new int[] { Color.YELLOW, Color.RED, Color.GREEN };
		PointStyle[] styles = new PointStyle[] { PointStyle.POINT,
				PointStyle.POINT, PointStyle.POINT };
		mRenderer = mCurrentChartHandle.buildRenderer(colors, styles);
		mRenderer.setClickEnabled(true);
		for (int i = 0; i < 3; i++) {
			((XYSeriesRenderer) mRenderer.getSeriesRendererAt(i))
					.setLineWidth(mCurrentScopeLineWidth);
		}
		return new String[] { "Sample Data", "SD", "SD+MT" };
	}

	/**
	 * Four series: samples, then the trigger, start and end markers, used in GP average mode
	 * without RW.
	 */
	public String[] setupScopeMultiChannelGP() {
		int[] colors = new int[] { Color.YELLOW, Color.WHITE, Color.RED,
				Color.GREEN };
		PointStyle[] styles = new PointStyle[] { PointStyle.POINT,
				PointStyle.POINT, PointStyle.POINT, PointStyle.POINT };
		mRenderer = mCurrentChartHandle.buildRenderer(colors, styles);
		mRenderer.setClickEnabled(true);
		for (int i = 0; i < 4; i++) {
			((XYSeriesRenderer) mRenderer.getSeriesRendererAt(i))
					.setLineWidth(mCurrentScopeLineWidth);
		}
		return new String[] { "Sample Data", "Trig", "Start", "End" };
	}

	/**
	 * Six series: the four GP series plus the re-trigger start and end markers.
	 */
	public String[] setupScopeMultiChannelGPandRW() {
		int[] colors = new int[] { Color.YELLOW, Color.WHITE, Color.RED,
				Color.GREEN, 0xFFFF7F00, 0xFF00FFFF };
		PointStyle[] styles = new PointStyle[] { PointStyle.POINT,
				PointStyle.POINT, PointStyle.POINT, PointStyle.POINT,
				PointStyle.POINT, PointStyle.POINT };
		mRenderer = mCurrentChartHandle.buildRenderer(colors, styles);
		mRenderer.setClickEnabled(true);
		for (int i = 0; i < 6; i++) {
			((XYSeriesRenderer) mRenderer.getSeriesRendererAt(i))
					.setLineWidth(mCurrentScopeLineWidth);
		}
		return new String[] { "Sample Data", "Trig", "Start", "End", "Re Start", "Re End" };
	}

	/**
	 * Builds the chart from the buffer and always ends the record, even on an exception. An empty
	 * buffer throws at get(0) and shows "Recording Error".
	 */
	public void recordedDataReady() {
		try {
			int datasamples = mRecordedDataBuffer.size();
			double yMin = Double.valueOf(mRecordedDataBuffer.get(0)
					.substring(1));
			double yMax = yMin;
			// Milliseconds per sample. For example, 100 samples per second gives 10, so index 25
			// plots at x=250.
			double timefactor = 1000 / mSamplesPrSecond;
			String[] titleList = { "" };
			List<double[]> xDataScopeList = new ArrayList<double[]>();
			List<double[]> yDataScopeList = new ArrayList<double[]>();
			// Caps the plotted samples to the record time. For example, 1000 ms at 100 samples per
			// second gives 100.
			int maxSamples = (int) ((mCurrentRecordTime / 1000.0) * mSamplesPrSecond);
			if (datasamples > maxSamples)
				datasamples = maxSamples;
			double[] xGraphValues = new double[datasamples];
			double[] yGraphValues = new double[datasamples];
			double[] xTrValues = new double[2];
			double[] yTrValues = new double[2];
			double[] xSdValues = new double[2];
			double[] ySdValues = new double[2];
			double[] xMtValues = new double[2];
			double[] yMtValues = new double[2];
			double[] xRwValues = new double[2];
			double[] yRwValues = new double[2];
			double[] xTtValues = new double[2];
			double[] yTtValues = new double[2];
			for (int i = 0; i < datasamples; i++) {
				if (mDeviceSupportsGP) {
					xGraphValues[i] = i * timefactor;
				} else {
					xGraphValues[i] = i * timefactor + mCurrentStartOffset;
				}
				// Each value drops its first character before parsing, for example "+123.45"
				// becomes 123.45.
				yGraphValues[i] = Double.valueOf(mRecordedDataBuffer.get(i)
						.substring(1));
				if (yMin > yGraphValues[i])
					yMin = yGraphValues[i];
				if (yMax < yGraphValues[i])
					yMax = yGraphValues[i];
			}
			// Common line to all recorded data
			xDataScopeList.add(xGraphValues);
			yDataScopeList.add(yGraphValues);

			// Net and gross plot only the sample line. Average mode adds marker series whose count
			// must match the renderer chosen below.
			switch (mCurrentScopeActivity) {
			case SCOPE_ACTIVITY_NET:
				titleList = setupScopeSingleChannel();
				break;
			case SCOPE_ACTIVITY_GROSS:
				titleList = setupScopeSingleChannel();
				break;
			case SCOPE_ACTIVITY_AVERAGE:
				if (mDeviceSupportsGP) {
					// The trigger marker is drawn only past index 10. Otherwise it, like any unset
					// marker below, collapses to the single point (0, yMin), which keeps the
					// series count fixed so the renderer colors stay aligned.
					if (mTriggerPos > 10) {
						xTrValues[0] = mTriggerPos * timefactor;
						yTrValues[0] = yMin;
						xTrValues[1] = mTriggerPos * timefactor + SCOPE_MEASURE_ADJUST_FACTOR;
						yTrValues[1] = yMax;
					} else {
						xTrValues[0] = 0;
						yTrValues[0] = yMin;
						xTrValues[1] = 0;
						yTrValues[1] = yMin;
					}
					xDataScopeList.add(xTrValues);
					yDataScopeList.add(yTrValues);
					if (mStartMeasurePos != -1) {
						xSdValues[0] = mStartMeasurePos * timefactor;
						ySdValues[0] = yMin;
						xSdValues[1] = mStartMeasurePos * timefactor + SCOPE_MEASURE_ADJUST_FACTOR;
						ySdValues[1] = yMax;
					} else {
						xSdValues[0] = 0;
						ySdValues[0] = yMin;
						xSdValues[1] = 0;
						ySdValues[1] = yMin;
					}
					xDataScopeList.add(xSdValues);
					yDataScopeList.add(ySdValues);
					if (mEndMeasurePos != -1) {
						xMtValues[0] = mEndMeasurePos * timefactor;
						yMtValues[0] = yMin;
						xMtValues[1] = mEndMeasurePos * timefactor + SCOPE_MEASURE_ADJUST_FACTOR;
						yMtValues[1] = yMax;
					} else {
						xMtValues[0] = 0;
						yMtValues[0] = yMin;
						xMtValues[1] = 0;
						yMtValues[1] = yMin;
					}
					xDataScopeList.add(xMtValues);
					yDataScopeList.add(yMtValues);
					if (mDeviceSupportsRW) {
						if (mStartRetriggerPos != -1) {
							xRwValues[0] = mStartRetriggerPos * timefactor;
							yRwValues[0] = yMin;
							xRwValues[1] = mStartRetriggerPos * timefactor + SCOPE_MEASURE_ADJUST_FACTOR;
							yRwValues[1] = yMax;
						} else {
							xRwValues[0] = 0;
							yRwValues[0] = yMin;
							xRwValues[1] = 0;
							yRwValues[1] = yMin;
						}
						xDataScopeList.add(xRwValues);
						yDataScopeList.add(yRwValues);
						if (mEndRetriggerPos != -1) {
							xTtValues[0] = mEndRetriggerPos * timefactor;
							yTtValues[0] = yMin;
							xTtValues[1] = mEndRetriggerPos * timefactor + SCOPE_MEASURE_ADJUST_FACTOR;
							yTtValues[1] = yMax;
						} else {
							xTtValues[0] = 0;
							yTtValues[0] = yMin;
							xTtValues[1] = 0;
							yTtValues[1] = yMin;
						}
						xDataScopeList.add(xTtValues);
						yDataScopeList.add(yTtValues);
						titleList = setupScopeMultiChannelGPandRW();
					} else {
						titleList = setupScopeMultiChannelGP();
					}
				} else {
					// Without GP, markers come from the command values in ms rather than from
					// stream positions. For example, SD 200 and MT 500 give lines at x=200 and
					// x=700, while the samples are shifted by mCurrentStartOffset.
					xSdValues[0] = mSD;
					ySdValues[0] = yMin;
					xSdValues[1] = mSD + SCOPE_MEASURE_ADJUST_FACTOR;
					ySdValues[1] = yMax;
					xDataScopeList.add(xSdValues);
					yDataScopeList.add(ySdValues);
					xMtValues[0] = mSD + mMT;
					yMtValues[0] = yMin;
					xMtValues[1] = mSD + mMT + SCOPE_MEASURE_ADJUST_FACTOR;
					yMtValues[1] = yMax;
					xDataScopeList.add(xMtValues);
					yDataScopeList.add(yMtValues);
					titleList = setupScopeMultiChannel();
				}
				break;
			}
			mDataset = mCurrentChartHandle.buildDataset(titleList, xDataScopeList,
					yDataScopeList);
			buildScopeChart();
			mDeviceInfoTextView.setText("Recording Done");
		} catch (Exception e) {
			mDeviceInfoTextView.setText("Recording Error");
		}
		setRecordIsStarted(false);
	}

	/**
	 * Replaces the layout contents with a new chart view and sets mFirstRecordDone, so later
	 * starts use StartRecord and saved state includes the chart. Touches are forwarded to the
	 * gesture detector, whose long press re-records.
	 */
	public void buildScopeChart() {
		mCurrentChartHandle.setChartSettingsStatic(mRenderer,
				mRecordActivityTitle, mXTimeTitle, mYWeightTitle);
		mCurrentChartHandle.AdjustFontsToDensity(mRenderer, this.getResources());
		mScopeLayout.removeAllViews();
		mChartView = ChartFactory.getLineChartView(ScopeActivity.this, mDataset,
				mRenderer);
		mScopeLayout.addView(mChartView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The response to this request arrives with arg2 COMMAND_STATE_GA in InnerHandler and is
		// appended to the chart title.
		if (mCurrentScopeActivity == SCOPE_ACTIVITY_AVERAGE) {
			mComDeviceService.RequestDeviceCommand(ComDeviceService.COMMAND_STATE_GA);
		}
		mFirstRecordDone = true;

		mChartView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent e) {
				return gestureScanner.onTouchEvent(e);
			}
		});

		// Consumes long clicks on the chart view without action. Restarting is done by the gesture
		// detector's onLongPress.
		mChartView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(final View v) {
						return true;
					}
				});

		mChartView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
			}
		});
	}

	/**
	 * Holds the activity through a WeakReference, so queued messages do not keep it reachable.
	 * Messages arriving after it is collected are dropped.
	 */
	static class InnerHandler extends Handler {
		WeakReference<ScopeActivity> mScopeActivity;

		public InnerHandler(ScopeActivity scopeActivity) {
			mScopeActivity = new WeakReference<ScopeActivity>(scopeActivity);
		}

		@Override
		public void handleMessage(final Message msg) {
			ScopeActivity scopeActivity = mScopeActivity.get();
			if (scopeActivity != null)
				switch (msg.what) {
				case MainActivity.MESSAGE_TOAST:
					Bundle data = msg.getData();
					Toast.makeText(scopeActivity.getApplicationContext(),
							data.getString("toast"), Toast.LENGTH_SHORT)
							.show();
					break;
				case MainActivity.MESSAGE_STATUS:
					scopeActivity.mDeviceInfoTextView.setText(msg.getData()
							.getString("device_message"));
					break;
				case MainActivity.MESSAGE_BLUETOOTH_STATE_CHANGE:
				case MainActivity.MESSAGE_WIFI_STATE_CHANGE:
					// Only a lost connection is handled; other connection state changes are
					// ignored.
					switch (msg.arg1) {
					case WifiService.STATE_CONNECTION_LOST:
						// Connection to the device was lost
						scopeActivity.lostConnection();
						break;
					}
					break;
				// Handle messages from the device
				case MainActivity.MESSAGE_DEVICE_STATE_CHANGE:
					switch (msg.arg1) {
					case ComDeviceService.STATE_RECEIVED_SCOPE_DATA_RESPONSE:
						// Recorded data received from the device
						scopeActivity.putResponseMessageInView(msg.getData().getString(
								"device_message"));
						break;
					case ComDeviceService.STATE_MESSAGE_RECEIVED_OK:
						// Handle command responses
						switch (msg.arg2) {
							// The GA reply is appended to the chart title only when a chart exists
							// to show it.
							case ComDeviceService.COMMAND_STATE_GA:
								if (scopeActivity.mChartView != null) {
									scopeActivity.mRenderer
										.setChartTitle(scopeActivity.mScopeActivityTitle
											+ " = "
											+ msg.getData().getString("device_message"));
									scopeActivity.mChartView.repaint();
								}
								break;
							// Handle trigger level command response
							case ComDeviceService.COMMAND_STATE_TL:
								// Each read-back stores the parsed value and then checks whether a
								// pending save should now send WP.
								scopeActivity.mTL = scopeActivity.mComDeviceService
										.GetCommandInt(msg.getData().getString(
												"device_message"));
								scopeActivity.checkForDoSendSaveCommand();
								break;
							// Handle start delay command response
							case ComDeviceService.COMMAND_STATE_SD:
								scopeActivity.mSD = scopeActivity.mComDeviceService
										.GetCommandInt(msg.getData().getString(
												"device_message"));
								scopeActivity.checkForDoSendSaveCommand();
								break;
							// Handle measure time command response
							case ComDeviceService.COMMAND_STATE_MT:
								scopeActivity.mMT = scopeActivity.mComDeviceService
										.GetCommandInt(msg.getData().getString(
												"device_message"));
								scopeActivity.checkForDoSendSaveCommand();
								break;
							// Handle re trigger window command response
							case ComDeviceService.COMMAND_STATE_RW:
								scopeActivity.mRW = scopeActivity.mComDeviceService
										.GetCommandInt(msg.getData().getString(
												"device_message"));
								scopeActivity.checkForDoSendSaveCommand();
								break;
							// Handle re trigger time command response
							case ComDeviceService.COMMAND_STATE_TT:
								scopeActivity.mTT = scopeActivity.mComDeviceService
										.GetCommandInt(msg.getData().getString(
												"device_message"));
								scopeActivity.checkForDoSendSaveCommand();
								break;
						}
						break;
					// The written command is read back, and its response (STATE_MESSAGE_RECEIVED_OK)
					// updates the matching field shown in the edit dialog.
					case ComDeviceService.STATE_MESSAGE_WRITTEN_OK:
						// A command value was written, read it back from the device
						switch (msg.arg2) {
						// Only these five commands are read back after a write.
						case ComDeviceService.COMMAND_STATE_MT:
						case ComDeviceService.COMMAND_STATE_RW:
						case ComDeviceService.COMMAND_STATE_SD:
						case ComDeviceService.COMMAND_STATE_TL:
						case ComDeviceService.COMMAND_STATE_TT:
							scopeActivity.mComDeviceService
									.RequestDeviceCommand(msg.arg2);
							break;
						}
						break;
					case ComDeviceService.STATE_MESSAGE_WRITTEN_ERR:
						// We had an error with the write
						Toast.makeText(
								scopeActivity.getApplicationContext(),
								scopeActivity
										.getString(R.string.general_write_err), Toast.LENGTH_LONG)
								.show();
						break;
					}
					break;
				}
		}
	}
}
