// Stand-in for the MoPub SDK (not available here): the base of a rewarded video network adapter,
// which the SDK initializes, loads, shows and invalidates.
package com.mopub.mobileads;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mopub.common.LifecycleListener;

import java.util.Map;

public abstract class CustomEventRewardedVideo {
    /** An adapter's own listener on its network's SDK, if it has one. */
    public interface CustomEventRewardedVideoListener {
    }

    @Nullable
    protected abstract CustomEventRewardedVideoListener getVideoListenerForSdk();

    @Nullable
    protected abstract LifecycleListener getLifecycleListener();

    @NonNull
    protected abstract String getAdNetworkId();

    protected abstract void onInvalidate();

    protected abstract boolean checkAndInitializeSdk(@NonNull Activity launcherActivity, @NonNull Map<String, Object> localExtras,
            @NonNull Map<String, String> serverExtras) throws Exception;

    protected abstract void loadWithSdkInitialized(@NonNull Activity activity, @NonNull Map<String, Object> localExtras,
            @NonNull Map<String, String> serverExtras) throws Exception;

    protected abstract boolean hasVideoAvailable();

    protected abstract void showVideo();
}
