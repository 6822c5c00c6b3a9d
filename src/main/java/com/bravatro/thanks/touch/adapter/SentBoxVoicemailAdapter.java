/*
 * Binds sent voicemails to list rows that show the recipient name, a background thumbnail loaded
 * through Ion, an elapsed-time label and a mail icon for the sending, unread or read state. Rows
 * are recycled through a Holder stored as the view tag, so each binding sets again the icons and
 * colors that depend on the item. A delete icon appears when the adapter is in delete mode or the
 * item allows deletion, and a tap on it hands the item and its position to the
 * OnDeleteSentBoxItemListener given at construction. setDeleteMode changes the mode and redraws
 * the rows.
 */
package com.bravatro.thanks.touch.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.bravatro.thanks.touch.R;
import com.bravatro.thanks.touch.model.UserInfo;
import com.bravatro.thanks.touch.model.Voicemail;
import com.bravatro.thanks.touch.utils.Utils;

import java.util.List;

public class SentBoxVoicemailAdapter extends ArrayAdapter<Voicemail> {
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Applies to every row, and is changed only through setDeleteMode so that the rows redraw.
	 */
	private boolean mIsDeleteMode;
	private OnDeleteSentBoxItemListener mOnDeleteSentBoxItem;
	
	public SentBoxVoicemailAdapter(Context context, int textViewResourceId, List<Voicemail> objects, OnDeleteSentBoxItemListener onDeleteSentBoxItemListener) {
		super(context, textViewResourceId, objects);
		mContext = context;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mOnDeleteSentBoxItem = onDeleteSentBoxItemListener;
	}
	
	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		Holder holder = null;
		
		View row = v;
		final Voicemail item = getItem(position);
		// Its name is read below with no null check, so every Voicemail needs target user info.
		final UserInfo targetUserInfo = item.getTargetUserInfo();

		// A null view means there is nothing to recycle, so a row is inflated and its child views
		// are cached once in a Holder.
		if(row == null)
		{
			row = mInflater.inflate(R.layout.row_sentbox, null);
			holder = new Holder(row);
			row.setTag(holder);
		} else {
			holder = (Holder) row.getTag();
		}
		
		if (item.getBackgroundThumbImageUrl() != null && !item.getBackgroundThumbImageUrl().isEmpty()) {
			// The thumbnail is loaded only for a non-empty URL; otherwise the image is cleared.
			Ion.with(holder.image_view_photo).load(item.getBackgroundThumbImageUrl());
		} else {
			holder.image_view_photo.setImageDrawable(null);
		}
		
		holder.text_view_name.setText(targetUserInfo.getName());		
		/* display date */
		String dateTime = Utils.getElapsedTimeStr(getContext(), item.getCreatedAt());		
		// The "just_now" marker from getElapsedTimeStr is swapped for the localized text, so the
		// check below compares with that text.
		if (dateTime.equals("just_now")) {
			dateTime = mContext.getString(R.string.txt_just_now);			
		}
		
		// Only an unread item sent just now shows the sending state: blue time, happy icon and the
		// sending-mail image.
		if (dateTime.equals(mContext.getString(R.string.txt_just_now)) && item.getIsRead() == 0) {			
			dateTime = mContext.getString(R.string.txt_sending);
			holder.text_view_time.setText(dateTime);
			holder.text_view_time.setTextColor(Color.parseColor("#375587"));
			holder.image_view_happy.setVisibility(View.VISIBLE);
			holder.image_view_dot.setVisibility(View.INVISIBLE);
			holder.image_view_mail.setImageResource(R.drawable.sending_mail);
		}
		else{
			if (dateTime.equals("just_now")) {
				dateTime = mContext.getString(R.string.txt_sending);
			} else{
				holder.text_view_time.setText(dateTime);
			} 				
			holder.text_view_name.setTextColor(Color.parseColor("#909090"));			
			holder.image_view_happy.setVisibility(View.INVISIBLE);
			holder.text_view_time.setTextColor(Color.parseColor("#909090"));

			// getIsRead is an int flag: 1 shows the read-mail image with no dot, and any other
			// value shows the dot and the sent-mail image.
			if (item.getIsRead() == 1) {
				holder.image_view_dot.setVisibility(View.INVISIBLE);
				holder.image_view_mail.setImageResource(R.drawable.read_mail_alt);
				
			} else {
				holder.image_view_dot.setVisibility(View.VISIBLE);
				holder.image_view_mail.setImageResource(R.drawable.send_mail);
			}
		}
		// In delete mode every row shows the icon; outside it only items whose getDeletable is
		// true keep it.
		if (mIsDeleteMode || item.getDeletable()) { 
			if(holder.image_view_delete.getVisibility() == View.GONE){
				holder.image_view_delete.setVisibility(View.VISIBLE);
			}

			// A new listener is attached on each binding so that the captured item and position
			// match the row's current data.
			holder.image_view_delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnDeleteSentBoxItem != null) {
						mOnDeleteSentBoxItem.onDeleteSentBoxItem(item, position);
					}
				}
			});
		}
		else{
			holder.image_view_delete.setVisibility(View.GONE);
		}

		return row;
	}
	
	/**
	 * notifyDataSetChanged rebinds the visible rows, which applies the new delete-icon visibility.
	 */
	public void setDeleteMode(boolean isDeleteMode) {
		mIsDeleteMode = isDeleteMode;
		notifyDataSetChanged();
	}

	public boolean isDeleteMode() {
		return mIsDeleteMode;
	}

	/**
	 * Caches a row's child views so findViewById runs once per inflated row rather than on each
	 * binding.
	 */
	private final class Holder
	{
		private LinearLayout linear_layout_bg;
		private ImageView image_view_photo;
		private ImageView image_view_happy;
		private ImageView image_view_dot;
		private ImageView image_view_mail;
		private ImageView image_view_arrow;
		private ImageView image_view_delete;
		private TextView text_view_name;
		private TextView text_view_time;

		public Holder(View row)
		{
			linear_layout_bg = (LinearLayout) row.findViewById(R.id.linear_layout_bg);
			image_view_photo = (ImageView) row.findViewById(R.id.image_view_photo);
			image_view_happy = (ImageView) row.findViewById(R.id.image_view_happy);
			image_view_dot = (ImageView) row.findViewById(R.id.image_view_dot);
			image_view_mail = (ImageView) row.findViewById(R.id.image_view_mail);
			image_view_arrow = (ImageView) row.findViewById(R.id.image_view_arrow);
			image_view_delete = (ImageView) row.findViewById(R.id.image_view_delete);
			text_view_name = (TextView) row.findViewById(R.id.text_view_name);
			text_view_time = (TextView) row.findViewById(R.id.text_view_date);
		}
	}

	/**
	 * pos is the position that getView received for the tapped row.
	 */
	public interface OnDeleteSentBoxItemListener {
		public void onDeleteSentBoxItem(Voicemail item, int pos);
	}
}
