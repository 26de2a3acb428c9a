// Stand-in for the MoPub SDK (not available here): a full-screen ad unit. It serves its own ads, with
// no network adapter in between: a load fills unless a test has set MoPub.sFill to false, and a
// shown ad is reported shown and then dismissed. Callbacks are posted on the main thread. With no
// ad server, the ad unit id and keywords change nothing.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.MoPub;

public class MoPubInterstitial {
    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);
        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);
        void onInterstitialShown(MoPubInterstitial interstitial);
        void onInterstitialClicked(MoPubInterstitial interstitial);
        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener mListener;
    private boolean mReady = false;
    private boolean mLoading = false;

    public MoPubInterstitial(Activity activity, String adUnitId) {
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    public void setKeywords(String keywords) {
    }

    public void load() {
        if (mLoading || mReady) {
            return;
        }
        mLoading = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLoading = false;
                if (mListener == null) {
                    return;
                }
                if (MoPub.sFill) {
                    mReady = true;
                    mListener.onInterstitialLoaded(MoPubInterstitial.this);
                } else {
                    mListener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.NO_FILL);
                }
            }
        });
    }

    public boolean isReady() {
        return mReady;
    }

    public boolean show() {
        if (!mReady) {
            return false;
        }
        mReady = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) mListener.onInterstitialShown(MoPubInterstitial.this);
                if (mListener != null) mListener.onInterstitialDismissed(MoPubInterstitial.this);
            }
        });
        return true;
    }

    /** The adapter of the ad on hand: none, as this stand-in serves its ads itself. */
    public CustomEventInterstitialAdapter getCustomEventInterstitialAdapter() {
        return null;
    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        mListener = null;
        mReady = false;
        mLoading = false;
    }
}
