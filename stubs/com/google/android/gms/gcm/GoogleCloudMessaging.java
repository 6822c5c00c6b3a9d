/*
 * Stand-in for Google Cloud Messaging's client, which cannot be had here. It makes a registration
 * id for this app install and tells a push message intent apart; no message is sent anywhere.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        // Makes a new object on every call, unlike Google Cloud Messaging, which hands back one
        // shared instance.
        return new GoogleCloudMessaging(context);
    }

    /** Returns the id made for this install and sender, kept until the app's data is cleared. */
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        SharedPreferences prefs = mContext.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
        String key = "reg_id_" + senderIds[0];
        String id = prefs.getString(key, null);
        if (id == null) {
            // The id is made here from a random UUID with no network call, unlike Google Cloud
            // Messaging, whose servers issue it.
            id = mContext.getPackageName() + ":" + UUID.randomUUID();
            prefs.edit().putString(key, id).commit();
        }
        return id;
    }

    /** A push intent without a message_type extra is an ordinary data message. */
    public String getMessageType(Intent intent) {
        if (intent == null || !RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
