/*
 * Exercises choosing receivers and sending a card. SelectReceiverActivity is fed a fake phone book
 * and checked for several behaviours: its groups (send-to-me, Korean initial consonants, Latin
 * letters, "#"), its search by initials, name or digits, and the selection strip. The hand-off of
 * locations and receivers to SendMailActivity is checked too, as is forwarding a card when a
 * voicemail id is given. SendMailActivity runs on the photo and MP3 left in tmp/ and is checked
 * for the uploaded card, the invite screen for receivers without an account, and the SMS and
 * messenger intents it builds. The mailbox tab it opens afterwards is checked last.
 */
package com.bravatro.thanks.touch;

import static com.bravatro.thanks.touch.TestSupport.LOCATIONS;
import static com.bravatro.thanks.touch.TestSupport.assertStarted;
import static com.bravatro.thanks.touch.TestSupport.awaitAlert;
import static com.bravatro.thanks.touch.TestSupport.box;
import static com.bravatro.thanks.touch.TestSupport.child;
import static com.bravatro.thanks.touch.TestSupport.clickChild;
import static com.bravatro.thanks.touch.TestSupport.confirm;
import static com.bravatro.thanks.touch.TestSupport.download;
import static com.bravatro.thanks.touch.TestSupport.friend;
import static com.bravatro.thanks.touch.TestSupport.groups;
import static com.bravatro.thanks.touch.TestSupport.idleFor;
import static com.bravatro.thanks.touch.TestSupport.jpeg;
import static com.bravatro.thanks.touch.TestSupport.mp3;
import static com.bravatro.thanks.touch.TestSupport.newLocalNumber;
import static com.bravatro.thanks.touch.TestSupport.nextStarted;
import static com.bravatro.thanks.touch.TestSupport.send;
import static com.bravatro.thanks.touch.TestSupport.signIn;
import static com.bravatro.thanks.touch.TestSupport.signUp;
import static com.bravatro.thanks.touch.TestSupport.text;
import static com.bravatro.thanks.touch.TestSupport.tmpFile;
import static com.bravatro.thanks.touch.TestSupport.type;
import static com.bravatro.thanks.touch.TestSupport.viewWithText;
import static com.bravatro.thanks.touch.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.bravatro.thanks.touch.TestSupport.Account;
import com.bravatro.thanks.touch.TestSupport.Phonebook;
import com.bravatro.thanks.touch.activity.MailBoxActivity;
import com.bravatro.thanks.touch.activity.SelectReceiverActivity;
import com.bravatro.thanks.touch.activity.SendMailActivity;
import com.bravatro.thanks.touch.model.Friend;
import com.bravatro.thanks.touch.model.Touch;
import com.bravatro.thanks.touch.model.Voicemail;
import com.bravatro.thanks.touch.ui.HScrollView;
import com.bravatro.thanks.touch.utils.FileUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ReceiversAndSendTest {

    private Context mApp;
    private Phonebook mBook;
    private Account mMe;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mMe = signUp("Me", true);
        signIn(mMe);
        // Installed after sign-in; each test adds its contacts before opening the select screen.
        mBook = Phonebook.install();
    }


    @Test
    public void receiversAreGroupedSearchedChosenAndHandedToSend() {
        // Names differ in script and leading symbol, and numbers in format: dashes, a space, or
        // plain digits.
        mBook.add("김민수", "010-1111-2222").add("alice", "010 3333-4444").add("박지성", "01055556666").add("#1 Fan", "01077778888")
                .add("(Bob)", "01099990000");
        SelectReceiverActivity select = openSelectReceiver(0);
        ExpandableListView list = (ExpandableListView) select.findViewById(R.id.fragment_country_list);
        // Order is send-to-me, Korean consonants, Latin letters, then "#". Here 김 goes under ㄱ, 박
        // under ㅂ, alice under A, "(Bob)" under B despite its parenthesis, and "#1 Fan" alone
        // under "#".
        assertEquals(Arrays.asList(mApp.getString(R.string.txt_send_to_me), "ㄱ", "ㅂ", "A", "B", "#"), groups(list));
        assertEquals("김민수", child(list, 1, 0).getName());
        assertEquals("#1 Fan", child(list, 5, 0).getName());

        EditText search = (EditText) select.findViewById(R.id.edit_text_search_contacts);
        // "ㄱㅁ" matches the initial consonants of 김민수, so only the ㄱ group stays.
        search.setText("ㄱㅁ");
        assertEquals(Arrays.asList("ㄱ"), groups(list));
        // Name search ignores case, and alice comes first because the send-to-me group is not
        // listed while searching.
        search.setText("ALI");
        assertEquals("alice", child(list, 0, 0).getName());
        // Digits match inside the stored number, here the 5555 of 01055556666.
        search.setText("5555");
        assertEquals("박지성", child(list, 0, 0).getName());
        search.setText("");
        assertEquals(6, groups(list).size());

        View send = select.findViewById(R.id.text_view_send_message);
        assertEquals(View.GONE, send.getVisibility());
        // Children (1, 0) and (3, 0) are 김민수 and alice; the send button appears once anything is
        // chosen, and the strip lists entries in the order chosen.
        clickChild(list, 1, 0);
        clickChild(list, 3, 0);
        assertEquals(View.VISIBLE, send.getVisibility());
        assertEquals("받는 사람: 김민수, alice", strip(select));

        assertTrue(send.performClick());
        Intent next = nextStarted();
        assertStarted(SendMailActivity.class, next);
        // The same location string and the receivers in order of choosing are passed on, and the
        // select screen finishes.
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

        // Group 0's only child is the send-to-me entry, shown in the strip as "나"; tapping a
        // chosen entry again removes it.
        clickChild(list, 0, 0);
        clickChild(list, 1, 0);
        assertEquals("받는 사람: 나, Alice", strip(select));
        clickChild(list, 1, 0);
        assertEquals("받는 사람: 나", strip(select));
        clickChild(list, 0, 0);
        // Removing the last choice hides both the strip and the send button.
        assertEquals(View.GONE, strip.getVisibility());
        assertEquals(View.GONE, select.findViewById(R.id.text_view_send_message).getVisibility());
    }

    @Test
    public void forwardModeSendsTheCardOnToTheChosenContacts() {
        Account friend = signUp("Dave", true);
        String fay = newLocalNumber();
        send(mMe, newLocalNumber(), "Someone", LOCATIONS, false);
        // box(mMe, false) holds the cards mMe sent, newest first; after forwarding, its first
        // entry targets Fay.
        int cardId = box(mMe, false).get(0).getId();
        mBook.add("Dave", friend.local).add("Fay", fay);
        SelectReceiverActivity select = openSelectReceiver(cardId);
        ExpandableListView list = (ExpandableListView) select.findViewById(R.id.fragment_country_list);
        // Groups 1 and 2 are D and F, so Dave and Fay are chosen.
        clickChild(list, 1, 0);
        clickChild(list, 2, 0);
        select.findViewById(R.id.text_view_send_message).performClick();

        // Forwarding ends with a notice alert instead of opening SendMailActivity; confirming it
        // finishes the screen.
        confirm(awaitAlert("a notice"));
        assertTrue(select.isFinishing());
        List<Voicemail> inbox = box(friend, true);
        assertEquals(1, inbox.size());
        assertEquals(mMe.user.getId(), inbox.get(0).getUserId());
        // Fay, without an account, appears only as a sent target; her local number is stored with
        // its first digit replaced by "82", so 01012345678 becomes 821012345678.
        assertEquals("82" + fay.substring(1), box(mMe, false).get(0).getTargetUserInfo().getPhoneNumber());
    }


    @Test
    public void sendUploadsTheCardAndInvitesNonMembersBySms() throws Exception {
        Account bob = signUp("Bob", true);
        String carol = newLocalNumber();
        byte[] photo = writeCardFiles();
        // Bob has an account and Carol only a local number, so Carol is the one non-member.
        ActivityController<SendMailActivity> controller = openSend(friend("Bob", bob.local), friend("Carol", carol));
        awaitInvite(controller.get());
        controller.recreate(); // a rotation brings the invite back without sending again
        SendMailActivity send = controller.get();
        View invite = send.findViewById(R.id.layout_select_app);
        assertEquals(View.VISIBLE, invite.getVisibility());
        // The invite screen counts and names only the non-members.
        assertEquals("1", text(send, R.id.text_view_nonmember_cnt));
        assertEquals("Carol", text(send, R.id.text_view_nonmember_names));

        // Gives the upload time to finish before Bob's inbox is read.
        idleFor(500);
        assertEquals(1, box(bob, true).size());
        Voicemail card = box(bob, true).get(0);
        assertEquals(LOCATIONS, card.getTouchedLocations());
        // The card's image and audio URLs serve back exactly the bytes writeCardFiles left in
        // tmp/.
        assertArrayEquals(photo, download(card.getBackgroundImageUrl()));
        assertArrayEquals(mp3(), download(card.getAudioUrl()));
        // Both receivers appear as sent targets, with Carol's number converted as in the forward
        // test.
        assertEquals(new HashSet<>(Arrays.asList(bob.phone, "82" + carol.substring(1))),
                box(mMe, false).stream().map(sent -> sent.getTargetUserInfo().getPhoneNumber()).collect(Collectors.toSet()));

        assertTrue(viewWithText(invite, mApp.getString(R.string.txt_lbl_sms)).performClick());
        Intent sms = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:82" + carol.substring(1), sms.getDataString());
        // The body starts with the sender's name and ends with a newline and a numeric link on the
        // local test server.
        assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").matches("(?s)Me.*\nhttp://localhost:\\d+/\\d+"));

        // Leaving and returning to the invite screen moves on to the mailbox, opened on boxtype 2
        // as in the members-only case.
        controller.pause().resume();
        Intent mailbox = nextStarted();
        assertStarted(MailBoxActivity.class, mailbox);
        assertEquals(2, mailbox.getIntExtra("selected_boxtype", 0));
    }

    @Test
    public void inviteOffersTheInstalledMessengersOnly() {
        // Only these two messengers are marked installed, so WhatsApp stays absent.
        for (String pkg : new String[] {"com.kakao.talk", "jp.naver.line.android"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(mApp.getPackageManager()).installPackage(info);
        }
        writeCardFiles();
        SendMailActivity send = openSend(friend("Erin", newLocalNumber())).get();
        View invite = awaitInvite(send);
        assertEquals(View.VISIBLE, send.findViewById(R.id.text_view_line).getVisibility());
        assertEquals(View.GONE, send.findViewById(R.id.text_view_whatsapp).getVisibility());

        assertTrue(send.findViewById(R.id.text_view_kakaotalk).performClick());
        Intent kakao = nextStarted();
        // The share intent targets KakaoTalk's package directly and carries text ending in the
        // card link.
        assertEquals(Intent.ACTION_SEND, kakao.getAction());
        assertEquals("com.kakao.talk", kakao.getPackage());
        assertTrue(kakao.getStringExtra(Intent.EXTRA_TEXT).matches("(?s).*\nhttp://localhost:\\d+/\\d+"));
    }

    @Test
    public void sendToMembersOnlyOpensTheSentTab() {
        writeCardFiles();
        // A receiver with mMe's own number, named with the send-to-me label.
        Friend me = friend(mApp.getString(R.string.txt_send_to_me), mMe.phone);
        SendMailActivity send = openSend(me).get();
        // With no non-members there is no invite screen: the activity finishes on its own, opens
        // the mailbox on boxtype 2, and the card lands in mMe's inbox.
        waitFor("the mailbox", 100, send::isFinishing);
        Intent mailbox = nextStarted();
        assertStarted(MailBoxActivity.class, mailbox);
        assertEquals(2, mailbox.getIntExtra("selected_boxtype", 0));
        assertEquals(1, box(mMe, true).size());
    }


    private SelectReceiverActivity openSelectReceiver(int forwardId) {
        Intent intent = new Intent(mApp, SelectReceiverActivity.class).putExtra("touched_locations", LOCATIONS);
        // Zero means a plain selection; any positive id makes the screen forward that card.
        if (forwardId > 0) {
            intent.putExtra("voicemail_id", forwardId);
        }
        // Only create and start run here, so the contacts are not loaded yet when the search below
        // is typed.
        ActivityController<SelectReceiverActivity> controller = Robolectric.buildActivity(SelectReceiverActivity.class, intent)
                .create().start();
        // A search typed before the contacts are loaded finds nothing and does not fail.
        EditText search = (EditText) controller.get().findViewById(R.id.edit_text_search_contacts);
        type(search, "A");
        search.setText("");
        // The remaining lifecycle steps run, then waitFor holds until Touch has contacts and the
        // short idle lets the list fill.
        SelectReceiverActivity select = controller.postCreate(null).resume().visible().get();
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
        // The strip's first child holds one view per entry, joined with single spaces, so the
        // label and commas come from the entries' own texts.
        ViewGroup names = (ViewGroup) strip.getChildAt(0);
        for (int i = 0; i < names.getChildCount(); i++) {
            TextView name = (TextView) names.getChildAt(i).findViewById(R.id.text_view_receiver);
            sb.append(i == 0 ? "" : " ").append(name.getText());
        }
        return sb.toString();
    }

    private static View awaitInvite(SendMailActivity send) {
        View invite = send.findViewById(R.id.layout_select_app);
        // The invite layout shows only after the send work completes, so its visibility is polled.
        waitFor("the invite screen", 100, () -> invite.getVisibility() == View.VISIBLE);
        return invite;
    }

    /** The photo and MP3 the camera and recorder leave in tmp/; returns the JPEG bytes. */
    private static byte[] writeCardFiles() {
        byte[] jpeg = jpeg(8, 8);
        // Tests rely on these exact file names in tmp/, since the send flow picks up the card's
        // photo and audio from there.
        FileUtils.write(tmpFile("captured_image.jpeg"), jpeg, false);
        FileUtils.write(tmpFile("encorded_audio.mp3"), mp3(), false);
        return jpeg;
    }
}
