/*
 * Lets the user pick contacts as receivers, then either forwards an existing voicemail to them or
 * passes them on to SendMailActivity. Contacts come from the Touch singleton, or from
 * LoadContactsTask in onResume when none are cached. setContactsSrc stores them and
 * groupingContacts rebuilds mGroups and mContacts, which the adapter reads as the same list
 * objects. The search watcher filters and regroups, while child clicks toggle mSelectedList and
 * mirror names into mReceivers for the horizontal receiver bar.
 */
package com.bravatro.thanks.touch.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.bravatro.thanks.touch.R;
import com.bravatro.thanks.touch.adapter.ReceiverAdapter;
import com.bravatro.thanks.touch.adapter.SelectReceiverAdapter;
import com.bravatro.thanks.touch.db.ConfigAdapter;
import com.bravatro.thanks.touch.json.BaseParser;
import com.bravatro.thanks.touch.json.Parsable;
import com.bravatro.thanks.touch.json.VoiceMailParser;
import com.bravatro.thanks.touch.model.Config;
import com.bravatro.thanks.touch.model.Friend;
import com.bravatro.thanks.touch.model.Touch;
import com.bravatro.thanks.touch.model.Voicemail;
import com.bravatro.thanks.touch.quickscroll.QuickScroll;
import com.bravatro.thanks.touch.task.LoadContactsTask;
import com.bravatro.thanks.touch.task.ParseTask;
import com.bravatro.thanks.touch.ui.AlertDialogs;
import com.bravatro.thanks.touch.ui.HScrollView;
import com.bravatro.thanks.touch.utils.FileUtils;
import com.bravatro.thanks.touch.utils.SoundSearcher;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Implements both listener interfaces so LoadContactsTask reports loaded contacts and
 * VoiceMailParser reports the forward result back to this activity.
 */
public class SelectReceiverActivity extends Activity implements LoadContactsTask.OnLoadContactsTaskListener, ParseTask.ParseListener {

	private HScrollView mHScrollViewReceiver;
	private EditText mEditTextSearchContacts;

	/**
	 * Index 0 holds the receiver label added in onCreate. Later entries are display names, and
	 * when names are added every one but the last gets a trailing comma.
	 */
	private ArrayList<Object> mReceivers;
	/**
	 * Parallel to mGroups: mContacts.get(g) holds the friends shown under header mGroups.get(g).
	 * Both are cleared and refilled in place because the adapter keeps references to these lists.
	 */
	private ArrayList<ArrayList<Friend>> mContacts;
	/**
	 * Friends chosen as receivers, in click order; the adapter receives this list, and it is sent
	 * on as the receiver list.
	 */
	private ArrayList<Friend> mSelectedList;

	// Empty until the contacts are loaded, so a search typed before then finds nothing.
	private ArrayList<Friend> mContactsSrc = new ArrayList<Friend>();
	private ArrayList<String> mGroups;

	private SelectReceiverAdapter mAdapter;
	private ExpandableListView mExpandableListView;
	private TextView mTextViewSendMessage;

	/**
	 * Passed through unchanged to SendMailActivity.
	 */
	private String mTouchedLocations = null;
	/**
	 * A value above 0 makes send forward this voicemail; 0 means a new message is composed.
	 */
	private int mForwardTargetVoicemailId = 0;

	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// A contact is kept if its name sound-matches the query or its phone number contains
			// it as a substring, so typing "12" keeps every number containing "12".
			ArrayList<Friend> searchTmp = new ArrayList<Friend>();
			for (Friend contact : mContactsSrc) {
				if (SoundSearcher.matchString(contact.getName(), s.toString()) || contact.getPhoneNumber().contains(s.toString())) {
					searchTmp.add(contact);
				}
			}
			// An empty field restores the full list together with the send-to-me group; filtered
			// results leave that group out.
			if (mEditTextSearchContacts.getText().length() > 0) {
				groupingContacts(searchTmp, false);
			} else {
				groupingContacts(mContactsSrc, true);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	};

	ExpandableListView.OnChildClickListener mOnChildCilckListener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			// Positions index mContacts directly, so they refer to whichever grouping was built
			// last.
			Friend target = mContacts.get(groupPosition).get(childPosition);
			// Placeholder entry without a contact
			if(target.getName() == null) {
				// Consuming the click keeps the blank trailing Friend that groupingContacts
				// appends from ever being selected.
				return true;
			}

