/*
 * Drives CameraActivity under Robolectric through composing a card: opening the camera, choosing a
 * message and colour, moving and pinching the message layer, and taking or picking a photo. The
 * merged image is then passed to recording, and the reply, refused-key and storage cases are
 * covered too. Accounts, the server, the camera and waiting come from TestSupport. The helpers at
 * the end build multi-pointer MotionEvents, read the canvas's image matrix and find the drawn
 * layer's extent in a decoded JPEG. setUp resets shared state before each test so one test's
 * device and config do not leak into the next.
 */
package com.bravatro.thanks.touch;

import static com.bravatro.thanks.touch.TestSupport.assertStarted;
import static com.bravatro.thanks.touch.TestSupport.friend;
import static com.bravatro.thanks.touch.TestSupport.idle;
import static com.bravatro.thanks.touch.TestSupport.jpeg;
import static com.bravatro.thanks.touch.TestSupport.message;
import static com.bravatro.thanks.touch.TestSupport.nextStarted;
import static com.bravatro.thanks.touch.TestSupport.openCamera;
import static com.bravatro.thanks.touch.TestSupport.reset;
import static com.bravatro.thanks.touch.TestSupport.send;
import static com.bravatro.thanks.touch.TestSupport.signUp;
import static com.bravatro.thanks.touch.TestSupport.storeDevice;
import static com.bravatro.thanks.touch.TestSupport.takePicture;
import static com.bravatro.thanks.touch.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravatro.thanks.touch.TestSupport.Account;
import com.bravatro.thanks.touch.TestSupport.QueryOnlyProvider;
import com.bravatro.thanks.touch.activity.CameraActivity;
import com.bravatro.thanks.touch.activity.ContactsActivity;
import com.bravatro.thanks.touch.activity.MailBoxActivity;
import com.bravatro.thanks.touch.activity.RecordVoiceActivity;
import com.bravatro.thanks.touch.db.ConfigAdapter;
import com.bravatro.thanks.touch.model.Friend;
import com.bravatro.thanks.touch.ui.HScrollView;
import com.bravatro.thanks.touch.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Job 5: composing a card on the camera screen. */
@RunWith(RobolectricTestRunner.class)
public class ComposeTest {
    /**
     * The Robolectric application, used for ConfigAdapter reads and for the cache and files
     * directories.
     */
    private Application mApp;

