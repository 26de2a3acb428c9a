// Stand-in for the MoPub SDK (not available here): a banner ad view. It is a real view that shows a
// plain banner; a load fills unless a test has set MoPub.sFill to false, with callbacks posted on
// the main thread. With no ad server, the ad unit id, keywords and autorefresh change nothing.
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.mopub.common.MoPub;

public class MoPubView extends TextView {
    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);
        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);
        void onBannerClicked(MoPubView banner);
        void onBannerExpanded(MoPubView banner);
        void onBannerCollapsed(MoPubView banner);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BannerAdListener mListener;

    public MoPubView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setMinHeight(150);
        setBackgroundColor(Color.rgb(0x30, 0x60, 0xa0));
        setTextColor(Color.WHITE);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setKeywords(String keywords) {
    }

    public void setAutorefreshEnabled(boolean enabled) {
    }

    public void setBannerAdListener(BannerAdListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) {
                    return;
                }
                if (MoPub.sFill) {
                    setText("Ad");
                    mListener.onBannerLoaded(MoPubView.this);
                } else {
                    setText("");
                    mListener.onBannerFailed(MoPubView.this, MoPubErrorCode.NO_FILL);
                }
            }
        });
    }

    public void forceRefresh() {
        loadAd();
    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        mListener = null;
    }
}
