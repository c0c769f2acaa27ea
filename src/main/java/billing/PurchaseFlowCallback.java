/*
 * Carries one purchase request into the product-details reply. The launch is handed to the
 * activity's UI thread as a RestorePurchaseRunnable, built from the request's product id and
 * account id.
 */
package billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.g_2;
import com.android.billingclient.api.n_2;
import com.torvofen.BabyPhone;

import java.util.List;

/**
 * Product-details callback of a purchase: launches the purchase flow on the UI thread.
 */
final class PurchaseFlowCallback implements n_2 {

    /** One purchase: the billing manager, the activity (key) that launches the flow, and what is bought. */
    static final class Request {
        final AdBannerView owner;
        final BabyPhone key;
        final String productId;
        /**
         * The extra given to AdBannerView.purchase; it goes, with productId, into the launch
         * arguments.
         */
        final String accountId;

        Request(AdBannerView owner, BabyPhone key, String productId, String accountId) {
            this.owner = owner;
            this.key = key;
            this.productId = productId;
            this.accountId = accountId;
        }
    }

    final Request outer;

    PurchaseFlowCallback(Request request) {
        this.outer = request;
    }

    /**
     * runOnUiThread runs the runnable at once when called on the UI thread and otherwise posts it
     * there, so the launch always happens on the UI thread.
     */
    @Override // com.android.billingclient.api.n_2
    public final void e(BillingResult billingResult, List list) {
        // The launch answers whether the product can be bought.
        outer.key.runOnUiThread(new RestorePurchaseRunnable(this, new g_2(outer.productId, outer.accountId)));
    }
}
