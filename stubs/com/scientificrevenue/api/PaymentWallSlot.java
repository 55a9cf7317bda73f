/*
 * Stand-in for the Scientific Revenue SDK (com.scientificrevenue.api), a monetisation service whose
 * SDK no registry serves and whose pricing server is not here: a plain replacement with the members
 * that the Unity bridge (plugin.scientificrevenue.unity) calls. The server's part, sending ads, is
 * ScientificRevenue.receiveAdsFromServer, called by a test or the start example.
 */
package com.scientificrevenue.api;

/** One offer on a payment wall: sku, the virtual currency and amount it gives, its price. */
public class PaymentWallSlot {
    private final String sku;
    private final String currency;
    private final long amount;
    private final long priceMicros;

    public PaymentWallSlot(String sku, String currency, long amount, long priceMicros) {
        this.sku = sku;
        this.currency = currency;
        this.amount = amount;
        this.priceMicros = priceMicros;
    }

    public String getSku() {
        return sku;
    }

    public String getCurrency() {
        return currency;
    }

    public long getAmount() {
        return amount;
    }

    public long getPriceMicros() {
        return priceMicros;
    }
}
