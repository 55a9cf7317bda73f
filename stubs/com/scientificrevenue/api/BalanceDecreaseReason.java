/*
 * Stand-in for the Scientific Revenue SDK (com.scientificrevenue.api), a monetisation service whose
 * SDK no registry serves and whose pricing server is not here: a plain replacement with the members
 * that the Unity bridge (plugin.scientificrevenue.unity) calls. The server's part, sending ads, is
 * ScientificRevenue.receiveAdsFromServer, called by a test or the start example.
 */
package com.scientificrevenue.api;

public enum BalanceDecreaseReason {
    GIFT, SPEND
}