    @Before
    public void setUp() {
        reset();
        mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void composeACardFromTheCameraWithTheMessageMovedAndScaled() throws Exception {
        Account mina = signUp("Mina", true);
        storeDevice(mina);
        // Another account sends this one a card first, so the inbox badge has one unread item to
        // show.
        send(signUp("Joon", true), mina.phone, "Mina", "[]", false);

        CameraActivity camera = openCamera(null);
        TextView badge = camera.findViewById(R.id.text_view_inbox_count);
        // Waited for because the count arrives from a background reply; the push registration
        // below is waited for the same way.
        waitFor("the unread badge", () -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());
        waitFor("push registration", () -> ConfigAdapter.getString(mApp, "reg_id") != null);
        assertEquals(1, ConfigAdapter.getInt(mApp, "registered_app_version"));

        // The camera opens on the front lens, and the switch button reopens it on the back one.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        assertTrue(camera.findViewById(R.id.image_view_switch_camera).performClick());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());

        HScrollView messages = camera.findViewById(R.id.h_scroll_view_msg_choice);
        HScrollView colors = camera.findViewById(R.id.h_scroll_view_color_choice);
        // Second message, third colour; idle lets the posted drawing work run before the canvas is
        // read.
        assertTrue(messages.getChildView(1).performClick());
        assertTrue(colors.getChildView(2).performClick());
        idle();
        ImageView canvas = camera.findViewById(R.id.image_view_canvas);
        assertEquals(R.drawable.xxhdpi_696_loveyou_03, shadowOf(canvas.getDrawable()).getCreatedFromResId());
        assertEquals(0.9f, messages.getChildView(1).findViewById(R.id.image_view_message).getAlpha(), 0);
        assertEquals(0.3f, messages.getChildView(0).findViewById(R.id.image_view_message).getAlpha(), 0);
        assertMatrix(canvas, 1f, 80, 195);

        // A drag of 30 right and 40 down moves the layer by exactly that, so (80, 195) becomes
        // (110, 235).
        drag(canvas, 100, 100, 130, 140);
        assertMatrix(canvas, 1f, 110, 235);
        // The finger gap grows from 100 to 120, so the scale becomes 1.2. The expected offsets
        // keep the layer's centre at (190, 275) and subtract the half size grown by 1.2, with 80
        // by 40 becoming 96 by 48.
        pinch(canvas, 100, 100, 200, 100, 220, 100);
        assertMatrix(canvas, 1.2f, 190 - 96, 275 - 48);

        // The shutter delivers a 64x48 JPEG; the merged card is written to the tmp folder of the
        // external cache and its path is passed to recording.
        takePicture(camera, jpeg(64, 48));
        File captured = new File(mApp.getExternalCacheDir(), "tmp/" + CameraActivity.CAPTURED_IMAGE_NAME);
        Intent record = nextStarted();
        assertStarted(RecordVoiceActivity.class, record);
        assertEquals(captured.getPath(), record.getStringExtra("captured_image_path"));
        assertMessageMerged(captured, canvas);

        // The envelope opens the mailbox and the contact icon opens the contacts list; back then
        // finishes the camera, since this is not a reply.
        assertTrue(camera.findViewById(R.id.frame_layout_envelope).performClick());
        assertStarted(MailBoxActivity.class, nextStarted());
        assertTrue(camera.findViewById(R.id.image_view_contact).performClick());
        assertStarted(ContactsActivity.class, nextStarted());
        camera.onBackPressed();
        assertTrue(camera.isFinishing());
    }

    @Test
    public void aGalleryPickIsTurnedUprightAndMergedAndCancelGoesBackToTheCamera() throws Exception {
        storeDevice(signUp("Mina", true));
        File photo = new File(mApp.getFilesDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(jpeg(64, 48));
        }
        // A rotate-90 EXIF tag on a 64x48 file, so the shown picture must come out 48 wide and 64
        // high.
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // Serves the picked content uri's DATA column with this file's path, so the activity can
        // find the photo on disk.
        ShadowContentResolver.registerProviderInternal("media", new MediaStoreStandIn(photo.getPath()));

        CameraActivity camera = openCamera(null);
        assertTrue(camera.findViewById(R.id.image_view_load_picture).performClick());
        ShadowActivity.IntentForResult pick = shadowOf(camera).getNextStartedActivityForResult();
        // A cancelled pick must leave the camera screen as it was, with the camera switch still
        // shown.
        shadowOf(camera).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.image_view_switch_camera).getVisibility());

        assertTrue(camera.findViewById(R.id.image_view_load_picture).performClick());
        pick = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
        shadowOf(camera).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        ImageView picture = camera.findViewById(R.id.image_view_picture);
        assertEquals(View.VISIBLE, picture.getVisibility());
        Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        assertEquals(48, shown.getWidth());
        assertEquals(64, shown.getHeight());
        // While a picked photo is shown the lens switch is hidden, and the shutter then merges the
        // layer onto that photo instead of taking a new one.
        assertEquals(View.INVISIBLE, camera.findViewById(R.id.image_view_switch_camera).getVisibility());

        assertTrue(camera.findViewById(R.id.image_view_camera).performClick());
        Intent record = nextStarted();
        assertStarted(RecordVoiceActivity.class, record);
        File captured = new File(record.getStringExtra("captured_image_path"));
        assertMessageMerged(captured, (ImageView) camera.findViewById(R.id.image_view_canvas));

