/*
 * Reads and writes one preferences file, named after the package, that holds the user fields, the
 * two header counts and the language. Every method opens it afresh through getSharedPreferences.
 */
package branotia.beauty.android.utilities;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's Application: keeps the signed-in user's fields, the notification counts and the
 * language in the app's shared preferences.
 */
public class MyApplication extends Application {

    /** Returns the stored user field, or "" when it is not stored **/
    public String getUserFiled(String key) {
        return getSharedPreferences().getString(key, "");
    }

    /** Stores the counts the header shows **/
    public void setNotificationCount(String unreadcnt, String todayappointment) {
        // apply writes to disk in the background, but reads in this process see the new counts at
        // once.
        getSharedPreferences().edit().putString("unreadcnt", unreadcnt)
                .putString("todayappointment", todayappointment).apply();
    }

    /** "en" unless another language is stored **/
    public String getCurrentLang() {
        return getSharedPreferences().getString("lang", "en");
    }

    public SharedPreferences getSharedPreferences() {
        return getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
    }
}
