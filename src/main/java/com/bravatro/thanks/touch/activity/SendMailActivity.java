/*
 * Sends a recorded voice message with a captured picture to the chosen friends, then lets the
 * sender invite any recipients who are not members. onCreate rewrites each receiver's phone
 * number, reads the captured image and encoded audio from the app's tmp directory, and starts
 * VoiceMailParser.compose, whose outcome arrives in onDidFinish. changeState switches between the
 * transfer and app-selection layouts and records the state in mState. onSaveInstanceState stores
 * that state with the receivers, non-member numbers and short URL, so a recreated screen is
 * redrawn without composing again. Once an invitation has been handed to another app, onResume
 * moves on to the sent box.
 */
package com.bravatro.thanks.touch.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.bravatro.thanks.touch.R;
import com.bravatro.thanks.touch.db.ConfigAdapter;
import com.bravatro.thanks.touch.json.BaseParser;
import com.bravatro.thanks.touch.json.Parsable;
import com.bravatro.thanks.touch.json.VoiceMailParser;
import com.bravatro.thanks.touch.model.Friend;
import com.bravatro.thanks.touch.model.Touch;
import com.bravatro.thanks.touch.model.Voicemail;
import com.bravatro.thanks.touch.task.ParseTask;
import com.bravatro.thanks.touch.ui.AlertDialogs;
import com.bravatro.thanks.touch.utils.FileUtils;
import com.bravatro.thanks.touch.utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class SendMailActivity extends Activity implements ParseTask.ParseListener {
	private LinearLayout mLayoutTransfering;
	private LinearLayout mLayoutSelectApp;
	private LinearLayout mLayoutPrepareringVoice;
	private TextView mTextViewNonmemberNames;
	private TextView mTextViewKakaotalk;
	private TextView mTextViewLine;
	private TextView mTextViewWhatsApp;
	private TextView mTextViewNonmemberCnt;
	private ImageView mImageViewPicture;
	private View mViewProg;

	/**
	 * Receivers from the intent; onCreate rewrites their phone numbers, and changeState matches
	 * them against mNotMemberPhoneNumbers by the rewritten number.
	 */
	private ArrayList<Friend> mReceiverList;
	private String mTouchedLocations;

	/**
	 * Set by every invitation click handler and checked in onResume when the user returns from the
	 * messaging app.
	 */
	private boolean mIsSentMsg;
	private int mState;
	/**
	 * Numbers the compose response lists as non-members; null until a successful onDidFinish or a
	 * restore fills it.
	 */
	private ArrayList<String> mNotMemberPhoneNumbers;
	/**
	 * Short link from the compose response, appended to every invitation message.
	 */
	private String mShorUrl;

	/**
	 * Values for mState passed to changeState; STATE_PREPARERING_VOICE only makes the transfer
	 * layout visible.
	 */
	public static final int STATE_PREPARERING_VOICE = 1000;
	public static final int STATE_TRANSFERING = 1001;
	public static final int STATE_SELECT_APP = 1002;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_mail);

		if(savedInstanceState != null) {
			Touch touch = savedInstanceState.getParcelable("touch");
			// The Touch singleton is restored first because later calls read device and user data
			// through Touch.getInstance().
			Touch.setTouch(touch);
			mTouchedLocations = savedInstanceState.getString("locations");
			mReceiverList = savedInstanceState.getParcelableArrayList("receiver_list");
			mNotMemberPhoneNumbers = savedInstanceState.getStringArrayList("not_member_phone_numbers");
			mShorUrl = savedInstanceState.getString("short_url");
			mState = savedInstanceState.getInt("state");
		} else {
			mReceiverList = getIntent().getParcelableArrayListExtra("receiver_list");
			mTouchedLocations = getIntent().getStringExtra("touched_locations");
		}

		mLayoutTransfering = (LinearLayout)findViewById(R.id.layout_transfering);
		mLayoutSelectApp = (LinearLayout)findViewById(R.id.layout_select_app);
		mLayoutPrepareringVoice = (LinearLayout)findViewById(R.id.layout_preparering_voice);
		mTextViewNonmemberNames = (TextView)findViewById(R.id.text_view_nonmember_names);
		mTextViewKakaotalk = (TextView)findViewById(R.id.text_view_kakaotalk);
		mTextViewLine = (TextView)findViewById(R.id.text_view_line);
		mTextViewWhatsApp = (TextView)findViewById(R.id.text_view_whatsapp);
		mTextViewNonmemberCnt = (TextView)findViewById(R.id.text_view_nonmember_cnt);
		mViewProg = findViewById(R.id.view_prog);
		mImageViewPicture = (ImageView)findViewById(R.id.image_view_picture);

		// set captured image
		File f = FileUtils.getFileAtApplicationDir(getApplicationContext(), "tmp", "captured_image.jpeg");
		Bitmap bmp = BitmapFactory.decodeFile(f.getPath());
		mImageViewPicture.setImageBitmap(bmp);

		// A recreated screen was already composed: it shows its saved state without sending again.
		if(savedInstanceState != null) {
			changeState(mState);
			return;
		}

		// Builds pipe-separated names and numbers in the same order, so the n-th name always lines
		// up with the n-th number.
		String countryNo = ConfigAdapter.fetchConfigValue(getApplicationContext(), "country_number");
		StringBuffer names = new StringBuffer();
		StringBuffer phone_numbers = new StringBuffer();
		for(Friend reciever : mReceiverList) {
			// The separator goes into both buffers before every entry but the first, which keeps
			// the two lists aligned.
			if(names.length() > 0) {
				names.append("|");
				phone_numbers.append("|");
			}
			names.append(reciever.getName());
			String phone = reciever.getPhoneNumber();
			// A leading zero is replaced by the stored country number; for example, with country
			// number "82", the number "01012345678" becomes "821012345678".
			if ( phone.charAt(0) == '0' ) {
				phone = countryNo + phone.substring(1, phone.length());
				phone_numbers.append(phone);
			} else {
				phone_numbers.append(phone);
			}
			// Written back so that the later non-member matching compares against the same form
			// that was sent.
			reciever.setPhoneNumber(phone);
		}
		// The audio is read fully into memory and sent with its file name, while the image goes as
		// a File.
		byte[] audioData = FileUtils.readFileAtPath(FileUtils.getFileAtApplicationDir(getApplicationContext(), "tmp", "encorded_audio.mp3").getPath());
		// The activity implements ParseTask.ParseListener, and the result of this request is
		// handled in onDidFinish.
		VoiceMailParser.compose(this, this, null,
								 Touch.getInstance().getDeviceId(getApplicationContext()),
								 Touch.getInstance().getDeviceAuthkey(getApplicationContext()),
								 phone_numbers.toString(),
								 names.toString(), mTouchedLocations, 
								 FileUtils.getFileAtApplicationDir(getApplicationContext(), "tmp", "captured_image.jpeg"), 
								 "encorded_audio.mp3", audioData, "2.0");
		// The transfer layout shows at once, while the request is still in flight.
		changeState(STATE_TRANSFERING);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// This analytics session is paired with the calls in onStop.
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
	public void onResume() {
		super.onResume();
		// onResume also runs on first display, when the flag is still false, so the screen is only
		// replaced after an invitation has been handed off.
		if(mIsSentMsg) {
			finish();
			Intent intent = new Intent(getApplicationContext(), MailBoxActivity.class);
			intent.putExtra("selected_boxtype", Voicemail.BOX_TYPE_SENTBOX);
			startActivity(intent);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones read back in onCreate.
		if(outState != null) {
			outState.putParcelable("touch", Touch.getInstance());
			if(mTouchedLocations != null) {
				outState.putString("locations", mTouchedLocations);
			}
			outState.putParcelableArrayList("receiver_list", mReceiverList);
			outState.putStringArrayList("not_member_phone_numbers", mNotMemberPhoneNumbers);
			outState.putString("short_url", mShorUrl);
			outState.putInt("state", mState);
		}
		super.onSaveInstanceState(outState);
	}

	private void changeState(int state) {
		// Both layouts are hidden first, so that only the layout for the new state ends up
		// visible.
		mLayoutTransfering.setVisibility(View.GONE);
		mLayoutSelectApp.setVisibility(View.GONE);

		mState = state;
		if(mState == STATE_PREPARERING_VOICE) {
			mLayoutTransfering.setVisibility(View.VISIBLE);
		} else if(mState == STATE_TRANSFERING) {
			mLayoutTransfering.setVisibility(View.VISIBLE);
			mLayoutPrepareringVoice.setVisibility(View.GONE);
			mViewProg.invalidate();
			// The bar's width is only known after layout, so its positioning waits for the
			// pre-draw pass.
			ViewTreeObserver vto = mViewProg.getViewTreeObserver();
			vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			    @SuppressWarnings("deprecation")
				@Override
			    public boolean onPreDraw() {
			        try {
			        	// The bar starts fully off-screen to the left and slides linearly over 500
			        	// ms to minus one fifth of its width. For a 500-pixel bar, it moves from
			        	// -500 to -100, leaving 80% visible.
			        	mViewProg.setX(-mViewProg.getWidth());
						mViewProg.animate().x(-mViewProg.getWidth() / 5);
						mViewProg.animate().setDuration(500);
						mViewProg.animate().setInterpolator(null);
						mViewProg.animate().start();
			        } finally {
			        	// Removing the listener in finally makes this run once, even if the
			        	// animation calls throw.
			        	mViewProg.getViewTreeObserver().removeOnPreDrawListener(this);
			        }
			        return true;
			    }
			});
		} else if(mState == STATE_SELECT_APP) {
			// A messaging app's button is hidden when its package is not installed.
			if(!Utils.isPackageInstalled(this, "com.kakao.talk")) {
				mTextViewKakaotalk.setVisibility(View.GONE);
			}
			if(!Utils.isPackageInstalled(this, "jp.naver.line.android")) {
				mTextViewLine.setVisibility(View.GONE);
			}
			if(!Utils.isPackageInstalled(this, "com.whatsapp")) {
				mTextViewWhatsApp.setVisibility(View.GONE);
			}

			mLayoutSelectApp.setVisibility(View.VISIBLE);
			mTextViewNonmemberCnt.setText(Integer.toString(mNotMemberPhoneNumbers.size()));
			StringBuffer nonmemberNames = null;
			// Every receiver whose number equals a non-member number adds its name, joined with ",
			// ", so two receivers sharing a number both appear.
			for(String phone : mNotMemberPhoneNumbers) {
				for(Friend reciever : mReceiverList) {
					if(phone.equals(reciever.getPhoneNumber())) {
						if(nonmemberNames == null) {
							nonmemberNames = new StringBuffer();
						} else {
							nonmemberNames.append(", ");
						}
						nonmemberNames.append(reciever.getName());
					}
				}
			}

			mTextViewNonmemberNames.setText(nonmemberNames.toString());
		}
	}

	/**
	 * Numbers are joined with ";" into one smsto URI, for example "smsto:a;b", so the SMS app
	 * receives all of them as recipients.
	 */
	public void onClickSendSMS(View view) {
		StringBuffer phoneNums = null;
		for(String s : mNotMemberPhoneNumbers) {
			if(phoneNums == null) {
				phoneNums = new StringBuffer();
			} else {
				phoneNums.append(";");
			}
			phoneNums.append(s);
		}
		Uri uri = Uri.parse("smsto:" + phoneNums.toString());
		Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
		smsIntent.putExtra("sms_body", getInvitationMsg());
		startActivity(smsIntent);
		// The flag is set after launching, so coming back to this screen triggers the navigation
		// in onResume.
		mIsSentMsg = true;
	}

	public void onClickSendKakaotalk(View view) {
		Utils.sendMessageToOtherPackage(this, "com.kakao.talk", getInvitationMsg());
		mIsSentMsg = true;
	}

	public void onClickSendLine(View view) {
		Utils.sendMessageToOtherPackage(this, "jp.naver.line.android", getInvitationMsg());
		mIsSentMsg = true;
	}

	public void onClickSendWhatsApp(View view) {
		Utils.sendMessageToOtherPackage(this, "com.whatsapp", getInvitationMsg());
		mIsSentMsg = true;
	}

	private String getInvitationMsg() {
		// Every "[name]" in the template is replaced by the user's name, followed by a newline and
		// the short URL.
		return getString(R.string.txt_invitation_msg).replace("[name]", Touch.getInstance().getUserInfo().getName()) + "\n" + mShorUrl;
	}

	@Override
	public void onDidFinish(Parsable result) {
		if(result.getResultCode() == BaseParser.RESULT_CODE_SUCCESS) {
			// On success, only the compose path is acted on; results for other paths are ignored.
			if(result.getPath().equals("/voicemail/compose")) {
				mNotMemberPhoneNumbers = (ArrayList<String>)result.getParsedResult("not_member_phone_numbers");
				mShorUrl = (String)result.getParsedResult("short_url");

				// The timer runs 200 ms with 100 ms ticks. The tick with more than 100 ms left
				// slides the bar to x = 0 over 100 ms to show completion, and onFinish then picks
				// the next screen.
				new CountDownTimer(200, 100) {
					public void onTick(long millisUntilFinished) {
						if(millisUntilFinished > 100) {
							mViewProg.animate().x(0);
							mViewProg.animate().setDuration(100);
							mViewProg.animate().setInterpolator(null);
							mViewProg.animate().start();
						}
					}
					public void onFinish() {
						// With non-members, the screen stays to offer invitations; with none, or a
						// null list, it goes straight to the sent box.
						if(mNotMemberPhoneNumbers != null && mNotMemberPhoneNumbers.size() > 0) {
							changeState(STATE_SELECT_APP);
						} else {
							finish();
							Intent intent = new Intent(getApplicationContext(), MailBoxActivity.class);
							intent.putExtra("selected_boxtype", Voicemail.BOX_TYPE_SENTBOX);
							startActivity(intent);
						}
					}
		         }.start();

			}
		} else {
			// On failure, the server's message is shown, or a generic network error when there is
			// none, and confirming closes this screen.
			String errorMsg = result.getResultMsg();
            if(errorMsg == null || errorMsg.isEmpty()) {
                errorMsg = getString(R.string.txt_network_error);
            }
            AlertDialogs.showSimpleAlert(this, getString(R.string.txt_notice), errorMsg, getString(R.string.txt_confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	finish();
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
