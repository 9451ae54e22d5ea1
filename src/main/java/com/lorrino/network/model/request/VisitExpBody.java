/*
 * Request payload reporting a visit to an experience: the shared device, app and system strings
 * plus a code, a type code, an integer type and a user email, all set once in the constructor and
 * not read back in this class.
 */
package com.lorrino.network.model.request;

public class VisitExpBody {
    private final String APIOS,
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
            code,
            ecUserEmail,
            typeCode;
    /**
     * Held as an int alongside the String typeCode; the two are separate constructor arguments.
     */
    private final int type;


    /**
     * Fifteen positional parameters; typeCode is passed before code, the reverse of their
     * declaration order, so callers must follow this signature rather than the field list.
     */
    public VisitExpBody(String APIOS,
                        String APIVer,
                        String apiKey,
                        String appVersion,
                        String deviceBrand,
                        String deviceModel,
                        String screenResolution,
                        String systemName,
                        String systemVer,
                        String UUID,
                        String userLastAppVersion,
                        String typeCode,
                        String code,
                        int type,
                        String ecUserEmail) {
        this.APIOS = APIOS;
        this.APIVer = APIVer;
        this.apiKey = apiKey;
        this.appVersion = appVersion;
        this.deviceBrand = deviceBrand;
        this.deviceModel = deviceModel;
        this.screenResolution = screenResolution;
        this.systemName = systemName;
        this.systemVer = systemVer;
        this.UUID = UUID;
        this.userLastAppVersion = userLastAppVersion;
        this.typeCode = typeCode;
        this.code = code;
        this.type = type;
        this.ecUserEmail = ecUserEmail;
    }

}
