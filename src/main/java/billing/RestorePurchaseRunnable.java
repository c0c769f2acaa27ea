/*
 * Calls billingClient.f with the outer key and the captured g_2 parameters and closes progress
 * dialog 1003. Depending on the response code, it then either posts an error alert or sets the
 * owning view's purchaseFlowLaunched flag.
 */
package billing;

import com.android.billingclient.api.g_2;
import com.torvofen.SessionThread;
import com.torvofen.AppSettings;
import com.torvofen.BabyPhone;
import com.torvofen.ProgressDialogHelper;
import com.belneto.wifibabymonitor.free.R;

final class RestorePurchaseRunnable implements Runnable {
    final PurchaseFlowCallback this$3;
    final g_2 val$restoreParams;

    RestorePurchaseRunnable(PurchaseFlowCallback callback, g_2 params) {
        this.this$3 = callback;
        this.val$restoreParams = params;
    }

    @Override // java.lang.Runnable
    public final void run() {
        PurchaseFlowCallback callback = this.this$3;
        int responseCode = callback.outer.owner.billingClient.f(callback.outer.key, this.val$restoreParams).getResponseCode();
        // The dialog is dismissed before the code is checked, so it closes on success and on
        // failure alike.
        ProgressDialogHelper.dismissProgressDialog(this.this$3.outer.key, 1003);
        if (responseCode != 0) {
            String[] strArr = {AppSettings.getString(R.string.ALERTDIALOG_Title_Error), AppSettings.getString(R.string.ALERT_BUY_LICENSE_GOOGLE_PLAY_IAP_ERROR_RESTART_DEVICE)};
            SessionThread.postMessage(BabyPhone.EventType.SHOW_ALERTDIALOG_TEXT, strArr, false);
            return;
        }
        // Reached only for response code 0.
        callback.outer.owner.purchaseFlowLaunched = true;
    }
}
