/*
 * Builds its child views in code: an image and a small progress bar side by side, then a column
 * holding the state label and an optional last-updated label. PullToRefreshBase drives it with
 * show while a pull runs and with reset when the pull ends; the ILoadingLayout setters change the
 * texts, the drawable and the typeface at any time. mState records which of the three labels is
 * shown.
 */
package com.bravatro.thanks.touch.pulltorefresh;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravatro.thanks.touch.R;

/**
 * Header or footer of a pull-to-refresh view: a drawable (a spinner while refreshing), the label
 * of the current state and the last-updated label. It stays GONE until a pull shows it.
 */
class LoadingLayout extends LinearLayout implements ILoadingLayout {

	/**
	 * The three states also index mLabels, so their values must stay 0, 1 and 2 in this order.
	 */
	static final int STATE_PULL = 0;
	static final int STATE_RELEASE = 1;
	static final int STATE_REFRESHING = 2;

	private ImageView mImageView;
	private ProgressBar mProgressBar;
	private TextView mTextViewLabel;
	private TextView mTextViewLastUpdated;
	private CharSequence[] mLabels;
	private int mState;

	LoadingLayout(Context context, int drawableId) {
		super(context);
		// 10 dp in pixels, so 20 px at density 2.0; it pads the left and right edges and the gap
		// between the image and the texts.
		int padding = Math.round(10 * getResources().getDisplayMetrics().density);
		setGravity(Gravity.CENTER);
		setPadding(padding, 0, padding, 0);

		mImageView = new ImageView(context);
		mImageView.setImageResource(drawableId);
		addView(mImageView);
		mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		addView(mProgressBar);

		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(VERTICAL);
		texts.setGravity(Gravity.CENTER_HORIZONTAL);
		texts.setPadding(padding, 0, 0, 0);
		mTextViewLabel = new TextView(context);
		texts.addView(mTextViewLabel);
		mTextViewLastUpdated = new TextView(context);
		mTextViewLastUpdated.setVisibility(GONE);
		texts.addView(mTextViewLastUpdated);
		addView(texts);

		mLabels = new CharSequence[] { context.getString(R.string.ptr_pull_label),
				context.getString(R.string.ptr_release_label), context.getString(R.string.ptr_refreshing_label) };
		// Starts hidden in the pull state, so nothing shows before the first show call.
		reset();
	}

	/**
	 * Shows the layout at the given height in pixels in the given state.
	 */
	void show(int height, int state) {
		// This needs layout params, so the layout must already be added to a parent. The params
		// are reassigned only when the height changes, which avoids a layout request on every move
		// at the same height.
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp.height != height) {
			lp.height = height;
			setLayoutParams(lp);
		}
		setVisibility(VISIBLE);
		setState(state);
	}

	void reset() {
		setVisibility(GONE);
		setState(STATE_PULL);
	}

	private void setState(int state) {
		mState = state;
		mTextViewLabel.setText(mLabels[state]);
		// The spinner and the image take turns: exactly one of them is visible in each state.
		mImageView.setVisibility(state == STATE_REFRESHING ? GONE : VISIBLE);
		mProgressBar.setVisibility(state == STATE_REFRESHING ? VISIBLE : GONE);
	}

	private void setLabel(int state, CharSequence label) {
		mLabels[state] = label;
		// Reapplying the current state makes a new label for the state on screen show at once.
		setState(mState);
	}

	@Override
	public void setLastUpdatedLabel(CharSequence label) {
		mTextViewLastUpdated.setText(label);
		// An empty or null label hides the line instead of leaving a blank row.
		mTextViewLastUpdated.setVisibility(TextUtils.isEmpty(label) ? GONE : VISIBLE);
	}

	@Override
	public void setLoadingDrawable(Drawable drawable) {
		mImageView.setImageDrawable(drawable);
	}

	@Override
	public void setPullLabel(CharSequence pullLabel) {
		setLabel(STATE_PULL, pullLabel);
	}

	@Override
	public void setRefreshingLabel(CharSequence refreshingLabel) {
		setLabel(STATE_REFRESHING, refreshingLabel);
	}

	@Override
	public void setReleaseLabel(CharSequence releaseLabel) {
		setLabel(STATE_RELEASE, releaseLabel);
	}

	@Override
	public void setTextTypeface(Typeface tf) {
		mTextViewLabel.setTypeface(tf);
		mTextViewLastUpdated.setTypeface(tf);
	}
}
