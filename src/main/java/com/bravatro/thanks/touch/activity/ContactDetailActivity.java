/*
 * Shows the voice messages sent to one contact in a paged grid. onCreate takes the receiver from
 * the intent or the saved state, and if the receiver has sent history it requests the first inbox
 * page. onScroll asks for the next page when the grid reaches its end, and onDidFinish appends
 * each page and unlocks scrolling. Tapping an item downloads its audio and then its background
 * photo into temporary files, chained through onDownloadTaskDidFinished under a cancelable
 * progress dialog. Once the photo is done, the player screen opens.
 */
package com.bravatro.thanks.touch.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.bravatro.thanks.touch.R;
import com.bravatro.thanks.touch.adapter.ContactDetailAdapter;
import com.bravatro.thanks.touch.json.BaseParser;
import com.bravatro.thanks.touch.json.Parsable;
import com.bravatro.thanks.touch.json.VoiceMailParser;
import com.bravatro.thanks.touch.log.Debug;
import com.bravatro.thanks.touch.model.Friend;
import com.bravatro.thanks.touch.model.Touch;
import com.bravatro.thanks.touch.model.Voicemail;
import com.bravatro.thanks.touch.task.DownloadTask;
import com.bravatro.thanks.touch.task.ParseTask;
import com.bravatro.thanks.touch.ui.AlertDialogs;
import com.bravatro.thanks.touch.utils.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ContactDetailActivity extends Activity implements ParseTask.ParseListener, DownloadTask.OnDownloadTaskListener, AbsListView.OnScrollListener {

	/**
	 * Fixed names in the app's "tmp" directory, so every selection overwrites the same two files
	 * and only one message's media is kept at a time.
	 */
	public static final String FILE_NAME_MSG_PHOTO = "msg_photo.jpg";
	public static final String FILE_NAME_MSG_AUDIO = "msg_audio.mp3";

	/**
	 * Number of messages asked for in each inbox request.
	 */
	public static final int PAGE_COUNT = 30;

	/**
	 * A self-reference used inside the anonymous listeners, where this would mean the listener.
	 */
	private ContactDetailActivity mInstance;
	private LinearLayout mLinearLayoutMailCount;
	private TextView mTextViewNoData;
	private TextView mTextViewName;
	private TextView mTextViewMailCount;
	private GridView mGridView;
	/**
	 * Set when a next-page request is sent and cleared only when a non-empty page arrives, so
	 * staying at the bottom does not send duplicate requests.
	 */
	private boolean mLockScroll;
	private ArrayList<Voicemail> mMails;
	private ContactDetailAdapter mAdapter;

	// 음성 메시지 다운로드 관련 변수
	private String mAudioUrl;
	/**
	 * Both URLs are kept so that onDownloadTaskDidFinished can tell which download finished.
	 */
	private String mPhotoUrl;
	private DownloadTask mAudioDownloadTask;
	private DownloadTask mPhotoDownloadTask;
	private Voicemail mSeletedVoicemail;

	private Friend mReceiver;
	/**
	 * Starts at 0 and is replaced by the "page" value of each successful response; the next scroll
	 * request asks for this value plus 1.
	 */
	private int mCurrentPageNum;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_detail);

		mInstance = this;
		Touch touch;
		// When the activity is recreated, the shared Touch state and the receiver come from the
		// bundle written in onSaveInstanceState.
		if (savedInstanceState != null) {
			touch = savedInstanceState.getParcelable("touch");
			Touch.setTouch(touch);
			mMails = savedInstanceState.getParcelableArrayList("mails");
			mReceiver = savedInstanceState.getParcelable("receiver");
		} else {
			mReceiver = getIntent().getParcelableExtra("receiver");
		}

		mTextViewName = (TextView) findViewById(R.id.text_view_navigation_title);

		// initialize UI elements
		mTextViewName = (TextView) findViewById(R.id.text_view_navigation_title);
		mLinearLayoutMailCount = (LinearLayout) findViewById(R.id.linear_layout_mail_count);
		mTextViewMailCount = (TextView) findViewById(R.id.text_view_mail_count);
		mTextViewNoData = (TextView) findViewById(R.id.text_view_no_data);
        mGridView = (GridView) findViewById(R.id.grid_view);
		mGridView.setOnScrollListener(this);

		// gridView에 붙일 adapter 작업
		mMails = new ArrayList<Voicemail>();
		mAdapter = new ContactDetailAdapter(this, R.layout.item_contact_detail, mMails);
        mGridView.setAdapter(mAdapter);

        mGridView.setOnItemClickListener(mOnItemClickListener);

		// The receiver must be present, either from the "receiver" intent extra or from saved
		// state.
		mTextViewName.setText(mReceiver.getName());

		// 내역이 있으면 내역을 표시
		if (mReceiver.getSentHistory() != null && mReceiver.getSentHistory().getCount() > 0) {
			mLinearLayoutMailCount.setVisibility(View.VISIBLE);
			mTextViewNoData.setVisibility(View.GONE);
			mTextViewMailCount.setText(String.valueOf(mReceiver.getSentHistory().getCount()));

			// 전송한 메일 리스트를 불러옴
			VoiceMailParser.inbox(ContactDetailActivity.this, this, getString(R.string.txt_loading),
					Touch.getInstance().getDeviceId(getApplicationContext()),
					Touch.getInstance().getDeviceAuthkey(getApplicationContext()),
					mReceiver.getSentHistory().getTargerUserInfo().getId(), mCurrentPageNum, PAGE_COUNT);

		} else {
			mLinearLayoutMailCount.setVisibility(View.GONE);
			mTextViewNoData.setVisibility(View.VISIBLE);
			// The [NAME] placeholder in the no-data text becomes the receiver's name.
			mTextViewNoData.setText(getString(R.string.txt_contact_deatil_no_data).replace("[NAME]", mReceiver.getName()));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The Flurry session and the analytics tracking are opened here and closed in onStop, so
		// both span the time the activity is visible.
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
			// Stores the Touch singleton, the loaded mails and the receiver under the keys that
			// onCreate reads back.
			outState.putParcelable("touch", Touch.getInstance());
			outState.putParcelableArrayList("mails", mMails);
			outState.putParcelable("receiver", mReceiver);
		}
		super.onSaveInstanceState(outState);
	}

	public void onClickSendMessage(View view) {
		// 선택한 engager 정보를 넘기면서 CameraActivity를 보여준다
		Intent intent = new Intent(getApplicationContext(), CameraActivity.class);
		// The same receiver is passed on, so the camera screen sends to this contact.
		intent.putExtra("receiver", mReceiver);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_slide_up, R.anim.activity_slide_down);
	}

	/**
	 * 뒤로가기 버튼을 눌렀을때
	 *
	 * @param view
	 */
	public void onClickBack(View view) {
		finish();
	}

	/**
	 * MailBox 상세 화면의 내용들을 선택 했을때 들어오는 listener
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			mSeletedVoicemail = mAdapter.getItem(position);

			mAudioUrl = mSeletedVoicemail.getAudioUrl();
			mPhotoUrl = mSeletedVoicemail.getBackgroundImageUrl();

			// The old audio file is deleted before a new stream is opened on the same path.
			File fileAudio = FileUtils.getFileAtApplicationDir(getApplicationContext(), "tmp", FILE_NAME_MSG_AUDIO);
			if (fileAudio.exists()) {
				fileAudio.delete();
			}

			try {
				FileOutputStream outStreamAudio = new FileOutputStream(fileAudio);

                // Only the audio download starts here; the photo download begins once the audio's
                // finish callback arrives, so the two run one after the other.
                mAudioDownloadTask = new DownloadTask(mInstance, mAudioUrl, outStreamAudio);
                mAudioDownloadTask.start();

				// Cancelling the progress dialog cancels whichever of the two download tasks has
				// been created.
				AlertDialogs.showProgressDialog(mInstance, getResources().getString(R.string.txt_loading), new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						AlertDialogs.dismissProgressDialog();

						if (ContactDetailActivity.this.mAudioDownloadTask != null) {
							ContactDetailActivity.this.mAudioDownloadTask.cancel();
						}

						if (ContactDetailActivity.this.mPhotoDownloadTask != null) {
							ContactDetailActivity.this.mPhotoDownloadTask.cancel();
						}
					}
				});
			} catch (IOException e) {
				// A failure to open the file is only logged, so no progress dialog appears.
				Debug.exception("IOException in InBoxFragment, e:" + e.getMessage());
			}
		}
	};

	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mMails != null) {
			// Example: 30 items in total with 12 visible gives count 18. Once the first visible
			// position reaches 18, the last items are on screen and the next page is requested.
			int count = totalItemCount - visibleItemCount;
			// The checks on a non-zero total and a non-empty list keep a request from firing
			// before the first page has loaded.
			if (firstVisibleItem >= count && totalItemCount != 0 && !mLockScroll && mMails.size() > 0) {
				mLockScroll = true;
				VoiceMailParser.inbox(ContactDetailActivity.this, this, getString(R.string.txt_loading), Touch.getInstance().getDeviceId(getApplicationContext()), Touch.getInstance()
						.getDeviceAuthkey(getApplicationContext()), mReceiver.getSentHistory().getTargerUserInfo().getId(), mCurrentPageNum + 1, PAGE_COUNT);
			} else if (totalItemCount < mMails.size()) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onDidFinish(Parsable result) {
		// On failure the server's message is shown if there is one, else a generic network error;
		// the confirm button only closes the alert.
		if (result.getResultCode() != BaseParser.RESULT_CODE_SUCCESS) {
			String errorMsg = result.getResultMsg();
			if (errorMsg == null || errorMsg.isEmpty()) {
				errorMsg = getString(R.string.txt_network_error);
			}

			AlertDialogs.showSimpleAlert(ContactDetailActivity.this, getString(R.string.txt_notice), errorMsg, getString(R.string.txt_confirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			});
		} else {
			// Only inbox responses are handled; the page number arrives as a string and is parsed.
			if (result.getPath().equals("/voicemail/inbox")) {
				mCurrentPageNum = Integer.parseInt((String) result.getParsedResult("page"));
				ArrayList<Voicemail> list = (ArrayList<Voicemail>) result.getParsedResult("items");
				// An empty page leaves mLockScroll set, so no further pages are requested after
				// it.
				if (list != null && list.size() > 0) {
					if (list.size() > 0) {
						mLockScroll = false;
					}
					mMails.addAll(list);
					mAdapter.notifyDataSetChanged();
				}
			}
		}

	}

	@Override
	public void onUpdated(Object result) {

	}

	@Override
	public void onDidCanceled() {

	}

	/**
	 * OnDownloadTaskListener callBack onDownloadTaskDidFinished() 음성 메시지와 배경 화면
	 * 다운로드
	 */
	@Override
	public void onDownloadTaskDidFinished(BufferedOutputStream output, String url) {
		// The URL shows which task finished: audio completion starts the photo download, and photo
		// completion opens the player.
		if (url.equals(mAudioUrl)) {
			File filePhoto = FileUtils.getFileAtApplicationDir(this, "tmp", FILE_NAME_MSG_PHOTO);
			if (filePhoto.exists()) {
				filePhoto.delete();
			}

			try {
				FileOutputStream outStreamPhoto = new FileOutputStream(filePhoto);

                mPhotoDownloadTask = new DownloadTask(mInstance, mPhotoUrl, outStreamPhoto);
                mPhotoDownloadTask.start();

			} catch (IOException e) {
				Debug.exception("Exception in onDownloadTaskDidFinished, e:" + e.getMessage());
			}
		} else if (url.equals(mPhotoUrl)) {
			// The progress dialog shown at selection is closed before PlayMsgActivity opens with
			// the selected mail and the inbox box type.
			AlertDialogs.dismissProgressDialog();

			// 다음 화면을 표시
			Intent intent = new Intent(ContactDetailActivity.this, PlayMsgActivity.class);
			intent.putExtra("mail", mSeletedVoicemail);
			intent.putExtra("boxtype", Voicemail.BOX_TYPE_INBOX);
			startActivity(intent);
		}
	}

	@Override
	public void onDownloadTaskCanceled(String url) {

	}
}
