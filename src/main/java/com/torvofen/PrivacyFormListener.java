package com.torvofen;

import com.belneto.wifibabymonitor.free.R;

import consent.PrivacyForm;
import consent.PrivacyFormError;

/**
 * Callback after the privacy options form was dismissed
 */
public final class PrivacyFormListener implements PrivacyForm.DismissListener {

    /** Activity to show alert dialog and reload view */
    public final BabyPhone activity;

    /** Form listener object */
    public PrivacyFormListener(BabyPhone activity) {
        this.activity = activity;
    }

    /**
     * Callback on form finish
     */
    @Override
    public final void onDismissed(PrivacyFormError privacyError)
    {
        // Any error shows an alert. Without an error, the screen is redrawn only while in the main
        // session.
        if (privacyError != null)
        {
            // The message asks the user to report error code E_P_001.
            BabyPhone.showAlertDialog(0, new String[]{
                    activity.getString(R.string.ALERTDIALOG_Title_Error),
                    "Error in opening privacy options form. Please restart app and try again. If this messages still appears, please send us a bug report telling us error code 'E_P_001' and under which conditions you received this message."});
        }
        else if (AppSettings.isInMainSession)
        {
            activity.showScreen(null, null);
        }
    }
}
