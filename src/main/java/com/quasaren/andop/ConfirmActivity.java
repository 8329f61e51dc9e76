/*
 * Shows a confirmation dialog with the CONFIRM_MESSAGE text and returns RESULT_OK for Yes or
 * RESULT_CANCELED for No. DISABLE_NO turns it into a one-button alert, and YES_AS_OK relabels Yes
 * as OK.
 */
package com.quasaren.andop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class ConfirmActivity extends Activity {

	public final static String CONFIRM_MESSAGE = "confirm_message";
	public final static String YES_AS_OK = "yes_as_ok";
	public final static String DISABLE_NO = "disable_no";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_confirm);
		
		Intent intent = getIntent();
		if(intent.getBooleanExtra(YES_AS_OK, false)){
			Button buttonYes = (Button) findViewById(R.id.button_yes);
			buttonYes.setText(R.string.ok_text);
		} 
		// With No hidden, leaving by back also reports RESULT_OK, so the alert counts as
		// acknowledged. Otherwise back counts as No.
		if(intent.getBooleanExtra(DISABLE_NO, false)) {
			Button buttonNo = (Button) findViewById(R.id.button_no);
			buttonNo.setVisibility(View.GONE);
			setResult(RESULT_OK);
		} else {
			setResult(RESULT_CANCELED);
		}
		String confirmMessage = intent.getStringExtra(CONFIRM_MESSAGE);
		TextView confirmText = (TextView) findViewById(R.id.confirmText);
		confirmText.setText(confirmMessage);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	public void OnYesButton(View view)
	{
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}

	public void OnNoButton(View view)
	{
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();
	}
}
