/*
 * Describes a station's logo and web site. It is Serializable so it can be written to and restored
 * from the app's files folder by StorageDAO, which stores it under the class name plus "_" plus
 * the parameter.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

public class StationProfile implements Serializable {
    private final String logoUrl;
    private final String logoMd5;
    private final String webSiteUrl;

    public StationProfile(String logoUrl, String logoMd5, String webSiteUrl) {
        this.logoUrl = logoUrl;
        this.logoMd5 = logoMd5;
        this.webSiteUrl = webSiteUrl;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getLogoMd5() {
        return logoMd5;
    }

    public String getWebSiteUrl() {
        return webSiteUrl;
    }
}
