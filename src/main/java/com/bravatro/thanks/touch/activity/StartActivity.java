/*
 * Shows the start layout for one second, then replaces itself with the message screen when the
 * config flag show_guide is true and with the slide guide otherwise. Flurry and Google Analytics
 * sessions open in onStart and close in onStop, one pair for each period the screen is visible.
 */
package com.bravatro.thanks.touch.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.bravatro.thanks.touch.R;
import com.bravatro.thanks.touch.db.ConfigAdapter;

/**
 * The launcher screen. After a moment it opens the guide until the guide was finished, else the
 * message screen.
 */
public class StartActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);

		// Same one-second wait and routing as LandingActivity, without a message id.
		new CountDownTimer(1000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				// The timer has run out; cancel is called before leaving the screen, so no further
				// callbacks can arrive.
				cancel();

				Intent intent;
				if (ConfigAdapter.getBoolean(getApplicationContext(), "show_guide")) {
					intent = new Intent(getApplicationContext(), ThanksMsgActivity.class);
				} else {
					intent = new Intent(getApplicationContext(), SlideGuideActivity.class);
				}
				startActivity(intent);

				// finish removes the start screen, so Back from the next screen does not return to
				// it.
				finish();
			}

		}.start();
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

}
