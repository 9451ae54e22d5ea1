/*
 * Holds shared public static values: SimpleDateFormat patterns, a request code, and string keys
 * for appointment states, ad placements, report and share types, broadcast actions and
 * notification types. None are final, so any code can reassign them and every reader then sees the
 * new value.
 */
package branotia.beauty.android.utilities;

public class StaticData {

    /**
     * Patterns with HH use a 0-23 hour, while DATE_FORMAT_5 uses hh, a 1-12 hour that needs its a
     * marker to tell morning from afternoon.
     */
    public static String DATE_FORMAT_1 = "dd/MM/yyyy";
    public static String DATE_FORMAT_2 = "MM/dd/yyyy";
    public static String DATE_FORMAT_3 = "dd/MM/yyyy HH:mm";
    public static String DATE_FORMAT_4 = "dd/MM/yyyy HH:mm:ss aa";
    public static String DATE_FORMAT_5 = "MM/dd/yyyy hh:mm:ss a";
    public static String DATE_FORMAT_6 = "yyyy-MM-dd HH:mm:ss";
    /**
     * Same pattern as DATE_FORMAT_6.
     */
    public static String DATE_FORMAT_6_1 = "yyyy-MM-dd HH:mm:ss";
    public static String DATE_FORMAT_7 = "yyyy-MM";
    public static String DATE_FORMAT_8 = "dd";
    /**
     * The time picker formats times with this pattern and its setTime reads fixed positions, so it
     * must stay two-digit HH:mm.
     */
    public static String DATE_FORMAT_9 = "HH:mm";
    public static String DATE_FORMAT_10 = "yyyy-MM-dd";
    /**
     * MMM yields a month abbreviation whose text depends on the formatter's locale.
     */
    public static String DATE_FORMAT_11 = "dd MMM yyyy";
    public static String DATE_FORMAT_12 = "dd MMM yyyy HH:mm";
    public static String DATE_FORMAT_13 = "yyyy-MM-dd HH:mm";

    public static int REQUEST_MAP_CODE = 0;

    /**
     * Status values differ in case ("cancelled" against "Confirmed"), so a case-sensitive equals
     * must use them exactly as written.
     */
    public static String APPOINTMENT_STATUS_CANCEL = "cancelled";
    public static String APPOINTMENT_STATUS_CONFIRMED = "Confirmed";
    public static String APPOINTMENT_STATUS_TODAY = "Today";

    public static String APPOINTMENT_USER_STATUS_1 = "You are on-time";
    public static String APPOINTMENT_USER_STATUS_2 = "You are delayed";
    public static String APPOINTMENT_USER_STATUS_3 = "You did not show-up";
    public static String APPOINTMENT_USER_STATUS_4 = "Cancel within grace period";
    public static String APPOINTMENT_USER_STATUS_5 = "Cancel after grace period";

    public static String BUY_FEATURE_ADS_TYPE_CATEGORYPAGE = "categorypage";
    public static String BUY_FEATURE_ADS_TYPE_SEARCH_RESULT = "searchresult";
    public static String BUY_FEATURE_ADS_TYPE_SUGGESTEDADS = "suggestedads";

    public static String REPORT_USER = "user";
    public static String REPORT_COMMENT = "comment";
    public static String REPORT_SERVICE = "service";

    public static String REPORT_OFFENSIVE = "offensive";
    public static String REPORT_OUT_OF_TOPIC = "out of topic";
    public static String REPORT_OTHER = "other";

    public static String SHARE_PROFILE = "shareprofile";
    public static String SHARE_SERVICE = "shareservice";

    public static String SHARE_FACEBOOK = "facebook";
    public static String SHARE_TWITTER = "twitter";
    public static String SHARE_WHATSAPP = "whatsapp";
    public static String SHARE_INSTAGRAM = "instagram";

    /**
     * Broadcast action strings, each prefixed with the app package name.
     */
    public static String ACTION_CANCEL_APPOINTMENT = "branotia.beauty.android.cancel.appointment";
    public static String ACTION_REFRESH_COUNT = "branotia.beauty.android.refresh.count";
    public static String ACTION_REFRESH_APPOINTMENT = "branotia.beauty.android.refresh.appointment";

    public static String NOTIFICATION_CANCEL_APPOINTMENT = "cancel_appointment";
    public static String NOTIFICATION_NEW_APPOINTMENT = "new_appointment";
    public static String NOTIFICATION_REMIND_APPOINTMENT = "remind_appointment";
    public static String NOTIFICATION_SHOWUP_APPOINTMENT = "showup_appointment";
    public static String NOTIFICATION_MISSED_APPOINTMENT = "missed_appointment";
    public static String NOTIFICATION_PROFILEVISIT = "profilevisit";
    /**
     * Same value as REPORT_COMMENT, and the two share notifications below equal SHARE_SERVICE and
     * SHARE_PROFILE, so a bare string cannot tell which group it came from.
     */
    public static String NOTIFICATION_COMMENT = "comment";
    public static String NOTIFICATION_GLOBAL_ADMIN = "admin_global_notification";
    public static String NOTIFICATION_SHARE_SERVICE = "shareservice";
    public static String NOTIFICATION_SHARE_PROFILE = "shareprofile";
    public static String NOTIFICATION_AUTO_SUSPEND = "autosuspend";
    public static String NOTIFICATION_DIAMONDCODE = "diamondcode";
    public static String NOTIFICATION_CREDITCODE = "creditcode";
    public static String NOTIFICATION_PROMOTE_PROVIDER = "global_promoteprovider";
    public static String NOTIFICATION_PROMOTE_SERVICE = "servicepromo_notification";
}
