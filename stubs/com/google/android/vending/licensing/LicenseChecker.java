/*
 * Stand-in for the Play licensing library's LicenseChecker. There is no licence server to ask,
 * so every check is refused: the policy gets NOT_LICENSED and the callback's dontAllow is called
 * with Policy.NOT_LICENSED, posted to the main thread as the real answer arrives later than the
 * call. No public key is read and nothing lets a check pass.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private final ServerManagedPolicy mPolicy;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
        mPolicy = policy;
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mPolicy.processServerResponse(Policy.NOT_LICENSED);
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }

    /** Drops any answer still waiting to be delivered. */
    public synchronized void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
