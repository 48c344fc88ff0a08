/*
 * Wraps the Unity Ads SDK to load and show rewarded ads, forwarding SDK outcomes to a single
 * IAdsCallback. Initialize must run first: it stores the activity and callback, then starts SDK
 * initialization, whose listener sets the ready flag. LoadRewardedAd and ShowRewardedAd post work
 * to the stored activity's UI thread, where the private methods check that flag before calling
 * UnityAds.load or UnityAds.show.
 */
package com.cyvitix.adslibrary;

import android.app.Activity;

import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;

public class AdsClientProxy {

    /**
     * Written only by the initialization listener, so it stays false until the SDK reports
     * success; it gates both loading and showing.
     */
    private boolean adsClientReady = false;
    private Activity currentActivity;
    /**
     * May be null; every event is forwarded only after a null check, so a null callback silently
     * drops events.
     */
    private IAdsCallback currentAdsCallback;

    public AdsClientProxy()
    {

    }

    private void TryLoadRewardedAd(String adUnitId)
    {
        // Calls made before initialization completes, or after it failed, report a failed load.
        if (!adsClientReady)
        {
            if(currentAdsCallback != null)
                currentAdsCallback.OnRewardedAdLoadFailed();
            return;
        }

        UnityAds.load(adUnitId, new IUnityAdsLoadListener() {
            @Override
            public void onUnityAdsAdLoaded(String placementId) {
                if(currentAdsCallback != null)
                {
                    currentAdsCallback.OnRewardedAdReady();
                }
            }
            @Override
            public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                if(currentAdsCallback != null)
                {
                    currentAdsCallback.OnRewardedAdLoadFailed();
                }
            }
        });
    }

    private void TryShowRewardedAd(String adUnitId)
    {
        // A show before readiness reports OnRewardedAdRemoved rather than a load failure, so the
        // caller treats the ad as closed.
        if (!adsClientReady)
        {
            if(currentAdsCallback != null)
                currentAdsCallback.OnRewardedAdRemoved();
            return;
        }

        // Any show failure is reported as a removal, and no reward is granted.
        UnityAds.show(currentActivity, adUnitId, new UnityAdsShowOptions(), new IUnityAdsShowListener() {
            @Override
            public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
                if(currentAdsCallback != null)
                {
                    currentAdsCallback.OnRewardedAdRemoved();
                }
            }

            @Override
            public void onUnityAdsShowStart(String placementId) {

            }

            @Override
            public void onUnityAdsShowClick(String placementId) {

            }

            @Override
            public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                // Only COMPLETED grants a reward; for example, a completed ad sends Earned then
                // Removed, while a skipped one sends only Removed.
                if(state.equals(UnityAds.UnityAdsShowCompletionState.COMPLETED))
                {
                    if(currentAdsCallback != null) {
                        currentAdsCallback.OnRewardedAdEarned();
                    }
                }

                if(currentAdsCallback != null)
                {
                    currentAdsCallback.OnRewardedAdRemoved();
                }
            }
        });
    }

    /**
     * Each call replaces the stored callback and activity, so events from earlier requests go to
     * the newest callback.
     */
    public void Initialize(Activity activity, String gameId, boolean testMode, IAdsCallback adsCallback)
    {
        currentAdsCallback = adsCallback;
        currentActivity = activity;

        // Returns before initialization finishes; readiness arrives later through this listener.
        UnityAds.initialize(currentActivity, gameId, testMode, new IUnityAdsInitializationListener() {
            @Override
            public void onInitializationComplete() {
                adsClientReady = true;
                if(currentAdsCallback != null)
                {
                    currentAdsCallback.OnClientInitialized();
                }
            }

            @Override
            public void onInitializationFailed(UnityAds.UnityAdsInitializationError unityAdsInitializationError, String message) {
                // IAdsCallback has no initialization failure event, so no ad can load.
                adsClientReady = false;
                if(currentAdsCallback != null)
                {
                    currentAdsCallback.OnRewardedAdLoadFailed();
                }
            }
        });
    }

    public void LoadRewardedAd(String adUnitName)
    {
        // Initialize must have run, since the work is posted through the stored activity.
        currentActivity.runOnUiThread(()->{
            TryLoadRewardedAd(adUnitName);
        });
    }

    public void ShowRewardedAd(String adUnitName)
    {
        currentActivity.runOnUiThread(()->{
            TryShowRewardedAd(adUnitName);
        });
    }
}
