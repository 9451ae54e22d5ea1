/*
 * Gson fills this with the field initialisers already run, so a field missing from the JSON keeps
 * its empty string. A missing notificationdata stays null, so its lists need a null check.
 */
package branotia.beauty.android.parsers;

/**
 * The server's reply: status, message, the notification lists and the header counts. Filled by
 * Gson from the JSON fields of the same names.
 */
public class LoginParser {
    String ws_status = "";
    String message = "";
    NotificationsListParser notificationdata;
    String unreadcnt = "";
    String todayappointment = "";

    public String getWs_status() {
        return ws_status;
    }

    public String getMessage() {
        return message;
    }

    public NotificationsListParser getNotificationdata() {
        return notificationdata;
    }

    public String getUnreadcnt() {
        return unreadcnt;
    }

    public String getTodayappointment() {
        return todayappointment;
    }
}
