/*
 * Gathers device, app and environment values on demand through the activity it was built with.
 * Package data comes from the package manager, device state from system services and StatFs, and
 * settings from the content resolver. Nothing is cached, so each call reads afresh. The only state
 * written is a private preferences file: isFirstLaunch clears its flag on the first read, and
 * saveOldVersion records the running version for a later isVersionChanged.
 */
package com.lorrino.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lorrino.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the device and app values sent with the requests. The first-launch flag and the last seen
 * app version are kept in the SDK's own preferences file.
 */
public class UserInfoProvider {

    private static final String TAG = UserInfoProvider.class.getSimpleName();
    /**
     * A file apart from the app's own preferences, so clearing the app's keys does not reset the
     * launch flag or the saved version.
     */
    private static final String PREFS = "LorrinoUserInfoPrefs";
    private static final String FIRST_LAUNCH_PREFS_KEY = "FirstLaunchPrefsKey";
    private static final String OLD_VERSION_PREFS_KEY = "OldVersionPrefsKey";

    @NonNull
    private final Activity activity;
    @NonNull
    private final SharedPreferences prefs;

    public UserInfoProvider(@NonNull Activity activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * True only for the first call ever made in this app's install.
     */
    public boolean isFirstLaunch() {
        boolean firstLaunch = prefs.getBoolean(FIRST_LAUNCH_PREFS_KEY, true);
        if (firstLaunch) {
            // Cleared before true is returned, so a second call, even in the same session, returns
            // false; read it once and keep the result.
            prefs.edit().putBoolean(FIRST_LAUNCH_PREFS_KEY, false).apply();
        }
        return firstLaunch;
    }

    /**
     * The version saved by the last saveOldVersion, or null before any.
     */
    @Nullable
    public String getOldAppVersion() {
        return prefs.getString(OLD_VERSION_PREFS_KEY, null);
    }

    /**
     * Read isVersionChanged first, or it would compare against the version just saved. A null
     * version name removes the key instead.
     */
    public void saveOldVersion() {
        prefs.edit().putString(OLD_VERSION_PREFS_KEY, getVersionName()).apply();
    }

    /**
     * True when a version was saved before and the running one differs from it.
     */
    public boolean isVersionChanged() {
        String oldVersion = getOldAppVersion();
        // Before any save this returns false. A saved "1.2" with "1.3" running gives true, and a
        // null running version also counts as changed.
        return !TextUtils.isEmpty(oldVersion) && !oldVersion.equals(getVersionName());
    }

    @Nullable
    private PackageInfo getPackageInfo() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Package name not found when trying to get package info");
            return null;
        }
    }

    @Nullable
    public String getVersionName() {
        PackageInfo packageInfo = getPackageInfo();
        return packageInfo != null ? packageInfo.versionName : null;
    }

    @Nullable
    public String getVersionCode() {
        PackageInfo packageInfo = getPackageInfo();
        // The integer versionCode as text, e.g. 12 becomes "12".
        return packageInfo != null ? String.valueOf(packageInfo.versionCode) : null;
    }

    @NonNull
    public String getAppBundleIdentifier() {
        return activity.getPackageName();
    }

    public boolean isInstalledFromGooglePlay(@NonNull String packageName) {
        // The constant sits on the left, so a missing installer name gives false instead of
        // throwing.
        return "com.android.vending".equals(activity.getPackageManager().getInstallerPackageName(packageName));
    }

    @NonNull
    public String getDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Percent, 0 to 100.
     */
    public int getBatteryLevel() {
        BatteryManager batteryManager = (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
        return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    /**
     * Read from the sticky battery broadcast; no broadcast yet reads as not plugged.
     */
    public boolean isPowerCableConnected() {
        // A null receiver only reads the last sticky intent and registers nothing, so nothing
        // needs unregistering.
        Intent battery = activity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // EXTRA_PLUGGED is 0 on battery and a nonzero plug type otherwise, so any source counts as
        // connected.
        return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    @NonNull
    public String getDeviceBrandName() {
        return Build.BRAND;
    }

    @NonNull
    public String getDeviceModel() {
        return Build.MODEL;
    }

    public boolean isDeviceRooted() {
        // Root is judged only by whether Utils.findBinary reports a binary named su.
        return Utils.findBinary("su");
    }

    /**
     * Free internal storage in percent of the total, e.g. 42.5.
     */
    public double getFreeInternalStorage() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        // Multiplying by 100.0 first keeps the division in doubles, so 45 of 100 bytes free gives
        // 45.0. A total of zero would give NaN.
        return statFs.getAvailableBytes() * 100.0 / statFs.getTotalBytes();
    }

    /**
     * Total internal storage in bytes.
     */
    @NonNull
    public String getTotalStorageSpace() {
        return String.valueOf(new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes());
    }

    public boolean isHeadphonesPluggedIn() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Only wired headsets are checked.
        return audioManager.isWiredHeadsetOn();
    }

    /**
     * Package names of the apps this app can see.
     */
    @NonNull
    public List<String> getInstalledAppsList() {
        List<String> apps = new ArrayList<>();
        // Flags 0 returns basic info for every package visible to this app, system packages
        // included.
        for (ApplicationInfo applicationInfo : activity.getPackageManager().getInstalledApplications(0)) {
            apps.add(applicationInfo.packageName);
        }
        return apps;
    }

    /**
     * The active network's type name, e.g. "WIFI" or "MOBILE", or null without one.
     */
    @Nullable
    public String getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, e.g. in airplane mode, this returns null rather than a type.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null ? activeNetwork.getTypeName() : null;
    }

    /**
     * 0 to 255; -1 when the setting cannot be read.
     */
    public int getScreenBrightness() {
        return Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    /**
     * Width x height in pixels, e.g. "1080x1920".
     */
    @NonNull
    public String getResolution() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Measures the current orientation, so width and height swap when the device rotates.
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels + "x" + displayMetrics.heightPixels;
    }

    @NonNull
    public String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    @NonNull
    public String getTimezone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * The ANDROID_ID of this device, app signing key and user.
     */
    @Nullable
    public String getDeviceId() {
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
