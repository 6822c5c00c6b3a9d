/*
 * Shows the user's received and sent voicemails in two pull-to-refresh lists switched by tab
 * buttons. The lists come from the Touch singleton, which is saved and restored with the activity,
 * so merged pages survive recreation. Every server call goes through VoiceMailParser with this
 * activity as listener, and onDidFinish dispatches each reply by its path to merge a page, confirm
 * a removal or open a linked message. Opening a message downloads its audio, then its photo from
 * the audio's finish callback, then starts PlayMsgActivity for a result that may remove the mail
 * or mark it read. A shared 20-second timer stops the refresh animations when no reply arrives.
 */
package com.bravatro.thanks.touch.activity;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.bravatro.thanks.touch.R;
import com.bravatro.thanks.touch.adapter.InBoxVoicemailAdapter;
import com.bravatro.thanks.touch.adapter.SentBoxVoicemailAdapter;
import com.bravatro.thanks.touch.json.BaseParser;
import com.bravatro.thanks.touch.json.Parsable;
import com.bravatro.thanks.touch.json.VoiceMailParser;
import com.bravatro.thanks.touch.log.Debug;
import com.bravatro.thanks.touch.model.Touch;
import com.bravatro.thanks.touch.model.Voicemail;
import com.bravatro.thanks.touch.pulltorefresh.PullToRefreshBase;
import com.bravatro.thanks.touch.pulltorefresh.PullToRefreshListView;
import com.bravatro.thanks.touch.task.DownloadTask;
import com.bravatro.thanks.touch.task.ParseTask;
import com.bravatro.thanks.touch.ui.AlertDialogs;
import com.bravatro.thanks.touch.utils.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Both listener interfaces deliver to this one instance, so the fields mRequestType, mAudioUrl and
 * mPhotoUrl are what tell one reply or download apart from another.
 */
