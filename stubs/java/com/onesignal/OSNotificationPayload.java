// Stand-in for the OneSignal 3.x notification payload (see OneSignal.java).
package com.onesignal;

public class OSNotificationPayload {
    public String body;
    public String rawPayload;
}
