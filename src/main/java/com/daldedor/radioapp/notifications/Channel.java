package com.daldedor.radioapp.notifications;

/**
 * Notification channel ids. NOW_PLAYING is not final, unlike the other two.
 */
@SuppressWarnings("unused")
public class Channel {

    public final static String ALARM_5_MINUTE_WARNING = "alarm5MinuteWarning";
    public final static String NEWS = "news";
    public static String NOW_PLAYING = "nowPlaying";

}
