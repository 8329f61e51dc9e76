/*
 * Collects one value for a device command and hands it back to the calling activity. Intent extras
 * set the title and the command label, relabel Write as OK and hide Save. The typed text returns
 * under COMMAND_EDIT_VALUE with RESULT_WRITE or RESULT_SAVE, and an empty entry is returned as
 * "0". Cancel and back return no value.
 */
package com.quasaren.andop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class EnterValueActivity extends Activity {
	
	/**
	 * Extra keys shared with callers such as CalibrationActivity, which reads COMMAND_EDIT_VALUE
	 * from the result.
	 */
	public final static String COMMAND_LABEL = "command_label";
	public final static String COMMAND_EDIT_VALUE = "command_edit_value";
	public final static String TITLE_TEXT ="title_text";
	public final static String WRITE_AS_OK = "write_as_ok";
	public final static String DISABLE_SAVE = "disable_save";
	
	/**
	 * Custom result codes. RESULT_CANCEL (3) is distinct from Activity.RESULT_CANCELED, which
	 * OnCancelButton returns.
	 */
	public final static int RESULT_WRITE = 0x01;
	public final static int RESULT_SAVE = 0x02;
	public final static int RESULT_CANCEL = 0x03;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Default result, so leaving with back returns RESULT_CANCEL with no data.
		setResult(RESULT_CANCEL);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_enter_value);
		
		Intent intent = getIntent();
		// Without TITLE_TEXT the layout's own title text stays.
		if(intent.getStringExtra(TITLE_TEXT) != null){
			TextView titleLabel = (TextView) findViewById(R.id.valueText);
			titleLabel.setText(intent.getStringExtra(TITLE_TEXT));
		}
		if(intent.getBooleanExtra(WRITE_AS_OK, false)){
			Button btnWrite = (Button) findViewById(R.id.button_write);
			btnWrite.setText(R.string.ok_text);
		} 
		if(intent.getBooleanExtra(DISABLE_SAVE, false)){
		    Button btnsave = (Button) findViewById(R.id.button_save);
			btnsave.setVisibility(View.GONE);
		} 

		TextView commandLabel = (TextView) findViewById(R.id.label_command);
		commandLabel.setText(intent.getStringExtra(COMMAND_LABEL));

		mCommandEditValue = (EditText) findViewById(R.id.edit_command);
		mCommandEditValue.setRawInputType(Configuration.KEYBOARD_12KEY);
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	public void OnWriteButton(View view)
	{
		String commandEdit = mCommandEditValue.getText().toString();
		InputMethodManager imm = 
		(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard before the dialog closes.
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		
		Intent intent = new Intent();
		// An empty field becomes "0", so the caller never receives an empty value. Clearing the
		// field and pressing Write writes 0.
		if(commandEdit.equals("")) commandEdit = "0";
		intent.putExtra(COMMAND_EDIT_VALUE, commandEdit);
		setResult(RESULT_WRITE, intent);
		finish();
	}

	/**
	 * Same as OnWriteButton but returns RESULT_SAVE, which CalibrationActivity answers by writing
	 * the value and then sending WP.
	 */
	public void OnSaveButton(View view)
	{
		String commandEdit = mCommandEditValue.getText().toString();
		InputMethodManager imm = 
		(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		
		Intent intent = new Intent();
		if(commandEdit.equals("")) commandEdit = "0";
		intent.putExtra(COMMAND_EDIT_VALUE, commandEdit);
		setResult(RESULT_SAVE, intent);
		finish();
	}

	/**
	 * Returns Activity.RESULT_CANCELED rather than RESULT_CANCEL. Neither carries
	 * COMMAND_EDIT_VALUE.
	 */
	public void OnCancelButton(View view)
	{
		InputMethodManager imm = 
		(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	private EditText mCommandEditValue;
}