			if (mSelectedList.contains(target)) {
				mSelectedList.remove(target);
				if (mReceivers.size() > 1) {
					// Starts at 1 to skip the label. Names are compared with commas stripped, and
					// the send-to-me entry is compared under the "me" text because that is what
					// was stored for it.
					for (int i = 1; i < mReceivers.size(); i++) {
						String targetName = (String) mReceivers.get(i);
						String compared = target.getName();
						if (compared.equals(getString(R.string.txt_send_to_me))) {
							compared = getString(R.string.txt_me);
						}
						if (compared.equals(targetName.replace(",", ""))) {
							mReceivers.remove(targetName);
						}
					}
				}
				// Size 1 means only the label remains, so the bar is hidden. Otherwise the new
				// last name loses its comma: removing Bob from ["Receiver","Ann,","Bob"] leaves
				// ["Receiver","Ann,"], which becomes ["Receiver","Ann"].
				if (mReceivers.size() == 1) {
					mHScrollViewReceiver.setVisibility(View.GONE);
				} else {
					String lastName = (String)mReceivers.get(mReceivers.size() - 1);
					mReceivers.set(mReceivers.size() - 1, lastName.replace(",", ""));
					mHScrollViewReceiver.drawAllViews();
				}
			} else {
				mSelectedList.add(target);
				StringBuffer receiver = new StringBuffer();
				int i = mReceivers.size();
				// Adding Bob to ["Receiver","Ann"] gives ["Receiver","Ann,","Bob"], so commas
				// separate names in the bar.
				if (i > 1) {
					String addTarget = (String) mReceivers.get(i - 1);
					addTarget += ",";
					mReceivers.remove(i - 1);
					mReceivers.add(addTarget);
				}

				if (target.getName().equals(getString(R.string.txt_send_to_me))) {
					receiver.append(getString(R.string.txt_me));
				} else {
					receiver.append(target.getName());
				}

				mReceivers.add(receiver.toString());
				if (mHScrollViewReceiver.getVisibility() == View.GONE) {
					mHScrollViewReceiver.setVisibility(View.VISIBLE);
				}
				mHScrollViewReceiver.drawAllViews();

			}

