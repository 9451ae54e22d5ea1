/*
 * Request payload describing the device, app and user in one flat object: thirty String
 * descriptors, a list of installed apps and a raw map of session attributes. Every value is
 * assigned once in the constructor, and the class offers no getters, so its content is only
 * visible to code that reads the fields directly or reflectively. The list and the map are kept as
 * the caller passed them.
 */
package com.lorrino.network.model.request;

import java.util.List;
import java.util.Map;

public class UserInfoBody {
    /**
     * Even values that sound numeric or boolean, such as batteryLevel, debugMode, pushEnabled or
     * freeStoragePercentage, are held as Strings, so callers must convert them to text before
     * construction.
     */
    private final String APIOS,
            APIVer,
            appBuildNumber,
            appBundleIdentifier,
            appFromStore,
            appLanguage,
            appName,
            appoveAPIKey,
            appVersion,
            batteryLevel,
            debugMode,
            deviceBrand,
            deviceModel,
            deviceOpen,
            deviceName,
            freeStoragePercentage,
            headphonesPluggedIn,
            networkMethod,
            onBoardingVersion,
            powerCableConnected,
            pushEnabled,
            screenBrightness,
            screenResolution,
            systemName,
            systemVer,
            timeZone,
            totalStorageSpace,
            UUID,
            ecUserEmail,
            userLastAppVersion;

    /**
     * Stored by reference; later additions by the caller appear in this body.
     */
    private final List<String> installedApps;

    /**
     * Raw Map with no key or value types, so any entries the caller puts in pass through
     * unchecked.
     */
    private final Map sessionAttributes;


    /**
     * Thirty-two positional parameters; installedApps comes right after headphonesPluggedIn and
     * sessionAttributes right after screenResolution, so the order differs from the field grouping
     * above. Passing two String arguments in swapped order still compiles without error.
     */
    public UserInfoBody(String APIOS,
                        String APIVer,
                        String appBuildNumber,
                        String appBundleIdentifier,
                        String appFromStore,
                        String appLanguage,
                        String appName,
                        String appoveAPIKey,
                        String appVersion,
                        String batteryLevel,
                        String debugMode,
                        String deviceBrand,
                        String deviceModel,
                        String deviceOpen,
                        String deviceName,
                        String freeStoragePercentage,
                        String headphonesPluggedIn,
                        List<String> installedApps,
                        String networkMethod,
                        String onBoardingVersion,
                        String powerCableConnected,
                        String pushEnabled,
                        String screenBrightness,
                        String screenResolution,
                        Map sessionAttributes,
                        String systemName,
                        String systemVer,
                        String timeZone,
                        String totalStorageSpace,
                        String UUID,
                        String ecUserEmail,
                        String userLastAppVersion) {
        this.APIOS = APIOS;
        this.APIVer = APIVer;
        this.appBuildNumber = appBuildNumber;
        this.appBundleIdentifier = appBundleIdentifier;
        this.appFromStore = appFromStore;
        this.appLanguage = appLanguage;
        this.appName = appName;
        // Kept under the appoveAPIKey name here, whereas the experience, FAQ and visit bodies
        // store the same kind of value as apiKey.
        this.appoveAPIKey = appoveAPIKey;
        this.appVersion = appVersion;
        this.batteryLevel = batteryLevel;
        this.debugMode = debugMode;
        this.deviceBrand = deviceBrand;
        this.deviceModel = deviceModel;
        this.deviceOpen = deviceOpen;
        this.deviceName = deviceName;
        this.freeStoragePercentage = freeStoragePercentage;
        this.headphonesPluggedIn = headphonesPluggedIn;
        this.installedApps = installedApps;
        this.networkMethod = networkMethod;
        this.onBoardingVersion = onBoardingVersion;
        this.powerCableConnected = powerCableConnected;
        this.pushEnabled = pushEnabled;
        this.screenBrightness = screenBrightness;
        this.screenResolution = screenResolution;
        this.sessionAttributes = sessionAttributes;
        this.systemName = systemName;
        this.systemVer = systemVer;
        this.timeZone = timeZone;
        this.totalStorageSpace = totalStorageSpace;
        this.UUID = UUID;
        this.ecUserEmail = ecUserEmail;
        this.userLastAppVersion = userLastAppVersion;
    }
}
