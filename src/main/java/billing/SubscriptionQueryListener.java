/*
 * Second step of the purchase query, reached only when subscriptions are supported: adds the
 * subscription results to the list the first step filled and passes the combined list to
 * handlePurchases.
 */
package billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.n_2;

import java.util.List;

final class SubscriptionQueryListener implements n_2 {
    final /* synthetic */ PurchaseQueryListener this$1;

    SubscriptionQueryListener(PurchaseQueryListener purchaseQueryListener) {
        this.this$1 = purchaseQueryListener;
    }

    @Override // com.android.billingclient.api.n_2
    public final void e(BillingResult billingResult, List list) {
        // With a non-zero code, the purchases already collected are not handled either.
        if (billingResult.getResponseCode() == 0) {
            this.this$1.val$purchasesResult.addAll(list);
            PurchaseQueryListener purchaseQueryListener = this.this$1;
            AdBannerView.handlePurchases(purchaseQueryListener.this$0, purchaseQueryListener.val$purchasesResult);
        }
    }
}
