// Stand-in for the IMA SDK's ImaSdkSettings (the IMA SDK is an ad service that cannot run here).
// The stand-in's own setting, the base URL of the local server that answers stream requests, is
// the system property "ima.server.url" (see AdsLoader).
package com.google.ads.interactivemedia.v3.api;

public class ImaSdkSettings {
    private String playerType;
    private String playerVersion;
    private String language;

    ImaSdkSettings() {
    }

    public void setPlayerType(String playerType) {
        this.playerType = playerType;
    }

    public void setPlayerVersion(String playerVersion) {
        this.playerVersion = playerVersion;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
