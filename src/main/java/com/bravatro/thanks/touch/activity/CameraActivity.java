/*
 * Runs a capture screen that shows a live camera preview under a movable, scalable message image,
 * and turns either a new camera shot or a picked gallery photo into one JPEG with that image drawn
 * on top. The chosen message and color pick a resource from mMsgImageResIds; setTextImage places
 * it, and handleMotionEvent moves and scales it through an image matrix. Both capture paths build
 * the image on mImageViewBuffer, write it to the shared tmp file and start RecordVoiceActivity for
 * a result; an OK result there finishes this activity. mState switches the controls between camera
 * and gallery mode through changeState. In the background the screen registers for push messages
 * and asks for the unread count, and both server replies arrive in onDidFinish.
 */
package com.bravatro.thanks.touch.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.bravatro.thanks.touch.R;
import com.bravatro.thanks.touch.adapter.ColorChoiceAdapter;
import com.bravatro.thanks.touch.adapter.MsgChoiceAdapter;
import com.bravatro.thanks.touch.db.ConfigAdapter;
import com.bravatro.thanks.touch.gesture.TouchManager;
import com.bravatro.thanks.touch.gesture.Vector2D;
import com.bravatro.thanks.touch.json.AuthParser;
import com.bravatro.thanks.touch.json.BaseParser;
import com.bravatro.thanks.touch.json.Parsable;
import com.bravatro.thanks.touch.json.VoiceMailParser;
import com.bravatro.thanks.touch.log.Debug;
import com.bravatro.thanks.touch.model.Color;
import com.bravatro.thanks.touch.model.Friend;
import com.bravatro.thanks.touch.model.Message;
import com.bravatro.thanks.touch.model.Touch;
import com.bravatro.thanks.touch.task.ParseTask;
import com.bravatro.thanks.touch.ui.AlertDialogs;
import com.bravatro.thanks.touch.ui.HScrollView;
import com.bravatro.thanks.touch.utils.FileUtils;
import com.bravatro.thanks.touch.utils.ImageUtils;
import com.bravatro.thanks.touch.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The surface callbacks open and release the camera, the touch listener drives the overlay
 * gesture, the parse listener receives the server replies, and the shutter callback is the object
 * handed to takePicture.
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback, View.OnTouchListener, ParseTask.ParseListener, Camera.ShutterCallback {
    /**
     * Both capture paths and the gallery copy use this one name in the app's tmp directory, so
     * each new image deletes and replaces the previous one.
     */
    public static final String CAPTURED_IMAGE_NAME = "captured_image.jpeg";    
    /**
     * Matched in onActivityResult: an OK result from the recording screen finishes this activity.
     */
    public static final int REQUEST_RECORD = 10002;
    /**
     * Result of the picker started in onClickLoadPicture, handled in onActivityResult.
     */
    public static final int REQUEST_CODE_PHOTO_FROM_GALLERY = 10003;
	// NOTE: - resources
    private int[][] mMsgImageResIds = { { R.drawable.xxhdpi_792_thanks_01, R.drawable.xxhdpi_792_thanks_02, R.drawable.xxhdpi_792_thanks_03, R.drawable.xxhdpi_792_thanks_04 },
                                        { R.drawable.xxhdpi_696_loveyou_01, R.drawable.xxhdpi_696_loveyou_02, R.drawable.xxhdpi_696_loveyou_03, R.drawable.xxhdpi_696_loveyou_04 },
                                        { R.drawable.xxhdpi_621_cheerup_01, R.drawable.xxhdpi_621_cheerup_02, R.drawable.xxhdpi_621_cheerup_03, R.drawable.xxhdpi_621_cheerup_04 },
                                        { R.drawable.xxhdpi_todaythanks_01, R.drawable.xxhdpi_todaythanks_02, R.drawable.xxhdpi_todaythanks_03, R.drawable.xxhdpi_todaythanks_04 },
                                        { R.drawable.xxhdpi_goodjob_01, R.drawable.xxhdpi_goodjob_02, R.drawable.xxhdpi_goodjob_03, R.drawable.xxhdpi_goodjob_04 },
                                        { R.drawable.xxhdpi_respectyou_01, R.drawable.xxhdpi_respectyou_02, R.drawable.xxhdpi_respectyou_03, R.drawable.xxhdpi_respectyou_04 } };
	// NOTE: - UI
    private FrameLayout mLayoutEnvelope;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private ImageView mImageViewCamera;
    private ImageView mImageViewCanvas;
    private ImageView mImageViewContact;
    private ImageView mImageViewCancel;
    private ImageView mImageViewBuffer;
    private ImageView mImageViewPicture;
    private ImageView mImageViewSwitchCamera;
    private ImageView mImageViewLoadPicture;
    private LinearLayout mLayoutUpsideMenuContainer;
    private FrameLayout mLayoutDownsideMenuContainer;
    /**
     * Taken on the first ACTION_DOWN, before any fold animation has moved the menus, and kept from
     * then on, so every unfold returns the menus to their layout position.
     */
    private Point mPtOrgUpsideMenuLayout;
    private Point mPtOrgDownsideMenuLayout;
    private TextView mTextViewInboxCount;    
    private HScrollView mHScrollViewColorChoice;
    private HScrollView mHScroolViewMsgChoice;
    /**
     * The four entries are the four columns of mMsgImageResIds, in the same order; a color click
     * uses its position directly as the column index.
     */
    private ArrayList<Object> mColors;
    /**
     * The six entries are the six rows of mMsgImageResIds, in the same order, so a message
     * position doubles as the row index.
     */
    private ArrayList<Object> mMessages;
    /**
     * Set by the measuring task in setTextImage: intrinsic size of the message drawable and the
     * offset that centres it in the canvas view.
     */
    private int mDrawableX, mDrawableY;
    private int mDrawableWidth, mDrawableHeight;
    /**
     * Holds the newest measuring runnable; a retrying task reposts this field, so it always posts
     * the latest one.
     */
    private Runnable mMeasuringTask;
    /**
     * Stays true while a measuring task keeps reposting itself, which stops setTextImage from
     * queueing a second task.
     */
    private boolean mIsTaskRunning = false;
	// NOTE: - gesture
    private static final float MIN_SCALE = 0.5f;
    private static final float MAX_SCALE = 1.5f;
    /**
     * Where the overlay's centre is drawn in canvas coordinates; reset to the view centre when a
     * new message is measured and shifted by one-finger drags.
     */
    private Vector2D mPosition = new Vector2D();
    private float mScale = 1.0f;
    private Matrix mMatrix = new Matrix();
    /**
     * handleMotionEvent acts only on press counts of 1 (drag) and 2 (pinch).
     */
    private TouchManager mTouchManager = new TouchManager(2);
	// NOTE: - camera
    private Camera mCamera;
    /**
     * Set by startCamera; it picks the rotation used in onPictureTaken and the camera that
     * onClickSwitchCamera opens next.
     */
    private int mCameraId;
    /**
     * Gallery photo already decoded and turned by its EXIF data; it becomes the background when
     * the capture button is pressed in gallery mode.
     */
    private Bitmap mBmpPicture;
    /**
     * Row and column into mMsgImageResIds; both start at 0, the first message in the first color.
     */
    private int mSelectedMessageIndex;
    private int mSelectedColorIndex;
    /**
     * When true, the next setTextImage measures the drawable again and recentres it at scale 1;
     * color clicks leave it false, so a color change keeps the current position and scale.
     */
    private boolean mIsChangedMessageIndex;
    /**
     * Lets anonymous classes pass the activity itself as shutter callback and parse listener.
     */
    private CameraActivity mInstance;
    /**
     * Non-null when the screen was opened for one friend: the envelope and contact buttons are
     * hidden, cancel is shown, and the friend is passed on to the recording screen and kept across
     * saved state.
     */
    private Friend mReciever;
    /**
     * Fold duration in ms; unfolding on ACTION_UP uses 100 ms.
     */
    private static final long ANIM_INTERVAL_TOGGLE_MENU = 200;
    /**
     * Either STATE_CAMERA or STATE_GALLERY, switched only through changeState.
     */
    private int mState;
    private static final int STATE_GALLERY = 1001;
    private static final int STATE_CAMERA = 1002;
	// NOTE: - google play services
	public static final int REQUEST_GOOGLEPLAY_SERVICE = 10001;
	private GoogleCloudMessaging mGcm;
	/**
	 * Push registration id: the stored one from getRegistrationId, or the new one from
	 * registerInBackground that onDidFinish later stores.
	 */
	private String mRegId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        // After a restart the Touch singleton and the receiver come back from saved state; a fresh
        // start reads the receiver from the launching intent.
        if (savedInstanceState != null) {
            Touch touch = savedInstanceState.getParcelable("touch");
            Touch.setTouch(touch);
            mReciever = savedInstanceState.getParcelable("receiver");
        } else {
            mReciever = getIntent().getParcelableExtra("receiver");
        }
        
        // NOTE: - gcm
		if (checkGooglePlayService()) {
			mGcm = GoogleCloudMessaging.getInstance(this);
			mRegId = getRegistrationId(getApplicationContext());
			// Empty means nothing stored or stored for another app version, so a new registration
			// runs in the background.
			if (mRegId.isEmpty()) {
				registerInBackground();
			}
		} else {
			AlertDialogs.showSimpleAlert(this, R.string.txt_notice, R.string.txt_google_play_service_is_not_available, R.string.txt_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
		}
        
        mInstance = this;
        
        // NOTE: - camera view
        mSurfaceView = (SurfaceView) findViewById(R.id.surface_view);
        mSurfaceHolder = mSurfaceView.getHolder();
        // The camera is opened in surfaceCreated and released in surfaceDestroyed, so it follows
        // the preview surface's lifetime.
        mSurfaceHolder.addCallback(this);
        
        // NOTE: - picture
        mImageViewPicture = (ImageView) findViewById(R.id.image_view_picture);
        
        // NOTE: - switch camera
        mImageViewSwitchCamera = (ImageView) findViewById(R.id.image_view_switch_camera);
        
        // NOTE: - load picture
        mImageViewLoadPicture = (ImageView) findViewById(R.id.image_view_load_picture);
        
        // NOTE: - menu(upside/downside) m container
        mLayoutUpsideMenuContainer = (LinearLayout) findViewById(R.id.layout_upside_menu_container);
        mLayoutDownsideMenuContainer = (FrameLayout) findViewById(R.id.layout_downside_menu_container);
        
        // NOTE: - color choice
        mHScrollViewColorChoice = (HScrollView) findViewById(R.id.h_scroll_view_color_choice);
        
        // NOTE: - message choice
        mHScroolViewMsgChoice = (HScrollView) findViewById(R.id.h_scroll_view_msg_choice);
        
        mLayoutEnvelope = (FrameLayout)findViewById(R.id.frame_layout_envelope);
        mImageViewCancel = (ImageView)findViewById(R.id.image_view_cancel);
        mImageViewContact = (ImageView)findViewById(R.id.image_view_contact);
        // Same receiver layout that changeState applies in camera mode.
        if (mReciever != null) {
            mLayoutEnvelope.setVisibility(View.GONE);
            mImageViewCancel.setVisibility(View.VISIBLE);
            mImageViewContact.setVisibility(View.GONE);
        }
        
        // NOTE: - screen Info
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Point size = new Point();
        // Screen size in pixels, used to size the choice items.
        wm.getDefaultDisplay().getSize(size);
        
        mColors = new ArrayList<Object>();
        mColors.add(new Color(0xffffffff));// white
        mColors.add(new Color(0xfffa854e));// orange
        mColors.add(new Color(0xfff2508f));// pink
        mColors.add(new Color(0xff000000));// black
        // Each color item is a quarter of the screen wide, e.g. 1080 / 4 = 270 px, so the four
        // colors fill one row.
        ColorChoiceAdapter colorChoiceAdapter = new ColorChoiceAdapter(this, R.layout.item_color_choice, mColors, size.x / 4);
        mHScrollViewColorChoice.setAdapter(colorChoiceAdapter);
        // A color click changes only the column; the current message row and overlay placement are
        // kept.
        mHScrollViewColorChoice.setOnItemClickListener(new HScrollView.OnItemClickListener() {
            @Override
            public void onItemClick(HScrollView thisView, int postion) {
                // NOTE: - 현재 선택하는 메세지색상카드의 인덱스 저장
                CameraActivity.this.mSelectedColorIndex = postion;
                // NOTE: - 선택된 메세지 인덱스와 색상카드 인덱스로 메세지이미지 설정(set)
                setTextImage(mMsgImageResIds[mSelectedMessageIndex][mSelectedColorIndex]);
            }
        });
        mHScrollViewColorChoice.drawAllViews();
        
        mMessages = new ArrayList<Object>();
        // Only the first message starts selected, matching mSelectedMessageIndex's start value 0.
        mMessages.add(new Message(R.drawable.text_thanks, 0xfff45d58, 0xffa2a2a2, true));// default 인덱스 = 0
        mMessages.add(new Message(R.drawable.text_loveyou, 0xfff45d58, 0xffa2a2a2, false));
        mMessages.add(new Message(R.drawable.text_cheerup, 0xfff45d58, 0xffa2a2a2, false));
        mMessages.add(new Message(R.drawable.text_todaythanks, 0xfff45d58, 0xffa2a2a2, false));
        mMessages.add(new Message(R.drawable.text_goodjob, 0xfff45d58, 0xffa2a2a2, false));
        mMessages.add(new Message(R.drawable.text_respectyou, 0xfff45d58, 0xffa2a2a2, false));
        
        // Item width is the screen width less half a color item, split in three: for 1080 px,
        // (1080 - 135) / 3 = 315 px.
        int w = (size.x - (size.x / 4) / 2) / 3;
        MsgChoiceAdapter msgChoiceAdapter = new MsgChoiceAdapter(this, R.layout.item_msg_choice, mMessages, w);
        mHScroolViewMsgChoice.setAdapter(msgChoiceAdapter);
        // Picking a message also sets mIsChangedMessageIndex, so the new image is measured again
        // and recentred at scale 1.
        mHScroolViewMsgChoice.setOnItemClickListener(new HScrollView.OnItemClickListener() {
            @Override
            public void onItemClick(HScrollView thisView, int postion) {
                // NOTE: - message choice 하나를 선택하면 다른것들은 모두 해제
                for (Object obj : mMessages) {
                    ((Message) obj).setIsSelected(false);
                }
                // NOTE: - 선택한 메세지인스턴스를 가져와서 선택상태로 변경
                Message selMsg = (Message) mMessages.get(postion);
                selMsg.setIsSelected(true);
                // NOTE: - 다시 수행해서 현재 카드의 상태로 변경(색상으로 표시)
                mHScroolViewMsgChoice.drawAllViews();
                // NOTE: - 현재 선택하는 메세지의 인덱스 저장
                mIsChangedMessageIndex = true;
                mSelectedMessageIndex = postion;
                // NOTE: - 선택된 메세지 인덱스와 색상카드 인덱스로 메세지이미지 설정(set)
                setTextImage(mMsgImageResIds[mSelectedMessageIndex][mSelectedColorIndex]);
            }
        });
        mHScroolViewMsgChoice.drawAllViews();
        
        // NOTE: - thanks filtering field       
        mImageViewBuffer = (ImageView) findViewById(R.id.image_view_buffer);
        // Forces the first setTextImage call to measure and centre the default image.
        mIsChangedMessageIndex = true;
        mImageViewCanvas = (ImageView) findViewById(R.id.image_view_canvas);
        setTextImage(mMsgImageResIds[mSelectedMessageIndex][mSelectedColorIndex]);
        // Every touch on the overlay goes to onTouch and from there to handleMotionEvent.
        mImageViewCanvas.setOnTouchListener(this);
        
        // NOTE: - take picture button
        mImageViewCamera = (ImageView) findViewById(R.id.image_view_camera);
        mImageViewCamera.setOnClickListener(new View.OnClickListener() {            
            public void onClick(View v) {
                // With no open camera in camera mode a press does nothing.
                if (mState == STATE_GALLERY) {                    
                    makeThanksPicture(mBmpPicture);                
                } else if (mCamera != null) {
                    // Camera mode takes a new picture and finishes in mPictureCallBack, when the
                    // camera opened. Gallery mode merges the already chosen picture.
                    mCamera.takePicture(mInstance, null, mPictureCallBack);
                }                
            }
        });
        
        mState = STATE_CAMERA;
        
        mTextViewInboxCount = (TextView)findViewById(R.id.text_view_inbox_count);
        // The badge stays hidden until the server reply gives a count.
        showUnreadNumber(0);                
    }
    
    @Override
	protected void onStart(){
    	super.onStart();   	
    	// Analytics sessions start here and end in onStop, so they cover the time the screen is
    	// visible.
    	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    	EasyTracker easyTracker = EasyTracker.getInstance(this);
    	easyTracker.activityStart(this); 
    }
    
    @Override
	protected void onStop(){
    	super.onStop();   	
    	FlurryAgent.onEndSession(this);
    	EasyTracker easyTracker = EasyTracker.getInstance(this);
    	easyTracker.activityStop(this); 
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves what onCreate reads back: the Touch singleton and, if set, the receiver.
        if (outState != null) {
            outState.putParcelable("touch", Touch.getInstance());
            if (mReciever != null) {
                outState.putParcelable("receiver", mReciever);
            }
        }
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Hides the badge, then asks the server for the unread count; the reply is shown by
        // onDidFinish.
        showUnreadNumber(0);
        VoiceMailParser.check_unread_count(this, this, null, Touch.getInstance().getDeviceId(getApplicationContext()), Touch.getInstance().getDeviceAuthkey(getApplicationContext()));
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    // NOTE: - RecordVoiceActivity 가 종료되면, CameraActivity 에서 종료시켜준다.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The recording screen returned; on OK this screen closes, otherwise gallery mode goes
        // back to the live camera.
        if (requestCode == REQUEST_RECORD) {
            if (resultCode == RESULT_OK) {
                this.finish();
            }
            if (mState == STATE_GALLERY) {
                changeState(STATE_CAMERA);
            }
        } else if (requestCode == REQUEST_CODE_PHOTO_FROM_GALLERY) {
            if (resultCode == RESULT_OK) {
                
                Uri orgDataUri = data.getData();
                String pickedUri = data.getData().toString();
                // Target copy of the picked image; an old file is deleted first so no earlier
                // image is left there.
                File dst = FileUtils.getFileAtApplicationDir(getApplicationContext(), "tmp", CAPTURED_IMAGE_NAME);
                Uri dstUri = Uri.fromFile(dst);
                if (dst.exists()) {
                    dst.delete();
                }
                if (pickedUri.startsWith("content://com.")) {
                    InputStream in = null;
                    try {
                        in = getContentResolver().openInputStream(Uri.parse(pickedUri));
                        FileUtils.copy(in, dst);
                    } catch (FileNotFoundException e) {
                        Debug.exception(e);
                    } catch (IOException e) {
                        Debug.exception(e);
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                Debug.exception(e);
                            }
                        }
                    }
                } else {
                    try {
                        File src = new File(Utils.getRealPathFromURI(this, orgDataUri));
                        FileUtils.copy(src, dst);
                    } catch (IOException e) {
                        Debug.exception(e);
                    }
                }
                InputStream in = null;
                try {
                    in = getContentResolver().openInputStream(dstUri);
                    // The first stream is used up by the size check, so it is closed and a new one
                    // is opened for decoding; the sample size aims at about 1280 x 1280 px.
                    int sampleSize = ImageUtils.calculateInSampleSizeFromInputStream(in, 1280, 1280);
                    in.close();
                    in = getContentResolver().openInputStream(dstUri);
                    Bitmap bitmap = ImageUtils.decodeBitmapFromInputStream(in, sampleSize);
                    // Turns the decoded image upright from the EXIF data of the copied file.
                    mBmpPicture = ImageUtils.rotatePhotoFromExifInfo(dstUri.getPath(), bitmap);
                    mImageViewPicture.setImageBitmap(mBmpPicture);

                } catch (Exception e) {
                    Debug.exception(e);
                    // A failed copy or decode goes back to the live camera.
                    changeState(STATE_CAMERA);
                    return;
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            Debug.exception(e);
                        }
                    }
                }
                changeState(STATE_GALLERY);
            } else {
                // Nothing was picked: back to the live camera.
                changeState(STATE_CAMERA);
            }
        }
    }
    
    /**
     * Camera mode shows the switch button, hides the picture and drops its bitmap; gallery mode
     * hides switch, envelope and contact and shows cancel and the picture. A set receiver replaces
     * the camera-mode layout with cancel only.
     */
    public void changeState(int state) {
        mState = state;
        if (state == STATE_CAMERA) {
            mImageViewSwitchCamera.setVisibility(View.VISIBLE);
            mLayoutEnvelope.setVisibility(View.VISIBLE);            
            mImageViewCancel.setVisibility(View.GONE);            
            mImageViewContact.setVisibility(View.VISIBLE);
            mImageViewPicture.setVisibility(View.INVISIBLE);
            mImageViewPicture.setImageBitmap(null);
            if (mReciever != null) {
                mLayoutEnvelope.setVisibility(View.GONE);
                mImageViewCancel.setVisibility(View.VISIBLE);
                mImageViewContact.setVisibility(View.GONE);
            }
        } else {
            mImageViewSwitchCamera.setVisibility(View.INVISIBLE);
            mLayoutEnvelope.setVisibility(View.GONE);            
            mImageViewCancel.setVisibility(View.VISIBLE);            
            mImageViewContact.setVisibility(View.GONE);
            mImageViewPicture.setVisibility(View.VISIBLE);
        }         
    }
    
    @Override
    public void onBackPressed() {        
        // Gallery mode returns to the camera; in camera mode without a receiver the Touch
        // singleton is cleared and the screen closes, and with a receiver Back does nothing.
        if (mState == STATE_GALLERY) {
            changeState(STATE_CAMERA);
        } else {
            if (mReciever == null) {
                Touch.setTouch(null);
                finish();
            }            
        }        
    };
    // NOTE: - 촬영에 성공하면 음성녹음 액티비티로의 호출 처리를 한다.
    private Camera.PictureCallback mPictureCallBack = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            // The overlay's drawing cache is rebuilt so the snapshot shows its current position
            // and scale.
            mImageViewCanvas.destroyDrawingCache();
            mImageViewCanvas.setDrawingCacheEnabled(true);
            mImageViewCanvas.buildDrawingCache(true);
            // The back camera needs a 90 degree turn; the front camera also needs mirroring, done
            // in rotatePicture.
            if (mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                bmp = ImageUtils.rotate(bmp, 90);
            } else {
                bmp = rotatePicture(bmp);
            }
            // Copies the cache, since the canvas cache is destroyed before the next capture.
            Bitmap bmpText = Bitmap.createBitmap(mImageViewCanvas.getDrawingCache());
            mImageViewBuffer.destroyDrawingCache();
            // The buffer view is used as a compositor: the photo is its background, stretched to
            // the view bounds, and the overlay snapshot is its image, so its drawing cache holds
            // both at the view's size.
            mImageViewBuffer.setBackgroundDrawable(new BitmapDrawable(bmp));
            mImageViewBuffer.setImageBitmap(bmpText);
            mImageViewBuffer.setDrawingCacheEnabled(true);
            mImageViewBuffer.buildDrawingCache(true);
            bmp = mImageViewBuffer.getDrawingCache();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            File path = FileUtils.getFileAtApplicationDir(getApplicationContext(), "tmp", CAPTURED_IMAGE_NAME);
            if (path.exists()) {
                path.delete();
            }
            // The stream is closed by try-with-resources; a write failure is only logged and
            // recording still starts with that path.
            try (FileOutputStream outStream = new FileOutputStream(path.getPath())) {
                outStream.write(bos.toByteArray());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Drops both bitmaps from the buffer view once the file is written.
            mImageViewBuffer.setBackgroundDrawable(null);
            mImageViewBuffer.setImageBitmap(null);
            startRecordVoiceActivity(path.getPath());
        }
    };
        
    @Override
    public void onShutter() {
    }

    /**
     * Gallery version of onPictureTaken: same overlay snapshot, composing and file write, but with
     * a photo that was already turned upright when it was loaded.
     */
    private void makeThanksPicture(Bitmap bmpPic) {
        // NOTE: - capture text-image from canvas
        mImageViewCanvas.destroyDrawingCache();
        mImageViewCanvas.setDrawingCacheEnabled(true);
        mImageViewCanvas.buildDrawingCache(true);
        Bitmap bmpText = Bitmap.createBitmap(mImageViewCanvas.getDrawingCache());

        // NOTE: - merge background-pciture image with text-image
        mImageViewBuffer.destroyDrawingCache();
        mImageViewBuffer.setBackgroundDrawable(new BitmapDrawable(bmpPic));
        mImageViewBuffer.setImageBitmap(bmpText);
        mImageViewBuffer.setDrawingCacheEnabled(true);
        mImageViewBuffer.buildDrawingCache(true);
        Bitmap bmp = mImageViewBuffer.getDrawingCache();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);

        File path = FileUtils.getFileAtApplicationDir(getApplicationContext(), "tmp", CAPTURED_IMAGE_NAME);
        if (path.exists()) {
            path.delete();
        }
        try (FileOutputStream outStream = new FileOutputStream(path.getPath())) {
            outStream.write(bos.toByteArray());
        } catch (FileNotFoundException e) {
            Debug.exception("makeThanksPicture:" + e.getMessage());
        } catch (IOException e) {
            Debug.exception("makeThanksPicture:" + e.getMessage());
        }
        mImageViewBuffer.setBackgroundDrawable(null);
        mImageViewBuffer.setImageBitmap(null);
        startRecordVoiceActivity(path.getPath());
    }
    
    /**
     * Passes the saved image path and any receiver; REQUEST_RECORD makes the result come back to
     * onActivityResult.
     */
    private void startRecordVoiceActivity(String path) {
        Intent intent = new Intent(getApplicationContext(), RecordVoiceActivity.class);

        intent.putExtra("captured_image_path", path);
        if (mReciever != null) {
            intent.putExtra("receiver", mReciever);
        }
        startActivityForResult(intent, REQUEST_RECORD);        
    }
 
    // NOTE: ImageView onTouch and trans/scale
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        handleMotionEvent(event);
        return true;
    }
    
    /**
     * A finger down folds the menus off the screen, a finger up brings them back, and in between
     * the touch moves or scales the overlay.
     */
    private void handleMotionEvent(MotionEvent event) {
        // NOTE: touch event occured, fold menu
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (mPtOrgUpsideMenuLayout == null) {
                mPtOrgUpsideMenuLayout = new Point((int) mLayoutUpsideMenuContainer.getX(), (int) mLayoutUpsideMenuContainer.getY());
            }
            if (mPtOrgDownsideMenuLayout == null) {
                mPtOrgDownsideMenuLayout = new Point((int)mLayoutDownsideMenuContainer.getX(), (int)mLayoutDownsideMenuContainer.getY());
            }
            mLayoutUpsideMenuContainer.animate().cancel();
            // The upper menu goes up by its own height and the lower menu goes down by its height
            // plus 50 px; only the upper fold sets a duration here.
            mLayoutUpsideMenuContainer.animate().y(mPtOrgUpsideMenuLayout.y - mLayoutUpsideMenuContainer.getHeight());
            mLayoutUpsideMenuContainer.animate().setDuration(ANIM_INTERVAL_TOGGLE_MENU);
            mLayoutUpsideMenuContainer.animate().start();
            mLayoutDownsideMenuContainer.animate().cancel();
            mLayoutDownsideMenuContainer.animate().y(mPtOrgDownsideMenuLayout.y + mLayoutDownsideMenuContainer.getHeight() + 50);
            mLayoutDownsideMenuContainer.animate().start();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // NOTE: touch released, then unfold menu
            mLayoutUpsideMenuContainer.animate().cancel();
            mLayoutUpsideMenuContainer.animate().y(mPtOrgUpsideMenuLayout.y);
            mLayoutUpsideMenuContainer.animate().setDuration(100);
            mLayoutUpsideMenuContainer.animate().start();
            mLayoutDownsideMenuContainer.animate().cancel();
            mLayoutDownsideMenuContainer.animate().y(mPtOrgDownsideMenuLayout.y);
            mLayoutDownsideMenuContainer.animate().setDuration(100);
            mLayoutDownsideMenuContainer.animate().start();
        }
        mTouchManager.update(event);
        if (mTouchManager.getPressCount() == 1) {
            // NOTE: single touch, then it translates text-layer
            mPosition.add(mTouchManager.moveDelta(0));
        } else if (mTouchManager.getPressCount() == 2) {
            // NOTE: whereas, double touch comes, then it performs scaling        
            Vector2D current = mTouchManager.getVector(0, 1);
            Vector2D previous = mTouchManager.getPreviousVector(0, 1);
            float currentDistance = current.getLength();
            float previousDistance = previous.getLength();
            // Two fingers: the scale changes by the ratio of finger distances, e.g. 200 px to 300
            // px multiplies it by 1.5; a previous distance of 0 is skipped to avoid dividing by
            // zero.
            if (previousDistance != 0) {
                mScale *= currentDistance / previousDistance;
            }
        }
        
        // realizes transform operations that what events generated
        if (mScale < MIN_SCALE) {
            mScale = MIN_SCALE;
        }
        if (mScale > MAX_SCALE) {
            mScale = MAX_SCALE;
        }       
        // The drawable's centre is moved to the origin, scaled there, then moved to mPosition. For
        // a 400 x 200 drawable at scale 1.5 and position (540, 800), the top left ends at (240,
        // 650). ACTION_UP keeps the last matrix.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            mMatrix.reset();
            mMatrix.postTranslate(-mDrawableWidth / 2.0f, 
                                  -mDrawableHeight / 2.0f);
            mMatrix.postScale(mScale, 
                              mScale);
            mMatrix.postTranslate(mPosition.getX() , 
                                  mPosition.getY() );        
            mImageViewCanvas.setImageMatrix(mMatrix);
        }                
    }
    
    /**
     * Sets the image and, after a message change, posts a task that measures the drawable and
     * centres it at scale 1; the task reposts itself while the drawable reports no width.
     */
    private void setTextImage(int imageResId) {
        mImageViewCanvas.setImageResource(imageResId);
        if (mIsChangedMessageIndex) {
            mIsChangedMessageIndex = false;
            mMeasuringTask = new Runnable() {
                public void run() {
                    mIsTaskRunning = true;
                    if (mImageViewCanvas.getDrawable().getIntrinsicWidth() > 0) {
                        mDrawableWidth = mImageViewCanvas.getDrawable().getIntrinsicWidth();
                        mDrawableHeight = mImageViewCanvas.getDrawable().getIntrinsicHeight();
                        // Centres the drawable in the view: a 792 px wide image in a 1080 px view
                        // starts at x = 144, and mPosition.x = 144 + 396 = 540, the view centre,
                        // which matches the matrix that handleMotionEvent builds at scale 1.
                        mDrawableX = (mImageViewCanvas.getWidth() - mDrawableWidth) / 2;
                        mDrawableY = (mImageViewCanvas.getHeight() - mDrawableHeight) / 2;
                        
                        // Scale of the Matrix Initialization
                        Matrix matrix = new Matrix();
                        mScale = 1.0f;
                        
                        // The point of reference in the center of the image
                        float scaledWidth  = mDrawableWidth * mScale / 2.0f;
                        float scaledHeight = mDrawableHeight * mScale / 2.0f;
                        mPosition.set(mDrawableX + scaledWidth, mDrawableY + scaledHeight);
                        
                        matrix.reset();
                        matrix.postTranslate(mDrawableX, mDrawableY);
                        
                        mImageViewCanvas.setImageMatrix(matrix);
                        mIsTaskRunning = false;
                    } else {
                        mImageViewCanvas.post(mMeasuringTask);
                    }
                }
            };
            if (!mIsTaskRunning) {
                mImageViewCanvas.post(mMeasuringTask);
            }
        }
    }
        
    /**
     * Front-camera shots get a plain 90 degree turn on old API levels; on newer ones the matrix
     * turns by 270 degrees and then negates x, which is the same as mirroring first and then
     * turning by 90. createBitmap fits the turned bounds into the new bitmap, so no extra
     * translation is needed.
     */
    private Bitmap rotatePicture(Bitmap bmp) {        
        Matrix rotateRight = new Matrix();
        rotateRight.preRotate(90);
        
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            rotateRight = new Matrix();
            Matrix matrixMirrorY = new Matrix();
            // vertical flipping 이 먼저 수행된 후에, CW 90도 회전해야 정상나옴
            matrixMirrorY.setValues(new float[] { -1, 0, 0, 0, 1, 0, 0, 0, 1 });
            rotateRight.postConcat(matrixMirrorY);
            rotateRight.preRotate(270);
        }        
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), rotateRight, true);
    }
       
    // start camera with specific cameraId.
    private boolean startCamera(int cameraId) {
        boolean result = true;
        int degrees = 0;
        mCameraId = cameraId;
        try {
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
            }
            // rotation of camera back to the right.
            degrees = (90 - degrees + 360) % 360;
            mCamera = Camera.open(mCameraId);
            // set proper parameters
            Camera.Parameters param = mCamera.getParameters();
            List<Camera.Size> picSizes = param.getSupportedPictureSizes();
            List<Camera.Size> previewSizes = param.getSupportedPreviewSizes();

            // Takes the first size, then takes larger ones while the width is under 1000, and
            // after passing 1000 takes smaller ones still over 1000. Widths 640, 1920, 1280, 800
            // give 640, 1920, then 1280. The result depends on list order, and a width of exactly
            // 1000 is never replaced.
            int idx = 0;
            int width = 0, height = 0;
            for (Camera.Size size : picSizes) {
                if (idx == 0) {
                    width = size.width;
                    height = size.height;
                } else {
                    if (width < 1000) {
                        if (width < size.width) {
                            width = size.width;
                            height = size.height;
                        }
                    } else {
                        if (width > 1000 && size.width > 1000 && size.width < width) {
                            width = size.width;
                            height = size.height;
                        }
                    }
                }
                idx++;
            }
            param.setPictureSize(width, height);
            idx = 0;
            width = 0;
            height = 0;
            // Same selection rule as for picture sizes, applied to preview sizes.
            for (Camera.Size size : previewSizes) {
                if (idx == 0) {
                    width = size.width;
                    height = size.height;
                } else {
                    if (width < 1000) {
                        if (width < size.width) {
                            width = size.width;
                            height = size.height;
                        }
                    } else {
                        if (width > 1000 && size.width > 1000 && size.width < width) {
                            width = size.width;
                            height = size.height;
                        }
                    }
                }
                idx++;
            }
            param.setPreviewSize(width, height);
            // No rotation is requested for the JPEG, which is why onPictureTaken turns the image
            // itself.
            param.setRotation(0);

            mCamera.setParameters(param);

            mCamera.setDisplayOrientation(degrees);
            mCamera.setPreviewDisplay(mSurfaceHolder); // display camera preview
            mCamera.startPreview();
        } catch (Exception e) {
            Debug.exception("failed to start camera, e:" + e.toString());
            result = false;
        }
        return result;
    }
    
    // release camera with camera-object.
    private void stopCamera() {
        // Setting the field to null makes the capture button skip takePicture until a camera is
        // open again.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Debug.log("surfaceCreated ");
        // The front camera is opened each time the surface is created, whichever camera was in use
        // before.
        startCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Debug.log("surfaceDestroyed");
        stopCamera();
    }
    
    public void showUnreadNumber(int unReadNumber) {
        // 0 hides the badge; a count fades in over 500 ms only when the badge was hidden, and
        // later counts just replace the text.
        if (unReadNumber == 0) {
            mTextViewInboxCount.setVisibility(View.INVISIBLE);
        } else {
            if (mTextViewInboxCount.getVisibility() == View.INVISIBLE) {
                mTextViewInboxCount.setAlpha(0);
                mTextViewInboxCount.animate().alpha(1);
                mTextViewInboxCount.animate().setDuration(500);
                mTextViewInboxCount.animate().start();
            }
            mTextViewInboxCount.setVisibility(View.VISIBLE);
            mTextViewInboxCount.setText(String.valueOf(unReadNumber));            
        }
    }

    public void onClickOpenEnvelope(View view) {
        Intent intent = new Intent(getApplicationContext(), MailBoxActivity.class);
        startActivity(intent);
    }
    
    public void onClickFriends(View view) {
        Intent intent = new Intent(getApplicationContext(), ContactsActivity.class);
        startActivity(intent);
    }
    
    public void onClickCancel(View view) {
        if (mState == STATE_GALLERY) {
            changeState(STATE_CAMERA);
        } else {
            finish(); 
        }        
    }
    
    /**
     * Switches between the front and back ids; the old camera must be released before the other
     * can be opened.
     */
    public void onClickSwitchCamera(View view) {
        stopCamera();
        startCamera(mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT);        
    }
    
    public void onClickLoadPicture(View view) {
        // Gallery mode is set before the picker opens; a cancelled pick returns to the camera in
        // onActivityResult.
        changeState(STATE_GALLERY);
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("vnd.android.cursor.dir/image");
        this.startActivityForResult(intent, REQUEST_CODE_PHOTO_FROM_GALLERY);
    }
    
    /**
     * True on success and also for errors the user can fix, after the error dialog is shown; false
     * only for the rest.
     */
    private boolean checkGooglePlayService() {
    	boolean result = true;
    	int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, REQUEST_GOOGLEPLAY_SERVICE).show();
	        } else {
	        	result = false;
			}
		}
		return result;
	}
	
	private String getRegistrationId(Context context) {
		String registrationId = ConfigAdapter.getString(context, "reg_id");
		// An empty result makes onCreate register again; a stored id from another app version
		// counts as empty too.
		if (registrationId == null || registrationId.isEmpty()) {
			return "";
		}
		// NOTE: check if app was updated; if so, it must clear the registration ID
	    // since the existing regID is not guaranteed to work with the new app version.
		int registeredVersion = ConfigAdapter.getInt(context, "registered_app_version");
		int currentVersion = Utils.getVersionCode(context);
		if (registeredVersion != currentVersion) {
			return "";
		}
		return registrationId;
	}
	
	/**
	 * Registers for push on a background thread, then sends the id to the server from the main
	 * thread; onDidFinish stores the id and app version only once the server accepts it.
	 */
	private void registerInBackground() {
		final AsyncTask<Void, String, String> task = new AsyncTask<Void, String, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					Context context = getApplicationContext();
					if (mGcm == null) {
						mGcm = GoogleCloudMessaging.getInstance(context);
					}
					mRegId = mGcm.register("YOUR_GCM_SENDER_ID");
					// push is enabled unless explicitly turned off
					String usePushSetting = ConfigAdapter.getString(context, "use_push");
					// Push is on unless the setting exists and is not "1": null or "1" gives 1,
					// any other stored value gives 0.
					final int usePush = (usePushSetting != null && !usePushSetting.equals("1") ? 0 : 1);
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							AuthParser.update_push_info(mInstance, mInstance, null, 
									                    Touch.getInstance().getDeviceId(getApplicationContext()), 
													    Touch.getInstance().getDeviceAuthkey(getApplicationContext()),
													    usePush, mRegId);
						}
					});						
				} catch (IOException e) {
					// A failed registration is only logged; nothing is stored, so the next start
					// tries again.
					Debug.exception("Exception in registeredBackground, e:" + e.getMessage());
				}
				return null;
			}
			@Override
			protected void onPostExecute(String msg) {
				
			}
		};
		task.execute(null, null, null);
    }

	@Override
	public void onDidFinish(Parsable result) {
		// The reply's path tells which request finished: push info success stores the
		// registration, unread count success updates the badge.
		if (result.getResultCode() == BaseParser.RESULT_CODE_SUCCESS) {
			if (result.getPath().equals("/device/update_push_info")) {
				Context context = getApplicationContext();
				ConfigAdapter.setString(context, "reg_id", mRegId);
                ConfigAdapter.setInt(context, "registered_app_version", Utils.getVersionCode(context));
			} else if (result.getPath().equals("/voicemail/check_unread_count")) {
				String cnt = (String)result.getParsedResult("unread_voicemail_count");
				if (cnt != null) {
					showUnreadNumber(Integer.parseInt(cnt));
				}
			}
		} else {
			// Any failed reply shows its message, or a network error text when there is none; the
			// dialog button does nothing more.
			String errorMsg = result.getResultMsg();
			if (errorMsg == null || errorMsg.isEmpty()) {
				errorMsg = getString(R.string.txt_network_error);
			}
			AlertDialogs.showSimpleAlert(this,
					                     getString(R.string.txt_notice),
					                     errorMsg,
					                     getString(R.string.txt_confirm),
					                     new DialogInterface.OnClickListener() {
					                     	public void onClick(DialogInterface dialog, int which) {

					                     	}
				                     });
		}
	}

	@Override
	public void onDidCanceled() {
		
	}

	@Override
	public void onUpdated(Object result) {
		
	}
}
