/*
 * Draws one swatch per Color item for a UIAdapter-backed chooser. It inflates a new view for each
 * position, paints both the row and its image in the item's color, and forces the image to the
 * width given at construction.
 */
package com.bravatro.thanks.touch.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bravatro.thanks.touch.R;
import com.bravatro.thanks.touch.model.Color;

import java.util.ArrayList;

public class ColorChoiceAdapter extends UIAdapter<Object> {
	
	private int mItemWidth;
	
	public ColorChoiceAdapter(Context context, int resourceId,
			ArrayList<Object> data, int itemWidth) {
		super(context, resourceId, data);
		mItemWidth = itemWidth;
	}

	@Override
	public View getView(int pos, ViewGroup container) {
		// Every item in the data list must be a model Color, or this cast throws.
		Color color = (Color)this.getItem(pos);
		View view = ((Activity) this.getContext()).getLayoutInflater().inflate(
				this.getResourceId(), null);
		view.setBackgroundColor(color.getColor());
		
		ImageView imageViewColor = (ImageView) view.findViewById(R.id.image_view);
		imageViewColor.getLayoutParams().width = mItemWidth;
		imageViewColor.setBackgroundColor(color.getColor());
		// The image is drawn at 70 percent opacity over the same color on the row behind it.
		imageViewColor.setAlpha(0.7f);
		return view;
	}
}
