// Stand-in for the MoPub SDK (not available here): holds the network adapter an interstitial loaded
// through.
package com.mopub.mobileads;

public class CustomEventInterstitialAdapter {
    private final CustomEventInterstitial mCustomEventInterstitial;

    CustomEventInterstitialAdapter(CustomEventInterstitial customEventInterstitial) {
        mCustomEventInterstitial = customEventInterstitial;
    }

    public CustomEventInterstitial getCustomEventInterstitial() {
        return mCustomEventInterstitial;
    }
}
