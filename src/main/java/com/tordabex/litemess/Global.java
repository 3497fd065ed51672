/*
 * Holds app-wide constants shared by every class. These are a static internet-connectivity flag,
 * string keys for saved preferences, login details, intent extras and settings, and a login-check
 * period.
 */
package com.tordabex.litemess;

public class Global {
    public static boolean isHaveInternetConnection = false;

    public static final String KEY_PREFERENCES = "5537db.e5113.5ac60b78.65d6bcbc5b4e3";
    public static final String KEY_ENCRYPT_DATA = "0a.ed.330c.3958c27.67169e121f033e321";
    public static final String KEY_SAVED_USERINFO_USERNAME = "username";
    public static final String KEY_SAVED_USERINFO_PASSWORD = "password";
    public static final String KEY_BACKGROUND_CHAT = "chat_bg_";
    public static final String KEY_CHECK_SHARE_TO_FACEBOOK = "shared_to_fb_";
    public static final String KEY_CHECK_RATING_TIME = "rating_time";

    public static final String KEY_GET_PARTNER_ID = "partnerId";
    public static final String KEY_GET_MESSAGE = "message";

    public static final String SETTING_NOTIFICATION = "setting_notif";
    public static final String SETTING_VIBRATE = "setting_vibrate";
    public static final String SETTING_SOUND = "setting_play_sound";
    public static final String SETTING_SHOW_CONTENT = "setting_show_content";
    public static final String SETTING_BACKGROUND_CHAT = "setting_background";

    /**
     * In milliseconds: 15 × 60 × 1000 = 900000, that is, fifteen minutes.
     */
    public static final int CHECK_LOGIN_PERIOD = 15*60*1000;



}
