package com.hp.eos.android.event.notification;

/**
 * Broadcast when the app is opened from a notification; the body is the notification's payload.
 */
public class PushNotificationEvent extends BroadcastEvent {

    private final String body;

    public PushNotificationEvent(String body) {
        super(EventConstants.EventKeyPushNotification);
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "PushNotificationEvent(key=" + key + " body=" + body + ")";
    }
}
