/*
 * Feeds an expandable list of contacts grouped under header names: mGroupList holds the headers
 * and mChlidList the friends under each, both indexed by the same group position. Each child view
 * is inflated fresh and uses one of three layouts: the user's own entry, a recent contact, or any
 * other contact. Each shows the sent-history count where one exists. The group named by the
 * "letter to me" string gets an empty view instead of a header. Through Scrollable, it answers
 * quick-scroll lookups with the group name and the child position.
 */
package com.bravatro.thanks.touch.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravatro.thanks.touch.R;
import com.bravatro.thanks.touch.model.Friend;
import com.bravatro.thanks.touch.quickscroll.Scrollable;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class ContactsAdapter extends BaseExpandableListAdapter implements Scrollable {

	/**
	 * These are parallel lists: mChlidList needs an entry for every index of mGroupList, since
	 * child counts and child views look it up by group position.
	 */
	ArrayList<String> mGroupList = null;
	ArrayList<ArrayList<Friend>> mChlidList = null;
	private final Context mContext;

	public ContactsAdapter(Context context, ArrayList<String> groupList,
			ArrayList<ArrayList<Friend>> childList) {
		super();
		mGroupList = groupList;
		mChlidList = childList;
		mContext = context;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mChlidList.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// convertView is not reused; every call inflates a new row, so nothing left from an
		// earlier friend has to be reset.
		LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
		View row = null;
		Friend friend = mChlidList.get(groupPosition).get(childPosition);

		// isMyContact is tested before isRecent, so a friend matching both is drawn as the user's
		// own row.
		if (friend.isMyContact()) {
			row = inflater.inflate(R.layout.row_contacts_myself, null);

			TextView textViewName = (TextView) row.findViewById(R.id.text_view_name);
			ImageView imageViewIcon = (ImageView) row.findViewById(R.id.image_view_icon);
			TextView textViewCount = (TextView)row.findViewById(R.id.text_view_count);

			// The own row hides its icon and shows the localized "letter to me" label in place of
			// a name.
			imageViewIcon.setVisibility(View.INVISIBLE);
			textViewName.setText(mContext.getString(R.string.txt_letter_to_me));
			if(friend.getSentHistory() != null) {
				textViewCount.setText(String.valueOf(friend.getSentHistory().getCount()));
			}
		} else if (friend.isRecent()) {
			row = inflater.inflate(R.layout.row_contacts_item, null);

			TextView textViewName = (TextView) row.findViewById(R.id.text_view_name);
			TextView textViewPhone = (TextView) row.findViewById(R.id.text_view_phone);
			ImageView imageViewMail = (ImageView) row.findViewById(R.id.image_view_mail);
			TextView textViewMaiCount = (TextView) row.findViewById(R.id.text_view_mail_count);

			textViewName.setText(friend.getName());
			textViewPhone.setText(friend.getPhoneNumber());
			if(friend.getSentHistory() != null) {
				textViewMaiCount.setText(String.valueOf(friend.getSentHistory().getCount()));
			}
			// Recent contacts always show the count view, even when there is no sent history and
			// its text was not set.
			textViewMaiCount.setVisibility(View.VISIBLE);
		} else {
			row = inflater.inflate(R.layout.row_contacts_item, null);

			TextView textViewName = (TextView) row.findViewById(R.id.text_view_name);
			TextView textViewPhone = (TextView) row.findViewById(R.id.text_view_phone);
			ImageView imageViewMail = (ImageView) row.findViewById(R.id.image_view_mail);
			TextView textViewMaiCount = (TextView) row.findViewById(R.id.text_view_mail_count);

			textViewName.setText(friend.getName());
			textViewPhone.setText(friend.getPhoneNumber());
			if(friend.getSentHistory() != null) {
				textViewMaiCount.setText(String.valueOf(friend.getSentHistory().getCount()));
				textViewMaiCount.setVisibility(View.VISIBLE);
			} else {
				// Other contacts with no sent history hide both the mail icon and the count.
				imageViewMail.setVisibility(View.INVISIBLE);
				textViewMaiCount.setVisibility(View.INVISIBLE);
			}
		}

		return row;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mChlidList.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mGroupList.get(groupPosition);
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public int getGroupCount() {
		return mGroupList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		String groupName = mGroupList.get(groupPosition);

		View row = null;
		LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

		// The group name is compared with the same string resource used for the own row, so that
		// group draws a plain empty View with no title.
		if(groupName.equals(mContext.getString(R.string.txt_letter_to_me))) {
			row = new View(mContext);
		} else {
			row = inflater.inflate(R.layout.row_contacts_group_header, null);

			TextView textViewTitle = (TextView) row.findViewById(R.id.text_view_group_name);
			textViewTitle.setText(groupName);

			// Consume header clicks so the group does not collapse
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
				}
			});
		}

		return row;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public String getIndicatorForPosition(int childposition, int groupposition) {
		// Quick scroll shows the current group's name as its indicator.
		return mGroupList.get(groupposition);
	}

	@Override
	public int getScrollPosition(int childposition, int groupposition) {
		return childposition;
	}
}
