// Stand-in for the MoPub SDK (not available here): the SDK's static entry points. There is no ad
// server: every load fills unless a test sets sFill to false, a shown rewarded video plays to the
// end and rewards, and every callback is posted on the main thread as the SDK does.
package com.mopub.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MoPub {
    /** Whether ad loads fill; only a test sets it. */
    public static boolean sFill = true;

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static MoPubRewardedVideoListener sRewardedVideoListener;
    private static final Set<String> sLoadedRewardedVideos = new HashSet<String>();

    static void post(Runnable runnable) {
        sMainHandler.post(runnable);
    }

    public static void initializeRewardedVideo(Activity activity) {
        sLoadedRewardedVideos.clear();
    }

    public static void setRewardedVideoListener(MoPubRewardedVideoListener listener) {
        sRewardedVideoListener = listener;
    }

    public static MoPubRewardedVideoListener getRewardedVideoListener() {
        return sRewardedVideoListener;
    }

    public static void loadRewardedVideo(final String adUnitId) {
        post(new Runnable() {
            @Override
            public void run() {
                MoPubRewardedVideoListener listener = sRewardedVideoListener;
                if (sFill) {
                    sLoadedRewardedVideos.add(adUnitId);
                    if (listener != null) listener.onRewardedVideoLoadSuccess(adUnitId);
                } else if (listener != null) {
                    listener.onRewardedVideoLoadFailure(adUnitId, MoPubErrorCode.NO_FILL);
                }
            }
        });
    }

    public static boolean hasRewardedVideo(String adUnitId) {
        return sLoadedRewardedVideos.contains(adUnitId);
    }

    public static void showRewardedVideo(final String adUnitId) {
        if (!sLoadedRewardedVideos.remove(adUnitId)) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                MoPubRewardedVideoListener listener = sRewardedVideoListener;
                if (listener != null) {
                    listener.onRewardedVideoStarted(adUnitId);
                    listener.onRewardedVideoCompleted(Collections.singleton(adUnitId), MoPubReward.success());
                    listener.onRewardedVideoClosed(adUnitId);
                }
            }
        });
    }

    /**
     * The lifecycle calls reach no adapter here; the SDK passes them on to its rewarded video
     * adapters.
     */
    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
        sLoadedRewardedVideos.clear();
    }

    public static void onBackPressed(Activity activity) {
    }
}
