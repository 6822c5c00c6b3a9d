/*
 * Gives the Robolectric tests one shared setup and a set of helpers. It starts the ApiServer once
 * and publishes its host and port as system properties. It drives the paused main looper: waitFor
 * polls a condition against a real-time limit while background work posts results back. It also
 * reads started activities and dialogs, taps views as a finger would, builds JPEG and MP3 data,
 * and creates accounts on the server through the app's own parsers. Call reset before each test,
 * and call signUp before signIn, send or box.
 */
package com.bravatro.thanks.touch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.thanks.touch.activity.CameraActivity;
import com.bravatro.thanks.touch.activity.InputPhoneNumberActivity;
import com.bravatro.thanks.touch.activity.MailBoxActivity;
import com.bravatro.thanks.touch.activity.SelectCountryActivity;
import com.bravatro.thanks.touch.db.ConfigAdapter;
import com.bravatro.thanks.touch.json.AuthParser;
import com.bravatro.thanks.touch.json.Parsable;
import com.bravatro.thanks.touch.json.UserParser;
import com.bravatro.thanks.touch.json.VoiceMailParser;
import com.bravatro.thanks.touch.lame.Encoder;
import com.bravatro.thanks.touch.lame.Lame;
import com.bravatro.thanks.touch.model.Friend;
import com.bravatro.thanks.touch.model.Touch;
import com.bravatro.thanks.touch.model.UserInfo;
import com.bravatro.thanks.touch.model.Voicemail;
import com.bravatro.thanks.touch.pulltorefresh.PullToRefreshListView;
import com.bravatro.thanks.touch.task.ParseTask;
import com.bravatro.thanks.touch.ui.AlertDialogs;
import com.bravatro.thanks.touch.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ApiServer;

/**
 * Shared by the tests: the stand-in API server and members on it, the main looper, the started
 * activities, dialogs, views and the files the app reads.
 */
public final class TestSupport {
    /** The path a finger traced on a card, as the recorder hands it on. */
    static final String LOCATIONS = "[[\"0.1,0.2\",\"0.3,0.4\"]]";

    /**
     * RANDOM is unseeded, so numbers differ between runs; USED_NUMBERS keeps every number
     * newNumber has handed out, so none repeats within this class loader.
     */
    private static final Random RANDOM = new Random();
    private static final Set<String> USED_NUMBERS = new HashSet<>();
    /**
     * sServer is set lazily by server(), and sMp3 by mp3(); both then stay for the life of the
     * class loader.
     */
    private static ApiServer sServer;
    private static byte[] sMp3;

    private TestSupport() {
    }

    /** Starts the stand-in server once per sandbox and points model.Config at it. */
    public static synchronized ApiServer server() {
        // Port 0 lets the system pick a free port, so the real port is read back from getPort
        // before it is published.
        if (sServer == null) {
            sServer = ApiServer.start(0);
            System.setProperty("touch.api.host", "localhost");
            System.setProperty("touch.api.port", String.valueOf(sServer.getPort()));
        }
        return sServer;
    }

    /** Forgets the state other tests may have left in the app's statics and the started activities. */
    static void reset() {
        // This makes sure the server runs and its properties are set before any app code reads
        // them.
        server();
        Touch.setTouch(null);
        // These names must match AlertDialogs' private static fields exactly, as spelled there; a
        // rename shows up only at run time, as a reflection failure.
        ReflectionHelpers.setStaticField(AlertDialogs.class, "sProgressDialog", null);
        ReflectionHelpers.setStaticField(AlertDialogs.class, "sAlertDialg", null);
        // getNextStartedActivity removes each intent it returns, so looping until null empties the
        // queue.
        while (nextStarted() != null) {
            // drop what earlier tests started
        }
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the block with model.Config pointed at a port where nothing listens. */
    static void withServerUnreachable(Runnable block) throws IOException {
        // The current port is kept so the finally block can put it back.
        String port = System.getProperty("touch.api.port");
        // The socket takes a free port and closes when the try ends, so the published port has
        // nothing listening on it.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("touch.api.port", String.valueOf(closed.getLocalPort()));
        }
        // The finally block restores the port even when the block fails an assertion.
        try {
            block.run();
        } finally {
            System.setProperty("touch.api.port", port);
        }
    }

