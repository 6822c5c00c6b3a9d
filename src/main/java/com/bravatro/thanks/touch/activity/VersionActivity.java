/*
 * Shows the app's version name next to the latest version reported by the server. It also opens
 * terms, privacy and open source license pages in WebViewActivity. onCreate displays the local
 * version and requests a version check whose key depends on Config.getBuildType(). onDidFinish
 * takes the first Version from the result into mUpdateVersion and calls showVersion, which sets
 * the update button's text, state and colors. The Touch instance is saved and restored under the
 * "touch" bundle key.
 */
package com.bravatro.thanks.touch.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.bravatro.thanks.touch.R;
import com.bravatro.thanks.touch.json.BaseParser;
import com.bravatro.thanks.touch.json.EtcParser;
import com.bravatro.thanks.touch.json.Parsable;
import com.bravatro.thanks.touch.model.Config;
import com.bravatro.thanks.touch.model.Touch;
import com.bravatro.thanks.touch.model.Version;
import com.bravatro.thanks.touch.task.ParseTask;
import com.bravatro.thanks.touch.ui.AlertDialogs;
import com.bravatro.thanks.touch.utils.Utils;

import java.util.ArrayList;

public class VersionActivity extends Activity implements ParseTask.ParseListener {

	private Button mButtonUpdate;
	private TextView mTextviewCurrentVersion;
	private TextView mTextviewUpdateVersion;

	/**
	 * mAppVersion is read once in onCreate. mUpdateVersion is set only by a successful
	 * /version/check that returned at least one entry.
	 */
	private String mAppVersion;
	private Version mUpdateVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_version);

		if (savedInstanceState != null) {
			Touch touch = savedInstanceState.getParcelable("touch");
			Touch.setTouch(touch);
		}

		mButtonUpdate = (Button) findViewById(R.id.button_update);

		mTextviewCurrentVersion = (TextView) findViewById(R.id.text_view_current_version);
		mTextviewUpdateVersion = (TextView) findViewById(R.id.text_view_update_version);

		mAppVersion = Utils.getVersionName(getApplicationContext());

		mTextviewCurrentVersion.setText(mAppVersion);

		// Build type 1 sends "play_touch" and every other build sends "tstore_touch"; the loading
		// text is passed along with the request.
		EtcParser.version_check(this, this, getString(R.string.txt_loading),
				Config.getBuildType() == 1 ? "play_touch" : "tstore_touch");
	}

    /*
	 * Google Analytics Tracker
     */
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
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
		if (outState != null) {
			outState.putParcelable("touch", Touch.getInstance());
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Only build type 1 opens Google Play with the version's URL; every build then finishes the
	 * screen.
	 */
	public void onClickUpdate(View view) {

		if (Config.getBuildType() == 1) {
			Utils.updateFromGooglePlay(this, mUpdateVersion.getUrl());
		}

		finish();
	}

	public void onClickTerms(View view) {
		// Each document screen receives its title and URL through the KEY_NAVIGATION_TITLE and
		// KEY_URL extras.
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("KEY_NAVIGATION_TITLE",
				getString(R.string.txt_title_temrs));
		intent.putExtra("KEY_URL", "http://terms.gratitude.example");
		startActivity(intent);
	}

	public void onClickPrivacy(View view) {
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("KEY_NAVIGATION_TITLE",
				getString(R.string.txt_title_privacy));
		intent.putExtra("KEY_URL", "http://privacy.gratitude.example");
		startActivity(intent);
	}

	public void onClickOpenSourceLicense(View view) {
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("KEY_NAVIGATION_TITLE",
				getString(R.string.txt_open_source_license));
		intent.putExtra("KEY_URL", "http://gratitude.example/license_android");
		startActivity(intent);
	}

	public void onClickBack(View view) {
		finish();
	}

	private void showVersion() {
		// The following block first sets the up-to-date look, and the branch below then settles
		// the final state.
		mTextviewUpdateVersion.setText(mUpdateVersion.getVersion());

		mButtonUpdate.setBackgroundResource(R.color.theme_white01);
		mButtonUpdate.setText(R.string.txt_current_version_is_newest);
		mButtonUpdate.setEnabled(false);
		mButtonUpdate.setTextColor(getResources().getColor(R.color.theme_black01));

		mTextviewCurrentVersion.setTextColor(getResources().getColor(R.color.theme_pink01));

		// Any non-zero result from Utils.compareVersion, whatever its sign, enables the blue
		// update button. For example, "1.2" against "1.3" enables it, while equal names leave it
		// disabled and show the current version in pink.
		if (Utils.compareVersion(mAppVersion, mUpdateVersion.getVersion()) != 0) {
			/*#d로 업데이트#*/
			mTextviewUpdateVersion.setText(mUpdateVersion.getVersion());

			mButtonUpdate.setBackgroundResource(R.drawable.xml_button_white);
			mButtonUpdate.setText(R.string.txt_do_update);
			mButtonUpdate.setEnabled(true);
			mButtonUpdate.setTextColor(getResources().getColor(R.color.theme_blue01));

			mTextviewCurrentVersion.setTextColor(getResources().getColor(R.color.theme_black01));
		} else {
			/*#현재 최신버전#*/
			mButtonUpdate.setBackgroundResource(R.color.theme_white01);
			mButtonUpdate.setText(R.string.txt_current_version_is_newest);
			mButtonUpdate.setEnabled(false);
			mButtonUpdate.setTextColor(getResources().getColor(R.color.theme_black01));

			mTextviewCurrentVersion.setTextColor(getResources().getColor(R.color.theme_pink01));

		}
	}

	@Override
	public void onDidFinish(Parsable parsable) {
		if (parsable.getResultCode() == BaseParser.RESULT_CODE_SUCCESS) {
			if (parsable.getPath().equals("/version/check")) {
				// A null or empty list leaves the screen showing only the local version.
				ArrayList<Version> versions = (ArrayList<Version>) parsable.getParsedResult("version");
				if (versions != null && versions.size() > 0) {
					mUpdateVersion = versions.get(0);

					showVersion();
				}
			}
		} else if (parsable.getResultCode() == BaseParser.RESULT_CODE_CONNECTION_FAILED) {
			AlertDialogs.showSimpleAlert(this, getString(R.string.txt_notice),
					getString(R.string.txt_network_error),
					getString(R.string.txt_confirm),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface,
											int i) {
							finish();
						}
					});
		} else if(parsable.getPath().equals("/device/check_authkey")) {
			// A failed result whose path is /device/check_authkey leads to phone number input
			// instead of an alert.
			Intent intent = new Intent(this, InputPhoneNumberActivity.class);
			startActivity(intent);
			finish();

		} else {
			// Other failures show the server's message, or the network error text when there is
			// none, and confirming the alert closes the screen.
			String errorMsg = parsable.getResultMsg();
			if(errorMsg == null || errorMsg.isEmpty()) { errorMsg = getString(R.string.txt_network_error); }

			AlertDialogs.showSimpleAlert(this, getString(R.string.txt_notice), errorMsg, getString(R.string.txt_confirm), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					finish();
				}
			});
		}
	}

	@Override
	public void onUpdated(Object o) {
			
	}

	@Override
	public void onDidCanceled() {
			
	}

}
