// Stand-in for the MoPub SDK (not available here): why an ad failed.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL,
    INTERNAL_ERROR,
    ADAPTER_CONFIGURATION_ERROR
}
