/*
 * Handles the end of billing client setup. On failure it posts a warning alert dialog through
 * SessionThread. On success it records on the owning AdBannerView whether subscriptions are
 * supported and starts that view's purchase query.
 */
package billing;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.torvofen.SessionThread;
import com.torvofen.AppSettings;
import com.torvofen.BabyPhone;
import com.belneto.wifibabymonitor.free.R;

final class BillingSetupListener implements BillingClientStateListener {
    final AdBannerView this$0;

    BillingSetupListener(AdBannerView adBannerView) {
        this.this$0 = adBannerView;
    }

    @Override // com.android.billingclient.api.BillingClientStateListener
    public final void onBillingSetupFinished(BillingResult billingResult) {
        // Any non-zero response code counts as failure, and queryPurchases is then skipped, so no
        // purchases are loaded.
        if (billingResult.getResponseCode() != 0) {
            SessionThread.postMessage(BabyPhone.EventType.SHOW_ALERTDIALOG_TEXT, new String[]{AppSettings.getString(R.string.ALERTDIALOG_Title_Warning), AppSettings.getString(R.string.ALERT_BUY_LICENSE_GOOGLE_PLAY_IAP_NOT_AVAILABLE)}, false);
            return;
        }
        AdBannerView adBannerView = this.this$0;
        // PurchaseQueryListener reads this flag later to decide whether a second, subscription
        // query follows.
        if (adBannerView.billingClient.d().getResponseCode() == 0) {
            adBannerView.subscriptionsSupported = true;
        } else {
            adBannerView.subscriptionsSupported = false;
        }
        adBannerView.queryPurchases();
    }

    @Override // com.android.billingclient.api.BillingClientStateListener
    public final void onBillingServiceDisconnected() {
    }
}
