/*
 * Checks the order of callbacks the ads proxy gives the host, recorded into a list through
 * Callbacks. Each test initializes with a game id, then loads or shows; the empty game id and
 * placement are the failing cases, and UnityAds.skipNextShow forces a skipped show.
 */
package com.cyvitix.adslibrary;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.bz.updatedomestic.pluginloader.ExtraParams;
import com.cyvitix.Callbacks;
import com.unity3d.ads.UnityAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsClientProxyTest {
    /**
     * Recorded lines are bare method names, so these callbacks carry no arguments.
     */
    private final List<String> events = new ArrayList<>();
    private final AdsClientProxy ads = new AdsClientProxy();

    private void initialize(String gameId) {
        ads.Initialize(Robolectric.buildActivity(Activity.class).setup().get(), gameId, true,
                Callbacks.of(IAdsCallback.class, events::add));
    }

    @Test
    public void initializeReportsTheClientReady() {
        initialize(ExtraParams.gameId);
        assertEquals(List.of("OnClientInitialized"), events);
    }

    @Test
    public void loadReportsReadyOrFailed() {
        initialize(ExtraParams.gameId);
        ads.LoadRewardedAd("rewarded");
        ads.LoadRewardedAd("");
        assertEquals(List.of("OnClientInitialized", "OnRewardedAdReady", "OnRewardedAdLoadFailed"), events);
    }

    @Test
    public void showEarnsThenRemovesAndAFailedShowOnlyRemoves() {
        initialize(ExtraParams.gameId);
        ads.LoadRewardedAd("rewarded");
        // Clearing after the load leaves only the show's callbacks to compare.
        events.clear();
        ads.ShowRewardedAd("rewarded");
        assertEquals(List.of("OnRewardedAdEarned", "OnRewardedAdRemoved"), events);
        events.clear();
        ads.ShowRewardedAd("rewarded"); // that load is used up
        assertEquals(List.of("OnRewardedAdRemoved"), events);
    }

    @Test
    public void skippedAdEarnsNothingButIsRemoved() {
        initialize(ExtraParams.gameId);
        ads.LoadRewardedAd("rewarded");
        events.clear();
        // The skipped show still removes the ad but gives no OnRewardedAdEarned.
        UnityAds.skipNextShow();
        ads.ShowRewardedAd("rewarded");
        assertEquals(List.of("OnRewardedAdRemoved"), events);
    }

    @Test
    public void aFailedInitializeAndTheLoadAndShowAfterItReportFailure() {
        initialize("");
        ads.LoadRewardedAd("rewarded");
        ads.ShowRewardedAd("rewarded");
        // The first OnRewardedAdLoadFailed comes from the failed initialize, as no
        // OnClientInitialized appears; the load then fails too and the show only reports removal.
        assertEquals(List.of("OnRewardedAdLoadFailed", "OnRewardedAdLoadFailed", "OnRewardedAdRemoved"), events);
    }
}
