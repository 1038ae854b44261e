// Stand-in for Google Play Billing v4 (not available here): setup succeeds and the user owns no purchase, so ads stay on.
package com.android.billingclient.api;

import java.util.List;

/** Never made here: the purchase history is always empty. */
public final class PurchaseHistoryRecord {
    private final List<String> skus;

    private PurchaseHistoryRecord(List<String> skus) {
        this.skus = skus;
    }

    public List<String> getSkus() {
        return skus;
    }
}
