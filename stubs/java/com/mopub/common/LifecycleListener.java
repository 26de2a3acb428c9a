// Stand-in for the MoPub SDK (not available here): the activity lifecycle callbacks an adapter's SDK receives.
package com.mopub.common;

import android.app.Activity;
import android.support.annotation.NonNull;

public interface LifecycleListener {
    void onCreate(@NonNull Activity activity);
    void onStart(@NonNull Activity activity);
    void onPause(@NonNull Activity activity);
    void onResume(@NonNull Activity activity);
    void onStop(@NonNull Activity activity);
    void onRestart(@NonNull Activity activity);
    void onDestroy(@NonNull Activity activity);
    void onBackPressed(@NonNull Activity activity);
}
