/*
 * Horizontal scroller that snaps to a child's left edge once a drag or fling settles. Lifting the
 * finger starts a task that samples getScrollX every mNewCheck milliseconds and reposts itself
 * until two samples match. onScrollStopped then picks the nearest child edge, scrolls there
 * smoothly and notifies the listener. It expects its single child to be a LinearLayout, which the
 * drawAllViews methods fill from the adapter, so setAdapter must come first.
 */
package com.bravatro.thanks.touch.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.bravatro.thanks.touch.adapter.UIAdapter;

public class HScrollView extends HorizontalScrollView {

	/**
	 * Polling interval in milliseconds between scroll position samples.
	 */
	private int		mNewCheck	= 500;

	private int		mInitialPosition;
	HScrollView		mThisView	= this;

	private OnItemClickListener		onItemClickListener;
	private OnScrollStoppedListener	onScrollStoppedListener;
	private UIAdapter<Object>		mAdapter;

	/**
	 * Equal samples mean the scroll has settled. For example, readings of 340 and then 340 trigger
	 * the snap, while 340 and then 410 store 410 and poll again.
	 */
	private Runnable				mScrollerTask			= new Runnable() {
																@Override
																public void run() {

																	int newPosition = getScrollX();
																	if (mInitialPosition - newPosition == 0) {

																		onScrollStopped();

																	} else {

																		mInitialPosition = getScrollX();
																		postDelayed(
																				mScrollerTask,
																				mNewCheck);
																	}
																}
															};

	public HScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Only finger-up starts polling, because a fling keeps moving after the touch ends.
		if (MotionEvent.ACTION_UP == ev.getAction()) {
			startScrollerTask();
		}

		return super.onTouchEvent(ev);
	}

	public void onScrollStopped() {
		LinearLayout ll = (LinearLayout) getChildAt(0);
		int moveTo = 0;

		// The first child whose right edge lies past scrollX is the one partly cut off at the
		// left. For a child at left 0 with width 200, scrollX 120 is more than 100 past its left
		// edge, so the view snaps to the next child's left (200); scrollX 80 snaps back to 0.
		for (int i = 0; i < ll.getChildCount(); i++) {
			View vi = ll.getChildAt(i);

			if (getScrollX() >= vi.getRight()) {
				continue;
			}

			if ((getScrollX() - vi.getLeft()) > (vi.getMeasuredWidth() / 2)) {
				moveTo = ll.getChildAt(i + 1).getLeft();
			} else {
				moveTo = vi.getLeft();
			}

			break;
		}

		// moveTo stays 0, the start, when no child extends past the current scroll position.
		smoothScrollTo(moveTo, 0);

		if (onScrollStoppedListener != null) {
			onScrollStoppedListener.onScrollStopped(mThisView);
		}
	}

	public void setOnScrollStoppedListener(
			HScrollView.OnScrollStoppedListener listener) {
		onScrollStoppedListener = listener;
	}

	public void setOnItemClickListener(
			HScrollView.OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	public void setAdapter(UIAdapter<Object> adapter) {
		this.mAdapter = adapter;
	}

	public void startScrollerTask() {
		mInitialPosition = getScrollX();
		postDelayed(mScrollerTask, mNewCheck);
	}

	/**
	 * Returns null when pos is at or beyond the child count.
	 */
	public View getChildView(int pos) {

		LinearLayout linear = (LinearLayout) getChildAt(0);

		View view = null;
		if (pos < linear.getChildCount()) {
			view = linear.getChildAt(pos);
		}

		return view;
	}

	private void addSubview(View v) {
		if (v != null) {
			final LinearLayout mLayout = (LinearLayout) getChildAt(0);
			// The index is captured before adding, so it equals the position the view takes. Click
			// handlers are attached only if a listener was already set when the view was added.
			final int postion = mLayout.getChildCount();

			mLayout.addView(v);

			if (onItemClickListener != null) {
				v.setClickable(true);
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onItemClickListener.onItemClick(mThisView,
								postion);
					}
				});
			}
		}
	}

	public void drawAllViews() {

		LinearLayout mLayout = (LinearLayout) getChildAt(0);

		if (mLayout != null) {
			mLayout.removeAllViews();
		}

		// Each adapter view is requested with null as the recycled view and added with the click
		// wiring from addSubview.
		for (int i = 0; i < mAdapter.getCount(); i++) {
			addSubview(mAdapter.getView(i, null));
		}
	}
	
	public void drawAllViews(LinearLayout ll) {
		// Fills a caller-supplied layout without click listeners; removeAllViewsInLayout skips the
		// layout request that removeAllViews would make.
		ll.removeAllViewsInLayout();
		
		
		for(int i=0; i<mAdapter.getCount(); i++) {
			ll.addView(mAdapter.getView(i, null));
		}
	}

	public static interface OnScrollStoppedListener {
		public void onScrollStopped(HScrollView view);
	}

	public static interface OnItemClickListener {
		public void onItemClick(HScrollView vew, int position);
	}
}
