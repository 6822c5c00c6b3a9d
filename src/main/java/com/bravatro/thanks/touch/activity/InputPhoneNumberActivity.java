/*
 * Takes a phone number, prefixes the selected country calling code and asks the server, through
 * AuthParser, to send a verification SMS. The country starts as the Republic of Korea with code
 * "82" and can be changed through SelectCountryActivity. An input filter keeps the field to
 * digits, and a length check enables the Next control. On a successful request it opens
 * InputCertificateNumberActivity with the key id, public key and full number, and it closes itself
 * when that screen returns RESULT_OK.
 */
package com.bravatro.thanks.touch.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.bravatro.thanks.touch.R;
import com.bravatro.thanks.touch.db.ConfigAdapter;
import com.bravatro.thanks.touch.json.AuthParser;
import com.bravatro.thanks.touch.json.BaseParser;
import com.bravatro.thanks.touch.json.Parsable;
import com.bravatro.thanks.touch.model.Country;
import com.bravatro.thanks.touch.model.Touch;
import com.bravatro.thanks.touch.task.ParseTask;
import com.bravatro.thanks.touch.ui.AlertDialogs;

import java.util.regex.Pattern;

public class InputPhoneNumberActivity extends Activity implements ParseTask.ParseListener {

	private static final int REQUEST_CODE_CERT_NUMBER = 1001;

	private TextView mTextViewCountry;
	private FrameLayout mLayoutNext;
	private EditText mEditTextPhoneNumber;
	/**
	 * Replaced whole by the Country returned from SelectCountryActivity; its number prefixes every
	 * request.
	 */
	private Country mCountry = new Country();

	// 핸드폰 번호
	private String mPhoneNumber;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input_phone_number);

		if (savedInstanceState != null) {
			Touch touch = (Touch) savedInstanceState
					.getParcelable("touch");
			Touch.setTouch(touch);
		}

		/** 국가 초기값은 대한민국이며, 이 값을 설정에 저장한다. */
		mCountry.setName(getString(R.string.txt_republic_of_korea));
		mCountry.setNo("82");

		// Runs on each onCreate with the default "82"; a country picked later in onActivityResult
		// is not written here.
		ConfigAdapter.insertConfigValue(getApplicationContext(),
				"country_number", mCountry.getNo());

		/** UI 초기화 */
		mTextViewCountry = (TextView) findViewById(R.id.text_view_country);
		mLayoutNext = (FrameLayout) findViewById(R.id.layout_next);
		mEditTextPhoneNumber = (EditText) findViewById(R.id.edit_text_phone_number);

		mTextViewCountry.setText(mCountry.toString());
		mLayoutNext.setEnabled(false);

		// Only mFilter is set, so digits are the only characters that can be typed in.
		mEditTextPhoneNumber.setFilters(new InputFilter[] { mFilter });
		mEditTextPhoneNumber.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// At least 10 digits are needed, for example "0101234567"; fewer keeps Next
				// disabled.
				if (s.length() >= 10)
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

	public void onClickCountry(View view) {
		Intent intent = new Intent(this, SelectCountryActivity.class);
		// The request code is the modifiers value of the SelectCountryActivity class, and
		// onActivityResult compares against the same expression, so the two always match.
		startActivityForResult(intent, SelectCountryActivity.class
				.getModifiers());
	}

	public void onClickNext(View view) {
		String input = mEditTextPhoneNumber.getText().toString();

		// charAt(0) does not fail here because Next is enabled only at 10 or more characters.
		if (input.charAt(0) == '0')
			input = input.substring(1, input.length());

		// Example: "01012345678" loses its leading zero to give "1012345678", and with code "82"
		// it becomes "821012345678".
		mPhoneNumber = mCountry.getNo() + input;

		AuthParser.request_verify_code(
				this,
				this,
				getString(R.string.txt_loading),
				Touch.getInstance().getDeviceId(getApplicationContext()),
				Touch.getInstance().getDeviceAuthkey(getApplicationContext()),
				mPhoneNumber);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SelectCountryActivity.class.getModifiers()) {
			if (resultCode == RESULT_OK) {
				/** 국가 정보 변경 및 화면에 반영 */
				mCountry = (Country) data
						.getParcelableExtra("selected_country");
				// Country.toString() supplies the label shown for the selection.
				mTextViewCountry.setText(mCountry.toString());
			}
		} else if (requestCode == REQUEST_CODE_CERT_NUMBER) {
			if (resultCode == RESULT_OK) {
				// RESULT_OK from the code screen means verification finished, so this screen
				// closes as well.
				finish();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDidFinish(Parsable result) {
		if (result.getResultCode() == BaseParser.RESULT_CODE_SUCCESS) {
			if (result.getPath().equals("/phone/request_verify_code")) {
				String phoneVerifyKeyId = (String) result
						.getParsedResult("phone_verify_key_id");
				String publicKey = (String) result.getParsedResult("public_key");

				Intent intent = new Intent(this,
						InputCertificateNumberActivity.class);
				intent.putExtra("phone_verify_key_id", phoneVerifyKeyId);
				intent.putExtra("public_key", publicKey);
				intent.putExtra("phone_number", mPhoneNumber);
				// The request code routes the result to the REQUEST_CODE_CERT_NUMBER branch of
				// onActivityResult.
				startActivityForResult(intent, REQUEST_CODE_CERT_NUMBER);
			}

		} else if (result.getResultCode() == BaseParser.RESULT_CODE_CONNECTION_FAILED) {
			// A connection failure and any other failure both close this screen after the alert is
			// confirmed.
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
			String errorMsg = result.getResultMsg();
			if (errorMsg == null || errorMsg.isEmpty())
				errorMsg = getString(R.string.txt_network_error);

			AlertDialogs.showSimpleAlert(this,
					getString(R.string.txt_notice), errorMsg,
					getString(R.string.txt_confirm),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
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

	/**
	 * 핸드폰 번호 입력 시 숫자 이외의 문자가 들어올 경우 "무시"된다.
	 * 
	 */
	private InputFilter mFilter = new InputFilter() {

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			// matches() needs the whole source to be one digit, so typing "5" returns null and
			// keeps it, while "a" or a pasted "123" returns "" and nothing is inserted.
			Pattern ps = Pattern.compile("[0-9]");
			if (!ps.matcher(source).matches()) {
				return "";
			}
			return null;
		}

	};
}
