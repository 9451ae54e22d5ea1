/*
 * Holds session settings with defaults and validating setters. The version string defaults to
 * "1.0" and rejects empty values by keeping the previous one. The two timeouts start at the
 * RestClient default constants, and any value of 1 or less resets them to those same defaults. The
 * boolean flags start false and are stored exactly as given.
 */
package com.lorrino.model;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.lorrino.network.RestClient;

public class SessionParamSettings {
    private static final String TAG = SessionParamSettings.class.getSimpleName();

    @NonNull
    private String onLaunchVersion = "1.0";
    private boolean isOfflineMode;
    /**
     * Measured in seconds, matching the parameter name of the setter.
     */
    private int connectionTimeout = RestClient.DEFAULT_CONNECTION_TIMEOUT;
    private int imageDownloadTimeout = RestClient.DEFAULT_IMAGE_TIMEOUT;
    private boolean isDisabledOnLaunch;
    private boolean isOnTimeoutDisableOnLaunch;
    private boolean inProduction;

    @NonNull
    public String getOnLaunchVersion() {
        return onLaunchVersion;
    }

    public void setOnLaunchVersion(@NonNull String onLaunchVersion) {
        if(TextUtils.isEmpty(onLaunchVersion)) {
            Log.e(TAG, "setOnLaunchVersion failed: onLaunchVersion must be not empty");
        } else {
            this.onLaunchVersion = onLaunchVersion;
        }
    }

    public boolean isOfflineMode() {
        return isOfflineMode;
    }

    public void setOfflineMode(boolean offlineMode) {
        isOfflineMode = offlineMode;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeoutInSeconds) {
        // The boundary is inclusive. A value of 1 falls back to the default of 20, while 2 is kept
        // as 2. Negative values and zero also fall back to 20.
        if(connectionTimeoutInSeconds <= 1) {
            Log.e(TAG, "Connection timeout should be greater than 1. Setting connectiontimeout to default = 20 seconds");
            connectionTimeoutInSeconds = RestClient.DEFAULT_CONNECTION_TIMEOUT;
        }

        this.connectionTimeout = connectionTimeoutInSeconds;
    }

    public int getImageDownloadTimeout() {
        return imageDownloadTimeout;
    }

    public void setImageDownloadTimeout(int imageDownloadTimeoutInSeconds) {
        // Same rule as the connection timeout, but it falls back to 5. For example, 0 becomes 5
        // and 3 stays 3.
        if(imageDownloadTimeoutInSeconds <= 1) {
            Log.e(TAG, "Image download timeout should be greater than 1. Setting imagedownload timeout to default = 5 seconds");
            imageDownloadTimeoutInSeconds = RestClient.DEFAULT_IMAGE_TIMEOUT;
        }

        this.imageDownloadTimeout = imageDownloadTimeoutInSeconds;
    }

    public boolean isDisabledOnLaunch() {
        return isDisabledOnLaunch;
    }

    public void setDisabledOnLaunch(boolean disabledOnLaunch) {
        isDisabledOnLaunch = disabledOnLaunch;
    }

    public boolean isOnTimeoutDisableOnLaunch() {
        return isOnTimeoutDisableOnLaunch;
    }

    public void setOnTimeoutDisableOnLaunch(boolean onTimeoutDisableOnLaunch) {
        isOnTimeoutDisableOnLaunch = onTimeoutDisableOnLaunch;
    }

    public boolean isInProduction() {
        return inProduction;
    }

    public void setInProduction(boolean inProduction) {
        this.inProduction = inProduction;
    }
}
