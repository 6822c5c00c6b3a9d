/*
 * Exercises the mailbox screen through TestSupport. Accounts sign up and send cards to each other,
 * and the receiver's id and key are stored as the device's sign-in before MailBoxActivity is
 * built. Tests drive the pull-to-refresh list with synthetic touches, menu items and row taps,
 * then compare what the screen shows with inbox(me) and with Touch's in-memory list. Position 0 of
 * the list is a header row, so a box with n cards is awaited at n + 1 rows. The static helpers and
 * assertRecycledRowDropsThePhoto are package-visible.
 */
package com.bravatro.thanks.touch;

import static com.bravatro.thanks.touch.TestSupport.app;
import static com.bravatro.thanks.touch.TestSupport.assertStarted;
import static com.bravatro.thanks.touch.TestSupport.awaitAlert;
import static com.bravatro.thanks.touch.TestSupport.awaitInbox;
import static com.bravatro.thanks.touch.TestSupport.awaitStarted;
import static com.bravatro.thanks.touch.TestSupport.box;
import static com.bravatro.thanks.touch.TestSupport.click;
import static com.bravatro.thanks.touch.TestSupport.confirm;
import static com.bravatro.thanks.touch.TestSupport.idle;
import static com.bravatro.thanks.touch.TestSupport.inbox;
import static com.bravatro.thanks.touch.TestSupport.jpeg;
import static com.bravatro.thanks.touch.TestSupport.message;
import static com.bravatro.thanks.touch.TestSupport.mp3;
import static com.bravatro.thanks.touch.TestSupport.nextStarted;
import static com.bravatro.thanks.touch.TestSupport.press;
import static com.bravatro.thanks.touch.TestSupport.reset;
import static com.bravatro.thanks.touch.TestSupport.send;
import static com.bravatro.thanks.touch.TestSupport.signUp;
import static com.bravatro.thanks.touch.TestSupport.storeDevice;
import static com.bravatro.thanks.touch.TestSupport.tapRow;
import static com.bravatro.thanks.touch.TestSupport.tmpFile;
import static com.bravatro.thanks.touch.TestSupport.touch;
import static com.bravatro.thanks.touch.TestSupport.waitFor;
import static com.bravatro.thanks.touch.TestSupport.withServerUnreachable;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.thanks.touch.TestSupport.Account;
import com.bravatro.thanks.touch.activity.MailBoxActivity;
import com.bravatro.thanks.touch.activity.PlayMsgActivity;
import com.bravatro.thanks.touch.activity.SelectReceiverActivity;
import com.bravatro.thanks.touch.activity.SettingActivity;
import com.bravatro.thanks.touch.adapter.InBoxVoicemailAdapter;
import com.bravatro.thanks.touch.adapter.SentBoxVoicemailAdapter;
import com.bravatro.thanks.touch.model.Touch;
import com.bravatro.thanks.touch.model.Voicemail;
import com.bravatro.thanks.touch.pulltorefresh.PullToRefreshListView;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MailBoxTest {

    /**
     * Only rows on screen have child views, so the position is shifted by the first visible
     * position; for a row out of view, getChildAt gives null and findViewById throws.
     */
    static View rowView(ListView list, int position, int id) {
        return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id);
    }

    static String rowName(ListView list, int position) {
        return ((TextView) rowView(list, position, R.id.text_view_name)).getText().toString();
    }

    /**
     * Cards are compared as id lists, so order matters and duplicates show up.
     */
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
        Account me = signUp("Mina", true);
        Account friend = signUp("Joon", false);
        send(friend, me);
        send(friend, me);
        List<Voicemail> cards = inbox(me);
        storeDevice(me);

        ActivityController<MailBoxActivity> controller = Robolectric.buildActivity(MailBoxActivity.class).setup();
        // Two cards plus the header row make 3.
        PullToRefreshListView ptr = awaitInbox(controller.get(), 3);
        ListView list = ptr.getRefreshableView();
        assertEquals("Joon", rowName(list, 1));
        assertEquals("Joon", rowName(list, 2));

        // Row 2 holds the second card in inbox(me)'s order, cards.get(1).
        tapRow(ptr, 2);
        Intent play = awaitStarted(PlayMsgActivity.class);
        assertEquals(cards.get(1).getId(), ((Voicemail) play.getParcelableExtra("mail")).getId());
        // The inbox opens cards with box type 1; the sent box uses 2 in a later test.
        assertEquals(1, play.getIntExtra("boxtype", 0));
        // Before the player starts, the card's audio and photo are written to the temp files named
        // by MailBoxActivity's constants, and their bytes equal the mp3() and jpeg(48, 32)
        // fixtures.
        assertArrayEquals(mp3(), Files.readAllBytes(tmpFile(MailBoxActivity.FILE_NAME_MSG_AUDIO).toPath()));
        assertArrayEquals(jpeg(48, 32), Files.readAllBytes(tmpFile(MailBoxActivity.FILE_NAME_MSG_PHOTO).toPath()));

        // The mailbox is recreated while the card plays; the player's result still marks it read.
        controller.recreate();
        // onActivityResult is protected, so it is invoked by reflection on the recreated instance,
        // carrying the played card's id as read_mail_id.
        ReflectionHelpers.callInstanceMethod(controller.get(), "onActivityResult",
                ClassParameter.from(int.class, MailBoxActivity.REQUEST_CODE_START_PLAY),
                ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, new Intent().putExtra("read_mail_id", cards.get(1).getId())));
        // The change reaches inbox(me) asynchronously, so its second card is polled until its read
        // flag becomes 1.
        waitFor("the card marked read", () -> inbox(me).get(1).getIsRead() == 1);
    }

    @Test
    public void pullFromTopMergesNewCardsAndPullFromBottomAppendsTheNextPage() throws Exception {
        Account me = signUp("Mina", true);
        Account friend = signUp("Joon", false);
        // One send to 61 copies of me's number, with no locations, is more than a page, so only
        // the first page loads at first.
        send(friend, String.join("|", Collections.nCopies(61, me.phone)),
                String.join("|", Collections.nCopies(61, me.name)), "[]", true);
        storeDevice(me);
        MailBoxActivity box = Robolectric.buildActivity(MailBoxActivity.class).setup().get();
        PullToRefreshListView ptr = awaitInbox(box, 1 + MailBoxActivity.PAGE_COUNT);
        ListView list = ptr.getRefreshableView();

        send(signUp("Hana", false), me);
        idle();
        // The refresh header is the first child of the list's first child.
        View header = ((ViewGroup) list.getChildAt(0)).getChildAt(0);
        // Dragging from y 20 to 250 pulls the list down from the top; on release the header shows
        // while the refresh runs.
        touch(ptr, MotionEvent.ACTION_DOWN, 50, 20);
        touch(ptr, MotionEvent.ACTION_MOVE, 50, 250);
        touch(ptr, MotionEvent.ACTION_UP, 50, 250);
        assertEquals(View.VISIBLE, header.getVisibility());
        waitFor("the new card", () -> list.getCount() == 2 + MailBoxActivity.PAGE_COUNT);
        idle();
        // The new card is merged in at row 1, and the header hides once the refresh is done.
        assertEquals("Hana", rowName(list, 1));
        assertEquals(View.GONE, header.getVisibility());

        // Scrolled to the last row so that an upward drag from near the bottom pulls for the next
        // page.
        list.setSelection(list.getCount() - 1);
        idle();
        int h = ptr.getHeight();
        touch(ptr, MotionEvent.ACTION_DOWN, 50, h - 20);
        touch(ptr, MotionEvent.ACTION_MOVE, 50, h - 250);
        touch(ptr, MotionEvent.ACTION_UP, 50, h - 250);
        // While the page loads, the list is scrolled up to show the footer; it returns to 0 once
        // the rows arrive.
        assertTrue(ptr.getScrollY() > 0);
        // The list grows by PAGE_COUNT − 1, from 2 + PAGE_COUNT to 1 + 2 × PAGE_COUNT, rather than
        // a full page: the new card shifted the pages by one, and the final id comparison shows
        // that no card appears twice.
        waitFor("page 1", () -> list.getCount() == 1 + 2 * MailBoxActivity.PAGE_COUNT);
        assertEquals(0, ptr.getScrollY());

        // A refresh of page 0 does not make the next pull from the end ask for page 1 again.
        shadowOf(box).clickMenuItem(R.id.menu_refresh);
        // The latest dialog is the one the refresh opened; waiting for it to close makes sure the
        // refresh has finished before the next pull.
        Dialog refreshing = ShadowDialog.getLatestDialog();
        waitFor("the refresh", () -> !refreshing.isShowing());
        list.setSelection(list.getCount() - 1);
        idle();
        touch(ptr, MotionEvent.ACTION_DOWN, 50, h - 20);
        touch(ptr, MotionEvent.ACTION_MOVE, 50, h - 250);
        touch(ptr, MotionEvent.ACTION_UP, 50, h - 250);
        // Two more rows make 3 + 2 × PAGE_COUNT, after which the ids match inbox(me) exactly and
        // in order.
        waitFor("page 2", () -> list.getCount() == 3 + 2 * MailBoxActivity.PAGE_COUNT);
        assertEquals(ids(inbox(me)), ids(Touch.getInstance().getInBoxMails()));
    }

    @Test
    public void longPressMarksACardDeletableBackUnmarksItAndDeleteRemovesIt() throws Exception {
        Account me = signUp("Mina", true);
        Account friend = signUp("Joon", false);
        send(friend, me);
        send(friend, me);
        List<Voicemail> cards = inbox(me);
        storeDevice(me);
        MailBoxActivity box = Robolectric.buildActivity(MailBoxActivity.class).setup().get();
        PullToRefreshListView ptr = awaitInbox(box, 3);
        ListView list = ptr.getRefreshableView();
        // Captured so that a later check can tell whether any new dialog appeared.
        Dialog loading = ShadowDialog.getLatestDialog();

        // Held past the long-press timeout with a 300 ms margin; only the pressed row shows its
        // delete icon.
        press(ptr, 2, ViewConfiguration.getLongPressTimeout() + 300);
        assertEquals(View.VISIBLE, rowView(list, 2, R.id.image_view_delete).getVisibility());
        assertEquals(View.GONE, rowView(list, 1, R.id.image_view_delete).getVisibility());
        assertSame("the click after the long press opens nothing", loading, ShadowDialog.getLatestDialog());
        // Back first leaves delete mode instead of closing the screen.
        box.onBackPressed();
        idle();
        assertEquals(View.GONE, rowView(list, 2, R.id.image_view_delete).getVisibility());
        assertFalse(box.isFinishing());

        press(ptr, 1, ViewConfiguration.getLongPressTimeout() + 300);
        // Row 1 is cards.get(0); deleting it leaves only cards.get(1), both in Touch's list and in
        // inbox(me), and back then closes the screen.
        rowView(list, 1, R.id.image_view_delete).performClick();
        AlertDialog removed = awaitAlert("the removal");
        assertEquals(box.getString(R.string.txt_voicemail_is_removed), message(removed));
        confirm(removed);
        assertEquals(List.of(cards.get(1).getId()), ids(Touch.getInstance().getInBoxMails()));
        assertEquals(List.of(cards.get(1).getId()), ids(inbox(me)));
        box.onBackPressed();
        assertTrue(box.isFinishing());
    }

    @Test
    public void menuTogglesDeleteModeAndRefreshes() throws Exception {
        Account me = signUp("Mina", true);
        Account friend = signUp("Joon", false);
        send(friend, me);
        storeDevice(me);
        MailBoxActivity box = Robolectric.buildActivity(MailBoxActivity.class).setup().get();
        ListView list = awaitInbox(box, 2).getRefreshableView();

        // The delete menu item toggles the icons on and off; the third press turns them on again
        // so that back has a mode to leave.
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

        // A card sent after the screen opened shows up only after the refresh menu item, bringing
        // the list to 3 rows.
        send(friend, me);
        shadowOf(box).clickMenuItem(R.id.menu_refresh);
        waitFor("the new card", () -> list.getCount() == 3);
        assertEquals(ids(inbox(me)), ids(Touch.getInstance().getInBoxMails()));
    }

    @Test
    public void sentCardOffersForwardOrViewAndSettingsOpen() throws Exception {
        Account me = signUp("Mina", true);
        Account friend = signUp("Joon", true);
        send(me, friend);
        // The id is read from the receiver's inbox, and the forward intent must carry the same id.
        int card = inbox(friend).get(0).getId();
        storeDevice(me);
        MailBoxActivity box = Robolectric.buildActivity(MailBoxActivity.class).setup().get();
        // The sent-box button swaps the lists: the sent box shows, and the inbox becomes INVISIBLE
        // rather than GONE.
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
        // A sent card offers a two-item choice: item 0 forwards through SelectReceiverActivity,
        // and item 1 opens the player with box type 2.
        shadowOf(awaitAlert("the choice")).clickOnItem(0);
        Intent forward = nextStarted();
        assertStarted(SelectReceiverActivity.class, forward);
        assertEquals(card, forward.getIntExtra("voicemail_id", 0));

        tapRow(ptr, 1);
        shadowOf(awaitAlert("the choice")).clickOnItem(1);
        Intent view = awaitStarted(PlayMsgActivity.class);
        assertEquals(2, view.getIntExtra("boxtype", 0));

        click(box, R.string.txt_lbl_setting);
        assertStarted(SettingActivity.class, nextStarted());
    }

    @Test
    public void refusalsAndNetworkErrorsShowAnAlertAndCardsWithoutPhotoDoNotOpen() throws Exception {
        Account me = signUp("Mina", true);
        Account friend = signUp("Joon", false);
        // Sent with these arguments, the card has no photo, as the later photo notice shows.
        send(friend, me.phone, me.name, "[]", false);
        storeDevice(me);
        // A landing id with no card behind it makes the mailbox show the refusal alert.
        Intent landing = new Intent(app(), MailBoxActivity.class).putExtra("landing_message_id", "999999");
        MailBoxActivity box = Robolectric.buildActivity(MailBoxActivity.class, landing).setup().get();
        assertEquals("The card does not exist.", message(awaitAlert("the refusal")));
        PullToRefreshListView ptr = awaitInbox(box, 2);
        tapRow(ptr, 1);
        // Tapping a card without a photo shows a notice and starts nothing.
        assertEquals(box.getString(R.string.txt_empty_photo), message(awaitAlert("the photo notice")));
        assertNull(nextStarted());

        // A refresh while the server is unreachable ends in the network error alert.
        withServerUnreachable(() -> {
            shadowOf(box).clickMenuItem(R.id.menu_refresh);
            assertEquals(box.getString(R.string.txt_network_error), message(awaitAlert("the network error")));
        });
    }

    /** Binds the card with a photo, then rebinds its row to the card without one. */
    static void assertRecycledRowDropsThePhoto(ArrayAdapter<Voicemail> adapter) {
        // Picks whichever of the first two cards has a thumbnail URL: if item 0's URL is empty,
        // the photo card is 1 and the other is 0; otherwise it is the reverse.
        int withPhoto = adapter.getItem(0).getBackgroundThumbImageUrl().isEmpty() ? 1 : 0;
        View row = adapter.getView(withPhoto, null, null);
        ImageView photo = row.findViewById(R.id.image_view_photo);
        assertNotNull(photo.getDrawable());
        // The adapter must reuse the row passed in, so the photo view checked next is the same one
        // that held the image.
        assertSame(row, adapter.getView(1 - withPhoto, row, null));
        assertNull(photo.getDrawable());
    }

    @Test
    public void aRecycledRowShowsNoPhotoForACardWithoutOne() {
        Account me = signUp("Mina", true);
        Account friend = signUp("Joon", true);
        send(friend, me);
        // The four sends give me's inbox and the box read by box(me, false) one card with a photo
        // and one without each.
        send(friend, me.phone, me.name, "[]", false);
        send(me, friend);
        send(me, friend.phone, friend.name, "[]", false);
        assertRecycledRowDropsThePhoto(new InBoxVoicemailAdapter(app(), 0, inbox(me), null));
        assertRecycledRowDropsThePhoto(new SentBoxVoicemailAdapter(app(), 0, box(me, false), null));
    }

    @Test
    public void anUnreadCardSentJustNowShowsAsSending() {
        Account me = signUp("Mina", true);
        send(me, signUp("Joon", true));
        View row = new SentBoxVoicemailAdapter(app(), 0, box(me, false), null).getView(0, null, null);
        // A card sent just now and still unread shows the sending text in place of its date.
        assertEquals(app().getString(R.string.txt_sending), ((TextView) row.findViewById(R.id.text_view_date)).getText().toString());
    }

    @Test
    public void aCardKeepsItsThumbnailThroughAParcel() {
        Account me = signUp("Mina", true);
        send(signUp("Joon", false), me);
        Voicemail card = inbox(me).get(0);
        Parcel parcel = Parcel.obtain();
        card.writeToParcel(parcel, 0);
        // Rewinds the parcel so that reading starts at the first written byte.
        parcel.setDataPosition(0);
        Voicemail copy = Voicemail.CREATOR.createFromParcel(parcel);
        // The thumbnail must be non-empty; otherwise the equality below would prove nothing.
        assertFalse(card.getBackgroundThumbImageUrl().isEmpty());
        assertEquals(card.getBackgroundThumbImageUrl(), copy.getBackgroundThumbImageUrl());
        assertEquals(card.getCreatedAt(), copy.getCreatedAt());
    }
}