    // ---------------------------------------------------------------- the main looper

    public static void idle() {
        // This runs every task due now without moving the looper's clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        // This moves the paused clock forward and runs the delayed tasks that fall due along the
        // way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, as background work posts back to it. */
    public static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, 0, condition);
    }

    /**
     * As waitFor, letting the clock move on stepMillis a poll: with a paused Choreographer a pending
     * traversal holds back the main looper until the next frame, and timers fire only as time passes.
     */
    static void waitFor(String what, long stepMillis, BooleanSupplier condition) {
        // The limit is 20 seconds of real time, measured with nanoTime, not looper time.
        long end = System.nanoTime() + 20_000_000_000L;
        while (System.nanoTime() < end) {
            // With stepMillis 0, only tasks already due run and the clock stays put.
            if (stepMillis > 0) {
                idleFor(stepMillis);
            } else {
                idle();
            }
            // The condition is checked after each looper pass, so results that background threads
            // posted are seen.
            if (condition.getAsBoolean()) {
                return;
            }
            // The real sleep gives background threads, such as network calls, time to finish. The
            // interrupt flag is restored, and polling goes on until the limit.
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // fail throws AssertionError, so a timeout ends the test with this message.
        fail("timed out waiting for " + what);
    }

    // ---------------------------------------------------------------- started activities and dialogs

    /** The next activity the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static void assertStarted(Class<? extends Activity> expected, Intent intent) {
        // A match is by the class name of the intent's component; a null intent fails with "got
        // null".
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
    }

    /** Waits for the app to start its next activity and checks that it is the expected one. */
    static Intent awaitStarted(Class<? extends Activity> expected) {
        // A one-element array lets the lambda keep the intent it popped, since popping again would
        // lose it.
        Intent[] next = new Intent[1];
        // A 10 ms step lets starts posted with a delay fire.
        waitFor(expected.getSimpleName(), 10, () -> (next[0] = nextStarted()) != null);
        assertStarted(expected, next[0]);
        return next[0];
    }

    /** Waits for an alert (not a progress dialog) and returns it. */
    static AlertDialog awaitAlert(String what) {
        AlertDialog[] shown = new AlertDialog[1];
        waitFor(what, 10, () -> {
            // ProgressDialog is itself an AlertDialog, so it is excluded explicitly; isShowing
            // skips alerts that were already dismissed.
            Dialog latest = ShadowDialog.getLatestDialog();
            shown[0] = latest instanceof AlertDialog && !(latest instanceof ProgressDialog) && latest.isShowing()
                    ? (AlertDialog) latest : null;
            return shown[0] != null;
        });
        return shown[0];
    }

    static String message(AlertDialog dialog) {
        // The message is read through the dialog's shadow and turned into a plain String.
        return shadowOf(dialog).getMessage().toString();
    }

    /** Taps the dialog's positive button and lets the app answer. */
    static void confirm(Dialog dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // 100 ms lets the click handler's posted and short-delayed work run.
        idleFor(100);
    }

    // ---------------------------------------------------------------- views

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The one shown view under root whose text holds this text: it must show just this text and take clicks. */
    static View viewWithText(View root, String text) {
        // FIND_VIEWS_WITH_TEXT matches a case-insensitive substring. For example, "Send" also
        // finds "Send again", which makes two views and fails the count, so the exact text is
        // checked after.
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertEquals("views that show " + text, 1, found.size());
        assertEquals(text, ((TextView) found.get(0)).getText().toString());
        assertTrue(text + " takes clicks", found.get(0).hasOnClickListeners());
        return found.get(0);
    }

    /** Clicks the activity's view that shows this text, as a finger would, and lets the app answer. */
    static void click(Activity activity, int textId) {
        // performClick returns true only when a click listener ran.
        assertTrue(viewWithText(activity.getWindow().getDecorView(), activity.getString(textId)).performClick());
        idle();
    }

    /** Types one character at a time, as a keyboard does. */
    static void type(EditText field, String text) {
        // Appending one character at a time makes any TextWatcher see one change per character.
        for (char c : text.toCharArray()) {
            field.append(String.valueOf(c));
        }
    }

    static void touch(View target, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and event time are the same, and meta state is 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        target.dispatchTouchEvent(event);
        // The event goes back to the pool once it has been dispatched.
        event.recycle();
    }

    /** A finger on the list row at a list position (0 is the pull header), held for holdMillis. */
    static void press(PullToRefreshListView ptr, int position, long holdMillis) {
        ListView list = ptr.getRefreshableView();
        // getChildAt indexes only the laid-out rows, so the first visible position is subtracted:
        // position 3 with the first visible at 1 gives child 2. The row must be on screen, or it
        // is null.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // The touch lands at the row's vertical centre, 20 pixels from the left edge.
        float y = row.getTop() + row.getHeight() / 2f;
        // Events go to the pull-to-refresh wrapper, not to the inner list, so its own touch
        // handling sees them.
        touch(ptr, MotionEvent.ACTION_DOWN, 20, y);
        // A hold longer than the long-press timeout lets the long-press timer fire before the
        // finger lifts.
        idleFor(holdMillis);
        touch(ptr, MotionEvent.ACTION_UP, 20, y);
        idleFor(200);
    }

    static void tapRow(PullToRefreshListView ptr, int position) {
        // A hold of 0 makes a plain tap.
        press(ptr, position, 0);
    }

    /** Waits for the mailbox's inbox to list this many rows (the pull header is one) and lays them out. */
    static PullToRefreshListView awaitInbox(MailBoxActivity box, int rows) {
        PullToRefreshListView ptr = (PullToRefreshListView) box.findViewById(R.id.list_view_inbox);
        // The count includes the pull header, so rows 3 means two messages; the later idle lets
        // the rows be laid out.
        waitFor("the inbox", () -> ptr.getRefreshableView().getCount() == rows);
        idle();
        return ptr;
    }

    static List<String> groups(ExpandableListView list) {
        List<String> names = new ArrayList<>();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            // The cast assumes the adapter's group objects are Strings.
            names.add((String) adapter.getGroup(i));
        }
        return names;
    }

    static Friend child(ExpandableListView list, int group, int child) {
        return (Friend) list.getExpandableListAdapter().getChild(group, child);
    }

    /** Taps a child row as a finger would: through the list's flat position and its row view. */
    static void clickChild(ExpandableListView list, int group, int child) {
        // The flat position also counts group headers. For example, with no list headers and group
        // 0 expanded with two children, group 1's first child is at flat position 4: header 0,
        // children 1 and 2, header 3.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        // setSelection scrolls the row into view, and the following idleFor lets the layout pass
        // create it.
        list.setSelection(flat);
        idleFor(100);
        View row = list.getChildAt(flat - list.getFirstVisiblePosition());
        assertNotNull("row " + group + "/" + child, row);
        list.performItemClick(row, flat, list.getItemIdAtPosition(flat));
        idleFor(100);
    }

    /** Picks a row of the country list the phone screen opens and brings it back; returns the row's label. */
    static String pickCountry(InputPhoneNumberActivity phone, int row) {
        TextView country = (TextView) phone.findViewById(R.id.text_view_country);
        assertTrue(country.performClick());
        // This pops the start from the for-result queue; the intent is reused below to build the
        // country screen.
        ShadowActivity.IntentForResult pick = shadowOf(phone).getNextStartedActivityForResult();
        assertStarted(SelectCountryActivity.class, pick.intent);
        // The same start is also in the started list, which hands out the latest first: take it
        // off, or it would stand for the screen the phone screen starts next.
        assertStarted(SelectCountryActivity.class, nextStarted());
        // setup takes the activity through create, start and resume, using the same intent the
        // phone screen sent.
        SelectCountryActivity select = Robolectric.buildActivity(SelectCountryActivity.class, pick.intent).setup().get();
        ListView list = select.getListView();
        // With a null convertView, getView builds a fresh row, which is used both for its label
        // and for the click.
        View view = list.getAdapter().getView(row, null, list);
        String label = ((TextView) view.findViewById(R.id.text_view_country_name)).getText().toString();
        // performItemClick returns true only if the list has an item click listener.
        assertTrue(list.performItemClick(view, row, list.getAdapter().getItemId(row)));
        assertTrue(select.isFinishing());
        // This hands the country screen's result code and intent to the phone screen, as returning
        // from it would.
        shadowOf(phone).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals(label, country.getText().toString());
        return label;
    }

    // ---------------------------------------------------------------- the camera

    /** Starts the camera screen and creates its surface, as the host does once it is shown. */
    static CameraActivity openCamera(Friend receiver) {
        Intent intent = new Intent(app(), CameraActivity.class);
        if (receiver != null) {
            // The extra is set only for a non-null receiver, so a null receiver starts the screen
            // without one.
            intent.putExtra("receiver", receiver);
        }
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        idle();
        SurfaceView surface = camera.findViewById(R.id.surface_view);
        // The callbacks that CameraActivity registered during setup are read from the fake holder,
        // and each is told that the surface now exists.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        return camera;
    }

    /** The shadow camera hands its picture callback an empty array, so the test hands it the JPEG. */
    static void takePicture(CameraActivity camera, byte[] jpeg) throws Exception {
        // The private field is reached by name, so a rename fails only at run time, with
        // NoSuchFieldException.
        Field callback = CameraActivity.class.getDeclaredField("mPictureCallBack");
        callback.setAccessible(true);
        ((Camera.PictureCallback) callback.get(camera)).onPictureTaken(jpeg, null);
    }

    // ---------------------------------------------------------------- files

    static File tmpFile(String name) {
        // The file lies in the "tmp" folder under the application directory.
        return FileUtils.getFileAtApplicationDir(app(), "tmp", name);
    }

    /** A black JPEG of this size. */
    static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // 0xff000000 is opaque black in ARGB.
        bitmap.eraseColor(0xff000000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Half a second of tone, encoded by the app's LAME encoder. */
    static synchronized byte[] mp3() {
        if (sMp3 == null) {
            Lame.log(false); // loads the native library through the app's own class
            Encoder encoder = new Encoder.Builder(8000, 1, 8000, 32).create();
            short[] pcm = new short[4000];
            for (int i = 0; i < pcm.length; i++) {
                pcm[i] = (short) (8000 * Math.sin(i * 0.3));
            }
            // This follows LAME's worst-case output size of 1.25 × samples + 7200: 1.25 × 4000 +
            // 7200 = 12200 bytes.
            byte[] buf = new byte[12200];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The same samples serve as both left and right input, and encode returns the number
            // of bytes it wrote.
            out.write(buf, 0, encoder.encode(pcm, pcm, pcm.length, buf));
            // flush reuses buf, because the first part has already been copied out.
            out.write(buf, 0, encoder.flush(buf));
            encoder.close();
            sMp3 = out.toByteArray();
        }
        return sMp3;
    }

    static byte[] download(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            // An I/O failure becomes an AssertionError, so the test fails and callers need no
            // throws clause.
            throw new AssertionError(e);
        }
    }

    // ---------------------------------------------------------------- members on the stand-in server

    /** A device signed up on the stand-in server; local is the number as a phone book keeps it. */
    static final class Account {
        /**
         * The id and key come from the create call. local looks like 010 plus eight digits, and
         * phone is that number with 82 instead of the leading 0. user, local and phone stay null
         * when signUp is asked for less.
         */
        int id;
        String key;
        String name;
        UserInfo user;
        String local;
        String phone;
    }

    static String digits(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // Each digit is 0 to 9, so leading zeros are possible.
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    /** A number no other test uses: the prefix, then count random digits. */
    static synchronized String newNumber(String prefix, int count) {
        String number;
        do {
            // Set.add returns false for a number already handed out, and then the loop draws
            // again; synchronized guards the shared HashSet.
            number = prefix + digits(count);
        } while (!USED_NUMBERS.add(number));
        return number;
    }

    /** A Korean mobile number no other test uses, as a phone book keeps it. */
    static String newLocalNumber() {
        // The number is "010" plus eight random digits, such as 01012345678.
        return newNumber("010", 8);
    }

    /** A Korean mobile number no other test uses, with the country number. */
    static String newPhone() {
        // Dropping the leading 0 turns 01012345678 into 821012345678.
        return "82" + newLocalNumber().substring(1);
    }

    static Friend friend(String name, String number) {
        Friend friend = new Friend();
        friend.setName(name);
        friend.setPhoneNumber(number);
        return friend;
    }

    /** Runs one request of the app's parsers and returns it once its reply, a success, is in. */
    static Parsable call(Consumer<ParseTask.ParseListener> request) {
        server();
        Parsable[] reply = new Parsable[1];
        ParseTask.ParseListener listener = new ParseTask.ParseListener() {
            @Override
            public void onDidFinish(Parsable p) {
                // Only onDidFinish records a reply, so a cancelled request leaves it null and
                // waitFor times out after 20 seconds.
                reply[0] = p;
            }

            @Override
            public void onUpdated(Object o) {
            }

            @Override
            public void onDidCanceled() {
            }
        };
        request.accept(listener);
        waitFor("a reply", 10, () -> reply[0] != null);
        // The fence keeps the listener strongly reachable until the reply is in, so it cannot be
        // collected while the request runs.
        Reference.reachabilityFence(listener);
        // A result code of 1 counts as success, and the server's message becomes the failure text.
        assertEquals(reply[0].getResultMsg(), 1, reply[0].getResultCode());
        return reply[0];
    }

    /**
     * Registers a device through the app's parsers, verifies a new phone number if asked and names
     * its user unless name is null, as the sign-up screens do.
     */
    static Account signUp(String name, boolean withPhone) {
        Context c = app();
        Account a = new Account();
        a.name = name;
        Parsable r = call(l -> AuthParser.create(c, l, null, "test-device", "robolectric", 2, 1, "1.0.0", "", "15"));
        // device_id comes back as a String; parseInt throws if it is not a number.
        a.id = Integer.parseInt((String) r.getParsedResult("device_id"));
        a.key = (String) r.getParsedResult("device_authkey");
        if (withPhone) {
            a.local = newLocalNumber();
            a.phone = "82" + a.local.substring(1);
            // The order matters: the request gives the key id and public key, the server's
            // getVerifyCode reveals the code it sent, and the check sends all three back.
            Parsable v = call(l -> AuthParser.request_verify_code(c, l, null, a.id, a.key, a.phone));
            call(l -> AuthParser.check_verify_code(c, l, null, a.id, a.key, a.phone, (String) v.getParsedResult("phone_verify_key_id"),
                    (String) v.getParsedResult("public_key"), server().getVerifyCode(a.phone)));
        }
        if (name != null) {
            // The birthday and the last argument are sent exactly as given.
            a.user = (UserInfo) call(l -> UserParser.update_info(c, l, null, a.id, a.key, name, "1990-01-01", 1))
                    .getParsedResult("user_info");
        }
        return a;
    }

    /** Stores the device's id and key as the sign-in screens do, under a fresh Touch that knows no user yet. */
    static void storeDevice(Account a) {
        // Touch is cleared first, so no user from an earlier test stays with the newly stored
        // device.
        Touch.setTouch(null);
        ConfigAdapter.setInt(app(), "device_id", a.id);
        ConfigAdapter.setString(app(), "device_authkey", a.key);
    }

    /** Stores the device as the sign-in screen does and keeps its user in Touch, with Korea's country number. */
    static void signIn(Account a) {
        storeDevice(a);
        // a.user is null when the account was signed up with a null name.
        Touch.getInstance().setUserInfo(a.user);
        // "82" is the same country number used to build Account.phone.
        ConfigAdapter.setString(app(), "country_number", "82");
    }

    /** The sender's compose call with an MP3, a traced path and, if asked, a photo; the reply holds short_url. */
    static Parsable send(Account from, String phones, String names, String locations, boolean withPhoto) {
        // Without a photo, the file name is passed but nothing is written, so that file may not
        // exist.
        File image = new File(app().getCacheDir(), withPhoto ? "card.jpg" : "none.jpg");
        if (withPhoto) {
            FileUtils.write(image, jpeg(48, 32), false);
        }
        return call(l -> VoiceMailParser.compose(app(), l, null, from.id, from.key, phones, names, locations,
                image, "encorded_audio.mp3", mp3(), "2.0"));
    }

    static Parsable send(Account from, Account to) {
        // to must have been signed up with a phone; otherwise its phone is null.
        return send(from, to.phone, to.name, LOCATIONS, true);
    }

    @SuppressWarnings("unchecked")
    static List<Voicemail> box(Account a, boolean inbox) {
        Parsable p = call(l -> {
            if (inbox) {
                VoiceMailParser.inbox(app(), l, null, a.id, a.key, 0, 0, 100);
            } else {
                VoiceMailParser.sentbox(app(), l, null, a.id, a.key, 0, 0, 100);
            }
        });
        // The unchecked cast assumes the parser stores a list of Voicemail under "items".
        return (List<Voicemail>) p.getParsedResult("items");
    }

    static List<Voicemail> inbox(Account a) {
        return box(a, true);
    }

    // ---------------------------------------------------------------- content providers

    /** A provider that only answers queries. */
    public abstract static class QueryOnlyProvider extends ContentProvider {
        /**
         * onCreate returns true so the provider counts as loaded; writes change nothing and return
         * null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The phone book as LoadContactsTask reads it: one row per number of Phone.CONTENT_URI. */
    public static class Phonebook extends QueryOnlyProvider {
        /**
         * Each row is a name and number pair, kept in the order it was added.
         */
        private final List<String[]> mRows = new ArrayList<>();

        static Phonebook install() {
            // Registering under ContactsContract.AUTHORITY routes the app's contact queries to
            // this provider.
            return Robolectric.buildContentProvider(Phonebook.class).create(ContactsContract.AUTHORITY).get();
        }

        Phonebook add(String name, String number) {
            // Duplicates are kept, and returning this lets calls chain.
            mRows.add(new String[] {name, number});
            return this;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // A query for any other URI fails the test.
            assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, uri);
            // Sorting a copy leaves mRows untouched; List.sort is stable, so equal names keep the
            // order they were added in.
            List<String[]> rows = new ArrayList<>(mRows);
            rows.sort(Comparator.comparing(row -> row[0]));
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < rows.size(); i++) {
                Object[] values = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    String column = projection[c];
                    // NUMBER gets the number and DISPLAY_NAME the name. Any other column gets the
                    // row's 1-based index as a string, so the second row gives "2".
                    values[c] = column.equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? rows.get(i)[1]
                            : column.equals(ContactsContract.Contacts.DISPLAY_NAME) ? rows.get(i)[0] : String.valueOf(i + 1);
                }
                cursor.addRow(values);
            }
            return cursor;
        }
    }
}
