/*
 * Reports the outcome of the discoverServices call started by AddServiceRequestListener. Success
 * needs no action; a failure either triggers one retry through clearServiceRequests or posts a
 * warning dialog through SessionThread.
 */
package com.belneto.wifibabymonitor;

import android.net.wifi.p2p.WifiP2pManager;

import com.torvofen.BabyPhone;
import com.torvofen.AppSettings;
import com.torvofen.SessionThread;
import com.belneto.wifibabymonitor.free.R;

final class DiscoverServicesListener implements WifiP2pManager.ActionListener {
    final AddServiceRequestListener addListener;

    DiscoverServicesListener(AddServiceRequestListener addListener) {
        this.addListener = addListener;
    }

    @Override
    public final void onSuccess() {
    }

    @Override
    public final void onFailure(int code) {
        // on code 3 (no service requests) retry once by clearing
        // all service requests and starting discovery again
        if (code == 3 && addListener.retryOnBusy) {
            addListener.discovery.p2pManager.clearServiceRequests(addListener.discovery.channel, new ClearRequestsRetryListener(this));
        } else {
            // Any other code, or code 3 when retryOnBusy is false (as on the retried attempt,
            // which passes false), lands here; the dialog text joins two resource strings with a
            // blank line.
            SessionThread.postMessage(BabyPhone.EventType.SHOW_ALERTDIALOG_TEXT,
                    new String[]{
                            AppSettings.getString(R.string.ALERTDIALOG_Title_Warning),
                            AppSettings.getString(R.string.ALERT_WIFIDIRECT_DISCOVER_SERVICES_FAILED) + "\n\n" + AppSettings.getString(R.string.ALERT_WIFIDIRECT_RESET_WIFI_TRY_AGAIN)
                    }, false);
        }
    }
}
