/*
 * Wraps view animations so that one listener learns, together with a caller-given id, when they
 * start, repeat or end. The single-shot methods start their animation on the view at once, while
 * the add methods collect animations into one shared AnimationSet that startAnimationSet runs
 * later, so those must be called first. This object listens to every animation it starts, and when
 * a move started by moving ends, it places the view at the target point. It also drives a
 * frame-by-frame AnimationDrawable: buildAnimatedImage has to come first, since adding frames,
 * starting and stopping do nothing while that drawable is absent.
 */
package com.bravatro.thanks.touch.animation;

import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class Animator implements Animation.AnimationListener
{
	private Animation mAnimation;
	private AnimationSet mAnimationSet;
	private Point mFromPt;
	private Point mToPt;
	private View mView;
	/**
	 * Receives every callback together with mAnimationID; when null, the callbacks are dropped.
	 */
	private onAnimatiorListener mListener;
	/**
	 * Starts at 0, which matches none of the constants, and only ANIM_TYPE_MOVING changes what
	 * onAnimationEnd does.
	 */
	private int mAnimationType = 0;
	private int mAnimationID;
	private float mScaleToX;
	private float mScaleToY;
	private AnimationDrawable mAnimationDrawable;

	
	public interface onAnimatiorListener
	{
		public void onAnimationStart(int animationID, View view, Animation animation);
		public void onAnimationRepeat(int animationID, View view, Animation animation);
		public void onAnimationEnd(int animationID, View view, Animation animation);
	}
	
	public Animator(int animationID, onAnimatiorListener listener)
	{
		mAnimationID = animationID;
		mListener = listener;
	}
	
	public void buildAnimatedImage(ImageView imgView, boolean repeat)
	{
		mAnimationDrawable = new AnimationDrawable();
		imgView.setImageDrawable(mAnimationDrawable);
		// One-shot when repeat is false; with repeat true the frames loop until stopAnimatedImage.
		mAnimationDrawable.setOneShot(!repeat);	
	}
	
	public void addFrame(Drawable drawable, int duration)
	{
		if( mAnimationDrawable != null )
			mAnimationDrawable.addFrame(drawable, duration);
	}
	
	public void startAnimatedImage()
	{
		if(mAnimationDrawable != null)
			mAnimationDrawable.start();
	}
	
	public void stopAnimatedImage()
	{
		if(mAnimationDrawable != null)
			mAnimationDrawable.stop();
	}
	
	public void scale(View view, long duration, int size, long offset)
	{
		// grows the view's layout size by the given amount, without animating
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();       
		// Example: a 100x50 view with size 20 gets params of 120x70; the cast requires the view's
		// layout params to be FrameLayout params.
		params.width = view.getWidth() + size;
		params.height = view.getHeight() + size;
	    params.gravity = Gravity.LEFT;
	    view.setLayoutParams(params);
	    view.invalidate();
	}

	public void scale(View view, long duration, float fromX, float toX, float fromY, float toY)
	{
		mAnimationType = ANIM_TYPE_SCALE;
		mView = view;
		mScaleToX = toX;
		mScaleToY = toY;
		
		ScaleAnimation animation = null;
		
		animation = new ScaleAnimation(fromX, toX, fromY, toY);
		animation.setDuration(duration);
		animation.setFillEnabled(true);
		animation.setAnimationListener(this);
		view.startAnimation(animation);
	}
	
	public void addRotateOnCenterAnimation(float fromDegrees, float toDegrees, long duration, int repeatCount)
	{
		if (mAnimationSet == null) {
			// false lets each child animation keep its own interpolator instead of sharing the
			// set's.
			mAnimationSet = new AnimationSet(false);
			mAnimationSet.setAnimationListener(this);
		}

		// Both pivots are half of the view's own size, which puts the rotation at its center.
		RotateAnimation animation = new RotateAnimation(fromDegrees, toDegrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5F);
		animation.setDuration(duration);
		animation.setRepeatCount(repeatCount);
		mAnimationSet.addAnimation(animation);
	}

	public void rotateOnCenter(View view, float fromDegrees, float toDegrees, long duration, int repeatCount)
	{
		mAnimationType = ANIM_TYPE_ROTATE;
		RotateAnimation animation = new RotateAnimation(fromDegrees, toDegrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5F);
		animation.setDuration(duration);
		animation.setRepeatCount(repeatCount);
		animation.setAnimationListener(this);
		view.startAnimation(animation);
	}
	
	public void addMovingAnimation(long duration, Point fromPoint, Point ToPoint, long offset)
	{
		if (mAnimationSet == null) {
			mAnimationSet = new AnimationSet(false);
			mAnimationSet.setAnimationListener(this);
		}

		// Each call overwrites the stored points, and mAnimationType is not set here, so a set's
		// end never triggers the view placement in onAnimationEnd unless moving set that type
		// earlier.
		mFromPt = fromPoint;
		mToPt = ToPoint;
		
		TranslateAnimation animation = null;
		
		animation = new TranslateAnimation(0, mToPt.x-mFromPt.x, 0, mToPt.y-mFromPt.y);
		animation.setDuration(duration);
		animation.setFillEnabled(true);
		animation.setStartOffset(offset);
		animation.setAnimationListener(this);
		mAnimation = animation;
		mAnimationSet.addAnimation(animation);
	}
	
	public void startAnimationSet(View view)
	{
		if( mAnimationSet != null )
			view.startAnimation(mAnimationSet);
	}
	
	public static final int ANIM_TYPE_MOVING = 1;
	public static final int ANIM_TYPE_SCALE = 2;
	public static final int ANIM_TYPE_ROTATE = 3;
	
	public void moving(View view, long duration, Point fromPoint, Point ToPoint, long offset, int repeatCount)
	{
		mAnimationType = ANIM_TYPE_MOVING;
		mFromPt = fromPoint;
		mToPt = ToPoint;
		mView = view;
		
		TranslateAnimation animation = null;
		
		// The translation is relative to the current position: moving from (10,20) to (110,50)
		// shifts the view by 100 right and 30 down.
		animation = new TranslateAnimation(0, mToPt.x-mFromPt.x, 0, mToPt.y-mFromPt.y);
		animation.setDuration(duration);
		animation.setFillEnabled(true);
		animation.setStartOffset(offset);
		animation.setAnimationListener(this);
		// The repeat count applies to this translation alone; each repeat calls back
		// onAnimationRepeat.
		animation.setRepeatCount(repeatCount);
		mAnimation = animation;
		view.startAnimation(animation);
	}
	
	public void addFadeAnimation(long duration, float fromAlpha, float toAlpha)
	{
		if (mAnimationSet == null) {
			mAnimationSet = new AnimationSet(false);
			mAnimationSet.setAnimationListener(this);
		}

		Animation animation = new AlphaAnimation(fromAlpha, toAlpha);
		animation.setDuration(duration);
		mAnimationSet.addAnimation(animation);
	}
	
	public void fade(View view, long duration, float fromAlpha, float toAlpha)
	{
		Animation animation = new AlphaAnimation(fromAlpha, toAlpha);
		animation.setDuration(duration);
		animation.setAnimationListener(this);
		view.startAnimation(animation);
	}
	
	@Override
	public void onAnimationEnd(Animation animation)
	{
		if (mAnimationType == ANIM_TYPE_MOVING) {
			// Snaps the view to the target point once the translation ends, for example x=110 and
			// y=50 in the case above, so it stays there rather than jumping back.
			mView.setX(mToPt.x);
			mView.setY(mToPt.y);
			mView.invalidate();
		}
		
		if (mListener != null) {
			// The listener gets mView, stored by the last scale or moving call, and mAnimation,
			// the last translation built, not the animation passed to this method.
			mListener.onAnimationEnd(mAnimationID, mView, mAnimation);
		}
	}
	@Override
	public void onAnimationRepeat(Animation animation)
	{
		if (mListener != null) {
			mListener.onAnimationRepeat(mAnimationID, mView, mAnimation);
		}        
	}
	@Override
	public void onAnimationStart(Animation animation)
	{
		if (mListener != null) {
			mListener.onAnimationStart(mAnimationID, mView, mAnimation);
		}        
	}
}
