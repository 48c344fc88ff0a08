// Stand-in for the Unity Ads SDK (not served here): see README.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

// Answers on the calling thread: an empty game id or placement fails, a loaded placement
// shows once and completes.
public final class UnityAds {
    public enum UnityAdsInitializationError { INVALID_ARGUMENT }
    public enum UnityAdsLoadError { INVALID_ARGUMENT }
    public enum UnityAdsShowError { NOT_READY }
    public enum UnityAdsShowCompletionState { COMPLETED, SKIPPED }

    private static final Set<String> loadedPlacements = new HashSet<>();
    private static boolean skipNext;

    private UnityAds() {
    }

    public static void initialize(Context context, String gameId, boolean testMode, IUnityAdsInitializationListener listener) {
        if (gameId == null || gameId.isEmpty())
            listener.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT, "empty game id");
        else
            listener.onInitializationComplete();
    }

    public static void load(String placementId, IUnityAdsLoadListener listener) {
        if (placementId == null || placementId.isEmpty()) {
            listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INVALID_ARGUMENT, "empty placement id");
            return;
        }
        loadedPlacements.add(placementId);
        listener.onUnityAdsAdLoaded(placementId);
    }

    /**
     * Shows whether or not initialize ran or succeeded, unlike the SDK, which fails a show before
     * initialization.
     */
    public static void show(Activity activity, String placementId, UnityAdsShowOptions options, IUnityAdsShowListener listener) {
        if (!loadedPlacements.remove(placementId)) {
            listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "placement not loaded");
            return;
        }
        listener.onUnityAdsShowStart(placementId);
        UnityAdsShowCompletionState state = skipNext ? UnityAdsShowCompletionState.SKIPPED : UnityAdsShowCompletionState.COMPLETED;
        skipNext = false;
        listener.onUnityAdsShowComplete(placementId, state);
    }

    /** For tests alone: the next show ends SKIPPED, as a viewer who skips would. */
    public static void skipNextShow() {
        skipNext = true;
    }
}
