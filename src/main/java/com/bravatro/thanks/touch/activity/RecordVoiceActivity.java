/*
 * Runs the screen where a user touches over a captured picture while recording up to 15 seconds of
 * voice, and then sends or forwards the result. The activity moves through ready, recording and
 * complete states through changeState: the first touch starts the audio recorder, a countdown
 * timer and a progress bar, and each touch stroke is saved as a list of points scaled to the
 * picture square. When the timer ends, completeRecording stops the audio and turns the strokes
 * into a text form. The complete button either passes that text to SelectReceiverActivity or, when
 * a receiver is known, uploads the audio, picture and strokes through VoiceMailParser, whose
 * result comes back through onDidFinish.
 */
package com.bravatro.thanks.touch.activity;

import android.animation.Animator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.bravatro.thanks.touch.R;
import com.bravatro.thanks.touch.audio.AudioRecorder;
import com.bravatro.thanks.touch.json.BaseParser;
import com.bravatro.thanks.touch.json.Parsable;
import com.bravatro.thanks.touch.json.VoiceMailParser;
import com.bravatro.thanks.touch.log.Debug;
import com.bravatro.thanks.touch.model.Friend;
import com.bravatro.thanks.touch.model.Touch;
import com.bravatro.thanks.touch.task.ParseTask;
import com.bravatro.thanks.touch.ui.AlertDialogs;
import com.bravatro.thanks.touch.utils.FileUtils;
import com.bravatro.thanks.touch.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class RecordVoiceActivity extends Activity implements View.OnTouchListener,
		ParseTask.ParseListener, Animator.AnimatorListener {

	public static final String AUDIO_MP3_FILE_NAME = "encorded_audio.mp3";
	public static final String RAW_FILE_NAME = "raw_audio.dat";
	/**
	 * Sets the countdown length, the progress bar animation length and the first seconds label, so
	 * 15 * 1000 shows "15".
	 */
	private static final int MAX_RECORDING_MSEC = 15 * 1000;
	private static final int TIMER_INVERVAL_MSEC = 50;
	/**
	 * mState always holds one of these values; changeState sets it and shows the views that match.
	 */
	private static final int STATE_READY = 1;
	private static final int STATE_RECORDING = 2;
	private static final int STATE_PAUSE = 3;
	private static final int STATE_COMPLETE = 4;

	private RecordVoiceActivity mInstance;
	private ImageView mImageViewPicture;
	private LinearLayout mLayoutReady;
	private FrameLayout mLayoutRecording;
	private LinearLayout mLayoutPause;
	private LinearLayout mLayoutComplete;
	private FrameLayout mLayoutNavi;
	private ImageView mImageViewTracking;
	private ImageView mImageViewOpenCircle;
	private TextView mTextViewRecording;
	private TextView mTextViewRemainingSeconds;
	private Animation mAnimFade;
	private boolean mIsScaleUp;
	/**
	 * Screen width in pixels, set once in init; it is both the side of the square touch layouts
	 * and the divisor that scales touch points.
	 */
	private int mSize;
	/**
	 * Half the tracker image width, subtracted from touch coordinates so images are centred on the
	 * finger.
	 */
	private int mOfsSize;
	private int mState;
	/**
	 * Finished strokes, each a list of points scaled to the square; mCurrentPath is the stroke in
	 * progress and is null between strokes.
	 */
	private ArrayList<ArrayList<PointF>> mPaths;
	private ArrayList<PointF> mCurrentPath;
	private CountDownTimer mCountTimer;
	private AudioRecorder mAudioRecorder;
	private Friend mReciever;
	private String mTouchedLocations;
	private View mViewProgress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_voice);

		// After a restart the Touch singleton and receiver come back from the bundle that
		// onSaveInstanceState filled; otherwise the receiver, which may be absent, comes from the
		// intent.
		if (savedInstanceState != null) {
			Touch touch = savedInstanceState.getParcelable("touch");
			Touch.setTouch(touch);

			mReciever = savedInstanceState.getParcelable("receiver");
		} else {
			mReciever = getIntent().getParcelableExtra("receiver");
		}

		mInstance = this;
		mPaths = new ArrayList<ArrayList<PointF>>();

		// init covariable based on layout
		mImageViewPicture = (ImageView) findViewById(R.id.image_view_picture);
		mLayoutReady = (LinearLayout) findViewById(R.id.linear_layout_ready);
		mLayoutRecording = (FrameLayout) findViewById(R.id.frame_layout_recording);
		mLayoutPause = (LinearLayout) findViewById(R.id.linear_layout_pause);
		mLayoutComplete = (LinearLayout) findViewById(R.id.linear_layout_complete);
		mLayoutRecording.setOnTouchListener(this);

		mLayoutNavi = (FrameLayout) findViewById(R.id.frame_layout_navi);
		mImageViewTracking = (ImageView) findViewById(R.id.image_view_tracking);

		mTextViewRecording = (TextView) findViewById(R.id.text_view_recording);
		mTextViewRemainingSeconds = (TextView) findViewById(R.id.text_view_remaining_seconds);
		mViewProgress = findViewById(R.id.view_progress);

		// set initial assets to UI
		String imagePath = getIntent().getStringExtra("captured_image_path");
		Bitmap bmp = BitmapFactory.decodeFile(imagePath);
		mImageViewPicture.setImageBitmap(bmp);

		mTextViewRemainingSeconds.setText(String.valueOf(MAX_RECORDING_MSEC / 1000));
		mAnimFade = AnimationUtils.loadAnimation(this, R.anim.fade_out);

		init();
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops audio and the timer when the screen leaves the foreground, so nothing keeps
		// recording in the background.
		if (mState == STATE_RECORDING) {
			stopRecording();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mState != STATE_READY) {
			mState = STATE_READY;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (outState != null) {
			outState.putParcelable("touch", Touch.getInstance());
			if (mReciever != null) {
				outState.putParcelable("receiver", mReciever);
			}
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Views have no size until layout, so the sizing runs in a pre-draw listener; the finally
	 * block removes the listener, so the sizing runs only once even if it throws.
	 */
	private void init() {
		mLayoutReady.invalidate();
		mLayoutReady.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						try {
							Point size = Utils.getScreenSize(mInstance);
							mSize = size.x;
							int height = mImageViewPicture.getHeight();

							// Set layout width and height manually.
							int topMargin = height / 2 - mSize / 2
									- mLayoutNavi.getHeight();
							FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
									mSize, mSize);
							param.topMargin = topMargin;

							Debug.log("height:" + height + ", size:" + mSize
									+ ", margin:" + topMargin);

							mLayoutReady.setLayoutParams(param);
							mLayoutPause.setLayoutParams(param);
							mLayoutRecording.setLayoutParams(param);

							// Starts the progress view one full width to the left, off-screen, so
							// startRecording can slide it to 0.
							mViewProgress.setX(-mSize);

							mOfsSize = mImageViewTracking.getWidth() / 2;
							changeState(STATE_READY);
						} finally {
							mLayoutReady.getViewTreeObserver()
									.removeOnPreDrawListener(this);
						}
						return true;
					}

				});
	}

	@Override
	public void onAnimationCancel(Animator animation) {
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		float x = 1.0f;
		float y = 1.0f;
		if (mIsScaleUp) {
			x = 1.0f;
			y = 1.0f;
			mIsScaleUp = false;
		} else {
			x = 1.3f;
			y = 1.3f;
			mIsScaleUp = true;
		}

		mImageViewTracking.animate().scaleX(x);
		mImageViewTracking.animate().scaleY(y);
		mImageViewTracking.animate().setDuration(800);
		mImageViewTracking.animate().setListener(this);
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}

	@Override
	public void onAnimationStart(Animator animation) {
	}

	private void changeState(int state) {
		mState = state;

		if (mState == STATE_READY) {
			mImageViewTracking.setVisibility(View.INVISIBLE);
			mLayoutReady.setVisibility(View.VISIBLE);
			mLayoutRecording.setVisibility(View.VISIBLE);
			mLayoutRecording.setAlpha(0.0f);
			mLayoutPause.setVisibility(View.GONE);
			mLayoutComplete.setVisibility(View.GONE);
			mTextViewRecording.setVisibility(View.GONE);

		} else if (mState == STATE_RECORDING) {

			mTextViewRecording.startAnimation(mAnimFade);

			mImageViewTracking.animate().scaleX(1.3f);
			mImageViewTracking.animate().scaleY(1.3f);
			mImageViewTracking.animate().setDuration(800);
			mImageViewTracking.animate().setListener(this);

			// The first animation grows the tracker to 1.3, so the flag is set and the next
			// onAnimationEnd shrinks it back.
			mIsScaleUp = true;

			mTextViewRecording.setVisibility(View.VISIBLE);

			mLayoutRecording.setAlpha(1.0f);
			mLayoutReady.setVisibility(View.GONE);
			mLayoutRecording.setVisibility(View.VISIBLE);

			mLayoutPause.setVisibility(View.GONE);
			mLayoutComplete.setVisibility(View.GONE);

			startRecording();

		} else if (mState == STATE_PAUSE) {
			mImageViewTracking.setVisibility(View.INVISIBLE);
			mTextViewRecording.setVisibility(View.GONE);
			mLayoutReady.setVisibility(View.GONE);
			mLayoutRecording.setVisibility(View.GONE);
			mLayoutPause.setVisibility(View.VISIBLE);
			mLayoutComplete.setVisibility(View.GONE);

		} else if (mState == STATE_COMPLETE) {
			mTextViewRecording.clearAnimation();

			mImageViewTracking.setVisibility(View.INVISIBLE);
			mTextViewRecording.setVisibility(View.GONE);
			mLayoutReady.setVisibility(View.GONE);
			mLayoutRecording.setVisibility(View.GONE);
			mLayoutPause.setVisibility(View.GONE);
			mLayoutComplete.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		// Scales the point to the square, so x 540 with mSize 1080 gives 0.5; values are capped at
		// 1.0 only from above.
		float pX = omitDecimals(x / mSize);
		float pY = omitDecimals(y / mSize);
		if (pX > 1.0f) {
			pX = 1.0f;
		}
		if (pY > 1.0f) {
			pY = 1.0f;
		}

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The first touch in ready switches to recording, so the next check also passes and
			// this same touch begins the first stroke.
			if (mState == STATE_READY) {
				drawTracker(x, y);
				mImageViewTracking.setVisibility(View.VISIBLE);

				changeState(STATE_RECORDING);
			}

			if (mState == STATE_RECORDING) {
				drawTracker(x, y);
				showCircle(mImageViewTracking.getX(), mImageViewTracking.getY());

				mCurrentPath = new ArrayList<PointF>();
				mCurrentPath.add(new PointF(pX, pY));
			}

		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (mState == STATE_RECORDING) {

				// update tracker location and animate trails
				drawTracker(x, y);
				showCircle(mImageViewTracking.getX(), mImageViewTracking.getY());

				// Each move adds a point to the open stroke; a stroke exists only if it began with
				// ACTION_DOWN while recording.
				mCurrentPath.add(new PointF(pX, pY));

				// animate trails
				final ImageView imageView = new ImageView(this);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				imageView.setLayoutParams(params);
				imageView.setX(x - mOfsSize);
				imageView.setY(y - mOfsSize);
				imageView.setImageResource(R.drawable.touch_circle);
				mLayoutRecording.addView(imageView);

				imageView.animate().alpha(0);
				imageView.animate().setDuration(350);
				imageView.animate().setListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						mLayoutRecording.removeView(imageView);
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});

				imageView.animate().start();
			}

		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// Lifting the finger closes the stroke; the null check stops a stroke from being added
			// twice.
			if (mState == STATE_RECORDING) {
				if (mCurrentPath != null) {
					showCircle(mImageViewTracking.getX(),
							mImageViewTracking.getY());
					mPaths.add(mCurrentPath);
					mCurrentPath = null;
				}
			}
		}
		return true;
	}

	private void showCircle(float sx, float sy) {
		// The open circle is created on first use, sized to the tracker width and scaled 1.9, then
		// only moved on later calls.
		if (mImageViewOpenCircle == null) {
			mImageViewOpenCircle = new ImageView(this);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.width = mOfsSize * 2;
			params.height = mOfsSize * 2;
			mImageViewOpenCircle.setLayoutParams(params);
			mImageViewOpenCircle.setScaleType(ImageView.ScaleType.FIT_XY);
			mImageViewOpenCircle.setImageResource(R.drawable.open_circle);
			mImageViewOpenCircle.animate().scaleX(1.9f);
			mImageViewOpenCircle.animate().scaleY(1.9f);
			mLayoutRecording.addView(mImageViewOpenCircle);
		}
		mImageViewOpenCircle.setX(sx);
		mImageViewOpenCircle.setY(sy);
	}

	private void drawTracker(float x, float y) {
		mImageViewTracking.setX(x - mOfsSize);
		mImageViewTracking.setY(y - mOfsSize);
	}

	private void startRecording() {
		// A running timer means recording is already in progress, so calling this again does
		// nothing.
		if (mCountTimer == null) {
			// 1. start audio recording.
			File path = FileUtils.getFileAtApplicationDir(this, "tmp",
					AUDIO_MP3_FILE_NAME);
			// The old file and paths are dropped so the new recording never mixes with a previous
			// one.
			if (path.exists()) {
				path.delete();
			}
			// Strokes are cleared together with the audio file, so the saved points always match
			// the new audio.
			mPaths.clear();

			if (mAudioRecorder != null) {
				mAudioRecorder.stopRecording();
			}

			mAudioRecorder = new AudioRecorder(path);
			mAudioRecorder.startRecording();

			mCountTimer = new CountDownTimer(MAX_RECORDING_MSEC,
					TIMER_INVERVAL_MSEC) {

				@Override
				public void onTick(long millisUntilFinished) {
					// Integer division shows whole seconds rounded down, so 14950 ms left shows
					// 14.
					mTextViewRemainingSeconds
							.setText(String.valueOf(Math.round(millisUntilFinished / 1000)));
				}

				@Override
				public void onFinish() {
					mTextViewRemainingSeconds.setText(String.valueOf(0));
					// Reaching the time limit is the only path in this activity to the complete
					// state.
					completeRecording();
				}
			};
			mCountTimer.start();

			mViewProgress.setX(-mSize);
			// Slides the progress view from -mSize to 0 over the same 15 seconds as the timer.
			mViewProgress.animate().x(0);
			mViewProgress.animate().setDuration(MAX_RECORDING_MSEC);
			mViewProgress.animate().setInterpolator(null);
			mViewProgress.animate().start();
		}
	}

	private void stopRecording() {
		mCountTimer.cancel();
		mCountTimer = null;

		if (mAudioRecorder != null) {
			mAudioRecorder.stopRecording();
			mAudioRecorder = null;
		}
	}

	private void completeRecording() {
		// A stroke still open when time runs out is kept as the last path.
		if (mCurrentPath != null) {
			mPaths.add(mCurrentPath);
			mCurrentPath = null;
		}

		mCountTimer.cancel();
		mCountTimer = null;

		mAudioRecorder.stopRecording();
		changeState(STATE_COMPLETE);

		// Builds a nested list of quoted "x,y" pairs, one inner list per stroke: a single stroke
		// of (0.5, 0.25) and (0.6, 0.3) gives [["0.5,0.25","0.6,0.3"]].
		StringBuffer locations = new StringBuffer();
		for (ArrayList<PointF> path : mPaths) {
			if (locations.length() == 0) {
				locations.append("[");
			} else {
				locations.append(",");
			}
			locations.append("[");
			boolean isContinue = false;
			for (PointF pointF : path) {
				if (isContinue) {
					locations.append(",");
				}
				locations.append("\"");
				locations.append(pointF.x);
				locations.append(",");
				locations.append(pointF.y);
				locations.append("\"");
				isContinue = true;
			}
			locations.append("]");
		}
		locations.append("]");
		mTouchedLocations = locations.toString();
		Debug.log(mTouchedLocations);
	}

	/**
	 * 소수점 3자리까지 정리 후 전달한다.
	 */
	private float omitDecimals(float src) {
		// Rounds to three places through a string, so 0.123456 becomes "0.123" and then 0.123f;
		// Locale.US keeps a dot separator that parseFloat can read.
		return Float.parseFloat(String.format(Locale.US, "%.3f", src));
	}

	public void onClickBack(View view) {
		finish();
	}

	public void onClickCompleteRecord(View view) {

		// With no receiver yet, the stroke text goes on to the receiver selection screen and this
		// screen closes; otherwise the recording is sent from here.
		if (mReciever == null) {
			Intent intent = new Intent(getApplicationContext(),
					SelectReceiverActivity.class);
			intent.putExtra("touched_locations", mTouchedLocations);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.activity_slide_up,
					R.anim.activity_slide_down);
		} else {
			File encordedAudioFile = FileUtils.getFileAtApplicationDir(
					getApplicationContext(), "tmp", AUDIO_MP3_FILE_NAME);
			byte[] recordedBytes = FileUtils.readFileAtPath(encordedAudioFile
					.getPath());

			Debug.log("names:" + mReciever.getName().toString());
			Debug.log("phone_numbers:" + mReciever.getPhoneNumber().toString());
			// Posts the recorded bytes, the captured image file and the stroke text; this activity
			// is the listener, so the reply comes to onDidFinish.
			VoiceMailParser.compose(
					this,
					this,
					getString(R.string.txt_loading),
					Touch.getInstance().getDeviceId(getApplicationContext()),
					Touch.getInstance().getDeviceAuthkey(
							getApplicationContext()), mReciever.getPhoneNumber(),
					mReciever.getName().toString(), mTouchedLocations,
					FileUtils.getFileAtApplicationDir(getApplicationContext(),
							"tmp",
							"captured_image.jpeg"),
					AUDIO_MP3_FILE_NAME, recordedBytes, "2.0");
		}
	}

	@Override
	public void onUpdated(Object result) {
	}

	@Override
	public void onDidFinish(Parsable result) {
		if (result.getResultCode() == BaseParser.RESULT_CODE_SUCCESS) {
			// Only a successful reply for the compose path shows the sent notice; confirming it
			// returns RESULT_OK and closes the screen.
			if (result.getPath().equals("/voicemail/compose")) {
				AlertDialogs.showSimpleAlert(this, R.string.txt_notice,
						R.string.txt_sent_thanks_message, R.string.txt_confirm,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								setResult(RESULT_OK);
								finish();
							}
						});
			}
		} else {
			String errorMsg = result.getResultMsg();
			// Falls back to a generic network error text when the server gives no message.
			if (errorMsg == null || errorMsg.isEmpty()) {
				errorMsg = getString(R.string.txt_network_error);
			}
			AlertDialogs.showSimpleAlert(this,
					getString(R.string.txt_notice), errorMsg,
					getString(R.string.txt_confirm),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
		}
	}

	@Override
	public void onDidCanceled() {
	}

}
