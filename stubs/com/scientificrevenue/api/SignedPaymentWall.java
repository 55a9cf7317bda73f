/*
 * Stand-in for the Scientific Revenue SDK (com.scientificrevenue.api), a monetisation service whose
 * SDK no registry serves and whose pricing server is not here: a plain replacement with the members
 * that the Unity bridge (plugin.scientificrevenue.unity) calls. The server's part, sending ads, is
 * ScientificRevenue.receiveAdsFromServer, called by a test or the start example.
 */
package com.scientificrevenue.api;

/** The payment wall a purchase was started from, for the sku bought. */
public class SignedPaymentWall {
    private final PaymentWallAd ad;
    private final String sku;

    public SignedPaymentWall(PaymentWallAd ad, String sku) {
        this.ad = ad;
        this.sku = sku;
    }

    public PaymentWallAd getPaymentWallAd() {
        return ad;
    }

    public String getSku() {
        return sku;
    }
}
