/*
 * Drives the billing proxy against the BillingClient in stubs, which answers at once on the test
 * thread from the static BillingStore, and compares the recorded callbacks. setUp empties the
 * store, registers a consumable and a subscription with prices in micros and initializes the
 * proxy; connecting and fetching products come before buying, and buyGems does both and then pays.
 */
package com.cyvitix.billinglibrary;

import static com.android.billingclient.api.BillingClient.ProductType.INAPP;
import static com.android.billingclient.api.BillingClient.ProductType.SUBS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.android.billingclient.api.BillingStore;
import com.cyvitix.Callbacks;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingClientProxyTest {
    /**
     * Asked for in every details query: one in-app product and one subscription.
     */
    private static final PurchaseData[] PRODUCTS = {new PurchaseData("gems", INAPP), new PurchaseData("vip", SUBS)};

    private final List<String> events = new ArrayList<>();
    private final BillingClientProxy billing = new BillingClientProxy();

    @Before
    public void setUp() {
        // The store is static and outlives each test, so it is emptied first.
        BillingStore.clear();
        BillingStore.addProduct("gems", INAPP, "$0.99", 990_000);
        BillingStore.addProduct("vip", SUBS, "$4.99", 4_990_000);
        billing.Initialize(Robolectric.buildActivity(Activity.class).setup().get(),
                Callbacks.of(IBillingCallback.class, events::add));
    }

    // connects, gets the products and buys gems, paid by the test's own call
    private String buyGems() throws Exception {
        billing.StartClientConnection();
        billing.GetAvailableProducts(PRODUCTS);
        BillingStore.setPaying(true);
        events.clear();
        billing.PurchaseProduct("gems");
        // Exactly one callback, OnPurchaseUpdate plus the purchase JSON; removing it and cutting
        // the prefix leaves later assertions only what follows.
        assertEquals(1, events.size());
        return events.remove(0).substring("OnPurchaseUpdate ".length());
    }

    @Test
    public void connectsAndEndsTheConnection() {
        billing.StartClientConnection();
        assertEquals(List.of("OnClientConnected"), events);
        billing.EndClientConnection();
        billing.GetAvailableProducts(PRODUCTS);
        // After ending, the BillingClient answers SERVICE_DISCONNECTED, passed on as -1.
        assertEquals(List.of("OnClientConnected", "OnSkuDetailsResponse -1"), events);
    }

    @Test
    public void productDetailsGivePrices() {
        billing.StartClientConnection();
        billing.GetAvailableProducts(PRODUCTS);
        assertEquals(List.of("OnClientConnected", "OnSkuDetailsResponse 0"), events);
        assertEquals("$0.99", billing.GetProductPrice("gems"));
        assertEquals(990_000, billing.GetGetProductPriceAmountMicros("gems"));
        // a subscription has no one-time offer; an unknown product has no details
        for (String product : new String[]{"vip", "unknown"}) {
            assertNull(billing.GetProductPrice(product));
            assertEquals(0, billing.GetGetProductPriceAmountMicros(product));
        }
    }

    @Test
    public void purchaseIsUnpaidUnlessTheStorePays() throws Exception {
        billing.StartClientConnection();
        billing.GetAvailableProducts(PRODUCTS);
        events.clear();
        billing.PurchaseProduct("gems");
        // Unpaid, the flow answers USER_CANCELED and the proxy gives no callback; buyGems then
        // pays and its JSON names the product.
        assertEquals(List.of(), events);
        assertEquals("gems", new JSONObject(buyGems()).getString("productId"));
    }

    @Test
    public void queryPurchasesReportsOwnedPurchases() throws Exception {
        String json = buyGems();
        // The bought gems are still owned, so the query reports the same JSON again.
        billing.QueryPurchases();
        assertEquals(List.of("OnPurchaseUpdate " + json), events);
    }

    @Test
    public void consumeReportsTheTokenOnceOwned() throws Exception {
        String token = new JSONObject(buyGems()).getString("purchaseToken");
        // The first consume removes and reports the token; the second finds nothing owned and
        // stays silent, and the query then finds nothing.
        billing.ConsumePurchase(token);
        billing.ConsumePurchase(token); // no longer owned
        billing.QueryPurchases();
        assertEquals(List.of("OnPurchaseConsume " + token), events);
    }

    @Test
    public void productsBeforeConnectingAreUnavailableAndAnEmptyListIsOk() {
        billing.GetAvailableProducts(PRODUCTS);
        assertNull(billing.GetProductPrice("gems"));
        assertEquals(0, billing.GetGetProductPriceAmountMicros("gems"));
        billing.StartClientConnection();
        billing.GetAvailableProducts(new PurchaseData[0]);
        // Before any connection the response is 3, unlike the -1 after ending one, and no price is
        // known; an empty list still answers 0.
        assertEquals(List.of("OnSkuDetailsResponse 3", "OnClientConnected", "OnSkuDetailsResponse 0"), events);
    }
}
