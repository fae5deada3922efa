/*
 * Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3:interactivemedia). The real
 * SDK fetches and plays video ads only through Google's ad servers, which cannot be reached here,
 * so this stand-in serves the video ads that a run or test hands to StandInIma, reports an empty
 * response otherwise, and records impressions and clicks.
 */
package com.google.ads.interactivemedia.v3.api;

public final class ImaSdkFactory {
    private static final ImaSdkFactory INSTANCE = new ImaSdkFactory();

    private ImaSdkFactory() {
    }

    public static ImaSdkFactory getInstance() {
        return INSTANCE;
    }

    public ImaSdkSettings createImaSdkSettings() {
        return new ImaSdkSettings() {
            private String language = "en";

            @Override
            public String getLanguage() {
                return language;
            }

            @Override
            public void setLanguage(String language) {
                this.language = language;
            }
        };
    }
}
