/*
 * Shows the device's contacts in an expandable list with a live search box, and opens
 * ContactDetailActivity for the contact the user taps. Contacts come either from the Touch
 * singleton's cache or from LoadContactsTask. A received-history request runs at the same time.
 * Whichever of onLoadComplete and onDidFinish answers second calls setReceivedHistory, which
 * attaches histories to contacts and fills a recent list. groupingContacts rebuilds the two lists
 * the adapter shares, mGroups and mContacts. In grouped mode these start with a "to me" group and
 * an optional recent group, followed by initial-letter groups and a final "#" group.
 */
package com.bravatro.thanks.touch.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.bravatro.thanks.touch.R;
import com.bravatro.thanks.touch.adapter.ContactsAdapter;
import com.bravatro.thanks.touch.db.ConfigAdapter;
import com.bravatro.thanks.touch.json.BaseParser;
import com.bravatro.thanks.touch.json.Parsable;
import com.bravatro.thanks.touch.json.VoiceMailParser;
import com.bravatro.thanks.touch.model.Config;
import com.bravatro.thanks.touch.model.Friend;
import com.bravatro.thanks.touch.model.MailedHistory;
import com.bravatro.thanks.touch.model.Touch;
import com.bravatro.thanks.touch.quickscroll.QuickScroll;
import com.bravatro.thanks.touch.task.LoadContactsTask;
import com.bravatro.thanks.touch.task.ParseTask;
import com.bravatro.thanks.touch.ui.AlertDialogs;
import com.bravatro.thanks.touch.utils.SoundSearcher;

import java.util.ArrayList;

