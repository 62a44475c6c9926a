package cn.jpush.android.api;

/**
 * Stands in for the JPush SDK custom (pass-through) message handed to
 * JPushMessageReceiver.onMessage; filled from the broadcast extras.
 */
public class CustomMessage {

    public String messageId;
    public String title;
    public String message;
    /** JSON text of the extras sent with the message. */
    public String extra;

    @Override
    public String toString() {
        return "CustomMessage{messageId='" + messageId + "', title='" + title + "', message='"
                + message + "', extra='" + extra + "'}";
    }
}
