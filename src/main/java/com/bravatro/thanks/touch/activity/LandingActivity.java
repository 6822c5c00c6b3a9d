package com.bravatro.thanks.touch.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.bravatro.thanks.touch.R;
import com.bravatro.thanks.touch.db.ConfigAdapter;

/**
 * URL을 통해 실행된 경우 메세지 ID를 받아, 잠시 후 가이드 진행 여부에 따라<br>
 * 메세지 화면 또는 가이드 화면으로 이동한다.<br>
 */
public class LandingActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);

		/** 실행 URL의 경로에서 메세지 ID를 받아서 그 값을 보관한다. */
		Uri data = getIntent().getData();
		// The launch intent must carry a URI. Every slash in its path is removed, e.g. "/123"
		// gives "123" and "/a/b" gives "ab".
		final String messageId = data.getPath().replace("/", "");

		// A single one-second wait; onTick does nothing and onFinish does the routing.
		new CountDownTimer(1000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				cancel();

				/** 가이드 페이지를 진행한 경우 */
				boolean isShow = ConfigAdapter.getBoolean(
						getApplicationContext(), "show_guide");
				// Only users who have completed the guide get the message id. Otherwise the id is
				// not passed on and the guide starts.
				if (isShow) {
					Intent intent = new Intent(getApplicationContext(),
							ThanksMsgActivity.class);
					intent.putExtra("landing_message_id", messageId);
					startActivity(intent);
				}
				/** 가이드 페이지를 아직 진행하지 않은 경우 */
				else {
					Intent intent = new Intent(getApplicationContext(),
							SlideGuideActivity.class);
					startActivity(intent);
				}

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
