// Stand-in for the Chartboost SDK (not available here): the two settings MoPubManager uses. It shows
// no ads, so how impressions are counted changes nothing.
package com.chartboost.sdk;

public class Chartboost {
    private static final String SDK_VERSION = "8.2.1";

    /**
     * Ignored here; the SDK keeps it.
     */
    public static void setImpressionsUseActivities(boolean impressionsUseActivities) {
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }
}