			// Refreshes the list so it reflects the changed mSelectedList. The send button shows
			// only while at least one receiver is selected.
			mAdapter.notifyDataSetChanged();
			if (mSelectedList.size() == 0) {
				mTextViewSendMessage.setVisibility(View.GONE);
			} else {
				mTextViewSendMessage.setVisibility(View.VISIBLE);
			}
			return false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_receiver);

		// Restores the shared Touch state and the two extras that onSaveInstanceState wrote.
		// Missing keys read back as null and 0, which are the same defaults the intent path uses.
		if (savedInstanceState != null) {
			Touch touch = savedInstanceState.getParcelable("touch");
			Touch.setTouch(touch);
			mTouchedLocations = savedInstanceState.getString("locations");
			mForwardTargetVoicemailId = savedInstanceState.getInt("voicemail_id");
		} else {
			mTouchedLocations = getIntent().getStringExtra("touched_locations");
			mForwardTargetVoicemailId = getIntent().getIntExtra("voicemail_id", 0);
		}

		mHScrollViewReceiver = (HScrollView) findViewById(R.id.h_scroll_view_selected_receiver);
		mReceivers = new ArrayList<Object>();
		// This label sits at index 0 for the list's lifetime, which the click listener relies on
		// when it skips index 0.
		mReceivers.add(getString(R.string.txt_receiver));
		ReceiverAdapter adapter = new ReceiverAdapter(this, R.layout.item_receiver, mReceivers);
		mHScrollViewReceiver.setAdapter(adapter);
		mHScrollViewReceiver.setVisibility(View.GONE);

		mEditTextSearchContacts = (EditText) findViewById(R.id.edit_text_search_contacts);
		mEditTextSearchContacts.addTextChangedListener(mTextWatcher);
		getWindow()
				.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		mTextViewSendMessage = (TextView) findViewById(R.id.text_view_send_message);
		mTextViewSendMessage.setVisibility(View.GONE);
		mSelectedList = new ArrayList<Friend>();

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditTextSearchContacts.getWindowToken(), 0);

		mGroups = new ArrayList<String>();
		mContacts = new ArrayList<ArrayList<Friend>>();

		// The adapter gets the same list objects that groupingContacts and the click listener
		// mutate, so notifyDataSetChanged is enough to refresh it.
		mAdapter = new SelectReceiverAdapter(SelectReceiverActivity.this, mGroups, mContacts, mSelectedList);
		mExpandableListView = (ExpandableListView) findViewById(R.id.fragment_country_list);
		mExpandableListView.setOnChildClickListener(mOnChildCilckListener);
		mExpandableListView.setAdapter(mAdapter);

		QuickScroll quickscroll = (QuickScroll) findViewById(R.id.quickscroll);
		quickscroll.init(QuickScroll.TYPE_INDICATOR, mExpandableListView, mAdapter, QuickScroll.STYLE_BAR);
		quickscroll.setFixedSize(4);
		quickscroll.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
		quickscroll.setEllipsize(TextUtils.TruncateAt.END);
	}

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
	public void onResume() {
		super.onResume();
		// Contacts are cached on Touch by onLoadComplete, so loading runs only while that cache is
		// empty.
		if (Touch.getInstance().getContacts() == null) {
			LoadContactsTask loadTask = new LoadContactsTask(this, this);
			loadTask.loadContacts(this);
		} else {
			setContactsSrc(Touch.getInstance().getContacts());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (outState != null) {
			outState.putParcelable("touch", Touch.getInstance());
			// Each extra is written only when set, which matches the defaults onCreate reads back.
			if (mTouchedLocations != null) {
				outState.putString("locations", mTouchedLocations);
			}
			if (mForwardTargetVoicemailId > 0) {
				outState.putInt("voicemail_id", mForwardTargetVoicemailId);
			}
		}
		super.onSaveInstanceState(outState);
	}

	public void onClickBack(View v) {
		finish();
	}

	public void onclickSendMessage(View v) {
		String filePath = FileUtils.getFileAtApplicationDir(getApplicationContext(), "tmp", "encorded_audio.mp3").getPath();
		FileUtils.readFileAtPath(filePath);

		// Used to replace a leading 0 in each phone number.
		String country_no = ConfigAdapter.fetchConfigValue(getApplicationContext(), "country_number");

		StringBuffer names = new StringBuffer();
		StringBuffer phone_numbers = new StringBuffer();
		// Names and numbers are joined with "|" in matching order. For example, Ann with "0123"
		// and Bob with "4567", under country number "44", give "Ann|Bob" and "44123|4567".
		for (Friend reciever : mSelectedList) {
			if (names.length() > 0) {
				names.append("|");
				phone_numbers.append("|");
			}
			names.append(reciever.getName());

			String phone = reciever.getPhoneNumber();
			if (phone.charAt(0) == '0') {
				phone_numbers.append(country_no);
				phone_numbers.append(phone.substring(1, phone.length()));
			} else {
				phone_numbers.append(phone);
			}
		}
		// Forward mode sends directly and waits for onDidFinish. Otherwise the selection goes to
		// SendMailActivity and this screen closes.
		if (mForwardTargetVoicemailId > 0) {
			VoiceMailParser.forward(this, this, getString(R.string.txt_loading), Touch.getInstance().getDeviceId(getApplicationContext()), Touch
					.getInstance().getDeviceAuthkey(getApplicationContext()), phone_numbers.toString(), names.toString(), mForwardTargetVoicemailId);
		} else {
			Intent intent = new Intent(getApplicationContext(), SendMailActivity.class);
			intent.putExtra("touched_locations", mTouchedLocations);
			intent.putParcelableArrayListExtra("receiver_list", mSelectedList);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onLoadUpdate(Friend friend) {
	}

	@Override
	public void onLoadComplete(ArrayList<Friend> newList) {
		if (newList != null) {
			Touch.getInstance().setContacts(newList);
			setContactsSrc(newList);
		}
	}

	@Override
	public void onLoadCancel() {
	}

	/**
	 * A null list is ignored, so the previous source and grouping stay in place.
	 */
	private void setContactsSrc(ArrayList<Friend> newList) {
		if (newList != null) {
			mContactsSrc = newList;
			groupingContacts(mContactsSrc, true);
		}
	}

	private void groupingContacts(ArrayList<Friend> src, boolean withMe) {
		mContacts.clear();
		mGroups.clear();

		// Puts a first group holding a synthetic Friend that carries the user's own phone number
		// under the send-to-me name.
		if (withMe) {
			mGroups.add(getString(R.string.txt_send_to_me));
			String phoneNo = Touch.getInstance().getUserInfo().getPhoneNumber();
			ArrayList<Friend> myGroup = new ArrayList<Friend>();
			Friend myContact = new Friend();
			myContact.setName(getString(R.string.txt_send_to_me));
			myContact.setPhoneNumber(phoneNo);
			mContacts.add(myGroup);
			myGroup.add(myContact);
		}

		// Works on a copy so grouped friends can be removed from the pool without altering src,
		// which may be the cached contact list.
		ArrayList<Friend> modifyList = new ArrayList<Friend>();
		modifyList.addAll(src);

		ArrayList<Friend> lastGroup = null;
		// For each grouping character in order, friends whose first letter, digit or underscore
		// sound-matches it form that group and leave the pool, so later characters cannot claim
		// them. Empty groups are skipped. For example, "(Ann)" strips to "Ann" and is tested on
		// "A".
		for (int i = 0; i < Config.GROUPING_CHAR.length; i++) {
			ArrayList<Friend> group = new ArrayList<Friend>();
			String c = String.valueOf(Config.GROUPING_CHAR[i]);
			for (Iterator<Friend> iterator = modifyList.iterator(); iterator.hasNext();) {
				Friend f = iterator.next();
				String name = f.getName().replaceAll("[^\\p{L}\\p{N}_]", "");
				if (name.length() > 0) {
					String firstChar = name.substring(0, 1);
					if (SoundSearcher.matchString(firstChar, c)) {
						group.add(f);
					}
				}
			}
			if (group.size() > 0) {
				mContacts.add(group);
				mGroups.add(c);
				lastGroup = group;

				for (Friend f : group) {
					modifyList.remove(f);
				}
			}
		}
		// Leftovers, including names that strip to nothing, go under "#". Either way a blank
		// Friend ends the final group, and the click listener ignores it.
		if (modifyList.size() > 0) {
			mGroups.add("#");
			modifyList.add(new Friend());
			mContacts.add(modifyList);
		} else {
			if (lastGroup != null) {
				lastGroup.add(new Friend());
			}
		}

		// Every group is expanded, so all contacts are visible without tapping headers.
		for (int i = 0; i < mGroups.size(); i++) {
			mExpandableListView.expandGroup(i);
		}

		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDidFinish(Parsable p) {
		// On success, the compose path shows a notice and then opens the mailbox on the sent box,
		// while the forward path only closes this screen. On failure, the server message is shown,
		// or a network error text when that message is null or empty.
		if (p.getResultCode() == BaseParser.RESULT_CODE_SUCCESS) {
			if (p.getPath().equals("/voicemail/compose")) {
				AlertDialogs.showSimpleAlert(this, R.string.txt_notice, R.string.txt_sent_thanks_message, R.string.txt_confirm,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								SelectReceiverActivity.this.finish();
								Intent intent = new Intent(getApplicationContext(), MailBoxActivity.class);
								intent.putExtra("selected_boxtype", Voicemail.BOX_TYPE_SENTBOX);
								startActivity(intent);
							}
						});
			} else if (p.getPath().equals("/voicemail/forward")) {
				AlertDialogs.showSimpleAlert(this, R.string.txt_notice, R.string.txt_sent_thanks_message, R.string.txt_confirm,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								SelectReceiverActivity.this.finish();
							}
						});
			}
		} else {
			String errMsg = p.getResultMsg();
			if (errMsg == null || errMsg.isEmpty()) {
				errMsg = getString(R.string.txt_network_error);
			}
			AlertDialogs.showSimpleAlert(this, getString(R.string.txt_notice), errMsg, getString(R.string.txt_confirm), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		}
	}

	@Override
	public void onUpdated(Object p) {
	}

	@Override
	public void onDidCanceled() {
	}

}
