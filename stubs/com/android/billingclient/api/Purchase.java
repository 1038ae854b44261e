// Stand-in for Google Play Billing v4 (not available here): setup succeeds and the user owns no purchase, so ads stay on.
package com.android.billingclient.api;

import java.util.List;

/** Never made here: nothing can construct one, since the user owns no purchase. */
public final class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }

    private final int purchaseState;
    private final boolean acknowledged;
    private final String purchaseToken;
    private final List<String> skus;

    private Purchase(int purchaseState, boolean acknowledged, String purchaseToken, List<String> skus) {
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
        this.purchaseToken = purchaseToken;
        this.skus = skus;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public List<String> getSkus() {
        return skus;
    }
}
