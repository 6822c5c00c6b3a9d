/*
 * Hands a WebView's navigation and its page start and finish events to one optional listener given
 * at construction.
 */
package com.bravatro.thanks.touch.web;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class USLWebViewClient extends WebViewClient {

	public interface OnUSLWebViewClientListener {
		public void onShouldOverrideUrlLoading(WebView view, String url);

		public void onPageStarted(WebView view, String url, Bitmap favicon);

		public void onPageFinished(WebView view, String url);
	}

	private OnUSLWebViewClientListener mListner;

	public USLWebViewClient(OnUSLWebViewClientListener listener) {
		this.mListner = listener;
	}

	/**
	 * Returns true: the listener decides how the url is loaded.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (mListner != null) {
			mListner.onShouldOverrideUrlLoading(view, url);
		}
		// True even with no listener, in which case a clicked link goes nowhere; the WebView never
		// loads an overridden url by itself.
		return true;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// The base handling runs before the listener sees the event.
		super.onPageStarted(view, url, favicon);
		if (mListner != null) {
			mListner.onPageStarted(view, url, favicon);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (mListner != null) {
			mListner.onPageFinished(view, url);
		}
	}
}
