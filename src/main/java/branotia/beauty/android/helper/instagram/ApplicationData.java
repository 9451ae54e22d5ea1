package branotia.beauty.android.helper.instagram;

/**
 * Instagram client settings shared app-wide as compile-time constants.
 */
public class ApplicationData {
    public static final String CLIENT_ID = "YOUR_INSTAGRAM_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_INSTAGRAM_CLIENT_SECRET";
    public static final String CALLBACK_URL = "instagram://connect";
}
