/*
 * Lays out the child from createRefreshableView with weight 1, the header placed by the subclass
 * through addStartLayout, and the footer appended after the child. Touches flow from
 * onInterceptTouchEvent and onTouchEvent into pull, which picks a side once and sizes the matching
 * LoadingLayout. On lift they go to release, which either starts a refresh and calls the listener
 * or resets. While mIsRefreshing is set, pulls are ignored until onRefreshComplete scrolls back
 * and hides both layouts.
 */
package com.bravatro.thanks.touch.pulltorefresh;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * Holds a refreshable view with a loading layout at its start and one at its end. Dragging down
 * while the view shows its start, or up while it shows its end, pulls the matching layout out;
 * letting go once it is pulled far enough refreshes until onRefreshComplete is called.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public static enum Mode {
		PULL_FROM_START, PULL_FROM_END, BOTH
	}

	public static interface OnRefreshListener<V extends View> {
		public void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public static interface OnLastItemVisibleListener {
		public void onLastItemVisible();
	}

	/* ================ Constants ================ */
	// Finger travel is divided by this to give the height a loading layout is pulled to.
	private static final float FRICTION = 2.0f;
	// A loading layout pulled to this height (dp) refreshes when the finger lifts.
	private static final int RELEASE_HEIGHT_DP = 60;

	/* ================ Fields ================ */
	private T mRefreshableView;
	private LoadingLayout mHeaderLayout;
	private LoadingLayout mFooterLayout;
	/**
	 * mMode limits which sides may be pulled; mCurrentMode is the side actually chosen, fixed once
	 * a drag has started.
	 */
	private Mode mMode = Mode.PULL_FROM_START;
	private Mode mCurrentMode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> mOnRefreshListener;
	private boolean mIsBeingDragged;
	private boolean mIsRefreshing;
	/**
	 * The y of the last down event; pull measures finger travel from it.
	 */
	private float mInitialY;
	private int mPulledHeight;
	private int mTouchSlop;
	private int mReleaseHeight;

	/**
	 * Forwards each setting to both loading layouts, so callers can style them with one call.
	 */
	private ILoadingLayout mLoadingLayoutProxy = new ILoadingLayout() {

		@Override
		public void setLastUpdatedLabel(CharSequence label) {
			mHeaderLayout.setLastUpdatedLabel(label);
			mFooterLayout.setLastUpdatedLabel(label);
		}

		@Override
		public void setLoadingDrawable(Drawable drawable) {
			mHeaderLayout.setLoadingDrawable(drawable);
			mFooterLayout.setLoadingDrawable(drawable);
		}

		@Override
		public void setPullLabel(CharSequence pullLabel) {
			mHeaderLayout.setPullLabel(pullLabel);
			mFooterLayout.setPullLabel(pullLabel);
		}

		@Override
		public void setRefreshingLabel(CharSequence refreshingLabel) {
			mHeaderLayout.setRefreshingLabel(refreshingLabel);
			mFooterLayout.setRefreshingLabel(refreshingLabel);
		}

		@Override
		public void setReleaseLabel(CharSequence releaseLabel) {
			mHeaderLayout.setReleaseLabel(releaseLabel);
			mFooterLayout.setReleaseLabel(releaseLabel);
		}

		@Override
		public void setTextTypeface(Typeface tf) {
			mHeaderLayout.setTextTypeface(tf);
			mFooterLayout.setTextTypeface(tf);
		}
	};

	/* ================ Method ================ */
	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// Finger travel below this many pixels does not start a pull, so taps and small jitters
		// still reach the child.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 60 dp in pixels, e.g. 90 px at density 1.5; because FRICTION halves the travel, the
		// finger must move 180 px to reach it.
		mReleaseHeight = Math.round(RELEASE_HEIGHT_DP * getResources().getDisplayMetrics().density);

		// The child is created first because the subclass's addStartLayout reaches it through
		// getRefreshableView. The abstract method runs during this constructor, before any field
		// initialisers of the subclass.
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		mHeaderLayout = new LoadingLayout(context, android.R.drawable.arrow_down_float);
		addStartLayout(mHeaderLayout);
		mFooterLayout = new LoadingLayout(context, android.R.drawable.arrow_up_float);
		addView(mFooterLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	/**
	 * Puts the start loading layout in place, at the start of the refreshable view.
	 */
	protected abstract void addStartLayout(View layout);

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public ILoadingLayout getLoadingLayoutProxy() {
		return mLoadingLayoutProxy;
	}

	public void setMode(Mode mode) {
		mMode = mode;
		// With BOTH, the start side is the current side until a pull picks one.
		mCurrentMode = (mode == Mode.BOTH) ? Mode.PULL_FROM_START : mode;
	}

	/**
	 * The side of the running or the last pull.
	 */
	public Mode getCurrentMode() {
		return mCurrentMode;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public void onRefreshComplete() {
		mIsRefreshing = false;
		// Undoes the scroll used to show the footer; the header needs no scroll, and reset hides
		// it.
		scrollTo(0, 0);
		mHeaderLayout.reset();
		mFooterLayout.reset();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mInitialY = event.getY();
			mIsBeingDragged = false;
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			pull(event.getY());
		}
		// Once pull has started a drag this returns true, and the rest of the gesture goes to
		// onTouchEvent instead of the child.
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mInitialY = event.getY();
			mIsBeingDragged = false;
			// Claiming the down keeps this view receiving the moves when no child took the touch.
			return true;
		case MotionEvent.ACTION_MOVE:
			pull(event.getY());
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mIsBeingDragged) {
				mIsBeingDragged = false;
				// Sizes the layout to the final finger position first, so the release check uses
				// the last height.
				pull(event.getY());
				// Only a real lift past the release height starts a refresh; a cancel always
				// resets.
				release(event.getActionMasked() == MotionEvent.ACTION_UP && mPulledHeight >= mReleaseHeight);
			}
			return true;
		}
		return false;
	}

	/**
	 * Starts a pull once the finger moved past the touch slop towards a side the view is ready at,
	 * then sizes that side's loading layout to the finger.
	 */
	private void pull(float y) {
		if (mIsRefreshing) {
			return;
		}
		float distance = y - mInitialY;
		if (!mIsBeingDragged) {
			// The first move past the slop fixes the side: down for the start, up for the end,
			// each only if mMode allows it and the view is at that edge. Otherwise nothing happens
			// yet.
			if (distance > mTouchSlop && mMode != Mode.PULL_FROM_END && isReadyForPullStart()) {
				mCurrentMode = Mode.PULL_FROM_START;
			} else if (distance < -mTouchSlop && mMode != Mode.PULL_FROM_START && isReadyForPullEnd()) {
				mCurrentMode = Mode.PULL_FROM_END;
			} else {
				return;
			}
			mIsBeingDragged = true;
		}
		if (mCurrentMode == Mode.PULL_FROM_END) {
			distance = -distance;
		}
		// Example: 150 px of travel gives 75 px; moving back past the start point clamps to 0
		// instead of going negative.
		mPulledHeight = Math.max(0, Math.round(distance / FRICTION));
		showLoadingLayout(mPulledHeight, mPulledHeight >= mReleaseHeight ? LoadingLayout.STATE_RELEASE : LoadingLayout.STATE_PULL);
	}

	private void release(boolean refresh) {
		if (!refresh) {
			onRefreshComplete();
			return;
		}
		// This is set before the listener runs, so an onRefreshComplete called from inside
		// onRefresh ends the refresh correctly.
		mIsRefreshing = true;
		// While refreshing, the layout stays at the release height, whatever height it was pulled
		// to.
		showLoadingLayout(mReleaseHeight, LoadingLayout.STATE_REFRESHING);
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(this);
		}
	}

	private void showLoadingLayout(int height, int state) {
		if (mCurrentMode == Mode.PULL_FROM_END) {
			// The footer hangs below the bottom edge (its negative margin keeps the refreshable
			// view's size), and scrolling this view up by its height brings it in.
			((LayoutParams) mFooterLayout.getLayoutParams()).bottomMargin = -height;
			mFooterLayout.show(height, state);
			scrollTo(0, height);
		} else {
			mHeaderLayout.show(height, state);
		}
	}
}
