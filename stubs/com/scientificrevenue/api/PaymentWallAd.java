/*
 * Stand-in for the Scientific Revenue SDK (com.scientificrevenue.api), a monetisation service whose
 * SDK no registry serves and whose pricing server is not here: a plain replacement with the members
 * that the Unity bridge (plugin.scientificrevenue.unity) calls. The server's part, sending ads, is
 * ScientificRevenue.receiveAdsFromServer, called by a test or the start example.
 */
package com.scientificrevenue.api;

import java.util.List;

public class PaymentWallAd {
    public enum Kind { STANDARD, SALE }

    public enum Urgency { LOW, NORMAL, HIGH }

    private final String paymentWallPackageId;
    private final String paymentWallKey;
    private final String paymentWallAdKey;
    private final Kind kind;
    private final String paymentWallHeading;
    private final String shortTitle;
    private final String longTitle;
    private final String currencyTitle;
    private final String callToAction;
    private final String extra;
    private final Urgency urgency;
    final List<PaymentWallSlot> slots;

    public PaymentWallAd(String paymentWallPackageId, String paymentWallKey, String paymentWallAdKey, Kind kind,
            String paymentWallHeading, String shortTitle, String longTitle, String currencyTitle,
            String callToAction, String extra, Urgency urgency, List<PaymentWallSlot> slots) {
        this.paymentWallPackageId = paymentWallPackageId;
        this.paymentWallKey = paymentWallKey;
        this.paymentWallAdKey = paymentWallAdKey;
        this.kind = kind;
        this.paymentWallHeading = paymentWallHeading;
        this.shortTitle = shortTitle;
        this.longTitle = longTitle;
        this.currencyTitle = currencyTitle;
        this.callToAction = callToAction;
        this.extra = extra;
        this.urgency = urgency;
        this.slots = slots;
    }

    public String getPaymentWallPackageId() {
        return paymentWallPackageId;
    }

    public String getPaymentWallKey() {
        return paymentWallKey;
    }

    public String getPaymentWallAdKey() {
        return paymentWallAdKey;
    }

    public Kind getKind() {
        return kind;
    }

    public String getPaymentWallHeading() {
        return paymentWallHeading;
    }

    public String getShortTitle() {
        return shortTitle;
    }

    public String getLongTitle() {
        return longTitle;
    }

    public String getCurrencyTitle() {
        return currencyTitle;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public String getExtra() {
        return extra;
    }

    public Urgency getUrgency() {
        return urgency;
    }

    @Override
    public String toString() {
        return paymentWallKey + "/" + paymentWallAdKey + " " + shortTitle;
    }
}
