/*
 * Handles the neutral button of the connection progress dialog by posting a request to use the
 * alternative connection mode, with the stored title appended.
 */
package com.torvofen;

import android.content.DialogInterface;

import com.torvofen.BabyPhone.EventType;

final class AlternativeConnectionListener implements DialogInterface.OnClickListener {

    final String title;

    AlternativeConnectionListener(String t) {
        title = t;
    }

    @Override public final void onClick(DialogInterface dialog, int whichButton) {
        SessionThread.postMessage(EventType.WIFI_BABY_MONITOR_MESSAGE, "WifiDirect-Use-Alternative-Connection-Mode_" + title, false);
    }
}
