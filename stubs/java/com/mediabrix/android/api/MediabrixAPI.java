// Stand-in for the MediaBrix SDK (not available here). It serves its own ads: initialize reports
// started, every load is ready, and a shown ad is reported shown, rewarded and closed. Events are
// posted on the main thread, after the call that caused them has returned.
package com.mediabrix.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class MediabrixAPI {
    private static final MediabrixAPI sInstance = new MediabrixAPI();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private IAdEventsListener mListener;
    private boolean mStarted = false;
    private final Set<String> mReadyZones = new HashSet<String>();

    public static MediabrixAPI getInstance() {
        return sInstance;
    }

    public void initialize(Context context, String baseUrl, String appId, IAdEventsListener listener) {
        mListener = listener;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mStarted = true;
                if (mListener != null) mListener.onStarted("started");
            }
        });
    }

    public void load(Context context, final String zoneId, HashMap<String, String> extras) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) {
                    return;
                }
                if (mStarted) {
                    mReadyZones.add(zoneId);
                    mListener.onAdReady(zoneId);
                } else {
                    mListener.onAdUnavailable(zoneId);
                }
            }
        });
    }

    public void show(Context context, final String zoneId) {
        if (!mReadyZones.remove(zoneId)) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) {
                    return;
                }
                mListener.onAdShown(zoneId);
                mListener.onAdRewardConfirmation(zoneId);
                mListener.onAdClosed(zoneId);
            }
        });
    }

    public void onPause(Context context) {
    }

    public void onResume(Context context) {
    }

    public void onDestroy(Context context) {
        mHandler.removeCallbacksAndMessages(null);
        mReadyZones.clear();
    }
}
