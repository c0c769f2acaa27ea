/*
 * Builds and shows the app's alert dialogs as one DialogFragment whose behaviour is chosen by an
 * integer dialog type kept in its arguments, along with an optional title and message. Static
 * helpers create the fragment, map some external codes to shared types, and show it under a shared
 * lock with the tag "babyPhoneAlert_" plus the type. As a result, a new dialog of type 1000 or
 * more first dismisses one with the same tag. The framework then calls onCreateDialog to build the
 * dialog, onStart to rewire some buttons and onCancel for back-out actions. Many buttons chain
 * into other types, such as the encryption prompts 1030, 1031 and 1032.
 */
package com.torvofen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belneto.wifibabymonitor.free.R;

import app.crypto.PipeCipher;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Dialog-Fragment für die Alerts der App, gewählt über den Dialog-Typ
 */
public class BabyPhoneAlertDialogFragment extends DialogFragment {

    /**
     * Fair, reentrant lock shared by every instance and by the static helpers, so building and
     * showing alerts is serialized when several threads request them. Because it is reentrant,
     * showAlert can hold it while calling newInstance and showFragment, which lock it again; a
     * non-reentrant lock would block on that nesting. Being fair, it is handed to waiting threads
     * roughly in the order they asked.
     */
    protected static ReentrantLock dialogLock=new ReentrantLock(true);

    /**
     * Packs the type, title and message into the arguments Bundle, which the fragment framework
     * keeps across recreation. Every later callback therefore reads them back through getArguments
     * rather than from fields. A null title or message is stored as is, and each case in
     * onCreateDialog decides what it means.
     */
    public static BabyPhoneAlertDialogFragment newInstance(int dialogType, String title, String message) {
        dialogLock.lock();

        BabyPhoneAlertDialogFragment frag = new BabyPhoneAlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dialogType", dialogType);
        args.putString("title", title);
        args.putString("message", message);
        frag.setArguments(args);

        dialogLock.unlock();
        return frag;
    }

    /**
     * Maps incoming codes to shared layouts: 1501, 1502 and 1503 become the plain OK dialog type
     * 1, 1601 becomes license info type 4, 1701 becomes alarm info type 5, and every other code is
     * used directly. The unmapped code still goes to showFragment, so the tag keeps it. For
     * example, showAlert(a, 1502, t, m) builds a type 1 dialog tagged "babyPhoneAlert_1502", and
     * since 1502 is at least 1000 an open 1502 alert is dismissed first.
     */
    public static BabyPhoneAlertDialogFragment showAlert(final BabyPhone babyMonitor, final int dialogType, String title, String message) {
        dialogLock.lock();

        BabyPhoneAlertDialogFragment newFragment = null;
        try {
            if (dialogType==1501 || dialogType==1502 || dialogType==1503) {
                newFragment = BabyPhoneAlertDialogFragment.newInstance(1, title, message);
            } else if (dialogType == 1601) {
                newFragment = BabyPhoneAlertDialogFragment.newInstance(4, title, message);
            } else if (dialogType == 1701) {
                newFragment = BabyPhoneAlertDialogFragment.newInstance(5, title, message);
            } else {
                // alle anderen Typen werden direkt als Dialog-Typ verwendet
                newFragment = BabyPhoneAlertDialogFragment.newInstance(dialogType, title, message);
            }
            showFragment(babyMonitor, newFragment, dialogType);
        } finally {
            // Released in finally so an exception from show, such as one thrown after the activity
            // saved its state, does not leave the lock held.
            dialogLock.unlock();
        }

        // The fragment is returned after show has been requested; showing itself happens through
        // the FragmentManager transaction.
        return newFragment;
    }
    /**
     * Shorthand for types that build all their text from resources, passing null title and
     * message; 1030, 1031, 1032 and 1022 are opened this way.
     */
    public static void showAlert(final BabyPhone babyMonitor, final int dialogType) {
        showAlert(babyMonitor, dialogType, null, null);
    }

    /**
     * Looks up a fragment by the same tag format showFragment uses and dismisses it, returning
     * true when one was found and false otherwise. The cast assumes whatever holds that tag is a
     * DialogFragment, which is the case for tags set by showFragment.
     */
    public static boolean dismissExistingAlert(BabyPhone babyMonitor, int dialogType) {
        // keine Dialoge des gleichen Typs doppelt öffnen
        Fragment fromPrevious = babyMonitor.getSupportFragmentManager().findFragmentByTag("babyPhoneAlert_"+dialogType);
        if (fromPrevious!=null) {
            ((DialogFragment) fromPrevious).dismiss();

            return true;
        }

        return false;
    }

    /**
     * Resolves the type used for the tag and shows the fragment through the activity's support
     * FragmentManager. Passing 0 means the type is read from the fragment's own arguments, as the
     * license confirmation does: a newInstance(1014, ...) shown with 0 is tagged
     * "babyPhoneAlert_1014". Types below 1000, such as the generic types 1 to 5, may stack several
     * open instances. Types from 1000 up replace a previous instance with the same tag.
     */
    public static void showFragment(BabyPhone babyMonitor, BabyPhoneAlertDialogFragment newFragment, int dialogType) {
        dialogLock.lock();
        try {
            int dialogTypeF=dialogType;

            if (dialogType == 0) {
                Bundle args = newFragment.getArguments();
                dialogTypeF = args.getInt("dialogType");
            }

            final int dialogType1=dialogTypeF;

            // vorhandenen Dialog gleichen Typs vorher schließen
            if (dialogType1 >= 1000) {
                dismissExistingAlert(babyMonitor, dialogType1);
            }

            FragmentManager ft = babyMonitor.getSupportFragmentManager();
            // The tag built here is the key dismissExistingAlert searches for, so both places must
            // keep the same "babyPhoneAlert_" prefix.
            newFragment.show(ft, "babyPhoneAlert_"+dialogType1);
        } finally {
            dialogLock.unlock();
        }
    }

