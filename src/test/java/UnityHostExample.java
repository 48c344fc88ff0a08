/*
 * Runs as one Robolectric test that drives the ads proxy, the billing proxy and the expansion-file
 * worker in turn, printing every callback through Callbacks with System.out as the sink, then
 * lists the OBB folder. Nothing is asserted; the output shows the order of callbacks.
 */
import static com.android.billingclient.api.BillingClient.ProductType.INAPP;
import static com.android.billingclient.api.BillingClient.ProductType.SUBS;

import android.app.Activity;
import android.content.Context;

import androidx.work.testing.TestWorkerBuilder;

import com.android.billingclient.api.BillingStore;
import com.bz.updatedomestic.pluginloader.ExtraParams;
import com.cyvitix.Callbacks;
import com.cyvitix.adslibrary.AdsClientProxy;
import com.cyvitix.adslibrary.IAdsCallback;
import com.cyvitix.billinglibrary.BillingClientProxy;
import com.cyvitix.billinglibrary.IBillingCallback;
import com.cyvitix.billinglibrary.PurchaseData;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.impl.DownloadFileWorker;
import com.google.android.vending.expansion.downloader.impl.ExpansionFileHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Does the Unity game's part: calls each job of the library and prints every callback
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        // One created and resumed activity serves both proxies, and its application context serves
        // the download part.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        System.out.println("-- rewarded ads");
        AdsClientProxy ads = new AdsClientProxy();
        ads.Initialize(activity, ExtraParams.gameId, true, Callbacks.of(IAdsCallback.class, System.out::println));
        ads.LoadRewardedAd("rewardedVideo");
        ads.ShowRewardedAd("rewardedVideo");
        ads.ShowRewardedAd("notLoaded");

        System.out.println("-- in-app billing");
        BillingClientProxy billing = new BillingClientProxy();
        billing.Initialize(activity, Callbacks.of(IBillingCallback.class, System.out::println));
        billing.StartClientConnection();
        // Registered after connecting but before the details query, which is when the
        // BillingClient reads the store; 990,000 micros is $0.99.
        BillingStore.addProduct("coins", INAPP, "$0.99", 990_000);
        BillingStore.addProduct("vip", SUBS, "$4.99", 4_990_000);
        billing.GetAvailableProducts(new PurchaseData[]{new PurchaseData("coins", INAPP), new PurchaseData("vip", SUBS)});
        for (String product : new String[]{"coins", "vip"})
            System.out.println(product + ": " + billing.GetProductPrice(product) + ", "
                    + billing.GetGetProductPriceAmountMicros(product) + " micros");
        System.out.println("purchase (unpaid), query purchases, consume of a token not owned: no callback");
        // setPaying is never called, so the flow answers USER_CANCELED and nothing becomes owned.
        billing.PurchaseProduct("coins");
        billing.QueryPurchases();
        billing.ConsumePurchase("not-owned");
        billing.EndClientConnection();

        System.out.println("-- expansion-file download");
        Context context = activity.getApplicationContext();
        try (ExpansionFileHost host = new ExpansionFileHost(context)) {
            // No version is saved yet, so the worker stops at the licence check, returning
            // failure.
            System.out.println("fresh install: " + TestWorkerBuilder.from(context, DownloadFileWorker.class, Runnable::run).build().doWork());
            // list saves the installed version code in Metadata and adds a row per file, so the
            // next run passes the licence check and fetches both from the local server.
            host.list(0, "main.obb", host.serve("main.obb", new byte[100_000]), 100_000);
            host.list(1, "patch.obb", host.serve("patch.obb", "patch".getBytes()), 5);
            System.out.println("behind the licence check: " + TestWorkerBuilder.from(context, DownloadFileWorker.class, Runnable::run).build().doWork());
        }
        // An empty file name gives the OBB folder itself.
        for (File file : new File(Helpers.generateSaveFileName(context, "")).listFiles())
            System.out.println(file.getName() + ": " + file.length() + " bytes");
    }
}
