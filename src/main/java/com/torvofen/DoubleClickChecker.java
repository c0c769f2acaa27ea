/*
 * Runs one thread per tap, waits, then compares the tap-state stamp with its own start time to
 * decide whether a single tap needs a hint.
 */
package com.torvofen;

import com.torvofen.BabyPhone.EventType;
import com.belneto.wifibabymonitor.free.R;

// Shows a hint toast when no further double click followed during the wait.
final class DoubleClickChecker extends Thread {

    final BabyPhone.VideoControls clickState;
    final long started = System.currentTimeMillis();

    DoubleClickChecker(BabyPhone.VideoControls cs) {
        clickState = cs;
    }

    @Override
    public final void run() {
        try {
            // The 1300 ms sleep is the window in which a second tap must arrive.
            sleep(1300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The tap that started the checker stamps lastUpdateTime right after; a later stamp is a
        // second tap.
        if (clickState.lastUpdateTime - started < 100) {
            // A stamp 20 ms after start gives 20, which is under 100, so the hint is shown. A
            // second tap at 800 ms gives 800, so no hint appears. The snapshot duration is shown
            // in whole seconds, so 5000 ms becomes "5".
            SessionThread.postMessage(EventType.TOAST_SHORT, clickState.phone.getString(R.string.TOAST_DOUBLE_CLICK_MULTIPLE_SNAPSHOTS, String.valueOf(AppSettings.videoReceiverDurationSendMultipleSnapshotsInMilliSeconds / 1000L)), false);
        }
    }
}
