// Stand-in for the Chartboost SDK (not available here): the two settings MoPubManager uses.
package com.chartboost.sdk;

public class Chartboost {
    private static final String SDK_VERSION = "8.2.1";
    private static boolean sImpressionsUseActivities = false;

    public static void setImpressionsUseActivities(boolean impressionsUseActivities) {
        sImpressionsUseActivities = impressionsUseActivities;
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }
}
