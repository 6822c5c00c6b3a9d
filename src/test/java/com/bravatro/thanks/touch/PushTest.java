/*
 * Covers push delivery: a GCM broadcast is sent to the app, the service it starts is run directly,
 * and the tests check what the user sees. With the app in front only a toast shows. With the
 * screen off a notification and a PushDialogActivity appear, and with the app in the background
 * the dialog opens; later pushes update the open dialog. See leads to the mailbox and camera for a
 * signed-in account, and to StartActivity otherwise.
 */
package com.bravatro.thanks.touch;

import static com.bravatro.thanks.touch.TestSupport.assertStarted;
import static com.bravatro.thanks.touch.TestSupport.awaitStarted;
import static com.bravatro.thanks.touch.TestSupport.click;
import static com.bravatro.thanks.touch.TestSupport.idle;
import static com.bravatro.thanks.touch.TestSupport.nextStarted;
import static com.bravatro.thanks.touch.TestSupport.reset;
import static com.bravatro.thanks.touch.TestSupport.signIn;
import static com.bravatro.thanks.touch.TestSupport.signUp;
import static com.bravatro.thanks.touch.TestSupport.storeDevice;
import static com.bravatro.thanks.touch.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.TextView;

import com.bravatro.thanks.touch.activity.CameraActivity;
import com.bravatro.thanks.touch.activity.MailBoxActivity;
import com.bravatro.thanks.touch.activity.PushDialogActivity;
import com.bravatro.thanks.touch.activity.StartActivity;
import com.bravatro.thanks.touch.model.Touch;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Every dialog controller built by openDialog, kept so tearDown can destroy any that are still
     * alive.
     */
    private final List<ActivityController<PushDialogActivity>> mDialogs = new ArrayList<>();

    @Before
    public void setUp() {
        reset();
        signIn(signUp("Jun", false));
    }

    @After
    public void tearDown() {
        // PushDialogActivity keeps its open instance in a static field that outlives the test.
        for (ActivityController<PushDialogActivity> dialog : mDialogs) {
            if (!dialog.get().isDestroyed()) {
                dialog.destroy();
            }
        }
    }

    @Test
    public void aPushWithTheScreenOffNotifiesAndItsDialogSeeOpensCameraAndMailbox() {
        // A non-interactive device makes the push take the screen-off path.
        shadowOf((PowerManager) mApp.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        push("Mina sent you a card.");

        Notification notification = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals("Mina sent you a card.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's content intent, read back from its PendingIntent, must open
        // StartActivity and carry the push text.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertStarted(StartActivity.class, open);
        assertEquals("Mina sent you a card.", open.getStringExtra("message"));

        // The same push also started a PushDialogActivity, which openDialog takes from the
        // started-activity queue.
        PushDialogActivity dialog = openDialog("Mina sent you a card.");
        click(dialog, R.string.txt_lbl_see);
        // See starts the mailbox first and the camera after it, then finishes the dialog; the
        // account signed in by setUp stays in place.
        awaitStarted(MailBoxActivity.class);
        assertStarted(CameraActivity.class, nextStarted());
        assertTrue(dialog.isFinishing());
        assertEquals("Jun", Touch.getInstance().getUserInfo().getName());
    }

    @Test
    public void aPushShowsAToastWhileTheAppIsInFrontElseOneDialogThatCloses() {
        // With no process info set the app counts as in front, so only a toast shows and no
        // activity starts.
        push("In front.");
        assertEquals("In front.", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text_view_message))
                .getText().toString());
        assertNull(nextStarted());

        // A single process entry for the app's package at background importance makes the app
        // count as not in front.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                mApp.getPackageName(), 1, new String[] {mApp.getPackageName()});
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        processes.add(background);
        shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
        push("Behind.");
        PushDialogActivity dialog = openDialog("Behind.");

        shadowOf((PowerManager) mApp.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        // With a dialog already open, a further push starts nothing new and replaces the open
        // dialog's message.
        push("Again.");
        assertNull(nextStarted());
        assertEquals("Again.", text(dialog, R.id.text_view_message));
        click(dialog, R.string.txt_lbl_close);
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void seeWithoutAnAccountOpensStartEvenWhenTheDialogClosedBeforeTheReply() {
        // The stored device belongs to an account made without a name, so See must go to
        // StartActivity instead of the mailbox.
        storeDevice(signUp(null, false));
        ActivityController<PushDialogActivity> dialog = Robolectric.buildActivity(PushDialogActivity.class,
                new Intent(mApp, PushDialogActivity.class).putExtra("message", "Hi.")).setup();
        click(dialog.get(), R.string.txt_lbl_see);
        // The dialog is destroyed right after the click, before any reply arrives, yet
        // StartActivity must still start afterwards.
        dialog.pause().stop().destroy();
        awaitStarted(StartActivity.class);
    }

    /** Delivers a GCM message to the receiver and runs the service it starts. */
    private void push(String message) {
        mApp.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message));
        // Lets the broadcast reach the receiver before the service it started is read back.
        idle();
        Intent service = shadowOf(mApp).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        // Robolectric records a started service without running it, so the IntentService is built
        // and onHandleIntent is called here, then the looper is idled for what it posts.
        Robolectric.buildIntentService(GcmIntentService.class, service).create().get().onHandleIntent(service);
        idle();
    }

    private PushDialogActivity openDialog(String message) {
        Intent next = nextStarted();
        assertStarted(PushDialogActivity.class, next);
        ActivityController<PushDialogActivity> controller = Robolectric.buildActivity(PushDialogActivity.class, next).setup();
        // Registered before the check below, so tearDown destroys the dialog even when that check
        // fails.
        mDialogs.add(controller);
        assertEquals(message, text(controller.get(), R.id.text_view_message));
        return controller.get();
    }
}
