package cn.jpush.android.api;

/**
 * Stands in for the JPush SDK notification message handed to
 * JPushMessageReceiver.onNotifyMessageOpened; filled from the broadcast extras.
 */
public class NotificationMessage {

    public String msgId;
    public String notificationTitle;
    public String notificationContent;
    /** JSON text of the extras sent with the notification. */
    public String notificationExtras;

    @Override
    public String toString() {
        return "NotificationMessage{msgId='" + msgId + "', notificationTitle='" + notificationTitle
                + "', notificationContent='" + notificationContent + "', notificationExtras='"
                + notificationExtras + "'}";
    }
}
