/*
 * Immutable pair of a product ID and a product type, given to GetAvailableProducts.
 */
package com.cyvitix.billinglibrary;

public class PurchaseData {
    public final String ProductName;
    public final String ProductType;

    public PurchaseData(String productName, String productType) {
        ProductName = productName;
        ProductType = productType;
    }
}
