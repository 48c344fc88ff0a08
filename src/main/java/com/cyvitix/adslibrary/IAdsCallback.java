/*
 * Receives ad lifecycle events from AdsClientProxy: initialization, load, reward and close.
 */
package com.cyvitix.adslibrary;

public interface IAdsCallback {
    void OnClientInitialized();
    void OnRewardedAdReady();
    void OnRewardedAdLoadFailed();
    void OnRewardedAdEarned();
    void OnRewardedAdRemoved();
}
