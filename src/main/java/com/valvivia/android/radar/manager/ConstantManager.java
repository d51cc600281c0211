/*
 * Gathers the app's shared constants (message and request codes, action strings, sort option
 * codes, timer intervals and service keys) plus three mutable static fields that act as
 * process-wide state.
 */
package com.valvivia.android.radar.manager;

public class ConstantManager {

    public static final int SNS_LOGIN_SUCCESS = 0x100001;
    public static final int SNS_FRIEND_PROC_SUCCESS = 0x100002;
    public static final int SNS_FRIEND_PROC_ERROR = 0x100003;

    public static final int REQUEST_SNS_TERMS_AND_CONDITION_AGREE = 0x400001;
    public static final int REQUEST_NATION_CHOICE = 0x400002;
    public static final int REQUEST_TERMS_AND_CONDITION_AGREE = 0x300001;

    public static final String FRIENDSLIST_REFRESH = "com.valvivia.android.radar.FriendsList.refresh";
    public static final String APPSCATEGORYLIST_REFRESH = "com.valvivia.android.radar.AppsCategoryList.refresh";
    public static final String PICKSLIST_REFRESH = "com.valvivia.android.radar.PicksList.refresh";

    public static final int POPULARITY = 0x02;
    public static final int RELEASEDATE = 0x03;
    public static final int INSTALLATION = 0x01;
    public static final int ACTIVATION = 0x00;

    public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
    public static final int FACEBOOK_AUTH_CODE = 32665;

    /**
     * Unlike the rest, these fields are not final, so any class can change them and every reader
     * sees the same value; likeCount starts at -1 rather than 0.
     */
    public static boolean isLiked = false;
    public static String SeletedItemIdx = "";
    public static int likeCount = -1;

    public static final int DEFAULT_SORT_OPTION = ACTIVATION;

    /**
     * Each interval is a product of 1000 and 60s: 3,600,000 here, 1,800,000 for app collection and
     * 86,400,000 for the widget, which is an hour, half an hour and a day if counted in
     * milliseconds.
     */
    public static final long BACKGROUND_SERVICE_DEFAULT_REQUEST_INTERVAL = 1000 * 60 * 60;
    public static final long BACKGROUND_SERVICE_RUN_APP_COLLECTION_INTERVAL = 1000 * 60 * 30;
    public static final long APPWIDGET_DEFAULT_REQUEST_INTERVAL = 1000 * 60 * 60 * 24;
    public static final int SNS_FRIEND_LIST_SCROLL_TO_TOP = 0x10004;
    public static final String ALARM_BACK_GROUND_SERVICE = "com.valvivia.android.radar.alarm.background";
    public static final String WIDGET_UPDATE_BACK_GROUND_SERVICE = "com.valvivia.android.radar.widget.update";
    public static final int HANDLER_MSG_END_UPDATE_PROCESS = 0x6002;

    public static final String FINGRAPH_APP_KEY = "YOUR_FINGRAPH_APP_KEY";
}
