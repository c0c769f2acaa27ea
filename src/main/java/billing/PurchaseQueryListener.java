/*
 * First step of a purchase query: appends the returned purchases to a list shared with later
 * steps, then either chains a subscription query or hands the list straight to
 * AdBannerView.handlePurchases.
 */
package billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.n_2;

import java.util.ArrayList;
import java.util.List;

final class PurchaseQueryListener implements n_2 {
    final /* synthetic */ AdBannerView this$0;
    final /* synthetic */ ArrayList val$purchasesResult;

    PurchaseQueryListener(AdBannerView adBannerView, ArrayList arrayList) {
        this.this$0 = adBannerView;
        this.val$purchasesResult = arrayList;
    }

    @Override // com.android.billingclient.api.n_2
    public final void e(BillingResult billingResult, List list) {
        // With a non-zero code nothing further runs, so handlePurchases is not called for this
        // query.
        if (billingResult.getResponseCode() == 0) {
            this.val$purchasesResult.addAll(list);
            if (this.this$0.subscriptionsSupported) {
                // SubscriptionQueryListener appends to the same list before it is handled.
                this.this$0.billingClient.h("subs", new SubscriptionQueryListener(this));
            } else {
                AdBannerView.handlePurchases(this.this$0, this.val$purchasesResult);
            }
        }
    }
}
