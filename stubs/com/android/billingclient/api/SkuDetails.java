// Stand-in for Play Billing's SkuDetails: one for each SKU asked for; the stand-in client never buys it.
package com.android.billingclient.api;

public class SkuDetails {
}
