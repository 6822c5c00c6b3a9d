/*
 * Opens a shared card link through LandingActivity and follows the screens it starts. setUp sends
 * one card from one account to another, keeps its short link, and leaves only the receiver's
 * stored id and key as device state. When the guide is marked finished, the link leads through the
 * message screen and the mailbox to the player for that card. When it is not, the guide opens and
 * the card id is not passed on.
 */
package com.bravatro.thanks.touch;

import static com.bravatro.thanks.touch.TestSupport.app;
import static com.bravatro.thanks.touch.TestSupport.assertStarted;
import static com.bravatro.thanks.touch.TestSupport.awaitStarted;
import static com.bravatro.thanks.touch.TestSupport.idleFor;
import static com.bravatro.thanks.touch.TestSupport.inbox;
import static com.bravatro.thanks.touch.TestSupport.nextStarted;
import static com.bravatro.thanks.touch.TestSupport.reset;
import static com.bravatro.thanks.touch.TestSupport.send;
import static com.bravatro.thanks.touch.TestSupport.signUp;
import static com.bravatro.thanks.touch.TestSupport.storeDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.bravatro.thanks.touch.TestSupport.Account;
import com.bravatro.thanks.touch.activity.LandingActivity;
import com.bravatro.thanks.touch.activity.MailBoxActivity;
import com.bravatro.thanks.touch.activity.PlayMsgActivity;
import com.bravatro.thanks.touch.activity.SlideGuideActivity;
import com.bravatro.thanks.touch.activity.ThanksMsgActivity;
import com.bravatro.thanks.touch.db.ConfigAdapter;
import com.bravatro.thanks.touch.model.Voicemail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinkLaunchTest {
    /**
     * The short link; its last path segment is the card's id, as setUp asserts.
     */
    private String mLink;

    @After
    public void tearDown() {
        reset(); // leaves no dialog of this test in the app's statics
    }

    @Before
    public void setUp() throws Exception {
        reset();
        Account friend = signUp("Joon", false);
        Account me = signUp("Mina", true);
        mLink = (String) send(friend, me).getParsedResult("short_url");
        // The link's last segment parses to the id of the receiver's first card, which later
        // assertions compare against.
        assertEquals(inbox(me).get(0).getId(), Integer.parseInt(Uri.parse(mLink).getLastPathSegment()));
        storeDevice(me); // signed in earlier: only the stored id and key remain
    }

    private Activity openLink() {
        // An explicit VIEW intent that carries the link as its data and targets LandingActivity
        // directly.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(mLink), app(), LandingActivity.class);
        Activity landing = Robolectric.buildActivity(LandingActivity.class, view).setup().get();
        // The landing screen waits before moving on: nothing has started after idleFor(900), and
        // it is finishing after 100 more; the caller then reads what it started.
        idleFor(900);
        assertNull(nextStarted());
        idleFor(100);
        assertTrue(landing.isFinishing());
        return landing;
    }

    @Test
    public void sharedLinkSignsInAndPlaysItsCard() {
        // Marks the guide finished, so the link goes to the message screen instead of the guide.
        ConfigAdapter.setBoolean(app(), "show_guide", true);
        openLink();
        Intent message = nextStarted();
        assertStarted(ThanksMsgActivity.class, message);
        String id = Uri.parse(mLink).getLastPathSegment();
        // The card id travels on as a string extra, unchanged from the link.
        assertEquals(id, message.getStringExtra("landing_message_id"));

        Robolectric.buildActivity(ThanksMsgActivity.class, message).setup();
        // After idling, the message screen hands the same id to the mailbox.
        idleFor(2000);
        Intent mailbox = awaitStarted(MailBoxActivity.class);
        assertEquals(id, mailbox.getStringExtra("landing_message_id"));

        Robolectric.buildActivity(MailBoxActivity.class, mailbox).setup();
        // The mailbox opens the player for the linked card without any tap, with the sender's name
        // attached.
        Intent play = awaitStarted(PlayMsgActivity.class);
        Voicemail card = play.getParcelableExtra("mail");
        assertEquals(Integer.parseInt(id), card.getId());
        assertEquals("Joon", card.getUserInfo().getName());
    }

    @Test
    public void linkBeforeTheGuideIsFinishedOpensTheGuide() {
        // show_guide is never set in this test, so the link opens the guide and the card id is
        // dropped.
        openLink();
        Intent guide = nextStarted();
        assertStarted(SlideGuideActivity.class, guide);
        assertFalse(guide.hasExtra("landing_message_id"));
    }
}
