/*
 * Request payload that asks for an experience: it bundles device, app and system descriptor
 * strings with the experience ID and integer type, a string list, a list of recorded LorrinoAction
 * entries, a user email and two launch flags. Every value is set once in the constructor, and no
 * getter reads any of them back in this class. The two lists are stored by reference, so the body
 * reflects whatever the caller later does to them.
 */
package com.lorrino.network.model.request;

import com.lorrino.model.LorrinoAction;

import java.util.List;

public class GetExperienceBody {
    private final String          APIOS,
                                  APIVer,
                                  apiKey,
                                  appVersion,
                                  deviceBrand,
                                  deviceModel,
                                  screenResolution,
                                  systemName,
                                  systemVer,
                                  UUID,
                                  userLastAppVersion,
                                  expID,
                                  ecUserEmail;
    private final int             expType;
    private final List<String>    ec3PAnalytics;
    private final List<LorrinoAction> ecActions;
    private final boolean         isFirstLaunch;
    private final boolean         isAfterUpdate;

    /**
     * Eighteen positional parameters, most of them Strings, so passing two String arguments in
     * swapped order still compiles; the caller must follow this exact signature, where the int
     * type and both lists sit between expID and ecUserEmail.
     */
    public GetExperienceBody(String APIOS,
                             String APIVer,
                             String appoveAPIKey,
                             String appVersion,
                             String deviceBrand,
                             String deviceModel,
                             String screenResolution,
                             String systemName,
                             String systemVer,
                             String UUID,
                             String userLastAppVersion,
                             String expID,
                             int expType,
                             List<String> ec3PAnalytics,
                             List<LorrinoAction> ecActions,
                             String ecUserEmail,
                             boolean isFirstLaunch,
                             boolean  isAfterUpdate) {
        this.APIOS = APIOS;
        this.APIVer = APIVer;
        // The key arrives as appoveAPIKey but is stored under apiKey, while UserInfoBody keeps the
        // appoveAPIKey name for the same kind of value.
        this.apiKey = appoveAPIKey;
        this.appVersion = appVersion;
        this.deviceBrand = deviceBrand;
        this.deviceModel = deviceModel;
        this.screenResolution = screenResolution;
        this.systemName = systemName;
        this.systemVer = systemVer;
        this.UUID = UUID;
        this.userLastAppVersion = userLastAppVersion;
        this.expID = expID;
        this.expType = expType;
        // Both lists are kept by reference, so changes the caller makes after construction are
        // visible through this body.
        this.ec3PAnalytics = ec3PAnalytics;
        this.ecActions = ecActions;
        this.ecUserEmail = ecUserEmail;
        this.isFirstLaunch = isFirstLaunch;
        this.isAfterUpdate = isAfterUpdate;
    }
}
