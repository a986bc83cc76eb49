/*
 * Event keys that actions bind to in EventDispatcher and that event classes pass to their
 * constructors. Binding uses the string value, which does not always match the constant's name,
 * e.g. the keyboard keys are spelled KeyBoard.
 */
package com.hp.eos.android.event.notification;

public class EventConstants {
    
    public static final String EventKeyKeyboardRectWillChangedEvent = "EventKeyKeyBoardRectWillChange";
    public static final String EventKeyKeyboardRectChangedEvent = "EventKeyKeyBoardRectChanged";
    public static final String EventKeyWillRotateDirection = "WillRotateDirection";
    public static final String EventKeyAppOnForegroundEvent = "OnForeground";
    public static final String EventKeyAppOnBackgroundEvent = "OnBackground";
    public static final String EventKeyShake = "Shake";
    public static final String EventKeyHandleOpenURLEvent = "HandleOpenURL";
    public static final String EventKeyPushNotification = "PushNotification";
    public static final String EventKeyPushTokenUpdated = "PushTokenUpdated";
}
