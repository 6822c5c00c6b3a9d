/*
 * Shows a push message in a dialog-style activity that can appear over the lock screen and turn
 * the screen on. The See action checks the stored device credentials with the server. A valid key
 * with user info opens the camera with the mailbox on top, and a missing or rejected key returns
 * to StartActivity. A wrong device auth key makes it register the device again, and a successful
 * registration leads to phone-number entry. A static field holds the live instance from onCreate
 * until onDestroy.
 */
package com.bravatro.thanks.touch.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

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
import com.bravatro.thanks.touch.utils.Utils;

public class PushDialogActivity extends Activity implements ParseTask.ParseListener {

	/**
	 * Set in onCreate and cleared in onDestroy; if a second instance is created, the first one's
	 * onDestroy sets it back to null.
	 */
	private static PushDialogActivity sInstance = null;
	private TextView mTextViewMessage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push_dialog);

		sInstance = this;
		
		mTextViewMessage = (TextView) findViewById(R.id.text_view_message);
		
		// The message comes from the "message" extra; getExtras() is assumed to be non-null.
		String message = getIntent().getExtras().getString("message");
		setContents(message);
		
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

	/**
	 * Public, so the text of an open dialog can be replaced through getInstance().
	 */
	public void setContents(String message){
		// 잠금 화면 위에 액티비티를 띄우고 화면을 켜는 부분
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		mTextViewMessage.setText(message);
	}

	public void onClickSee(View v){

		int deviceId = Touch.getInstance().getDeviceId(getApplicationContext());
		String deviceAuthkey = Touch.getInstance().getDeviceAuthkey(getApplicationContext());

		// A device id of 0 or a null auth key means nothing is stored, so it skips the server and
		// goes straight to StartActivity.
		if (deviceAuthkey == null || deviceId == 0) {
			finish();
			/** 메인으로 이동 */
			Intent intent = new Intent(sInstance, StartActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// finish() only requests closing, so the activity can still start StartActivity
			// afterwards.
			sInstance.startActivity(intent);
			return;
		}

		// A null loading message is passed here, as with create below.
		AuthParser.check_authkey(this, this, null, deviceId, deviceAuthkey,
				Utils.getVersionName(getApplicationContext()),
				Build.VERSION.RELEASE);
	}
	
	public void onClickClose(View v){
		finish();
	}
	
	public static PushDialogActivity getInstance(){
		return sInstance;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity, and super still runs the default key handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		sInstance = null;
		super.onDestroy();
	}

	@Override
	public void onDidFinish(Parsable result) {
		if (result.getResultCode() == BaseParser.RESULT_CODE_SUCCESS) {

			// 기기 등록 성공
			if (result.getPath().equals("/device/create")) {
				String deviceId = (String) result.getParsedResult("device_id");
				String deviceAuthkey = (String) result
						.getParsedResult("device_authkey");

				// The device id arrives as a string and is parsed to an int; a non-numeric value
				// would throw NumberFormatException.
				Touch.getInstance().setDeviceId(getApplicationContext(),
						Integer.parseInt(deviceId));
				Touch.getInstance().setDeviceAuthKey(getApplicationContext(),
						deviceAuthkey);

				Intent intent = new Intent(this,
						InputPhoneNumberActivity.class);
				startActivity(intent);

				finish(); // kill self
			} else if (result.getPath().equals("/device/check_authkey")) {
				UserInfo userInfo = (UserInfo) result
						.getParsedResult("user_info");

				if (userInfo != null) {
					Touch.getInstance().setUserInfo(userInfo);
					
					Intent intent = new Intent(getApplicationContext(), CameraActivity.class);
					// CLEAR_TOP removes activities above an existing CameraActivity, and the
					// mailbox is then opened on top of it.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					
					intent = new Intent(getApplicationContext(), MailBoxActivity.class);
					startActivity(intent);
					
					finish();

				} else {
					finish();
					/** 메인으로 이동 */
					Intent intent = new Intent(this, StartActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}

		} else if (result.getResultCode() == BaseParser.RESULT_CODE_CONNECTION_FAILED) {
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
		} else if (result.getResultCode() == BaseParser.RESULT_CODE_WRONG_DEVICE_AUTH_KEY) {
			// Registers the device again; its answer comes back to this method under the
			// /device/create path.
			AuthParser.create(this, this, null,
					Utils.getDeviceId(getApplicationContext()), Build.MODEL,
					2, 1,
					Utils.getVersionName(getApplicationContext()),
					"",
					Build.VERSION.RELEASE);
		} else {

			// A failed authkey check closes the dialog and goes to StartActivity with no alert;
			// other failures show the server message and close on confirm.
			if (result.getPath().equals("/device/check_authkey")) {
				finish();
				/** 메인으로 이동 */
				Intent intent = new Intent(this, StartActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else {
				
				String errorMsg = result.getResultMsg();
				if (errorMsg == null || errorMsg.isEmpty())
					errorMsg = getString(R.string.txt_network_error);

				AlertDialogs.showSimpleAlert(this,
						getString(R.string.txt_notice), errorMsg,
						getString(R.string.txt_confirm),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						});
			}
		}
	}

	@Override
	public void onDidCanceled() {
	}

	@Override
	public void onUpdated(Object result) {
	}

}
