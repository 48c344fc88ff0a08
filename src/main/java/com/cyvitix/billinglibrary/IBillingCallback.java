/*
 * Callback contract through which BillingClientProxy reports connection state, query codes,
 * purchase JSON and consumed tokens.
 */
package com.cyvitix.billinglibrary;

public interface IBillingCallback {
    void OnSkuDetailsResponse(int responseCode);
    void OnClientDisconnected(int errorCode);
    void OnClientConnected();
    void OnPurchaseUpdate(String json);  // receives the original purchase JSON
    void OnPurchaseConsume(String purchaseToken);
}
