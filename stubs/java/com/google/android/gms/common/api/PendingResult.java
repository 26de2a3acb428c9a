// Stand-in for Google Play services (not available here): the result of a call, already at hand.
package com.google.android.gms.common.api;

public final class PendingResult<R> {
    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public R await() {
        return mResult;
    }
}