        // Cancel drops the picked photo and returns to the live camera without closing the screen.
        assertTrue(camera.findViewById(R.id.image_view_cancel).performClick());
        assertEquals(View.INVISIBLE, picture.getVisibility());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.image_view_switch_camera).getVisibility());
        assertFalse(camera.isFinishing());
    }

    @Test
    public void theShutterDoesNothingUntilTheCameraIsOpen() {
        storeDevice(signUp("Mina", true));
        // Only built and set up, not opened through openCamera, so no camera is ready when the
        // shutter is pressed and nothing may be started.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        assertTrue(camera.findViewById(R.id.image_view_camera).performClick());
        assertNull(shadowOf(camera).getNextStartedActivityForResult());
    }

    @Test
    public void theScaleStaysWithinItsBoundsAColourKeepsThePlaceAndANewMessageRecentres() throws Exception {
        storeDevice(signUp("Mina", true));
        CameraActivity camera = openCamera(null);
        ImageView canvas = camera.findViewById(R.id.image_view_canvas);
        HScrollView messages = camera.findViewById(R.id.h_scroll_view_msg_choice);
        HScrollView colors = camera.findViewById(R.id.h_scroll_view_color_choice);

        // The gap grows tenfold, from 10 to 100, but the scale stops at 1.5, so the offsets are
        // the centre (160, 235) less a half size of 120 by 60.
        pinch(canvas, 100, 100, 110, 100, 200, 100);
        assertMatrix(canvas, 1.5f, 160 - 120, 235 - 60);
        // Shrinking the gap from 100 to 1 stops the scale at 0.5, a half size of 40 by 20 around
        // the same centre.
        pinch(canvas, 100, 100, 200, 100, 101, 100);
        assertMatrix(canvas, 0.5f, 160 - 40, 235 - 20);

        // Moves the centre to (180, 245); the colour change below keeps this place and the 0.5
        // scale.
        drag(canvas, 50, 50, 70, 60);
        assertTrue(colors.getChildView(3).performClick());
        idle();
        assertEquals(R.drawable.xxhdpi_792_thanks_04, shadowOf(canvas.getDrawable()).getCreatedFromResId());
        assertMatrix(canvas, 0.5f, 180 - 40, 245 - 20);

        // A different message resets to scale 1 at the centred (80, 195), and later drags start
        // from there.
        assertTrue(messages.getChildView(4).performClick());
        idle();
        assertEquals(R.drawable.xxhdpi_goodjob_04, shadowOf(canvas.getDrawable()).getCreatedFromResId());
        assertMatrix(canvas, 1f, 80, 195);
        drag(canvas, 50, 50, 60, 50);
        assertMatrix(canvas, 1f, 90, 195);
    }

    @Test
    public void aReplyKeepsMailboxAndContactsHiddenAndCarriesTheReceiverToRecording() throws Exception {
        storeDevice(signUp("Mina", true));
        // Passing a receiver makes this a reply.
        Friend receiver = friend("Joon", "821099990000");
        CameraActivity camera = openCamera(receiver);
        assertEquals(View.GONE, camera.findViewById(R.id.frame_layout_envelope).getVisibility());
        assertEquals(View.GONE, camera.findViewById(R.id.image_view_contact).getVisibility());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.image_view_cancel).getVisibility());
        // In a reply, back is swallowed; the screen closes only once recording returns RESULT_OK
        // below.
        camera.onBackPressed();
        assertFalse(camera.isFinishing());

        takePicture(camera, jpeg(64, 48));
        ShadowActivity.IntentForResult record = shadowOf(camera).getNextStartedActivityForResult();
        shadowOf(camera).receiveResult(record.intent, Activity.RESULT_OK, null);
        assertTrue(camera.isFinishing());
    }

    @Test
    public void aRefusedKeyShowsTheServersMessageAndStoresNoRegistration() throws Exception {
        Account device = signUp("Mina", true);
        // A key the server will refuse, stored as the device's own.
        device.key = "not-the-key";
        storeDevice(device);
        CameraActivity camera = openCamera(null);
        // Two requests go out when the camera opens, and each refusal shows its own alert.
        waitFor("both replies", () -> ShadowDialog.getShownDialogs().size() == 2);
        for (Dialog alert : ShadowDialog.getShownDialogs()) {
            assertEquals("The device is not registered or its auth key is wrong.", message((AlertDialog) alert));
        }
        assertNull(ConfigAdapter.getString(mApp, "reg_id"));
        assertEquals(View.INVISIBLE, camera.findViewById(R.id.text_view_inbox_count).getVisibility());
    }

    @Test
    public void theCapturedImageGoesToTheAppCacheWhileBuiltInStorageIsShared() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
        // As the platform answers then: there is no external cache directory.
        Context app = new ContextWrapper(mApp) {
            @Override public File getExternalCacheDir() { return null; }
            // Returns itself so that code going through getApplicationContext still sees the null
            // external cache.
            @Override public Context getApplicationContext() { return this; }
        };
        // The file must then land under the internal cache, in the same tmp folder and with the
        // same name.
        assertEquals(new File(mApp.getCacheDir(), "tmp/" + CameraActivity.CAPTURED_IMAGE_NAME),
                FileUtils.getFileAtApplicationDir(app, "tmp", CameraActivity.CAPTURED_IMAGE_NAME));
    }

    // ---------------------------------------------------------------- helpers

    /** A touch event with one pointer per (x, y) pair, ids 0, 1, ... */
    private static MotionEvent event(int action, float... xy) {
        // Coordinates come in pairs; a trailing odd value is dropped by the integer division.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; meta and button state are 0, precision is 1 on
        // both axes, and device id, edge flags, source and flags are 0.
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void drag(View view, float x0, float y0, float x1, float y1) {
        // One move is enough: the layer's offset is expected to follow the full (x1 - x0, y1 - y0)
        // in one step.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x0, y0));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x1, y1));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x1, y1));
    }

    /** First finger stays at (x0, y0); the second goes down at (x1, y1) and moves to (x2, y2). */
    private static void pinch(View view, float x0, float y0, float x1, float y1, float x2, float y2) {
        // Pointer index 1 packed into the action's index bits marks the second finger as the one
        // going down or up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x0, y0));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | second, x0, y0, x1, y1));
        // The move carries both pointers, so the gap is measured from the first finger, which
        // stays put, to (x2, y2).
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x0, y0, x2, y2));
        // The second finger lifts before the first, as a real two-finger release ends.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | second, x0, y0, x2, y2));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x0, y0));
    }

    private static void assertMatrix(ImageView view, float scale, float left, float top) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        // Scale is checked on both axes, so a pinch must scale evenly.
        assertEquals(scale, values[Matrix.MSCALE_X], 0.001f);
        assertEquals(scale, values[Matrix.MSCALE_Y], 0.001f);
        // The translation tolerance is 0.01 pixel because the expected offsets are exact sums of
        // the gesture moves and the scaled half sizes.
        assertEquals(left, values[Matrix.MTRANS_X], 0.01f);
        assertEquals(top, values[Matrix.MTRANS_Y], 0.01f);
    }

    /**
     * The merged JPEG has the canvas's size and holds the message layer's opaque part on the black
     * photo. Robolectric's legacy canvas draws a bitmap without the view's matrix, so only the
     * layer's extent is compared, not where the gestures put it.
     */
    private static void assertMessageMerged(File merged, ImageView canvas) {
        Bitmap picture = BitmapFactory.decodeFile(merged.getPath());
        assertNotNull("a JPEG at " + merged, picture);
        assertEquals(canvas.getWidth(), picture.getWidth());
        assertEquals(canvas.getHeight(), picture.getHeight());
        // The layer is measured by alpha in the drawable; the merged JPEG has no alpha, so there
        // the layer shows as pixels brighter than the black photo.
        Rect layer = box(((BitmapDrawable) canvas.getDrawable()).getBitmap(), true);
        Rect found = box(picture, false);
        // Two pixels of slack allow for JPEG compression blurring the layer's edge.
        assertEquals(layer.width(), found.width(), 2);
        assertEquals(layer.height(), found.height(), 2);
    }

    /** Bounds of the opaque pixels (alpha) or of the pixels brighter than near black. */
    private static Rect box(Bitmap bitmap, boolean alpha) {
        Rect box = new Rect();
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int p = bitmap.getPixel(x, y);
                // Alpha above 0x80 counts as opaque; otherwise the brightest of red, green and
                // blue must pass 0x40, so JPEG noise in the black photo stays out.
                boolean on = alpha ? (p >>> 24) > 0x80 : Math.max(p >> 16 & 0xff, Math.max(p >> 8 & 0xff, p & 0xff)) > 0x40;
                if (on) {
                    // Grows box to cover this pixel; while box is still empty, union simply takes
                    // this pixel's bounds.
                    box.union(x, y, x + 1, y + 1);
                }
            }
        }
        // With no matching pixel the Rect stays empty, with width and height 0.
        return box;
    }

    /** MediaStore as the gallery's picked Uri is read through it: one row with the file path. */
    private static class MediaStoreStandIn extends QueryOnlyProvider {
        private final String mPath;

        MediaStoreStandIn(String path) {
            mPath = path;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {mPath});
            return cursor;
        }
    }
}
