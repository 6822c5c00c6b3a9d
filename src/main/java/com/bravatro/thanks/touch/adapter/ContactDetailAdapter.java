/*
 * Lists voicemails for a contact detail screen and always reports at least six positions, so empty
 * slots are drawn as blank tiles. Rows are recycled through a Holder that caches the photo and
 * play images. Each bind either loads the thumbnail with Ion or clears it, then sets visibility
 * and a background color from the position.
 */
package com.bravatro.thanks.touch.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.koushikdutta.ion.Ion;
import com.bravatro.thanks.touch.R;
import com.bravatro.thanks.touch.model.Voicemail;

import java.util.List;

public class ContactDetailAdapter extends ArrayAdapter<Voicemail> {

	private List<Voicemail> mItems;
	
	public ContactDetailAdapter(Context context, int textViewResourceId,
			List<Voicemail> objects) {
		super(context, textViewResourceId, objects);
		mItems = objects;
	}
	
	@Override
	public int getCount() {
		// Pads the count to six. With 2 voicemails the view asks for 6 positions, and positions 2
		// to 5 have no item; with 8 voicemails it asks for 8.
		return super.getCount() > 6? super.getCount() : 6;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		Holder holder = null;
		
		if(row == null) {
			row = ((Activity)this.getContext()).getLayoutInflater().inflate(R.layout.item_contact_detail, null);
			holder = new Holder(row);
			row.setTag(holder);
		} else {
			holder = (Holder) row.getTag();
		}
		
		Voicemail item = null;
		// Positions past the real data are padding, so getItem is called only for indexes inside
		// mItems.
		if(position < mItems.size()) {
			item = this.getItem(position);
		}
		
		if(item != null) {
			if(item.getBackgroundThumbImageUrl() != null && 
					!item.getBackgroundThumbImageUrl().isEmpty()) {
				Ion.with(holder.image_view_photo).load(item.getBackgroundThumbImageUrl());
			} else {
				// A recycled row may still hold another item's photo, so the image is cleared when
				// there is no thumbnail.
				holder.image_view_photo.setImageDrawable(null);
			}
			
			holder.image_view_play.setVisibility(View.VISIBLE);
			holder.image_view_photo.setVisibility(View.VISIBLE);
			
		} else {
			holder.image_view_play.setVisibility(View.INVISIBLE);
			holder.image_view_photo.setVisibility(View.INVISIBLE);
		}
		
		// Alternates the two colors and swaps their order every second pair: position 0 is gray, 1
		// white, 2 white, 3 gray, 4 gray, 5 white.
		if((position/2)%2 == 1) {
			if(position%2 == 1) {
				row.setBackgroundColor(this.getContext().getResources().getColor(R.color.theme_gray04));
			} else {
				row.setBackgroundColor(this.getContext().getResources().getColor(R.color.theme_white01));
			}
		} else {
			if(position%2 == 1) {
				row.setBackgroundColor(this.getContext().getResources().getColor(R.color.theme_white01));
			} else {
				row.setBackgroundColor(this.getContext().getResources().getColor(R.color.theme_gray04));
			}
		}
		
		return row;
	}
	
	private final class Holder {
		private ImageView image_view_photo;
		private ImageView image_view_play;
		
		public Holder(View v) {
			image_view_photo = (ImageView) v.findViewById(R.id.image_view_photo);
			image_view_play = (ImageView) v.findViewById(R.id.image_view_play);
		}
	}
}
