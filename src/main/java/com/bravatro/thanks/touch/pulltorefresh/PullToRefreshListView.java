/*
 * Supplies the ListView for PullToRefreshBase, wraps the header loading layout in a frame that
 * becomes the list's header view, and answers the edge checks from the list's visible children. It
 * also watches scrolling so it can call an optional listener when the last row comes into view.
 */
package com.bravatro.thanks.touch.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * A ListView that refreshes when pulled. The start loading layout is the list's only header view,
 * so adapter positions start at 1 in the list's item listeners.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	private OnLastItemVisibleListener mOnLastItemVisibleListener;
	/**
	 * Whether the last row was visible at the previous scroll callback; the listener fires only
	 * when this changes from false to true.
	 */
	private boolean mLastItemVisible;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires once each time the last row comes into view.
				boolean lastItemVisible = totalItemCount > getRefreshableView().getHeaderViewsCount()
						&& firstVisibleItem + visibleItemCount >= totalItemCount;
				// Example: with the first visible item at 10 and 5 of 15 items visible, 15 >= 15,
				// so the last row is visible. The header counts in totalItemCount, so a list that
				// holds only the header never counts.
				if (lastItemVisible && !mLastItemVisible && mOnLastItemVisibleListener != null) {
					mOnLastItemVisibleListener.onLastItemVisible();
				}
				mLastItemVisible = lastItemVisible;
			}
		});
	}

	public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
		mOnLastItemVisibleListener = listener;
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		// The list takes the layout's list attributes (divider, selector...), but not its id or its
		// visibility, which stays with this view.
		ListView listView = new ListView(context, attrs);
		// android.R.id.list, the id that ListActivity and ListFragment look up.
		listView.setId(android.R.id.list);
		listView.setVisibility(View.VISIBLE);
		return listView;
	}

	/**
	 * The layout sits in a frame so that its own height, not ListView's measuring, decides how much
	 * of it shows.
	 */
	@Override
	protected void addStartLayout(View layout) {
		FrameLayout frame = new FrameLayout(getContext());
		frame.addView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		// Added without data and not selectable, so the header cannot be clicked or chosen as an
		// item.
		getRefreshableView().addHeaderView(frame, null, false);
	}

	@Override
	protected boolean isReadyForPullStart() {
		ListView listView = getRefreshableView();
		View first = listView.getChildAt(0);
		// An empty list is always ready; otherwise the first child must be at position 0 with its
		// top not above the top padding, that is, fully scrolled to the start.
		return first == null || (listView.getFirstVisiblePosition() == 0 && first.getTop() >= listView.getPaddingTop());
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ListView listView = getRefreshableView();
		View last = listView.getChildAt(listView.getChildCount() - 1);
		// The same check at the end: the last adapter position is visible and its bottom lies
		// within the bottom padding.
		return last == null || (listView.getLastVisiblePosition() == listView.getCount() - 1
				&& last.getBottom() <= listView.getHeight() - listView.getPaddingBottom());
	}
}
