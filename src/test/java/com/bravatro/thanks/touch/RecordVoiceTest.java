/*
 * Drives the voice-and-path recording screen under Robolectric. Each test reaches the screen
 * through the camera screen with a captured 320×470 JPEG, touches the recording area and advances
 * the paused clock through the 15-second countdown. It then inspects both the MP3 that the
 * recorder's thread writes and what the complete button does. Tone is set as the audio source: it
 * feeds samples at real-time pace and counts them, so the frame count of the written MP3 can be
 * checked against what was read. recordedMp3 must run before the file is read, since it waits for
 * the recorder's thread to finish writing.
 */
package com.bravatro.thanks.touch;

import static com.bravatro.thanks.touch.TestSupport.assertStarted;
import static com.bravatro.thanks.touch.TestSupport.confirm;
import static com.bravatro.thanks.touch.TestSupport.download;
import static com.bravatro.thanks.touch.TestSupport.friend;
import static com.bravatro.thanks.touch.TestSupport.idleFor;
import static com.bravatro.thanks.touch.TestSupport.inbox;
import static com.bravatro.thanks.touch.TestSupport.jpeg;
import static com.bravatro.thanks.touch.TestSupport.message;
import static com.bravatro.thanks.touch.TestSupport.nextStarted;
import static com.bravatro.thanks.touch.TestSupport.openCamera;
import static com.bravatro.thanks.touch.TestSupport.reset;
import static com.bravatro.thanks.touch.TestSupport.signUp;
import static com.bravatro.thanks.touch.TestSupport.storeDevice;
import static com.bravatro.thanks.touch.TestSupport.takePicture;
import static com.bravatro.thanks.touch.TestSupport.text;
import static com.bravatro.thanks.touch.TestSupport.tmpFile;
import static com.bravatro.thanks.touch.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bravatro.thanks.touch.TestSupport.Account;
import com.bravatro.thanks.touch.activity.CameraActivity;
import com.bravatro.thanks.touch.activity.RecordVoiceActivity;
import com.bravatro.thanks.touch.activity.SelectReceiverActivity;
import com.bravatro.thanks.touch.audio.AudioRecorder;
import com.bravatro.thanks.touch.model.Friend;
import com.bravatro.thanks.touch.model.Voicemail;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;

/** Job 6: recording the voice and the traced path over the captured picture. */
@RunWith(RobolectricTestRunner.class)
public class RecordVoiceTest {
    private Application mApp;
    /**
     * Controller for the screen opened by the latest open call; the third test uses it to pause
     * and resume the screen.
     */
    private ActivityController<RecordVoiceActivity> mController;
    private RecordVoiceActivity mActivity;
    /**
     * Recording area that every touch is sent to; it is looked up only after the first frame is
     * laid out.
     */
    private View mTouchArea;
    /**
     * Source installed in setUp; only the first test reads its sample count, because the third
     * test installs its own sources.
     */
    private Tone mTone;

    @Before
    public void setUp() throws Exception {
        reset();
        mApp = RuntimeEnvironment.getApplication();
        // The "recording" label blinks forever; frames then come only as the clock is advanced.
        ShadowChoreographer.setPaused(true);
        mTone = new Tone();
        // The source is global to ShadowAudioRecord, so every AudioRecord the recorder opens reads
        // from this tone until a test replaces it.
        ShadowAudioRecord.setSource(mTone);
        storeDevice(signUp("Mina", true));
    }

