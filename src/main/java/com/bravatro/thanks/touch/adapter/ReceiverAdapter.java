/*
 * Shows receiver names as text rows for a UIAdapter-backed list, where each item must be a String
 * or the cast in getView throws.
 */
package com.bravatro.thanks.touch.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravatro.thanks.touch.R;

import java.util.ArrayList;

public class ReceiverAdapter extends UIAdapter<Object> {

	public ReceiverAdapter(Context context, int resourceId,
			ArrayList<Object> data) {
		super(context, resourceId, data);
	}

	@Override
	public View getView(int pos, ViewGroup container) {
		String name = (String)this.getItem(pos);
		View view = ((Activity) this.getContext()).getLayoutInflater().inflate(
				this.getResourceId(), null);
		TextView textViewName = (TextView) view.findViewById(R.id.text_view_receiver);
		textViewName.setText(name);
		
		// Position 0 is drawn in gray at the default weight, and every later name is black and
		// bold. Each call inflates a new view, so the bold face never carries over to position 0.
		if(pos == 0) {
			textViewName.setTextColor(Color.parseColor("#808080"));
		} else {
			textViewName.setTextColor(Color.parseColor("#000000"));
			textViewName.setTypeface(textViewName.getTypeface(), Typeface.BOLD);
		}

		return view;
	}
}
