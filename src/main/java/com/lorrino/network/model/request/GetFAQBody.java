/*
 * Request payload for fetching FAQ content: the same device, app and system strings used by the
 * experience and visit bodies, plus an FAQ code. Every field is a final String set once in the
 * constructor and never read back here.
 */
package com.lorrino.network.model.request;

public class GetFAQBody {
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
                         faqCode;

    /**
     * All twelve parameters are Strings taken by position, so the compiler cannot catch two
     * swapped arguments; the parameter order matches the field declarations.
     */
    public GetFAQBody(String APIOS,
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
                             String faqCode) {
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
        this.faqCode = faqCode;
    }
}
