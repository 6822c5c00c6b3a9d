/*
 * Feeds an expandable receiver picker in which mGroupList holds section titles and mChlidList, at
 * the same index, holds the Friend rows under each title. Each child row shows a check or uncheck
 * image depending on whether mSelectedList contains that Friend, so the selection changes when
 * that shared list is edited and the list redraws. The entry whose name equals the localized
 * send-to-me text gets its own layout, and a group with that title renders as a bare View with no
 * header. Through Scrollable, the quick-scroll indicator shows the title of the group at a
 * position.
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
import com.bravatro.thanks.touch.log.Debug;
import com.bravatro.thanks.touch.model.Friend;
import com.bravatro.thanks.touch.quickscroll.Scrollable;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class SelectReceiverAdapter extends BaseExpandableListAdapter implements Scrollable {
	ArrayList<String> mGroupList;
	/**
	 * Must hold one inner list per entry of mGroupList, because getChild, getChildView and
	 * getChildrenCount index it by group position.
	 */
	ArrayList<ArrayList<Friend>> mChlidList;
	ArrayList<Friend> mSelectedList;
	/**
	 * Cast to Activity to get a layout inflater, so the adapter must be built with an Activity.
	 */
	private final Context mContext;
	
	public SelectReceiverAdapter(Context context, ArrayList<String> groupList, ArrayList<ArrayList<Friend>> childList, ArrayList<Friend> selectedList) {
		mGroupList = groupList;
		mChlidList = childList;
		mSelectedList = selectedList;
		mContext = context;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mChlidList.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, so the same child id appears in every group.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// convertView is not reused, so every call inflates a new row.
		View v = null;
		LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
		Friend friend = mChlidList.get(groupPosition).get(childPosition);
		
		Debug.log("name:"+friend.getName() + ", p:"+friend.getPhoneNumber());

		// The special row is matched by comparing the name with the localized string, so it
		// follows the current language.
		if( friend.getName()!=null && friend.getName().equals(mContext.getString(R.string.txt_send_to_me)) ) {
			v = inflater.inflate(R.layout.row_select_receiver_myself, null);
			ImageView imageViewCheck = (ImageView) v.findViewById(R.id.image_view_check);
			TextView textViewName = (TextView) v.findViewById(R.id.text_view_name);

			textViewName.setText(friend.getName());
			// List.contains relies on Friend's equals to match an entry of the selected list.
			if (mSelectedList.contains(friend)) {
				imageViewCheck.setImageResource(R.drawable.check);
			} else {
				imageViewCheck.setImageResource(R.drawable.uncheck);
			}
		} else {
			v = inflater.inflate(R.layout.row_select_receiver_item, null);
			ImageView imageViewCheck = (ImageView) v.findViewById(R.id.image_view_check);
			TextView textViewName = (TextView) v.findViewById(R.id.text_view_name);
			TextView textViewPhone = (TextView) v.findViewById(R.id.text_view_phone);
			
			if( friend.getName()!=null ) {
				textViewName.setText(friend.getName());
				textViewPhone.setText(friend.getPhoneNumber());
				
				if (mSelectedList.contains(friend)) {
					imageViewCheck.setImageResource(R.drawable.check);
				} else {
					imageViewCheck.setImageResource(R.drawable.uncheck);
				}
			} else {
				// A friend with no name stays in the data but its row is hidden, together with its
				// check image.
				imageViewCheck.setVisibility(View.GONE);
				v.setVisibility(View.GONE);
			}
		}

		return v;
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
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View v = null;
		
		String title = mGroupList.get(groupPosition);

		LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
		// A group with the send-to-me title gets an empty View, so its child appears without a
		// section header.
		if(title.equals(mContext.getString(R.string.txt_send_to_me))) {
			v = new View(mContext);
		} else {
			v = inflater.inflate(R.layout.row_select_receiver_session_header, null);
			TextView textViewTitle = (TextView) v.findViewById(R.id.text_view_group_name);
			textViewTitle.setText(title);
			// The attached listener makes the header clickable, so a tap on it is consumed here
			// and does nothing.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 이벤트 처리 하지 말 것.
				}
			});
		}
		
		return v;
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
	public String getIndicatorForPosition(int childPosition,int groupPosition) {
		// Child comes before group in this signature, and the indicator is that group's title.
		return mGroupList.get(groupPosition);
	}

	@Override
	public int getScrollPosition(int childPosition, int groupPosition) {
		return childPosition;
	}
}
