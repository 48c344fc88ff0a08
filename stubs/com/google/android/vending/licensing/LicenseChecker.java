// Stand-in for the licensing library and its licence server, which can't be had here (see
// README). The server always refuses: every check answers dontAllow on the calling thread.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    private static final int NOT_LICENSED = 1;

    private final APKExpansionPolicy mPolicy;

    public LicenseChecker(Context context, APKExpansionPolicy policy, String encodedPublicKey) {
        mPolicy = policy;
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        mPolicy.resetPolicy();
        callback.dontAllow(NOT_LICENSED);
    }
}
