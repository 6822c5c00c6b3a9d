/*
 * Collects the SMS verification code for a phone number and submits it through AuthParser, using
 * the phone number, verify key id and public key that arrive as Intent extras. A length check on
 * the field, or a code delivered by local broadcast, enables the Next control. Next sends
 * check_verify_code and Resend sends request_verify_code, and both answer through onDidFinish. A
 * successful check moves on to the camera or the account-info screen and returns RESULT_OK to the
 * caller. The Touch singleton is written to the saved state and put back in onCreate, so a
 * recreated activity keeps the same device and user data.
 */
package com.bravatro.thanks.touch.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.bravatro.thanks.touch.R;
import com.bravatro.thanks.touch.json.AuthParser;
import com.bravatro.thanks.touch.json.BaseParser;
import com.bravatro.thanks.touch.json.Parsable;
import com.bravatro.thanks.touch.model.Touch;
import com.bravatro.thanks.touch.model.UserInfo;
import com.bravatro.thanks.touch.task.ParseTask;
import com.bravatro.thanks.touch.ui.AlertDialogs;

public class InputCertificateNumberActivity extends Activity implements
		ParseTask.ParseListener {

	private EditText mEditTextCertNumber;
	private FrameLayout mLayoutNext;
	/**
	 * Starts as the Intent extra, but a successful resend replaces it (and mPublicKey), so the
	 * next check sends the newest pair.
	 */
	private String mPhoneVerifyKeyId;
	private String mPublicKey;
	private String mPhoneNumber;
	private BroadcastReceiver mBroadcastReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input_certificate_number);

		// Only a recreated activity has saved state; restoring here puts Touch back before any
		// later call reads device id or auth key from it.
		if (savedInstanceState != null) {
			Touch touch = (Touch) savedInstanceState
					.getParcelable("touch");
			Touch.setTouch(touch);
		}

		mPhoneNumber = getIntent().getStringExtra("phone_number");
		mPublicKey = getIntent().getStringExtra("public_key");
		mPhoneVerifyKeyId = getIntent().getStringExtra("phone_verify_key_id");

		/** UI 초기화 */
		mEditTextCertNumber = (EditText) findViewById(R.id.edit_text_certificate_number);
		mLayoutNext = (FrameLayout) findViewById(R.id.layout_next);

		// Next starts disabled; only the watcher below or the SMS receiver turns it on.
		mLayoutNext.setEnabled(false);

		mEditTextCertNumber.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// A code of 4 or more characters enables Next, for example "1234"; "123" or a
				// cleared field disables it again.
				if (s.length() >= 4)
					mLayoutNext.setEnabled(true);
				else
					mLayoutNext.setEnabled(false);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});

		/** SMS 인증번호 수신 수신자(BroadCast Receiver) 셋팅 */
		mBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Intents without this extra are ignored, so the field and button stay as they
				// are.
				String auth_num = intent.getStringExtra("sms_cert_num");
				if (auth_num != null) {

					mLayoutNext.setEnabled(true);
					// setText also fires the TextWatcher, which sets the button state again from
					// the code's length.
					mEditTextCertNumber.setText(auth_num);
				}
			}
		};
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		// Get a Tracker
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		// Get a Tracker
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (outState != null) {
			outState.putParcelable("touch", Touch.getInstance());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Unregistering here pairs with the registration in onResume, so codes are only taken
		// while the screen is in the foreground.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mBroadcastReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		LocalBroadcastManager.getInstance(this).registerReceiver(
				mBroadcastReceiver,
				new IntentFilter("BROADCAST_CERT_NUM"));
	}

	public void onClickNext(View view) {
		String certNumber = mEditTextCertNumber.getText().toString();

		AuthParser.check_verify_code(this, this,
				getString(R.string.txt_loading), Touch.getInstance()
						.getDeviceId(getApplicationContext()), Touch
						.getInstance().getDeviceAuthkey(getApplicationContext()),
				mPhoneNumber, mPhoneVerifyKeyId, mPublicKey, certNumber);

	}

	public void onClickResend(View view) {
		// Clearing the field makes the watcher disable Next until a new code is typed or received.
		mEditTextCertNumber.setText("");

		AuthParser.request_verify_code(this, this,
				getString(R.string.txt_loading),
				Touch.getInstance().getDeviceId(getApplicationContext()),
				Touch.getInstance().getDeviceAuthkey(getApplicationContext()),
				mPhoneNumber);
	}

	public void onClickBack(View view) {
		finish();
	}

	@Override
	public void onDidFinish(Parsable result) {
		if (result.getResultCode() == BaseParser.RESULT_CODE_SUCCESS) {

			if (result.getPath().equals("/phone/check_verify_code")) {
				UserInfo userInfo = (UserInfo) result.getParsedResult("user_info");

				if (userInfo != null) {
					Touch.getInstance().setUserInfo(userInfo);

					Intent intent = new Intent(this, CameraActivity.class);
					startActivity(intent);

					// InputPhoneNumberActivity started this screen with REQUEST_CODE_CERT_NUMBER
					// and finishes itself on RESULT_OK, so the phone-entry screen closes too.
					setResult(RESULT_OK);
					finish(); // go main, kill self
				} else {
					// No user info in the response leads to account entry instead of the camera.
					Intent intent = new Intent(this, InputAccountInfoActivity.class);
					startActivity(intent);

					setResult(RESULT_OK);
					finish();

				}
			}

			// 인증 요청 전송 성공
			else if (result.getPath().equals("/phone/request_verify_code")) {
				// Keeps the key pair from the resend response for the next onClickNext.
				mPhoneVerifyKeyId = (String) result
						.getParsedResult("phone_verify_key_id");
				mPublicKey = (String) result.getParsedResult("public_key");

				AlertDialogs.showSimpleAlert(this, R.string.txt_notice,
						R.string.txt_success_to_send_certificate_number,
						R.string.txt_confirm, null);
			}
		} else if (result.getResultCode() == BaseParser.RESULT_CODE_CONNECTION_FAILED) {
			// A connection failure closes this screen once the user confirms.
			AlertDialogs.showSimpleAlert(
					this,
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
			// Any other failure shows the server message, or the network-error text when it is
			// null or empty.
			String errorMsg = result.getResultMsg();
			if (errorMsg == null || errorMsg.isEmpty())
				errorMsg = getString(R.string.txt_network_error);

			AlertDialogs.showSimpleAlert(this,
					getString(R.string.txt_notice), errorMsg,
					getString(R.string.txt_confirm),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The field is cleared and Next disabled so the user must enter the
							// code again.
							mEditTextCertNumber.setText("");
							mLayoutNext.setEnabled(false);
						}
					});
		}
	}

	@Override
	public void onDidCanceled() {
	}

	@Override
	public void onUpdated(Object result) {
	}
}
