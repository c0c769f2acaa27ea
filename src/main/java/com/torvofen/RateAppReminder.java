/*
 * Background loop that waits until a session has run long enough and no blocking condition holds,
 * then asks once for the rate-app dialog.
 */
package com.torvofen;

import com.torvofen.BabyPhone.EventType;

final class RateAppReminder extends Thread {

    @Override public final void run() {
        while (AppSettings.isInMainSession) {
            // Both the time since the last session start and the time since startup must exceed
            // 300000 ms, which is 5 minutes. Any one of the four flags being true postpones the
            // dialog.
            if (System.currentTimeMillis() - AppSettings.rateAppTimeLastSessionStarted > 5 * 60 * 1000 &&
                    System.currentTimeMillis() - AppSettings.lastStartupTime > 5 * 60 * 1000 &&
                    !(
                            AppSettings.useToastNotifications ||
                                    AppSettings.isBabyPhoneReady()
                                    || AppSettings.isSensorAvailable
                                    || AppSettings.isMuted
                    )) {
                SessionThread.postMessage(EventType.SHOW_RATE_APP_DIALOG, null, false);
                // The dialog is requested at most once per thread, because the loop exits right
                // after posting.
                break;
            } else {
                try {
                    // The conditions are checked again every minute. The loop ends without a
                    // dialog once isInMainSession becomes false.
                    Thread.sleep(60 * 1000);
                } catch(InterruptedException ie) {
                    // check again on the next round
                }
            }
        }
    }

    public RateAppReminder() {}
}
