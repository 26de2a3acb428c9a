// Stand-in for the MoPub SDK (not available here): reports the app's first open once per install.
package com.mopub.mobileads;

import android.content.Context;

public class MoPubConversionTracker {
    public void reportAppOpen(Context context) {
        context.getSharedPreferences("mopubSettings", Context.MODE_PRIVATE).edit()
                .putBoolean(context.getPackageName() + " tracked", true).apply();
    }
}
