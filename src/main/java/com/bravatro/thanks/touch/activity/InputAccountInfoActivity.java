/*
 * Collects a name, birthday and gender plus a terms-agreement tick for a new account, then sends
 * them to the server with UserParser.update_info. validate() runs after every edit and fades the
 * Complete button in only when a name is typed, a gender is chosen and the agreement is ticked.
 * The birthday is not checked and defaults to the current date. The reply arrives in onDidFinish:
 * success stores the returned UserInfo in the Touch singleton and moves on to CameraActivity,
 * while any failure shows an alert that closes this screen.
 */
package com.bravatro.thanks.touch.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.bravatro.thanks.touch.R;
import com.bravatro.thanks.touch.animation.Animator;
import com.bravatro.thanks.touch.json.BaseParser;
import com.bravatro.thanks.touch.json.Parsable;
import com.bravatro.thanks.touch.json.UserParser;
import com.bravatro.thanks.touch.log.Debug;
import com.bravatro.thanks.touch.model.Touch;
import com.bravatro.thanks.touch.model.UserInfo;
import com.bravatro.thanks.touch.task.ParseTask;
import com.bravatro.thanks.touch.ui.AlertDialogs;

import java.util.Calendar;

public class InputAccountInfoActivity extends Activity implements ParseTask.ParseListener {
	public static final int FADE_ANIM_DURATION_MSEC = 300;
	private InputAccountInfoActivity mInstance;
	
	private EditText mEditTextName;
	private TextView mTextViewBirthDay;
	private TextView mTextViewGender;
	private TextView mTextViewAgreement;
	private Button mButtonComplete;
	
	private Calendar mBirthDay; 
	/**
	 * -1 means no gender chosen yet, which keeps validate() from showing the Complete button.
	 */
	private int mGender = -1;
	
