/*
 * Shows a randomly picked two-part thank-you message over a random background. Two seconds later
 * it authenticates the device with the server and routes to the next screen. onResume builds the
 * timer and calls showMessage, which fades the text in and starts the timer; onPause cancels it.
 * When the timer finishes, it either checks the stored device id and auth key or registers the
 * device through AuthParser. onDidFinish stores the returned credentials or user info in the
 * shared Touch instance and opens phone number input, mailbox, camera or account info. The Touch
 * instance survives recreation under the "touch" bundle key.
 */
package com.bravatro.thanks.touch.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.bravatro.thanks.touch.R;
import com.bravatro.thanks.touch.animation.Animator;
import com.bravatro.thanks.touch.json.AuthParser;
import com.bravatro.thanks.touch.json.BaseParser;
import com.bravatro.thanks.touch.json.Parsable;
import com.bravatro.thanks.touch.model.Touch;
import com.bravatro.thanks.touch.model.UserInfo;
import com.bravatro.thanks.touch.task.ParseTask;
import com.bravatro.thanks.touch.ui.AlertDialogs;
import com.bravatro.thanks.touch.utils.Utils;

public class ThanksMsgActivity extends Activity implements ParseTask.ParseListener {

    /**
     * Used as both the total time and the tick interval, so each timer run ends in a single
     * onFinish after two seconds.
     */
    public static final int CHANGE_MSG_INVERVAL_MSEC = 2000;
    public static final int FADE_ANIM_DURATION_MSEC = 800;

    /**
     * Prefix and suffix arrays are index-aligned across five messages; the ten backgrounds are
     * picked independently of them.
     */
    private final int[] mMsgPrefixId = {R.string.txt_landing_msg_1_prefix, R.string.txt_landing_msg_2_prefix, R.string.txt_landing_msg_3_prefix, R.string.txt_landing_msg_4_prefix, R.string.txt_landing_msg_5_prefix};
    private final int[] mMsgSuffixId = {R.string.txt_landing_msg_1_suffix, R.string.txt_landing_msg_2_suffix, R.string.txt_landing_msg_3_suffix, R.string.txt_landing_msg_4_suffix, R.string.txt_landing_msg_5_suffix};
    private final int[] mBgImageId = {R.drawable.bg_start_01, R.drawable.bg_start_02, R.drawable.bg_start_03, R.drawable.bg_start_04, R.drawable.bg_start_05, R.drawable.bg_start_06, R.drawable.bg_start_07, R.drawable.bg_start_08, R.drawable.bg_start_09, R.drawable.bg_start_10};
    private TextView mTextViewMsgPrefix;
    private TextView mTextViewMsgSuffix;
    private ImageView mImageViewBg;

    /**
     * -1 matches no real index, so the first pick accepts any message.
     */
    private int mPrevMsgIdx = -1;

    private CountDownTimer mTimerChangeMsg;
    /**
     * Lets the anonymous timer pass this activity to AuthParser as both context and listener.
     */
    private ThanksMsgActivity mInstance;

