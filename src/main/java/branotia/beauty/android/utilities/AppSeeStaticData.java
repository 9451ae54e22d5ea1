/*
 * Holds two groups of string labels as public static fields that other code reads: screen names
 * and event names.
 */
package branotia.beauty.android.utilities;

public class AppSeeStaticData {

    //screen names
    public static String SCREEN_LOGIN = "login";
    public static String SCREEN_CATEGORY = "category";
    public static String SCREEN_NOTIFICATION = "notification";
    public static String SCREEN_CALENDAR = "calendar";
    public static String SCREEN_PROFILE = "profile";
    public static String SCREEN_SIGNUP = "singup";
    public static String SCREEN_FORGOT_PASSWORD = "forgot password";

    //for event
    public static String EVENT_SERVICE = "All services click";
    /**
     * The event values mix capitals and spaces, while the screen values above are lowercase, so
     * any comparison with these labels must match the exact text.
     */
    public static String EVENT_BOOK_APP = "Book Appointment";
    public static String EVENT_CHECK_AVAIL = "Check availability";
    public static String EVENT_CONFIRM_RES = "Confirm Reservation";
    public static String EVENT_HOME = "Home";
    public static String EVENT_NOTIFICATION = "Notification";
    public static String EVENT_TIMETABLE = "Timetable";
    public static String EVENT_MY_ACCOUNT = "My account";
}