public class MailBoxActivity extends ListActivity implements ParseTask.ParseListener,
		DownloadTask.OnDownloadTaskListener {
	/* ================ Constants ================ */
	public static final String FILE_NAME_MSG_AUDIO = "msg_audio.mp3";
	/**
	 * Both files go under the app's "tmp" directory with these fixed names, so opening a message
	 * overwrites the previous message's files.
	 */
	public static final String FILE_NAME_MSG_PHOTO = "msg_photo.jpg";
	/**
	 * REQUEST_NEW makes the reply merge at the top of a list and REQUEST_OLD at the bottom; the
	 * value only lives in mRequestType and is never sent to the server.
	 */
	private static final int REQUEST_NEW = 100;
	private static final int REQUEST_OLD = 200;
	/**
	 * Page size sent with every inbox and sentbox request.
	 */
	public static final int PAGE_COUNT = 30;
	/**
	 * Used as both the countdown length and the tick interval of the refresh timeout timer.
	 */
	public static final long TIME_OUT_MSEC = 20000L;	// 20 seconds
	/**
	 * Tab ids, also read from the "selected_boxtype" extra and passed as the box argument of
	 * VoiceMailParser.remove.
	 */
	private static final int INBOX_TAB = 1;
	private static final int SENTBOX_TAB = 2;
	
	/**
	 * onActivityResult acts only on this code together with RESULT_OK.
	 */
	public static final int REQUEST_CODE_START_PLAY = 1001;
	
	/* ================ Fields ================ */
	private int mSelectedBoxType;
	private Button mButtonInBox;
	private Button mButtonSentBox;
	private View mViewInBoxUnderline;
	private View mViewSentBoxUnderline;
	/**
	 * These four lists are the ones Touch returns, and the adapters are built over the first two,
	 * so changes made here appear in the lists after notifyDataSetChanged.
	 */
	private ArrayList<Voicemail> mInBoxMailList;
	private ArrayList<Voicemail> mSentBoxMailList;
	/**
	 * Mails put into the delete state by long presses, in press order; Back clears the most recent
	 * one first.
	 */
	private ArrayList<Voicemail> mInBoxDeletableMails;
	private ArrayList<Voicemail> mSentDeletableMails;
	private PullToRefreshListView mInBoxPullRefreshListView;
	private PullToRefreshListView mSentBoxPullRefreshListView;
	private ListView mListViewInBox;
	private ListView mListViewSentBox;
	private InBoxVoicemailAdapter mInBoxAdapter;
	private SentBoxVoicemailAdapter mSentBoxAdapter;
	/**
	 * Highest page number received so far per box; a pull from the end asks for this number plus
	 * one.
	 */
	private int mCurrentInBoxPageNum;
	private int mCurrentSentBoxPageNum;
	/**
	 * One value for both tabs, set before a list request and read when any list reply is merged.
	 */
	private int mRequestType;
	/**
	 * Position given by the adapter's delete callback, used to drop the mail from the list only
	 * after the server confirms.
	 */
	private int mDeletedIndex;
	private CountDownTimer mTimeoutTimer;
	private DownloadTask mAudioDownloadTask;
    private DownloadTask mPhotoDownloadTask;
    private String mAudioUrl;
    private String mPhotoUrl;
    /**
     * Set by a long press so the next item click only clears it instead of opening the mail.
     */
    private boolean mIsLongClicked;
    /**
     * Lets the anonymous listeners pass the activity where this would mean the listener.
     */
    private MailBoxActivity mInstance;
    /**
     * Mail being downloaded or played; it is saved in the instance state because onActivityResult
     * compares its id after the activity may have been recreated.
     */
    private Voicemail mSelectedVoicemail;
    
    /**
     * From the "landing_message_id" extra; when present the message is fetched and opened on
     * create, and leaving by Back or the camera button starts CameraActivity.
     */
    private String mLandingMessageId;

	/* ================ Method ================ */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mailbox);
		
		// Touch must be reinstalled before the lists below are read from it, or the adapters would
		// get the lists of a fresh instance.
		if (savedInstanceState != null) {
			Touch touch = savedInstanceState.getParcelable("touch");
			Touch.setTouch(touch);
			mSelectedVoicemail = savedInstanceState.getParcelable("selected_mail");
		}
		
		// Get intent
		mLandingMessageId = getIntent().getStringExtra("landing_message_id");
		
		// Get message lists
		mInBoxMailList = Touch.getInstance().getInBoxMails();
		mSentBoxMailList = Touch.getInstance().getSentBoxMails();
		mInBoxDeletableMails = Touch.getInstance().getInBoxDeletableMails();
		mSentDeletableMails = Touch.getInstance().getSentDeletableMails();
		
		// Set current mail box tab.
		mSelectedBoxType = getIntent().getIntExtra("selected_boxtype", INBOX_TAB);
		
		// Initialize components
		mInstance = this;
		mButtonInBox = (Button) findViewById(R.id.button_inbox);
		mViewInBoxUnderline = findViewById(R.id.view_inbox_underline);
		mInBoxPullRefreshListView = (PullToRefreshListView) findViewById(R.id.list_view_inbox);
		// Adapter and item listeners go on the inner ListView; the pull-to-refresh wrapper only
		// handles the refresh gesture.
		mListViewInBox = mInBoxPullRefreshListView.getRefreshableView();
		mInBoxAdapter = new InBoxVoicemailAdapter(this, R.layout.row_inbox, mInBoxMailList, mOnDeleteInboxItemListener);
		mListViewInBox.setAdapter(mInBoxAdapter);
		mListViewInBox.setOnItemClickListener(mOnInBoxItemClickListener);
		mListViewInBox.setOnItemLongClickListener(mOnInBoxItemLongClickListener);
		
		// Pulling from the end loads the next older page as REQUEST_OLD; pulling from the start
		// reloads page 0 as REQUEST_NEW. Example: with mCurrentInBoxPageNum at 2, a pull from the
		// end asks for page 3.
		mInBoxPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			
				// Check from top or from bottom
				int pageNum = 0;
				if  (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
					pageNum = mCurrentInBoxPageNum + 1; 
					mRequestType = REQUEST_OLD;
				} else {
					mRequestType = REQUEST_NEW;
				}
				
				// Send request and start a timer
				startTimeoutTimer();
				// Passes no loading text, unlike the first load and the menu refresh, which pass
				// R.string.txt_loading; the refresh animation stands in while waiting.
				VoiceMailParser.inbox(mInstance, mInstance, null, Touch.getInstance().getDeviceId(getApplicationContext()), 
						Touch.getInstance().getDeviceAuthkey(getApplicationContext()), 0, pageNum, PAGE_COUNT);
			}
		});
				
		mInBoxPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
			}
		});
		
		// Set mode to pull both ways (new/old)
		mInBoxPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		
		mButtonSentBox = (Button) findViewById(R.id.button_sentbox);
		mViewSentBoxUnderline = findViewById(R.id.view_sentbox_underline);
		mSentBoxPullRefreshListView = (PullToRefreshListView) findViewById(R.id.list_view_sentbox);
		mListViewSentBox = mSentBoxPullRefreshListView.getRefreshableView();
		mSentBoxAdapter = new SentBoxVoicemailAdapter(this, R.layout.row_inbox, mSentBoxMailList, mOnDeleteSentItemListener);
		mListViewSentBox.setAdapter(mSentBoxAdapter);
		mListViewSentBox.setOnItemClickListener(mOnSentItemClickListener);
		mListViewSentBox.setOnItemLongClickListener(mOnSentItemLongClickListener);
		
		// Same paging rules as the inbox listener, using mCurrentSentBoxPageNum and the sentbox
		// request.
		mSentBoxPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				
				// Check from top or from bottom
				int pageNum = 0;
				if  (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
					pageNum = mCurrentSentBoxPageNum + 1; 
					mRequestType = REQUEST_OLD;
				} else {
					mRequestType = REQUEST_NEW;
				}
				
				// Send request and start a timer
				startTimeoutTimer();
				VoiceMailParser.sentbox(mInstance, mInstance, null, Touch.getInstance().getDeviceId(getApplicationContext()), 
						Touch.getInstance().getDeviceAuthkey(getApplicationContext()), 0, pageNum, PAGE_COUNT);
			}
		});
				
		mSentBoxPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
			}
		});
		
		// Set mode to pull both ways (new/old)
		mSentBoxPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		
		// Attach listener
		mButtonInBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectTab(INBOX_TAB);
			}
		});
		
		mButtonSentBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectTab(SENTBOX_TAB);
			}
		});
		
		// Initialize status.
		mViewInBoxUnderline.setVisibility(View.VISIBLE);
		// Starts with the inbox shown; selectTab at the end of onCreate switches to the requested
		// tab.
		mInBoxPullRefreshListView.setVisibility(View.VISIBLE);
		// - Attach context menu for this listview
		registerForContextMenu(mListViewInBox);
		mViewSentBoxUnderline.setVisibility(View.INVISIBLE);
		mSentBoxPullRefreshListView.setVisibility(View.INVISIBLE);
		
		// get info of the landing message
		if (mLandingMessageId != null) {
			// The reply is handled by parseGetInfo, which opens the message as if its row had been
			// tapped.
			VoiceMailParser.get_info(this, this, getString(R.string.txt_loading), Touch.getInstance().getDeviceId(getApplicationContext()),
					Touch.getInstance().getDeviceAuthkey(getApplicationContext()), mLandingMessageId);
		}
		
		// Select current mail box tab.
		selectTab(mSelectedBoxType);
	}
	
	@Override
    protected void onStart()
    {
        super.onStart();
        // Analytics
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(this);
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
	public void onResume() {
		super.onResume();

		// Request to update
		if (mSelectedBoxType == INBOX_TAB) {
			if (mInBoxMailList.size() > 0) {
				mRequestType = REQUEST_NEW;
				VoiceMailParser.inbox(this, this, null, Touch.getInstance().getDeviceId(getApplicationContext()), 
						Touch.getInstance().getDeviceAuthkey(getApplicationContext()), 0, 0, PAGE_COUNT);
			}
		} else {
			if (mSentBoxMailList.size() > 0) {
				mRequestType = REQUEST_NEW;
				VoiceMailParser.sentbox(this, this, null, Touch.getInstance().getDeviceId(getApplicationContext()), 
						Touch.getInstance().getDeviceAuthkey(getApplicationContext()), 0, 0, PAGE_COUNT);
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Stop timeout timer
		stopTimeoutTimer();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (outState != null) {
			// onCreate reads this back under the same key and reinstalls it with Touch.setTouch.
			outState.putParcelable("touch", Touch.getInstance());
			// The mail opened in the player, which onActivityResult reads.
			outState.putParcelable("selected_mail", mSelectedVoicemail);
		}
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_mailbox, menu);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Refresh reloads page 0 of the current tab as REQUEST_NEW with a loading dialog; Delete
		// toggles the delete mode of the current tab's adapter only.
		if (item.getItemId() == R.id.menu_refresh) {
			// refresh current voice mail messages.
			mRequestType = REQUEST_NEW;
			if (mSelectedBoxType == INBOX_TAB) {
				VoiceMailParser.inbox(mInstance, mInstance, getString(R.string.txt_loading), Touch.getInstance().getDeviceId(getApplicationContext()), 
						Touch.getInstance().getDeviceAuthkey(getApplicationContext()), 0, 0, PAGE_COUNT);
			} else {
				VoiceMailParser.sentbox(mInstance, mInstance, getString(R.string.txt_loading), Touch.getInstance().getDeviceId(getApplicationContext()), 
						Touch.getInstance().getDeviceAuthkey(getApplicationContext()), 0, 0, PAGE_COUNT);
			}
		} else if (item.getItemId() == R.id.menu_delete) {
			// choose the target messages to delete
			if (mSelectedBoxType == INBOX_TAB) {
				if (!mInBoxAdapter.isDeleteMode()) {
					mInBoxAdapter.setDeleteMode(true);
				} else {
					mInBoxAdapter.setDeleteMode(false);
				}
			} else {
				if (!mSentBoxAdapter.isDeleteMode()) {
					mSentBoxAdapter.setDeleteMode(true);
				} else {
					mSentBoxAdapter.setDeleteMode(false);
				}
			}
		}
		
		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	public void onBackPressed() {
		
		// check delete mode
		if (mInBoxAdapter.isDeleteMode()) {
			mInBoxAdapter.setDeleteMode(false);
		} else if (mSentBoxAdapter.isDeleteMode()) {
			mSentBoxAdapter.setDeleteMode(false);
		} else {
			// check long click mode
			if (mSelectedBoxType == INBOX_TAB && mInBoxDeletableMails.size() > 0) {
				// find the latest long clicked mail
				int size = mInBoxDeletableMails.size();
				// close the delete toggle
				mInBoxDeletableMails.get(size - 1).setDeletable(false);
				// remove the clicked mail from the list
				mInBoxDeletableMails.remove(size - 1);
				
				
				mInBoxAdapter.notifyDataSetChanged();
			} else if (mSelectedBoxType == SENTBOX_TAB && mSentDeletableMails.size() > 0) {
				// find the latest long clicked mail
				int size = mSentDeletableMails.size();
				// close the delete toggle
				mSentDeletableMails.get(size - 1).setDeletable(false);
				// remove the clicked mail from the list
				mSentDeletableMails.remove(size - 1);
				
				
				mSentBoxAdapter.notifyDataSetChanged();
			} else {
				// jump to the CameraActivity
				if (mLandingMessageId != null) {
					Intent intent = new Intent(this, CameraActivity.class);
					startActivity(intent);
				}
				
				finish();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A "remove_mail" extra whose id matches the played mail removes that mail from the
		// current tab's list.
		if (requestCode == REQUEST_CODE_START_PLAY && resultCode == RESULT_OK) {
			// Parse the parcelable object
			Voicemail voicemail = (Voicemail) data.getParcelableExtra("remove_mail");
			if (voicemail != null && voicemail.getId() == mSelectedVoicemail.getId()) {
				if (mSelectedBoxType == INBOX_TAB) {
					mInBoxMailList.remove(mSelectedVoicemail);
					mInBoxAdapter.notifyDataSetChanged();
				} else {
					mSentBoxMailList.remove(mSelectedVoicemail);
					mSentBoxAdapter.notifyDataSetChanged();
				}
			}
			
			// If want to mark the voice mail as read, send the message mark_as_read.
			int readMailId = data.getIntExtra("read_mail_id", 0);
			if (readMailId > 0 && mSelectedBoxType == INBOX_TAB) {
				// The local read flag is set before the server call so the row can show as read
				// right away.
				mSelectedVoicemail.setIsRead(1);
				VoiceMailParser.mark_as_read(mInstance, mInstance, null, Touch.getInstance().getDeviceId(getApplicationContext()), 
						Touch.getInstance().getDeviceAuthkey(getApplicationContext()), readMailId);
				mInBoxAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/* ================ Event Methods ================ */
	public void startTimeoutTimer() {
		Debug.log("startTimeoutTimer ");
		// Cancelling the old timer keeps only one live, so a new refresh restarts the full
		// 20-second count.
		if (mTimeoutTimer != null) {
			// Reset the timer
			mTimeoutTimer.cancel();
		}
		
		mTimeoutTimer = new CountDownTimer(TIME_OUT_MSEC, TIME_OUT_MSEC) {
			
			@Override
			public void onTick(long millisUntilFinished) {
			}
			
			@Override
			public void onFinish() {
				// Stop refresh animation
				mInBoxPullRefreshListView.onRefreshComplete();
				mSentBoxPullRefreshListView.onRefreshComplete();
			}
		};
		
		mTimeoutTimer.start();
	}
	
	public void stopTimeoutTimer() {
		Debug.log("stopTimeoutTimer ");
		// Does nothing before the first timer exists; afterwards the field stays set, so each
		// later call still ends both animations.
		if (mTimeoutTimer != null) {
			mTimeoutTimer.cancel();
			
			// Stop refresh animation
			mInBoxPullRefreshListView.onRefreshComplete();
			mSentBoxPullRefreshListView.onRefreshComplete();
		}
	}
	
	/**
	 * Sets the inbox mail list.
	 * @param currentPage
	 * @param mailList
	 */
	public void setInBoxMailList(int currentPage, ArrayList<Voicemail> mailList) {
		// Appends the given page after the current mails and records its page number.
		mCurrentInBoxPageNum = currentPage;
		mInBoxMailList.addAll(mailList);
		mInBoxAdapter.notifyDataSetChanged();
	}
	
	/* ================ Private Methods ================ */
	private void selectTab(int whichTab) {
		// Shows one tab, hides the other and moves the context menu to the visible list, then
		// loads it. A tab with mails reloads page 0 silently as REQUEST_NEW; an empty tab resets
		// its page counter and loads page 0 with a loading dialog, and the whole reply is taken as
		// is because the list is empty.
		if (whichTab == INBOX_TAB) {
			mSelectedBoxType = INBOX_TAB;
			mViewInBoxUnderline.setVisibility(View.VISIBLE);
			mInBoxPullRefreshListView.setVisibility(View.VISIBLE);
			// - Attach context menu for this listview
			registerForContextMenu(mListViewInBox);
			mViewSentBoxUnderline.setVisibility(View.INVISIBLE);
			mSentBoxPullRefreshListView.setVisibility(View.INVISIBLE);
			
			if (mInBoxMailList.size() > 0) {
				mRequestType = REQUEST_NEW;
				VoiceMailParser.inbox(this, this, null, Touch.getInstance().getDeviceId(getApplicationContext()), 
						Touch.getInstance().getDeviceAuthkey(getApplicationContext()), 0, 0, PAGE_COUNT);
			} else {
				mCurrentInBoxPageNum = 0;
				VoiceMailParser.inbox(this, this, getString(R.string.txt_loading), Touch.getInstance().getDeviceId(getApplicationContext()), 
						Touch.getInstance().getDeviceAuthkey(getApplicationContext()), 0, mCurrentInBoxPageNum, PAGE_COUNT);
			}
		} else {
			mSelectedBoxType = SENTBOX_TAB;
			mViewInBoxUnderline.setVisibility(View.INVISIBLE);
			mInBoxPullRefreshListView.setVisibility(View.INVISIBLE);
			// - Attach context menu for this listview
			registerForContextMenu(mListViewSentBox);
			mViewSentBoxUnderline.setVisibility(View.VISIBLE);
			mSentBoxPullRefreshListView.setVisibility(View.VISIBLE);
			
			if (mSentBoxMailList.size() > 0) {
				mRequestType = REQUEST_NEW;
				VoiceMailParser.sentbox(this, this, null, Touch.getInstance().getDeviceId(getApplicationContext()), 
						Touch.getInstance().getDeviceAuthkey(getApplicationContext()), 0, 0, PAGE_COUNT);
			} else {
				mCurrentSentBoxPageNum = 0;
				VoiceMailParser.sentbox(this, this, getString(R.string.txt_loading), Touch.getInstance().getDeviceId(getApplicationContext()), 
						Touch.getInstance().getDeviceAuthkey(getApplicationContext()), 0, mCurrentSentBoxPageNum, PAGE_COUNT);
			}
		}
	}
	
	/**
	 * A callback when a voicemail item has been clicked.
	 */
	private void procVoicemailItemClick(Voicemail voicemail) {
		// download files
		Debug.log(voicemail.getTouchedLocations());
		// Both the audio and the background image URL must be non-empty; otherwise a notice names
		// the missing one, with audio checked first.
		if (voicemail.getAudioUrl() != null && !voicemail.getAudioUrl().isEmpty()) {
			if (voicemail.getBackgroundImageUrl() != null && !voicemail.getBackgroundImageUrl().isEmpty()) {
				mSelectedVoicemail = voicemail;
				// download mp3 and photo
				mAudioUrl = voicemail.getAudioUrl();
				mPhotoUrl = voicemail.getBackgroundImageUrl();
				
				File fileAudio = FileUtils.getFileAtApplicationDir(this, 
						"tmp", 
						FILE_NAME_MSG_AUDIO);
				
				if (fileAudio.exists()) {
					fileAudio.delete();
				}
				
				try {
					FileOutputStream outStreamAudio = new FileOutputStream(fileAudio);
					
					// Only the audio download starts here; onDownloadTaskDidFinished starts the
					// photo when the audio ends, so the two run one after the other.
					mAudioDownloadTask = new DownloadTask(mInstance, mAudioUrl, outStreamAudio);
					mAudioDownloadTask.start();
					
					// The dialog stays up until the photo download finishes; cancelling it cancels
					// whichever download tasks are set.
					AlertDialogs.showProgressDialog(this,
							getResources().getString(R.string.txt_loading),
							false,
							new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									// cancel process
									AlertDialogs.dismissProgressDialog();
									
									if (mAudioDownloadTask != null) {
										mAudioDownloadTask.cancel();
									}
									if (mPhotoDownloadTask != null) {
										mPhotoDownloadTask.cancel();
									}
								}
							});
				} catch (IOException e) {
					Debug.exception("IOException in InBoxFragment, e:" + e.getMessage());
				}
			} else {
				// no photo
				AlertDialogs.showSimpleAlert(this, 
						R.string.txt_notice,
						R.string.txt_empty_photo,
						R.string.txt_confirm,
						null);
			}
		} else {
			// no audio
			AlertDialogs.showSimpleAlert(this, 
					R.string.txt_notice,
					R.string.txt_empty_audio,
					R.string.txt_confirm,
					null);
		}
	}
	
	/* ================ Members ================ */
	private AdapterView.OnItemClickListener mOnInBoxItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View v, int idx, long arg3) {
			// Process action
			if (mInBoxMailList.size() > 0) {
				// In delete mode, or right after a long press, a tap does not open the mail; the
				// long-press case just clears the flag.
				if (!mInBoxAdapter.isDeleteMode() && !mIsLongClicked) {
					Voicemail voicemail = mInBoxAdapter.getItem(idx - 1);	// exclude header view
					procVoicemailItemClick(voicemail);
				} else {
					mIsLongClicked = false;
				}
			}
		}
	};
	
	private AdapterView.OnItemClickListener mOnSentItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View v, int idx, long arg3) {
			// Process action
			if (mSentBoxMailList.size() > 0) {
				if (!mSentBoxAdapter.isDeleteMode() && !mIsLongClicked) {
					// A tap on a sent mail offers two choices: index 0 forwards it by id to
					// SelectReceiverActivity, the other plays it through procVoicemailItemClick.
					final Voicemail voicemail = mSentBoxAdapter.getItem(idx - 1);	// exclude header view
					String[] items = {
							getString(R.string.txt_forward_to_others), 
							getString(R.string.txt_check_message)
					};
					AlertDialogs.showSelectableAlertDialog(
							mInstance, 
							items,
							R.string.txt_sent_message, 
							R.string.txt_cancel, 
							0, 
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (which == 0) {
										// forward to others
										Intent intent = new Intent(getApplicationContext(), SelectReceiverActivity.class);
										intent.putExtra("voicemail_id", voicemail.getId());
										startActivity(intent);
										overridePendingTransition(R.anim.activity_slide_up, R.anim.activity_slide_down);
									} else {
										// check message
										procVoicemailItemClick(voicemail);
									}
								}
							}, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// cancel
									dialog.dismiss();
								}
							});
				} else {
					mIsLongClicked = false;
				}
			}
		}
	};

	private AdapterView.OnItemLongClickListener mOnInBoxItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long arg3) {
			
			// select a mail to delete
			if (mInBoxMailList.size() > 0) {
				// Returning false leaves the event unconsumed; mIsLongClicked makes the next item
				// click only clear the flag.
				mIsLongClicked = true;
				Voicemail mail = mInBoxAdapter.getItem(position - 1);	// exclude header view
				mail.setDeletable(true);
				// A second long press on the same mail adds it again, so Back then needs one press
				// per entry.
				mInBoxDeletableMails.add(mail);
				mInBoxAdapter.notifyDataSetChanged();
			}
			
			return false;
		}
	};
	
	private AdapterView.OnItemLongClickListener mOnSentItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long arg3) {
			
			// select a mail to delete
			if (mSentBoxMailList.size() > 0) {
				mIsLongClicked = true;
				Voicemail mail = mSentBoxAdapter.getItem(position - 1);	// exclude header view
				mail.setDeletable(true);
				mSentDeletableMails.add(mail);
				mSentBoxAdapter.notifyDataSetChanged();
			}
			
			return false;
		}
	};
	
	private InBoxVoicemailAdapter.OnDeleteInBoxItemListener mOnDeleteInboxItemListener
			= new InBoxVoicemailAdapter.OnDeleteInBoxItemListener() {
		
		@Override
		public void onDeleteInBoxItem(Voicemail item, int position) {
			// The mail stays in the visible list here; parseRemove drops it at mDeletedIndex once
			// the server confirms and the user closes the notice.
			mDeletedIndex = position;
			mInBoxDeletableMails.remove(item);
			// The reply comes back to onDidFinish under "/voicemail/remove" and is handled by
			// parseRemove.
			VoiceMailParser.remove(mInstance, mInstance, 
					getString(R.string.txt_loading), 
					Touch.getInstance().getDeviceId(getApplicationContext()), 
					Touch.getInstance().getDeviceAuthkey(getApplicationContext()), 
					item.getId(), INBOX_TAB);
		}
	};
	
	private SentBoxVoicemailAdapter.OnDeleteSentBoxItemListener mOnDeleteSentItemListener
			= new SentBoxVoicemailAdapter.OnDeleteSentBoxItemListener() {

		@Override
		public void onDeleteSentBoxItem(Voicemail item, int position) {
			mDeletedIndex = position;
			mSentDeletableMails.remove(item);
			VoiceMailParser.remove(mInstance, mInstance, 
					getString(R.string.txt_loading), 
					Touch.getInstance().getDeviceId(getApplicationContext()), 
					Touch.getInstance().getDeviceAuthkey(getApplicationContext()), 
					item.getId(), SENTBOX_TAB);
		}
	};
	
	@Override
	public void onUpdated(Object data) {
	}

	/**
	 * Every reply stops the timer first, failed or not; successful replies are dispatched by path
	 * and any other path is ignored.
	 */
	@Override
	public void onDidFinish(Parsable result) {
		// Stop refresh animation
		stopTimeoutTimer();
		
		// Analyze the result code from web server
		if (result.getResultCode() == BaseParser.RESULT_CODE_SUCCESS) {
			// Success
			//======================================
			// SentBox
			//======================================
			if (result.getPath().equals("/voicemail/sentbox")) {
				parseSentBox(result);
			//======================================
			// InBox
			//======================================
			} else if (result.getPath().equals("/voicemail/inbox")) {
				parseInBox(result);
			//======================================
			// Remove
			//======================================
			} else if (result.getPath().equals("/voicemail/remove")) {
				parseRemove(result);
			//======================================
			// get_info
			//======================================
			} else if (result.getPath().equals("/voicemail/get_info")) {
				parseGetInfo(result);
			}
		} else {
			// Failed (Shows an alert dialog)
			String errorMsg = result.getResultMsg();
			// Falls back to the generic network error text when the server sends no message.
			if (errorMsg == null || errorMsg.isEmpty()) {
				errorMsg = getString(R.string.txt_network_error);
			}
			AlertDialogs.showSimpleAlert(mInstance, 
					getString(R.string.txt_notice), 
					errorMsg,
					getString(R.string.txt_confirm),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
		}
	}
	
	@Override
	public void onDidCanceled() {
	}

	@Override
	public void onDownloadTaskDidFinished(BufferedOutputStream output, String url) {
		// The URL tells which of the two chained downloads ended: the audio's end starts the photo
		// download, the photo's end closes the dialog and opens the player.
		if (url.equals(mAudioUrl)) {
			File filePhoto = FileUtils.getFileAtApplicationDir(this, 
					"tmp", 
					FILE_NAME_MSG_PHOTO);
			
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
			AlertDialogs.dismissProgressDialog();
			Intent intent = new Intent(MailBoxActivity.this, PlayMsgActivity.class);
    		intent.putExtra("mail", mSelectedVoicemail);
    		intent.putExtra("boxtype", mSelectedBoxType);
    		// Started for a result so onActivityResult can receive the removal and read-mark
    		// extras.
    		startActivityForResult(intent, REQUEST_CODE_START_PLAY);
		}
	}

	@Override
	public void onDownloadTaskCanceled(String url) {
	}
	
	/**
	 * Merges a sentbox page by mail id, with ids taken as newest first. An empty list takes the
	 * whole page; otherwise mRequestType chooses a top or a bottom merge, and a mail whose id is
	 * already present replaces the old one in place.
	 */
	private void parseSentBox(Parsable result) {
		// "page" must be a numeric string; Integer.parseInt throws on null or non-numeric text.
		// The highest page loaded becomes the base for the next pull-from-end request, which asks
		// for page + 1; a refresh of page 0 does not lower it.
		mCurrentSentBoxPageNum = Math.max(mCurrentSentBoxPageNum, Integer.parseInt((String) result.getParsedResult("page")));
		
		ArrayList<Voicemail> list = (ArrayList<Voicemail>) result.getParsedResult("items");
		if (list != null && list.size() > 0) {
			// Sort the new list
			if (mSentBoxMailList.size() == 0) {
				mSentBoxMailList.addAll(list);
			} else {
				if (mRequestType == REQUEST_NEW) {
					// Walks the page from its last mail up so the newest ends on top. Example:
					// list [9,7], page [11,10,9]: 9 replaces index 0, 10 is put on top giving
					// [10,9,7], then 11 on top giving [11,10,9,7].
					for (int i = list.size(); i > 0; i--) {
						Voicemail newMail = list.get(i - 1);
						// loop from top
						for (int k = 0; k < mSentBoxMailList.size(); k++) {
							Voicemail existingMail = mSentBoxMailList.get(k);
							if (existingMail.getId() < newMail.getId()) {
								// add item to the top
								mSentBoxMailList.add(0, newMail);
								break;
							} else if (existingMail.getId() == newMail.getId()) {
								// replace item
								mSentBoxMailList.remove(k);
								mSentBoxMailList.add(k, newMail);
								break;
							}
						}
					}
				} else {
					// Walks the page from its first mail down. Example: list [11,10], page [8,6]:
					// 8 is below the last id 10 and is appended, then 6 is below 8 and is
					// appended, giving [11,10,8,6].
					for (int i = 0; i < list.size(); i++) {
						Voicemail newMail = list.get(i);
						// loop from bottom
						for (int k = mSentBoxMailList.size(); k > 0; k--) {
							Voicemail existingMail = mSentBoxMailList.get(k - 1);
							// The append test reads the list's current last mail, so each appended
							// mail becomes the bound for the next one.
							if (mSentBoxMailList.get(mSentBoxMailList.size() - 1).getId() > newMail.getId()) {
								// add item to the bottom
								mSentBoxMailList.add(newMail);
								break;
							} else if (existingMail.getId() == newMail.getId()) {
								// replace item
								mSentBoxMailList.remove(k-1);
								mSentBoxMailList.add(k-1, newMail);
								break;
							}
						}
					}
				}
			}
		
			mSentBoxAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Same merge as parseSentBox, applied to the inbox list and its page counter.
	 */
	private void parseInBox(Parsable result) {
		// "page" must be a numeric string; Integer.parseInt throws on null or non-numeric text.
		// The highest page loaded becomes the base for the next pull-from-end request, which asks
		// for page + 1; a refresh of page 0 does not lower it.
		mCurrentInBoxPageNum = Math.max(mCurrentInBoxPageNum, Integer.parseInt((String) result.getParsedResult("page")));
		
		ArrayList<Voicemail> list = (ArrayList<Voicemail>) result.getParsedResult("items");
		if (list != null && list.size() > 0) {
			if (mInBoxMailList.size() == 0) {
				mInBoxMailList.addAll(list);
			} else {
				// Sort the new list
				if (mRequestType == REQUEST_NEW) {
					// Walks the page from its last mail up so the newest ends on top, replacing a
					// mail with the same id in place.
					for (int i = list.size(); i > 0; i--) {
						Voicemail newMail = list.get(i - 1);
						// loop from top
						for (int k = 0; k < mInBoxMailList.size(); k++) {
							Voicemail existingMail = mInBoxMailList.get(k);
							if (existingMail.getId() < newMail.getId()) {
								// add item to the top
								mInBoxMailList.add(0, newMail);
								break;
							} else if (existingMail.getId() == newMail.getId()) {
								// replace item
								mInBoxMailList.remove(k);
								mInBoxMailList.add(k, newMail);
								break;
							}
						}
					}
				} else {
					// Appends mails below the current last id and replaces those with a matching
					// id, walking the page from its first mail.
					for (int i = 0; i < list.size(); i++) {
						Voicemail newMail = list.get(i);
						// loop from bottom
						for (int k = mInBoxMailList.size(); k > 0; k--) {
							Voicemail existingMail = mInBoxMailList.get(k - 1);
							if (mInBoxMailList.get(mInBoxMailList.size() - 1).getId() > newMail.getId()) {
								// add item to the bottom
								Debug.log("last add, e id:" + existingMail.getId() + ", n id:" + newMail.getId());
								mInBoxMailList.add(newMail);
								break;
							} else if (existingMail.getId() == newMail.getId()) {
								// replace item
								Debug.log("replace, e id:" + existingMail.getId() + ", n id:" + newMail.getId());
								mInBoxMailList.remove(k-1);
								mInBoxMailList.add(k-1, newMail);
								break;
							}
						}
					}
				}
			}
			
			// notify data set update
			mInBoxAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * The mail leaves the list only when the user confirms the notice, using mDeletedIndex and
	 * whichever tab is selected at that moment.
	 */
	private void parseRemove(Parsable result) {
		AlertDialogs.showSimpleAlert(mInstance, 
				getString(R.string.txt_notice), 
				getString(R.string.txt_voicemail_is_removed),
				getString(R.string.txt_confirm),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mSelectedBoxType == INBOX_TAB) {
							mInBoxMailList.remove(mDeletedIndex);
							mInBoxAdapter.notifyDataSetChanged();
						} else {
							mSentBoxMailList.remove(mDeletedIndex);
							mSentBoxAdapter.notifyDataSetChanged();
						}
					}
				});
	}
	
	private void parseGetInfo(Parsable result) {
		// The "voicemail" result from get_info is opened exactly like a tapped row: download, then
		// play.
		Voicemail mail = (Voicemail) result.getParsedResult("voicemail");
		if (mail != null) {
			procVoicemailItemClick(mail);
		}
	}
	
	/* ================ Event Methods ================ */
	public void onClickSetting(View v) {
		Intent intent = new Intent(MailBoxActivity.this, SettingActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Leaves the same way as Back when nothing is pending, going to CameraActivity first when a
	 * landing message id was given.
	 */
	public void onClickCamera(View v) {
		// jump to the CameraActivity
		if (mLandingMessageId != null) {
			Intent intent = new Intent(this, CameraActivity.class);
			startActivity(intent);
		}
	
		finish();
	}
}