    /**
     * Only the license number dialog 1013 keeps extra state: the text typed into its input field
     * is saved under a key that onCreateDialog reads back when the fragment is recreated, for
     * example after a configuration change. All other types rebuild their content from the
     * arguments alone. super runs first so the framework still stores the dialog's own state.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        int dialogType = getArguments().getInt("dialogType");
        // getDialog may return null, so the branch below checks d before looking up the input
        // field.
        AlertDialog d = (AlertDialog) this.getDialog();

        if (dialogType==1013 && d!=null) {
            // Gültig Daten des Inputs werden beibehalten
            EditText e = (EditText) d.findViewById(R.id.BabyPhoneAlertDialogFragment_licenseNumber_newLicenseInputText);
            if (e!=null)
                outState.putString("BabyPhoneAlertDialogFragment_licenseNumber_newLicenseInputText", e.getText().toString());
        }

    }

    /**
     * Runs after super.onStart, which shows the dialog, so getButton now returns the real buttons
     * instead of null. A button set on the builder dismisses the dialog after any click. For alarm
     * types 5 and 1010 and share types 1036 and 1037, the neutral button's own View click listener
     * is therefore replaced here, and clicking it runs that code without the automatic dismissal.
     * For 1013 this sets the starting scroll position of the license form.
     */
    @Override
    public final void onStart(){
        super.onStart();

        int dialogType = getArguments().getInt("dialogType");
        AlertDialog d = (AlertDialog) this.getDialog();
        // Captured as a final local so the share listeners created below can still send the
        // message when clicked later.
        final String message = getArguments().getString("message");

        // Type 5 is the alarm info dialog, also reached through code 1701.
        // InfoMuteAlarmClickListener takes over the neutral Mute button, so the dialog stays open
        // unless that listener closes it.
        if (dialogType==5 && d!=null) {
            Button views = d.getButton(AlertDialog.BUTTON_NEUTRAL);

            if (views!=null) {
                views.setOnClickListener(new InfoMuteAlarmClickListener());
            }

        } else if (dialogType==1010 && d!=null) {
            // Same rewiring for the non-cancelable alarm dialog 1010, whose Mute button was given
            // a null listener in onCreateDialog and gets AlarmMuteClickListener here.
            Button views = d.getButton(AlertDialog.BUTTON_NEUTRAL);

            if (views!=null) {
                views.setOnClickListener(new AlarmMuteClickListener());
            }

        } else if (dialogType==1013 && d!=null) {
            ScrollView sv = (ScrollView) d.findViewById(R.id.BabyPhoneAlertDialogFragment_licenseNumber_scrollView);
            // scrollt nach oben oder unten, je nachdem ob bereits eine Eingabe vorhanden ist
            EditText e = (EditText)d.findViewById(R.id.BabyPhoneAlertDialogFragment_licenseNumber_newLicenseInputText);

            // With no typed text the license form starts at the top; with text, for instance
            // restored from onSaveInstanceState, ScrollDownRunnable scrolls it down. That scroll
            // is posted to the ScrollView's queue, so it runs after onStart has returned rather
            // than during it.
            if (e.getText()==null || e.getText().length()<=0) {
                // keine Eingabetext vorhanden
                sv.scrollTo(0, 0);
            } else {
                // Text Eingabe
                sv.post(new ScrollDownRunnable(sv));
            }

        } else if (dialogType==1036 && d!=null) {
            // Button zum Teilen
            Button views = d.getButton(AlertDialog.BUTTON_NEUTRAL);
            if (views!=null) {
                // Sends the dialog's message argument as plain text through the system chooser.
                // The dialog stays open because this listener replaces the builder's dismissing
                // one, and a null chooser title leaves the platform's default heading.
                views.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {
                        // Nachricht teilen
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        Intent shareIntent = Intent.createChooser(sendIntent, null);
                        startActivity(shareIntent);
                    }
                });
            }

        } else if (dialogType==1037 && d!=null) {
            // Button zum Teilen
            Button views = d.getButton(AlertDialog.BUTTON_NEUTRAL);
            // Same share action for 1037. The 1037 dialog itself displays title and message split
            // out of its title argument, while this button shares the separate message argument.
            if (views!=null)
                views.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {
                        // Nachricht teilen
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        Intent shareIntent = Intent.createChooser(sendIntent, null);
                        startActivity(shareIntent);
                    }
                });

        }

    }

    /**
     * Called only when the dialog is cancelled by back or by touching outside, not when a button
     * closes it. Types made non-cancelable in onCreateDialog never reach it: 1010, 1023, 1024,
     * 1025, 1032, 1028 once its list has parsed, and 1030 except for a sender that already has a
     * key. Cancelling a microphone calibration prompt (1004, 1005 or 1006) stops the controller
     * and posts the event that returns to the sender/receiver choice, instead of leaving
     * calibration half done.
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        // was passiert, wenn der Dialog abgebrochen wird
        Bundle args = getArguments();
        // The stored type is the mapped one, so an alert opened with code 1601 is handled here as
        // type 4.
        int dialogType = args.getInt("dialogType");

        // Plain alerts 1, 2, 4 and 5, which include the mapped codes 1501 to 1503, 1601 and 1701,
        // as well as the transmission alarm 1011, only clear the pending notification when backed
        // out.
        if (dialogType==1 || dialogType==2 || dialogType==4 || dialogType==5 || dialogType==1011) {
            AppSettings.cancelPendingNotification();

        } else if (dialogType==3) {
            // BabyMonitor App anhalten
            AppSettings.stopControllerService(true);
            // getActivity returns null once the fragment is detached, so finish is wrapped and any
            // failure is ignored after the controller has already been stopped.
            try {
                getActivity().finish();
            } catch(Exception ignored){}

        } else if (dialogType==1001) {
            // ohne Zusage wegen Nutzungsvereinbarung beenden
            AppSettings.firstStartupAlertDialogAcceptedVersion=-1;
            // Backing out of the agreement counts as declining it. The -1 is saved before the
            // controller stops and before finish, so it is persisted even if finishing fails; this
            // matches the Decline button built in onCreateDialog.
            AppSettings.savePreferences();
            // Controller stoppen
            AppSettings.stopControllerService(false);
            try {
                getActivity().finish();
            } catch(Exception ignored){}

        } else if (dialogType==1002) {
            // merken, dass die neuen Funktionen bereits gezeigt wurden
            AppSettings.newFeaturesAlertDialogShownVersion=AppSettings.newFeaturesVersion;
            // persistent speichern
            AppSettings.savePreferences();

        } else if (dialogType==1004 || dialogType==1005 || dialogType==1006) {
            // Controller stoppen
            AppSettings.stopControllerService(false);
            // Start Screen öffnen
            SessionThread.postMessage(BabyPhone.EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER,null,false);

        } else if (dialogType==1030) {
            // Only reachable for a sender that already has a key, because 1030 is made
            // non-cancelable in every other case.
            PipeCipher.removeKeyDialogs();

        } else if (dialogType==1031) {
            // zurück zum Verschlüsselungs-Dialog
            try {
                // Backing out of password entry 1031 returns to the 1030 explanation instead of
                // closing the flow. Since 1030 is non-cancelable for a receiver, a receiver stays
                // in this pair until choosing Quit or confirming a password.
                showAlert(((BabyPhone) getActivity()), 1030);
            } catch(Exception ignored) {}
        }
    }

    /**
     * Opens an email composer prefilled with a license number. The subject is the localized
     * "license number" text, and the body is the number, a blank line, and a localized note. For a
     * number N the body reads "N", two newlines, then the note. Any exception posts an error alert
     * through SessionThread instead of escaping to the button handler that called it.
     */
    static void sendLicenseByMail(BabyPhoneAlertDialogFragment self, String licenseNumber) {
        try {

            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:"));

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, self.getString(R.string.LMO_License_Number));
            shareIntent.putExtra(Intent.EXTRA_TEXT, licenseNumber+"\n\n"+self.getString(R.string.ALERT_BUY_LICENSE_SHARE_LICENSE_NUMBER_OWN_DEVICES));

            // The bare mailto: SENDTO intent acts as selector, so the chooser offers only apps
            // that handle email, while the SEND intent still carries subject and body extras that
            // a mailto URI alone would not.
            shareIntent.setSelector(emailIntent);
            self.startActivity(Intent.createChooser(shareIntent, null));

        } catch (Exception e) {
            // The error alert goes through SessionThread.postMessage as a title and message pair
            // instead of being shown directly from here.
            SessionThread.postMessage(BabyPhone.EventType.SHOW_ALERTDIALOG_TEXT, new String[] {self.getString(R.string.ALERTDIALOG_Title_Error), self.getString(R.string.ALERT_OPEN_MAIL_Failed)}, false);
        }
    }

    /**
     * Builds the dialog for the type stored in the arguments. Depending on the case, the title and
     * message arguments are plain text, numbers, booleans or packed lists. Buttons given a null
     * listener only dismiss. Handlers that need the activity cast getActivity() to BabyPhone, and
     * many wrap that in a try so a click after detaching is ignored. Every case returns a dialog,
     * except that 1023 and 1025 throw for an unknown sensor type. An unknown type gets an error
     * dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        Bundle args = getArguments();
        final int dialogType = args.getInt("dialogType");
        final String message = args.getString("message");
        final String title = args.getString("title");

        switch (dialogType) {
            // Generic OK alert showing the caller's title and message; codes 1501, 1502 and 1503
            // arrive here through showAlert's mapping.
            case 1:
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(getString(R.string.ALERTDIALOG_OK), new AlertOkListener());
                return builder.create();

            // Update-required alert built from caller text: the positive button opens the store,
            // and Close uses UpdateRequiredCloseListener.
            case 2:
                builder.setTitle(title);
                builder.setMessage(message);

                builder.setPositiveButton(getString(R.string.ALERT_UPDATE_REQUIRED_Update_Now), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The pending notification is cleared before the store is opened, so it is
                        // cleared even when openAppStore fails and the exception is ignored.
                        AppSettings.cancelPendingNotification();
                        try {
                            ((BabyPhone) getActivity()).openAppStore(null);
                        } catch (Exception ignored) {}
                    }
                });
                builder.setNeutralButton(getString(R.string.ALERTDIALOG_Close), new UpdateRequiredCloseListener());

                return builder.create();

            // License number form. The message argument holds the current license, and the title
            // argument is a flag telling whether that license is still valid. The typed number is
            // validated on the positive button.
            case 1013: {

                LayoutInflater inflater = getActivity().getLayoutInflater();

                View view=inflater.inflate(R.layout.babyphonealertdialogfragment_licensenumber, null);

                EditText views = (EditText)view.findViewById(R.id.BabyPhoneAlertDialogFragment_licenseNumber_newLicenseInputText);
                // savedInstanceState is non-null only when the fragment is being recreated. An
                // empty saved string is skipped, so the field keeps the layout's own initial
                // content.
                if (savedInstanceState!=null) {
                    // gesicherte Eingabe wiederherstellen
                    String save = savedInstanceState.getString("BabyPhoneAlertDialogFragment_licenseNumber_newLicenseInputText");

                    if (save!=null && save.length()>0) {
                        views.setText(save);
                    }

                }
                final EditText e=views;

                String licenseNumberString;
                String licenseNumberStringForSending=null;
                String currentLicenseNumber=getString(R.string.LMO_LICENSE_NUMBER_Current_License_Number)+"\n";

                // The message counts as an existing license only when it is non-null, non-empty
                // and not the text "null" in any letter case. Otherwise the form shows the "none"
                // text and hides the mail button.
                if (message!=null && !message.equalsIgnoreCase("") && !message.equalsIgnoreCase("null")) {
                    // Lizenz vorhanden, als String speichern
                    licenseNumberStringForSending = AppSettings.normalizeIdentifier(message);
                    licenseNumberString = currentLicenseNumber + licenseNumberStringForSending;
                } else {
                    // keine Lizenz vorhanden
                    licenseNumberString = currentLicenseNumber + getString(R.string.LMO_LICENSE_NUMBER_None);
                }

                // Alert UI vorbereiten
                builder.setTitle(getString(R.string.LMO_License_Number));
                ((TextView) view.findViewById(R.id.BabyPhoneAlertDialogFragment_licenseNumber_message_curent_number)).setText(licenseNumberString);
                ((TextView) view.findViewById(R.id.BabyPhoneAlertDialogFragment_licenseNumber_message_activate_existing_license)).setText(getString(R.string.LMO_LICENSE_NUMBER_Activate_existing_license_on_this_device_Enter_license_number));
                Button sendMail = (Button) view.findViewById(R.id.BabyPhoneAlertDialogFragment_licenseNumber_button_send_current_number_by_mail);

                // The mail button is shown only when a license exists. Its label combines the
                // localized "send mail" and "license number" texts, and it mails the normalized
                // number through sendLicenseByMail.
                if (licenseNumberStringForSending!=null) {

                    sendMail.setText(getString(R.string.ALERTDIALOG_Send_Mail) + " (" + getString(R.string.LMO_License_Number) + ")");
                    final String licenseNumberToSend = licenseNumberStringForSending;
                    sendMail.setOnClickListener(new Button.OnClickListener() {
                        public void onClick(View v) {
                            sendLicenseByMail(BabyPhoneAlertDialogFragment.this, licenseNumberToSend);
                        }
                    });

                } else {
                    // Lizenznummer nicht per email verschicken
                    sendMail.setVisibility(View.GONE);
                }

                builder.setView(view);

                // Add action buttons
                builder.setPositiveButton(getString(R.string.LMO_LICENSE_NUMBER_Activate_License), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cleans the typed input before parsing: each x or X becomes a hyphen, and
                        // newlines and spaces are removed, so "12ab x 34cd" becomes "12ab-34cd".
                        // UUID.fromString then throws IllegalArgumentException for anything not
                        // shaped as five hyphen-separated hexadecimal groups, and the catch below
                        // handles that.
                        String newLicenseNumber=e.getText().toString().replaceAll("x", "-").replaceAll("X", "-").replaceAll("\n", "").replaceAll(" ", "");

                        try {
                            UUID u=UUID.fromString(newLicenseNumber);

                            // The title argument is a flag here, not display text. The string "1"
                            // routes the cleaned number through the 1014 confirmation; any other
                            // title activates at once.
                            if (title.equalsIgnoreCase("1")) {
                                // es besteht bereits eine gültige Lizenz, Aktivierung erst bestätigen lassen
                                BabyPhoneAlertDialogFragment frag = BabyPhoneAlertDialogFragment.newInstance(1014, null, null);
                                // Key speichern für Aktivierung in Confirm Dialog
                                Bundle args = frag.getArguments();
                                // The number is added to the 1014 fragment's arguments before it
                                // is shown, so its click handler can read it back later, including
                                // after recreation.
                                args.putString("licenseNumber_ConfirmActiveDespiteActiveLicense_newLicenseNumber", newLicenseNumber);
                                frag.setArguments(args);
                                // Passing 0 makes showFragment read type 1014 from the arguments,
                                // so the confirmation is tagged "babyPhoneAlert_1014" and replaces
                                // an open one.
                                showFragment(((BabyPhone) getActivity()), frag,0);

                            } else {
                                // neue Lizenz aktivieren
                                activateLicense(BabyPhoneAlertDialogFragment.this, newLicenseNumber);
                            }

                        } catch (IllegalArgumentException iae) {
                            // By the time this runs, the button click has already dismissed the
                            // form, so after this error the user has to open the form again to
                            // retry.
                            SessionThread.postMessage(BabyPhone.EventType.SHOW_ALERTDIALOG_TEXT, new String[]{getString(R.string.ALERTDIALOG_Title_Error), getString(R.string.LMO_LICENSE_NUMBER_Entered_license_number_has_an_invalid_format_Try_again)}, false);
                        }
                    }
                });

                // A null listener simply closes the form; nothing is saved or activated.
                builder.setNegativeButton(getString(R.string.ALERTDIALOG_Cancel), null);

                return builder.create();
            }

            // Confirmation shown when a valid license already exists. Activate uses the number
            // that the 1013 form stored in this fragment's arguments.
            case 1014: {
                builder.setTitle(getString(R.string.ALERTDIALOG_Title_Warning));
                builder.setMessage(getString(R.string.LMO_LICENSE_NUMBER_Current_license_still_valid_Really_activate_entered_license));

                builder.setPositiveButton(getString(R.string.LMO_LICENSE_NUMBER_Activate_License), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        Bundle args = getArguments();
                        // The key must match the one written by the 1013 handler, or
                        // activateLicense receives null.
                        String newLicenseNumber = args.getString("licenseNumber_ConfirmActiveDespiteActiveLicense_newLicenseNumber");
                        activateLicense(BabyPhoneAlertDialogFragment.this, newLicenseNumber);
                    }
                });

                builder.setNegativeButton(getString(R.string.ALERTDIALOG_Cancel), null);

                return builder.create();
            }
            // Asks whether to cancel a subscription. Yes opens the store's subscription list, and
            // No only closes the dialog.
            case 1015: {
                builder.setTitle(getString(R.string.ALERT_LMO_SUBSCRIPTION_CANCEL_CONFIRM_Title));
                final String s = getString(R.string.ALERT_LMO_SUBSCRIPTION_CANCEL_CONFIRM_Message);
                final boolean isDebugBuild = AppSettings.isDebugBuild;
                builder.setMessage(s);

                builder.setPositiveButton(getString(R.string.ALERTDIALOG_Yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // Seite mit Liste der Abos öffnen
                            Intent i2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions"));
                            // ACTION_VIEW on the subscription page; if no app can open it, the
                            // exception is ignored and the dialog simply closes.
                            startActivity(i2);

                        } catch (Exception ignored) {
                        }
                    }
                });
                builder.setNeutralButton(getString(R.string.ALERTDIALOG_No_Cancel), null);

                return builder.create();
            }
            // Risk-free test purchase offer. The message joins two localized texts with a blank
            // line, and the title argument is not displayed but appended to the controller request
            // on Buy.
            case 1016: {
                builder.setTitle(getString(R.string.LMO_RISK_FREE_TEST_INFO_ALERT_Title));
                builder.setMessage(getString(R.string.LMO_RISK_FREE_TEST_INFO_ALERT_Message, getString(R.string.app_name))+"\n\n"+getString(R.string.LMO_RISK_FREE_TEST_REFUND_NOTE_TIME_AND_ONLY_ONCE));

                builder.setPositiveButton(getString(R.string.ALERTDIALOG_Buy_Now), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ((BabyPhone) getActivity()).showProgressTitle(getString(R.string.PROGRESS_Processing));
                        // Shows a progress title, then starts the controller with an
                        // underscore-joined request. With deviceUID "D", TAN "T", appVersion "V"
                        // and title "sku" the string is "7_D_T_V_0_sku". activateLicense builds
                        // the same shape with "_4_" and the license number.
                        AppSettings.startController("7_" + AppSettings.deviceUID + "_" + AppSettings.TAN + "_" + AppSettings.appVersion + "_0_" + title);
                    }
                });

                builder.setNegativeButton(getString(R.string.ALERTDIALOG_Cancel), null);

                return builder.create();

            }
            // Bug report prompt. The positive button calls the activity's sendBugReport, the
            // neutral button opens the FAQ page for the current language code, and Cancel closes.
            case 1017: {
                builder.setTitle(getString(R.string.MISC_Bug_Report));
                builder.setMessage(getString(R.string.ALERT_BUG_REPORT_Message)+"\n\n"+"bugs@app.example"+"\n\n"+getString(R.string.ALERT_BUG_REPORT_Message_See_also_FAQ));

                builder.setPositiveButton(getString(R.string.ALERTDIALOG_Send_Mail), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // Fehlerbericht senden
                            ((BabyPhone) getActivity()).sendBugReport();
                        } catch (Exception e) {
                        }
                    }
                });
                builder.setNeutralButton(getString(R.string.ALERT_BUG_REPORT_Message_FAQ_Button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            BabyPhone mainActivity = (BabyPhone) getActivity();
                            // The FAQ address is built from the CURRENT_LANGUAGE_CODE string
                            // resource, so each translation opens its own language path.
                            mainActivity.openUrl("http://www.app.example/"+mainActivity.getString(R.string.CURRENT_LANGUAGE_CODE)+"/faq");
                        } catch (Exception e) {}
                    }
                });
                builder.setNegativeButton(getString(R.string.ALERTDIALOG_Cancel), null);

                return builder.create();
            }

            // Feature request prompt. Send Mail opens an email composer with a fixed recipient and
            // the feature-request subject.
            case 1018: {
                builder.setTitle(getString(R.string.MISC_Feature_Request));
                builder.setMessage(getString(R.string.ALERT_FEATURE_REQUEST_Message)+"\n\n"+"features@app.example");

                builder.setPositiveButton(getString(R.string.ALERTDIALOG_Send_Mail), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                        emailIntent.setData(Uri.parse("mailto:"));

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"features@app.example"});
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.MISC_Feature_Request));
                        // The body appends the installed version, the isStopped flag and the
                        // language code after four newlines.
                        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.MAIL_FEATURE_REQUEST_Message, getString(R.string.app_name)) + "\n\n\n\n" + getString(R.string.INSTALLED_VERSION) + " " + AppSettings.installedVersion + " " + AppSettings.isStopped + " " + getString(R.string.CURRENT_LANGUAGE_CODE));

                        shareIntent.setSelector(emailIntent);
                        startActivity(Intent.createChooser(shareIntent, null));
                    }
                });
                builder.setNeutralButton(getString(R.string.ALERTDIALOG_Cancel), null);

                return builder.create();
            }

            // Transmission-alarm notice. Its listeners OK and disable-alarm are separate classes,
            // and backing out clears the pending notification in onCancel.
            case 1011:
                builder.setTitle(getString(R.string.ALERT_AUDIOTRANSMISSIONALARM_TRANSMISSION_ACTIVE_Title));
                builder.setMessage(getString(R.string.ALERT_AUDIOTRANSMISSIONALARM_TRANSMISSION_ACTIVE_Message));

                builder.setPositiveButton(getString(R.string.ALERTDIALOG_OK), new TransmissionAlarmOkListener());
                builder.setNeutralButton(getString(R.string.ALERT_AUDIOTRANSMISSIONALARM_TRANSMISSION_ACTIVE_Button_DISABLE_ALARM), new DisableTransmissionAlarmListener());

                return builder.create();

            // Exit prompt with three outcomes: Yes stops the controller and finishes the activity,
            // the neutral button goes through MainMenuListener, and Cancel just closes.
            case 1007:
                builder.setTitle(getString(R.string.ALERT_EXIT_Title));
                builder.setMessage(getString(R.string.ALERT_EXIT_Message, getString(R.string.app_name)));

                builder.setPositiveButton(getString(R.string.ALERT_EXIT_Yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Exit passes true to stopControllerService, as do the quit buttons of
                        // types 3 and 1010, while the agreement, encryption and cancel paths pass
                        // false.
                        AppSettings.stopControllerService(true);
                        // BabyPhone APP beenden
                        try {
                            getActivity().finish();
                        } catch (Exception ignored) {}
                    }
                });
                builder.setNeutralButton(getString(R.string.ALERT_EXIT_Main_Menu), new MainMenuListener(this));
                builder.setNegativeButton(getString(R.string.ALERTDIALOG_Cancel), null);

                return builder.create();

            // Low-volume (1008) and speaker-off (1009) warnings share this layout and the
            // volume-to-maximum button, differing only in message.
            case 1008:
            case 1009:
                builder.setTitle(getString(R.string.ALERTDIALOG_Title_Warning));
                if (dialogType==1008) {
                    builder.setMessage(getString(R.string.ALERT_MAIN_Receiver_Start_Speaker_Low_Volume));
                }
                else if (dialogType==1009) {
                    builder.setMessage(getString(R.string.ALERT_MAIN_Receiver_Start_Speaker_Off));
                }

                builder.setPositiveButton(getString(R.string.ALERT_MAIN_Receiver_Start_Speaker_Warning_Volume_to_maximum), new VolumeToMaximumListener());
                builder.setNeutralButton(getString(R.string.ALERTDIALOG_Cancel), null);

                return builder.create();

            // Camera preview failure. Send Mail opens an email composer to a fixed recipient.
            case 1003:
                builder.setTitle(getString(R.string.ALERTDIALOG_Title_Error));
                builder.setMessage(getString(R.string.ALERT_CAMERA_START_PREVIEW_FAILED_Message) + "\n\nfeatures@app.example");

                builder.setPositiveButton(getString(R.string.ALERTDIALOG_Send_Mail), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                        emailIntent.setData(Uri.parse("mailto:"));

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"features@app.example"});
                        // The subject reuses the feature-request text, while the body uses the
                        // camera-failure text followed by the installed version, the isStopped
                        // flag and the language code.
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.MISC_Feature_Request));
                        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.MAIL_CAMERA_START_PREVIEW_FAILED_Message) + "\n\n\n\n" + getString(R.string.INSTALLED_VERSION) + " " + AppSettings.installedVersion + " " + AppSettings.isStopped + " " + getString(R.string.CURRENT_LANGUAGE_CODE));

                        shareIntent.setSelector(emailIntent);
                        startActivity(Intent.createChooser(shareIntent, null));
                    }
                });
                builder.setNeutralButton(getString(R.string.ALERTDIALOG_Cancel), null);

                return builder.create();

            // Purchase confirmation. The message argument is the license number, formatted into
            // the text asking the user to write it down and also mailed by the negative button.
            case 1027:

                builder.setTitle(getString(R.string.ALERT_BUY_LICENSE_PURCHASE_CONFIRMED_Title));
                builder.setMessage(getString(R.string.ALERT_BUY_LICENSE_PURCHASE_CONFIRMED_Message)+"\n\n"+getString(R.string.ALERT_BUY_LICENSE_YOUR_LICENSE_NUMER_PLEASE_WRITE_IT_DOWN, message));

                builder.setPositiveButton(getString(R.string.ALERTDIALOG_OK), null);
                builder.setNegativeButton(getString(R.string.ALERTDIALOG_Send_Mail) + " (" + getString(R.string.LMO_License_Number) + ")", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sendLicenseByMail(BabyPhoneAlertDialogFragment.this, message);
                    }
                });

                return builder.create();

            // Alarm info, also reached through code 1701. The null neutral Mute listener is
            // replaced in onStart, so Mute does not dismiss through the builder.
            case 5:
                builder.setTitle(title);
                builder.setMessage(message);

                builder.setPositiveButton(getString(R.string.ALERTDIALOG_OK), new AlarmInfoOkListener());
                builder.setNeutralButton(getString(R.string.ALERTDIALOG_Mute_Alarm), null);

                return builder.create();

            // Agreement prompt. It is cancelable, and backing out runs the same decline steps in
            // onCancel as the Decline button here.
            case 1001:

                builder.setTitle(getString(R.string.MISC_Agreement));
                builder.setMessage(getString(R.string.ALERT_AGREEMENT_Message));

                // Accept Button
                builder.setPositiveButton(getString(R.string.ALERT_AGREEMENT_Accept), new AgreementAcceptListener());
                // Decline button
                builder.setNegativeButton(getString(R.string.ALERT_AGREEMENT_Decline), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // die Nutzungsbedingungen wurden nicht akzeptiert
                        AppSettings.firstStartupAlertDialogAcceptedVersion = -1;
                        // in den App Settings speichern
                        AppSettings.savePreferences();

                        // Controller stoppen
                        AppSettings.stopControllerService(false);
                        try {
                            getActivity().finish();     // Main App anhalten
                        } catch (Exception ignore) {
                        }
                    }
                });

                return builder.create();

            // New-features notice showing the caller's message; OK uses NewFeaturesOkListener.
            case 1002:
                builder.setTitle(getString(R.string.ALERT_NEW_FEATURES_Title));
                builder.setMessage(message);

                builder.setPositiveButton(getString(R.string.ALERTDIALOG_OK), new NewFeaturesOkListener());

                return builder.create();

            // Encryption explanation whose text depends on the role and on whether PipeCipher
            // already has a key. Its positive button always leads to password entry 1031.
            case 1030:

                builder.setTitle(getString(R.string.ALERT_END_TO_END_ENCRYPTION_Title));
                String messageText=getString(R.string.ALERT_END_TO_END_ENCRYPTION_PASSWORD_REQUIRED)+"\n\n";
                String positiveButtonText=getString(R.string.ALERT_END_TO_END_ENCRYPTION_OK_activate_encryption);
                String negativeButtonText;
                // A sender's text is rebuilt from empty. With a key it says encryption is active
                // and offers a password change that back can skip; without a key it explains
                // activation in five paragraphs.
                if (AppSettings.isSender) {
                    messageText="";
                    if (PipeCipher.hasKey()) {
                        messageText += getString(R.string.ALERT_END_TO_END_ENCRYPTION_IS_ACTIVE)+"\n\n";
                        messageText += getString(R.string.ALERT_END_TO_END_ENCRYPTION_WANT_TO_CHANGE_PASSWORD)+"\n\n";
                        messageText += "("+getString(R.string.ALERT_END_TO_END_ENCRYPTION_PRESS_BACK_TO_CANCEL)+")\n\n";
                        messageText += getString(R.string.ALERT_END_TO_END_ENCRYPTION_PROMTED_ON_RECEIVER);
                        positiveButtonText=getString(R.string.ALERT_END_TO_END_ENCRYPTION_Change_password);
                    } else {
                        messageText += getString(R.string.ALERT_END_TO_END_ENCRYPTION_WANT_TO_ACTIVATE)+"\n\n";
                        messageText += getString(R.string.ALERT_END_TO_END_ENCRYPTION_WILL_ENCRYPT_DATA)+"\n\n";
                        messageText += getString(R.string.ALERT_END_TO_END_ENCRYPTION_PROMTED_ON_RECEIVER)+"\n\n";
                        messageText += getString(R.string.ALERT_END_TO_END_ENCRYPTION_SET_NEW_PASSWORD_BY_CLICK_ON_LOCK_ICON)+"\n\n";
                        messageText += getString(R.string.ALERT_END_TO_END_ENCRYPTION_ADVISE_TO_ACTIVATE_IT)+" "+getString(R.string.ALERT_END_TO_END_ENCRYPTION_NOTE_INCREASED_DATA_VOLUME);
                    }
                } else {
                    // A receiver keeps the opening "password required" paragraph. If a key is
                    // already present, a note that the current password is wrong is added,
                    // followed by the same-password and lock-icon paragraphs.
                    if (PipeCipher.hasKey()) messageText+=getString(R.string.ALERT_END_TO_END_ENCRYPTION_CURRENT_PASSWORD_WRONG)+"\n\n";
                    messageText+=getString(R.string.ALERT_END_TO_END_ENCRYPTION_SAME_PASSWORD_AS_SENDER_REQUIRED)+"\n\n";
                    messageText+=getString(R.string.ALERT_END_TO_END_ENCRYPTION_SET_NEW_PASSWORD_BY_CLICK_ON_LOCK_ICON);
                }

                builder.setMessage(messageText);

                // The label was chosen above, "change password" for a sender with a key and
                // "activate" otherwise, but both open the 1031 password dialog.
                builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            showAlert(((BabyPhone) getActivity()), 1031);
                        } catch(Exception ignored) {}
                    }
                });

                // positiveButtonText is reused only as a variable. The positive button already
                // received its label, so reassigning it here changes only the negative button,
                // which lets a sender go on without encryption.
                if (AppSettings.isSender) {
                    positiveButtonText = getString(R.string.ALERT_END_TO_END_ENCRYPTION_Do_not_use_encryption);
                    builder.setNegativeButton(positiveButtonText, new NoEncryptionListener());
                } else {
                    // Receiver Button
                    negativeButtonText = getString(R.string.ALERTDIALOG_Quit_BabyPhone, getString(R.string.babyphone));
                    builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // BabyPhone anhalten
                            AppSettings.stopControllerService(false);
                            try {
                                getActivity().finish();     // Main App anhalten
                            } catch (Exception ignore) {
                            }
                            PipeCipher.removeKeyDialogs();
                        }
                    });
                }
                // Sender mit vorhandenem Schlüssel kann den Dialog per BACK schließen, ohne Änderung des Passworts vorzunehmen
                if (!(AppSettings.isSender && PipeCipher.hasKey())) {
                    // DialogFragment applies its own cancelable flag to the dialog it shows, so
                    // both the builder flag and the fragment flag are cleared. The same pair
                    // recurs for every non-cancelable type below.
                    builder.setCancelable(false);
                    setCancelable(false);
                }

                return builder.create();

            // Password entry. It is cancelable for every role, and back returns to 1030 through
            // onCancel.
            case 1031:

                builder.setTitle(getString(R.string.ALERT_END_TO_END_ENCRYPTION_Title));
                messageText=getString(R.string.ALERT_END_TO_END_ENCRYPTION_ENTER_ENCRYPTION_PASSWORD);

                builder.setMessage(messageText);

                // Supply input
                final EditText input = new EditText(getActivity());
                // The visible-password variation shows the typed characters instead of masking
                // them, which helps the same password be entered on sender and receiver.
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                input.setTag("desktop_version_pref_size%200%50");
                builder.setView(input);

                // Mirrors 1030: a sender with a key gets the "change password" label, and everyone
                // else gets "activate".
                if (AppSettings.isSender && PipeCipher.hasKey()) {
                    positiveButtonText = getString(R.string.ALERT_END_TO_END_ENCRYPTION_Change_password);
                } else {
                    positiveButtonText = getString(R.string.ALERT_END_TO_END_ENCRYPTION_OK_activate_encryption);
                }

                builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                    // Hides the soft keyboard through the input's window token first, so it does
                    // not stay on screen after the dialog closes.
                    public void onClick(DialogInterface dialog, int id) {

                        ((InputMethodManager) BabyPhoneAlertDialogFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(), 0);

                        // A password shorter than eight characters opens the 1032 notice instead,
                        // whose OK opens a fresh 1031 without the typed text. "abc1234", with 7
                        // characters, is rejected, and "abcd1234", with 8, proceeds.
                        String pass = input.getText().toString();
                        if (pass == null || pass.length() < 8) {
                            showAlert(((BabyPhone) getActivity()), 1032);
                        } else {

                            ProgressDialogHelper.show(((BabyPhone) getActivity()), 1005, getString(R.string.PROGRESS_Please_Wait), getString(R.string.ALERT_END_TO_END_ENCRYPTION_SETTING_UP), false);

                            // Key in eigenem Thread verarbeiten
                            final BabyPhone mainActivity = ((BabyPhone) getActivity());
                            // Progress dialog 1005 is shown first. EncryptionSetupTask then
                            // receives the password and activity and runs on a new thread, so key
                            // setup stays off the UI thread.
                            new Thread(new EncryptionSetupTask(pass, mainActivity)).start();

                        }

                    }
                });

                // Only a sender with an existing key may keep the current password, matching the
                // back-out allowed in 1030.
                if (AppSettings.isSender && PipeCipher.hasKey()) {
                    builder.setNeutralButton(getString(R.string.ALERT_END_TO_END_ENCRYPTION_Keep_current_password), new KeepPasswordListener());
                }

                // A receiver gets the same Quit action as in 1030: stop the controller, finish the
                // activity, then remove the key dialogs.
                if (!AppSettings.isSender) {
                    // BabyPhone Button
                    negativeButtonText = getString(R.string.ALERTDIALOG_Quit_BabyPhone, getString(R.string.babyphone));
                    builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // BabyPhone anhalten
                            AppSettings.stopControllerService(false);
                            try {
                                getActivity().finish();     // Main App anhalten
                            } catch (Exception ignore) {
                            }
                            PipeCipher.removeKeyDialogs();
                        }
                    });

                }

                // The dialog is created before the editor listener is attached, because
                // PasswordEditorActionListener needs the finished AlertDialog instance.
                AlertDialog pwd = builder.create();

                // Auto Positive über Return bei Softkeyboard
                input.setOnEditorActionListener(new PasswordEditorActionListener(pwd));

                return pwd;

            // Password-too-short notice. It is non-cancelable, so OK is the only way out, and OK
            // returns to 1031 for another try.
            case 1032:

                builder.setTitle(getString(R.string.ALERT_END_TO_END_ENCRYPTION_Title));
                messageText=getString(R.string.ALERT_END_TO_END_ENCRYPTION_PASSWORD_TOO_SHORT)+"\n\n"+getString(R.string.ALERT_END_TO_END_ENCRYPTION_SET_LONGER_PASSWORD_TRY_AGAIN);

                builder.setMessage(messageText);

                builder.setPositiveButton(getString(R.string.ALERTDIALOG_OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            showAlert(((BabyPhone) getActivity()), 1031);
                        } catch(Exception ignored) {}
                    }
                });

                builder.setCancelable(false);
                setCancelable(false);

                return builder.create();

            // Full-version features prompt. The store is opened for this app's package name with
            // ".free" removed, so "com.x.free" becomes "com.x".
            case 1033:
                builder.setTitle(getString(R.string.ALERT_FULL_VERSION_ADDITIONAL_FEATURES_Title));
                builder.setMessage(getString(R.string.ALERT_FULL_VERSION_ADDITIONAL_FEATURES_Message));

                builder.setPositiveButton(getString(R.string.Open_App_Store), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            BabyPhone mainActivity = (BabyPhone) getActivity();
                            // Seite in Play Store öffnen
                            mainActivity.openAppStore(mainActivity.getPackageName().replace(".free", ""));
                        } catch (Exception ignored) {}
                    }
                });
                builder.setNeutralButton(getString(R.string.ALERTDIALOG_Close), null);

                return builder.create();

            // Battery optimization notice. OK asks the system to exempt this package, Cancel
            // closes, and the neutral button uses DozeDoNotShowAgainListener.
            case 1034:
                builder.setTitle(getString(R.string.ALERTDIALOG_Title_Information));
                builder.setMessage(getString(R.string.ALERT_DOZE_DISABLE_Message));

                builder.setPositiveButton(getString(R.string.ALERTDIALOG_OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Without a known package name OK does nothing beyond closing; the request
                        // also needs a "package:" URI built from that name.
                        if (AppSettings.packageName != null) {
                            try {
                                // Ausnahme von der Akku-Optimierung anfragen
                                Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                                intent.setData(Uri.fromParts("package", AppSettings.packageName, null));
                                startActivity(intent);
                            } catch (Exception ignored) {}
                        }
                    }
                });

                builder.setNegativeButton(getString(R.string.ALERTDIALOG_Cancel), null);
                builder.setNeutralButton(getString(R.string.ALERT_RATE_APP_DIALOG_Do_not_show_again), new DozeDoNotShowAgainListener());

                return builder.create();

            // Fatal alert whose only button quits. Backing out in onCancel does the same, stopping
            // the controller with true and finishing the activity.
            case 3: {
                builder.setTitle(title);
                builder.setMessage(message);

                builder.setPositiveButton(getString(R.string.ALERTDIALOG_Quit_BabyPhone, getString(R.string.babyphone)), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // BabyPhone anhalten
                        AppSettings.stopControllerService(true);
                        try {
                            getActivity().finish();     // Main App anhalten
                        } catch (Exception ignore) {
                        }
                    }
                });

                return builder.create();
            }

            // The title argument carries a boolean. Boolean.valueOf yields true only for "true" in
            // any letter case, so null or any other text gives false.
            case 1020: {
                final boolean enabled = Boolean.valueOf(title);
                builder.setTitle(getString(R.string.ALERT_WAKE_SENDER_Title));
                View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_wake_sender_for_snapshot_message, null);
                layout.findViewById(R.id.wakeSenderCheckBoxNotWarnAgain).setOnClickListener(new NotWarnAgainClickListener());
                builder.setView(layout);

                builder.setPositiveButton(getString(R.string.ALERTDIALOG_Yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The controller command is queued first, then the snapshot is requested
                        // with the parsed flag; a failure on the activity side is ignored.
                        AppSettings.enqueueControllerCommand("sendControlMessageRequestActivityForeground", null);

                        try {
                            BabyPhone mainActivity = (BabyPhone) getActivity();
                            mainActivity.videoControls.requestSnapshot(enabled, true);
                        } catch (Exception ignored) {
                        }
                    }
                });
                builder.setNeutralButton(getString(R.string.ALERTDIALOG_No_Cancel), null);

                return builder.create();
            }

            // The title argument packs the purchase history. Tokens separated by "#" are the
            // license ID first and then one token per purchase. A purchase splits on "§" into
            // order ID, a "%"-separated state, purchase time in milliseconds, refund flag "1" and
            // expiry time in milliseconds. Each row added to listAdapter gets its order ID, or
            // "non_refundable", at the same index in orderIDs.
            case 1021: {

                final List<String> orderIDs = new ArrayList<String>();

                final ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.purchase_history_list_item);
                final DateFormat df = DateFormat.getDateInstance();

                // erster Eintrag ist die Lizenz-ID, danach folgen die Käufe
                String licenseID=null;
                int nonSubscriptionPurchases=0;
                String[] licenses=title.split("#");
                for (String licenseData: licenses) {
                    if (licenseID==null) {
                        licenseID = licenseData;
                        continue;
                    }
                    String[] purchases=licenseData.split("§");
                    String orderID=purchases[0];
                    String[] subscriptionState=purchases[1].split("%");
                    // Only state fields 1, 2 and 5 are read, as subscription flag, day count and
                    // risk-free flag; the other positions are skipped.
                    int isSubscription=Integer.valueOf(subscriptionState[1]);
                    int daysRuns=Integer.valueOf(subscriptionState[2]);
                    int riskFreeTest=Integer.valueOf(subscriptionState[5]);
                    long purchased=Long.valueOf(purchases[2]);
                    Date d=new Date(purchased);
                    boolean refunded_canceled=purchases[3].equals("1");
                    long expires=Long.valueOf(purchases[4]);

                    boolean daysRunsNotExpiredNonRefunded=false;
                    String text="";
                    if (isSubscription==0) {
                        text=df.format(d)+": "+daysRuns+" "+getString(R.string.LMO_Days);
                        if (refunded_canceled) text+="\n("+getString(R.string.LMO_Purchase_was_canceled_or_refunded)+")";
                        // nur der erste Kauf ist innerhalb des risk free Zeitraums erstattbar
                        if (riskFreeTest==1 && nonSubscriptionPurchases==0 && System.currentTimeMillis()<daysRuns*86400000L+purchased && !refunded_canceled) {
                            text+="\n\n"+getString(R.string.LMO_Risk_free_test_unsatisfied_click_for_refund)+"\n\n";
                            daysRunsNotExpiredNonRefunded=true;
                        }
                        // The counter increases after the check, so with two in-window risk-free
                        // purchases only the first listed one gets the hint and its real order ID.
                        nonSubscriptionPurchases++;
                    }
                    if (isSubscription==1) {
                        text+=df.format(d)+": "+getString(R.string.LMO_Subscription_started);
                        if (refunded_canceled) text+="\n("+getString(R.string.LMO_Purchase_was_canceled_or_refunded)+")";
                        // A positive expiry time adds the expiry date; 0 or less adds nothing.
                        if (expires>0) text+="\n("+getString(R.string.LMO_Subscription_expired)+": "+df.format(new Date(expires))+")";
                    }
                    // A purchase whose subscription flag is neither 0 nor 1 produces no text and
                    // is skipped, adding to neither list, which keeps each row's position equal to
                    // its index in orderIDs.
                    if (!text.equalsIgnoreCase("")) {
                        listAdapter.add(text);
                        if (daysRunsNotExpiredNonRefunded) {
                            // nonrefunded, risk free, time to return not expired
                            orderIDs.add(orderID);
                        } else {
                            orderIDs.add("non_refundable");
                        }
                    }
                }

                final String licenseIDF=licenseID;

                // With no rows, a single placeholder row is added along with a "non_refundable"
                // entry, so a click at position 0 still finds a matching order ID.
                if (listAdapter.getCount()==0) {
                    listAdapter.add(getString(R.string.LMO_PURCHASE_HISTORY_No_purchases_found));
                    orderIDs.add("non_refundable");
                }

                ListView listView = new ListView(getActivity());

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position is used directly as the index into orderIDs; the sentinel
                        // "non_refundable" makes a click do nothing.
                        String orderID=orderIDs.get(position);
                        if (!orderID.equalsIgnoreCase("non_refundable")) {

                            // On a television device no mail is attempted, and the same "opening
                            // mail failed" alert used by sendLicenseByMail is posted instead.
                            if (AppSettings.isTelevision()) {
                                SessionThread.postMessage(BabyPhone.EventType.SHOW_ALERTDIALOG_TEXT, new String[]{getString(R.string.ALERTDIALOG_Title_Error), getString(R.string.ALERT_OPEN_MAIL_Failed)}, false);

                            } else {

                                // Email Programm öffnen
                                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                                emailIntent.setData(Uri.parse("mailto:"));

                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"refunds@app.example"});
                                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.LMO_RISK_FREE_TEST_MAIL_REQUEST_REFUND_Subject));
                                // The refund mail carries the order ID, license ID and device UID
                                // after the localized request text, followed by the installed
                                // version and language code.
                                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.LMO_RISK_FREE_TEST_REFUND_NOTE_TIME_AND_ONLY_ONCE)+"\n\n"+getString(R.string.LMO_RISK_FREE_TEST_MAIL_REQUEST_REFUND_Message, getString(R.string.app_name)) + "\npid: " + orderID + "\nlid: " + licenseIDF + "\ndid: " + AppSettings.deviceUID + "\n\n" + getString(R.string.INSTALLED_VERSION) + " " + AppSettings.installedVersion + " " + getString(R.string.CURRENT_LANGUAGE_CODE));
                                shareIntent.setSelector(emailIntent);
                                startActivity(Intent.createChooser(shareIntent, null));
                            }
                        }
                    }
                });
                listView.setAdapter(listAdapter);

                builder.setTitle(getString(R.string.LMO_Purchase_History));
                builder.setView(listView);

                builder.setPositiveButton(getString(R.string.ALERTDIALOG_OK), null);

                return builder.create();
            }

            // License info, also reached through code 1601. The positive button opens the license
            // manager, OK uses LicenseInfoOkListener, and backing out clears the pending
            // notification.
            case 4: {
                builder.setTitle(title);
                builder.setMessage(message);

                builder.setPositiveButton(getString(R.string.PSR_License_Manager), new OpenLicenseManagerListener());
                builder.setNeutralButton(getString(R.string.ALERTDIALOG_OK), new LicenseInfoOkListener());

                return builder.create();
            }
            // Alarm built from caller text. Quit stops the controller with true and finishes, and
            // the Mute listener is set in onStart.
            case 1010: {
                builder.setTitle(title);
                builder.setMessage(message);

                builder.setPositiveButton(getString(R.string.ALERTDIALOG_Quit_BabyPhone, getString(R.string.babyphone)), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // BabyMonitor App anhalten
                        AppSettings.stopControllerService(true);
                        try {
                            getActivity().finish();
                        } catch (Exception ignore) {
                        }
                    }
                });
                builder.setNeutralButton(getString(R.string.ALERTDIALOG_Mute_Alarm), null);

                // Non-cancelable, so back cannot hide the alarm; only Quit or the Mute handler act
                // on it.
                builder.setCancelable(false);
                setCancelable(false);

                return builder.create();
            }

            // Calibration start prompt with only a start button. Backing out goes through
            // onCancel, which stops the controller and returns to the role choice.
            case 1004:
                builder.setTitle(getString(R.string.ALERT_MIC_CAL_Title));
                builder.setMessage(getString(R.string.ALERT_MIC_CAL_Message, getString(R.string.app_name), getString(R.string.babyphone)));

                builder.setPositiveButton(getString(R.string.ALERT_MIC_CAL_Start_Calibration), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The sensor flag is set before progress dialog 1002 is shown, so it is
                        // set even if showing the progress fails and is ignored.
                        AppSettings.isSensorAvailable = true;
                        try {
                            ProgressDialogHelper.show(((BabyPhone) getActivity()), 1002, getString(R.string.ALERT_MIC_CAL_Title), getString(R.string.ALERT_MIC_CAL_Running_Message), false);
                        } catch (Exception ignored) {
                        }
                    }
                });

                return builder.create();
            // Calibration error: 1006 reports that no sound was detected, and 1005 a general
            // error. Restart uses MicCalibrationRestartListener.
            case 1005:
            case 1006:
                builder.setTitle(getString(R.string.ALERT_MIC_CAL_Title));
                if (dialogType==1006) {
                    builder.setMessage(getString(R.string.ALERT_MIC_CAL_Error_No_Sound_detected, getString(R.string.app_name)));
                } else {
                    builder.setMessage(getString(R.string.ALERT_MIC_CAL_Error, getString(R.string.app_name)));
                }

                builder.setPositiveButton(getString(R.string.ALERT_MIC_CAL_Restart), new MicCalibrationRestartListener());
                builder.setNeutralButton(getString(R.string.ALERT_MIC_CAL_Adjust_Sensitivity), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Pending AUDIO_REQUEST_MIC_CALIBRATION messages are removed before
                        // switching to the sensitivity dialog 1022, so a queued calibration
                        // request is dropped rather than started afterwards.
                        AppSettings.removePendingMessages(BabyPhone.EventType.AUDIO_REQUEST_MIC_CALIBRATION);
                        try {
                            // zum Dialog wechseln um die Kalibrierung anzupassen
                            showAlert(((BabyPhone) getActivity()), 1022);
                        } catch (Exception e) {
                        }
                    }
                });

                return builder.create();

            // Same two choices as the error dialog, but Adjust opens 1022 without clearing pending
            // calibration messages, and a Cancel button is added.
            case 1019:
                builder.setTitle(getString(R.string.MAIN_Adjust_Microphone));
                builder.setMessage(getString(R.string.ALERT_MIC_CAL_Message_Restart));

                builder.setPositiveButton(getString(R.string.ALERT_MIC_CAL_Start_Calibration), new StartMicCalibrationListener());
                builder.setNeutralButton(getString(R.string.ALERT_MIC_CAL_Adjust_Sensitivity), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // zum Dialog wechseln um die Kalibrierung anzupassen
                            showAlert(((BabyPhone) getActivity()), 1022);
                        } catch (Exception e) {
                        }
                    }
                });
                builder.setNegativeButton(getString(R.string.ALERTDIALOG_Cancel), null);

                return builder.create();

            // Microphone sensitivity dialog. The inflated mic_sensitivity_setter view is the
            // content, and OK is handled by MicSensitivityOkListener.
            case 1022: {

                LayoutInflater inflater = getActivity().getLayoutInflater();

                // Pass null as the parent view because its going in the dialog layout
                View micSensitivityView = inflater.inflate(R.layout.mic_sensitivity_setter, null);

                builder.setTitle(getString(R.string.ALERT_MIC_SENSITIVITY_Title));
                builder.setView(micSensitivityView);

                builder.setPositiveButton(getString(R.string.ALERTDIALOG_OK), new MicSensitivityOkListener());

                return builder.create();
            }

            // Sensor choice for temperature or humidity. The message is the sensor type as a
            // number, and the title packs the sensor names plus the current index, joined by
            // ";_:_;".
            case 1023:
            case 1025: {
                int sensorType = Integer.valueOf(message);

                // letzter Eintrag ist die aktuelle Auswahl, davor die Sensornamen
                final String[] split = title.split(";_:_;");
                // The last token is the pre-selected index. "A;_:_;B;_:_;1" gives items A and B,
                // with B checked.
                Integer init = Integer.valueOf(split[split.length - 1]);

                // als Vector, damit die Auswahl in den Listenern geändert werden kann
                final Vector<Integer> finalInit = new Vector<Integer>();
                // A one-element Vector serves as a mutable holder that the final-captured OK
                // handler and SensorChoiceListener can both reach.
                finalInit.add(init);

                final String[] mSelectItems = new String[split.length - 1];

                for (int i = 0; i < mSelectItems.length; i++) {
                    mSelectItems[i] = split[i];
                }

                // The message must be "1" for ambient temperature or "2" for relative humidity.
                // Other numbers throw here, and non-numeric text already fails in Integer.valueOf
                // above.
                if (sensorType == 1) {
                    // Temperaturfühler auswählen lassen
                    builder.setTitle(getString(R.string.ALERT_SENSOR_TITLE_Select_Sensor_Ambient_Temperature));
                } else if (sensorType == 2) {
                    // Feuchtefühler auswählen lassen
                    builder.setTitle(getString(R.string.ALERT_SENSOR_TITLE_Select_Sensor_Relative_Humidity));
                } else {
                    throw new RuntimeException("Unknown Sensor Type");
                }

                builder.setSingleChoiceItems(mSelectItems, finalInit.get(0), new SensorChoiceListener(finalInit));

                final int finalSensorType = sensorType;
                builder.setPositiveButton(getString(R.string.ALERTDIALOG_OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The sensor is selected by the name at the stored index, not by the index
                        // itself.
                        SensorCache.selectSensor(finalSensorType, mSelectItems[finalInit.get(0)], true);

                        // Choosing a temperature sensor at any index above 0 also opens the unit
                        // dialog 1024; index 0 does not.
                        if (finalSensorType == 1 && finalInit.get(0) > 0) {
                            // auch Temperature Unit
                            showAlert(((BabyPhone) getActivity()), 1024);
                        }

                    }
                });

                builder.setCancelable(false);
                setCancelable(false);

                return builder.create();
            }

            // Temperature unit choice: index 0 is Celsius and index 1 is Fahrenheit.
            case 1024: {
                builder.setTitle(getString(R.string.ALERT_SENSOR_TITLE_Measure_Ambient_Temperature_In));

                final Vector<Integer> toFill = new Vector<Integer>();

                // A stored unit of 2 pre-checks Fahrenheit, and any other value pre-checks
                // Celsius.
                int tempUnit = SensorRegistry.getTemperatureUnit();
                if (tempUnit == 2) {
                    // Fahrenheit
                    toFill.add(1);
                } else {
                    // Celsius
                    toFill.add(0);
                }

                String[] mSelectItems = new String[]{
                        getString(R.string.ALERT_SENSOR_SELECT_MEASURE_UNIT_AMBIENT_TEMPERATURE_Celsius),
                        getString(R.string.ALERT_SENSOR_SELECT_MEASURE_UNIT_AMBIENT_TEMPERATURE_Fahrenheit)
                };

                builder.setSingleChoiceItems(mSelectItems, toFill.get(0), new TemperatureUnitChoiceListener(toFill));

                // The choice listener and the OK listener share the same toFill Vector, so OK sees
                // the last tapped row.
                builder.setPositiveButton(getString(R.string.ALERTDIALOG_OK), new TemperatureUnitOkListener(toFill));

                builder.setCancelable(false);
                setCancelable(false);

                return builder.create();
            }

            // Sensor giveaway notice. The message includes a formatted date and the page address
            // for the current language, and the positive button opens that page.
            case 1026: {
                builder.setTitle(getString(R.string.ALERT_WIN_A_SENSOR_Title));

                // The fixed date text is parsed with a German short-date format, so parsing does
                // not depend on the device locale. It is then reformatted in the device's medium
                // style.
                final DateFormat inputDateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.GERMAN);
                final DateFormat outputDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
                // If parsing fails, the dialog keeps its title and buttons but has no message.
                try {
                    Date outputDate = inputDateFormat.parse("08.11.2014");
                    builder.setMessage(getString(R.string.ALERT_WIN_A_SENSOR_Message, outputDateFormat.format(outputDate)) + "\n\n" + "http://www.app.example/" + getString(R.string.CURRENT_LANGUAGE_CODE) + "/win-a-sensor");

                } catch (ParseException ignored) {}

                builder.setPositiveButton(getString(R.string.ALERTDIALOG_Open_Web_Page), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app.example/" + getString(R.string.CURRENT_LANGUAGE_CODE) + "/win-a-sensor"));
                            startActivity(i);
                        } catch (Exception ignored) {
                        }
                    }
                });
                builder.setNeutralButton(getString(R.string.ALERTDIALOG_Close), null);

                return builder.create();
            }

            // The message is a "%"-separated list of entries, each shaped
            // "number_temporaryHours_subscriptionHours". "A_50_-2%B_-1_100" gives two license rows
            // plus a final do-not-restore row.
            case 1028: {
                // Einträge: Lizenznummer_Stunden temporäre Lizenz_Stunden Abo, getrennt durch %
                String[] entries = message.split("%");
                // Both arrays have one slot more than there are entries, for the do-not-restore
                // choice at the end.
                final String[] licenseNumbers = new String[entries.length + 1];
                String[] items = new String[entries.length + 1];
                AlertDialog restoreDialog = null;
                try {
                    for (int idx = 0; idx < entries.length; idx++) {
                        String[] parts = entries[idx].split("_");
                        int temporaryHours = Integer.valueOf(parts[1]);
                        int subscriptionHours = Integer.valueOf(parts[2]);
                        licenseNumbers[idx] = parts[0];
                        items[idx] = getString(R.string.LMO_Temporary_License) + "\n";
                        if (temporaryHours == -1) {
                            items[idx] += getString(R.string.LMO_License_Status_No_Temporary_License);
                        } else {
                            // Temporary hours are shown as days and hours using integer division
                            // and the remainder by 24, so 50 reads as 2 days, 2 hours; -1 means no
                            // temporary license.
                            items[idx] += temporaryHours / 24 + " " + getString(R.string.LMO_License_Status_days) + ", " + temporaryHours % 24 + " " + getString(R.string.LMO_License_Status_hours);
                        }
                        items[idx] += "\n";
                        items[idx] += getString(R.string.LMO_Subscription) + "\n";
                        if (subscriptionHours == -1) {
                            items[idx] += getString(R.string.LMO_License_Status_No_Subscription_License);
                        } else if (subscriptionHours == -2) {
                            items[idx] += getString(R.string.LMO_License_Status_Subscription_License_Active);
                        } else {
                            // -1 means no subscription and -2 an active one. Any other value is
                            // the time left after cancelling, shown in whole days only, so 100
                            // hours shows 4 days.
                            items[idx] += getString(R.string.LMO_License_Status_Subscription_License_Canceled_Time_Left) + " " + subscriptionHours / 24 + " " + getString(R.string.LMO_License_Status_days);
                        }
                        items[idx] += "\n";
                        items[idx] += getString(R.string.LMO_License_Number) + ": " + AppSettings.normalizeIdentifier(parts[0]);
                    }
                    // "norestore" marks the last row, which the OK handler skips.
                    licenseNumbers[entries.length] = "norestore";
                    items[entries.length] = getString(R.string.ALERT_LMO_CHOOSE_LICENSE_FOR_RESTORE_Do_not_restore);
                    builder.setTitle(getString(R.string.ALERT_LMO_CHOOSE_LICENSE_FOR_RESTORE_Title));

                    final Vector<Integer> choice = new Vector<Integer>();
                    choice.add(0);
                    // The first license row is pre-selected. RestoreLicenseChoiceListener receives
                    // the same choice Vector that OK reads.
                    builder.setSingleChoiceItems(items, choice.get(0), new RestoreLicenseChoiceListener(choice));
                    builder.setPositiveButton(getString(R.string.ALERTDIALOG_OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String selected = licenseNumbers[choice.get(0)];
                            // Activation goes through activateLicense, which validates the number
                            // as a UUID, since these numbers are not parsed anywhere earlier.
                            if (selected != null && !"norestore".equals(selected)) {
                                activateLicense(BabyPhoneAlertDialogFragment.this, selected);
                            }
                        }
                    });
                    // Set only after the list has parsed. An exception in the loop skips these
                    // calls, so the error dialog built in the catch stays cancelable.
                    builder.setCancelable(false);
                    setCancelable(false);
                    restoreDialog = builder.create();
                } catch (Exception ignored) {
                    // An unreadable list gets an error dialog; DialogFragment cannot show null.
                    restoreDialog = builder.setTitle("Error").setMessage("Please write a bug report with the following content:\n\nUnreadable license list: "+message).setPositiveButton(getString(R.string.ALERTDIALOG_OK), null).create();
                }
                return restoreDialog;
            }

            // Wi-Fi Direct start failure. The message is a boolean text, and only "true" in any
            // case adds the alternative-connection hint and button.
            case 1029: {
                boolean useAltConnectivity = Boolean.valueOf(message);
                builder.setTitle(getString(R.string.ALERTDIALOG_Title_Error));
                String failedText = getString(R.string.ALERT_FAILED_TO_START_IN_WIFI_DIRECT_MODE);
                builder.setMessage(useAltConnectivity
                        ? failedText + "\n\n" + getString(R.string.ALERT_WIFIDIRECT_USE_ALT_CONNECTIVITY_ON_PROBLEMS, getString(R.string.ALERT_WIFIDIRECT_BUTTON_USE_ALT_CONNECTIVITY))
                        : failedText);
                builder.setPositiveButton(getString(R.string.ALERTDIALOG_Close), null);
                if (useAltConnectivity) {
                    // The title argument is passed untouched to AlternativeConnectionListener;
                    // this case does not display it.
                    builder.setNeutralButton(getString(R.string.ALERT_WIFIDIRECT_BUTTON_USE_ALT_CONNECTIVITY), new AlternativeConnectionListener(title));
                }

                return builder.create();
            }

            // Version mismatch: Update opens the store, the web button opens the explanation page,
            // and Close uses VersionMismatchCloseListener. Both of the first two clear the pending
            // notification first.
            case 1035:
                builder.setTitle(getString(R.string.ALERT_VERSION_MISMATCH_Title));
                builder.setMessage(getString(R.string.ALERT_VERSION_MISMATCH_Message, getString(R.string.app_name)) + "\n\n" + getString(R.string.ALERT_VERSION_MISMATCH_Message_note_causes_solutions_website) + "\nhttps://www.app.example/auto/version-mismatch");

                builder.setPositiveButton(getString(R.string.ALERT_UPDATE_REQUIRED_Update_Now), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AppSettings.cancelPendingNotification();
                        try {
                            ((BabyPhone) getActivity()).openAppStore(null);
                        } catch (Exception ignored) {}
                    }
                });
                builder.setNegativeButton(getString(R.string.ALERTDIALOG_Open_Web_Page), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AppSettings.cancelPendingNotification();
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app.example/auto/version-mismatch"));
                            startActivity(intent);
                        } catch (Exception ignored) {}
                    }
                });
                builder.setNeutralButton(getString(R.string.ALERTDIALOG_Close), new VersionMismatchCloseListener());

                return builder.create();

            case 1036:
                builder.setTitle(getString(R.string.ALERT_VERIFY_CODE_RECEIVER_Title));
                // The message argument, the code to verify, is appended directly to the localized
                // text with no separator. It is also the text that the Share button set up in
                // onStart sends.
                builder.setMessage(getString(R.string.ALERT_VERIFY_CODE_RECEIVER_Message) + message);

                builder.setPositiveButton(getString(R.string.ALERTDIALOG_OK), new VerifyCodeOkListener());
                // Listener wird in onStart gesetzt
                builder.setNeutralButton(getString(R.string.ALERTDIALOG_Share), null);

                return builder.create();

            case 1037: {
                // Titel und Nachricht getrennt durch %
                String[] parts = title.split("%");
                builder.setTitle(parts[0]);
                builder.setMessage(parts[1]);

                builder.setPositiveButton(getString(R.string.ALERTDIALOG_OK), new SharedMessageOkListener());
                // Listener wird in onStart gesetzt
                builder.setNeutralButton(getString(R.string.ALERTDIALOG_Share), null);

                return builder.create();
            }

            default:
                // Unknown types get an error dialog naming the type number instead of an
                // exception, so a bad code still produces a visible dialog.
                return builder.setTitle("Error").setMessage("Please write a bug report with the following content:\n\nUnknown BabyPhoneAlertDialogFragment "+dialogType+"\n\nThanks for your help!").create();

        }
    }

    /**
     * Activates a license number for three callers: the 1013 form, the 1014 confirmation and the
     * 1028 restore choice. It parses the number as a UUID again, shows a progress title, and
     * starts the controller with an underscore-joined request. A number that does not parse posts
     * the same invalid-format alert as the 1013 form, and the controller is not started.
     */
    static void activateLicense(BabyPhoneAlertDialogFragment self, String newLicenseNumberCleaned) {
        try {
            UUID u = UUID.fromString(newLicenseNumberCleaned);
            ((BabyPhone) self.getActivity()).showProgressTitle(self.getString(R.string.PROGRESS_Processing));
            // With deviceUID "D", TAN "T", appVersion "V" and number "N" the request is
            // "7_D_T_V_4_N"; only the fourth field and the final value differ from the 1016
            // purchase request.
            AppSettings.startController("7_" + AppSettings.deviceUID + "_" + AppSettings.TAN + "_" + AppSettings.appVersion + "_4_" + newLicenseNumberCleaned);
        } catch (IllegalArgumentException iae2) {
            SessionThread.postMessage(BabyPhone.EventType.SHOW_ALERTDIALOG_TEXT, new String[]{self.getString(R.string.ALERTDIALOG_Title_Error), self.getString(R.string.LMO_LICENSE_NUMBER_Entered_license_number_has_an_invalid_format_Try_again)}, false);
        }
    }

}
