/*
 * Builds and shows a two-button AlertDialog on the given BabyPhone activity. The positive button
 * asks the activity to open the app store page for a fixed package id, and the negative button
 * only closes the dialog.
 */
package rangehelp;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.torvofen.BabyPhone;
import com.belneto.wifibabymonitor.free.R;

/**
 * The "Need more range?" help from the miscellaneous screen: explains what limits the range of a
 * Wi-Fi connection and offers the maker's app that connects over any distance.
 */
public final class RangeHelpDialog {

    public static void show(final BabyPhone activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.MISC_Need_more_range)
                .setMessage(R.string.RANGE_HELP_Message)
                .setPositiveButton(R.string.Download_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // activity is final so that the anonymous listener can capture it; the
                        // store opens only when the button is pressed.
                        activity.openAppStore("com.torvofen");
                    }
                })
                .setNegativeButton(R.string.ALERTDIALOG_Close, null)
                .show();
    }
}