	/**
	 * Toggled by onClickAgreement and required by validate().
	 */
	private boolean mIsAgrement;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_input_account_info);

		// The Touch singleton is restored before any click handler reads device credentials from
		// it.
		if (savedInstanceState != null) {
			Touch touch = savedInstanceState
					.getParcelable("touch");
			Touch.setTouch(touch);
		}
		
		// Kept so anonymous listeners can use the activity as an Intent context, since `this`
		// there is the listener.
		mInstance = this;
		
		mEditTextName = (EditText) findViewById(R.id.edit_text_name);
		mTextViewBirthDay = (TextView) findViewById(R.id.text_view_birthday);
		mTextViewGender = (TextView) findViewById(R.id.text_view_gender);
		mTextViewAgreement = (TextView) findViewById(R.id.text_view_agreement);
		mButtonComplete = (Button) findViewById(R.id.button_complete);
		
		mBirthDay = Calendar.getInstance();
		// The button starts hidden because the form begins incomplete.
		mButtonComplete.setVisibility(View.INVISIBLE);
		
		mEditTextName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				validate();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		EasyTracker.getInstance(this).activityStart(this);// Google Analytics
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		EasyTracker.getInstance(this).activityStop(this);// Google Analytics
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if(outState != null) {
			outState.putParcelable("touch", Touch.getInstance());
		}
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * The checks run in order, and the first unmet condition (empty name, no gender, no agreement)
	 * makes the form invalid.
	 */
	private void validate() {
		Animator ani = new Animator(0, null);
		
		boolean isValidate = true;
		if(mEditTextName.getText().length() == 0) {
			isValidate =  false;
		} else if(mGender == -1) {
			isValidate = false;
		} else if(!mIsAgrement) {
			isValidate =false;
		}
		
		if(isValidate) {
			// Animating only when visibility actually changes stops every keystroke from
			// restarting the fade.
			if (mButtonComplete.getVisibility() == View.INVISIBLE) {
				mButtonComplete.setVisibility(View.VISIBLE);
				ani.fade(mButtonComplete, FADE_ANIM_DURATION_MSEC,
						0, 1);
			}
		} else {
			if (mButtonComplete.getVisibility() == View.VISIBLE) {
				ani.fade(mButtonComplete, FADE_ANIM_DURATION_MSEC,
						1, 0);
				mButtonComplete.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * The picker opens on the currently stored birthday, which is today until the user picks one.
	 */
	public void onClickBitrhDay(View view) {
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {			
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				// The time is set to 00:00 so only the date part carries meaning.
				mBirthDay.set(year, monthOfYear, dayOfMonth, 0, 0);
				// Calendar months are zero-based, so the month is shown plus one; monthOfYear 0
				// appears as 1.
				mTextViewBirthDay.setText(mBirthDay.get(Calendar.YEAR) + "."
								+ (mBirthDay.get(Calendar.MONTH) + 1)
								+ "." + mBirthDay.get(Calendar.DAY_OF_MONTH));
				validate();
			}
		}, mBirthDay.get(Calendar.YEAR), mBirthDay.get(Calendar.MONTH), mBirthDay.get(Calendar.DATE)).show();
	}

	/**
	 * Item 0 of the dialog maps to male and any other item to female, and the label shown uses the
	 * same order.
	 */
	public void onClickGender(View view) {
		final String[] items = new String[] {getString(R.string.txt_male), getString(R.string.txt_female) };
		AlertDialogs.showComboDialog(this, items, getString(R.string.txt_gender), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 2 = male, 1 = female
				mGender = (which == 0) ? UserInfo.GENDER_MALE : UserInfo.GENDER_FEMALE;
				Drawable img = null;
				if(mGender == UserInfo.GENDER_MALE) {
					img = getResources().getDrawable( R.drawable.male );
				} else {
					img = getResources().getDrawable( R.drawable.female );
				}
				mTextViewGender.setCompoundDrawablesWithIntrinsicBounds( img, null, null, null);
				mTextViewGender.setText((mGender == UserInfo.GENDER_MALE) ? items[0] : items[1]);
				validate();
			}
		});
	}
	
	/**
	 * Each tap flips the flag and swaps the check icon to match.
	 */
	public void onClickAgreement(View view) {
		mIsAgrement = !mIsAgrement;
		int resourcesId = (mIsAgrement) ? R.drawable.check_alt : R.drawable.uncheck_alt;
		Drawable img = getResources().getDrawable( resourcesId);
		mTextViewAgreement.setCompoundDrawablesWithIntrinsicBounds( img, null, null, null);
		validate();
	}
	

	/**
	 * Sends the name, birthday and gender together with the device id and auth key; the result
	 * arrives in onDidFinish.
	 */
	public void onClickComplete(View view) {
		// Month and day are zero-padded, and the month is shifted from zero-based, so month index
		// 2 with day 7 gives "...-03-07".
		String birtyDay = String.format("%d-%02d-%02d", mBirthDay.get(Calendar.YEAR), mBirthDay.get(Calendar.MONTH) + 1, mBirthDay.get(Calendar.DATE));
		Debug.log("-- birthDay:"+birtyDay);
		UserParser.update_info(this, this, getString(R.string.txt_loading),
				Touch.getInstance()
				.getDeviceId(getApplicationContext()),
				Touch.getInstance().getDeviceAuthkey(
						getApplicationContext()), mEditTextName.getText()
						.toString(), birtyDay, mGender);
	}
	
	public void onClickViewAgreement(View view) {
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("KEY_NAVIGATION_TITLE", getString(R.string.txt_title_temrs));
		intent.putExtra("KEY_URL", "http://terms.example");
		startActivity(intent);
	}

	/**
	 * Success on "/user/update_info" stores the new UserInfo; every failure branch closes the
	 * screen after its alert.
	 */
	@Override
	public void onDidFinish(Parsable result) {
		if (result.getResultCode() == BaseParser.RESULT_CODE_SUCCESS) {
			if (result.getPath().equals("/user/update_info")) {
				UserInfo userInfo = (UserInfo) result
						.getParsedResult("user_info");
				Touch.getInstance().setUserInfo(userInfo);
				
				AlertDialogs.showSimpleAlert(this, getString(R.string.txt_notice),
						getString(R.string.txt_success_to_create_new_account),
						getString(R.string.txt_confirm),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// This screen finishes after starting the camera, so it is not
								// left behind it.
								Intent intent = new Intent(mInstance, CameraActivity.class);
								startActivity(intent);
								finish();
							}
						});
			}
		} else if (result.getResultCode() == BaseParser.RESULT_CODE_CONNECTION_FAILED) {
			// A connection failure always shows the generic network error text, whatever message
			// came back.
			AlertDialogs.showSimpleAlert(this,
					getString(R.string.txt_notice),
					getString(R.string.txt_network_error),
					getString(R.string.txt_confirm),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
		} else {
			// Any other failure shows the server's message, or the network error text when that
			// message is empty.
			String errorMsg = result.getResultMsg();
			if (errorMsg == null || errorMsg.isEmpty()) {
				errorMsg = getString(R.string.txt_network_error);
			}
			AlertDialogs.showSimpleAlert(this,
					getString(R.string.txt_notice),
					errorMsg,
					getString(R.string.txt_confirm),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
		}
	}

	@Override
	public void onUpdated(Object result) {
	}

	@Override
	public void onDidCanceled() {
	}
}
