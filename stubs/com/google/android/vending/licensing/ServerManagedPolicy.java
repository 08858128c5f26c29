/*
 * Stand-in for the Play licensing library's ServerManagedPolicy. There is no licence server
 * here, so the policy only remembers the last response it was given; it starts at RETRY.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    private int mLastResponse = RETRY;

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }

    void processServerResponse(int response) {
        mLastResponse = response;
    }
}
