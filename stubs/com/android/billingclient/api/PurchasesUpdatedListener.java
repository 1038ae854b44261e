// Stand-in for Google Play Billing v4 (not available here): setup succeeds and the user owns no purchase, so ads stay on.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
