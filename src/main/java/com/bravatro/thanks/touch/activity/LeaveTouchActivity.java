/*
 * A help screen with an inquiry link, a leave action and a back action. The inquiry link opens
 * WebViewActivity on a help address with the device id and device auth key from the Touch
 * singleton as query parameters. The leave action only shows a toast. Touch is saved with instance
 * state and restored in onCreate.
 */
package com.bravatro.thanks.touch.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.bravatro.thanks.touch.R;
import com.bravatro.thanks.touch.model.Touch;

public class LeaveTouchActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_leave_touch);

		if (savedInstanceState != null) {
			Touch touch = (Touch) savedInstanceState.getParcelable("touch");
			Touch.setTouch(touch);
		}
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

	public void onClickInquiry(View view) {
		// Both credentials are appended as query values without encoding.
		String url = "https://help.service.example/?device_id="
				+ Touch.getInstance().getDeviceId(getApplicationContext())
				+ "&device_authkey="
				+ Touch.getInstance().getDeviceAuthkey(getApplicationContext());

		startWebViewActivity(getString(R.string.txt_inquiry), url);
	}

	public void onClickLeaveTouch(View view) {
		Toast.makeText(this, "onClickLeaveTouch", Toast.LENGTH_SHORT).show();
	}

	public void onClickBack(View view) {
		finish();
	}

	/**
	 * WebViewActivity receives the title as KEY_NAVIGATION_TITLE and the address as KEY_URL.
	 */
	private void startWebViewActivity(String navigation_title, String url) {
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("KEY_NAVIGATION_TITLE", navigation_title);
		intent.putExtra("KEY_URL", url);
		startActivity(intent);
	}
}
