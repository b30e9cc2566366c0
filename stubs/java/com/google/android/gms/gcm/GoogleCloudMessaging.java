// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (Google Play services), written for this
// project; not the original library. Google's push service can't be had here: registration ids are
// made on this machine.
package com.google.android.gms.gcm;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /** Registration id per package name, kept for the life of the process. */
    private static final Map<String, String> REGISTRATION_IDS = new HashMap<String, String>();

    private final String packageName;

    private GoogleCloudMessaging(String packageName) {
        this.packageName = packageName;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        String pkg = context == null ? null : context.getPackageName();
        return new GoogleCloudMessaging(pkg == null ? "" : pkg);
    }

    /** Returns "standin-" + a random UUID, the same one for this package within the process. */
    public String register(String... senderIds) throws IOException {
        synchronized (REGISTRATION_IDS) {
            String id = REGISTRATION_IDS.get(packageName);
            if (id == null) {
                id = "standin-" + UUID.randomUUID();
                REGISTRATION_IDS.put(packageName, id);
            }
            return id;
        }
    }

    public String getMessageType(Intent intent) {
        if (intent == null) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        if (type != null) {
            return type;
        }
        return ACTION_RECEIVE.equals(intent.getAction()) ? MESSAGE_TYPE_MESSAGE : null;
    }
}
