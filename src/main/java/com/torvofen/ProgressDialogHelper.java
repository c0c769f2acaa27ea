/*
 * Shows and dismisses progress dialog fragments keyed by an integer dialog type. show stores the
 * type, title, message and cancelable flag in the fragment arguments. onCreateDialog and onCancel
 * read those arguments back, so the dialog can be rebuilt from them. Each fragment is tagged
 * "babyPhoneProgress_" plus its type, and dismissProgressDialog uses that tag to find it again.
 * Types 1001 and 1004 end the session when cancelled.
 */
package com.torvofen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.torvofen.BabyPhone.EventType;
import com.belneto.wifibabymonitor.free.R;

import java.util.concurrent.locks.ReentrantLock;

public class ProgressDialogHelper extends DialogFragment {

    /**
     * The lock is fair, so threads calling show concurrently enter in arrival order.
     */
    static ReentrantLock dialogLock = new ReentrantLock(true);

    public static void dismissProgressDialog(final BabyPhone p, int dialogType) {
        // If no fragment has this tag, nothing is dismissed.
        final DialogFragment previousBabyPhoneProgress = (DialogFragment) p.getSupportFragmentManager().findFragmentByTag("babyPhoneProgress_" + dialogType);
        // and dismissPrevious
        if (previousBabyPhoneProgress != null) {
            previousBabyPhoneProgress.dismiss();
        }
    }

    public static void show(final BabyPhone a, int dialogType, String initialTitle, String initialMessage, boolean cancelable) {
        final ReentrantLock l = ProgressDialogHelper.dialogLock;
        // The lock is reentrant, and every lock call in show is matched by an unlock before it
        // returns.
        l.lock();
        l.lock();
        // the dialog type travels in the arguments, so each fragment knows its own type
        final ProgressDialogHelper fragment = new ProgressDialogHelper();
        final Bundle b = new Bundle();
        b.putInt("dialogType", dialogType);
        b.putString("title", initialTitle);
        b.putString("message", initialMessage);
        b.putBoolean("cancelable", cancelable);
        fragment.setArguments(b);
        l.unlock();
        l.lock();
        final int dialogTypeInstance = 0 == dialogType ? fragment.getArguments().getInt("dialogType") : dialogType;
        // For types of 1000 and above, any fragment already shown under the same tag is dismissed
        // first, so at most one dialog per type is visible. For example, showing 1004 twice
        // replaces the first dialog, while a type below 1000 skips this step.
        if (dialogTypeInstance >= 1000) {
            // dismiss previous
            dismissProgressDialog(a, dialogTypeInstance);
        }
        fragment.show(a.getSupportFragmentManager(), "babyPhoneProgress_" + dialogTypeInstance);
        l.unlock();
        l.unlock();
    }

    // cancelling a connection progress dialog returns to the sender/receiver selection
    @Override
    public final void onCancel(final DialogInterface dialog) {
        final int dialogType = getArguments().getInt("dialogType");
        // Only 1001 and 1004 end the session when cancelled; cancelling any other type just closes
        // the dialog.
        boolean showPreviewActivityDialogLayout = dialogType == 1001 || dialogType == 1004;
        if (showPreviewActivityDialogLayout) {
            AppSettings.stopControllerService(false);
            SessionThread.postMessage(EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null, false);
        }
    }

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
        Dialog r;
        final int dialogType = getArguments().getInt("dialogType");
        final String title = getArguments().getString("title");
        final String message = getArguments().getString("message");
        final boolean cancelable = getArguments().getBoolean("cancelable");
        // These types all share a plain indeterminate spinner that shows the stored title and
        // message unchanged.
        switch (dialogType) {
            case 1001:
            case 1002:
            case 1003:
            case 1005:
            case 1006:
            case 1007:
                final ProgressDialog genericProgressDialog = new ProgressDialog(getActivity());
                genericProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                genericProgressDialog.setIndeterminate(true);
                genericProgressDialog.setTitle(title);
                genericProgressDialog.setMessage(message);
                // The flag is set on the fragment, which controls whether back or an outside touch
                // can cancel it and so reach onCancel.
                setCancelable(cancelable);
                r = genericProgressDialog;
                break;
            case 1004:
                // the message carries whether the alternative connection button is offered
                final boolean showAlternativeButton = Boolean.valueOf(message);
                final ProgressDialog wifiProgressDialog = new ProgressDialog(getActivity());
                wifiProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                wifiProgressDialog.setIndeterminate(true);
                // The title is the name inserted into the connecting-to template, and it is also
                // passed to the button listener below.
                wifiProgressDialog.setTitle(getString(R.string.PROGRESS_CONNECTING_TO_XY, title));
                final String msg = getString(R.string.ALERT_WIFIDIRECT_CONFIRM_CONNECTION_REQUEST_ON_SENDER) + (showAlternativeButton ? "\n\n" + getString(R.string.ALERT_WIFIDIRECT_USE_ALT_CONNECTIVITY_ON_PROBLEMS, getString(R.string.ALERT_WIFIDIRECT_BUTTON_USE_ALT_CONNECTIVITY)) : "");
                wifiProgressDialog.setMessage(msg);
                if (showAlternativeButton) {
                    // The neutral button's listener posts the alternative-mode request for this
                    // title.
                    wifiProgressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ALERT_WIFIDIRECT_BUTTON_USE_ALT_CONNECTIVITY), new AlternativeConnectionListener(title));
                }
                setCancelable(cancelable);
                r = wifiProgressDialog;
                break;
            // The error dialog includes the unknown type number so it appears in the report.
            default:
                // unknown dialog type -> ask the user for a bug report
                r = new AlertDialog.Builder(getActivity())
                .setTitle("Error")
                .setMessage("Please write a bug report with the following content:\n\nUnknown BabyPhoneProgressDialogFragment " + dialogType + "\n\nThanks for your help!")
                .create();
                break;
        }
        return r;
    }
}
