/*
 * Drives the contacts screen under Robolectric. Accounts are created and cards sent through
 * TestSupport, a phone book is filled through Phonebook, and ContactsActivity is polled until both
 * the book and the received history have loaded. Each test follows the started intents by hand and
 * builds the next activity from the intent the previous one fired, so the order of nextStarted or
 * awaitStarted calls must match the order the screens launch. setUp signs in a fresh account
 * before every test, and each test adds its own contacts to mBook.
 */
package com.bravatro.thanks.touch;

import static com.bravatro.thanks.touch.TestSupport.LOCATIONS;
import static com.bravatro.thanks.touch.TestSupport.assertStarted;
import static com.bravatro.thanks.touch.TestSupport.awaitStarted;
import static com.bravatro.thanks.touch.TestSupport.call;
import static com.bravatro.thanks.touch.TestSupport.child;
import static com.bravatro.thanks.touch.TestSupport.click;
import static com.bravatro.thanks.touch.TestSupport.clickChild;
import static com.bravatro.thanks.touch.TestSupport.groups;
import static com.bravatro.thanks.touch.TestSupport.idleFor;
import static com.bravatro.thanks.touch.TestSupport.inbox;
import static com.bravatro.thanks.touch.TestSupport.newLocalNumber;
import static com.bravatro.thanks.touch.TestSupport.nextStarted;
import static com.bravatro.thanks.touch.TestSupport.send;
import static com.bravatro.thanks.touch.TestSupport.signIn;
import static com.bravatro.thanks.touch.TestSupport.signUp;
import static com.bravatro.thanks.touch.TestSupport.text;
import static com.bravatro.thanks.touch.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.bravatro.thanks.touch.TestSupport.Account;
import com.bravatro.thanks.touch.TestSupport.Phonebook;
import com.bravatro.thanks.touch.activity.CameraActivity;
import com.bravatro.thanks.touch.activity.ContactDetailActivity;
import com.bravatro.thanks.touch.activity.ContactsActivity;
import com.bravatro.thanks.touch.activity.PlayMsgActivity;
import com.bravatro.thanks.touch.json.VoiceMailParser;
import com.bravatro.thanks.touch.model.Friend;
import com.bravatro.thanks.touch.model.Voicemail;
import com.bravatro.thanks.touch.quickscroll.QuickScroll;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /**
     * Application context, used to read the string resources that name the fixed groups.
     */
    private Context mApp;
    /**
     * Contacts added here are the ones openContacts shows under their initial-letter groups.
     */
    private Phonebook mBook;
    /**
     * The signed-in account whose contacts and inbox every test inspects; its phone is the
     * recipient of most cards.
     */
    private Account mMe;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mMe = signUp("Me", true);
        signIn(mMe);
        mBook = Phonebook.install();
    }

    @Test
    public void contactsShowRecentSendersAndTheCardsFromThemWhichPlayAndRemove() {
        Account bob = signUp("Bob", true);
        // One send with two pipe-separated recipients, both this account, gives mMe two cards from
        // bob; the names are pipe-separated the same way.
        send(bob, mMe.phone + "|" + mMe.phone, "Me|Me", LOCATIONS, false);
        // A card to oneself fills the letter-to-me group, whose count row reads 1 below.
        send(mMe, mMe.phone, "Me", LOCATIONS, false);
        // Bob's number is stored dashed 3-4-rest, so abcdefghijk is saved as abc-defg-hijk; the B
        // row still counting 2 cards shows the match ignores the dashes. The Korean contact has no
        // cards and only adds its Hangul group.
        mBook.add("Bob", bob.local.substring(0, 3) + "-" + bob.local.substring(3, 7) + "-" + bob.local.substring(7))
                .add("김민수", newLocalNumber());
        ContactsActivity contacts = openContacts();
        ExpandableListView list = (ExpandableListView) contacts.findViewById(R.id.fragment_country_list);
        // The fixed groups come first, letter to me and then recent history, followed by the
        // initial groups with the Hangul one before the Latin one.
        assertEquals(Arrays.asList(mApp.getString(R.string.txt_letter_to_me), mApp.getString(R.string.txt_recent_history), "ㄱ", "B"),
                groups(list));
        // The letter-to-me row shows its count in text_view_count, while the other rows use
        // text_view_mail_count.
        assertEquals("1", rowText(list, 0, 0, R.id.text_view_count));
        assertEquals("2", rowText(list, 1, 0, R.id.text_view_mail_count));
        assertEquals("2", rowText(list, 3, 0, R.id.text_view_mail_count));

        // The first recent-history row is bob, so the detail screen is built from the intent that
        // click fires.
        clickChild(list, 1, 0);
        Intent toDetail = nextStarted();
        assertStarted(ContactDetailActivity.class, toDetail);
        ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, toDetail).setup().get();
        GridView grid = (GridView) detail.findViewById(R.id.grid_view);
        // Cards arrive asynchronously, so the grid is polled until both of bob's cards are real
        // items.
        waitFor("Bob's cards", () -> realCards(grid) == 2);
        assertEquals("Bob", text(detail, R.id.text_view_navigation_title));
        assertEquals("2", text(detail, R.id.text_view_mail_count));

        idleFor(100);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent play = awaitStarted(PlayMsgActivity.class);
        // The player receives one of bob's cards, identified by its sender id.
        assertEquals(bob.user.getId(), ((Voicemail) play.getParcelableExtra("mail")).getUserId());

        // The player removes the card from the box it was opened for, as MailBoxActivity's inbox (1) does.
        Voicemail card = play.getParcelableExtra("mail");
        int boxType = play.getIntExtra("boxtype", 0);
        // The removal goes through call with the account's id and key; afterwards exactly one of
        // bob's two cards must remain in inbox(mMe).
        call(l -> VoiceMailParser.remove(mApp, l, null, mMe.id, mMe.key, card.getId(), boxType));
        assertEquals(1, inbox(mMe).stream().filter(mail -> mail.getUserId() == bob.user.getId()).count());
    }

    @Test
    public void aContactStartsACardToThemAndMorePagesLoadOnScroll() {
        Account bob = signUp("Bob", true);
        StringBuilder numbers = new StringBuilder(mMe.phone);
        // The loop adds PAGE_COUNT more copies of the number, so bob sends PAGE_COUNT + 1 cards;
        // with a PAGE_COUNT of 12 that would be 13 cards, a full first page plus one card on the
        // second.
        for (int i = 1; i < ContactDetailActivity.PAGE_COUNT + 1; i++) {
            numbers.append('|').append(mMe.phone);
        }
        send(bob, numbers.toString(), "", LOCATIONS, false);
        // Stored without dashes here; the Friend handed to the camera keeps that same form.
        mBook.add("Bob", bob.local);
        ContactsActivity contacts = openContacts();
        clickChild((ExpandableListView) contacts.findViewById(R.id.fragment_country_list), 2, 0);
        ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, nextStarted()).setup().get();
        GridView grid = (GridView) detail.findViewById(R.id.grid_view);
        // Only the first page loads at first, so exactly PAGE_COUNT real cards show.
        waitFor("the first page", () -> realCards(grid) == ContactDetailActivity.PAGE_COUNT);

        // Selecting the last loaded card scrolls to the end of the grid, which loads the next
        // page; the wait expects the single remaining card.
        grid.setSelection(ContactDetailActivity.PAGE_COUNT - 1);
        waitFor("the second page", () -> realCards(grid) == ContactDetailActivity.PAGE_COUNT + 1);

        // The send-message button opens the camera addressed to this contact, carrying the
        // contact's name and stored number.
        click(detail, R.string.txt_lbl_send_message);
        Intent camera = nextStarted();
        assertStarted(CameraActivity.class, camera);
        Friend receiver = camera.getParcelableExtra("receiver");
        assertEquals("Bob", receiver.getName());
        assertEquals(bob.local, receiver.getPhoneNumber());
    }

    @Test
    public void searchFindsByInitialsOrNumberAndItsFirstRowIsTheFoundContact() {
        String park = newLocalNumber();
        send(mMe, mMe.phone, "Me", LOCATIONS, false);
        mBook.add("김민수", newLocalNumber()).add("박지성", park);
        ContactsActivity contacts = openContacts();
        ExpandableListView list = (ExpandableListView) contacts.findViewById(R.id.fragment_country_list);
        EditText search = (EditText) contacts.findViewById(R.id.edit_text_search_contacts);

        // The digits of the number from index 5 on find the contact by number, and only its Hangul
        // group remains.
        search.setText(park.substring(5));
        assertEquals(Arrays.asList("ㅂ"), groups(list));
        // Two initial consonants find the same contact through its name's syllables, and the other
        // Korean contact drops out.
        search.setText("ㅂㅈ");
        assertEquals(Arrays.asList("ㅂ"), groups(list));
        // Row 0 of the only group is the found contact, and the detail screen opens for it.
        clickChild(list, 0, 0);
        Intent intent = nextStarted();
        assertStarted(ContactDetailActivity.class, intent);
        assertEquals("박지성", ((Friend) intent.getParcelableExtra("receiver")).getName());

        ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, intent).setup().get();
        TextView noData = (TextView) detail.findViewById(R.id.text_view_no_data);
        // This contact has sent no cards, so the detail screen shows the no-data text, which
        // includes the contact's name.
        assertEquals(View.VISIBLE, noData.getVisibility());
        assertTrue(noData.getText().toString().contains("박지성"));
    }

    @Test
    public void draggingTheQuickScrollBarMovesTheListToAGroupAndShowsItsInitial() {
        send(mMe, mMe.phone, "Me", LOCATIONS, false);
        // One contact per Latin letter gives 26 initial groups; together with letter to me that
        // makes 27, so no recent-history group appears.
        for (char c = 'A'; c <= 'Z'; c++) {
            mBook.add(c + "name", newLocalNumber());
        }
        ContactsActivity contacts = openContacts();
        ExpandableListView list = (ExpandableListView) contacts.findViewById(R.id.fragment_country_list);
        QuickScroll bar = (QuickScroll) contacts.findViewById(R.id.quickscroll);
        TextView indicator = (TextView) bar.getChildAt(1);
        assertEquals(27, groups(list).size());

        long down = SystemClock.uptimeMillis();
        // Every touch lands on the bar's rightmost pixel column; the press starts at y = 1, the
        // top of the bar.
        float x = bar.getWidth() - 1;
        assertTrue(bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 1, 0)));
        // 54 rows: "letter to me" and its row, then a header and a row per letter; half way is row 27, in M.
        assertTrue(bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x, bar.getHeight() / 2f, 0)));
        idleFor(100);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        assertEquals("M", indicator.getText().toString());
        // The first visible flat position is turned into a packed position to find which group the
        // list was moved to.
        long top = list.getExpandableListPosition(list.getFirstVisiblePosition());
        assertEquals("M", groups(list).get(ExpandableListView.getPackedPositionGroup(top)));

        // Lifting the finger hides the indicator entirely (GONE, not INVISIBLE).
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        assertEquals(View.GONE, indicator.getVisibility());
    }

    /** Opens the contacts and waits for the phone book and the received history (some card to me has to exist). */
    private static ContactsActivity openContacts() {
        ContactsActivity contacts = Robolectric.setupActivity(ContactsActivity.class);
        ExpandableListView list = (ExpandableListView) contacts.findViewById(R.id.fragment_country_list);
        // The wait passes once the phone book source is set and either the first row carries its
        // sent history or the recent-history group exists.
        waitFor("contacts and history", () -> contacts.getContactsSrc() != null && (child(list, 0, 0).getSentHistory() != null
                || groups(list).contains(contacts.getString(R.string.txt_recent_history))));
        idleFor(100);
        return contacts;
    }

    /**
     * Builds the child view straight from the adapter with no view to reuse, so the text comes
     * from a fresh bind even when the row is off screen.
     */
    private static String rowText(ExpandableListView list, int group, int child, int id) {
        View row = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The cards in the grid; the adapter pads the grid with empty cells, which have no item. */
    private static int realCards(GridView grid) {
        // Counts items until getItem throws or getCount is reached. A grid of 2 cards padded to 3
        // cells throws at getItem(2) and returns 2; if nothing throws, every cell counts as a
        // card.
        int count = 0;
        try {
            while (count < grid.getAdapter().getCount()) {
                grid.getAdapter().getItem(count);
                count++;
            }
        } catch (IndexOutOfBoundsException e) {
            // past the last card
        }
        return count;
    }

}
