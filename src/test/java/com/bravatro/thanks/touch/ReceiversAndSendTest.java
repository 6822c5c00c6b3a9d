package com.bravatro.thanks.touch;

import static com.bravatro.thanks.touch.TestSupport.assertStarted;
import static com.bravatro.thanks.touch.TestSupport.idleFor;
import static com.bravatro.thanks.touch.TestSupport.nextStarted;
import static com.bravatro.thanks.touch.TestSupport.server;
import static com.bravatro.thanks.touch.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.bravatro.thanks.touch.activity.MailBoxActivity;
import com.bravatro.thanks.touch.activity.SelectReceiverActivity;
import com.bravatro.thanks.touch.activity.SendMailActivity;
import com.bravatro.thanks.touch.db.ConfigAdapter;
import com.bravatro.thanks.touch.json.AuthParser;
import com.bravatro.thanks.touch.json.Parsable;
import com.bravatro.thanks.touch.json.UserParser;
import com.bravatro.thanks.touch.json.VoiceMailParser;
import com.bravatro.thanks.touch.model.Friend;
import com.bravatro.thanks.touch.model.Touch;
import com.bravatro.thanks.touch.model.UserInfo;
import com.bravatro.thanks.touch.model.Voicemail;
import com.bravatro.thanks.touch.task.ParseTask;
import com.bravatro.thanks.touch.ui.HScrollView;
import com.bravatro.thanks.touch.utils.FileUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReceiversAndSendTest {

    static final String LOCATIONS = "[[\"0.1,0.2\",\"0.3,0.4\"]]";

    private Context mApp;
    private Phonebook mBook;
    private Account mMe;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mMe = signUp("Me");
        useAccount(mMe);
        mBook = Phonebook.install();
    }


    @Test
    public void receiversAreGroupedSearchedChosenAndHandedToSend() {
        mBook.add("김민수", "010-1111-2222").add("alice", "010 3333-4444").add("박지성", "01055556666").add("#1 Fan", "01077778888")
                .add("(Bob)", "01099990000");
        SelectReceiverActivity select = openSelectReceiver(0);
        ExpandableListView list = (ExpandableListView) select.findViewById(R.id.fragment_country_list);
        assertEquals(Arrays.asList(mApp.getString(R.string.txt_send_to_me), "ㄱ", "ㅂ", "A", "B", "#"), groups(list));
        assertEquals("김민수", child(list, 1, 0).getName());
        assertEquals("#1 Fan", child(list, 5, 0).getName());

        EditText search = (EditText) select.findViewById(R.id.edit_text_search_contacts);
        search.setText("ㄱㅁ");
        assertEquals(Arrays.asList("ㄱ"), groups(list));
        search.setText("ALI");
        assertEquals("alice", child(list, 0, 0).getName());
        search.setText("5555");
        assertEquals("박지성", child(list, 0, 0).getName());
        search.setText("");
        assertEquals(6, groups(list).size());

        View send = select.findViewById(R.id.text_view_send_message);
        assertEquals(View.GONE, send.getVisibility());
        clickChild(list, 1, 0);
        clickChild(list, 3, 0);
        assertEquals(View.VISIBLE, send.getVisibility());
        assertEquals("받는 사람: 김민수, alice", strip(select));

        assertTrue(send.performClick());
        Intent next = nextStarted();
        assertStarted(SendMailActivity.class, next);
        assertEquals(LOCATIONS, next.getStringExtra("touched_locations"));
        ArrayList<Friend> chosen = next.getParcelableArrayListExtra("receiver_list");
        assertEquals("김민수", chosen.get(0).getName());
        assertEquals("alice", chosen.get(1).getName());
        assertTrue(select.isFinishing());
    }

    @Test
    public void tapsToggleTheStripAndSendToMeShowsAsMe() {
        mBook.add("Alice", "01033334444");
        SelectReceiverActivity select = openSelectReceiver(0);
        ExpandableListView list = (ExpandableListView) select.findViewById(R.id.fragment_country_list);
        View strip = select.findViewById(R.id.h_scroll_view_selected_receiver);

        clickChild(list, 0, 0);
        clickChild(list, 1, 0);
        assertEquals("받는 사람: 나, Alice", strip(select));
        clickChild(list, 1, 0);
        assertEquals("받는 사람: 나", strip(select));
        clickChild(list, 0, 0);
        assertEquals(View.GONE, strip.getVisibility());
        assertEquals(View.GONE, select.findViewById(R.id.text_view_send_message).getVisibility());
    }

    @Test
    public void forwardModeSendsTheCardOnToTheChosenContacts() {
        Account friend = signUp("Dave");
        String fay = newLocalNumber();
        int cardId = sendCard(mMe, newLocalNumber(), "Someone");
        mBook.add("Dave", friend.local).add("Fay", fay);
        SelectReceiverActivity select = openSelectReceiver(cardId);
        ExpandableListView list = (ExpandableListView) select.findViewById(R.id.fragment_country_list);
        clickChild(list, 1, 0);
        clickChild(list, 2, 0);
        select.findViewById(R.id.text_view_send_message).performClick();

        confirmNotice();
        assertTrue(select.isFinishing());
        List<Voicemail> inbox = box(friend, true);
        assertEquals(1, inbox.size());
        assertEquals(mMe.user.getId(), inbox.get(0).getUserId());
        assertEquals("82" + fay.substring(1), box(mMe, false).get(0).getTargetUserInfo().getPhoneNumber());
    }


    @Test
    public void sendUploadsTheCardAndInvitesNonMembersBySms() throws Exception {
        Account bob = signUp("Bob");
        String carol = newLocalNumber();
        byte[] photo = writeCardFiles(mApp);
        ActivityController<SendMailActivity> controller = openSend(friend("Bob", bob.local), friend("Carol", carol));
        SendMailActivity send = controller.get();
        View invite = awaitInvite(send);
        assertEquals("1", ((TextView) send.findViewById(R.id.text_view_nonmember_cnt)).getText().toString());
        assertEquals("Carol", ((TextView) send.findViewById(R.id.text_view_nonmember_names)).getText().toString());

        Voicemail card = box(bob, true).get(0);
        assertEquals(LOCATIONS, card.getTouchedLocations());
        assertArrayEquals(photo, get(card.getBackgroundImageUrl()));
        assertArrayEquals(MP3, get(card.getAudioUrl()));
        assertEquals(new HashSet<>(Arrays.asList(bob.phone, "82" + carol.substring(1))),
                box(mMe, false).stream().map(sent -> sent.getTargetUserInfo().getPhoneNumber()).collect(Collectors.toSet()));

        assertTrue(viewWithText(invite, mApp.getString(R.string.txt_lbl_sms)).performClick());
        Intent sms = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:82" + carol.substring(1), sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").matches("(?s)Me.*\nhttp://localhost:\\d+/\\d+"));

        controller.pause().resume();
        Intent mailbox = nextStarted();
        assertStarted(MailBoxActivity.class, mailbox);
        assertEquals(2, mailbox.getIntExtra("selected_boxtype", 0));
    }

    @Test
    public void inviteOffersTheInstalledMessengersOnly() {
        for (String pkg : new String[] {"com.kakao.talk", "jp.naver.line.android"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(mApp.getPackageManager()).installPackage(info);
        }
        writeCardFiles(mApp);
        SendMailActivity send = openSend(friend("Erin", newLocalNumber())).get();
        View invite = awaitInvite(send);
        assertEquals(View.VISIBLE, send.findViewById(R.id.text_view_line).getVisibility());
        assertEquals(View.GONE, send.findViewById(R.id.text_view_whatsapp).getVisibility());

        assertTrue(send.findViewById(R.id.text_view_kakaotalk).performClick());
        Intent kakao = nextStarted();
        assertEquals(Intent.ACTION_SEND, kakao.getAction());
        assertEquals("com.kakao.talk", kakao.getPackage());
        assertTrue(kakao.getStringExtra(Intent.EXTRA_TEXT).matches("(?s).*\nhttp://localhost:\\d+/\\d+"));
    }

    @Test
    public void sendToMembersOnlyOpensTheSentTab() {
        writeCardFiles(mApp);
        Friend me = friend(mApp.getString(R.string.txt_send_to_me), mMe.phone);
        SendMailActivity send = openSend(me).get();
        waitFor("the mailbox", () -> {
            idleFor(100);
            return send.isFinishing();
        });
        Intent mailbox = nextStarted();
        assertStarted(MailBoxActivity.class, mailbox);
        assertEquals(2, mailbox.getIntExtra("selected_boxtype", 0));
        assertEquals(1, box(mMe, true).size());
    }


    private SelectReceiverActivity openSelectReceiver(int forwardId) {
        Intent intent = new Intent(mApp, SelectReceiverActivity.class).putExtra("touched_locations", LOCATIONS);
        if (forwardId > 0) {
            intent.putExtra("voicemail_id", forwardId);
        }
        SelectReceiverActivity select = Robolectric.buildActivity(SelectReceiverActivity.class, intent).setup().get();
        waitFor("the contacts", () -> Touch.getInstance().getContacts() != null);
        idleFor(100);
        return select;
    }

    private ActivityController<SendMailActivity> openSend(Friend... receivers) {
        Intent intent = new Intent(mApp, SendMailActivity.class).putExtra("touched_locations", LOCATIONS)
                .putParcelableArrayListExtra("receiver_list", new ArrayList<>(Arrays.asList(receivers)));
        return Robolectric.buildActivity(SendMailActivity.class, intent).setup();
    }

    private static String strip(SelectReceiverActivity select) {
        HScrollView strip = (HScrollView) select.findViewById(R.id.h_scroll_view_selected_receiver);
        StringBuilder sb = new StringBuilder();
        ViewGroup names = (ViewGroup) strip.getChildAt(0);
        for (int i = 0; i < names.getChildCount(); i++) {
            TextView name = (TextView) names.getChildAt(i).findViewById(R.id.text_view_receiver);
            sb.append(i == 0 ? "" : " ").append(name.getText());
        }
        return sb.toString();
    }

    private static View awaitInvite(SendMailActivity send) {
        View invite = send.findViewById(R.id.layout_select_app);
        waitFor("the invite screen", () -> {
            idleFor(100);
            return invite.getVisibility() == View.VISIBLE;
        });
        return invite;
    }

    static View viewWithText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    static List<String> groups(ExpandableListView list) {
        List<String> names = new ArrayList<>();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            names.add((String) adapter.getGroup(i));
        }
        return names;
    }

    static Friend child(ExpandableListView list, int group, int child) {
        return (Friend) list.getExpandableListAdapter().getChild(group, child);
    }

    /** Taps a child row as a finger would: through the list's flat position and its row view. */
    static void clickChild(ExpandableListView list, int group, int child) {
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.setSelection(flat);
        idleFor(100);
        View row = list.getChildAt(flat - list.getFirstVisiblePosition());
        assertNotNull("row " + group + "/" + child, row);
        list.performItemClick(row, flat, list.getItemIdAtPosition(flat));
        idleFor(100);
    }

    /** Waits for the app's notice (not its progress dialog) and taps its button. */
    static AlertDialog confirmNotice() {
        waitFor("a notice", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(100);
        return notice;
    }

    static Friend friend(String name, String number) {
        Friend friend = new Friend();
        friend.setName(name);
        friend.setPhoneNumber(number);
        return friend;
    }


    static final byte[] MP3 = {(byte) 0xff, (byte) 0xfb, (byte) 0x90, 0x64, 1, 2, 3, 4};

    /** The photo and MP3 the camera and recorder leave in tmp/; returns the JPEG bytes. */
    static byte[] writeCardFiles(Context context) {
        try {
            BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            image.setRGB(2, 3, 0xff8800);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", jpeg);
            FileUtils.write(FileUtils.getFileAtApplicationDir(context, "tmp", "captured_image.jpeg"), jpeg.toByteArray(), false);
            FileUtils.write(FileUtils.getFileAtApplicationDir(context, "tmp", "encorded_audio.mp3"), MP3, false);
            return jpeg.toByteArray();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    static byte[] get(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A signed-up user on the stand-in server; local is the number as a phone book keeps it. */
    static final class Account {
        int deviceId;
        String authkey;
        UserInfo user;
        String local;
        String phone;
    }

    private static final Random RANDOM = new Random();
    private static final java.util.Set<String> USED = new HashSet<>();

    static synchronized String newLocalNumber() {
        String number;
        do {
            number = String.format("010%08d", RANDOM.nextInt(100_000_000));
        } while (!USED.add(number));
        return number;
    }

    /** Runs one request of the app's parsers and returns it once its reply is in. */
    static Parsable call(Consumer<ParseTask.ParseListener> request) {
        Parsable[] reply = new Parsable[1];
        ParseTask.ParseListener listener = new ParseTask.ParseListener() {
            @Override
            public void onDidFinish(Parsable p) {
                reply[0] = p;
            }

            @Override public void onUpdated(Object o) { }
            @Override public void onDidCanceled() { }
        };
        request.accept(listener);
        waitFor("a reply", () -> reply[0] != null);
        assertEquals(reply[0].getResultMsg(), 1, reply[0].getResultCode());
        return reply[0];
    }

    /** Registers a device, verifies a new phone number and names the user, as the sign-up screens do. */
    static Account signUp(String name) {
        Context app = RuntimeEnvironment.getApplication();
        server();
        Account account = new Account();
        account.local = newLocalNumber();
        account.phone = "82" + account.local.substring(1);
        Parsable p = call(l -> AuthParser.create(app, l, null, "dev", "robolectric", 1, 1, "1.0.0", "", "35"));
        account.deviceId = Integer.parseInt((String) p.getParsedResult("device_id"));
        account.authkey = (String) p.getParsedResult("device_authkey");
        Parsable key = call(l -> AuthParser.request_verify_code(app, l, null, account.deviceId, account.authkey, account.phone));
        call(l -> AuthParser.check_verify_code(app, l, null, account.deviceId, account.authkey, account.phone,
                (String) key.getParsedResult("phone_verify_key_id"), (String) key.getParsedResult("public_key"),
                server().getVerifyCode(account.phone)));
        p = call(l -> UserParser.update_info(app, l, null, account.deviceId, account.authkey, name, "1990-01-01", 1));
        account.user = (UserInfo) p.getParsedResult("user_info");
        return account;
    }

    /** Stores the account as the sign-in screen does, with a fresh Touch and Korea's country number. */
    static void useAccount(Account account) {
        Context app = RuntimeEnvironment.getApplication();
        Touch.setTouch(null);
        Touch.getInstance().setDeviceId(app, account.deviceId);
        Touch.getInstance().setDeviceAuthKey(app, account.authkey);
        Touch.getInstance().setUserInfo(account.user);
        ConfigAdapter.setString(app, "country_number", "82");
    }

    /** Composes a card from an account through the app's parser; returns the id of the first card. */
    static int sendCard(Account from, String numbers, String names) {
        Context app = RuntimeEnvironment.getApplication();
        File photo = FileUtils.getFileAtApplicationDir(app, "tmp", "seed.jpeg");
        call(l -> VoiceMailParser.compose(app, l, null, from.deviceId, from.authkey, numbers, names, LOCATIONS, photo,
                "seed.mp3", MP3, "2.0"));
        return box(from, false).get(0).getId();
    }

    @SuppressWarnings("unchecked")
    static List<Voicemail> box(Account account, boolean inbox) {
        Context app = RuntimeEnvironment.getApplication();
        Parsable p = call(l -> {
            if (inbox) {
                VoiceMailParser.inbox(app, l, null, account.deviceId, account.authkey, 0, 0, 100);
            } else {
                VoiceMailParser.sentbox(app, l, null, account.deviceId, account.authkey, 0, 0, 100);
            }
        });
        return (List<Voicemail>) p.getParsedResult("items");
    }

    /** The phone book as LoadContactsTask reads it: one row per number of Phone.CONTENT_URI. */
    public static class Phonebook extends ContentProvider {
        private final List<String[]> mRows = new ArrayList<>();

        static Phonebook install() {
            return Robolectric.buildContentProvider(Phonebook.class).create(ContactsContract.AUTHORITY).get();
        }

        Phonebook add(String name, String number) {
            mRows.add(new String[] {name, number});
            return this;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, uri);
            List<String[]> rows = new ArrayList<>(mRows);
            rows.sort(Comparator.comparing(row -> row[0]));
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < rows.size(); i++) {
                Object[] values = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    String column = projection[c];
                    values[c] = column.equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? rows.get(i)[1]
                            : column.equals(ContactsContract.Contacts.DISPLAY_NAME) ? rows.get(i)[0] : String.valueOf(i + 1);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