    @Test
    public void aTouchRecordsFifteenSecondsOfMp3AndThePathsGoToReceiverSelection() throws Exception {
        // No preset receiver, so completing should lead to receiver selection rather than a send.
        open(null);
        assertEquals("15", remaining());
        // The first touch down starts the recording and shows the blinking label.
        touch(MotionEvent.ACTION_DOWN, 160, 160);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.text_view_recording).getVisibility());
        touch(MotionEvent.ACTION_MOVE, 240, 80);
        touch(MotionEvent.ACTION_UP, 240, 80);
        // A second down without a matching up still opens a new stroke, which gives the one-point
        // inner list in the expected extra.
        touch(MotionEvent.ACTION_DOWN, 32, 330);

        // 7,400 and 7,600 ms together make the full 15 s: midway the count reads 7 and the
        // complete bar stays hidden, and at the end it reads 0 and the bar appears.
        idleFor(7_400);
        assertEquals("7", remaining());
        assertEquals(View.GONE, mActivity.findViewById(R.id.linear_layout_complete).getVisibility());
        idleFor(7_600);
        assertEquals("0", remaining());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.linear_layout_complete).getVisibility());
        // Every sample read is encoded: 1152 per frame, after LAME's leading Info frame and
        // before its padding.
        int frames = assertValidMp3(recordedMp3());
        // Rules out an MP3 that passes the count check below without any audio having been read.
        assertTrue(mTone.mDelivered > 0);
        // Each frame after the first holds 1152 samples, so (frames − 1) × 1152 should equal the
        // samples read plus one frame, within two frames. For 10,000 samples read that is 11,152 ±
        // 2,304, which allows 9 to 12 frames.
        assertEquals(mTone.mDelivered + 1152, (frames - 1) * 1152, 2 * 1152);

        assertTrue(completeButton().performClick());
        Intent select = nextStarted();
        assertStarted(SelectReceiverActivity.class, select);
        // Points are normalised to the touch area: 160 gives 0.5 and 240 gives 0.75, so
        // coordinates are read against 320 pixels, and y = 330 is expected back as 1.0, held at
        // the edge. Each down opens a new inner list.
        assertEquals("[[\"0.5,0.5\",\"0.75,0.25\"],[\"0.1,1.0\"]]", select.getStringExtra("touched_locations"));
        // Handing over to receiver selection also closes the recording screen.
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void withAPresetReceiverCompleteSendsTheCardAndClosesWithOk() throws Exception {
        // The receiver must be a real account so that its inbox can be read back.
        Account receiver = signUp("Joon", true);
        open(friend("Joon", receiver.phone));
        touch(MotionEvent.ACTION_DOWN, 64, 64);
        touch(MotionEvent.ACTION_UP, 64, 64);
        // The full countdown ends the recording, and recordedMp3 then waits for the file to be
        // closed, so the bytes compared with the upload are final.
        idleFor(15_000);
        byte[] mp3 = recordedMp3();
        assertTrue(completeButton().performClick());
        // The upload runs under a progress dialog; the wait ends once the latest alert is
        // something else, namely the sent notice.
        waitFor("the sent notice", 16, () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));

        Voicemail card = inbox(receiver).get(0);
        assertEquals("[[\"0.2,0.2\"]]", card.getTouchedLocations());
        // The uploaded audio must be byte for byte the MP3 written locally.
        assertArrayEquals(mp3, download(card.getAudioUrl()));
        assertTrue(card.getBackgroundImageUrl().endsWith(".jpeg"));

        AlertDialog sent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.txt_sent_thanks_message), message(sent));
        // Confirming the notice sets RESULT_OK and finishes the screen, which tells the caller
        // that the card went out.
        confirm(sent);
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void anEmptyRecordingStillGivesAnMp3AndPausingDropsTheRecordingWithItsPaths() throws Exception {
        // This source never returns samples, yet the encoder still has to write a valid file of
        // more than one frame.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                return 0;
            }
        });
        open(null);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        idleFor(15_000);
        assertValidMp3(recordedMp3());

        // A fresh screen with a real tone, which is paused one second into recording.
        ShadowAudioRecord.setSource(new Tone());
        open(null);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_UP, 100, 100);
        idleFor(1_000);
        // Pausing stops the recording: even after the full 15 s the complete bar stays hidden, yet
        // the file is closed and valid.
        mController.pause();
        idleFor(15_000);
        assertEquals(View.GONE, mActivity.findViewById(R.id.linear_layout_complete).getVisibility());
        assertValidMp3(recordedMp3());

        // After resuming, a new recording starts from scratch, and only the stroke touched after
        // the resume is sent, not the one touched before the pause.
        mController.resume();
        touch(MotionEvent.ACTION_DOWN, 64, 64);
        touch(MotionEvent.ACTION_UP, 64, 64);
        idleFor(15_000);
        assertTrue(completeButton().performClick());
        assertEquals("[[\"0.2,0.2\"]]", nextStarted().getStringExtra("touched_locations"));
    }

    // ---------------------------------------------------------------- helpers

    /** A 440 Hz tone delivered at the pace of a real microphone. */
    private static class Tone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Carried across reads so that consecutive buffers join into one continuous sine wave
         * without jumps.
         */
        private double mPhase;
        /**
         * Written by the recorder's thread and read by the test thread, hence volatile; it counts
         * every sample handed out.
         */
        private volatile long mDelivered;

        @Override
        public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
            for (int i = 0; i < sizeInShorts; i++) {
                // An amplitude of 8000 stays well inside the short range of ±32767, so the cast
                // never wraps.
                audioData[offsetInShorts + i] = (short) (8000 * Math.sin(mPhase));
                // Each sample advances the phase by 2π·440 divided by the recorder's rate, which
                // gives 440 cycles per second of audio.
                mPhase += 2 * Math.PI * 440 / AudioRecorder.RECORD_SAMPLE_RATE;
            }
            try {
                // Sleeping for the buffer's real duration, for example 1 s for RECORD_SAMPLE_RATE
                // samples, keeps the source from producing samples faster than a microphone would.
                Thread.sleep(sizeInShorts * 1000L / AudioRecorder.RECORD_SAMPLE_RATE);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so that the recorder's thread can still see it.
                Thread.currentThread().interrupt();
            }
            // Counted after the sleep, so a read whose sleep was interrupted still counts its full
            // size, matching the count returned.
            mDelivered += sizeInShorts;
            return sizeInShorts;
        }
    }

    /** Takes a picture on the camera screen, follows it here and lets the first frame lay it out. */
    private void open(Friend receiver) throws Exception {
        // Opens the camera screen with the given receiver, or null for none, and allows 100 ms of
        // idle time before the picture is taken.
        CameraActivity camera = openCamera(receiver);
        idleFor(100);
        // The recording screen is started from the taken picture, and its intent is replayed here
        // because Robolectric only records started activities.
        takePicture(camera, jpeg(320, 470));
        Intent intent = nextStarted();
        assertStarted(RecordVoiceActivity.class, intent);
        // setup() runs create, start and resume; the extra 100 ms then lets the paused
        // choreographer deliver the first frame, so the touch area has its size.
        mController = Robolectric.buildActivity(RecordVoiceActivity.class, intent).setup();
        mActivity = mController.get();
        idleFor(100);
        mTouchArea = mActivity.findViewById(R.id.frame_layout_recording);
    }

    private void touch(int action, float x, float y) {
        TestSupport.touch(mTouchArea, action, x, y);
    }

    private String remaining() {
        return text(mActivity, R.id.text_view_remaining_seconds);
    }

    private View completeButton() {
        // The child at index 1 of the complete bar is taken as the button to click.
        return ((ViewGroup) mActivity.findViewById(R.id.linear_layout_complete)).getChildAt(1);
    }

    /**
     * The MP3 once the recorder's thread has flushed and closed it. The thread creates the file
     * first thing, so once it exists the thread shows in the stack traces until it ends.
     */
    private byte[] recordedMp3() throws Exception {
        File mp3 = tmpFile(RecordVoiceActivity.AUDIO_MP3_FILE_NAME);
        // Waits up to 2000 × 10 ms = 20 s for the recorder's thread to create the file.
        for (int i = 0; i < 2000 && !mp3.exists(); i++) {
            Thread.sleep(10);
        }
        // Any thread with an AudioRecorder frame (nested classes included, since the match is by
        // name prefix) is joined for up to 20 s and must have ended, so the file is flushed before
        // it is read.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith(AudioRecorder.class.getName())) {
                    thread.getKey().join(20_000);
                    assertFalse("the recording thread ends", thread.getKey().isAlive());
                    // One matching frame is enough for each thread.
                    break;
                }
            }
        }
        return Files.readAllBytes(mp3.toPath());
    }

    /** Chained frames, each MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, mono, without CRC. */
    private static int assertValidMp3(byte[] mp3) {
        assertTrue("an MP3 of " + mp3.length + " bytes", mp3.length > 0);
        int frames = 0;
        int pos = 0;
        while (pos < mp3.length) {
            assertTrue("a whole header at " + pos, pos + 4 <= mp3.length);
            // Builds the big-endian 32-bit frame header from four bytes; masking with 0xff stops
            // negative bytes from sign-extending.
            int header = (mp3[pos] & 0xff) << 24 | (mp3[pos + 1] & 0xff) << 16 | (mp3[pos + 2] & 0xff) << 8 | (mp3[pos + 3] & 0xff);
            assertEquals("sync, MPEG-1, Layer III, no CRC at " + pos, 0xfffb, header >>> 16);
            assertEquals("128 kbit/s", 9, header >>> 12 & 0xf);
            assertEquals("44.1 kHz", 0, header >>> 10 & 0x3);
            assertEquals("mono", 3, header >>> 6 & 0x3);
            // Frame length is 144 × bitrate / sample rate plus the padding bit: 18,432,000 /
            // 44,100 is 417 in integer division, so each frame is 417 or 418 bytes.
            pos += 144 * 128_000 / 44_100 + (header >>> 9 & 1);
            frames++;
        }
        // pos must land exactly on the end of the file; overshooting means that the last frame was
        // cut short.
        assertEquals("the last frame is whole", mp3.length, pos);
        // At least one frame beyond the leading Info frame is required.
        assertTrue(frames > 1);
        return frames;
    }
}
