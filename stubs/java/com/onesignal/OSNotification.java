// Stand-in for the OneSignal 3.x notification type (see OneSignal.java).
package com.onesignal;

public class OSNotification {
    public boolean isAppInFocus;
    public OSNotificationPayload payload = new OSNotificationPayload();
}
