/*
 * Shows the settings screen: the current user's name, the app version, a push-alert switch, and
 * buttons that open the help, notice, event and inquiry pages in WebViewActivity or start the
 * version and leave screens. Toggling the switch sends the choice to the server through
 * AuthParser.update_push_info. Only when onDidFinish reports success for that path is the choice
 * saved locally under "use_push", so the stored value follows what the server accepted. The Touch
 * instance is saved and restored when the activity is recreated.
 */
package com.bravatro.thanks.touch.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.bravatro.thanks.touch.R;
import com.bravatro.thanks.touch.db.ConfigAdapter;
import com.bravatro.thanks.touch.json.AuthParser;
import com.bravatro.thanks.touch.json.BaseParser;
import com.bravatro.thanks.touch.json.Parsable;
import com.bravatro.thanks.touch.log.Debug;
import com.bravatro.thanks.touch.model.Touch;
import com.bravatro.thanks.touch.task.ParseTask;
import com.bravatro.thanks.touch.ui.AlertDialogs;

public class SettingActivity extends Activity implements ParseTask.ParseListener {
	private TextView mTextViewCurrentUser;
	private TextView mTextViewVersion;
	private Switch mSwitchAlert;
	/**
	 * Holds this activity for use inside the anonymous switch listener, where this refers to the
	 * listener.
	 */
	private SettingActivity mInstance;

	/**
	 * Last value sent to the server, 1 or 0; onDidFinish reads it to persist the accepted choice.
	 */
	private int mUsePush;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		if(savedInstanceState != null) {
			Touch touch = (Touch)savedInstanceState.getParcelable("touch");
			Touch.setTouch(touch);
		}

		mInstance = this;
		mTextViewCurrentUser = (TextView)findViewById(R.id.text_view_current_user);
		mTextViewVersion = (TextView)findViewById(R.id.text_view_version);
		mSwitchAlert = (Switch)findViewById(R.id.switch_alert);

		// The push token is read once here, and an empty string is sent when none is stored.
		final String token = ConfigAdapter.getString(getApplicationContext(), "reg_id");
		String usePush = ConfigAdapter.getString(getApplicationContext(), "use_push");
		// A missing stored value counts as enabled. The switch is set before its listener is
		// attached, so this initial state sends no request.
		if(usePush == null || usePush.equals("1")) {
			mSwitchAlert.setChecked(true);
		} else {
			mSwitchAlert.setChecked(false);
		}
		mSwitchAlert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean checked) {
				// Every toggle sends its own request, and only a success changes the stored
				// setting.
				mUsePush = checked ? 1 : 0;
				AuthParser.update_push_info(mInstance, mInstance, null,
						Touch.getInstance().getDeviceId(getApplicationContext()),
						Touch.getInstance().getDeviceAuthkey(getApplicationContext()),
						mUsePush, token == null ? "" : token);
			}});

		mTextViewCurrentUser.setText(Touch.getInstance().getUserInfo().getName());

		// The version label is filled from the package manager; if the lookup fails, the error is
		// only logged and the label is left as it is.
		try {
			PackageManager manager = getPackageManager();
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			mTextViewVersion.setText(info.versionName);
		} catch(PackageManager.NameNotFoundException e) {
			Debug.log("Exception in SettingActivity onCreate, e:" + e.getMessage());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if(outState != null) {
			outState.putParcelable("touch", Touch.getInstance());
		}
		super.onSaveInstanceState(outState);
	}

	public void onClickVersion(View view) {
		Intent i = new Intent(this, VersionActivity.class);
		startActivity(i);
	}

	public void onClickHelp(View view) {
		startWebViewActivity(getString(R.string.txt_help), "http://tips.app.example/?platform=2&appid=1");
	}

	public void onClickNotice(View view) {
		startWebViewActivity(getString(R.string.txt_notice_02), "http://notice.app.example/?platform=2&appid=1");
	}

	public void onClickEvent(View view) {
		startWebViewActivity(getString(R.string.txt_event), "http://event.app.example/?platform=2&appid=1");
	}

	public void onClickInquiry(View view) {
		// The device id and auth key go into the query string, so the inquiry page receives them
		// with the request.
		String url = "https://help.app.example/?device_id=" + Touch.getInstance().getDeviceId(getApplicationContext()) 
				+ "&device_authkey=" + Touch.getInstance().getDeviceAuthkey(getApplicationContext())
				+ "&platform=2&appid=1";
		startWebViewActivity(getString(R.string.txt_inquiry), url);
	}

	public void onClickLeaveTouch(View view) {
		Intent i = new Intent(this, LeaveTouchActivity.class);
		startActivity(i);
	}

	public void onClickBack(View view) {
		finish();
	}

	/**
	 * The title and URL travel as the extras KEY_NAVIGATION_TITLE and KEY_URL.
	 */
	private void startWebViewActivity(String title, String url) {
		Intent i = new Intent(this, WebViewActivity.class);
		i.putExtra("KEY_NAVIGATION_TITLE", title);
		i.putExtra("KEY_URL", url);
		startActivity(i);
	}

	@Override
	public void onDidFinish(Parsable result) {
		if(result.getResultCode() == BaseParser.RESULT_CODE_SUCCESS) {
			if(result.getPath().equals("/device/update_push_info")) {
				// Stored as "1" or "0", the same form onCreate checks when setting the switch.
				ConfigAdapter.setString(getApplicationContext(), "use_push", String.valueOf(mUsePush));
			}
		} else {
			String errorMsg = result.getResultMsg();
            if(errorMsg == null || errorMsg.isEmpty()) {
                errorMsg = getString(R.string.txt_network_error);
            }
            // Confirming the dialog only dismisses it, and the stored setting keeps its previous
            // value.
            AlertDialogs.showSimpleAlert(this, getString(R.string.txt_notice), errorMsg, getString(R.string.txt_confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
		}
	}

	/**
	 * These callbacks need no handling on this screen.
	 */
	@Override
	public void onUpdated(Object object) {}

	@Override
	public void onDidCanceled() {}
}
