/*
 * Shows a single web page inside a WebView, taking the page URL and an optional header title from
 * the launching Intent. onCreate sets this activity as the listener for both USLWebViewClient and
 * USLWebChromeClient, so page-start, page-finish, link and JavaScript-alert events come back here.
 * A progress dialog opens when a page starts and closes when it finishes or when a script alert
 * must be shown. The Touch singleton is saved with the instance state and restored on recreation,
 * and Flurry and EasyTracker sessions follow onStart and onStop.
 */
package com.bravatro.thanks.touch.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.bravatro.thanks.touch.R;
import com.bravatro.thanks.touch.log.Debug;
import com.bravatro.thanks.touch.model.Touch;
import com.bravatro.thanks.touch.ui.AlertDialogs;
import com.bravatro.thanks.touch.web.USLWebChromeClient;
import com.bravatro.thanks.touch.web.USLWebViewClient;

public class WebViewActivity extends Activity implements
		USLWebViewClient.OnUSLWebViewClientListener,
		USLWebChromeClient.OnUSLWebCromeClientListener {

	/**
	 * Intent extra keys read in onCreate. If a launcher omits KEY_URL, nothing is loaded; if it
	 * omits the title, the layout's default text stays.
	 */
	public static final String KEY_URL = "KEY_URL";
	public static final String KEY_NAVIGATION_TITLE = "KEY_NAVIGATION_TITLE";
	
	private TextView mTextViewNavigationTitle;
	private WebView mWebView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		
		// When the activity is recreated, this puts back the Touch instance saved by
		// onSaveInstanceState before anything else reads it.
		if(savedInstanceState != null) {
			Touch touch = savedInstanceState.getParcelable("touch");
			Touch.setTouch(touch);
		}
		
		String navigationTitle = getIntent().getStringExtra(KEY_NAVIGATION_TITLE);
		String url = getIntent().getStringExtra(KEY_URL);
		
		mTextViewNavigationTitle = (TextView) this.findViewById(R.id.text_view_navigation_title);
		mWebView = (WebView) this.findViewById(R.id.web_view);
		
		if(navigationTitle != null) {
			mTextViewNavigationTitle.setText(navigationTitle);
		}
		
		USLWebChromeClient cc = new USLWebChromeClient(this);
		
		mWebView.setWebViewClient(new USLWebViewClient(this));
		// JavaScript must be on for the page's scripts to run, including the alert calls routed to
		// onJsAlert.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebChromeClient(cc);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // Every request carries this fixed iPhone Safari user agent string in place of the
        // device's own.
        mWebView.getSettings().setUserAgentString("Mozilla/5.0 (iPhone; U; CPU like Mac OS X; en) AppleWebKit/420+ (KHTML, like Gecko) Version/3.0 Mobile/1A543a Safari/419.3");
		
		if(url != null) {
			mWebView.loadUrl(url);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Sessions opened here are closed in onStop, so each visible period of the activity counts
		// as one session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.activityStop(this);
	}
	
	/**
	 * 이 메소드는 이벤트 핸들러 메소드입니다.
	 * 네비게이션의 뒤로가기 버튼을 클릭한 경우 호출됩니다.
	 * @param v 해당 이벤트가 발생한 뷰
	 */
	public void onClickBack(View v) {
		this.finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the current Touch singleton under the "touch" key that onCreate reads back.
		if(outState != null) {
			outState.putParcelable("touch", Touch.getInstance());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onJsAlert(WebView view, String message, String url,
			final JsResult result) {
		// Closes any loading dialog first so it is not left stacked under the alert.
		AlertDialogs.dismissProgressDialog();

		AlertDialogs.showAlertDialog(this, getString(R.string.txt_notice), message, 
				getString(R.string.txt_confirm), null,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The page's alert() call does not return until the JsResult is confirmed, and
				// this happens only when the confirm button is pressed.
				result.confirm();
			}
		});
	}

	@Override
	public void onOpenFileChooser(ValueCallback<Uri> uploadFile,
			String acceptType) {
	}

	@Override
	public void onShouldOverrideUrlLoading(WebView view, String url) {
		// Loads the requested link in this same WebView, so navigation stays inside the activity.
		view.loadUrl(url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		Debug.log("onPageStarted:" + url);
		// Paired with dismissProgressDialog in onPageFinished and onJsAlert.
		AlertDialogs.showProgressDialog(this, getString(R.string.txt_loading), null);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		AlertDialogs.dismissProgressDialog();
	}
}
