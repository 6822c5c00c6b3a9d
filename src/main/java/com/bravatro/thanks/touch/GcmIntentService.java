/*
 * Handles each incoming cloud message that a wakeful receiver hands over. For a data message it
 * posts a system notification, then picks an in-app display. It starts or updates a dialog
 * activity when the screen is off and no dialog is open, or when the app's process is not in the
 * foreground; otherwise it shows a custom toast. Dialog updates and toasts are posted to the main
 * looper, because onHandleIntent runs on the service's worker thread. onHandleIntent ends by
 * calling completeWakefulIntent to release the receiver's wake lock.
 */
package com.bravatro.thanks.touch;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.bravatro.thanks.touch.activity.PushDialogActivity;
import com.bravatro.thanks.touch.activity.StartActivity;

import java.util.List;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver})
 * holds a partial wake lock for this service while the service does its work.
 * When the service is finished, it calls {@code completeWakefulIntent()}
 * to release the wake lock.
 */
public class GcmIntentService extends IntentService {
    /**
     * A fixed id, so each new message replaces the previous notification instead of adding
     * another.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // Only MESSAGE_TYPE_MESSAGE is displayed; any other type skips the display branch and goes
        // straight to releasing the wake lock.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // Post notification of received message.
                sendNotification(extras);

                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

                // The order of checks matters. With the screen on and the app in the background,
                // the first test fails and isProcessRunning returns false, so the dialog path is
                // taken. The toast is shown only when the app is in the foreground and the first
                // test fails.
                if (!pm.isScreenOn() && PushDialogActivity.getInstance() == null) {
                    // Show push dialog
                    showPushDialog(this, intent.getExtras());
                } else if (!isProcessRunning()) {
                    // Show push dialog
                    showPushDialog(this, intent.getExtras());
                } else {
                    // Show toast
                    showGcmToast(this, intent.getExtras().getString("message"));
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Scans the running processes for one whose name equals this package name and whose importance
     * is IMPORTANCE_FOREGROUND. A process that is running but only in the background yields false.
     */
    private boolean isProcessRunning() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> proceses = am.getRunningAppProcesses();

        boolean isRuning = false;

        for (ActivityManager.RunningAppProcessInfo process : proceses) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    getPackageName().equals(process.processName)) {
                isRuning = true;
                break;
            }
        }
        return isRuning;
    }


    /**
     * Tapping the notification opens StartActivity with all the message extras. Request code 0
     * with FLAG_UPDATE_CURRENT reuses one pending intent, so its extras are replaced by the latest
     * message.
     */
    private void sendNotification(Bundle bundle) {

        if (bundle != null) {
            String message = bundle.getString("message");
            mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent intent = new Intent(this, StartActivity.class);
            intent.putExtras(bundle);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The vibrate pattern {500, 500} waits 500 ms and then vibrates for 500 ms.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setAutoCancel(true)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle(getString(R.string.txt_app_name))
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(message))
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setVibrate(new long[]{500, 500})
                            .setContentText(message);

            mBuilder.setContentIntent(contentIntent);
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        }
    }

    /**
     * With no live dialog instance, the activity is started with FLAG_ACTIVITY_NEW_TASK, because
     * the caller is a service context rather than an activity. Otherwise the open dialog's text is
     * replaced.
     */
    private void showPushDialog(Context context, final Bundle bundle) {

        if (PushDialogActivity.getInstance() == null) {

            Intent intent = new Intent(this, PushDialogActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (bundle != null) {
                intent.putExtras(bundle);
            }

            context.startActivity(intent);

        } else {

            // The instance is captured now, but setContents runs later on the main thread, where
            // view changes must happen.
            Handler handler = new Handler(Looper.getMainLooper());
            final PushDialogActivity dialog = PushDialogActivity.getInstance();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    dialog.setContents(bundle.getString("message"));
                }
            });
        }
    }

    /**
     * Inflates the gcm_toast layout, fills in the message and shows it as a short toast. All of
     * this is posted to the main looper, since the worker thread has no looper for the Toast.
     */
    private void showGcmToast(final Context context, final String message) {

        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {

            @Override
            public void run() {

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                ViewGroup v = (ViewGroup) inflater.inflate(R.layout.gcm_toast, null);
                TextView textMessage = (TextView) v.findViewById(R.id.text_view_message);

                // Set push contents
                textMessage.setText(message);

                // Show toast
                Toast toast = new Toast(context);
                // Pins the toast to the top of the screen, 30 pixels down.
                toast.setGravity(Gravity.TOP, 0, 30);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(v);
                toast.show();
            }
        });
    }
}
