// Stand-in for the MediaBrix SDK (not available here): the SDK's events, by zone.
package com.mediabrix.android.api;

public interface IAdEventsListener {
    void onStarted(String status);
    void onAdReady(String zoneId);
    void onAdUnavailable(String zoneId);
    void onAdShown(String zoneId);
    void onAdClicked(String zoneId);
    void onAdRewardConfirmation(String zoneId);
    void onAdClosed(String zoneId);
}
