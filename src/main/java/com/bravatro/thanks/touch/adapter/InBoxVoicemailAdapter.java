/*
 * Binds received voicemails to inbox rows, showing sender name, thumbnail, elapsed time, a read or
 * unread look and an optional delete button. Rows are recycled through a Holder, so every bind
 * sets each view's image, color and visibility again for the current item. Deletion is reported to
 * the OnDeleteInBoxItemListener passed to the constructor. setDeleteMode turns delete buttons on
 * for every row by rebinding the list.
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
import com.bravatro.thanks.touch.model.Voicemail;
import com.bravatro.thanks.touch.utils.Utils;

import java.util.List;

public class InBoxVoicemailAdapter extends ArrayAdapter<Voicemail>{
	/**
	 * Called with the voicemail and its adapter position when its delete button is tapped; the
	 * adapter does not remove the item itself.
	 */
	public interface OnDeleteInBoxItemListener {
		public void onDeleteInBoxItem(Voicemail voicemail, int position);
	}

	private Context mContext;

	private LayoutInflater mInflater;
	private OnDeleteInBoxItemListener mOnDeleteInBoxItemListener;
	/**
	 * When true, every row shows its delete button; otherwise only items whose getDeletable is
	 * true show it.
	 */
	private boolean mIsDeleteMode;
	
	public InBoxVoicemailAdapter(Context context, int textViewResourceId,
			List<Voicemail> objects, OnDeleteInBoxItemListener callback) {
		super(context, textViewResourceId, objects);
		mContext = context;

		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mOnDeleteInBoxItemListener = callback;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		final Voicemail item = this.getItem(position);
		Holder holder = null;

		if(row == null) {
			row = mInflater.inflate(R.layout.row_inbox, null);
			holder = new Holder(row);
			row.setTag(holder);
		} else {
			holder = (Holder) row.getTag();
		}

		// Either loads the thumbnail or clears the image, so a recycled row never keeps the
		// previous item's photo.
		if(item.getBackgroundThumbImageUrl() != null &&
				!item.getBackgroundThumbImageUrl().isEmpty()) {
			Ion.with(holder.image_view_photo).load(item.getBackgroundThumbImageUrl());
		} else {
			holder.image_view_photo.setImageDrawable(null);
		}

		holder.text_view_name.setText(item.getUserInfo().getName());
		
		// Utils can return the literal "just_now", which is replaced by the localized text; any
		// other result is shown as returned.
		String elapsedTimeStr = Utils.getElapsedTimeStr(this.getContext(), item.getCreatedAt());
		if(elapsedTimeStr.equals("just_now")) {
			elapsedTimeStr = mContext.getString(R.string.txt_just_now);
		}
		
		holder.text_view_time.setText(elapsedTimeStr);

		// Only the value 1 counts as read; any other value takes the unread branch.
		if(item.getIsRead() == 1) {
			// 읽은 상태.
			holder.linear_layout_bg.setBackgroundResource(R.drawable.xml_row_indox_read);
			holder.text_view_name.setTextColor(Color.parseColor("#909090"));
			holder.image_view_happy.setVisibility(View.INVISIBLE);
			holder.image_view_dot.setVisibility(View.INVISIBLE );
			holder.image_view_sadface.setVisibility(View.INVISIBLE);
			holder.image_view_mail.setImageResource(R.drawable.read_mail);
			holder.image_view_arrow.setVisibility(View.VISIBLE);
			holder.text_view_state.setText(R.string.txt_lbl_read);
			holder.text_view_state.setTextColor(Color.parseColor("#b0375587"));
		} else {
			// 안읽은 상태
			holder.linear_layout_bg.setBackgroundResource(R.drawable.xml_row_indox_receive_not_read);
			holder.image_view_happy.setVisibility(View.VISIBLE);
			holder.image_view_sadface.setVisibility(View.INVISIBLE);
			
			holder.image_view_mail.setImageResource(R.drawable.mail);
			holder.text_view_name.setTextColor(Color.parseColor("#000000"));
			holder.image_view_dot.setImageResource(R.drawable.dot_orange);
			holder.image_view_dot.setVisibility(View.VISIBLE);
			holder.image_view_arrow.setVisibility(View.VISIBLE);
			// The unread branch clears the state text. The read branch sets it back to its label.
			holder.text_view_state.setText("");
		}
	
		if(mIsDeleteMode || item.getDeletable()){
			if(holder.image_view_delete.getVisibility() == View.GONE) {
				holder.image_view_delete.setVisibility(View.VISIBLE);
			}
			
			// The listener is set again on every bind so it captures this row's current item and
			// position, not those of an earlier item shown in the recycled view.
			holder.image_view_delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mOnDeleteInBoxItemListener!=null){
						mOnDeleteInBoxItemListener.onDeleteInBoxItem(item,position);
					}
				}
			});			
		}else{
			// GONE rather than INVISIBLE, so the button takes no space when deletion is off for
			// this row.
			holder.image_view_delete.setVisibility(View.GONE);
		}

		return row;
	}
	
	public void setDeleteMode(boolean mode) {
		mIsDeleteMode = mode;
		// Rebinds all visible rows so the delete buttons appear or disappear at once.
		this.notifyDataSetChanged();
	}
	
	public boolean isDeleteMode() {
		return mIsDeleteMode;
	}
	
	private final class Holder {

		private LinearLayout linear_layout_bg;
		private ImageView image_view_photo;
		private ImageView image_view_happy;
		private ImageView image_view_sadface;
		private TextView text_view_name;
		private ImageView image_view_dot;
		private ImageView image_view_mail;
		private ImageView image_view_arrow;
		private ImageView image_view_delete;
		private TextView text_view_time;
		private TextView text_view_state;

		public Holder(View v) {
			linear_layout_bg = (LinearLayout) v.findViewById(R.id.linear_layout_bg);
			image_view_photo = (ImageView) v.findViewById(R.id.image_view_photo);
			image_view_happy = (ImageView) v.findViewById(R.id.image_view_happy);
			image_view_sadface = (ImageView) v.findViewById(R.id.image_view_sadface);
			text_view_name = (TextView) v.findViewById(R.id.text_view_name);
			image_view_dot = (ImageView) v.findViewById(R.id.image_view_dot);
			image_view_mail = (ImageView) v.findViewById(R.id.image_view_mail);
			image_view_arrow = (ImageView) v.findViewById(R.id.image_view_arrow);
			image_view_delete = (ImageView) v.findViewById(R.id.image_view_delete);
			// The field named for time is bound to the view with id text_view_date.
			text_view_time = (TextView) v.findViewById(R.id.text_view_date);
			text_view_state = (TextView) v.findViewById(R.id.text_view_state);
		}
	}
}
