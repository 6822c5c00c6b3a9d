package com.bravatro.thanks.touch;

import static com.bravatro.thanks.touch.TestSupport.assertStarted;
import static com.bravatro.thanks.touch.TestSupport.idle;
import static com.bravatro.thanks.touch.TestSupport.idleFor;
import static com.bravatro.thanks.touch.TestSupport.nextStarted;
import static com.bravatro.thanks.touch.TestSupport.server;
import static com.bravatro.thanks.touch.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.thanks.touch.activity.MailBoxActivity;
import com.bravatro.thanks.touch.activity.PlayMsgActivity;
import com.bravatro.thanks.touch.activity.SelectReceiverActivity;
import com.bravatro.thanks.touch.activity.SettingActivity;
import com.bravatro.thanks.touch.json.AuthParser;
import com.bravatro.thanks.touch.json.Parsable;
import com.bravatro.thanks.touch.json.UserParser;
import com.bravatro.thanks.touch.json.VoiceMailParser;
import com.bravatro.thanks.touch.lame.Encoder;
import com.bravatro.thanks.touch.lame.Lame;
import com.bravatro.thanks.touch.model.Touch;
import com.bravatro.thanks.touch.model.Voicemail;
import com.bravatro.thanks.touch.pulltorefresh.PullToRefreshListView;
import com.bravatro.thanks.touch.task.ParseTask;
import com.bravatro.thanks.touch.ui.AlertDialogs;
import com.bravatro.thanks.touch.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.Reference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MailBoxTest {

    /** A device signed up on the stand-in server. */
    static final class Device {
        int id;
        String key;
        String name;
        String phone;
    }

    private static final Random RANDOM = new Random();
    private static byte[] sMp3;

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Waits as TestSupport.waitFor does, letting the clock move on 10 ms a poll: with a paused
     * Choreographer a pending traversal holds back the main looper until the next frame.
     */
    static void await(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            idleFor(10);
            return condition.getAsBoolean();
        });
    }

    /** Forgets the state other tests may have left in the app's statics. */
    static void reset() {
        server();
        Touch.setTouch(null);
        ReflectionHelpers.setStaticField(AlertDialogs.class, "sProgressDialog", null);
        ReflectionHelpers.setStaticField(AlertDialogs.class, "sAlertDialg", null);
    }

    /** Runs one of the app's parser calls and waits for its reply. */
    static Parsable call(Consumer<ParseTask.ParseListener> request) {
        Parsable[] reply = new Parsable[1];
        ParseTask.ParseListener listener = new ParseTask.ParseListener() {
            @Override
            public void onDidFinish(Parsable p) {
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
        await("a reply", () -> reply[0] != null);
        Reference.reachabilityFence(listener);
        return reply[0];
    }

    /** Registers a device and names its user, with a verified phone number if asked. */
    static Device signUp(String name, boolean withPhone) {
        Context c = app();
        Device d = new Device();
        d.name = name;
        Parsable r = call(l -> AuthParser.create(c, l, null, "test-device", "robolectric", 2, 1, "1.0.0", "", "15"));
        d.id = Integer.parseInt((String) r.getParsedResult("device_id"));
        d.key = (String) r.getParsedResult("device_authkey");
        if (withPhone) {
            d.phone = "8210" + (10000000 + RANDOM.nextInt(90000000));
            Parsable v = call(l -> AuthParser.request_verify_code(c, l, null, d.id, d.key, d.phone));
            String code = server().getVerifyCode(d.phone);
            call(l -> AuthParser.check_verify_code(c, l, null, d.id, d.key, d.phone,
                    (String) v.getParsedResult("phone_verify_key_id"), (String) v.getParsedResult("public_key"), code));
        }
        assertEquals(1, call(l -> UserParser.update_info(c, l, null, d.id, d.key, name, "1990-01-01", 1)).getResultCode());
        return d;
    }

    /** Stores the device in Touch as ThanksMsgActivity does. */
    static void use(Device d) {
        Touch.setTouch(null);
        Touch.getInstance().setDeviceId(app(), d.id);
        Touch.getInstance().setDeviceAuthKey(app(), d.key);
    }

    static byte[] jpeg() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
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
            byte[] buf = new byte[12200];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(buf, 0, encoder.encode(pcm, pcm, pcm.length, buf));
            out.write(buf, 0, encoder.flush(buf));
            encoder.close();
            sMp3 = out.toByteArray();
        }
        return sMp3;
    }

    /** The sender's compose call with a photo, an MP3 and a traced path; the reply holds short_url. */
    static Parsable send(Device from, String phones, String names, String locations) throws Exception {
        File image = new File(app().getCacheDir(), "card.jpg");
        Files.write(image.toPath(), jpeg());
        Parsable reply = call(l -> VoiceMailParser.compose(app(), l, null, from.id, from.key, phones, names, locations,
                image, "encorded_audio.mp3", mp3(), "2.0"));
        assertEquals(1, reply.getResultCode());
        return reply;
    }

    static Parsable send(Device from, Device to) throws Exception {
        return send(from, to.phone, to.name, "[[\"0.2,0.2\",\"0.5,0.5\",\"0.8,0.8\"]]");
    }

    @SuppressWarnings("unchecked")
    static List<Voicemail> inbox(Device d) {
        Parsable r = call(l -> VoiceMailParser.inbox(app(), l, null, d.id, d.key, 0, 0, 100));
        return (List<Voicemail>) r.getParsedResult("items");
    }

    static void touch(View target, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        target.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger on the list row at a list position (0 is the pull header), held for holdMillis. */
    static void press(PullToRefreshListView ptr, int position, long holdMillis) {
        ListView list = ptr.getRefreshableView();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;
        touch(ptr, MotionEvent.ACTION_DOWN, 20, y);
        idleFor(holdMillis);
        touch(ptr, MotionEvent.ACTION_UP, 20, y);
        idleFor(200);
    }

    static void tapRow(PullToRefreshListView ptr, int position) {
        press(ptr, position, 0);
    }

    static View rowView(ListView list, int position, int id) {
        return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id);
    }

    static String rowName(ListView list, int position) {
        return ((TextView) rowView(list, position, R.id.text_view_name)).getText().toString();
    }

    static File tmpFile(String name) {
        return FileUtils.getFileAtApplicationDir(app(), "tmp", name);
    }

    /** Waits for the app to start its next activity. */
    static Intent started(String what) {
        Intent[] next = new Intent[1];
        await(what, () -> (next[0] = nextStarted()) != null);
        return next[0];
    }

    /** Waits for an alert (not a progress dialog) and returns it. */
    static AlertDialog alert(String what) {
        AlertDialog[] shown = new AlertDialog[1];
        await(what, () -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            shown[0] = latest instanceof AlertDialog && !(latest instanceof ProgressDialog) && latest.isShowing()
                    ? (AlertDialog) latest : null;
            return shown[0] != null;
        });
        return shown[0];
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    static View findByText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static List<Integer> ids(List<Voicemail> mails) {
        List<Integer> ids = new ArrayList<>();
        for (Voicemail mail : mails) {
            ids.add(mail.getId());
        }
        return ids;
    }

    @Before
    @After
    public void setUp() {
        reset();
    }

    @Test
    public void secondDeviceSendsACardThatTheFirstSeesWithTheSenderNameAndOpens() throws Exception {
        Device me = signUp("Mina", true);
        Device friend = signUp("Joon", false);
        send(friend, me);
        send(friend, me);
        List<Voicemail> cards = inbox(me);
        use(me);

        MailBoxActivity box = Robolectric.buildActivity(MailBoxActivity.class).setup().get();
        PullToRefreshListView ptr = (PullToRefreshListView) box.findViewById(R.id.list_view_inbox);
        ListView list = ptr.getRefreshableView();
        waitFor("the inbox", () -> list.getCount() == 3);
        idle();
        assertEquals("Joon", rowName(list, 1));
        assertEquals("Joon", rowName(list, 2));

        tapRow(ptr, 2);
        Intent play = started("the player");
        assertStarted(PlayMsgActivity.class, play);
        assertEquals(cards.get(1).getId(), ((Voicemail) play.getParcelableExtra("mail")).getId());
        assertEquals(1, play.getIntExtra("boxtype", 0));
        assertArrayEquals(mp3(), Files.readAllBytes(tmpFile(MailBoxActivity.FILE_NAME_MSG_AUDIO).toPath()));
        assertArrayEquals(jpeg(), Files.readAllBytes(tmpFile(MailBoxActivity.FILE_NAME_MSG_PHOTO).toPath()));
    }

    @Test
    public void pullFromTopMergesNewCardsAndPullFromBottomAppendsTheNextPage() throws Exception {
        Device me = signUp("Mina", true);
        Device friend = signUp("Joon", false);
        send(friend, String.join("|", Collections.nCopies(31, me.phone)),
                String.join("|", Collections.nCopies(31, me.name)), "[]");
        use(me);
        MailBoxActivity box = Robolectric.buildActivity(MailBoxActivity.class).setup().get();
        PullToRefreshListView ptr = (PullToRefreshListView) box.findViewById(R.id.list_view_inbox);
        ListView list = ptr.getRefreshableView();
        waitFor("page 0", () -> list.getCount() == 1 + MailBoxActivity.PAGE_COUNT);

        send(signUp("Hana", false), me);
        idle();
        View header = ((ViewGroup) list.getChildAt(0)).getChildAt(0);
        touch(ptr, MotionEvent.ACTION_DOWN, 50, 20);
        touch(ptr, MotionEvent.ACTION_MOVE, 50, 250);
        touch(ptr, MotionEvent.ACTION_UP, 50, 250);
        assertEquals(View.VISIBLE, header.getVisibility());
        waitFor("the new card", () -> list.getCount() == 2 + MailBoxActivity.PAGE_COUNT);
        idle();
        assertEquals("Hana", rowName(list, 1));
        assertEquals(View.GONE, header.getVisibility());

        list.setSelection(list.getCount() - 1);
        idle();
        int h = ptr.getHeight();
        touch(ptr, MotionEvent.ACTION_DOWN, 50, h - 20);
        touch(ptr, MotionEvent.ACTION_MOVE, 50, h - 250);
        touch(ptr, MotionEvent.ACTION_UP, 50, h - 250);
        assertTrue(ptr.getScrollY() > 0);
        waitFor("page 1", () -> list.getCount() == 3 + MailBoxActivity.PAGE_COUNT);
        assertEquals(0, ptr.getScrollY());
        assertEquals(ids(inbox(me)), ids(Touch.getInstance().getInBoxMails()));
    }

    @Test
    public void longPressMarksACardDeletableBackUnmarksItAndDeleteRemovesIt() throws Exception {
        Device me = signUp("Mina", true);
        Device friend = signUp("Joon", false);
        send(friend, me);
        send(friend, me);
        List<Voicemail> cards = inbox(me);
        use(me);
        MailBoxActivity box = Robolectric.buildActivity(MailBoxActivity.class).setup().get();
        PullToRefreshListView ptr = (PullToRefreshListView) box.findViewById(R.id.list_view_inbox);
        ListView list = ptr.getRefreshableView();
        waitFor("the inbox", () -> list.getCount() == 3);
        idle();
        Dialog loading = ShadowDialog.getLatestDialog();

        press(ptr, 2, ViewConfiguration.getLongPressTimeout() + 300);
        assertEquals(View.VISIBLE, rowView(list, 2, R.id.image_view_delete).getVisibility());
        assertEquals(View.GONE, rowView(list, 1, R.id.image_view_delete).getVisibility());
        assertSame("the click after the long press opens nothing", loading, ShadowDialog.getLatestDialog());
        box.onBackPressed();
        idle();
        assertEquals(View.GONE, rowView(list, 2, R.id.image_view_delete).getVisibility());
        assertFalse(box.isFinishing());

        press(ptr, 1, ViewConfiguration.getLongPressTimeout() + 300);
        rowView(list, 1, R.id.image_view_delete).performClick();
        AlertDialog removed = alert("the removal");
        assertEquals(box.getString(R.string.txt_voicemail_is_removed), message(removed));
        removed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of(cards.get(1).getId()), ids(Touch.getInstance().getInBoxMails()));
        assertEquals(List.of(cards.get(1).getId()), ids(inbox(me)));
        box.onBackPressed();
        assertTrue(box.isFinishing());
    }

    @Test
    public void menuTogglesDeleteModeAndRefreshes() throws Exception {
        Device me = signUp("Mina", true);
        Device friend = signUp("Joon", false);
        send(friend, me);
        use(me);
        MailBoxActivity box = Robolectric.buildActivity(MailBoxActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) box.findViewById(R.id.list_view_inbox)).getRefreshableView();
        waitFor("the inbox", () -> list.getCount() == 2);

        shadowOf(box).clickMenuItem(R.id.menu_delete);
        idle();
        assertEquals(View.VISIBLE, rowView(list, 1, R.id.image_view_delete).getVisibility());
        shadowOf(box).clickMenuItem(R.id.menu_delete);
        idle();
        assertEquals(View.GONE, rowView(list, 1, R.id.image_view_delete).getVisibility());
        shadowOf(box).clickMenuItem(R.id.menu_delete);
        box.onBackPressed();
        idle();
        assertEquals(View.GONE, rowView(list, 1, R.id.image_view_delete).getVisibility());
        assertFalse(box.isFinishing());

        send(friend, me);
        shadowOf(box).clickMenuItem(R.id.menu_refresh);
        waitFor("the new card", () -> list.getCount() == 3);
        assertEquals(ids(inbox(me)), ids(Touch.getInstance().getInBoxMails()));
    }

    @Test
    public void sentCardOffersForwardOrViewAndSettingsOpen() throws Exception {
        Device me = signUp("Mina", true);
        Device friend = signUp("Joon", true);
        send(me, friend);
        int card = inbox(friend).get(0).getId();
        use(me);
        MailBoxActivity box = Robolectric.buildActivity(MailBoxActivity.class).setup().get();
        box.findViewById(R.id.button_sentbox).performClick();
        PullToRefreshListView ptr = (PullToRefreshListView) box.findViewById(R.id.list_view_sentbox);
        ListView list = ptr.getRefreshableView();
        waitFor("the sent box", () -> list.getCount() == 2);
        idle();
        assertEquals(View.VISIBLE, ptr.getVisibility());
        assertEquals(View.INVISIBLE, box.findViewById(R.id.list_view_inbox).getVisibility());
        assertTrue(list.isShown());
        assertEquals("Joon", rowName(list, 1));

        tapRow(ptr, 1);
        shadowOf(alert("the choice")).clickOnItem(0);
        Intent forward = nextStarted();
        assertStarted(SelectReceiverActivity.class, forward);
        assertEquals(card, forward.getIntExtra("voicemail_id", 0));

        tapRow(ptr, 1);
        shadowOf(alert("the choice")).clickOnItem(1);
        Intent view = started("the player");
        assertStarted(PlayMsgActivity.class, view);
        assertEquals(2, view.getIntExtra("boxtype", 0));

        findByText(box.getWindow().getDecorView(), box.getString(R.string.txt_lbl_setting)).performClick();
        assertStarted(SettingActivity.class, nextStarted());
    }

    @Test
    public void refusalsAndNetworkErrorsShowAnAlertAndCardsWithoutPhotoDoNotOpen() throws Exception {
        Device me = signUp("Mina", true);
        Device friend = signUp("Joon", false);
        call(l -> VoiceMailParser.compose(app(), l, null, friend.id, friend.key, me.phone, me.name, "[]",
                new File(app().getCacheDir(), "none.jpg"), "encorded_audio.mp3", mp3(), "2.0"));
        use(me);
        Intent landing = new Intent(app(), MailBoxActivity.class).putExtra("landing_message_id", "999999");
        MailBoxActivity box = Robolectric.buildActivity(MailBoxActivity.class, landing).setup().get();
        assertEquals("The card does not exist.", message(alert("the refusal")));
        PullToRefreshListView ptr = (PullToRefreshListView) box.findViewById(R.id.list_view_inbox);
        waitFor("the inbox", () -> ptr.getRefreshableView().getCount() == 2);
        idle();
        tapRow(ptr, 1);
        assertEquals(box.getString(R.string.txt_empty_photo), message(alert("the photo notice")));
        assertNull(nextStarted());

        String port = System.getProperty("touch.api.port");
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            System.setProperty("touch.api.port", String.valueOf(closed.getLocalPort()));
        }
        try {
            shadowOf(box).clickMenuItem(R.id.menu_refresh);
            assertEquals(box.getString(R.string.txt_network_error), message(alert("the network error")));
        } finally {
            System.setProperty("touch.api.port", port);
        }
    }
}