public class ContactsActivity extends Activity implements
		LoadContactsTask.OnLoadContactsTaskListener, ParseTask.ParseListener {
	/**
	 * Full unfiltered contact list; search results and regrouping are always built from it, and it
	 * stays null until contacts arrive.
	 */
	private ArrayList<Friend> mContactsSrc;
	/**
	 * Group titles, kept parallel to mContacts so index i names child list i.
	 */
	private ArrayList<String> mGroups;
	/**
	 * The same list objects are handed to ContactsAdapter in onCreate, so they are cleared and
	 * refilled in place, never reassigned.
	 */
	private ArrayList<ArrayList<Friend>> mContacts;
	
	private ArrayList<MailedHistory> mReceivedHistoryList;

	private EditText mEditTextSearchContacts;
	private ExpandableListView mExpandableListView;
	private ContactsAdapter mContactAdapter;

	private ContactsActivity mInstance;
	/**
	 * True while filtered search results are shown, which means group 0 is a letter group rather
	 * than the "to me" group.
	 */
	private boolean mIsSearching;
	
	/**
	 * Entry for the user themself, built from the user info or restored from saved state, and
	 * always the sole child of the first group in grouped mode.
	 */
	private Friend mMyContact;
	
	/**
	 * Contacts with received history, capped at RECENT_HISTORY_LIST_SIZE and added to mContacts by
	 * reference as the recent group.
	 */
	private ArrayList<Friend> mRecentList;
	
	private final static int RECENT_HISTORY_LIST_SIZE = 7; 

	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// A contact matches if SoundSearcher matches its name against the query or its phone
			// number contains the query as a substring.
			if (mContactsSrc != null) {
				ArrayList<Friend> matches = new ArrayList<Friend>(); 				
				for (Friend contact : mContactsSrc) {
					if (SoundSearcher.matchString(contact.getName(),
							s.toString())) {
						matches.add(contact);
					} else if (contact.getPhoneNumber().contains(
							s.toString())) {
						matches.add(contact);
					}
				}
				// Once the box is empty, the full grouped view with the "to me" and recent groups
				// returns instead of the plain match list.
				if (mEditTextSearchContacts.getText().length() > 0) {
					groupingContacts(matches, false);
				} else {
					groupingContacts(mContactsSrc, true);
				}
			}
		}
	};

	ExpandableListView.OnChildClickListener mOnChildCilckListener = new ExpandableListView.OnChildClickListener() {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			Friend friend = null;
			// In search mode no "to me" group exists, so group 0 is read from mContacts like any
			// other group.
			if (groupPosition == 0 && !mIsSearching) {
				friend = mMyContact;
			} else {				
				friend = mContacts.get(groupPosition).get(
						childPosition);
			}
			Intent intent = new Intent(mInstance,
					ContactDetailActivity.class);
			intent.putExtra("receiver", friend);
			startActivity(intent);
			return false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_contacts);
		
		// Restoring the Touch singleton first matters because the rest of onCreate reads contacts
		// and device credentials from it.
		if (savedInstanceState != null) {
			Touch touch = savedInstanceState
					.getParcelable("touch");
			Touch.setTouch(touch);
			
			mMyContact = savedInstanceState.getParcelable("my_info");
			
			mRecentList = savedInstanceState.getParcelableArrayList("recent_list");
		} else {
			mMyContact = new Friend();
			mMyContact.setName(Touch.getInstance().getUserInfo().getName());
			mMyContact.setPhoneNumber(Touch.getInstance().getUserInfo().getPhoneNumber());
			mMyContact.setIsMyContact(true);
			
			mRecentList = new ArrayList<Friend>();
		}
		mInstance = this;
		mEditTextSearchContacts = (EditText) findViewById(R.id.edit_text_search_contacts);
		mEditTextSearchContacts.addTextChangedListener(mTextWatcher);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard so it does not open over the list when the screen first appears.
		imm.hideSoftInputFromWindow(mEditTextSearchContacts.getWindowToken(),
				0);

		mGroups = new ArrayList<String>();
		mContacts = new ArrayList<ArrayList<Friend>>();

		mContactAdapter = new ContactsAdapter(this, mGroups, mContacts);

		mExpandableListView = ExpandableListView.class
				.cast(findViewById(R.id.fragment_country_list));
		mExpandableListView.setOnChildClickListener(mOnChildCilckListener);
		mExpandableListView.setAdapter(mContactAdapter);

		QuickScroll quickscroll = (QuickScroll) findViewById(R.id.quickscroll);
		quickscroll.init(QuickScroll.TYPE_INDICATOR, mExpandableListView,
				mContactAdapter, QuickScroll.STYLE_BAR);
		quickscroll.setFixedSize(4);
		quickscroll.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
		quickscroll.setEllipsize(TextUtils.TruncateAt.END);
		
		// Contacts already cached in Touch are reused; otherwise LoadContactsTask loads them and
		// reports back through onLoadComplete.
		if (Touch.getInstance().getContacts() == null) {
			LoadContactsTask task = new LoadContactsTask(this, this);
			task.loadContacts(this);
		} else {
			setContactsSrc(Touch.getInstance().getContacts());
		}
		// Runs independently of contact loading; the result arrives in onDidFinish.
		VoiceMailParser.received_history(
				this,
				this,
				null,
				Touch.getInstance()
						.getDeviceId(getApplicationContext()),
				Touch.getInstance().getDeviceAuthkey(
						getApplicationContext()));

	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		EasyTracker.getInstance(this).activityStart(this);// Google Analytics
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		EasyTracker.getInstance(this).activityStop(this);// Google Analytics
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Uses the same keys that onCreate reads back when savedInstanceState is not null.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (outState != null) {
			outState.putParcelable("touch",
					Touch.getInstance());
			outState.putParcelable("my_info", mMyContact);
			outState.putParcelableArrayList("recent_list", mRecentList);
		}
		super.onSaveInstanceState(outState);
	}

	public ArrayList<Friend> getContactsSrc() {
		return mContactsSrc;
	}
	
	/**
	 * Requires both mReceivedHistoryList and mContactsSrc to be set, which the two callers check
	 * before calling.
	 */
	private void setReceivedHistory() {
		String coutryNo = ConfigAdapter.getString(
				getApplicationContext(), "country_number");	
		
		int count = mRecentList.size();
		for(MailedHistory item : mReceivedHistoryList) {	
			
			// A history entry aimed at the user's own number goes to mMyContact and is not matched
			// against the contact list.
			if(mMyContact.getPhoneNumber().equals(item.getTargerUserInfo().getPhoneNumber())) {
				mMyContact.setSentHistory(item);
				continue;
			}
			
			// Each contact's local number is turned into international form before comparing; for
			// example, country number "44" and local "0123" give "44123".
			for (Friend contact : mContactsSrc) {	
				// local number with the leading digit replaced by the country number
				String phoneNumber = coutryNo + contact.getPhoneNumber().substring(1);
				if (phoneNumber.equals(item.getTargerUserInfo()
						.getPhoneNumber())) {
					contact.setSentHistory(item);
					
					// count starts from the entries already listed, including those restored from
					// saved state.
					if (count < RECENT_HISTORY_LIST_SIZE) {
						// A contact already in the recent list with the same phone number, for
						// example from a restored state, is not added again.
						boolean isDuplicated = false;
						for(Friend friend : mRecentList) {
							if(friend.getPhoneNumber().equals(contact.getPhoneNumber())) {
								isDuplicated = true;
								break;
							}
						}
						
						if(!isDuplicated) {
							Friend recentFriend = new Friend();
							recentFriend.setName(item.getTargerUserInfo().getName());
							recentFriend.setPhoneNumber(contact.getPhoneNumber());
							recentFriend.setSentHistory(item);
							recentFriend.setIsRecent(true);
							mRecentList.add(recentFriend);
							
							count++;
						}
					}
				}
			}			
		}
		// In grouped mode, regrouping makes a newly filled recent group appear; in search mode the
		// shown Friend objects already carry their new histories, so a refresh is enough.
		if (!mIsSearching) {
			groupingContacts(mContactsSrc, true);
		} else {
			mContactAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * A null list is ignored, which leaves any previous contacts on screen.
	 */
	private void setContactsSrc(ArrayList<Friend> contacts) {
		if (contacts != null) {
			mContactsSrc = contacts;
			groupingContacts(mContactsSrc, true);
		}

	}

	/**
	 * isGrouping true builds the full view with the "to me" and recent groups; false builds only
	 * letter and "#" groups from the given matches and marks search mode.
	 */
	private void groupingContacts(ArrayList<Friend> contacts,
			boolean isGrouping) {
		mIsSearching = !isGrouping;
		mContacts.clear();
		mGroups.clear();

		if (isGrouping) {
			
			
			mGroups.add(getString(R.string.txt_letter_to_me));
			ArrayList<Friend> childFriend = new ArrayList<Friend>();
			mContacts.add(childFriend);
			childFriend.add(mMyContact);
			
			// The recent group is left out while empty, so a header with no children is never
			// shown.
			if(mRecentList.size() > 0) {
				mGroups.add(getString(R.string.txt_recent_history));
				mContacts.add(mRecentList);
			}
		}
		
		// Works on a copy, so removing grouped contacts never changes the caller's list, which may
		// be mContactsSrc itself.
		ArrayList<Friend> etcContacts = new ArrayList<Friend>();
		etcContacts.addAll(contacts);

		char groupingChar = 0;
		ArrayList<Friend> friends = null;

		// Each contact lands in the first grouping char it matches, because matches are removed
		// from etcContacts before the next char is tried.
		for (int i = 0; i < Config.GROUPING_CHAR.length; i++) {
			friends = new ArrayList<Friend>();
			groupingChar = Config.GROUPING_CHAR[i];
			String query = String.valueOf(groupingChar);
			for (Friend contact : etcContacts) {
				// Symbols are stripped before the first character is taken, so "(Ann)" is grouped
				// by 'A'; a name left empty falls through to "#".
				String name = contact.getName().replaceAll("[^\\p{L}\\p{N}_]", "");
				if (name.length() > 0
						&& SoundSearcher.matchString(name.substring(0, 1),
								query)) {
					friends.add(contact);
				}
			}
			if (friends.size() > 0) {
				mContacts.add(friends);
				mGroups.add(query);

				for (Friend friend : friends) {
					etcContacts.remove(friend);
				}
			}
		}
		// Contacts that matched no grouping char end up in a trailing "#" group.
		if (etcContacts.size() > 0) {
			mGroups.add("#");
			mContacts.add(etcContacts);
		}

		// All groups are expanded so the list reads as a flat, sectioned list.
		for (int i = 0; i < mGroups.size(); i++) {
			mExpandableListView.expandGroup(i);
		}

		mContactAdapter.notifyDataSetChanged();
	}

	public void onClickCamera(View v) {
		finish();
	}

	@Override
	public void onLoadUpdate(Friend friend) {
	}

	/**
	 * Stores the loaded contacts in Touch so a later visit can skip loading. It then applies
	 * history if that request has already finished.
	 */
	@Override
	public void onLoadComplete(ArrayList<Friend> contacts) {
		if (contacts != null) {
			Touch.getInstance().setContacts(contacts);
			setContactsSrc(Touch.getInstance().getContacts());
			
			if(mReceivedHistoryList != null) {
				setReceivedHistory();
			}
		}
	}

	@Override
	public void onLoadCancel() {

	}

	/**
	 * Any failure shows an alert, and confirming it closes this screen.
	 */
	@Override
	public void onDidFinish(Parsable result) {
		if (result.getResultCode() == BaseParser.RESULT_CODE_SUCCESS) {

			// Only the received-history result is handled here; other successful paths are
			// ignored.
			if (result.getPath().equals("/voicemail/received_history")) {

				mReceivedHistoryList = (ArrayList<MailedHistory>) result
						.getParsedResult("items");
				
				if (mContactsSrc != null) {
					setReceivedHistory();
				}
			}
		} else {
			// Falls back to the generic network error text when the server sent no message.
			String errorMsg = result.getResultMsg();
			if (errorMsg == null || errorMsg.isEmpty()) {
				errorMsg = getString(R.string.txt_network_error);
			}
			AlertDialogs.showSimpleAlert(this,
					getString(R.string.txt_notice),
					errorMsg,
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
	public void onUpdated(Object result) {
	}

	@Override
	public void onDidCanceled() {
	}
}
