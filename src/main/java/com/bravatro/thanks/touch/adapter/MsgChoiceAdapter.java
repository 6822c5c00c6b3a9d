/*
 * Draws each Message as a fixed-width image tile for a UIAdapter-backed chooser. It inflates a
 * fresh view for each position and styles the tile by the message's selected flag.
 */
package com.bravatro.thanks.touch.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bravatro.thanks.touch.R;
import com.bravatro.thanks.touch.model.Message;

import java.util.ArrayList;

public class MsgChoiceAdapter extends UIAdapter<Object> {

	private int mItemWidth;
	
	public MsgChoiceAdapter(Context context, int resourceId,
			ArrayList<Object> data, int itemWidth) {
		super(context, resourceId, data);
		
		mItemWidth = itemWidth;
	}

	@Override
	public View getView(int pos, ViewGroup container) {
		Message msg = (Message)this.getItem(pos);
		View view = ((Activity) this.getContext()).getLayoutInflater().inflate(
				this.getResourceId(), null);
		ImageView imageViewMessage = (ImageView) view
				.findViewById(R.id.image_view_message);
		imageViewMessage.getLayoutParams().width = mItemWidth;
		imageViewMessage.setImageResource(msg.getTextImageResId());

		// The selected message uses its selected background at 0.9 opacity, and all others use the
		// normal background at 0.3, so the chosen one stands out.
		if (msg.getIsSelected()) {
			imageViewMessage.setBackgroundColor(msg.getBgColorSelected());
			imageViewMessage.setAlpha(0.9f);
		} else {
			imageViewMessage.setBackgroundColor(msg.getBgColorNormal());
			imageViewMessage.setAlpha(0.3f);
		}

		return view;
	}
}
