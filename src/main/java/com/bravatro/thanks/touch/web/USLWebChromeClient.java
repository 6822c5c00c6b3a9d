/*
 * Passes WebView JavaScript alerts and file-chooser requests to a listener given at construction,
 * and drops them when that listener is null. All three openFileChooser overloads end in the
 * two-argument form, and the other two pass an empty accept type.
 */
package com.bravatro.thanks.touch.web;

import android.net.Uri;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class USLWebChromeClient extends WebChromeClient {

	public interface OnUSLWebCromeClientListener {
		public void onOpenFileChooser(ValueCallback<Uri> uploadFile,
				String acceptType);

		abstract public void onJsAlert(WebView view, String message, String url,
				JsResult result);
	}

	private OnUSLWebCromeClientListener mListner;

	public USLWebChromeClient(OnUSLWebCromeClientListener listener) {
		this.mListner = listener;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		if (mListner != null) {
			// The framework supplies url before message, but the listener receives message before
			// url.
			mListner.onJsAlert(view, message, url, result);
		}
		// Returning true marks the alert as handled, so WebView shows no dialog of its own.
		return true;
	}

	public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType) {
		if (mListner != null)
			mListner.onOpenFileChooser(uploadFile, acceptType);
	}

	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
		openFileChooser(uploadMsg, "");
	}

	public void openFileChooser(ValueCallback<Uri> uploadMsg) {
		openFileChooser(uploadMsg, "");
	}

}
