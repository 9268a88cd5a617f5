/*
 * Action strings and the notification id shared by the service's start, stop and notification-tap
 * intents.
 */
package com.norvelio.stop.disturbation;

public class Constants {
    static String STOP_FOREGROUND_ACTION = "com.norvelio.stop.disturbation.action.stop";
    static String START_FOREGROUND_ACTION = "com.norvelio.stop.disturbation.action.start";
    static String MAIN_ACTION = "com.norvelio.stop.disturbation.action.main";
    static int NOTIFICATION_ID = 101;

}
