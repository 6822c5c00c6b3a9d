/*
 * Drives the card-playing screen end to end under Robolectric. setUp has one account send another
 * a card whose touch path is seven points along the middle line. It then opens the card from the
 * mailbox and starts PlayMsgActivity with a paused choreographer, so time moves only when the
 * tests idle the clock. Helpers turn fractions of the tracking square into touch coordinates on
 * the play layer and read back which path point the marker stands on. The tests cover
 * hold-to-play, vibration and particles on the marker, the end screen's actions, and that each
 * AudioPlayer binds its own file.
 */
package com.bravatro.thanks.touch;

import static com.bravatro.thanks.touch.TestSupport.app;
import static com.bravatro.thanks.touch.TestSupport.assertStarted;
import static com.bravatro.thanks.touch.TestSupport.awaitAlert;
import static com.bravatro.thanks.touch.TestSupport.awaitInbox;
import static com.bravatro.thanks.touch.TestSupport.awaitStarted;
import static com.bravatro.thanks.touch.TestSupport.call;
import static com.bravatro.thanks.touch.TestSupport.click;
import static com.bravatro.thanks.touch.TestSupport.confirm;
import static com.bravatro.thanks.touch.TestSupport.idleFor;
import static com.bravatro.thanks.touch.TestSupport.inbox;
import static com.bravatro.thanks.touch.TestSupport.message;
import static com.bravatro.thanks.touch.TestSupport.nextStarted;
import static com.bravatro.thanks.touch.TestSupport.reset;
import static com.bravatro.thanks.touch.TestSupport.send;
import static com.bravatro.thanks.touch.TestSupport.signUp;
import static com.bravatro.thanks.touch.TestSupport.storeDevice;
import static com.bravatro.thanks.touch.TestSupport.tapRow;
import static com.bravatro.thanks.touch.TestSupport.text;
import static com.bravatro.thanks.touch.TestSupport.tmpFile;
import static com.bravatro.thanks.touch.TestSupport.touch;
import static com.bravatro.thanks.touch.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.bravatro.thanks.touch.TestSupport.Account;
import com.bravatro.thanks.touch.activity.CameraActivity;
import com.bravatro.thanks.touch.activity.MailBoxActivity;
import com.bravatro.thanks.touch.activity.PlayMsgActivity;
import com.bravatro.thanks.touch.audio.AudioPlayer;
import com.bravatro.thanks.touch.json.VoiceMailParser;
import com.bravatro.thanks.touch.model.Friend;
import com.bravatro.thanks.touch.pulltorefresh.PullToRefreshListView;
import com.bravatro.thanks.touch.ui.ReportDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayMsgTest {
    /** Seven points, a count that does not divide the 15 s: x = 0.1 .. 0.7, y = 0.5. */
    private static final int POINTS = 7;

    private Account mMe;
    private Account mFriend;
    private MailBoxActivity mBox;
    private Intent mPlayIntent;
    private PlayMsgActivity mPlay;
    private View mLayer;
    private View mMarker;
    /**
     * Set by the create listener in setUp, so it always refers to the MediaPlayer created most
     * recently, not to one fixed player.
     */
    private ShadowMediaPlayer mPlayer;

    @After
    public void tearDown() {
        reset(); // leaves no dialog of this test in the app's statics
    }

    @Before
    public void setUp() throws Exception {
        // Resetting here as well as in tearDown means a test starts from cleared app state even
        // when the previous one stopped early.
        reset();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayer = shadow);
        mMe = signUp("Mina", true);
        mFriend = signUp("Joon", true);
        List<String> path = new ArrayList<>();
        for (int i = 0; i < POINTS; i++) {
            // Locale.US keeps the decimal separator a dot whatever the default locale, giving
            // "0.1,0.5" up to "0.7,0.5", each already quoted as a JSON string.
            path.add(String.format(Locale.US, "\"%.1f,0.5\"", 0.1 + 0.1 * i));
        }
        // List.toString already brackets and comma-separates the quoted entries, and the outer
        // brackets wrap that list once more.
        send(mFriend, mMe.phone, mMe.name, "[" + path + "]", true);

        storeDevice(mMe);
        mBox = Robolectric.buildActivity(MailBoxActivity.class).setup().get();
        tapRow(awaitInbox(mBox, 2), 1);
        // The intent is kept so the mailbox can later be handed the play screen's result for this
        // same request.
        mPlayIntent = awaitStarted(PlayMsgActivity.class);
        // Registers the downloaded audio path as a 500 ms clip with no preparation delay, so the
        // player created for that path can be prepared and started at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tmpFile(MailBoxActivity.FILE_NAME_MSG_AUDIO).getPath()),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        // The marker's heartbeat never ends: frames must come only as the clock moves on.
        ShadowChoreographer.setPaused(true);
        mPlay = Robolectric.buildActivity(PlayMsgActivity.class, mPlayIntent).setup().get();
        // Lets the activity's posted work run for 50 ms of the paused clock before any views are
        // looked up.
        idleFor(50);
        mLayer = mPlay.findViewById(R.id.frame_layout_play);
        mMarker = mPlay.findViewById(R.id.image_view_tracking);
    }

    private int size() {
        // The tracking frame's width serves as the side for both axes, so the frame is taken to be
        // square.
        return mPlay.findViewById(R.id.frame_layout_tracking).getWidth();
    }

    /** The path point the marker stands on. */
    private int markerPoint() {
        float half = mMarker.getWidth() / 2f;
        // getX and getY give the marker's top-left corner, so half its width is added back to
        // reach its centre; the Y check pins that centre to y = 0.5 of the square within 1 px.
        assertEquals(0.5f * size() - half, mMarker.getY(), 1f);
        // Maps the centre's x fraction back to a path index: a centre at 0.3 of the side gives
        // (0.3 - 0.1) * 10 = 2.
        return Math.round(((mMarker.getX() + half) / size() - 0.1f) * 10);
    }

    /** Where a finger lands on the play layer over a point of the tracking square. */
    private float[] at(float x, float y) {
        // The tracking square sits vertically centred in the play layer; with a 1000 px layer and
        // a 600 px square, top is 200 and at(0.5, 0.5) gives (300, 500).
        int top = (mLayer.getHeight() - size()) / 2;
        return new float[] { x * size(), top + y * size() };
    }

    private void finger(int action, float[] point) {
        touch(mLayer, action, point[0], point[1]);
    }

    /** Lets time run on in 10 ms steps, as the player's 10 ms timer expects a running clock. */
    private static void run(long millis) {
        for (long t = 0; t < millis; t += 10) {
            idleFor(10);
        }
    }

    private void playToTheEnd() {
        // (0.9, 0.9) lies off the path, so the hold plays the card without the finger ever
        // touching the marker.
        finger(MotionEvent.ACTION_DOWN, at(0.9f, 0.9f));
        // Sixteen seconds outlast the card's 15 s countdown, so the hold reaches the end, after
        // which the background has faded fully to alpha 0.
        run(16_000);
        assertEquals(0f, mPlay.findViewById(R.id.view_background).getAlpha(), 0f);
        // The hold is released and a separate tap follows; only after both and 500 ms more is the
        // end layout expected.
        finger(MotionEvent.ACTION_UP, at(0.9f, 0.9f));
        finger(MotionEvent.ACTION_DOWN, at(0.9f, 0.9f));
        finger(MotionEvent.ACTION_UP, at(0.9f, 0.9f));
        idleFor(500);
        assertEquals(View.VISIBLE, mPlay.findViewById(R.id.linear_layout_end).getVisibility());
    }

    private String unread() {
        // Asks the server for the account's unread count with its id and key; the value comes back
        // as a string such as "1".
        return (String) call(l -> VoiceMailParser.check_unread_count(app(), l, null, mMe.id, mMe.key))
                .getParsedResult("unread_voicemail_count");
    }

    @Test
    public void cardPlaysWhileHeldWithTheMarkerOnTheSendersPathAndLeavingMarksItRead() {
        BitmapDrawable photo = (BitmapDrawable) ((ImageView) mPlay.findViewById(R.id.image_view_picture)).getDrawable();
        assertEquals(48, photo.getBitmap().getWidth());
        assertTrue(text(mPlay, R.id.text_view_play_msg).contains("Joon"));
        // Before playback the marker stands on the first path point.
        assertEquals(0, markerPoint());

        finger(MotionEvent.ACTION_DOWN, at(0.9f, 0.9f));
        // Pressing anywhere on the layer starts the media player and switches the state label to
        // the playing text.
        assertEquals(ShadowMediaPlayer.State.STARTED, mPlayer.getState());
        assertEquals(mPlay.getString(R.string.txt_playing), text(mPlay, R.id.text_view_play_state));
        run(5_500);
        int point = markerPoint();
        // Whether the 15 s are split into seven steps or six, 5.5 s falls near point 2; the 1..3
        // range leaves room for how the steps round.
        assertTrue("marker at point " + point, point >= 1 && point <= 3);

        finger(MotionEvent.ACTION_UP, at(0.9f, 0.9f));
        assertEquals(ShadowMediaPlayer.State.PAUSED, mPlayer.getState());
        assertEquals(mPlay.getString(R.string.txt_pause), text(mPlay, R.id.text_view_play_state));
        // Releasing pauses audio and marker alike, so five more seconds leave the marker on the
        // same point.
        run(5_000);
        assertEquals(point, markerPoint());

        playToTheEnd();
        // Playing to the end alone does not mark the card read; the count stays at 1 until the
        // mailbox receives the result.
        assertEquals("1", unread());
        click(mPlay, R.string.txt_lbl_back);
        assertTrue(mPlay.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mPlay).getResultCode());
        // Robolectric does not deliver activity results by itself, so the play screen's result is
        // handed to the mailbox directly; that handling is what marks the card read.
        shadowOf(mBox).receiveResult(mPlayIntent, Activity.RESULT_OK, shadowOf(mPlay).getResultIntent());
        waitFor("the card marked read", 10, () -> inbox(mMe).get(0).getIsRead() == 1);
        assertEquals("0", unread());
    }

    @Test
    public void onlyAFingerOnTheMarkerGivesParticlesAndOneVibrationPerEntry() {
        Vibrator vibrator = (Vibrator) mPlay.getSystemService(Context.VIBRATOR_SERVICE);
        ViewGroup tracking = (ViewGroup) mPlay.findViewById(R.id.frame_layout_tracking);
        // With the finger far from the marker there is no vibration, and the tracking frame holds
        // a single child.
        finger(MotionEvent.ACTION_DOWN, at(0.9f, 0.9f));
        idleFor(500);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(1, tracking.getChildCount());

        // (0.1, 0.5) is point 0, where the marker stands before playback, so this move puts the
        // finger on it.
        finger(MotionEvent.ACTION_MOVE, at(0.1f, 0.5f));
        idleFor(20);
        assertTrue(shadowOf(vibrator).isVibrating());
        // Entering gives one 200 ms vibration and adds particle views to the tracking frame.
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
        assertTrue(tracking.getChildCount() > 1);
        // After 400 ms the 200 ms vibration has ended and none follows while the finger stays on
        // the marker.
        idleFor(400);
        assertFalse("one vibration while the finger stays", shadowOf(vibrator).isVibrating());

        // Moving off and back counts as a new entry and vibrates again.
        finger(MotionEvent.ACTION_MOVE, at(0.9f, 0.9f));
        idleFor(20);
        finger(MotionEvent.ACTION_MOVE, at(0.1f, 0.5f));
        idleFor(20);
        assertTrue("again after leaving and coming back", shadowOf(vibrator).isVibrating());
    }

    @Test
    public void endScreenReportsRepliesReplaysAndRemovesTheCard() {
        playToTheEnd();
        mPlay.findViewById(R.id.text_view_report).performClick();
        Dialog report = ShadowDialog.getLatestDialog();
        assertTrue(report instanceof ReportDialog);
        int[] reasons = { R.id.layout_reason_1, R.id.layout_reason_2, R.id.layout_reason_3, R.id.layout_reason_4,
                R.id.layout_reason_5, R.id.layout_reason_6, R.id.layout_reason_7 };
        for (int id : reasons) {
            assertTrue(report.findViewById(id).isShown());
        }
        // Reason 3 is picked first; the dialog's own report button then sends it.
        report.findViewById(R.id.layout_reason_3).performClick();
        report.findViewById(R.id.text_view_report).performClick();
        // Success comes back as an alert whose message is the reported text; confirming dismisses
        // it.
        AlertDialog reported = awaitAlert("the report");
        assertEquals(mPlay.getString(R.string.txt_reported), message(reported));
        confirm(reported);

        mPlay.findViewById(R.id.text_view_reply).performClick();
        Intent reply = nextStarted();
        assertStarted(CameraActivity.class, reply);
        // The reply opens CameraActivity addressed to the card's sender, carrying that account's
        // name and phone.
        Friend receiver = reply.getParcelableExtra("receiver");
        assertEquals("Joon", receiver.getName());
        assertEquals(mFriend.phone, receiver.getPhoneNumber());

        // Replay hides the end screen and resets the countdown to 15, so the card can be played to
        // the end again.
        click(mPlay, R.string.txt_lbl_replay);
        assertEquals(View.GONE, mPlay.findViewById(R.id.linear_layout_end).getVisibility());
        assertEquals("15", text(mPlay, R.id.text_view_remaining_seconds));
        playToTheEnd();

        // Removal shows an alert; confirming finishes the screen, and the result handed to the
        // mailbox makes it refresh its list.
        click(mPlay, R.string.txt_lbl_remove);
        AlertDialog removed = awaitAlert("the removal");
        assertEquals(mPlay.getString(R.string.txt_voicemail_is_removed), message(removed));
        confirm(removed);
        assertTrue(mPlay.isFinishing());
        shadowOf(mBox).receiveResult(mPlayIntent, Activity.RESULT_OK, shadowOf(mPlay).getResultIntent());
        idleFor(100);
        ListView list = ((PullToRefreshListView) mBox.findViewById(R.id.list_view_inbox)).getRefreshableView();
        // One list row left while the account's inbox is empty shows the card gone from both the
        // screen and the inbox.
        assertEquals(1, list.getCount());
        assertTrue(inbox(mMe).isEmpty());
    }

    @Test
    public void eachAudioPlayerPlaysItsOwnFile() {
        File mine = tmpFile(MailBoxActivity.FILE_NAME_MSG_AUDIO);
        File other = tmpFile("other.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(other.getPath()), new ShadowMediaPlayer.MediaInfo(500, 0));
        // A second AudioPlayer is made after the first. Because mPlayer tracks the latest
        // MediaPlayer, the check shows that first still plays its own file once the other exists.
        AudioPlayer first = new AudioPlayer(mine);
        new AudioPlayer(other);
        first.startPlaying();
        assertEquals(DataSource.toDataSource(mine.getPath()), mPlayer.getDataSource());
    }
}