    /**
     * Optional extra. When present, a successful auth check opens MailBoxActivity with it instead
     * of CameraActivity.
     */
    private String mLandingMessageId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_thanks_msg);

        // Puts back the Touch instance saved in onSaveInstanceState before anything reads it.
        if (savedInstanceState != null) {
            Touch touch = savedInstanceState.getParcelable("touch");
            Touch.setTouch(touch);
        }

        mLandingMessageId = getIntent().getStringExtra("landing_message_id");

        mInstance = this;
        mTextViewMsgPrefix = (TextView) findViewById(R.id.text_view_landing_msg_prefix);
        mTextViewMsgSuffix = (TextView) findViewById(R.id.text_view_landing_msg_suffix);
        mImageViewBg = (ImageView) findViewById(R.id.image_view_bg);
    }

    /*
     * Google Analytics Tracker
     */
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
    protected void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            outState.putParcelable("touch", Touch.getInstance());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new timer is created on every resume. Nothing restarts it from onFinish, so the
        // authentication step runs once per showMessage call.
        mTimerChangeMsg = new CountDownTimer(CHANGE_MSG_INVERVAL_MSEC, CHANGE_MSG_INVERVAL_MSEC) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                mTimerChangeMsg.cancel();

                // A stored id of 0 or a null auth key means the device was never registered, so
                // the else branch creates a new registration instead of checking the key.
                int deviceId = Touch.getInstance().getDeviceId(getApplicationContext());
                String deviceAuthkey = Touch.getInstance().getDeviceAuthkey(getApplicationContext());

                if (deviceAuthkey != null && deviceId != 0) {
                    AuthParser.check_authkey(mInstance, mInstance, null, deviceId, deviceAuthkey, Utils.getVersionName(getApplicationContext()), Build.VERSION.RELEASE);
                } else {
                    AuthParser.create(mInstance, mInstance, null, Utils.getDeviceId(getApplicationContext()), Build.MODEL, 2, 1, Utils.getVersionName(getApplicationContext()), "", Build.VERSION.RELEASE);
                }
            }
        };

        showMessage();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mTimerChangeMsg != null) {
            mTimerChangeMsg.cancel();
        }
    }

    /**
     * Rerolls until the message index differs from the previous one. This always ends because
     * there are five choices. For example, with a previous index of 2, a random value of 0.45
     * gives (int) 2.25 = 2, which is rejected and drawn again. The background may repeat.
     */
    private void showMessage() {
        int randomIdx;
        do {
            randomIdx = (int) (Math.random() * mMsgPrefixId.length);
        } while (randomIdx == mPrevMsgIdx);

        mTextViewMsgPrefix.setText(mMsgPrefixId[randomIdx]);
        mTextViewMsgSuffix.setText(mMsgSuffixId[randomIdx]);

        int bgRandomIdx = (int) (Math.random() * mBgImageId.length);
        mImageViewBg.setImageResource(mBgImageId[bgRandomIdx]);

        Animator prefixAnimator = new Animator(0, null);
        prefixAnimator.fade(mTextViewMsgPrefix, FADE_ANIM_DURATION_MSEC, 0f, 1f);

        Animator suffixAnimator = new Animator(0, null);
        suffixAnimator.fade(mTextViewMsgSuffix, FADE_ANIM_DURATION_MSEC, 0f, 1f);

        // Needs mTimerChangeMsg to exist already, which is why onResume creates it before calling
        // showMessage.
        mTimerChangeMsg.start();

        mPrevMsgIdx = randomIdx;
    }


    public void onClickSound(View view) {

    }

    @Override
    public void onDidFinish(Parsable parsable) {
        if (parsable.getResultCode() == BaseParser.RESULT_CODE_SUCCESS) {
            if (parsable.getPath().equals("/device/create")) {
                String deviceId = (String) parsable.getParsedResult("device_id");
                String deviceAuthkey = (String) parsable.getParsedResult("device_authkey");

                // device_id comes back as a string; Integer.parseInt throws if it is not numeric.
                Touch.getInstance().setDeviceId(getApplicationContext(), Integer.parseInt(deviceId));
                Touch.getInstance().setDeviceAuthKey(getApplicationContext(), deviceAuthkey);

                // After a first registration the flow always continues with phone number input.
                Intent intent = new Intent(this, InputPhoneNumberActivity.class);
                startActivity(intent);
                finish();
            } else if (parsable.getPath().equals("/device/check_authkey")) {
                UserInfo userInfo = (UserInfo) parsable.getParsedResult("user_info");

                // A null user_info sends the user to account setup, and a non-null one is kept in
                // Touch for the following screens.
                if (userInfo != null) {
                    Touch.getInstance().setUserInfo(userInfo);

                    if(mLandingMessageId != null) {
                        Intent intent = new Intent(this, MailBoxActivity.class);
                        intent.putExtra("landing_message_id", mLandingMessageId);
                        startActivity(intent);
                        finish();
                    } else {
                        Intent intent = new Intent(this, CameraActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    Intent intent = new Intent(this, InputAccountInfoActivity.class);
                    startActivity(intent);
                    finish();
                }

            }
        } else if (parsable.getResultCode() == BaseParser.RESULT_CODE_CONNECTION_FAILED) {
            // A connection failure shows a network error alert, and confirming it closes this
            // screen.
            AlertDialogs.showSimpleAlert(this, getString(R.string.txt_notice), getString(R.string.txt_network_error), getString(R.string.txt_confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
        } else {

            // Any failure of /device/create itself shows an alert, as do the other failures that
            // meet all three conditions. Code 401 from another path, any non-1 code from
            // /device/check_authkey, or a positive code other than 1 registers the device again
            // instead.
            if(parsable.getPath().equals("/device/create") || parsable.getResultCode() != BaseParser.RESULT_CODE_WRONG_DEVICE_AUTH_KEY && !parsable.getPath().equals("/device/check_authkey") && parsable.getResultCode() <= 0) {
                // Falls back to the generic network error text when the server sent no message.
                String errorMsg = parsable.getResultMsg();
                if (errorMsg == null || errorMsg.isEmpty()) {
                    errorMsg = getString(R.string.txt_network_error);
                }

                AlertDialogs.showSimpleAlert(this, getString(R.string.txt_notice), errorMsg, getString(R.string.txt_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
            } else {
                // expired auth key or failed check: register the device again
                AuthParser.create(this, this, null, Utils.getDeviceId(getApplicationContext()), Build.MODEL, 2, 1, Utils.getVersionName(getApplicationContext()), "", Build.VERSION.RELEASE);
            }

        }
    }

    @Override
    public void onUpdated(Object o) {

    }

    @Override
    public void onDidCanceled() {

    }
}
