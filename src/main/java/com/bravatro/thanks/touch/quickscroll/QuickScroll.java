/*
 * Lays out a translucent bar and a hidden indicator text in code; init then supplies the
 * ExpandableListView to move and the Scrollable that names each row. Each touch on the bar maps
 * its height to a flat list position, asks the Scrollable for that row's text and selects the row.
 * init must run before the first touch, since scrollListTo uses both objects.
 */
package com.bravatro.thanks.touch.quickscroll;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A bar along the right edge of this view, which lies over the right edge of an
 * ExpandableListView. Touching or dragging the bar scrolls the list to the row at the same
 * relative height and shows that row's indicator text until the finger lifts.
 */
public class QuickScroll extends FrameLayout {

	/* ================ Constants ================ */
	// The only type and style there are: a plain bar with a text indicator.
	public static final int TYPE_INDICATOR = 3;
	public static final int STYLE_BAR = 1;

	private static final int BAR_WIDTH_DP = 24;

	/* ================ Fields ================ */
	private ExpandableListView mListView;
	private Scrollable mScrollable;
	private View mBar;
	private TextView mIndicator;

	/* ================ Method ================ */
	public QuickScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;

		// 24 dp, e.g. 48 px at density 2; the indicator's right margin uses the same width, so the
		// indicator never covers the bar.
		int barWidth = Math.round(BAR_WIDTH_DP * density);
		mBar = new View(context);
		mBar.setBackgroundColor(0x22000000);
		addView(mBar, new LayoutParams(barWidth, LayoutParams.MATCH_PARENT, Gravity.RIGHT));

		mIndicator = new TextView(context);
		mIndicator.setSingleLine(true);
		mIndicator.setGravity(Gravity.CENTER);
		mIndicator.setTextColor(Color.WHITE);
		mIndicator.setBackgroundColor(0xaa000000);
		int padding = Math.round(8 * density);
		mIndicator.setPadding(padding, padding, padding, padding);
		mIndicator.setVisibility(GONE);
		// The indicator shows left of the bar.
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		lp.rightMargin = barWidth;
		addView(mIndicator, lp);
	}

	/**
	 * @param type TYPE_INDICATOR
	 * @param style STYLE_BAR
	 */
	public void init(int type, ExpandableListView listView, Scrollable scrollable, int style) {
		mListView = listView;
		mScrollable = scrollable;
	}

	/**
	 * Makes the indicator this many ems wide.
	 */
	public void setFixedSize(int size) {
		mIndicator.setEms(size);
	}

	public void setTextSize(int unit, float size) {
		mIndicator.setTextSize(unit, size);
	}

	public void setEllipsize(TextUtils.TruncateAt where) {
		mIndicator.setEllipsize(where);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Touches beside the bar go on to the list below.
			if (event.getX() < mBar.getLeft()) {
				// Returning false for the down means the moves and the lift of that gesture are
				// not delivered here either.
				return false;
			}
			scrollListTo(event.getY());
			return true;
		case MotionEvent.ACTION_MOVE:
			scrollListTo(event.getY());
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The list stays at the last selected row; only the indicator hides.
			mIndicator.setVisibility(GONE);
			return true;
		}
		return false;
	}

	/**
	 * Selects the flat list position at the same share of the list as y is of the bar, for
	 * example row 30 of 60 for the middle of the bar.
	 */
	private void scrollListTo(float y) {
		int count = mListView.getCount();
		// An empty list has no row to map to, so touches do nothing.
		if (count == 0) {
			return;
		}
		int position = (int) (y / getHeight() * count);
		// Dragging past the view's edges gives a y below 0 or beyond the height; the clamp keeps
		// the position between 0 and count - 1, e.g. y 650 of 600 with 60 rows gives 65, clamped
		// to 59.
		position = Math.max(0, Math.min(count - 1, position));
		// Converts the flat row into a packed group and child pair; for a group row the child part
		// is -1.
		long packed = mListView.getExpandableListPosition(position);
		// The child index is passed first and the group index second.
		mIndicator.setText(mScrollable.getIndicatorForPosition(ExpandableListView.getPackedPositionChild(packed),
				ExpandableListView.getPackedPositionGroup(packed)));
		mIndicator.setVisibility(VISIBLE);
		// setSelection jumps the list straight to the flat position, with no smooth scroll.
		mListView.setSelection(position);
	}
}
