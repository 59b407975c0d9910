// Stand-in for the OneSignal 3.x push-notification SDK (not served by the registry).
// Only the members the app calls. The player id and device token are made once per install and
// kept in the app's own preferences; tags are kept in memory and logged. No push is ever sent.
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.UUID;

public class OneSignal {

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String playerId, String registrationId);
    }

    public static final JSONObject tags = new JSONObject();
    private static Context appContext;

    public static class Builder {
        NotificationReceivedHandler receivedHandler;
        NotificationOpenedHandler openedHandler;

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            receivedHandler = handler;
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            openedHandler = handler;
            return this;
        }

        /**
         * Only logs; nothing registers with OneSignal as the real init does, and the handlers set
         * above are never called.
         */
        public void init() {
            Log.i("OneSignal", "Push stand-in started");
        }
    }

    public static Builder startInit(Context context) {
        appContext = context.getApplicationContext();
        return new Builder();
    }

    public static void idsAvailable(final IdsAvailableHandler handler) {
        SharedPreferences preferences = appContext.getSharedPreferences("com.onesignal.STAND_IN", Context.MODE_PRIVATE);
        if (!preferences.contains("playerId")) {
            preferences.edit().putString("playerId", UUID.randomUUID().toString())
                    .putString("deviceToken", UUID.randomUUID().toString().replace("-", "")).commit();
        }
        final String playerId = preferences.getString("playerId", "");
        final String deviceToken = preferences.getString("deviceToken", "");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.idsAvailable(playerId, deviceToken);
            }
        });
    }

    /**
     * Merges into the in-memory tags instead of sending them to OneSignal's server; keys merged
     * before a bad value stay.
     */
    public static void sendTags(JSONObject keyValues) {
        try {
            for (Iterator<String> keys = keyValues.keys(); keys.hasNext(); ) {
                String key = keys.next();
                tags.put(key, keyValues.get(key));
            }
        } catch (Exception e) {
            Log.i("OneSignal", "Bad tags " + keyValues);
        }
        Log.i("OneSignal", "Tags " + tags);
    }
}
