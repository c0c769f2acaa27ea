/*
 * Handles the result of a Wi-Fi Direct connection attempt that the receiver started for one
 * address, keeping the activity and that address. On success it closes connecting dialog 1004 and
 * starts the receiver controller against the host returned in the result. On failure it goes back
 * to the pick screen and shows alert 1029 with the address and whether the device is complete.
 */
package com.belneto.wifibabymonitor;

import com.torvofen.BabyPhone;
import com.torvofen.AppSettings;
import com.torvofen.SessionThread;

final class MonitorConnectCallback implements P2pServiceDiscovery.ConnectCallback {
    final WiFiBabyMonitor outer;
    final String address;

    MonitorConnectCallback(WiFiBabyMonitor monitor, String s)
    {
        outer = monitor;
        address = s;
    }

	@Override
	public final void onResult(P2pServiceDiscovery.ReceiverGuard params)
	{
        if ( params.enabled )
		{
	    	SessionThread.postMessage(BabyPhone.EventType.BABYPHONE_PROGRESS_DIALOGFRAGMENT_DISMISS_DIALOG_IF_SHOWN, 1004, false);

	        AppSettings.customServerHost = params.tag;
	        AppSettings.startController("+ReceiverStart_" + AppSettings.appVersion);
		}
		else if ( outer.wifiDirectController == null || !outer.wifiDirectController.isUsingNetworkCallback() )
		{
	    	SessionThread.postMessage(BabyPhone.EventType.BABYPHONE_PROGRESS_DIALOGFRAGMENT_DISMISS_DIALOG_IF_SHOWN, 1004, false);
            SessionThread.postMessage(BabyPhone.EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null, false);

            boolean complete;

            // With a null controller this call throws, and the device is then reported as not
            // complete.
            try {
				complete = outer.wifiDirectController.isDeviceComplete(address);
        	} catch (NullPointerException e) { complete = false; }

				SessionThread.postMessage(BabyPhone.EventType.BABYPHONE_ALERT_DIALOGFRAGMENT_CREATE_AND_SHOW, new Object[]{1029, address, "" + complete}, false);
				}
		}
}
