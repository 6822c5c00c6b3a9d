/*
 * Plays a received voicemail as a 15-second session in which the audio and a tracking marker that
 * replays the sender's recorded touch path run only while the user holds a finger on the play
 * area. onCreate reads the voicemail from the intent, init() parses its touch path and loads the
 * photo, prefarePlaying() prepares the audio, and changeState() drives the READY, PLAY, PAUSE and
 * END screens. PLAY and PAUSE start and stop two CountDownTimers through resumePlaying() and
 * pausePlaying(), and the time carried across pauses in mOfsElapsedTime keeps the marker, progress
 * bar and countdown aligned. A touch near the marker fires particles and a vibration; after the
 * views fade out, the next tap shows report, remove and reply actions, whose server replies return
 * through onDidFinish.
 */
package com.bravatro.thanks.touch.activity;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.bravatro.thanks.touch.R;
import com.bravatro.thanks.touch.audio.AudioPlayer;
import com.bravatro.thanks.touch.json.BaseParser;
import com.bravatro.thanks.touch.json.Parsable;
import com.bravatro.thanks.touch.json.VoiceMailParser;
import com.bravatro.thanks.touch.log.Debug;
import com.bravatro.thanks.touch.model.Friend;
import com.bravatro.thanks.touch.model.Touch;
import com.bravatro.thanks.touch.model.Voicemail;
import com.bravatro.thanks.touch.task.ParseTask;
import com.bravatro.thanks.touch.ui.AlertDialogs;
import com.bravatro.thanks.touch.ui.ReportDialog;
import com.bravatro.thanks.touch.utils.FileUtils;
import com.bravatro.thanks.touch.utils.ImageUtils;
import com.bravatro.thanks.touch.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayMsgActivity extends Activity implements View.OnTouchListener, ParseTask.ParseListener {

	/**
	 * Screen states stored in mState by changeState(); READY and PAUSE move to PLAY on a touch
	 * down, PLAY moves to PAUSE on a touch up, and END is entered on a touch down once the
	 * background has faded out.
	 */
	public static final int STATE_READY = 1;
	public static final int STATE_PLAY = 2;
	public static final int STATE_PAUSE = 3;
	public static final int STATE_END = 4;

	/**
	 * Upper bound on particles per showParticles() call; the count drawn is 1 to this value
	 * inclusive.
	 */
	private static final int PARTICLE_LIMIT_SIZE = 5;

	/**
	 * Random travel added to a fixed 50 px for each particle, so a particle moves 50 to 250 px
	 * along each axis.
	 */
	private static int PARTICLE_ANIM_DISTANCE = 200;
	private static int VIBRATION_INTERVAL = 200;	// millsec

	/**
	 * Refers to this activity so anonymous listeners can pass it where a Context or ParseListener
	 * is needed.
	 */
	private PlayMsgActivity mInstance;

	private int mSeletedBoxType;
	/**
	 * Stays 0 until STATE_END copies the voicemail id into it; a positive value is returned to the
	 * caller as "read_mail_id".
	 */
	private int mReadMailId;

	private int mState;
	/**
	 * Makes the end-of-session fade start only once per session; prefarePlaying() clears it for a
	 * replay.
	 */
	private boolean mIsPlayViewFadingOout;

	/**
	 * Direction of the heartbeat: true while the marker is at 1.3 scale, so the next animation end
	 * shrinks it to 1.
	 */
	private boolean mIsScaleUp;

	/**
	 * Recorded touch points in path order, stored as fractions of the tracking square's side and
	 * multiplied by mSize when placed on screen.
	 */
	private ArrayList<PointF> mTouchedLocations;
	
	private TextView mTextViewPlayMsg;
	private TextView mTextViewPlayState;
	private TextView mTextViewRemainingSeconds;
	private TextView mTextViewReport;
	private TextView mTextViewReply;
	
	private LinearLayout mLinearLayoutEnd;

	private FrameLayout mFrameLayoutPlay;
	private FrameLayout mFrameLayoutTracking;
	private FrameLayout mFrameLayoutNavigationBar;

	private ImageView mImageViewPhoto;
	private ImageView mImageViewTracking;

	private View mViewBackground;
	private View mViewProgress;
	
	private AudioPlayer mAudioPlayer;

	private long mStartTime;
	private long mElaspsedTime;

	/**
	 * Playing time accumulated over earlier PLAY periods; pausePlaying() adds each period to it
	 * and resumePlaying() subtracts it from the 15000 ms budget.
	 */
	private long mOfsElapsedTime;

	private CountDownTimer mCheckElapsedTimer;
	private CountDownTimer mAnimTimer;

	/**
	 * Side of the square tracking area in px, taken from its measured width.
	 */
	private int mSize;
	/**
	 * Half the tracking image's width, subtracted so a recorded point maps to the image's top-left
	 * corner.
	 */
	private int mOfsSize;

	/**
	 * Vertical band of the tracking square in the play area's coordinates; touches outside it are
	 * not tracked.
	 */
	private int mTrackingLayoutTop;
	private int mTrackingLayoutBottom;

	/**
	 * Finger position relative to the tracking square's top, or null when no finger is down inside
	 * the band.
	 */
	private PointF mCurrentTouchedPoint;
	/**
	 * Point the marker was last moved to by the animation timer; it stays null when the path is
	 * empty, so no hit test runs.
	 */
	private PointF mTrackingPoint;

	/**
	 * Stays 0 when the path is empty, and resumePlaying() then skips the marker animation.
	 */
	private long mTrackingAnimationIntervalMSec;	// 15000 / (# of points)

	private Voicemail mVoicemail;
	private Animator.AnimatorListener mAnimListenerHeartBeat;
	
	private Vibrator mVibrator;
	/**
	 * True while the finger stays on the marker, so the device vibrates once per entry rather than
	 * on every 10 ms tick.
	 */
	private boolean mIsViraated;
	
	private int mAnimationIndex;

	private final int[] mParticleImageResIds = {
		R.drawable.particle_01,
		R.drawable.particle_02,
		R.drawable.particle_03,
		R.drawable.particle_04,
		R.drawable.particle_05,
		R.drawable.particle_06,
		R.drawable.particle_07,
		R.drawable.particle_08,
		R.drawable.particle_09,
		R.drawable.particle_10,
		R.drawable.particle_11,
		R.drawable.particle_12
	};

	/**
	 * Particle animation durations in milliseconds, one drawn at random per particle.
	 */
	private final int[] mParticleAnimIntervalType = {
		400,
		600,
		800,
		1100,
		1600
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_msg);

		// Restores the Touch singleton saved by onSaveInstanceState before the report and remove
		// actions read device credentials from it.
		if(savedInstanceState != null) {
			Touch touch = savedInstanceState.getParcelable("touch");
			Touch.setTouch(touch);
		}
		
		mInstance = this;
		
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		
		mVoicemail = getIntent().getParcelableExtra("mail");
		mSeletedBoxType = getIntent().getIntExtra("boxtype", 0);
		mReadMailId = 0;
		
		mImageViewPhoto = (ImageView)findViewById(R.id.image_view_picture);
		mViewBackground = findViewById(R.id.view_background);

		mFrameLayoutNavigationBar = (FrameLayout)findViewById(R.id.frame_layout_navigation);
		mFrameLayoutPlay = (FrameLayout)findViewById(R.id.frame_layout_play);
		mFrameLayoutTracking = (FrameLayout)findViewById(R.id.frame_layout_tracking);
		mImageViewTracking = (ImageView)findViewById(R.id.image_view_tracking);
		mLinearLayoutEnd = (LinearLayout)findViewById(R.id.linear_layout_end);

		mViewProgress = findViewById(R.id.view_progress);

		mTextViewReport = (TextView)findViewById(R.id.text_view_report);
		mTextViewPlayMsg = (TextView)findViewById(R.id.text_view_play_msg);
		mTextViewReply = (TextView)findViewById(R.id.text_view_reply);
		mTextViewPlayState = (TextView)findViewById(R.id.text_view_play_state);
		mTextViewRemainingSeconds = (TextView)findViewById(R.id.text_view_remaining_seconds);
		
		// The sent box hides the reply button; the box type is also sent to the server in
		// onClickRemove.
		if(mSeletedBoxType == Voicemail.BOX_TYPE_SENTBOX) {
			mTextViewReply.setVisibility(View.GONE);
		}

		// Every touch on the play area goes to onTouch(), which drives the state changes.
		mFrameLayoutPlay.setOnTouchListener(this);
		
		mFrameLayoutTracking.invalidate();
		
		// The pre-draw callback runs after onCreate returns, so init() has already filled
		// mTouchedLocations, and the widths read here are measured values.
		mFrameLayoutTracking.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				try {
					mSize = mFrameLayoutTracking.getWidth();
					int layoutHeight = mFrameLayoutTracking.getHeight();
		        	
		        	// Makes the tracking area a square as wide as it is, centred vertically.
		        	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mSize, mSize);
		        	params.gravity = Gravity.CENTER_VERTICAL;
		        	
					mFrameLayoutTracking.setLayoutParams(params);

					// Band bounds from the height before resizing; e.g. width 720 and height 1100
					// give top 190 and bottom 910.
					mTrackingLayoutTop = layoutHeight / 2 - mSize / 2;
					mTrackingLayoutBottom = layoutHeight / 2 + mSize / 2;
					
					mOfsSize = mImageViewTracking.getWidth() / 2;
                    
					// Puts the marker on the first recorded point before playback starts.
					if( mTouchedLocations.size() > 0) {
						PointF point = mTouchedLocations.get(0);
						
						mImageViewTracking.setX(point.x * mSize - mOfsSize);
						mImageViewTracking.setY(point.y * mSize - mOfsSize);
						
					} else {
						// Without a path, the image's top-left corner is placed at the square's
						// centre.
						PointF point = new PointF(mSize/2, mSize/2);
						mImageViewTracking.setX(point.x);
						mImageViewTracking.setY(point.y);
					}
					
					mImageViewTracking.setVisibility(View.VISIBLE);
					
				} finally {
					// Removing the listener in finally makes this layout pass run only once, even
					// if a step above throws.
					mFrameLayoutTracking.getViewTreeObserver().removeOnPreDrawListener(this);
				}
				
				return true;
			}
		});

		// Heartbeat loop: each animation end queues the opposite scale for 800 ms and re-registers
		// this listener, so the marker pulses between 1 and 1.3 until its animation is cancelled.
		mAnimListenerHeartBeat = new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {

			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				float toScale = 1;
				
				if(mIsScaleUp) {
					toScale = 1f;
					mIsScaleUp = false;
				} else {
					toScale = 1.3f;
					mIsScaleUp = true;
				}
				
				mImageViewTracking.animate().scaleX(toScale);
				mImageViewTracking.animate().scaleY(toScale);
				mImageViewTracking.animate().setDuration(800);
				mImageViewTracking.animate().setListener(this);
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {

			}
		};
		
		// Order matters: init() parses the path that the interval and the marker depend on,
		// prefarePlaying() creates the audio player, and STATE_READY then sets up the first
		// screen.
		init();
		prefarePlaying();
		changeState(STATE_READY);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Analytics sessions are opened here and closed in onStop, bracketing the time the
		// activity is visible.
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		FlurryAgent.onEndSession(this);
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the Touch singleton so onCreate can restore it if the process is recreated.
		if(outState != null) {
			outState.putParcelable("touch", Touch.getInstance());
		}
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onBackPressed() {
		unInit();
		
		// The read id is reported only if STATE_END was reached during this visit.
		if(mReadMailId > 0) {
			Intent intent = new Intent();
			intent.putExtra("read_mail_id", mReadMailId);
			setResult(RESULT_OK, intent);
		}
		
		finish();
	}

	/**
	 * Returning true keeps the whole gesture on this listener, so the later MOVE and UP events
	 * arrive.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			// The background reaches alpha 0 only after the end-of-session fade, so any tap then
			// shows the end screen.
			if(mViewBackground.getAlpha() == 0f) {
				changeState(STATE_END);
			} else {
				
				if(mState == STATE_READY) {
					changeState(STATE_PLAY);
				} else if(mState == STATE_PAUSE) {
					changeState(STATE_PLAY);
				}
				
				// A touch is tracked only when it falls inside the square's band; its y is
				// converted to square coordinates.
				if(mState == STATE_PLAY && y <= mTrackingLayoutBottom && y >= mTrackingLayoutTop) {
					mCurrentTouchedPoint = new PointF();
					mCurrentTouchedPoint.x = x;
					mCurrentTouchedPoint.y = y-mTrackingLayoutTop;

				}
			}
			
		} else if(event.getAction() == MotionEvent.ACTION_UP) {
			// Lifting the finger pauses playback and drops the touch so no hit test runs while
			// paused.
			if(mState == STATE_PLAY) {
				changeState(STATE_PAUSE);
				mCurrentTouchedPoint = null;
			}

		} else if(event.getAction() == MotionEvent.ACTION_MOVE) {
			// A move only updates a touch that began inside the band; one that started outside
			// stays untracked.
			if(mState == STATE_PLAY && mCurrentTouchedPoint != null) {
				mCurrentTouchedPoint.x = x;
				mCurrentTouchedPoint.y = y-mTrackingLayoutTop;
			}
		}
	    
	    return true;
	}

	/**
	 * Parses the touch path and loads the photo; called once from onCreate before
	 * mTouchedLocations is first read.
	 */
	private void init() {
		
		mTouchedLocations = new ArrayList<PointF>();
		
        try {
        	// Wraps the stored path array in an object so JSONObject can parse it; it is read as
        	// an array of paths, each an array of "x,y" strings.
        	String src = "{\"loc\":" + mVoicemail.getTouchedLocations() + "}";
        	Debug.log(src);

        	JSONArray paths = new JSONObject(src).getJSONArray("loc");
        	
	        for (int i=0; i< paths.length(); i++){
	        	JSONArray path = paths.getJSONArray(i);

	        	for( int j=0 ; j< path.length() ; j++) {
	        		// Each point is "x,y": the first token sets x, and any later token overwrites
	        		// y.
	        		String location = (String)path.get(j);
	        		
	        		StringTokenizer tokenParts = new StringTokenizer(location, ",");
	            	
	    			boolean isX = true;
	    			
	    			PointF point = new PointF();
	    			
	    			// On malformed input the exception below stops parsing, and the points added
	    			// so far are kept.
	    			while (tokenParts.hasMoreElements()) {
	    				if(isX) {
	    					point.x = Float.parseFloat(tokenParts.nextToken());
	    					isX = false;
	    				} else {
	    					point.y = Float.parseFloat(tokenParts.nextToken());
	    				}
	    			}
	    			
	    			mTouchedLocations.add(point);
	        	}
	        }
	        
		} catch (Exception e) {
			Debug.exception("Exception in PlayMsgActivity onCreate, e:" + e.getMessage());
		}
        
		// Spreads all points over the 15000 ms session; e.g. 30 points give 500 ms per point.
		if(mTouchedLocations.size() > 0) {
			mTrackingAnimationIntervalMSec = 15000 / mTouchedLocations.size();
		}
		
		// Photo decoded from a file the application keeps in its tmp directory.
		File fileImage = FileUtils.getFileAtApplicationDir(this, "tmp", "msg_photo.jpg");
		
		try {
			Uri uri = Uri.fromFile(fileImage);
			InputStream stream = getContentResolver().openInputStream(uri);
			
			Point screenSize = Utils.getScreenSize(this);
			int inSampleSize = ImageUtils.calculateInSampleSizeFromInputStream(stream, screenSize.x, screenSize.y);
			
			// The first stream is consumed by the size probe, so a second stream is opened to
			// decode the bitmap with the sample size found.
			stream.close();
			
			stream = getContentResolver().openInputStream(uri);
			Bitmap bitmap = ImageUtils.decodeBitmapFromInputStream(stream, inSampleSize);
			stream.close();
			
			mImageViewPhoto.setImageBitmap(bitmap);
			
		} catch (IOException e) {
			Debug.exception("Exceion in PlayMsgActivity, e:" + e.getMessage());
		}
	}
	
	/**
	 * Resets playback to the start with a new audio player; used at creation and by Replay, since
	 * STATE_END discards the old player.
	 */
	private void prefarePlaying() {
		
		File fileAudio = FileUtils.getFileAtApplicationDir(this, "tmp", "msg_audio.mp3");
		
		mAudioPlayer = new AudioPlayer(fileAudio);

		mIsPlayViewFadingOout = false;
		mElaspsedTime = 0;
		mAnimationIndex = 0;
		
		mOfsElapsedTime = 0;
		mStartTime = 0;
		
		showRemainigTime(15);
	}

	private void showRemainigTime(int remainingSeconds) {
		mTextViewRemainingSeconds.setText(String.valueOf(remainingSeconds));
	}

	/**
	 * Starts or resumes the audio and, for the remaining part of the 15000 ms budget, the marker
	 * animation, progress bar and countdown.
	 */
	private void resumePlaying() {
		
		if(mAudioPlayer.isPaused()) {
			mAudioPlayer.resume();
		} else {
			mAudioPlayer.startPlaying();
		}

		// Elapsed time here equals the offset from earlier periods; e.g. after 6000 ms played,
		// 9000 ms remain.
		mStartTime = System.currentTimeMillis();
		mElaspsedTime = System.currentTimeMillis() - mStartTime + mOfsElapsedTime;
		
		long inFutureTime = 15000L - mElaspsedTime;

		// Ticks at the per-point interval, so the marker advances one recorded point per tick.
		if(mTrackingAnimationIntervalMSec > 0) {
			
			mAnimTimer = new CountDownTimer(inFutureTime, mTrackingAnimationIntervalMSec) {
	
				@Override
				public void onTick(long millisUntilFinished) {

					// Maps remaining time to a point index. Example: 30 points at 500 ms with
					// 14000 ms left gives 30 - 28 = 2. A negative result is clamped to the first
					// point, and the last tick, which comes with less than one interval left, to
					// the last point.
					mAnimationIndex = mTouchedLocations.size() - (int)(millisUntilFinished / mTrackingAnimationIntervalMSec);

					if(mAnimationIndex < 0) {
						mAnimationIndex = 0;
					} else if(mAnimationIndex >= mTouchedLocations.size()) {
						mAnimationIndex = mTouchedLocations.size() - 1;
					}
					
					mTrackingPoint = mTouchedLocations.get(mAnimationIndex);
					
					if(mTrackingPoint != null) {
						float targetX = mTrackingPoint.x * mSize - mOfsSize;
						float targetY = mTrackingPoint.y * mSize - mOfsSize;
						
						mImageViewTracking.setX(targetX);
						mImageViewTracking.setY(targetY);
						
						mImageViewTracking.invalidate();
					}
				}
	
				@Override
				public void onFinish() {

				}
				
			};
			
			mAnimTimer.start();
		}
		
		// The bar moves left by one square width over the remaining time; pausing cancels it where
		// it stands, so the next run continues from that x.
		mViewProgress.animate().x(-mSize);
		mViewProgress.animate().setDuration(inFutureTime);
		mViewProgress.animate().setInterpolator(null);
		mViewProgress.animate().start();

		// Ticks every 10 ms to update the countdown, start the fade and test the finger against
		// the marker.
		mCheckElapsedTimer = new CountDownTimer(inFutureTime, 10) {
			
			@Override
			public void onTick(long millisUntilFinished) {

				// Integer division truncates, so 14999 ms shows 14.
				showRemainigTime(Math.round(millisUntilFinished / 1000));

				mElaspsedTime = System.currentTimeMillis() - mStartTime + mOfsElapsedTime;

				// With under 1500 ms left, the four views fade over 1500 ms, reaching alpha 0
				// about when the session ends.
				if(millisUntilFinished < 1500) {

					if(mIsPlayViewFadingOout == false) {

						mIsPlayViewFadingOout = true;
						mViewBackground.animate().alpha(0f);
						mViewBackground.animate().setDuration(1500);
						mViewBackground.animate().start();
						
						mFrameLayoutNavigationBar.animate().alpha(0f);
						mFrameLayoutNavigationBar.animate().setDuration(1500);
						mFrameLayoutNavigationBar.animate().start();

						mFrameLayoutPlay.animate().alpha(0f);
						mFrameLayoutPlay.animate().setDuration(1500);
						mFrameLayoutPlay.animate().start();
						
						mFrameLayoutTracking.animate().alpha(0f);
						mFrameLayoutTracking.animate().setDuration(1500);
						mFrameLayoutTracking.animate().start();
					}
				}
				
			    if(mTrackingPoint != null && mCurrentTouchedPoint != null) {
			    	float targetX = mTrackingPoint.x * mSize - mOfsSize;
			    	float targetY = mTrackingPoint.y * mSize - mOfsSize;

			    	float touchedX = mCurrentTouchedPoint.x;
			    	float touchedY = mCurrentTouchedPoint.y;

			    	// A hit is a finger within mOfsSize + 40 px of the marker position on each
			    	// axis; e.g. a 100 px image gives a 90 px margin.
			    	if(	touchedX >= (targetX - (mOfsSize + 40)) &&
			    		touchedX <= (mOfsSize + 40 + targetX) &&
			    		touchedY >= (targetY - (mOfsSize + 40)) &&
			    		touchedY <= (mOfsSize + 40 + targetY)) {
			    		
			    		showParticles(targetX, targetY);
			    		
			    		// Vibrates on entering the hit area only; leaving it clears the flag so
			    		// the next entry vibrates again.
			    		if(mIsViraated == false) {
			    			mIsViraated = true;
			    			mVibrator.vibrate(VIBRATION_INTERVAL);
			    		}
			    		
			    	} else {
			    		mIsViraated = false;
			    	}
			    		
			    }
			}

			@Override
			public void onFinish() {

			}
		};
		
		mCheckElapsedTimer.start();
	}

	/**
	 * Adds 1 to PARTICLE_LIMIT_SIZE particles at (sx, sy) in the tracking area; each grows from
	 * 0.5 to 1.3, fades, spins once and flies 50 to 250 px per axis in a random direction.
	 */
	private void showParticles(float sx, float sy) {
		// animate particles - Random count, random particle type, random interval, random destination, random amount
		
		int particleNums = (int)((Math.random() * PARTICLE_LIMIT_SIZE)) + 1;
		
		for(int i = 0 ; i < particleNums ; ++ i) {
			int index = (int)(Math.random() * mParticleImageResIds.length);
			
			int particleResId = mParticleImageResIds[index];
			
			index = (int)(Math.random() * mParticleAnimIntervalType.length);
			int interval = mParticleAnimIntervalType[index];

			int xd = 1;
			int yd = 1;
			// An even or odd first digit of a random number picks the sign for each axis.
			int temp = (int)(Math.random() * 10) % 2;
			if(temp == 1)
				xd = -1;
			
			temp = (int)(Math.random() * 10) % 2;
			if(temp == 1)
				yd = -1;
			
			
			int toX = (int)(50 + Math.random() * PARTICLE_ANIM_DISTANCE) * xd + (int)sx;
			int toY = (int)(50 + Math.random() * PARTICLE_ANIM_DISTANCE) * yd + (int)sy;

			final ImageView imageView = new ImageView(this);

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			imageView.setLayoutParams(params);
			
			imageView.setX(sx);
			imageView.setY(sy);
			imageView.setScaleX(0.5f);
			imageView.setScaleY(0.5f);
			imageView.setImageResource(particleResId);
			// Each particle is a new view in the tracking area and removes itself when its
			// animation ends.
			mFrameLayoutTracking.addView(imageView);
			
			imageView.animate().alpha(0.0f);
			imageView.animate().scaleX(1.3f);
			imageView.animate().scaleY(1.3f);
			
			imageView.animate().x(toX);
			imageView.animate().y(toY);
			imageView.animate().rotation(360f);
			imageView.animate().setDuration(interval);
			imageView.animate().setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animator animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					mFrameLayoutTracking.removeView(imageView);
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {

				}
			});
			
			imageView.animate().start();
		}
	}

	/**
	 * Ends a PLAY period; it expects resumePlaying() to have run first, since mCheckElapsedTimer
	 * is cancelled without a null check.
	 */
	private void pausePlaying() {
		// Adds this period to the offset; e.g. 4000 ms played after a 2000 ms offset gives 6000
		// ms.
		if(mStartTime > 0) {
			mOfsElapsedTime = System.currentTimeMillis() - mStartTime + mOfsElapsedTime;
		}
		
		mAudioPlayer.pause();

		if(mAnimTimer != null) {
			mAnimTimer.cancel();
			mAnimTimer = null;
		}
		
		mViewProgress.animate().cancel();
		mCheckElapsedTimer.cancel();
		mCheckElapsedTimer = null;
		
	}

	/**
	 * Stops audio and both timers; the player is dropped, so prefarePlaying() must run before
	 * playing again.
	 */
	private void unInit() {

		if(mAudioPlayer != null && mAudioPlayer.isPlaying()) {
			mAudioPlayer.stopPlaying();
		}
		
		mAudioPlayer = null;

		if(mCheckElapsedTimer != null) {
			mCheckElapsedTimer.cancel();
			mCheckElapsedTimer = null;
		}
		
		if(mAnimTimer != null) {
			mAnimTimer.cancel();
			mAnimTimer = null;
		}
	}

	/**
	 * Stores the state and sets the views for it; PLAY and PAUSE also start and stop playback.
	 */
	private void changeState(int newState) {
		mState = newState;
		
		if(newState == STATE_END) {

			// Marks the voicemail as read for the result returned by Back.
			mReadMailId = mVoicemail.getId();
			mTextViewReport.setVisibility(View.VISIBLE);
			
			// Cancels the heartbeat so the marker stops pulsing on the end screen.
			mImageViewTracking.animate().cancel();
			
			mViewBackground.setVisibility(View.VISIBLE);
			mViewBackground.animate().alpha(1.0f);
			mViewBackground.animate().setDuration(450);
			mViewBackground.animate().start();

			mFrameLayoutNavigationBar.setVisibility(View.VISIBLE);
			mFrameLayoutNavigationBar.animate().alpha(1.0f);
			mFrameLayoutNavigationBar.animate().setDuration(450);
			mFrameLayoutNavigationBar.animate().start();

			mLinearLayoutEnd.setAlpha(0.0f);
			mLinearLayoutEnd.setVisibility(View.VISIBLE);
			mLinearLayoutEnd.animate().alpha(1.0f);
			mLinearLayoutEnd.animate().setDuration(450);
			mLinearLayoutEnd.animate().start();
			
			// The play area's alpha is reset while hidden so a later READY shows it opaque after
			// the fade.
			mFrameLayoutPlay.setVisibility(View.GONE);
			mFrameLayoutPlay.setAlpha(1.0f);

			unInit();
			
		} else {

			mViewBackground.setVisibility(View.VISIBLE);
			mFrameLayoutNavigationBar.setVisibility(View.VISIBLE);
			mFrameLayoutPlay.setVisibility(View.VISIBLE);
			mFrameLayoutTracking.setVisibility(View.VISIBLE);
			
			mLinearLayoutEnd.setVisibility(View.GONE);

			if(newState == STATE_READY) {

				mTextViewReport.setVisibility(View.GONE);
				
		        // Starts the heartbeat: the first animation grows to 1.3, and mIsScaleUp makes its
		        // end listener shrink it back.
		        mImageViewTracking.animate().scaleX(1.3f);
		        mImageViewTracking.animate().scaleY(1.3f);
				mImageViewTracking.animate().setDuration(800);
				mImageViewTracking.animate().setListener(mAnimListenerHeartBeat);
				mIsScaleUp = true;

				mViewBackground.setBackgroundColor(Color.parseColor("#a0375587"));
				// Restoring full alpha matters: onTouch treats alpha 0 as session over and would
				// end a replay on its first tap.
				mViewBackground.setAlpha(1.0f);

				mFrameLayoutTracking.setAlpha(1.0f);

				mTextViewPlayMsg.setVisibility(View.VISIBLE);
				
				if(mSeletedBoxType == Voicemail.BOX_TYPE_INBOX) {
					mTextViewPlayMsg.setText(getString(R.string.txt_playing_msg_01).replace("[NAME]", mVoicemail.getUserInfo().getName()));
				} else {
					mTextViewPlayMsg.setText(getString(R.string.txt_playing_msg_01).replace("[NAME]", mVoicemail.getUserInfo().getName()));
				}

				mTextViewPlayState.setVisibility(View.GONE);
				
				// Returns the progress bar to its start after a replay moved it left.
				mViewProgress.setX(0);
				
			} else if(newState == STATE_PLAY) {

				mTextViewPlayMsg.setVisibility(View.INVISIBLE);
				mTextViewPlayState.setVisibility(View.VISIBLE);
				
				mTextViewPlayState.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.play), null, null, null);
				mTextViewPlayState.setText(R.string.txt_playing);

				// Runs after the labels are set; resumePlaying() reads mOfsElapsedTime to continue
				// where the last pause left off.
				resumePlaying();

			} else if(newState == STATE_PAUSE) {

				mTextViewPlayMsg.setVisibility(View.VISIBLE);
				mTextViewPlayMsg.setText(R.string.txt_playing_msg_02);

				mTextViewPlayState.setVisibility(View.VISIBLE);
				mTextViewPlayState.setText(R.string.txt_pause);

				mTextViewPlayState.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.pause), null, null, null);

				pausePlaying();
			}
		}
	}
	
	/**
	 * Same exit as the hardware Back key: releases playback and returns the read id if the end
	 * screen was reached.
	 */
	public void onClickBack(View view) {
		unInit();

		if(mReadMailId > 0) {
			Intent intent = new Intent();
			intent.putExtra("read_mail_id", mReadMailId);
			setResult(RESULT_OK, intent);
		}

		finish();
	}

	/**
	 * Rebuilds the audio player and clears the time offsets before showing the ready screen again.
	 */
	public void onClickReplay(View view) {
		prefarePlaying();
		changeState(STATE_READY);
	}

	/**
	 * Asks for a report reason, then sends it with the device credentials; the reply arrives in
	 * onDidFinish.
	 */
	public void onClickReport(View view) {

		ReportDialog.showDialog(this, new ReportDialog.onClickListener() {
			
			@Override
			public void onClickReport(int reason) {
				// mInstance stands in for this activity here, where this refers to the dialog
				// listener.
				VoiceMailParser.report(
						mInstance,
						mInstance,
						getString(R.string.txt_loading), 
						Touch.getInstance().getDeviceId(getApplicationContext()), 
						Touch.getInstance().getDeviceAuthkey(getApplicationContext()), 
						reason,
						mVoicemail.getId());
			}
		});
	}
	
	/**
	 * Sends a removal request for this voicemail and its box type; the reply arrives in
	 * onDidFinish.
	 */
	public void onClickRemove(View view) {
		VoiceMailParser.remove(
				this, 
				this, 
				getString(R.string.txt_loading), 
				Touch.getInstance().getDeviceId(getApplicationContext()), 
				Touch.getInstance().getDeviceAuthkey(getApplicationContext()), 
				mVoicemail.getId(),
				mSeletedBoxType);
	}
	
	/**
	 * Opens the camera screen with the sender as receiver to record a reply.
	 */
	public void onClickDoReply(View view) {
		Friend friend = new Friend();
		friend.setName(mVoicemail.getUserInfo().getName());
		friend.setPhoneNumber(mVoicemail.getUserInfo().getPhoneNumber());

		Intent intent = new Intent(getApplicationContext(), CameraActivity.class);
		intent.putExtra("receiver", friend);
		startActivity(intent);
		
		overridePendingTransition(R.anim.activity_slide_up, R.anim.activity_slide_down);
	}
	
	/**
	 * Handles server replies for remove and report, told apart by request path.
	 */
	@Override
	public void onDidFinish(Parsable parsable) {
		
		if(parsable.getResultCode() == BaseParser.RESULT_CODE_SUCCESS) {

			// After a removal is confirmed, the removed voicemail is returned to the caller and
			// the screen closes.
			if(parsable.getPath().equals("/voicemail/remove")) {
				
				AlertDialogs.showSimpleAlert(this, 
						getString(R.string.txt_notice), 
						getString(R.string.txt_voicemail_is_removed), 
						getString(R.string.txt_confirm), 
						new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						Intent intent = new Intent();
						intent.putExtra("remove_mail", mVoicemail);

						setResult(RESULT_OK, intent);
						
						finish();
					}
				});

			} else if(parsable.getPath().equals("/voicemail/report")){
				AlertDialogs.showSimpleAlert(this, 
						getString(R.string.txt_notice), 
						getString(R.string.txt_reported), 
						getString(R.string.txt_confirm), 
						new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			}
			
		} else {
			// A failure shows the server's message, or a generic network error when it is null or
			// empty.
			String errorString = parsable.getResultMsg();
			
			if(errorString == null || errorString.isEmpty()) {
				errorString = getString(R.string.txt_network_error);
			}

			AlertDialogs.showSimpleAlert(this, 
					getString(R.string.txt_notice), 
					errorString, 
					getString(R.string.txt_confirm), 
					new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			});
		}
	}
	
	@Override
	public void onUpdated(Object obj) {}
	
	@Override
	public void onDidCanceled() {}
}
