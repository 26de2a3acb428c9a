/*
 * Wraps four MoPub ad units (a regular interstitial, a banner-style interstitial, a video
 * interstitial and a video gift interstitial) and connects them to the game's message system. The
 * constructor creates the units and starts loading them. handleMessage passes activity lifecycle
 * messages to MoPub and MediaBrix and answers ad status and show requests; loadMoPubAd then runs
 * on the UI thread, shows the first ready unit and reports it through NotificationCenter. SDK
 * callbacks reload a unit after it is dismissed and, after a failed load, schedule delayed retries
 * tracked in pendingRefreshTasks, so a pause can cancel them and a resume can post them again.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.flurry.android.FlurryAgent;
import com.mopub.common.MoPub;
import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.CustomEventInterstitialAdapter;
import com.mopub.mobileads.MediaBrixShared;
import com.mopub.mobileads.MoPubConversionTracker;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public final class MoPubManager implements MessageHandler, MoPubInterstitial.InterstitialAdListener, MopubBannerInterstitial.MopubBannerInterstitialListener {
    private final static String TAG = "DoodleJump";
    /**
     * Delay in milliseconds (5000 ms is 5 s) before a failed unit is loaded again; also used when
     * a resume re-posts pending retries.
     */
    private final static int AD_REFRESH_DELAY = 5000;
    private Activity activity;
    private MoPubInterstitial moPubInterstitial;
    private MoPubInterstitial moPubVideoInterstitial;
    private MoPubInterstitial moPubVideoGiftInterstitial;
    private MopubBannerInterstitial bannerInterstitial;
    /**
     * Static, so the A/B bucket is chosen once per process and shared by every instance and every
     * keyword string.
     */
    private static String abTestingSubscription = null;
    private Handler taskDispatcher = null;
    /**
     * Set in onInterstitialShown and cleared on dismissal; read after destroy to log whether the
     * activity went away while an ad was on screen.
     */
    private boolean isInterstitialShown = false;
    private boolean isVideoInterstitialShown = false;
    /**
     * Retry runnables that have not run yet; each removes itself when it runs, and the list lets a
     * resume re-post retries that a pause removed from the Handler.
     */
    private ArrayList<Runnable> pendingRefreshTasks = new ArrayList<Runnable>();

    /**
     * When loadRewardedAdsOnly is true, the banner and regular interstitial are never created and
     * stay null, so every later use of them is null-checked; the video and video gift units are
     * always created and loaded.
     */
    public MoPubManager(Activity activity, boolean loadRewardedAdsOnly) {
        // The tablet ad unit ids must be written into Constants before any unit below reads them,
        // or the default ids would be used.
        if (Util.isTablet(activity)) {
             Constants.MoPubBannerId = "YOUR_TABLET_BANNER_AD_UNIT_ID";
             Constants.MoPubInterstitialId = "YOUR_TABLET_INTERSTITIAL_AD_UNIT_ID";
             Constants.MoPubVideoInterstitialId = "YOUR_TABLET_VIDEO_INTERSTITIAL_AD_UNIT_ID";
             Constants.MoPubVideoGiftInterstitialId = "YOUR_TABLET_VIDEO_GIFT_INTERSTITIAL_AD_UNIT_ID";
        }
        
        Chartboost.setImpressionsUseActivities(true);

        this.activity = activity;
        this.taskDispatcher = new Handler();

        new MoPubConversionTracker().reportAppOpen(activity);
        
        MoPub.initializeRewardedVideo(activity);
        // Installs a do-nothing rewarded listener so MoPub has one until a rewarded custom event
        // registers its own.
        MoPub.setRewardedVideoListener(new NullMoPubRewardedVideoListener());
        
        MoPub.onCreate(activity);

        String keywords = buildKeywords(activity);

        if (!loadRewardedAdsOnly) {
            String bannerAdUnit = Constants.MoPubBannerId;
            this.bannerInterstitial = new MopubBannerInterstitial(bannerAdUnit, activity, this);
            this.bannerInterstitial.setKeywords(keywords);
            this.moPubInterstitial = new MoPubInterstitial(activity, Constants.MoPubInterstitialId);
            this.moPubInterstitial.setInterstitialAdListener(this);
            // Keywords are set before the first load, as for the video units below.
            this.moPubInterstitial.setKeywords(keywords);
            this.moPubInterstitial.load();
        }
        this.moPubVideoInterstitial = new MoPubInterstitial(activity, Constants.MoPubVideoInterstitialId);
        this.moPubVideoInterstitial.setInterstitialAdListener(this);
        this.moPubVideoGiftInterstitial = new MoPubInterstitial(activity, Constants.MoPubVideoGiftInterstitialId);
        this.moPubVideoGiftInterstitial.setInterstitialAdListener(this);
        this.moPubVideoInterstitial.setKeywords(keywords);
        this.moPubVideoGiftInterstitial.setKeywords(keywords);
        this.moPubVideoInterstitial.load();
        this.moPubVideoGiftInterstitial.load();
    }

    /**
     * Picks "A" or "B" on the first call and caches it. nextInt(100) returns 0..99, so 0..49 gives
     * "A" and 50..99 gives "B", about half each. "A" is assigned before the try so it remains if
     * random generation throws. The context argument is not read.
     */
    private static String selectABTestingSubscription(Context context) {
        if (MoPubManager.abTestingSubscription == null) {
            MoPubManager.abTestingSubscription = "A";
            try {
                Random rand = new Random(System.currentTimeMillis());
                MoPubManager.abTestingSubscription = (rand.nextInt(100) < 50) ? "A" : "B";
            } catch (Exception e) {
            }
        }
        return MoPubManager.abTestingSubscription;
    }

    /**
     * Builds the comma-separated targeting keyword string. With resolution level 2, a normal
     * screen, API level 23 and bucket A it yields "dev:high,osver:23,absub:A,cbver:<Chartboost
     * version with dots as underscores>,screensize:normal,applovinsdk:6_1_5". Any exception leaves
     * the result as the empty string.
     */
    public static String buildKeywords(Activity activity) {
        String keywords = "";
        try {
            int deviceRes = Util.getDeviceResolutionLevel(activity);
            String devStr = "low";
            // Levels other than 1 and 2 fall through to "low".
            if (deviceRes == 2) {
                devStr = "high";
            } else if (deviceRes == 1) {
                devStr = "med";
            }

            int screenLayout = activity.getResources().getConfiguration().screenLayout;
            // Keeps only the size bits of screenLayout so the switch compares against the size
            // constants alone.
            screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;
            String screenSizeStr = "xlarge";
            switch (screenLayout) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                screenSizeStr = "small";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
            // An undefined size is reported as normal.
            case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
                screenSizeStr = "normal";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                screenSizeStr = "large";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
            // xlarge and any unrecognised size keep the initial "xlarge".
            default:
                break;
            }

            int currentapiVersion = android.os.Build.VERSION.SDK_INT;
            String absub = selectABTestingSubscription(activity);
            // The Chartboost version is the SDK's own.
            String cbSdkVersion = Chartboost.getSDKVersion().replaceAll("\\.", "_");
            // replaceAll takes a regex, so the dot is escaped; "6.1.5" becomes "6_1_5".
            String alSdkVersion = "6.1.5".replaceAll("\\.", "_");

            keywords = String.format("dev:%s,osver:%d,absub:%s,cbver:%s,screensize:%s,applovinsdk:%s", devStr, currentapiVersion, absub, cbSdkVersion, screenSizeStr, alSdkVersion);
        } catch (Exception e) {
        }
        return keywords;
    }

    /**
     * Releases every unit, stops all pending retries and drops the activity. Fields are nulled so
     * the null checks elsewhere skip the units after destroy; taskDispatcher and
     * pendingRefreshTasks are null afterwards.
     */
    public void destroy() {
        if (this.moPubInterstitial != null) {
            this.moPubInterstitial.destroy();
            this.moPubInterstitial = null;
        }

        if (this.bannerInterstitial != null) {
            this.bannerInterstitial.destroy();
            this.bannerInterstitial = null;
        }

        if (this.moPubVideoInterstitial != null) {
            this.moPubVideoInterstitial.destroy();
            this.moPubVideoInterstitial = null;
        }

        if (this.moPubVideoGiftInterstitial != null) {
            this.moPubVideoGiftInterstitial.destroy();
            this.moPubVideoGiftInterstitial = null;
        }

        MoPub.onDestroy(activity);
        MediaBrixShared.getInstance().onDestroy(activity);
        
        // Passing null removes every posted callback and message, so no retry runs against
        // destroyed units.
        taskDispatcher.removeCallbacksAndMessages(null);
        taskDispatcher = null;
        pendingRefreshTasks.clear();
        pendingRefreshTasks = null;

        activity = null;
    }

    @Override
    public int handleMessage(int id, Object data, int sender) {
        switch (id) {
            case Messages.Msg_Resume:
                MoPub.onResume(activity);
                MediaBrixShared.getInstance().onResume(activity);
                if (this.bannerInterstitial != null) {
                    this.bannerInterstitial.onResume();
                }
                // Retries removed by the pause are posted again with a fresh 5 s delay.
                for (Runnable refreshTask: pendingRefreshTasks) {
                    taskDispatcher.postDelayed(refreshTask, AD_REFRESH_DELAY);
                }
                break;
            case Messages.Msg_Pause:
                MoPub.onPause(activity);
                MediaBrixShared.getInstance().onPause(activity);
                if (taskDispatcher != null) {
                    // Drops all queued retries while paused; they stay in pendingRefreshTasks for
                    // the next resume.
                    taskDispatcher.removeCallbacksAndMessages(null);
                }
                if (this.bannerInterstitial != null) {
                    this.bannerInterstitial.onPause();
                }
                break;
            case Messages.Msg_On_Start:
                MoPub.onStart(activity);
                break;
            case Messages.Msg_On_Stop:
                MoPub.onStop(activity);
                break;
            case Messages.Msg_On_Destroy:
                // destroy does not touch the shown flags, so they still tell the event below which
                // kind of ad was up.
                destroy();
                if (isInterstitialShown || isVideoInterstitialShown) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("Interstitial Type", isVideoInterstitialShown ? "Video" : "Regular");
                    FlurryAgent.logEvent("Activity destroyed during interstitial shown", params);
                }
                break;
            case Messages.Msg_On_Back_Pressed:
                MoPub.onBackPressed(activity);
                if (this.bannerInterstitial != null) {
                    this.bannerInterstitial.onBackPressed();
                }
                break;
            case Messages.Msg_Request_Ad_Status: {
                Messages.MsgAdStatusData msgData = (Messages.MsgAdStatusData) data;
                // adTypesAvailable is a bit set: 8 is the gift video, 4 the video, 1 the regular
                // and 2 the banner. If only the gift and banner units are ready it becomes 8|2 =
                // 10, and status is 1.
                msgData.adTypesAvailable = 0;
                msgData.adTypeSelected = 0;
                if (this.moPubVideoGiftInterstitial != null && this.moPubVideoGiftInterstitial.isReady()) {
                    msgData.adTypesAvailable |= 8;
                }
                if (this.moPubVideoInterstitial != null && this.moPubVideoInterstitial.isReady()) {
                    msgData.adTypesAvailable |= 4;
                }
                if (this.moPubInterstitial != null && this.moPubInterstitial.isReady()) {
                    msgData.adTypesAvailable |= 1;
                }
                if (this.bannerInterstitial != null && this.bannerInterstitial.isReady()) {
                    msgData.adTypesAvailable |= 2;
                }

                // Only 4, 1 or 2 is ever selected, tested in that order against the bit set with
                // AdType; 8 is never selected here.
                if (AdType.HasVideoInterstitial(msgData.adTypesAvailable)) {
                    msgData.adTypeSelected = 4;
                } else if (AdType.HasInterstitial(msgData.adTypesAvailable)) {
                    msgData.adTypeSelected = 1;
                } else if (AdType.HasBannerInterstitial(msgData.adTypesAvailable)) {
                    msgData.adTypeSelected = 2;
                }

                msgData.status = (msgData.adTypesAvailable > 0) ? 1 : 0;
            }
            break;
            case Messages.Msg_Show_Ad: {
                // The requested adType is rewritten to the single type that will be shown, and
                // status tells whether one was ready; the caller reads both back from msgData.
                final Messages.MsgShowAdData msgData = (Messages.MsgShowAdData) data;
                if (AdType.HasVideoInterstitial(msgData.adType) && this.moPubVideoInterstitial != null && this.moPubVideoInterstitial.isReady()) {
                    msgData.adType = 4;
                    msgData.status = 1;
                } else if (AdType.HasInterstitial(msgData.adType) && this.moPubInterstitial != null && this.moPubInterstitial.isReady()) {
                    msgData.adType = 1;
                    msgData.status = 1;
                } else if (AdType.HasBannerInterstitial(msgData.adType) && this.bannerInterstitial != null && this.bannerInterstitial.isReady()) {
                    msgData.adType = 2;
                    msgData.status = 1;
                } else {
                    msgData.status = 0;
                }

                // Only an exact request of 8 reaches the gift unit. It is checked after the chain,
                // so a ready gift sets status 1 even when the chain found nothing.
                if (msgData.adType == 8 && this.moPubVideoGiftInterstitial != null && this.moPubVideoGiftInterstitial.isReady()) {
                    msgData.adType = 8;
                    msgData.status = 1;
                }

                final int adType = msgData.adType;
                if (activity != null) {
                    // Showing is deferred to the UI thread, and loadMoPubAd checks readiness again
                    // there because a unit can change state before it runs.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadMoPubAd(adType);
                        }
                    });
                }
            }
            break;
        }
        return 0;
    }

    /**
     * Starts a load on every existing unit that has no ad ready; units already ready are left
     * alone.
     */
    public void refreshAdsIfNeeded() {
        if (this.moPubVideoInterstitial != null && !this.moPubVideoInterstitial.isReady()) {
            moPubVideoInterstitial.load();
        }
        if (this.moPubVideoGiftInterstitial != null && !this.moPubVideoGiftInterstitial.isReady()) {
            moPubVideoGiftInterstitial.load();
        }
        if (this.moPubInterstitial != null && !this.moPubInterstitial.isReady()) {
            moPubInterstitial.load();
        }
        if (this.bannerInterstitial != null && !this.bannerInterstitial.isReady()) {
            bannerInterstitial.refresh();
        }
    }

    /**
     * Shows the first ready unit whose type test passes adType, in the order video, gift, regular,
     * banner, after sending Msg_Ad_WillAppear with the chosen type. If none qualifies it sends
     * Msg_Ad_Failed instead.
     */
    public void loadMoPubAd(int adType) {
        if (AdType.HasVideoInterstitial(adType) && this.moPubVideoInterstitial != null && this.moPubVideoInterstitial.isReady()) {
            Messages.MsgAdStatusData msgData = new Messages.MsgAdStatusData();
            msgData.adTypeSelected = 4;
            msgData.status = 1;
            NotificationCenter.sendMessage(Messages.Msg_Ad_WillAppear, msgData, 0, 0);
            this.moPubVideoInterstitial.show();
        } else if (AdType.HasVideoGiftInterstitial(adType) && this.moPubVideoGiftInterstitial != null && this.moPubVideoGiftInterstitial.isReady()) {
            Messages.MsgAdStatusData msgData = new Messages.MsgAdStatusData();
            msgData.adTypeSelected = 8;
            msgData.status = 1;
            NotificationCenter.sendMessage(Messages.Msg_Ad_WillAppear, msgData, 0, 0);
            this.moPubVideoGiftInterstitial.show();
        } else if (AdType.HasInterstitial(adType) && this.moPubInterstitial != null && this.moPubInterstitial.isReady()) {
            Messages.MsgAdStatusData msgData = new Messages.MsgAdStatusData();
            msgData.adTypeSelected = 1;
            msgData.status = 1;
            NotificationCenter.sendMessage(Messages.Msg_Ad_WillAppear, msgData, 0, 0);
            this.moPubInterstitial.show();
        } else if (AdType.HasBannerInterstitial(adType) && this.bannerInterstitial != null && this.bannerInterstitial.isReady()) {
            Messages.MsgAdStatusData msgData = new Messages.MsgAdStatusData();
            msgData.adTypeSelected = 2;
            msgData.status = 1;
            NotificationCenter.sendMessage(Messages.Msg_Ad_WillAppear, msgData, 0, 0);
            this.bannerInterstitial.show();
        } else {
            NotificationCenter.sendMessage(Messages.Msg_Ad_Failed, null, 0, 0);
        }
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
        Log.i(TAG, "onInterstitialClicked");
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        Log.i(TAG, "onInterstitialDismissed");
        // For the two video units a reward is granted on dismissal, unless the custom event behind
        // the ad implements MoPubRewardedInterface; then reporting the reward is left to that
        // event.
        if ((interstitial == this.moPubVideoInterstitial) || (interstitial == this.moPubVideoGiftInterstitial)) {
            boolean isRewardedVideoInterstitialAdapter = false;
            
            CustomEventInterstitialAdapter interstitialAdapter = interstitial.getCustomEventInterstitialAdapter();
            if (interstitialAdapter != null) {
                CustomEventInterstitial interstitialEvent = interstitialAdapter.getCustomEventInterstitial();
                if (interstitialEvent != null) {
                    isRewardedVideoInterstitialAdapter = interstitialEvent instanceof MoPubRewardedInterface;
                }
            }
            
            if (!isRewardedVideoInterstitialAdapter) {
                NotificationCenter.sendMessage(Messages.Msg_Ad_Rewarded, null, 0, 0);
            }
        }
        NotificationCenter.sendMessage(Messages.Msg_Ad_DidDisappear, null, 0, 0);
        // Both flags are cleared, so destroy logs an interstitial only while one is shown.
        isInterstitialShown = false;
        isVideoInterstitialShown = false;
        // The same unit is loaded again at once so it can be shown next time.
        interstitial.load();
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        Log.i(TAG, "onInterstitialFailed");
        // Msg_Ad_Failed goes out only when a banner interstitial exists and is not on screen, so
        // with rewarded-only loading no failure message is sent from here.
        if ((this.bannerInterstitial != null) && (!this.bannerInterstitial.isPresented())) {
            NotificationCenter.sendMessage(Messages.Msg_Ad_Failed, null, 0, 0);
        }
        // The retry is recorded before posting so a pause and resume can post it again.
        RefreshInterstitialTask refreshTask = new RefreshInterstitialTask(interstitial);
        pendingRefreshTasks.add(refreshTask);
        taskDispatcher.postDelayed(refreshTask, AD_REFRESH_DELAY);
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        Log.i(TAG, "onInterstitialLoaded");
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        Log.i(TAG, "onInterstitialShown");
        // A regular unit sets only the first flag and either video unit only the second; both are
        // overwritten on each show.
        isInterstitialShown = (interstitial == this.moPubInterstitial);
        isVideoInterstitialShown = (interstitial == this.moPubVideoInterstitial) || (interstitial == this.moPubVideoGiftInterstitial);
    }

    @Override
    public void onMopubBannerInterstitialDismissed(MopubBannerInterstitial adInterstitial) {
        NotificationCenter.sendMessage(Messages.Msg_Ad_DidDisappear, null, 0, 0);
        if (adInterstitial != null) {
            adInterstitial.refresh();
        }
    }

    @Override
    public void onMopubBannerInterstitialFailedToLoad(MopubBannerInterstitial adInterstitial) {
        RefreshBannerInterstitialTask refreshTask = new RefreshBannerInterstitialTask(adInterstitial);
        pendingRefreshTasks.add(refreshTask);
        taskDispatcher.postDelayed(refreshTask, AD_REFRESH_DELAY);
    }

    /**
     * Posted retry for a failed interstitial: it removes itself from the pending list and loads
     * only if the unit is still not ready.
     */
    private class RefreshInterstitialTask implements Runnable {
        MoPubInterstitial interstitial;

        RefreshInterstitialTask(MoPubInterstitial interstitial) {
            this.interstitial = interstitial;
        }

        @Override
        public void run() {
            pendingRefreshTasks.remove(this);
            if (!interstitial.isReady()) {
                interstitial.load();
            }
        }
    }

    /**
     * The same retry for the banner interstitial, which reloads through refresh instead of load.
     */
    private class RefreshBannerInterstitialTask implements Runnable {
        MopubBannerInterstitial interstitial;

        RefreshBannerInterstitialTask(MopubBannerInterstitial interstitial) {
            this.interstitial = interstitial;
        }

        @Override
        public void run() {
            pendingRefreshTasks.remove(this);
            if (!interstitial.isReady()) {
                interstitial.refresh();
            }
        }
    }

    /**
     * Life cycle callbacks
     */

    public void onResume(Activity activity) {
        MoPub.onResume(activity);
    }

}
