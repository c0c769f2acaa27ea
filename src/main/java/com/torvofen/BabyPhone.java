/*
 * Runs every screen of the app from one activity. showScreen swaps the layout named by
 * AppSettings.currentScreen and wires its views, onClick routes every button by view id, and
 * sessions start by passing underscore-joined command strings to AppSettings.startController. Many
 * actions are posted as EventType values through SessionThread.postMessage, and MessageHandler
 * handles messages whose what field is an EventType ordinal, one switch case per ordinal. On the
 * sender side the activity owns the camera through a CameraHolder shown in a CameraPreview; on the
 * receiver side it shows snapshot bitmaps through VideoControls and talk-back dialogs watched by
 * TalkbackMonitor. Lifecycle methods register the activity with AppSettings in onResume, enqueue a
 * controller command for each transition, and release the camera and wake lock in onPause.
 */
package com.torvofen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import billing.AdBannerView;
import com.belneto.wifibabymonitor.AutoSizeTextWatcher;
import com.belneto.wifibabymonitor.free.R;
import shortcut.ShortcutHelper;
import java.util.concurrent.locks.ReentrantLock;
import android.Manifest;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import androidx.core.app.ActivityCompat;
import app.crypto.PipeCipher;
import java.util.concurrent.atomic.AtomicBoolean;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;
import android.app.AlertDialog;
import android.os.Message;
import android.text.TextUtils;
import alarm.AlarmState;
import com.amazon.device.iap.model.Product;
import com.android.billingclient.api.p_2;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;
import org.json.JSONObject;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Single activity that handles clicks for every screen; the current screen name in AppSettings
 * decides where back navigation goes.
 *
 * WakelockTimeout is suppressed because the lock is acquired without a timeout and released in
 * onPause.
 */
@SuppressLint({"ViewConstructor", "DefaultLocale", "WakelockTimeout"})
@SuppressWarnings("deprecation")
public class BabyPhone
        extends AppCompatActivity implements View.OnTouchListener, View.OnClickListener {

    // Polls the "audioTransmitter" entry of AppSettings.settingsMap and posts
    // AUDIO_UPDATE_TALKBACK_DIALOG each time the value moves onto or off 3, so case 18 of
    // MessageHandler can swap the wait and speak dialogs. A new instance is started by case 17 and
    // stopped by clearing running; nothing joins the thread.
    final class TalkbackMonitor extends Thread {

        /**
         * Volatile so a false written on the UI thread by stopBackgroundWork or case 17 is seen by
         * the loop, which then ends within about one 10 ms sleep.
         */
        volatile boolean running = true;

        @Override
        public final void run() {
            // Starts at 0, so a transmitter already at 3 on the first pass posts an update at
            // once.
            int oldState = 0;

            while (running) {
                Integer transmitterState = (Integer) AppSettings.settingsMap.get("audioTransmitter");
                int currentState;

                // Value 3 is the state in which case 18 builds the speak dialog; any other value,
                // or a missing entry, counts as 0.
                if (transmitterState != null && transmitterState.intValue() == 3) {
                    currentState = 1;
                }
                else {
                    currentState = 0;
                }

                // Rechecking running keeps a monitor that was stopped during this pass from
                // posting one more update.
                if (currentState != oldState && running) {
                    SessionThread.postMessage(EventType.AUDIO_UPDATE_TALKBACK_DIALOG, null, false);
                }

                oldState = currentState;

                try {
                    // Polls every 10 ms; an interrupt only ends the sleep early and the loop goes
                    // on while running is true.
                    Thread.sleep(10);
                }
                catch (InterruptedException e) {
                }
            }
        }
    }


    protected String logTag = "BabyPhone";

    /**
     * main screen view
     */
    View mainView;


    /**
     * textual status informations
     */
    AutoResizeTextView snapshotTimeText;

    // Created in onCreate as a SCREEN_DIM wake lock, acquired in onResume only when keepScreenOn
    // is set, and released in onPause if held.
    PowerManager.WakeLock wakeLock;

    /**
     * container for web camera preview
     */
    ViewGroup previewContainer;

    /**
     * web camera preview
     */
    CameraPreview previewView;

    // The talk-back dialog built by createTalkbackWaitDialog or createTalkbackSpeakDialog;
    // stopBackgroundWork and case 18 dismiss the old one before the field is overwritten.
    ProgressDialog progressDialog;
    // Its VISIBLE state is read across the class as the sign that a multiple-snapshot series is in
    // progress: onClick, onResume and case 0 check it before asking for a single snapshot or
    // adding seconds to the time text.
    View multipleSnapshotsProgressBar;

    /**
     * used to start/stop the web camera preview
     */
    CameraHolder cameraController;

    /**
     * used to show and rotate previously captured snapshot
     */
    ImageView previewImage;

    // Last bitmap received in case 0; applyPreviewRotation always builds the shown image from this
    // original, so repeated rotations do not stack filtering.
    Bitmap frameBitmap;

    // Registered for ACTION_SHUTDOWN at the end of onCreate and unregistered and cleared in
    // onDestroy.
    ActionShutdownReceiver shutdownReceiver = null;

    // Spinner shown by updateClockDisplay(false) while a single snapshot is pending; case 0 and
    // case 3 hide it again.
    View snapshotProgressBar;

    // Created in onCreate only for non-debug, non-television builds, so every use checks for null.
    AdBannerView adView;

    /**
     * Rotation in degrees; 90 and 270 are the only values treated as portrait. 90 matches
     * ROTATION_0 on a portrait-natural device until onCreate recomputes it.
     */
    public int displayRotation = 90;

    /**
     * Screen rotation in degrees.
     */
    public static int screenRotation;

    // Keeps the onCreate bundle until the password screen restores its text from it; showScreen
    // then sets it to null so the text is restored only once.
    protected Bundle savedState = null;

    // The no-argument Handler constructor binds this handler to the looper of the thread creating
    // the activity; onDestroy sets the field to null.
    protected MessageHandler handler = new MessageHandler();

    // The running TalkbackMonitor or null; any code that replaces it first sets running to false
    // on the old one.
    TalkbackMonitor talkbackThread = null;

    VideoControls videoControls;

    // Builds the VideoControls helper eagerly so onClick, onResume and MessageHandler can use it
    // without null checks.
    public BabyPhone() {
        super();

        this.videoControls = new VideoControls();
    }

    // Starts a session from a stored start configuration, used by the quick start button and by
    // the shortcut extra in onResume. "AS_PREVIOUS_SESSION" is first mapped through
    // getPreferenceKey; after that only the two keys it can return are acted on, and any other key
    // or null does nothing. The two branches repeat the onClick handlers for
    // buttonStartConnectToLatestSender and buttonStartAllowTrustedReceiverOnly.
    protected void connectToSession(String preferenceKey) {
        if ("AS_PREVIOUS_SESSION".equals(preferenceKey)) {
            preferenceKey = this.getPreferenceKey();
        }

        if (preferenceKey == null) {
            return;
        }

        // Reconnecting as receiver needs the stored device data checked by hasConnectionInfo;
        // without it only a toast is shown and no controller is started.
        if (preferenceKey.equals("bpm_receiver_ConnectToLatestSender")) {
            if (hasConnectionInfo()) {

                // The configuration is stored before starting so a later quick start picks the
                // same mode again.
                AppSettings.setStartConfigurationLastSession(preferenceKey);

                AppSettings.setSender(false);

                // Must follow setSender, because updateSecureFlag chooses the window flag from
                // AppSettings.isSender.
                this.updateSecureFlag();

                // Clears any code typed on the password screen, so this start does not carry it
                // over.
                AppSettings.enteredSenderPassword = null;

                // The progress dialog is requested before the controller starts; showScreen's
                // dismissProgress call clears it when a new screen is drawn.
                this.showProgress();

                AppSettings.startController(AppSettings.buildSenderUrlParams());
            }
            else {
                this.showToast(this.getString(R.string.TOAST_COULD_NOT_CONNECT_TO_LATEST_SENDER), Toast.LENGTH_LONG);
            }
        }
        else if (preferenceKey.equals("bpm_sender_AllowTrustedReceiverOnly")) {
            // The sender branch has no precondition here; the start_as_sender screen is where the
            // trusted-only button is disabled when no earlier sender session succeeded.
            AppSettings.setStartConfigurationLastSession(preferenceKey);

            AppSettings.setSender(true);

            this.updateSecureFlag();

            this.showProgress();

            AppSettings.startController(AppSettings.buildDefaultParams());
        }
    }

    /**
     * clear pending messages before the activity finishes
     */
    @Override
    public final void finish() {
        // delete old messages
        AppSettings.pendingMessages.removeAllElements();

        if (AppSettings.isTelevision()) {
            AppSettings.clearBannerNotification();
        }

        super.finish();
    }

    // Maps the stored last-session configuration by prefix: every value starting "bpm_sender"
    // becomes "bpm_sender_AllowTrustedReceiverOnly" and every value starting "bpm_receiver"
    // becomes "bpm_receiver_ConnectToLatestSender". So a session last started with
    // "bpm_sender_AddTrustedReceiverTemporarily" quick-starts as a trusted-only sender. Null, or
    // any other prefix, gives null.
    protected String getPreferenceKey() {
        String buttonPreference = null;

        if (AppSettings.startConfigurationLastSession != null) {
            if (AppSettings.startConfigurationLastSession.startsWith("bpm_sender")) {
                buttonPreference = "bpm_sender_AllowTrustedReceiverOnly";
            }
            else if (AppSettings.startConfigurationLastSession.startsWith("bpm_receiver")) {
                buttonPreference = "bpm_receiver_ConnectToLatestSender";
            }
        }

        return buttonPreference;
    }

    // Gives the quick start label for the pick screen; null means no quick start is offered and
    // showScreen hides layoutQuickStart. The receiver label needs hasConnectionInfo, the sender
    // label a non-empty deviceUID and an earlier successful sender session, the same test that
    // enables buttonStartAllowTrustedReceiverOnly on start_as_sender.
    protected String getSessionTitle() {
        String buttonPreference = this.getPreferenceKey();

        if (buttonPreference == null) {
            return null;
        }

        if (buttonPreference.equals("bpm_receiver_ConnectToLatestSender")) {
            if (hasConnectionInfo()) {
                return this.getString(R.string.PSR_Receiver_with_Parents);
            }
        }
        else if (buttonPreference.equals("bpm_sender_AllowTrustedReceiverOnly")) {
            if (!AppSettings.deviceUID.equals("") && AppSettings.wasSuccessfulSenderInPast) {
                return this.getString(R.string.PSR_Sender_with_Baby);
            }
        }

        return null;
    }

    /**
     * true if the data needed to reconnect to the latest sender is stored
     */
    private static boolean hasConnectionInfo() {
        // The same test gates connectToSession, getSessionTitle and the start_as_receiver screen,
        // so they agree on whether reconnecting is offered.
        return !AppSettings.deviceUID.equals("") &&
                AppSettings.lastSenderDeviceUID != null &&
                !AppSettings.TAN.equals("");
    }

    // Reports the local torch state to the other side, only when this device is the sender. States
    // -1, 0 and 1 map to the disabled, off and on commands; any other value, such as the pending
    // state 2 that onClick sets on receivers, sends nothing.
    static void sendTorchState() {
        if (AppSettings.isSender) {
            if (AppSettings.torchState == -1) {
                AppSettings.enqueueControllerCommand("sendControlMessageSenderTorchDISABLED", null);
            }
            else if (AppSettings.torchState == 0) {
                AppSettings.enqueueControllerCommand("sendControlMessageSenderTorchOFF", null);
            }
            else if (AppSettings.torchState == 1) {
                AppSettings.enqueueControllerCommand("sendControlMessageSenderTorchON", null);
            }
        }
    }


    /**
     * open android app store with given package id
     */
    public final void openAppStore(String packageId) {
        // A null id means the store page of this app itself, as used by the rate dialog in case
        // 57.
        if (packageId == null) {
            packageId = this.getPackageName();
        }

        try {
            boolean debug = AppSettings.isDebugBuild;

            // For these two package ids under two language codes an information alert is shown
            // instead of opening the store; the two branches differ only in the language code they
            // test.
            if ("zhs".equalsIgnoreCase(this.getString(R.string.CURRENT_LANGUAGE_CODE)) &&
                    ("com.example.wifibabymonitor".equalsIgnoreCase(packageId) ||
                            "com.torvofen".equalsIgnoreCase(packageId))) {
                showAlertDialog(
                        0,
                        new String[]{
                                this.getString(R.string.ALERTDIALOG_Title_Information),
                                this.getString(R.string.ALERT_APP_STORE_app_not_available_try_alternative_store) +
                                        "\n\n- Amazon App Store"
                        }
                );
            }
            else if ("jpn".equalsIgnoreCase(this.getString(R.string.CURRENT_LANGUAGE_CODE)) &&
                    ("com.example.wifibabymonitor".equalsIgnoreCase(packageId) ||
                            "com.torvofen".equalsIgnoreCase(packageId))) {
                showAlertDialog(
                        0,
                        new String[]{
                                this.getString(R.string.ALERTDIALOG_Title_Information),
                                this.getString(R.string.ALERT_APP_STORE_app_not_available_try_alternative_store) +
                                        "\n\n- Amazon App Store"
                        }
                );
            }
            else {
                // If no installed app handles the market scheme, startActivity throws
                // ActivityNotFoundException, which the catch below turns into an error alert.
                this.startActivity(
                        new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + packageId)
                        )
                );
            }
        }
        catch (Exception e) {
            showAlertDialog(
                    0,
                    new String[]{
                            this.getString(R.string.ALERTDIALOG_Title_Error),
                            this.getString(R.string.ALERT_UPDATE_REQUIRED_Failed_open_app_store)
                    }
            );
        }
    }

    // Opens an email chooser prefilled with subject and body, or shows an error alert when no app
    // can take it.
    final void sendBugReport() {
        // send bug report
        try {
            // The mailto selector limits the chooser to mail apps, while the ACTION_SEND intent
            // carries address, subject and body.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(
                    Intent.EXTRA_EMAIL, new String[]{"bugs@mail.example"}
            );
            sendIntent.putExtra(
                    Intent.EXTRA_SUBJECT, this.getString(R.string.MISC_Bug_Report)
            );
            // After blank lines the body appends the installed version string, the isStopped flag
            // and the language code of the current resources.
            sendIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    this.getString(R.string.MAIL_BUG_REPORT_Message) + "\n\n\n\n" +
                            this.getString(R.string.INSTALLED_VERSION) + " " +
                            AppSettings.installedVersion + " " +
                            AppSettings.isStopped + " " +
                            this.getString(R.string.CURRENT_LANGUAGE_CODE));

            sendIntent.setSelector(intent);

            this.startActivity(Intent.createChooser(sendIntent, null));
        }
        catch (Exception e) {
            showAlertDialog(
                    0,
                    new String[]{
                            this.getString(R.string.ALERTDIALOG_Title_Error),
                            this.getString(R.string.ALERT_OPEN_MAIL_Failed)
                    }
            );
        }
    }


    /**
     * open a web page
     */
    public final void openUrl(final String url) {
        // Television devices open the page in ActivityWebView with the address in the "url" extra;
        // other devices hand it to any ACTION_VIEW handler. A failure shows an alert naming the
        // address.
        try {
            if (AppSettings.isTelevision()) {
                Intent intent = new Intent(this, ActivityWebView.class);
                intent.putExtra("url", url);
                this.startActivity(intent);
            }
            else {
                this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        }
        catch (Exception e) {
            showAlertDialog(
                    0,
                    new String[]{
                            this.getString(R.string.ALERTDIALOG_Title_Error),
                            this.getString(R.string.ALERT_Open_Browser_Failed, url)
                    }
            );
        }
    }

    /**
     * release the web camera
     */
    final void releaseCamera() {
        // Tears down the camera in an order that keeps callbacks off a dead camera, then nulls
        // cameraController so the next showScreen on the main screen opens a new one.
        if (this.cameraController != null) {
            // clear callback
            if (this.previewView != null) {
                // Detaching the holder first makes surfaceChanged and surfaceDestroyed return
                // early while the camera closes.
                this.previewView.cameraHolder = null;
            }

            // Tells case 1 of MessageHandler not to attach a preview callback during release;
            // showScreen sets it back to false after opening the camera again.
            AppSettings.cameraReleasing = true;

            // set preview
            this.cameraController.setPreviewSurface(null);

            // close camera
            this.cameraController.closeCamera(true);

            // release camera
            CameraHolder holder = this.cameraController;
            // Release happens under the lock, so code holding the lock sees running and
            // camera change together.
            ReentrantLock lock = holder.lock;
            lock.lock();
            holder.running = false;
            Camera camera = holder.camera;
            if (camera != null) {
                camera.release();
            }
            holder.camera = null;
            lock.unlock();

            // A null controller is what makes showScreen reopen the camera, e.g. after the camera
            // switch button.
            this.cameraController = null;
        }

        // Only the sender drops its preview views; previewView is nulled so showScreen creates a
        // fresh CameraPreview.
        if (AppSettings.isSender &&
                this.previewContainer != null) {
            this.previewContainer.removeAllViews();
            this.previewView = null;
        }
    }

    /**
     * stop the talkback monitor and dismiss the progress dialog
     */
    final void stopBackgroundWork() {
        // talk back
        if (this.talkbackThread != null) {
            // Clearing running ends the monitor's loop after its current sleep; the thread is not
            // joined.
            this.talkbackThread.running = false;
            this.talkbackThread = null;
        }

        // progress dialog
        if (this.progressDialog != null) {
            // Dismisses the talk-back dialog and clears the field so onPause and case 18 see no
            // dialog.
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(this.logTag, "onActivityResult " + requestCode + " " + resultCode + " " + data);

        // Request code 3 here belongs to an activity result, a separate channel from the camera
        // permission request that also uses 3 in onRequestPermissionsResult.
        if (requestCode == 3 && Build.VERSION.SDK_INT >= 24) {
            if (AppSettings.notificationManager != null) {
                if (AppSettings.notificationManager.isNotificationPolicyAccessGranted()) {
                    this.showToast(
                            this.getString(R.string.MAIN_NOTIFICATION_POLICY_ACCESS_REQUEST_TOAST_Permission_granted_successfully),
                            Toast.LENGTH_LONG
                    );
                    // Once access is granted, the ringer setting is restored.
                    VolumeController.restoreRinger();
                }
                else {
                    this.showToast(
                            this.getString(R.string.MAIN_NOTIFICATION_POLICY_ACCESS_REQUEST_TOAST_Enable_slider_next_to_app_name),
                            Toast.LENGTH_LONG
                    );

                    // When access is still missing, the drawer message is posted again and pending
                    // permission requests are refreshed, so the user is asked again.
                    SessionThread.postMessage(
                            BabyPhone.EventType.NOTIFICATION_POLICY_ACCESS_SHOW_PERMISSION_REQUEST,
                            null, false
                    );
                    PermissionHelper.refreshPermissionRequests(this);
                }
            }
        }
        // Request code 4 is the overlay permission; canDrawOverlays exists only from API 23.
        if (requestCode == 4 && Build.VERSION.SDK_INT >= 23) {
            if (Settings.canDrawOverlays(this)) {
                this.showToast(
                        this.getString(R.string.MAIN_NOTIFICATION_POLICY_ACCESS_REQUEST_TOAST_Permission_granted_successfully),
                        Toast.LENGTH_LONG
                );
            }
            else {
                this.showToast(
                        this.getString(R.string.MAIN_NOTIFICATION_POLICY_ACCESS_REQUEST_TOAST_Enable_slider_next_to_app_name),
                        Toast.LENGTH_LONG
                );

                SessionThread.postMessage(
                        BabyPhone.EventType.NOTIFICATION_DRAWER_ADD_MSG_PERMISSION_REQUEST_SYSTEM_ALERT_WINDOW,
                        null, false
                );
                PermissionHelper.refreshPermissionRequests(this);
            }
        }
    }

    // Ends a talk-back press, from ACTION_UP in onTouch and with a null event from case 19. A
    // press shorter than 800 ms also posts a hint to hold the button: down at 1000 ms and up at
    // 1500 ms gives 500, so the hint is shown. Transmission message 4 is sent in every case, the
    // same one onPause sends when talk-back is active.
    final void handleTalkbackTouch(MotionEvent event) {
        // a short tap only shows a hint to hold the button
        if (event != null && (event.getEventTime() - event.getDownTime() < 800)) {
            SessionThread.postMessage(
                    EventType.TOAST_SHORT,
                    this.getString(R.string.PROGRESS_RECEIVERTALKBACK_Hold_to_speak),
                    false
            );
        }

        AppSettings.sendTransmissionMessage(4);
    }

    /**
     * Interface to turn brightness flash light on or off on photo camera
     */
    final void setCameraTorch(boolean enabled) {
        // Does nothing on a receiver. On a sender, a missing camera or a failed setTorch sets the
        // state to -1, which sendTorchState reports as disabled; on success torchState is left
        // unchanged here.
        if (AppSettings.isSender) {
            if (this.cameraController != null) {
                if (!this.cameraController.setTorch(enabled)) {
                    // failed
                    AppSettings.setTorchState(-1);
                }
            }
            else {
                // failed
                AppSettings.setTorchState(-1);
            }
        }
    }

    // Senders get FLAG_SHOW_WHEN_LOCKED so the window can appear over the lock screen; receivers
    // have it cleared. Callers run this after setSender.
    protected final void updateSecureFlag() {
        if (AppSettings.isSender) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        else {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }

    // Layouts differ between variants, so a missing id is skipped instead of failing; the two
    // helpers below follow the same rule.
    protected final void setClickListenerById(int id) {
        View view = this.findViewById(id);

        if (view != null) {
            view.setOnClickListener(this);
        }
    }

    protected final void setViewVisibility(int viewRefId, int visibility) {
        View view = this.findViewById(viewRefId);
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    protected final void requestFocusById(int id) {
        View view = this.findViewById(id);

        if (view != null) {
            view.requestFocus();
        }
    }

    // Styles the toolbar, rebuilds its menu and sets item visibility from the current session
    // state; showScreen calls it on every redraw unless isStopped is set.
    protected final void setupToolbar() {
        View toolbar = this.findViewById(R.id.Toolbar);

        BabyPhone.styleToolbar(toolbar, this, 0);

        if (toolbar != null) {
            Toolbar toolbarView = ((Toolbar) toolbar);
            // Menu clicks go to MenuItemClickListener, not to this activity's onClick.
            toolbarView.setOnMenuItemClickListener(new MenuItemClickListener(this));
            // Cleared first: a redraw on the same toolbar would otherwise add the items again.
            toolbarView.getMenu().clear();
            toolbarView.inflateMenu(R.menu.general_preferences_menu);

            Menu toolbarMenu =
                    ((Toolbar) toolbar).getMenu();
            if (toolbarMenu != null) {
                MenuItem menuItem = toolbarMenu.findItem(
                        R.id.general_preferences_menu_select_sensors
                );

                if (menuItem != null) {
                    // Sensor selection is offered only to a sender inside a running session.
                    menuItem.setVisible(AppSettings.isInMainSession && AppSettings.isSender);
                }

                menuItem = toolbarMenu.findItem(
                        R.id.general_preferences_menu_wifi_ads_show_privacy_options
                );

                if (menuItem != null) {
                    // Privacy options appear only when isStopped is set and ad consent is
                    // required.
                    menuItem.setVisible(AppSettings.isStopped && AdManager.isConsentRequired());
                }

                menuItem = toolbarMenu.findItem(
                        R.id.general_preferences_add_quickstart_shortcut_to_launcher
                );

                if (menuItem != null) {
                    // The quick start shortcut item depends on launcher support for pinned
                    // shortcuts.
                    menuItem.setVisible(ShortcutHelper.isPinShortcutSupported(this));
                }
            }
        }


        // Permission-related toolbar setup runs even when the toolbar view is missing.
        PermissionHelper.configureToolbar(this, toolbar);
    }

    /**
     * perform rotation of preview image as defined by user
     */
    final void applyPreviewRotation() {
        // Both the image view and a received frame are needed; before the first frame, rotate
        // buttons therefore do nothing.
        if (this.previewImage == null || this.frameBitmap == null) {
            return;
        }

        // Rotation comes first and the horizontal flip is applied after it, so mirroring acts on
        // the rotated image; e.g. 90 degrees with mirroring turns the frame a quarter turn and
        // then flips it left to right.
        Matrix matrix = new Matrix();
        matrix.setRotate(AppSettings.videoRotation);

        if (AppSettings.videoMirrorCapturedSnapshotHorizontally) {
            matrix.postScale(-1, 1);
        }

        // A new filtered bitmap is made from the original frame each time, so rotating 90 then -90
        // returns the original orientation.
        this.previewImage.setImageBitmap(
                Bitmap.createBitmap(this.frameBitmap, 0, 0, this.frameBitmap.getWidth(),
                        this.frameBitmap.getHeight(), matrix, true));
    }

    // Static so any activity can reuse it. It paints the toolbar's parent black and, when the
    // parent has exactly two children, gives the second the window background colour. On
    // television it pads the parent by 5% of the screen each side, e.g. 96 by 54 pixels on a 1920
    // by 1080 display. A subtitle is set only for a resource id above 0.
    protected static void styleToolbar(View view, Activity activity, int toolbarSubtitleResourceId) {
        if (view == null) {
            return;
        }

        final Toolbar toolbar = (Toolbar) view;
        final ViewParent toolbarParent = toolbar.getParent();

        if (toolbarParent instanceof ViewGroup) {
            ViewGroup toolbarParentView = (ViewGroup) toolbarParent;
            toolbarParentView.setBackgroundColor(Color.BLACK);

            if (toolbarParentView.getChildCount() == 2) {
                toolbarParentView.getChildAt(1).setBackgroundColor(
                        androidx.core.content.ContextCompat.getColor(
                                activity, R.color.fensterhintergrund
                        )
                );
            }

            if (AppSettings.isTelevision()) {
                final DisplayMetrics metrics = new DisplayMetrics();

                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

                final int width = metrics.widthPixels;
                final int height = metrics.heightPixels;
                final int horizontalPadding = (int) (width * 0.05);
                final int verticalPadding = (int) (height * 0.05);

                toolbarParentView.setPadding(
                        horizontalPadding, verticalPadding,
                        horizontalPadding, verticalPadding
                );
            }
        }

        toolbar.setLogo(resources.DrawableLoader.getDrawable(toolbar.getContext(), R.drawable.ic_toolbar_logo));
        toolbar.setTitle(toolbar.getContext().getText(R.string.app_name));

        if (toolbarSubtitleResourceId > 0) {
            toolbar.setSubtitle(
                    toolbar.getContext().getText(toolbarSubtitleResourceId)
            );
        }
    }

    // Posts BABYPHONE_ALERT_DIALOGFRAGMENT_CREATE_AND_SHOW with [id, title, message], which case
    // 60 turns into an alert, so it may be called from any thread that can post. Id 0 is replaced
    // by 1. The array needs at least two entries; the first is the title and the second the
    // message.
    protected static void showAlertDialog(int arrayResourceId, String[] templateReplacements) {
        if (arrayResourceId == 0) {
            arrayResourceId = 1;
        }

        SessionThread.postMessage(
                EventType.BABYPHONE_ALERT_DIALOGFRAGMENT_CREATE_AND_SHOW,
                new Object[] {
                        arrayResourceId, templateReplacements[0], templateReplacements[1]
                },
                false
        );
    }

    // Same as showAlertDialog with the default id, used for plain text alerts such as case 37.
    protected static void showDefaultAlert(String[] templateReplacements) {
        showAlertDialog(0, templateReplacements);
    }

    // Uses alert id 4; case 38 routes its payload here.
    static void showWarningAlert(String[] templateReplacements) {
        SessionThread.postMessage(
                EventType.BABYPHONE_ALERT_DIALOGFRAGMENT_CREATE_AND_SHOW,
                new Object[] {
                        4, templateReplacements[0], templateReplacements[1]
                },
                false
        );
    }

    // Uses alert id 1701, one of the tags onResume looks for before notifying pending messages;
    // case 25 uses it for the app-killed alert.
    protected static void showMessageAlert(String[] templateReplacements) {
        SessionThread.postMessage(
                EventType.BABYPHONE_ALERT_DIALOGFRAGMENT_CREATE_AND_SHOW,
                new Object[] {
                        1701, templateReplacements[0], templateReplacements[1]
                },
                false
        );
    }

    // The three shortcuts below all allow cancelling and fill missing text with defaults.
    protected final void showProgress() {
        this.showProgressDialog(null, null, true);
    }

    protected final void showProgressTitle(String title) {
        this.showProgressDialog(title, null, true);
    }

    protected final void showProgressMessage(String title, String message) {
        this.showProgressDialog(title, message, true);
    }

    /**
     * show progress dialog to user
     */
    protected final void showProgressDialog(
            String title, String message, final boolean allowCancel) {
        // Null title and message fall back to the starting and please-wait strings.
        if (title == null) {
            title = this.getString(R.string.PROGRESS_Starting);
        }

        if (message == null) {
            message = this.getString(R.string.PROGRESS_Please_Wait);
        }

        // Always uses dialog id 1001, which dismissProgress closes and onPause cancels through the
        // fragment tag "babyPhoneProgress_1001"; case 58 shows it.
        SessionThread.postMessage(
                EventType.BABYPHONE_PROGRESS_DIALOGFRAGMENT_CREATE_AND_SHOW,
                new Object[] { 1001, title, message, allowCancel }, false
        );
    }

    // Posts the dismissal as an event, so callers off the UI thread can use it; case 59 closes the
    // dialog only if it is shown.
    protected static void dismissProgress() {
        SessionThread.postMessage(
                EventType.BABYPHONE_PROGRESS_DIALOGFRAGMENT_DISMISS_DIALOG_IF_SHOWN,
                1001, false
        );
    }

    final void showToast(final String text, final int duration) {
        final Toast toast = Toast.makeText(this, text, duration);
        toast.show();
    }


    // Flags written just before the command 0 string is built in onClick; they keep their last
    // values afterwards.
    String receiverAddFlag = "";
    String receiverPermanentFlag = "";

    // Closes an open permission dialog first. Otherwise each screen maps to its parent: the main
    // screen asks for confirmation with alert 1007, the setup screens return to their parent
    // screen, and unlisted screens finish. On the pick screen in "NoQuickStartSelectStartMode" the
    // screen is redrawn with a null session id, which brings the quick start layout back instead
    // of closing.
    @Override
    public void onBackPressed() {
        if (PermissionHelper.isDialogShown()) {
            PermissionHelper.closeDialog(this);
        } else {
            String screen = AppSettings.currentScreen;
            if (screen == "main") {
                BabyPhoneAlertDialogFragment.showAlert(this, 1007, null, null);
            } else if (screen == "license_manager_overview") {
                showScreen("pick_sender_receiver", null);
            } else if (screen == "start_as_sender") {
                showScreen("pick_sender_receiver", null);
            } else if (screen == "start_as_sender_add_receiver") {
                showScreen("start_as_sender", null);
            } else if (screen == "start_as_receiver") {
                showScreen("pick_sender_receiver", null);
            } else if (screen == "start_as_receiver_enter_password") {
                showScreen("start_as_receiver", null);
            } else if (screen == "miscellaneous") {
                showScreen("pick_sender_receiver", null);
            } else if (screen == "pick_sender_receiver") {
                if("NoQuickStartSelectStartMode".equals(AppSettings.activeSessionId)) {
                    showScreen("pick_sender_receiver", null);
                } else {
                    finish();
                }
            } else {
                finish();
            }
        }
    }

    // Handles clicks from every screen by view id; each layout wires only its own buttons in
    // showScreen, so only ids present on the current screen reach here.
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.videoButtonPreviewStandbyOnOff) {
            // The holder lock is held across the previewing check and the toggle, so
            // releaseCamera, which takes the same lock, cannot change the camera in between.
            CameraHolder theCameraHolder = cameraController;
            if (theCameraHolder != null) {
                ReentrantLock guardCameraLock = theCameraHolder.lock;
                guardCameraLock.lock();

                if (theCameraHolder.previewing) {
                    theCameraHolder.stopPreview(false);
                    theCameraHolder.keepOn = true;
                } else {
                    try {
                        theCameraHolder.startPreview(false);
                    } catch (Exception e) {
                        // The exception is caught inside the locked block, so the unlock below is
                        // still reached when startPreview fails.
                        e.printStackTrace();
                    }
                    theCameraHolder.keepOn = false;
                }
                guardCameraLock.unlock();
            }
        } else if (v.getId() == R.id.videoSenderTextPermissionRequestCamera) {
            // Request code 3 comes back in onRequestPermissionsResult, which redraws the screen
            // when the permission is granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 3);
        } else if (v.getId() == R.id.videoButtonSwitchCamera) {
            // The camera is released first so showScreen reopens it with the new id.
            releaseCamera();
            // An unset id of -1 is first stored as 0, so the step below moves to camera 1.
            if(AppSettings.preferredCameraID == -1) {
                AppSettings.preferredCameraID = 0;
                AppSettings.savePreferences();
            }
            // Cycles through cameras, e.g. with 3 cameras id 2 becomes 0. The button is wired only
            // when more than one camera exists, so the modulus is never 0 here.
            AppSettings.preferredCameraID = (AppSettings.preferredCameraID + 1) % CameraHolder.getNumberOfCameras();
            AppSettings.savePreferences();
            showScreen(null, null);
        } else {
            if (v.getId() == R.id.videoButtonCameraNightMode) {
                // Toggles night mode, sends the new video settings and asks for a fresh snapshot,
                // unless a multiple-snapshot series is running.
                AppSettings.videoReceiverNightMode = !AppSettings.videoReceiverNightMode;
                v.invalidate();
                AppSettings.enqueueControllerCommand("sendVideoSettings", null);
                if (multipleSnapshotsProgressBar == null || multipleSnapshotsProgressBar.getVisibility() != View.VISIBLE) {
                    videoControls.requestSnapshot(false, false);
                }
            } else if (v.getId() == R.id.videoButtonTakeSnapshot || v.getId() == R.id.videoButtonTakeSnapshot2 || v.getId() == R.id.videoReceiverImageView) {
                // a second tap within 800 ms counts as a double tap
                if (System.currentTimeMillis() - videoControls.lastUpdateTime < 800) {
                    // Within 800 ms of the previous tap, e.g. taps at 0 and 600 ms, a
                    // multiple-snapshot series is requested; otherwise a single snapshot, with
                    // DoubleClickChecker started to watch for a second tap.
                    videoControls.requestSnapshot(true, false);
                } else {
                    videoControls.requestSnapshot(false, false);
                    new DoubleClickChecker(videoControls).start();
                }
                // Updated on every tap, so three quick taps give one single request and two series
                // requests.
                videoControls.lastUpdateTime = System.currentTimeMillis();
            } else if (v.getId() == R.id.videoButtonCameraFlashTorch) {
                // Only states 0 and 1 toggle; -1 (disabled) and 2 (a pending receiver request)
                // ignore the tap.
                if (AppSettings.torchState == 1 || AppSettings.torchState == 0) {
                    if (AppSettings.isSender) {
                        if (AppSettings.torchState == 1) {
                            setCameraTorch(false);
                        } else if (AppSettings.torchState == 0) {
                            setCameraTorch(true);
                        }
                    } else {
                        // A receiver cannot switch the torch itself: it sends the command, marks
                        // the state 2 until the sender reports back, and requests a snapshot to
                        // show the effect.
                        String switchAction = "none";
                        if (AppSettings.torchState == 1) {
                            switchAction = "switchOFF";
                            AppSettings.enqueueControllerCommand("sendControlMessageSenderTorchOFF", null);
                            AppSettings.setTorchState(2);
                        } else if (AppSettings.torchState == 0) {
                            switchAction = "switchON";
                            AppSettings.enqueueControllerCommand("sendControlMessageSenderTorchON", null);
                            AppSettings.setTorchState(2);
                        }
                        // Just set to 2 above, so a snapshot always follows switching on and
                        // follows switching off only when videoTakeSnapshotAfterSwitchTorchOff is
                        // set.
                        if (AppSettings.torchState == 2) {
                            if (switchAction.equalsIgnoreCase("switchON")) {
                                if (multipleSnapshotsProgressBar == null || multipleSnapshotsProgressBar.getVisibility() != View.VISIBLE) {
                                    videoControls.requestSnapshot(false, false);
                                }
                            } else if (switchAction.equalsIgnoreCase("switchOFF") && AppSettings.videoTakeSnapshotAfterSwitchTorchOff && (multipleSnapshotsProgressBar == null || multipleSnapshotsProgressBar.getVisibility() != View.VISIBLE)) {
                                videoControls.requestSnapshot(false, false);
                            }
                        }
                    }
                }
            } else if (v.getId() == R.id.videoButtonStretch) {
                // Toggles between CENTER_INSIDE and FIT_CENTER; any other scale type becomes
                // CENTER_INSIDE.
                if (previewImage.getScaleType() == ImageView.ScaleType.CENTER_INSIDE) {
                    previewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                } else {
                    previewImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }
            } else if (v.getId() == R.id.videoButtonRotateRight) {
                if (previewImage != null && frameBitmap != null) {
                    // Rotation changes the stored videoRotation by 90 degrees and redraws from the
                    // kept frame; without a received frame the tap does nothing.
                    AppSettings.rotateVideo(90);
                    applyPreviewRotation();
                }
            } else if (v.getId() == R.id.videoButtonRotateLeft) {
                if (previewImage != null && frameBitmap != null) {
                    AppSettings.rotateVideo(-90);
                    applyPreviewRotation();
                }
            } else if (v.getId() == R.id.buttonExit) {
                // The exit button follows the same screen mapping as the back key.
                onBackPressed();
            } else if (v.getId() == R.id.buttonStartAllowTrustedReceiverOnly) {
                // Same start as the sender branch of connectToSession.
                AppSettings.setStartConfigurationLastSession("bpm_sender_AllowTrustedReceiverOnly");
                AppSettings.setSender(true);
                updateSecureFlag();
                showProgress();
                AppSettings.startController(AppSettings.buildDefaultParams());
            } else if (v.getId() == R.id.buttonStartAddTrustedReceiverPermanently) {
                AppSettings.setStartConfigurationLastSession("bpm_sender_AddTrustedReceiverPermanently");
                AppSettings.setSender(true);
                updateSecureFlag();
                receiverAddFlag = "1";
                receiverPermanentFlag = "1";
                showProgress();
                // Command 0 has the fields 0, deviceUID, add flag, permanent flag, TAN and
                // appVersion joined by underscores; the permanent and temporary buttons differ
                // only in the permanent flag, "1" or "0".
                AppSettings.startController("0_" + AppSettings.deviceUID + "_" + receiverAddFlag + "_" + receiverPermanentFlag + "_" + AppSettings.TAN + "_" + AppSettings.appVersion);
            } else if (v.getId() == R.id.buttonStartAddTrustedReceiverTemporarily) {
                AppSettings.setStartConfigurationLastSession("bpm_sender_AddTrustedReceiverTemporarily");
                AppSettings.setSender(true);
                updateSecureFlag();
                receiverAddFlag = "1";
                receiverPermanentFlag = "0";
                showProgress();
                AppSettings.startController("0_" + AppSettings.deviceUID + "_" + receiverAddFlag + "_" + receiverPermanentFlag + "_" + AppSettings.TAN + "_" + AppSettings.appVersion);
            } else if (v.getId() == R.id.buttonStartConnectToLatestSender) {
                AppSettings.setStartConfigurationLastSession("bpm_receiver_ConnectToLatestSender");
                AppSettings.setSender(false);
                updateSecureFlag();
                AppSettings.enteredSenderPassword = null;
                showProgress();
                AppSettings.startController(AppSettings.buildSenderUrlParams());
            } else if (v.getId() == R.id.buttonStartEnterSenderPassword) {
                showScreen("start_as_receiver_enter_password", null);
            } else if (v.getId() == R.id.buttonStartConnectToSenderByEnteredPassword) {
                // Reads the typed code; an empty field shows an error alert and starts nothing.
                EditText passwordInput = (EditText) findViewById(R.id.editTextSenderPassword);
                // enteredSenderPassword holds the entered code here and becomes the third field of
                // command 1.
                AppSettings.enteredSenderPassword = passwordInput.getText().toString();
                if (!AppSettings.enteredSenderPassword.equals("")) {
                    AppSettings.setStartConfigurationLastSession("bpm_receiver_ConnectToSenderByEnteredPassword");
                    AppSettings.setSender(false);
                    updateSecureFlag();
                    final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden before the progress dialog appears.
                    imm.hideSoftInputFromWindow(findViewById(R.id.buttonStartConnectToSenderByEnteredPassword).getWindowToken(), 0);
                    showProgress();
                    // Command 1 carries the fields 1, deviceUID, the typed code and appVersion.
                    AppSettings.startController("1_" + AppSettings.deviceUID + "_" + AppSettings.enteredSenderPassword + "_" + AppSettings.appVersion);
                } else {
                    showAlertDialog(0, new String[]{getString(R.string.ALERTDIALOG_Title_Error), getString(R.string.ALERT_ENTER_VERIFY_CODE_Message)});
                }
            } else if (v.getId() == R.id.buttonRemoveTrustedSenderAndReceiver) {
                // Command 5 carries deviceUID, TAN and appVersion; the answer arrives through
                // later events.
                showProgressTitle(getString(R.string.PROGRESS_Removing_trusted_devices));
                AppSettings.startController("5_" + AppSettings.deviceUID + "_" + AppSettings.TAN + "_" + AppSettings.appVersion);
            } else if (v.getId() == R.id.buttonStartAddNewTrustedReceiver) {
                showScreen("start_as_sender_add_receiver", null);
            } else if (v.getId() == R.id.buttonQuickStart) {
                connectToSession("AS_PREVIOUS_SESSION");
            } else if (v.getId() == R.id.buttonNoQuickStartSelectStartMode) {
                showScreen(null, "NoQuickStartSelectStartMode");
            } else if (v.getId() == R.id.buttonStartAsSender) {
                AppSettings.requestRecordAudioPermission(1);
                showScreen("start_as_sender", null);
            } else if (v.getId() == R.id.buttonStartAsReceiver) {
                showScreen("start_as_receiver", null);
            } else if (v.getId() == R.id.buttonLicenseManager) {
                showScreen("license_manager_overview", null);
            } else if (v.getId() == R.id.buttonLicenseManagerBuyOption1 || v.getId() == R.id.buttonLicenseManagerBuyOption2 || v.getId() == R.id.buttonLicenseManagerBuyOption3) {
                // The tag is set by cases 44 to 46 of MessageHandler, which also attach this
                // listener. "cancel_subscription" shows alert 1016's sibling 1015, a tag prefixed
                // "flagShowRiskFreeTestAlert" shows alert 1016 with the prefix removed, and any
                // other tag is sent as the last field of command 7 after "_0_". For example, the
                // tag "flagShowRiskFreeTestAlert" followed by an item string passes just that item
                // string to the alert.
                String selectedButton = (String) v.getTag();
                if(selectedButton.equals("cancel_subscription")) {
                    BabyPhoneAlertDialogFragment.showAlert(this, 1015, null, null);
                } else if(selectedButton.startsWith("flagShowRiskFreeTestAlert")) {
                    BabyPhoneAlertDialogFragment.showAlert(this, 1016, selectedButton.replace("flagShowRiskFreeTestAlert", ""), null);
                } else {
                    showProgressTitle(getString(R.string.PROGRESS_Processing));
                    AppSettings.startController("7_" + AppSettings.deviceUID + "_" + AppSettings.TAN + "_" + AppSettings.appVersion + "_0_" + selectedButton);
                }
            } else if (v.getId() == R.id.buttonLicenseManagerPurchaseHistory) {
                showProgressTitle(getString(R.string.PROGRESS_Processing));
                // Command 7 ending in "_2" and, below, "_3" selects two other license queries by
                // their last field.
                AppSettings.startController("7_" + AppSettings.deviceUID + "_" + AppSettings.TAN + "_" + AppSettings.appVersion + "_2");
            } else if (v.getId() == R.id.buttonLicenseManagerLicenseNumber) {
                showProgressTitle(getString(R.string.PROGRESS_Processing));
                AppSettings.startController("7_" + AppSettings.deviceUID + "_" + AppSettings.TAN + "_" + AppSettings.appVersion + "_3");
            } else if (v.getId() == R.id.buttonMiscellaneous) {
                showScreen("miscellaneous", null);
            } else if (v.getId() == R.id.buttonBugReport) {
                BabyPhoneAlertDialogFragment.showAlert(this, 1017, null, null);
            } else if (v.getId() == R.id.buttonFeatureRequest) {
                BabyPhoneAlertDialogFragment.showAlert(this, 1018, null, null);
            } else if (v.getId() == R.id.buttonAgreement) {
                BabyPhoneAlertDialogFragment.showAlert(this, 1001, null, null);
            } else if (v.getId() == R.id.buttonPrivacyPolicy) {
                // The privacy page shown depends on isStopped.
                openUrl(AppSettings.isStopped ? "http://www.appvendor.example/auto/privacy-policy-wifi-free" : "http://www.appvendor.example/auto/privacy-policy-bpm");
            } else if (v.getId() == R.id.buttonAbout) {
                // The about text names the app and appends the installed version string.
                showAlertDialog(0, new String[]{getString(R.string.MISC_About),
                        getString(R.string.ALERT_ABOUT_Message, getString(R.string.app_name)) + "\n\n" +
                                getString(R.string.INSTALLED_VERSION) + " " + AppSettings.installedVersion});
            } else if (v.getId() == R.id.audioButtonLowerVolume) {
                // Lowers the volume by a tenth of the maximum from the current fraction, e.g. 7 of
                // 15 gives 0.467 minus 0.1 equals 0.367, then lifts any mute; the volume-down key
                // does the same.
                VolumeController.setVolume(VolumeController.getCurrentVolume() * 1.0 / VolumeController.maxVolume - 0.1, true, true);
                MuteController.unmute();
            } else if (v.getId() == R.id.audioButtonRaiseVolume) {
                VolumeController.VolumeRaiser.raise();
            } else if (v.getId() == R.id.buttonAudioRestartMicCalibration) {
                BabyPhoneAlertDialogFragment.showAlert(this, 1019, null, null);
            } else if (v.getId() == R.id.buttonMuteTemporarily) {
                if(!MuteController.isMuted()) {
                    // The setting is in seconds and muteTemporarily takes milliseconds, so 60
                    // becomes 60000.
                    MuteController.muteTemporarily(AppSettings.timeToMuteTemporarilyInSeconds * 1000);
                } else {
                    MuteController.unmute();
                }
            } else if (v.getId() == R.id.buttonPush2Listen) {
                ViewPush2Listen push2Listen = (ViewPush2Listen) findViewById(R.id.buttonPush2Listen);
                if (push2Listen != null) {
                    // While listening, message 1 is sent; otherwise message 2, unless the volume
                    // is 0, in which case only a toast asks to raise it. Case 17 later sets the
                    // button's listening state.
                    if(push2Listen.listening) {
                        AppSettings.sendTransmissionMessage(1);
                    } else {
                        if(VolumeController.getCurrentVolume() == 0) {
                            SessionThread.postMessage(EventType.TOAST_SHORT, AppSettings.getString(R.string.TOAST_PUSH2LISTEN_AUDIO_MUST_BE_ACTIVATED), false);
                        } else {
                            AppSettings.sendTransmissionMessage(2);
                        }
                    }
                }
            } else if(v.getId() == R.id.layoutBoxSensorAmbientTemperature) {
                // The sensor boxes can be INVISIBLE yet still receive clicks, so only a visible
                // box starts a scan.
                if(v.getVisibility() == View.VISIBLE) {
                    SensorCache.startSensorScan(1, this, true);
                }
            } else if(v.getId() == R.id.layoutBoxSensorRelativeHumidity) {
                if(v.getVisibility() == View.VISIBLE) {
                    SensorCache.startSensorScan(2, this, true);
                }
            }  else if(v.getId() == R.id.viewEndToEndEncryptionStatus) {
                PipeCipher.requestKeyDialog();
            } else if(v.getId() == R.id.mainViewMaximize) {
                // The overlay state is read before showScreen rebuilds the views, because the new
                // layout's overlay starts hidden.
                boolean imageOverlayIsShown = multipleSnapshotsProgressBar != null && multipleSnapshotsProgressBar.getVisibility() == View.VISIBLE;
                AppSettings.mainViewType = "large_video_image";
                AppSettings.savePreferences();
                showScreen(null, null);
                // After the layout change a running series only gets its overlay back, while
                // otherwise a single snapshot is requested to fill the new image view.
                if(imageOverlayIsShown) {
                    videoControls.updateClockDisplay(true);
                } else {
                    videoControls.requestSnapshot(false, false);
                }
            } else if(v.getId() == R.id.mainViewMinimize) {
                boolean imageOverlayIsShown = multipleSnapshotsProgressBar != null && multipleSnapshotsProgressBar.getVisibility() == View.VISIBLE;
                AppSettings.mainViewType = "default";
                AppSettings.savePreferences();
                showScreen(null, null);
                if(imageOverlayIsShown) {
                    videoControls.updateClockDisplay(true);
                } else {
                    videoControls.requestSnapshot(false, false);
                }
            } else {
                AtomicBoolean initialized = AdManager.initialized;
                // Taps on the free-version unit images post
                // SHOW_DIALOG_FULL_VERSION_ADDITIONAL_FEATURES, which case 74 shows as alert 1033.
                if(v.getId() == R.id.imageViewMainFreeParentsUnit || v.getId() == R.id.imageViewMainFreeBabyUnit) {
                    SessionThread.postMessage(EventType.SHOW_DIALOG_FULL_VERSION_ADDITIONAL_FEATURES, null, false);
                }
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // get physical size
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            float width = dm.widthPixels;
            float height = dm.heightPixels;
            float dens = (dm.xdpi + dm.ydpi)/2;
            double wi = width/dens;
            double hi = height/dens;
            double x = Math.pow(wi,2);
            double y = Math.pow(hi,2);
            double screenInches = Math.sqrt(x+y);
            if (screenInches < 5.2) {
                // enforce portrait
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

        } catch (Exception ignored) {
        }

        // Kept for the password screen, which restores the typed code from it once.
        savedState = savedInstanceState;

        // Debug builds set the agreement and feature versions and the release history here. Each
        // history entry is separated by ";" and split by "_" into a date followed by feature ids,
        // where "#" adds a format argument; showScreen builds the new-features alert from it.
        if (AppSettings.isDebugBuild) {
            AppSettings.agreementVersion = 1;
            AppSettings.newFeaturesVersion = 38;
            AppSettings.releaseHistory =
                    "01.11.2024_19" +       ";" +
                    "15.09.2024_42#14_43#5.0_19" + ";" +
                    "30.12.2023_19" +       ";" +
                    "02.11.2023_42#13" +    ";" +
                    "19.12.2021_42#10_42#12" + ";" +
                    "28.12.2019_37_38_39_40_41_42#8_42#9_43#4.1_44" + ";" +
                    "21.02.2018_36_19" +    ";" +
                    "12.11.2017_35" +       ";" +
                    "30.07.2017_34_33_32_31" +             ";" +
                    "31.10.2016_30" +       ";" +
                    "14.08.2016_27_29_28_26" + ";" +
                    "31.03.2016_25" +       ";" +
                    "02.02.2016_24" +       ";" +
                    "16.12.2015_19" +       ";" +
                    "04.11.2015_23_19" +    ";" +
                    "26.09.2015_20" +       ";" +
                    "12.09.2015_21_22" +    ";" +
                    "24.07.2015_20" +       ";" +
                    "07.07.2015_19" +       ";" +
                    "13.12.2014_17_16_18_15" + ";" +
                    "25.07.2014_12_13_14" + ";" +
                    "24.05.2014_8_9_10_11" + ";" +
                    "15.03.2014_7" + ";" +
                    "14.02.2014_6" + ";" +
                    "04.02.2014_5" + ";" +
                    "27.01.2014_3_4" + ";" +
                    "13.12.2013_1"
            ;
        }

        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // The lock is only created here; onResume acquires it depending on keepScreenOn.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "TorvoFen");

        // Must run before anything below reads AppSettings.
        AppSettings.initialize(getApplicationContext());

        // A recreation within 5 s of onSaveInstanceState, e.g. saved at 10 000 ms and recreated at
        // 12 000 ms, keeps the current screen. Otherwise the app starts on the pick screen unless
        // a main session is running and the main screen was current.
        if (savedInstanceState != null && System.currentTimeMillis() < savedInstanceState.getLong("timeActivityClosed") + 5000) {
            if (AppSettings.currentScreen == null) {
                AppSettings.currentScreen = "pick_sender_receiver";
            }
        } else {
            if (AppSettings.isInMainSession) {
                if (AppSettings.currentScreen == null ||
                        !AppSettings.currentScreen.equals("main")) {
                    AppSettings.currentScreen = "pick_sender_receiver";
                }
            } else {
                AppSettings.currentScreen = "pick_sender_receiver";
            }
        }

        try {
            // The version name must contain at least one dot: "3.1.2" gives appVersion "3.1",
            // which the command strings carry as their last field.
            AppSettings.versionName  = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            String[] versionInfoParts = AppSettings.versionName.split("\\.");
            AppSettings.appVersion = versionInfoParts[0] + "." + versionInfoParts[1];
            AppSettings.installedVersion = AppSettings.versionName;

            // The suffix added to installedVersion only labels the build in the about text and bug
            // report.
            if (AppSettings.isDebugBuild) {
                AppSettings.installedVersion +=" (Full/Pro)";
            } else {
                AppSettings.installedVersion += " (Free)";
            }

            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            AppSettings.packageName = getPackageName();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            showToast("Startup Error!"+"\n\n"+"Fatal Error retrieving version information."+"\n\n"+"Send Bug report, please!", Toast.LENGTH_LONG);
            this.finish();
        }

        // Debug builds skip loading the trust store.
        if (!AppSettings.isDebugBuild) {
            AppSettings.loadTrustStore(getApplicationContext());
        }

        // No banner is created for debug builds or television devices, which is why adView checks
        // recur.
        if (!AppSettings.isDebugBuild) {
            if (!AppSettings.isTelevision()) {
                adView = new AdBannerView(this);
            }
        }

        // The activity finishes at once when the application is marked debuggable.
        if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
            this.finish();
        }

        final int orientation = getResources().getConfiguration().orientation;
        // Maps the display rotation to the angle handed to Camera.setDisplayOrientation in
        // showScreen: on a portrait-natural device 0 gives 90, 90 gives 0, 180 gives 270 and 270
        // gives 180.
        final int rotation = ((android.view.WindowManager) getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // Camera display orientation for the current rotation.
        if (rotation == android.view.Surface.ROTATION_0) {
            this.displayRotation = 90;
        } else if (rotation == android.view.Surface.ROTATION_90) {
            this.displayRotation = 0;
        } else if (rotation == android.view.Surface.ROTATION_180) {
            this.displayRotation = 270;
        } else if (rotation == android.view.Surface.ROTATION_270) {
            this.displayRotation = 180;
        }

        // When rotation and orientation disagree the device's natural orientation is landscape,
        // and the table shifts: 0 gives 0, 90 gives 270, 180 gives 180 and 270 gives 90. For
        // example, a landscape tablet at ROTATION_0 ends with displayRotation 0, so CameraPreview
        // does not swap width and height.
        if (((rotation == android.view.Surface.ROTATION_0) || (rotation == android.view.Surface.ROTATION_180)) && (orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == android.view.Surface.ROTATION_90) || (rotation == android.view.Surface.ROTATION_270)) && (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT)) {
            if (rotation == android.view.Surface.ROTATION_0) {
                this.displayRotation = 0;
            } else if (rotation == android.view.Surface.ROTATION_90) {
                this.displayRotation = 270;
            } else if (rotation == android.view.Surface.ROTATION_180) {
                this.displayRotation = 180;
            } else if (rotation == android.view.Surface.ROTATION_270) {
                this.displayRotation = 90;
            }
        }

        // Plain screen rotation in degrees, static so code without this instance can read it.
        if (rotation == android.view.Surface.ROTATION_0) {
            screenRotation = 0;
        } else if (rotation == android.view.Surface.ROTATION_90) {
            screenRotation = 90;
        } else if (rotation == android.view.Surface.ROTATION_180) {
            screenRotation = 180;
        } else if (rotation == android.view.Surface.ROTATION_270) {
            screenRotation = 270;
        }

        AdManager.setupConsent(this);

        shutdownReceiver = new ActionShutdownReceiver();
        // The receiver handles ACTION_SHUTDOWN broadcasts while the activity exists; onDestroy
        // unregisters it.
        registerReceiver(shutdownReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));
    }

    @Override
    protected void onDestroy() {
        // Tears down the banner and the shutdown receiver and drops the preview and handler
        // references; the camera itself is released earlier in onPause.
        AdManager.destroyBanner();
        super.onDestroy();
        if (previewView != null) {
            previewView = null;
        }
        if (handler != null) {
            handler = null;
        }

        // Pending notifications are cancelled on destroy as well as on resume.
        AppSettings.cancelPendingNotification();

        if (adView != null) {
            adView.destroy();
            adView = null;
        }

        if (shutdownReceiver != null) {
            unregisterReceiver(shutdownReceiver);
            shutdownReceiver = null;
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys drive the app's own volume control and are consumed, so the system volume
        // panel does not act on them.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            VolumeController.VolumeRaiser.raise();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            VolumeController.setVolume(VolumeController.getCurrentVolume() * 1.0 / VolumeController.maxVolume - 0.1, true, true);
            MuteController.unmute();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key opens the toolbar overflow; it is consumed even when the layout has no
            // toolbar.
            View actionBarView = findViewById(R.id.Toolbar);
            if (actionBarView != null) {
                ((Toolbar)actionBarView).showOverflowMenu();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected final void onNewIntent(Intent intent) {
        // Storing the new intent lets onResume read the shortcut and quit extras of the latest
        // launch.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        // Set true from here until the next onResume sets it false.
        AppSettings.useToastNotifications = true;

        AdManager.pauseBanner();
        super.onPause();

        boolean multiWindowMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode();
        // Inside multi-window mode a different pause command is sent; isInMultiWindowMode exists
        // only from API 24.
        AppSettings.enqueueControllerCommand((multiWindowMode) ? "babyphone_onpause_multi-window-mode" : "babyphone_onpause", null);
        // A receiver with a talk-back dialog or monitor sends message 4, the same one a released
        // talk-back button sends.
        if (!AppSettings.isSender && (progressDialog != null || talkbackThread != null)) {
            AppSettings.sendTransmissionMessage(4);
        }

        ReentrantLock dialogLock = ProgressDialogHelper.dialogLock;
        // The cancellable progress dialog with id 1001 is cancelled on pause.
        Fragment existing = getSupportFragmentManager().findFragmentByTag("babyPhoneProgress_1001");
        if (existing != null) {
            Dialog dialog = ((DialogFragment) existing).getDialog();
            if (dialog != null) {
                dialog.cancel();
            }
        }
        AppSettings.savePreferences();
        // Preferences are saved before the camera and wake lock are released, and the lock is
        // released only if held, since onResume acquires it only when keepScreenOn is set.
        releaseCamera();
        if (wakeLock.isHeld()) wakeLock.release();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        EventType eventListener = EventType.SHOW_ALERTDIALOG_TEXT;
        // Request codes: 1 is the record-audio request made when starting as sender, 2 the one
        // made on a talk-back press, 3 the camera request and 6 a notification request. An empty
        // grant array, as on a cancelled request, counts as refused.
        switch (requestCode) {
            case 1:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // Without the microphone a sender cannot run, so the controller is stopped,
                    // the pick screen is shown and the reason is explained.
                    AppSettings.stopControllerService(false);
                    SessionThread.postMessage(EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null, false);
                    String[] permissionString = new String[] {getString(R.string.ALERTDIALOG_Title_Information), getString(R.string.PERMISSION_RECORD_AUDIO_RATIONALE_REQUIRED_FOR_SENDER)};
                    SessionThread.postMessage(eventListener, permissionString, false);
                }
                break;
            case 2:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    String[] permissionString = new String[] {getString(R.string.ALERTDIALOG_Title_Information), getString(R.string.PERMISSION_RECORD_AUDIO_RATIONALE_REQUIRED_FOR_TALKBACK_RECEIVER)};
                    SessionThread.postMessage(eventListener, permissionString, false);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    boolean changeUIState = false;
                    // SET_CONTENT_VIEW_NULL redraws the current screen, so the sender opens the
                    // camera now that it may.
                    SessionThread.postMessage(EventType.SET_CONTENT_VIEW_NULL, null, changeUIState);
                } else {
                    String[] permissionString = new String[] {getString(R.string.ALERTDIALOG_Title_Information), getString(R.string.PERMISSION_CAMERA_RATIONALE)};
                    SessionThread.postMessage(eventListener, permissionString, false);
                }
                break;
            case 6:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showToast(getString(R.string.MAIN_NOTIFICATION_POLICY_ACCESS_REQUEST_TOAST_Permission_granted_successfully), Toast.LENGTH_LONG);
                } else {
                    String[] permissionString = new String[] {getString(R.string.ALERTDIALOG_Title_Information), getString(R.string.MAIN_NOTIFICATION_REQUEST_PERMISSION_POST_NOTIFICATIONS_text_alertdialog_after_refuse, getString(R.string.PERMISSION_Notifications), getString(R.string.app_name))};
                    SessionThread.postMessage(eventListener, permissionString, false);
                }
                break;
        }
    }


    /**
     * On resume.
     */
    @SuppressLint("ApplySharedPref")
    @Override
    protected void onResume() {
        // Cleared here and set again in onPause.
        AppSettings.useToastNotifications = false;
        super.onResume();
        // Preferences are loaded first because keepScreenOn, read next, comes from them.
        AppSettings.loadPreferences();
        if (AppSettings.keepScreenOn) {
            wakeLock.acquire();
        }

        // Registers this instance with AppSettings until onStop clears it.
        AppSettings.setBabyPhone(this);

        // The series overlay state is read before showScreen rebuilds the views, then restored on
        // the new layout.
        boolean controlsVisible = false;
        if (multipleSnapshotsProgressBar != null) {
            if (multipleSnapshotsProgressBar.getVisibility() == View.VISIBLE) {
                controlsVisible = true;
            }
        }
        showScreen(null, null);
        if (controlsVisible) {
            videoControls.updateClockDisplay(true);
        }

        VolumeController.reapplyVolume();

        String onResumeCommand = "babyphone_onresume";
        AppSettings.enqueueControllerCommand(onResumeCommand, null);
        AppSettings.cancelPendingNotification();

        ReentrantLock dialogLock = BabyPhoneAlertDialogFragment.dialogLock;
        FragmentManager fm = this.getSupportFragmentManager();
        // Alerts 1011, 1501 and 1701 are the transmission, crying and app-killed alerts from cases
        // 15, 13 and 25; if one is on screen, pending messages are notified before the rest are
        // dispatched.
        if (fm.findFragmentByTag("babyPhoneAlert_1011") != null || fm.findFragmentByTag("babyPhoneAlert_1501") != null || fm.findFragmentByTag("babyPhoneAlert_1701") != null) {
            AppSettings.notifyPendingMessages();
        }

        AppSettings.dispatchPendingMessages();

        // The banner is resumed only outside a session.
        if (!AppSettings.isInMainSession && !AppSettings.isDebugBuild && adView != null) {
            adView.resume();
        }

        // A receiver inside a session resends its video settings after resuming.
        if (!AppSettings.isSender && AppSettings.isInMainSession) {
            AppSettings.enqueueControllerCommand("sendVideoSettings", null);
        }

        AdManager.resumeBanner();

        Intent i = this.getIntent();
        if (i != null) {
            // A launcher shortcut passes its start configuration here; the extra is removed and
            // the intent stored again so a later resume does not start the session a second time.
            String commandLineInput = i.getStringExtra("com.torvofen.shortcut.start_configuration");
            if (commandLineInput != null) {
                i.removeExtra("com.torvofen.shortcut.start_configuration");
                setIntent(i);

                // Only connects when no session is running; otherwise a toast says the shortcut
                // was ignored.
                if (!AppSettings.isInMainSession) {
                    connectToSession(commandLineInput);
                } else {
                    showToast(getString(R.string.TOAST_ALREADY_ACTIVE_SESSION_SHORTCUT_ACTION_CANCELLED), Toast.LENGTH_LONG);
                }
            }
        }

        // A "quit" extra stops a running controller and closes the activity.
        if (i != null && i.getExtras() != null && i.getExtras().containsKey("quit")) {
            if (AppSettings.isInMainSession) {
                AppSettings.stopControllerService(true);
            }

            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The timestamp lets onCreate keep the current screen when it recreates within 5 s.
        outState.putLong("timeActivityClosed", System.currentTimeMillis());
        // Only on the password screen is the typed code saved, for showScreen to restore once.
        if (AppSettings.currentScreen == "start_as_receiver_enter_password") {
            View editTextSenderPassword = findViewById(R.id.editTextSenderPassword);
            if (editTextSenderPassword != null) {
                outState.putString("start_as_receiver_enter_password_editTextSenderPassword", ((EditText) editTextSenderPassword).getText().toString());
            }
        }
    }

    /**
     * On start.
     */
    @Override
    protected final void onStart() {
        super.onStart();
        // A new language refresh thread starts on every onStart.
        final Thread languageRefreshThread = new Thread(new LanguageRefreshTask());
        languageRefreshThread.start();
    }

    /**
     * On stop.
     */
    @Override
    protected final void onStop() {
        super.onStop();
        // Unregisters this instance from AppSettings, paired with setBabyPhone in onResume.
        AppSettings.setBabyPhone(null);
        String onStopCommand = "babyphone_onstop";
        AppSettings.enqueueControllerCommand(onStopCommand, null);
    }

    @Override
    public final boolean onTouch(final View v, final MotionEvent ev) {
        // Talk-back presses count only on the talk-back button and only when debug or isPaused is
        // set. Returning false lets the button continue its normal touch and click handling.
        if (v.getId() == R.id.buttonReceiverTalkBack && (AppSettings.isDebugBuild || AppSettings.isPaused)) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Any earlier monitor and dialog are stopped before the wait dialog is shown
                    // and message 3 is sent.
                    stopBackgroundWork();
                    progressDialog = createTalkbackWaitDialog();
                    progressDialog.show();
                    AppSettings.sendTransmissionMessage(3);

                    // Request code 2 routes a refusal to the talk-back rationale in
                    // onRequestPermissionsResult.
                    AppSettings.requestRecordAudioPermission(2);
                    break;
                case MotionEvent.ACTION_UP:
                    handleTalkbackTouch(ev);
                    break;
            }
        }
        return false;
    }

    /**
     * Shows the screen for the given message.
     * @param message
     */
    protected final void showMessage(final String message) {
        // A null message redraws the current screen.
        showScreen(message, null);
    }

	/**
	 * Spinner dialog shown while waiting for talk-back. Back and outside touches cannot close it.
	 * Key events go to a CenterKeyListener tied to the talk-back button.
	 */
	final ProgressDialog createTalkbackWaitDialog() {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setIndeterminate(true);
		dialog.setTitle(getString(R.string.PROGRESS_RECEIVERTALKBACK_Title));
		dialog.setMessage(getString(R.string.PROGRESS_Please_Wait));
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		// The talk-back button may be absent from the layout, in which case the listener gets a
		// null view.
		View button = findViewById(R.id.buttonReceiverTalkBack);
		dialog.setOnKeyListener(new CenterKeyListener(button));
		return dialog;
	}

	// Same non-cancellable spinner as the wait dialog but with its own drawable and the speak-now
	// text; case 18 picks it when the transmitter value is 3.
	final ProgressDialog createTalkbackSpeakDialog() {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setIndeterminate(true);
		dialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.talkback_weissbg));
		dialog.setTitle(getString(R.string.PROGRESS_RECEIVERTALKBACK_Title));
		dialog.setMessage(getString(R.string.PROGRESS_RECEIVERTALKBACK_Speak_now));
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		View button = findViewById(R.id.buttonReceiverTalkBack);
		dialog.setOnKeyListener(new CenterKeyListener(button));
		return dialog;
	}

	// Rebuilds the whole layout for AppSettings.currentScreen: a non-null screen becomes current
	// and null just redraws it. setContentView replaces every view, so each branch rewires its
	// listeners and view fields on every call. The main-session flag is cleared first and set
	// again only at the end of the main branch. stalistring always overwrites activeSessionId, so
	// any redraw with null ends the "NoQuickStartSelectStartMode" state.
	protected void showScreen(String screen, String stalistring) {
		// Any open progress dialog with id 1001 is closed on every screen change.
		dismissProgress();

		AppSettings.setInMainSession(false);

		if (screen != null) {
			AppSettings.currentScreen = screen;
		}
		AppSettings.activeSessionId = stalistring;
		if (AppSettings.currentScreen == "pick_sender_receiver") {

			// Entering the pick screen ends the session view: standby, battery, torch and mute
			// state return to their defaults and the camera is released.
			AppSettings.isCameraInStandby = false;
			AppSettings.remoteBatteryLevel = -1.0F;
			AppSettings.torchState = -1;
			AppSettings.isMuted = false;

			releaseCamera();
			// Closes alerts that belong to a running session, including the verify-code alerts
			// 1036, 1037 and 1503 that case 54 also closes.
			BabyPhoneAlertDialogFragment.dismissExistingAlert(this, 1036);
			BabyPhoneAlertDialogFragment.dismissExistingAlert(this, 1037);
			BabyPhoneAlertDialogFragment.dismissExistingAlert(this, 1503);
			BabyPhoneAlertDialogFragment.dismissExistingAlert(this, 1004);
			BabyPhoneAlertDialogFragment.dismissExistingAlert(this, 1005);
			BabyPhoneAlertDialogFragment.dismissExistingAlert(this, 1006);
			PipeCipher.removeKeyDialogs();
			stopBackgroundWork();
			SessionThread.postMessage(EventType.NOTIFICATION_DRAWER_REMOVE_MSG_WAITING_FOR_RECEIVER_ADD_NEW_RECEIVER, null, false);
			// "NULL" is the marker that cases 23 and 24 treat as no measured value.
			AppSettings.lastAmbientTemperature = "NULL";
			AppSettings.lastRelativeHumidity = "NULL";

			BabyPhoneAlertDialogFragment.dismissExistingAlert(this, 1010);
			BabyPhoneAlertDialogFragment.dismissExistingAlert(this, 1601);

			if (AppSettings.isTelevision()) {
				AppSettings.clearBannerNotification();
			}

			this.setContentView(R.layout.pick_sender_receiver);

			String sessionTitle = getSessionTitle();
			// Quick start is shown only with a session title and outside the select-mode state;
			// e.g. a receiver with stored connection data sees the quick start layout until
			// "NoQuickStartSelectStartMode" is chosen.
			final boolean isQuickStart = sessionTitle != null && !"NoQuickStartSelectStartMode".equals(stalistring);
			if (isQuickStart) {
				setViewVisibility(R.id.layoutStartBabyPhoneAs, View.GONE);
				AutoResizeTextView v = (AutoResizeTextView) findViewById(R.id.textQuickStartAnnotation);
				if (v != null) {
					v.setAutoResizeText(sessionTitle);
				}
			} else {
				setViewVisibility(R.id.layoutQuickStart, View.GONE);
			}
			// Television devices cannot start as sender or open the license manager, so those
			// buttons are disabled and the license hint is hidden.
			if (AppSettings.isTelevision()) {
				View vb = findViewById(R.id.buttonStartAsSender);
				if (vb != null) { vb.setEnabled(false); }

				vb = findViewById(R.id.buttonLicenseManager);
				if (vb != null) { vb.setEnabled(false); }
				setViewVisibility(R.id.PSR_License_required, View.INVISIBLE);
			} else {
				setClickListenerById(R.id.buttonStartAsSender);
				setClickListenerById(R.id.buttonLicenseManager);
			}
			setClickListenerById(R.id.buttonQuickStart);
			setClickListenerById(R.id.buttonNoQuickStartSelectStartMode);
			setClickListenerById(R.id.buttonStartAsReceiver);
			setClickListenerById(R.id.buttonMiscellaneous);
			// Focus goes to the first useful button for key navigation: quick start, otherwise the
			// receiver button on television and the sender button elsewhere.
			if (isQuickStart) {
				requestFocusById(R.id.buttonQuickStart);
			} else {
				if (AppSettings.isTelevision()) {
					requestFocusById(R.id.buttonStartAsReceiver);
				} else {
					requestFocusById(R.id.buttonStartAsSender);
				}
			}

			// The heading and the select-mode button share one formatted string.
			AutoResizeTextView v = (AutoResizeTextView) findViewById(R.id.PSR_Start_BabyPhone_as);
			if (v != null) {
				v.setAutoResizeText(getString(R.string.PSR_Start_BabyPhone_as, getString(R.string.babyphone)));
			}
			v = (AutoResizeTextView) findViewById(R.id.buttonNoQuickStartSelectStartMode);
			if (v != null) {
				v.setAutoResizeText(getString(R.string.PSR_Start_BabyPhone_as, getString(R.string.babyphone)));
			}
		} else if (AppSettings.currentScreen == "start_as_sender") {
			this.setContentView(R.layout.start_as_sender);
			setClickListenerById(R.id.buttonStartAddNewTrustedReceiver);
			// Same condition as the sender label in getSessionTitle; without it only adding a new
			// trusted receiver is possible.
			boolean screen2 = !AppSettings.deviceUID.equals("") && AppSettings.wasSuccessfulSenderInPast;
			if (screen2) {
				setClickListenerById(R.id.buttonStartAllowTrustedReceiverOnly);
				requestFocusById(R.id.buttonStartAllowTrustedReceiverOnly);
			} else {
				View vb = findViewById(R.id.buttonStartAllowTrustedReceiverOnly);
				if (vb != null) { vb.setEnabled(false); }
				requestFocusById(R.id.buttonStartAddNewTrustedReceiver);
			}
		} else if (AppSettings.currentScreen == "start_as_receiver") {
			this.setContentView(R.layout.start_as_receiver);
			setClickListenerById(R.id.buttonStartEnterSenderPassword);
			// Reconnecting to the latest sender is enabled only when hasConnectionInfo holds;
			// otherwise focus goes to the password button.
			if (BabyPhone.hasConnectionInfo()) {
				setClickListenerById(R.id.buttonStartConnectToLatestSender);
				requestFocusById(R.id.buttonStartConnectToLatestSender);
			} else {
				View vb = findViewById(R.id.buttonStartConnectToLatestSender);
				if (vb != null) { vb.setEnabled(false); }
				requestFocusById(R.id.buttonStartEnterSenderPassword);
			}
		} else if (AppSettings.currentScreen == "start_as_sender_add_receiver") {
			this.setContentView(R.layout.start_as_sender_add_receiver);
			setClickListenerById(R.id.buttonStartAddTrustedReceiverPermanently);
			setClickListenerById(R.id.buttonStartAddTrustedReceiverTemporarily);
			requestFocusById(R.id.buttonStartAddTrustedReceiverPermanently);
		} else if (AppSettings.currentScreen == "start_as_receiver_enter_password") {
			this.setContentView(R.layout.start_as_receiver_enter_password);
			setClickListenerById(R.id.buttonStartConnectToSenderByEnteredPassword);
			final EditText editText = (EditText) findViewById(R.id.editTextSenderPassword);
			// The typed code saved by onSaveInstanceState is restored once, then savedState is
			// cleared.
			if (savedState != null) {
				final String edit = savedState.getString("start_as_receiver_enter_password_editTextSenderPassword");
				if (edit != null) {
					editText.setText(edit);
				}
				savedState = null; // consume
			}
			editText.addTextChangedListener(new AutoSizeTextWatcher(editText));
			// The keyboard's action key performs a click on the connect button, the same path as
			// tapping it.
			editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					View vb = BabyPhone.this.findViewById(R.id.buttonStartConnectToSenderByEnteredPassword);
					if (vb != null) {
						vb.performClick();
						return true;
					}
					return false;
				}
			});
			// The keyboard is opened automatically only in portrait.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				editText.requestFocus();
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(editText, 0);
			}
		} else if (AppSettings.currentScreen == "license_manager_overview") {
			this.setContentView(R.layout.license_manager_overview);
			setClickListenerById(R.id.buttonLicenseManagerPurchaseHistory);
			setClickListenerById(R.id.buttonLicenseManagerLicenseNumber);
			// Opening the license screen immediately sends command 6 with a progress dialog; case
			// 43 fills the screen with the answer.
			showProgressTitle(getString(R.string.LMO_Retrieve_License_Status));
			AppSettings.startController("6" + "_" + AppSettings.deviceUID + "_" + AppSettings.TAN + "_" + AppSettings.appVersion + "_0");
		} else if (AppSettings.currentScreen == "miscellaneous") {
			this.setContentView(R.layout.miscellaneous);
			// Removing trusted devices needs a device id and either a stored sender or an earlier
			// successful sender session.
			boolean screen2 = !AppSettings.deviceUID.equals("")
					&& (AppSettings.lastSenderDeviceUID != null || AppSettings.wasSuccessfulSenderInPast);
			if (screen2) {
				setClickListenerById(R.id.buttonRemoveTrustedSenderAndReceiver);
				requestFocusById(R.id.buttonRemoveTrustedSenderAndReceiver);
			} else {
				View vb = findViewById(R.id.buttonRemoveTrustedSenderAndReceiver);
				if (vb != null) { vb.setEnabled(false); }

				requestFocusById(R.id.buttonBugReport);
			}
			setClickListenerById(R.id.buttonBugReport);
			setClickListenerById(R.id.buttonFeatureRequest);
			setClickListenerById(R.id.buttonAgreement);
			setClickListenerById(R.id.buttonPrivacyPolicy);
			setClickListenerById(R.id.buttonAbout);
		} else if (AppSettings.currentScreen == "main") {
			// Senders, and receivers without isPaused, get the free layout; other receivers choose
			// a layout by mainViewType, falling back to the default main layout.
			if (AppSettings.isSender || !AppSettings.isPaused) {
				AtomicBoolean initialized = AdManager.initialized;
				this.setContentView(R.layout.main_free);
			} else {
				if (AppSettings.isSender) {
					this.setContentView(R.layout.main);
				} else {
					if ("large_video_image".equals(AppSettings.mainViewType)) {
						this.setContentView(R.layout.main_large_video_image);
					} else if ("hide_video_elements".equals(AppSettings.mainViewType)) {
						this.setContentView(R.layout.main_hide_video_elements);
					} else {
						this.setContentView(R.layout.main);
					}
				}
			}
			AppSettings.sendSenderRestartMessages(false);

			// These view fields are replaced on every redraw, so older references from a previous
			// layout are dropped here.
			snapshotTimeText = (AutoResizeTextView) findViewById(R.id.textTimeSnapshotTaken);
			previewImage = (ImageView) findViewById(R.id.videoReceiverImageView);
			if (previewImage != null) {
				setClickListenerById(R.id.videoReceiverImageView);
			}
			if (!AppSettings.isSender) {
				if (previewImage != null) {
					// Receivers report the measured image size to the sender once the layout is
					// done.
					final ViewTreeObserver vto = previewImage.getViewTreeObserver();
					vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							// Sends new video settings only when the measured width or height
							// changed. The size is stored in previewWidth and previewHeight so an
							// unchanged layout sends nothing.
							if (previewImage != null
									&& (AppSettings.previewWidth != previewImage.getMeasuredWidth()
									|| AppSettings.previewHeight != previewImage.getMeasuredHeight())) {
								AppSettings.previewWidth = previewImage.getMeasuredWidth();
								AppSettings.previewHeight = previewImage.getMeasuredHeight();
								AppSettings.enqueueControllerCommand("sendVideoSettings", null);
							}
							boolean debugBuild = AppSettings.isDebugBuild;
							try {
								// The listener removes itself after its first call, so later size
								// changes are sent only after the next showScreen.
								vto.removeOnGlobalLayoutListener(this);
							} catch (Exception e) { }
						}
					});
				}
			}
			snapshotProgressBar = findViewById(R.id.videoReceiverImageViewProgressBar);
			// The overlay starts hidden in each new layout, which is why onClick and onResume
			// restore a running series after redrawing.
			multipleSnapshotsProgressBar = findViewById(R.id.videoReceiverImageViewProgressBarMultipleSnapshots);
			mainView = findViewById(R.id.videoButtonStretch);
			if (mainView != null) {
				setClickListenerById(R.id.videoButtonStretch);
			}
			setClickListenerById(R.id.buttonExit);
			previewContainer = (ViewGroup) findViewById(R.id.videoSenderPreviewPlaceHolder);
			if (AppSettings.isSender) {
				// The camera is opened only while no controller exists, so redraws reuse it. The
				// released flag is reset because the camera is open again.
				if (cameraController == null) {
					cameraController = CameraHolder.open(this, AppSettings.preferredCameraID);
					AppSettings.cameraReleasing = false;
					if (cameraController != null) {
						Camera camera = cameraController.camera;
						if (camera != null) {
							// Uses the angle computed in onCreate; it is applied only when a new
							// camera was opened here.
							camera.setDisplayOrientation(displayRotation);
						}
					}
				}
			}

			if (AppSettings.isSender) {
				if (previewContainer != null) {
					// An existing preview is detached from its holder and removed before a new one
					// is added, so at most one preview sits in the container.
					if (previewView != null) {
						previewView.cameraHolder = null;
						previewContainer.removeAllViews();
					}
					previewView = new CameraPreview(this);
					previewContainer.addView(previewView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					previewView.cameraHolder = cameraController;
					if (previewView.cameraHolder != null) {
						// The camera surface is added only with a working holder; without one the
						// no-camera label takes its place.
						previewView.addView(previewView.surfaceView);

						Camera camera = previewView.cameraHolder.camera;
						Camera.Parameters params;
						if (camera != null) {
							params = camera.getParameters();
						} else {
							params = null;
						}
						// supportedSizes is null when there is no camera or no parameters, so
						// layout code must handle null.
						if (params != null) {
							// The supported sizes feed chooseOptimalSize in onMeasure.
							previewView.supportedSizes = params.getSupportedPreviewSizes();
						} else {
							previewView.supportedSizes = null;
						}
						previewView.requestLayout();
					} else {
						previewView.addView(previewView.noCameraLabel);
						previewView.requestLayout();
					}
				}

				setViewVisibility(R.id.videoReceiverPlaceHolder, View.GONE);
				if (findViewById(R.id.textRecordedNoise) != null) {
					((AutoResizeTextView) findViewById(R.id.textRecordedNoise)).setAutoResizeText(getString(R.string.MAIN_Recorded_Noise));
				}
				setViewVisibility(R.id.viewRemoteDeviceBatteryLevel, View.GONE);
				setClickListenerById(R.id.viewEndToEndEncryptionStatus);
				if (findViewById(R.id.viewEndToEndEncryptionStatus) != null) {
					// Key status 1 shows the locked icon; any other status the unlocked one.
					if (PipeCipher.getKeyStatus() == 1) {
						((ImageView) findViewById(R.id.viewEndToEndEncryptionStatus))
						.setImageDrawable(getResources().getDrawable(R.drawable.lock_locked));
					} else {
						((ImageView) findViewById(R.id.viewEndToEndEncryptionStatus))
						.setImageDrawable(getResources().getDrawable(R.drawable.lock_unlocked));
					}
				}
				setViewVisibility(R.id.videoButtonTakeSnapshot2, View.GONE);
				setViewVisibility(R.id.videoButtonCameraNightMode, View.GONE);
				setViewVisibility(R.id.videoButtonRotateRight, View.GONE);
				setViewVisibility(R.id.videoButtonRotateLeft, View.GONE);


				// With one camera the switch button stays in the layout but is invisible, keeping
				// the modulus in onClick from meeting a single camera.
				if (CameraHolder.getNumberOfCameras() > 1) {
					setClickListenerById(R.id.videoButtonSwitchCamera);
				} else {
					setViewVisibility(R.id.videoButtonSwitchCamera, View.INVISIBLE);
				}
				setClickListenerById(R.id.videoButtonCameraFlashTorch);
				setClickListenerById(R.id.videoButtonPreviewStandbyOnOff);
				if (findViewById(R.id.videoButtonPreviewStandbyOnOff) != null) {
					((ViewCameraPreviewStandbyOnOff) findViewById(R.id.videoButtonPreviewStandbyOnOff)).text = getString(R.string.MAIN_Camera_Standby);
				}


				// Without camera permission the request text is shown and focused; its click asks
				// for the permission with code 3.
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
					setViewVisibility(R.id.videoSenderTextPermissionRequestCamera, View.VISIBLE);
					setClickListenerById(R.id.videoSenderTextPermissionRequestCamera);
					requestFocusById(R.id.videoSenderTextPermissionRequestCamera);
				} else {
					setViewVisibility(R.id.videoSenderTextPermissionRequestCamera, View.GONE);
					requestFocusById(R.id.buttonAudioRestartMicCalibration);
				}
				setViewVisibility(R.id.buttonMuteTemporarily, View.GONE);
				setViewVisibility(R.id.buttonPush2Listen, View.GONE);
				setViewVisibility(R.id.layoutSpeakerVolume, View.GONE);
				setClickListenerById(R.id.buttonAudioRestartMicCalibration);
				setClickListenerById(R.id.layoutBoxSensorAmbientTemperature);
				setClickListenerById(R.id.layoutBoxSensorRelativeHumidity);
				// Senders register for sensor readings every time the main screen is drawn.
				AppSettings.enqueueControllerCommand("addSensorMeasurementListener", null);
			} else {
				setViewVisibility(R.id.videoSenderPlaceHolder, View.GONE);
				if (findViewById(R.id.textRecordedNoise) != null) {
					((AutoResizeTextView) findViewById(R.id.textRecordedNoise)).setAutoResizeText(getString(R.string.MAIN_Recorded_Noise_Sensitivity));
				}
				setViewVisibility(R.id.layoutEndToEndEncryptionStatus, View.GONE);
				setClickListenerById(R.id.mainViewMaximize);
				setClickListenerById(R.id.mainViewMinimize);
				setClickListenerById(R.id.videoButtonTakeSnapshot);
				setClickListenerById(R.id.videoButtonTakeSnapshot2);
				setClickListenerById(R.id.videoButtonCameraNightMode);
				setClickListenerById(R.id.videoButtonCameraFlashTorch);
				setClickListenerById(R.id.videoButtonRotateRight);
				setClickListenerById(R.id.videoButtonRotateLeft);
				requestFocusById(R.id.videoButtonTakeSnapshot);
				View vb = findViewById(R.id.videoButtonTakeSnapshot);
				// The snapshot button starts focused without its own background.
				if (vb != null) { ((ViewMeasuredFocusable) vb).drawBackground = false; }
				setViewVisibility(R.id.videoButtonSwitchCamera, View.GONE);
				// Standby text is shown again after a redraw if the camera is still in standby.
				if (AppSettings.isCameraInStandby && findViewById(R.id.cameraInStandbyText) != null) {
					setViewVisibility(R.id.cameraInStandbyText, View.VISIBLE);
				}

				setClickListenerById(R.id.buttonPush2Listen);
				if (AppSettings.isTelevision()) {
					setViewVisibility(R.id.buttonMuteTemporarily, View.INVISIBLE);
					setViewVisibility(R.id.audioButtonRaiseVolume, View.INVISIBLE);
					setViewVisibility(R.id.audioButtonLowerVolume, View.INVISIBLE);
					setViewVisibility(R.id.buttonReceiverTalkBack, View.INVISIBLE);
				} else {
					setClickListenerById(R.id.buttonMuteTemporarily);

					setClickListenerById(R.id.audioButtonRaiseVolume);
					setClickListenerById(R.id.audioButtonLowerVolume);
					if (findViewById(R.id.buttonReceiverTalkBack) != null) {
						// The talk-back button needs a touch listener for press and release, in
						// addition to its click listener.
						findViewById(R.id.buttonReceiverTalkBack).setOnTouchListener(this);
					}
					setClickListenerById(R.id.buttonReceiverTalkBack);
				}
				setViewVisibility(R.id.layoutMicCalibrationButton, View.GONE);
				// Receivers ask the other side for its current transmission mode after every
				// redraw.
				AppSettings.enqueueControllerCommand("sendControlMessageAudioRequestTransmissionMode", null);
			}
			// The marker value makes cases 23 and 24 redraw the last stored readings on the new
			// layout.
			SessionThread.postMessage(EventType.SENSOR_MEASUREMENT_AMBIENT_TEMPERATURE, "RESTORE_LAST_KNOWN_VALUE", false);
			SessionThread.postMessage(EventType.SENSOR_MEASUREMENT_RELATIVE_HUMIDITY, "RESTORE_LAST_KNOWN_VALUE", false);


			// Senders label one local timer; receivers label a local and a remote timer.
			if (AppSettings.isSender) {
				setViewVisibility(R.id.timerLayoutReceiver, View.GONE);
				setViewVisibility(R.id.timerLayoutReceiver2, View.GONE);
				if (findViewById(R.id.timerLayoutSenderTextLocal) != null) {
					((ViewTimerText) findViewById(R.id.timerLayoutSenderTextLocal)).setLabel(getString(R.string.MAIN_Baby));
				}
			} else {
				setViewVisibility(R.id.timerLayoutSender, View.GONE);
				if (findViewById(R.id.timerLayoutReceiverTextLocal) != null) {
					((ViewTimerText) findViewById(R.id.timerLayoutReceiverTextLocal)).setLabel(getString(R.string.MAIN_Parents));
				}
				if (findViewById(R.id.timerLayoutReceiverTextRemote) != null) {
					((ViewTimerText) findViewById(R.id.timerLayoutReceiverTextRemote)).setLabel(getString(R.string.MAIN_Baby));
				}
			}
			setViewVisibility(R.id.videoTransmitterStatusView, View.INVISIBLE);
			setViewVisibility(R.id.audioTransmitterStatusView, View.INVISIBLE);
			if (findViewById(R.id.controlTransmitterStatusView) != null) {
				((TransmitterStatusView) findViewById(R.id.controlTransmitterStatusView)).startPolling();

			}
			// Set only after the main layout is fully wired, so code reading isInMainSession sees
			// a complete screen.
			AppSettings.setInMainSession(true);
			// a sender without a password choice is asked for one
			PipeCipher.showKeyDialogIfNeeded();
			// isIgnoringBatteryOptimizations exists only from API 23 (M). Setting dozeAlertShown
			// after the alert stops it from showing again on later redraws.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
					&& !AppSettings.dozeAlertShown && !AppSettings.dozeDialogDoNotShowAgain) {
				Context context;
				boolean showDozeAlert;
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
						&& (context = AppSettings.appContext) != null && AppSettings.packageName != null) {
					showDozeAlert = !((PowerManager) context.getSystemService(Context.POWER_SERVICE))
							.isIgnoringBatteryOptimizations(AppSettings.packageName);
				} else {
					showDozeAlert = false;
				}
				if (showDozeAlert) {
					BabyPhoneAlertDialogFragment.showAlert(this, 1034, null, null);
					AppSettings.dozeAlertShown = true;
				}
			}

			// A new DelayedStartTask thread starts on every main-screen draw.
			Thread messageDispatchThread = new Thread(new DelayedStartTask());
			messageDispatchThread.start();

			// Free layouts show the unit image for the current role; the drawables are cached in
			// AdManager so redraws do not load them again.
			if (AppSettings.isSender || !AppSettings.isPaused) {
				AtomicBoolean initialized = AdManager.initialized;
				if (AppSettings.isSender) {
					setViewVisibility(R.id.imageViewMainFreeParentsUnit, View.GONE);
					if (AdManager.cachedDrawable2 == null) {
						AdManager.cachedDrawable2 = getResources().getDrawable(R.drawable.main_free_baby_unit);
					}
					ImageView b = (ViewImageViewFocusable) findViewById(R.id.imageViewMainFreeBabyUnit);
					if (b != null) { b.setImageDrawable(AdManager.cachedDrawable2); }
					setClickListenerById(R.id.imageViewMainFreeBabyUnit);

					requestFocusById(R.id.buttonAudioRestartMicCalibration);
				} else {
					setViewVisibility(R.id.imageViewMainFreeBabyUnit, View.GONE);
					if (AdManager.cachedDrawable3 == null) {
						AdManager.cachedDrawable3 = getResources().getDrawable(R.drawable.main_free_parents_unit);
					}
					ImageView b = (ViewImageViewFocusable) findViewById(R.id.imageViewMainFreeParentsUnit);
					if (b != null) { b.setImageDrawable(AdManager.cachedDrawable3); }
					setClickListenerById(R.id.imageViewMainFreeParentsUnit);

					requestFocusById(R.id.buttonPush2Listen);
				}
				AdManager.addBannerView(this);
			} else {
				// A non-null screen means a real change of screen rather than a redraw, so the
				// toast shows once per entry.
				if (screen != null) {
					SessionThread.postMessage(EventType.TOAST_LONG, getString(R.string.TOAST_FREE_RECEIVER_PRO_SENDER_PRO_FEATURES_ACTIVATED_FOR_SESSION), false);
				}
			}
		}

		// The feature alert is shown whenever the shown-version field differs from
		// AppSettings.newFeaturesVersion.
		boolean showAlertNewFeatures = (AppSettings.newFeaturesAlertDialogShownVersion != AppSettings.newFeaturesVersion);
		// Builds one message from the release history. An entry such as "date_42#13" has two
		// parts, so no numbering is added and resource ALERT_NEW_FEATURES_Message_42 is formatted
		// with "13"; entries with three or more parts number each feature "1.) ", "2.) ". Entries
		// with fewer than two parts are skipped, unknown resource ids skip that feature, and an
		// unparsable date skips the rest of its entry.
		if (showAlertNewFeatures) {
			String messageNewFeatures = getString(R.string.ALERT_NEW_FEATURES_Message_Intro);

			DateFormat dfPreferred = DateFormat.getDateInstance(DateFormat.SHORT, Locale.GERMAN);
			DateFormat dfDefault = DateFormat.getDateInstance(DateFormat.MEDIUM);

			String[] allNewFeatures = AppSettings.releaseHistory.split(";");

			for (String singleNewFeatures : allNewFeatures) {
				String[] subfeatures = singleNewFeatures.split("_");
				if (subfeatures.length >= 2) {
					try {
						messageNewFeatures += "\n\n" + dfDefault.format(dfPreferred.parse(subfeatures[0]));
						for (int i = 1; i < subfeatures.length; i++) {
							messageNewFeatures += "\n";
							if (subfeatures.length > 2) {
								messageNewFeatures += i + ".) ";
							}
							String[] moreverbs = subfeatures[i].split("#");

							int resMoreVb = getResources().getIdentifier("ALERT_NEW_FEATURES_Message_"
									+ moreverbs[0], "string", getPackageName());
							if (resMoreVb == 0) { continue; }
							if (moreverbs.length == 1) {
								messageNewFeatures += getString(resMoreVb);
							} else if (moreverbs.length == 2) {
								messageNewFeatures += getString(resMoreVb, new Object[] {moreverbs[1]});
							} else {
								messageNewFeatures += "ERROR! PLEASE REPORT THIS TO OUR SUPPORT TEAM! THANKS!";
							}
						}
					} catch (ParseException ignore) { }
				}
			}
			messageNewFeatures += "\n\n" + getString(R.string.ALERT_NEW_FEATURES_Message_End);


			BabyPhoneAlertDialogFragment.showAlert(this, 1002, null, messageNewFeatures);
		}
		// The agreement alert reappears whenever the accepted version differs from
		// agreementVersion.
		if (AppSettings.firstStartupAlertDialogAcceptedVersion != AppSettings.agreementVersion) {
			BabyPhoneAlertDialogFragment.showAlert(this, 1001, null, null);
		}
		if (AppSettings.currentScreen == "main") {
			HashMap<String, String> keys = new HashMap<String, String>();
			if (PipeCipher.getKeyStatus() == 1) {
				keys.put("encryption", "enabled");
			} else if (PipeCipher.getKeyStatus() == 0) {
				keys.put("encryption", "disabled");
			} else {
				keys.put("encryption", "unknown");
			}
		}
		// The toolbar is rebuilt on every redraw unless isStopped is set.
		if (!AppSettings.isStopped) {
			setupToolbar();
		}
    }
	
	// Receives the events posted through SessionThread and runs them on this handler's looper. The
	// switch case numbers are EventType ordinals, so adding or reordering enum values changes
	// which case runs. Any exception in a case, such as an unexpected payload type, is printed and
	// the message is dropped.
	public class MessageHandler extends Handler {     
        
        @Override
        public void handleMessage(Message msg)  
        {  
        	// Reference to the activity for dialog and drawer helpers that take it explicitly.
        	BabyPhone phone = BabyPhone.this;
        	
        	try {
        		// A what value outside the enum range throws ArrayIndexOutOfBoundsException, which
        		// the catch below absorbs; ordinals without a case, such as 2 and 4, fall to
        		// default.
        		switch(EventType.values()[msg.what].ordinal()) {
	            	case 0:
	                	// VIDEO_SHOW_BITMAP: the spinner is hidden and the series overlay made
	                	// fully transparent, while its visibility, still used as the series flag,
	                	// is kept.
	                	if(snapshotProgressBar != null) {
	                		snapshotProgressBar.setVisibility(View.INVISIBLE);
	                	}
	                	if(multipleSnapshotsProgressBar != null) {
	                		multipleSnapshotsProgressBar.setBackgroundColor(Color.argb(0, 170, 170, 170));	
	                	}
	                	
            			if(previewImage != null) {	                		
		        			// The new frame is stored and shown through applyPreviewRotation, so
		        			// the user's rotation applies to every frame.
		        			frameBitmap = (Bitmap)msg.obj;
		            		applyPreviewRotation();	            		
		        			previewImage.setVisibility(View.VISIBLE);
		        			if(snapshotTimeText != null) {
		        				Calendar now = Calendar.getInstance();             	
		        	            
		        	            //build current time string
		        	            int hour = now.get(Calendar.HOUR_OF_DAY);
		        	            // Builds "HH:mm", adding ":ss" during a series; 9:05:03 gives
		        	            // "09:05" or "09:05:03".
		        	            String newText = (hour < 10 ? "0" : "") + hour + ":";
		        	            int minute = now.get(Calendar.MINUTE);
		        	            if(minute < 10) newText += "0";
		        	            newText += minute;	        	
		        	            if(multipleSnapshotsProgressBar != null && multipleSnapshotsProgressBar.getVisibility() == View.VISIBLE) {
		        	            	int second = now.get(Calendar.SECOND);
					              newText += ":";
					              if(second < 10) newText += "0";
		        	              newText += second;		        	          	
		        	            }
		        	            snapshotTimeText.setText(newText);	
		        				snapshotTimeText.setVisibility(View.VISIBLE);
		        			}
            			}
	            		break;
	            	case 1:
	            		VideoStreamer videoStreamer = (VideoStreamer)msg.obj;
	            		// VIDEO_REGISTER_CAMERA_PREVIEWCALLBACK: the callback is attached only
	            		// while a camera exists and is not being released.
	            		if(cameraController != null && !AppSettings.cameraReleasing) {
	            			cameraController.setPreviewCallback(videoStreamer);
	            		}
	            		break;
	            	case 3:
	            		if(snapshotProgressBar != null && snapshotProgressBar.getVisibility() == View.VISIBLE) {	            		
	            			snapshotProgressBar.setVisibility(View.INVISIBLE);
	            			if(previewImage != null) {
	            				previewImage.setImageBitmap(null);
	            			}
	            		}
	            		// continues with the overlay and status text reset
	            	case 5:
            			// VIDEO_TAKE_MULTIPLE_SNAPSHOTS_FINISHED hides the series overlay;
            			// VIDEO_STOP arrives here as well after clearing the image.
            			if(multipleSnapshotsProgressBar != null && multipleSnapshotsProgressBar.getVisibility() == View.VISIBLE) 
		        			multipleSnapshotsProgressBar.setVisibility(View.INVISIBLE);	            		
	            		
            			if(snapshotTimeText != null) {
            				// Cuts the seconds off, e.g. "09:05:03" becomes "09:05"; shorter text
            				// is left alone.
            				String currentText = (String)snapshotTimeText.text;
            				//strip the seconds from the time string
            				if(currentText != null && currentText.length() > 5)
            					snapshotTimeText.setText(currentText.substring(0, 5));
	            		}
	            		break;
	            	case 6:
	            		// VIDEO_ERROR_CAMERA_START_PREVIEW_FAILED, posted by
	            		// CameraPreview.surfaceChanged, shows alert 1003 and returns to the pick
	            		// screen.
	            		BabyPhoneAlertDialogFragment.showAlert(phone, 1003);
	            		showMessage("pick_sender_receiver");
	            		break;
	            	case 7: {
	            		// VIDEO_CAMERA_PREVIEW_STOP sets the standby button's on field to true;
	            		// VIDEO_CAMERA_PREVIEW_START below sets it to false.
	            		ViewCameraPreviewStandbyOnOff standbyButton = (ViewCameraPreviewStandbyOnOff)findViewById(R.id.videoButtonPreviewStandbyOnOff);
	            		if(standbyButton != null) {
	            			standbyButton.on = true;
	            			standbyButton.invalidate();
	            		}
	            		break;
	            	}
	            	case 8: {
	            		ViewCameraPreviewStandbyOnOff standbyButton = (ViewCameraPreviewStandbyOnOff)findViewById(R.id.videoButtonPreviewStandbyOnOff);
	            		if(standbyButton != null) {
	            			standbyButton.on = false;
	            			standbyButton.invalidate();
	            		}
	            		break;
	            	}
	            	case 9:
	            		// VIDEO_TORCH_SWITCH_ON_OFF carries a Boolean for setCameraTorch.
	            		setCameraTorch((Boolean)msg.obj);
	            		break;
	            	case 10: {
	            		View torchButton = findViewById(R.id.videoButtonCameraFlashTorch);
	            		if(torchButton != null) {
	            			torchButton.invalidate();
	            		}
	            		break;
	            	}
	            	case 11:
	            		// AUDIO_REQUEST_MIC_CALIBRATION marks the device muted and shows alert
	            		// 1004.
	            		AppSettings.isMuted = true;
	            		BabyPhoneAlertDialogFragment.showAlert(phone, 1004);	
        	            break;
	            	case 12: {
	            		// AUDIO_MIC_CALIBRATION_DONE: result 0 shows the finished alert and
	            		// unmutes, 2 shows alert 1006 and any other value alert 1005; progress
	            		// dialog 1002 is closed in every case.
	            		int result = (Integer)msg.obj;
	            		if(result == 0) {
	            			BabyPhone.showDefaultAlert(new String[] {getString(R.string.ALERT_MIC_CAL_Title), getString(R.string.ALERT_MIC_CAL_Finished)});	            		
	        	            AppSettings.isMuted = false;							
						} else if(result == 2) {
		            		BabyPhoneAlertDialogFragment.showAlert(phone, 1006);		            		
						} else {
							BabyPhoneAlertDialogFragment.showAlert(phone, 1005);
						}

						ProgressDialogHelper.dismissProgressDialog(phone, 1002);
						        	
						Map<String, String> content = new HashMap<String, String>();
						if(result == 0) {
							content.put("status", "success");
						} else if(result == 1){
							content.put("status", "failed");
						} else if(result == 2){
							content.put("status", "failed (no sound detected - microphone switched off?)");
						}
						content.put("MicBoostMultiplier", AppSettings.audioMicBoostMultiplier + "");
						content.put("MANUFACTURER", Build.MANUFACTURER + "");
						content.put("BRAND", Build.BRAND + "");
						content.put("MODEL", Build.MODEL + "");
	            		break;
	            	}
	            	case 13:
	            		// The crying alert is skipped while an alarm is active; its text asks to
	            		// raise the volume when the volume is 0.
	            		if(AlarmState.isActive())
	            			break;
	            		if(VolumeController.getCurrentVolume() == 0) {
	            			BabyPhone.showAlertDialog(1501, new String[] {getString(R.string.ALERT_FALLBACKALARM_CRYING_Title), getString(R.string.ALERT_FALLBACKALARM_CRYING_Message_increase_volume)});
	            		} else {
	            			BabyPhone.showAlertDialog(1501, new String[] {getString(R.string.ALERT_FALLBACKALARM_CRYING_Title), getString(R.string.ALERT_FALLBACKALARM_CRYING_Message_audio_transmission_error)});
	            		}
	            		break;
	            	case 14:
	            		// The pending notification is cancelled only if an alert 1501 was actually
	            		// dismissed; case 16 does the same for alert 1011.
	            		if(BabyPhoneAlertDialogFragment.dismissExistingAlert(phone, 1501)) {
	            			AppSettings.cancelPendingNotification();
	            		}
	            		break;
	            	case 15:
	            		BabyPhoneAlertDialogFragment.showAlert(phone, 1011);
	            		break;
	            	case 16:
	            		if(BabyPhoneAlertDialogFragment.dismissExistingAlert(phone, 1011)) {
	            			AppSettings.cancelPendingNotification();
	            		}
	            		break;
	            	case 17: {
            			// AUDIO_UPDATE_TRANSMISSIONMODE: type 3 keeps the talk-back dialog and
            			// monitor, while any other type stops them.
            			int type = (Integer)msg.obj;
            			ViewPush2Listen listenButton = (ViewPush2Listen)findViewById(R.id.buttonPush2Listen);
            			
            			if(type != 3) { 
            				stopBackgroundWork();	
            			}
            			
            			//reset old state
            			if(listenButton != null) {
            				// The listen button is reset to not listening each time; only type 2
            				// turns it back on below.
            				listenButton.listening = false;
            				listenButton.startTime = System.currentTimeMillis();
            				
            				if(listenButton.listening) {
            					//trigger repaint thread
            					new ViewRefreshThread(listenButton).start();
            				}
            				listenButton.invalidate();
            			}
            		
            			// Type 3 replaces any running monitor and sends an immediate dialog
            			// update, so the dialog matches the new state without waiting for a poll.
            			if(type == 3) {
    	        	        //start talkback monitor
	            			if(talkbackThread != null) {
	            				talkbackThread.running = false;
	            				talkbackThread = null;
	            			}
	            			
							talkbackThread = new TalkbackMonitor();
	            			talkbackThread.start();
	            			SessionThread.sendMessage(EventType.AUDIO_UPDATE_TALKBACK_DIALOG, null);
            			}

            			// Type 2 marks the button as listening from now and starts a repaint
            			// thread for it.
            			if(type == 2 && listenButton != null) {
            				listenButton.listening = true;
            				listenButton.startTime = System.currentTimeMillis();
            				
            				if(listenButton.listening) {
            					new ViewRefreshThread(listenButton).start();
            				}
            				listenButton.invalidate();
            			}
            			break;
	            	}
	            	case 18:
	            		// AUDIO_UPDATE_TALKBACK_DIALOG acts only while a monitor runs. The new
	            		// dialog is shown before the old one is dismissed, so one stays on screen
	            		// throughout.
	            		if(talkbackThread != null) {
	            			Integer level = (Integer)AppSettings.settingsMap.get("audioTransmitter");
	            			ProgressDialog dialog;
	            			if(level != null && level == 3) {
	            				dialog = createTalkbackSpeakDialog();
	            			} else {
	            				dialog = createTalkbackWaitDialog();
	            			}
	            			dialog.show();
	            			Dialog previousDialog = progressDialog;
	            			if(previousDialog != null) {
	            				previousDialog.dismiss();
	            				progressDialog = null;
	            			}
	            			progressDialog = dialog;
	            		}
	            		break;
	            	case 19:
	            		BabyPhone.showDefaultAlert(new String[]{getString(R.string.ALERT_AUDIORECORDER_INIT_FAILED_Title), getString(R.string.ALERT_AUDIORECORDER_INIT_FAILED_Message_Device_has_no_microphone)});
						
						// AUDIO_WARNING_NO_MICROPHONE: a sender loses its calibration button,
						// while a receiver ends talk-back through handleTalkbackTouch(null), which
						// sends message 4 without the hold hint.
						if(AppSettings.isSender) {
            				//disable monitoring button
							View btnMicCal = findViewById(R.id.buttonAudioRestartMicCalibration);
            				if(btnMicCal != null) {
            					btnMicCal.setOnClickListener(null);
            					btnMicCal.setEnabled(false);
            				}
            			} else {
            				handleTalkbackTouch(null);
            			}
                		break;
	            	case 20: {
	            		// AUDIO_MUTE_TEMPORARILY carries the new countdown start as a Long.
	            		long newStartTime = (Long)msg.obj;
	            		ViewMuteTemporarily btnMuteTemporarily = (ViewMuteTemporarily)findViewById(R.id.buttonMuteTemporarily);
	            		if(btnMuteTemporarily != null)
	            			btnMuteTemporarily.setCountdown(newStartTime);
						break;
	            	}
	            	case 21:
						// Sensor selection events start scans with false as the last argument,
						// where onClick passes true.
						SensorCache.startSensorScan(1, phone, false);
	            		break;
	            	case 22:
						SensorCache.startSensorScan(2, phone, false);
	            		break;
	            	case 23: {
	            		String newSensorValueT = (String)msg.obj;
		            	// The marker "RESTORE_LAST_KNOWN_VALUE" is replaced by the stored reading;
		            	// any other value becomes the stored reading.
		            	if("RESTORE_LAST_KNOWN_VALUE".equals(newSensorValueT)) newSensorValueT = AppSettings.lastAmbientTemperature;
		            	AppSettings.lastAmbientTemperature = newSensorValueT;
		            	
	            		//update UI			            	
	            		AutoResizeTextView ambientTemperatureLabel = (AutoResizeTextView)findViewById(R.id.textSensorAmbientTemperature);
	            		if(ambientTemperatureLabel != null) {
	            			View ambientTemperatureLabelBox = findViewById(R.id.layoutBoxSensorAmbientTemperature);
	            			if(ambientTemperatureLabelBox != null) {
			            		String descrText  = newSensorValueT;
			            		// "NULL" means no reading: a sender with a preferred sensor shows
			            		// "--", otherwise the box is made invisible, which also stops
			            		// onClick from starting a scan on it. A null value is shown as is
			            		// with the box visible.
			            		if(newSensorValueT != null && newSensorValueT.equals("NULL")) {
			            			if(AppSettings.sensorPreferredAmbientTemperature != null && AppSettings.isSender) {
			            				descrText = "--";
			            				ambientTemperatureLabelBox.setVisibility(View.VISIBLE);
			            			} else {
			            				ambientTemperatureLabelBox.setVisibility(View.INVISIBLE);
			            			}
			            		} else {
			            			ambientTemperatureLabelBox.setVisibility(View.VISIBLE);
			            		}
			            		
			            		ambientTemperatureLabel.setText(descrText);
	            			}
	            		}
	            		break;
	            	}
	            	case 24: {
	            		String newSensorValueR = (String)msg.obj;
		            	// Same rules as the temperature case, for the humidity box.
		            	if("RESTORE_LAST_KNOWN_VALUE".equals(newSensorValueR)) newSensorValueR = AppSettings.lastRelativeHumidity;
		            	AppSettings.lastRelativeHumidity = newSensorValueR;
		            	
	            		//update UI			            	
	            		AutoResizeTextView relativeHumidityLabel = (AutoResizeTextView)findViewById(R.id.textSensorRelativeHumidity);
	            		if(relativeHumidityLabel != null) {
	            			View relativeHumidityLabelBox = findViewById(R.id.layoutBoxSensorRelativeHumidity);
	            			if(relativeHumidityLabelBox != null) {
	            				String descrText  = newSensorValueR;
			            		if(newSensorValueR != null && newSensorValueR.equals("NULL")) {
			            			if(AppSettings.sensorPreferredRelativeHumidity != null && AppSettings.isSender) {
			            				relativeHumidityLabelBox.setVisibility(View.VISIBLE);
			            				descrText = "--";
			            			} else {
			            				relativeHumidityLabelBox.setVisibility(View.INVISIBLE);
			            			}
			            		} else {
			            			relativeHumidityLabelBox.setVisibility(View.VISIBLE);
			            		}
			            		
	            				relativeHumidityLabel.setText(descrText);
	            			}
	            		}
	            		break;
	            	}
	            	case 25: {
	            		String errorCode = (String)msg.obj;
	            		// APP_KILLED_ALARM appends the error code to the message and uses alert id
	            		// 1701.
	            		BabyPhone.showMessageAlert(new String[] {getString(R.string.ALERT_APP_KILLED_Title), (getString(R.string.ALERT_APP_KILLED_Message, new Object[]{getString(R.string.app_name), getString(R.string.app_name)}) + "\n\nError Code: " + errorCode)});
	            		break;
	            	}
	            	case 26: {
						//round to 2 digits
						float newSensorValue = (float)(Math.round((Float)msg.obj * 100.0F) / 100.0);
	            		if(newSensorValue >= 0 && newSensorValue <= 1) {
	            			AppSettings.remoteBatteryLevel = newSensorValue;
		            		//update UI			            	
		            		View batteryVoltageBar = findViewById(R.id.viewRemoteDeviceBatteryLevel);
		            		if(batteryVoltageBar != null) {
		            			batteryVoltageBar.postInvalidate();    		
		            		}
	            		}
	            		break;
	            	}
	            	case 27: {
	            		long[] newInfo = (long[])msg.obj;
	            		// SET_TIMER_STATE: a sender expects one start time and a receiver two,
	            		// local then remote; arrays of any other length are ignored. Each updated
	            		// timer's thread is interrupted after its start time is set.
	            		if(AppSettings.isSender == true && newInfo.length == 1) {
	            			View timeBox = findViewById(R.id.timerLayoutSenderTextLocal);
	            			if(timeBox != null) {
            					((ViewTimerText)timeBox).startTime = newInfo[0];	            				

	            				if(((ViewTimerText)timeBox).timerThread != null)
	            					((ViewTimerText)timeBox).timerThread.interrupt();		            				
	            			}
						} else if(AppSettings.isSender == false && newInfo.length == 2) {
	            			View timeBoxLocal = findViewById(R.id.timerLayoutReceiverTextLocal);
	            			if(timeBoxLocal != null) {
            					((ViewTimerText)timeBoxLocal).startTime = newInfo[0];	            				

	            				if(((ViewTimerText)timeBoxLocal).timerThread != null)
	            					((ViewTimerText)timeBoxLocal).timerThread.interrupt();		            				
	            			}			            			
	            			
	            			View timeBoxRemote = findViewById(R.id.timerLayoutReceiverTextRemote);
	            			if(timeBoxRemote != null) {
            					((ViewTimerText)timeBoxRemote).startTime = newInfo[1];	            				

	            				if(((ViewTimerText)timeBoxRemote).timerThread != null)
	            					((ViewTimerText)timeBoxRemote).timerThread.interrupt();		            				
	            			}	            			
						} 
	            		break;
	            	}
	            	case 28:
	            		// The stretch button's visibility is switched by two separate events.
	            		if(mainView != null) {
	            			mainView.setVisibility(View.VISIBLE);
	            		}
	            		break;
	            	case 29:
	            		if(mainView != null) {
	            			mainView.setVisibility(View.INVISIBLE);
	            		}
	            		break;
	            	case 30:
	            		// Toasts run here because the events may be posted from threads that
	            		// cannot show them.
	            		showToast((String)msg.obj, Toast.LENGTH_LONG);
	            		break;
	            	case 31:
	            		showToast((String)msg.obj, Toast.LENGTH_SHORT);
	            		break;
	            	case 32: {
	            		// SET_CONTENT_VIEW_MAIN: the previous screen is kept to tell a first entry
	            		// from a redraw.
	            		String previousScreen2 = AppSettings.currentScreen;
	            		
	            		showMessage("main");
	            		
	            		if(AppSettings.isSender == false) {
	            			//reinitialize alarm
	            			VolumeController.reapplyVolume();
	            			//alert user, that the volume is very low
	            			if(previousScreen2 != AppSettings.currentScreen) {
	            				// Only on first entry does a receiver get a volume warning: volume
	            				// 0 shows alert 1009, below half shows alert 1008, e.g. 6 of 15
	            				// gives 0.4.
	            				if(VolumeController.getCurrentVolume() == 0) {
	        	            		BabyPhoneAlertDialogFragment.showAlert(phone, 1009);
	            				} else if(VolumeController.getCurrentVolume() / (VolumeController.getMaxVolume() * 1.0) < 0.5) {
	        	            		BabyPhoneAlertDialogFragment.showAlert(phone, 1008);
	            				}	            					
	            			}
	            		}
	            		break;
	            	}
	            	case 33:
	            		showMessage("pick_sender_receiver");
	            		break;
	            	case 34:
	            		// SET_CONTENT_VIEW_NULL redraws the current screen.
	            		showMessage(null);
	            		break;
	            	case 35:
	            		showMessage("license_manager_overview");
	            		break;
	            	case 36:
	            		showMessage("start_as_sender_add_receiver");
	            		break;
	            	case 37:
	            		BabyPhone.showDefaultAlert((String[])msg.obj);
						break;
	            	case 38:
	            		BabyPhone.showWarningAlert((String[])msg.obj);
						break;
	            	case 39: {
		            	String[] alertDialogParamsRaw = (String[])msg.obj; 
		            	// SHOW_ALERTDIALOG_TEXT_WITH_UPDATE_NOW_BUTTON uses alert id 2 with a
		            	// title and message pair.
		            	BabyPhoneAlertDialogFragment.showAlert(phone, 2, alertDialogParamsRaw[0], alertDialogParamsRaw[1]);
	            		break;
	            	}
	            	case 40:
	            		BabyPhoneAlertDialogFragment.showAlert(phone, 1035);
	            		break;
	            	case 41:
	            		BabyPhoneAlertDialogFragment.showAlert(phone, 1030);
	            		break;
	            	case 42:
	            		// REMOVE_TRANSMITTER_AES_KEY_DIALOGS closes alerts 1030 to 1032, while
	            		// SHOW_TRANSMITTER_AES_KEY_DIALOG opens 1030.
	            		BabyPhoneAlertDialogFragment.dismissExistingAlert(phone, 1030);
	            		BabyPhoneAlertDialogFragment.dismissExistingAlert(phone, 1031);
	            		BabyPhoneAlertDialogFragment.dismissExistingAlert(phone, 1032);
	            		break;
	            	case 43: {
	            		// Payload: product ids joined by "&", an integer, remaining one-time
	            		// hours, remaining subscription hours and an integer. The whole array is
	            		// passed on to queryProducts.
	            		Object[] licenseInfo = (Object[])msg.obj;
	            		String productIds = (String)licenseInfo[0];
	            		// the payload entries 1 and 4 are only type-checked
	            		((Integer)licenseInfo[1]).intValue();
	            		int oneTimePaymentHoursRemaining = (Integer)licenseInfo[2];
	            		int subscriptionHoursRemaining = (Integer)licenseInfo[3];
	            		((Integer)licenseInfo[4]).intValue();
	            		BabyPhone.dismissProgress();
	            		
	            		AutoResizeTextView connectingText = (AutoResizeTextView)findViewById(R.id.textWaitConnecting);
	            		if(connectingText != null) {
	            			connectingText.setText(getString(R.string.PROGRESS_CONNECTING_TO_XY, new Object[] {"Google Play"}));
	            		}
	            		// The wait layout stays visible until a product event hides it, and taps
	            		// on it reach onClick.
	            		View waitLayout = findViewById(R.id.layoutWaitConnecting);
	            		if(waitLayout != null) {
	            			waitLayout.setVisibility(View.VISIBLE);
	            			waitLayout.setOnClickListener(phone);
	            		}
	            		if(adView != null && productIds != null) {
	            			ArrayList<String> list = new ArrayList<String>();
	            			Collections.addAll(list, productIds.split("&"));
	            			adView.queryProducts(list, new ArrayList<>(), licenseInfo);
	            		}
	            		
	            		AutoResizeTextView oneTimePaymentText = (AutoResizeTextView)findViewById(R.id.textLicenseHoursRemainingOneTimePayment);
	            		if(oneTimePaymentText != null) {
	            			// Hours are split into days and hours, e.g. 50 gives "2 days, 2
	            			// hours"; -1 means no license and is shown in red.
	            			if(oneTimePaymentHoursRemaining == -1) {
	            				oneTimePaymentText.setText(getString(R.string.LMO_License_Status_No_Temporary_License));
	            				oneTimePaymentText.textColor = Color.RED;
	            			} else {
	            				oneTimePaymentText.setText(oneTimePaymentHoursRemaining / 24 + " " + getString(R.string.LMO_License_Status_days) + ", " + oneTimePaymentHoursRemaining % 24 + " " + getString(R.string.LMO_License_Status_hours));
	            				oneTimePaymentText.textColor = Color.parseColor("#006400");
	            			}
	            		}
	            		
	            		AutoResizeTextView subscriptionText = (AutoResizeTextView)findViewById(R.id.textLicenseHoursRemainingSubscription);
	            		if(subscriptionText != null) {
	            			// For the subscription, -1 means none, -2 an active one, and other
	            			// values the days left after cancelling, e.g. 100 hours shows 4 days.
	            			if(subscriptionHoursRemaining == -1) {
	            				subscriptionText.setText(getString(R.string.LMO_License_Status_No_Subscription_License));
	            				subscriptionText.textColor = Color.RED;
	            			} else if(subscriptionHoursRemaining == -2) {
	            				subscriptionText.setText(getString(R.string.LMO_License_Status_Subscription_License_Active));
	            				subscriptionText.textColor = Color.parseColor("#006400");
	            			} else {
	            				subscriptionText.setText(getString(R.string.LMO_License_Status_Subscription_License_Canceled_Time_Left) + " " + subscriptionHoursRemaining / 24 + " " + getString(R.string.LMO_License_Status_days));
	            				subscriptionText.textColor = Color.parseColor("#b46e00");
	            			}
	            		}
	            		BabyPhone.dismissProgress();
	            		break;
	            	}
	            	case 44: {
	    		        Object[] params = (Object[])msg.obj;
	    		        
		            	// Results arriving after the user left the license screen are dropped, and
		            	// the return skips hiding the wait layout.
		            	if(AppSettings.currentScreen != "license_manager_overview") 
		            		return;
		            	if(params[0].equals("get_item_list_failed_because_sdk_too_low")) {
		            		View sdkTooLow = findViewById(R.id.samsungAppsSDKTooLow);
		            		if(sdkTooLow != null) sdkTooLow.setVisibility(View.VISIBLE);
		            	} else if(params[0].equals("error")) {
		            		View retrieveError = findViewById(R.id.billingRetrieveRemoteItemsError);
		            		if(retrieveError != null) retrieveError.setVisibility(View.VISIBLE);
		            	} else if(params[0].equals("success") == true) {
		            		Object[] info = (Object[])params[1];
		            		String hoursString = (String)info[0];
			            	// The first field holds the day cap before "#", with the "&"-joined
			            	// item list after it.
			            	int maxDays = Integer.valueOf((hoursString.split("#"))[0]);
		            		String itemsString = (hoursString.split("#"))[1];
		            		int maxLicenseDays = (Integer)info[1];
		            		int licenseHoursRemaining = (Integer)info[2];
		            		ArrayList list = (ArrayList)params[2];
		            		
		            		AutoResizeTextView buttonLicenseManagerBuyOption1 = (AutoResizeTextView)findViewById(R.id.buttonLicenseManagerBuyOption1);
		            		AutoResizeTextView buttonLicenseManagerBuyOption2 = (AutoResizeTextView)findViewById(R.id.buttonLicenseManagerBuyOption2);
		            		AutoResizeTextView buttonLicenseManagerBuyOption3 = (AutoResizeTextView)findViewById(R.id.buttonLicenseManagerBuyOption3);
		            		AutoResizeTextView textLicenseManagerRiskFreeTest1 = (AutoResizeTextView)findViewById(R.id.textLicenseManagerRiskFreeTest1);
		            		AutoResizeTextView textLicenseManagerRiskFreeTest2 = (AutoResizeTextView)findViewById(R.id.textLicenseManagerRiskFreeTest2);
		            		AutoResizeTextView textLicenseManagerRiskFreeTest3 = (AutoResizeTextView)findViewById(R.id.textLicenseManagerRiskFreeTest3);
		            		int items = 1;
		            		JSONObject firstProduct = null;
		            		String[] firstItem = null;
		            		
	    					// Fills at most three buttons in order. items grows only after an item
	    					// is placed, so skipped items do not use up a button. Each item is
	    					// split by "%": field 1 is the type, field 2 the days, field 4 the
	    					// product id.
	    					for(String arrayOfString : itemsString.split("&")) {	       
	        					AutoResizeTextView targetButton;
	        					AutoResizeTextView riskFreeText;
	        					switch(items) {
	        						case 1:
	        							targetButton = buttonLicenseManagerBuyOption1;
	        							riskFreeText = textLicenseManagerRiskFreeTest1;
	        							break;
	        						case 2:
	        							targetButton = buttonLicenseManagerBuyOption2;
	        							riskFreeText = textLicenseManagerRiskFreeTest2;
	        							break;
	        						case 3:
	        							targetButton = buttonLicenseManagerBuyOption3;
	        							riskFreeText = textLicenseManagerRiskFreeTest3;
	        							break;
	        						default:
	        							targetButton = null;
	        							riskFreeText = null;
	        							break;
	        					}
	        					if(targetButton == null)
	        						continue;
	        					
	        					try {
	            					String[] currentItem = arrayOfString.split("%");
	            					//only one-time payment items are offered here
				            		if(!currentItem[1].equalsIgnoreCase("0"))
				            			continue;
				            		
				            		JSONObject product = null;
				            		for(Object entry : list) {
				            			JSONObject json = new JSONObject((String)entry);
				            			// The product list holds JSON strings, matched by their
				            			// "mItemId" value against field 4.
				            			if(json.getString("mItemId").equalsIgnoreCase(currentItem[4])) {
				            				product = json;
				            				break;
				            			}
				            		}
				            		if(product == null)
				            			continue;
				            		
				            		boolean discounted = false;
				            		// Days "-1" are derived from the first placed item and the
				            		// price ratio. With the first item at 30 days for price 10,
				            		// price 20 gives factor 1.2 and 72 days. Price 5 gives 0.8 and
				            		// 12 days, rounded down. Price 2 gives a reduced factor of
				            		// 0.68, below 0.8, so 0.8 is kept, giving 4 days. The result
				            		// is capped at maxDays and raised to at least 3. An item
				            		// needing derivation before any item is placed is skipped.
				            		if(currentItem[2].equalsIgnoreCase("-1")) {
				            			//derive the days from the first offered item and the price ratio
				            			if(firstItem == null || firstProduct == null)
				            				continue;
				            			float firstDays = Float.valueOf(firstItem[2]);
				            			float firstPrice = Float.valueOf(firstProduct.getString("mItemPrice"));
				            			float price = Float.valueOf(product.getString("mItemPrice"));
				            			double factor = 0.8;
				            			if(price > firstPrice) {
				            				factor = price / firstPrice * 0.2 + 0.8;
				            				if(factor > 1.2) factor = 1.2;
				            			} else if(price < firstPrice) {
				            				double reducedFactor = price / firstPrice * 0.4 + 0.6;
				            				if(!(reducedFactor < 0.8)) factor = reducedFactor;
				            			} else {
				            				factor = 1.0;
				            			}
				            			double days = firstDays / firstPrice * price * factor;
				            			int targetDays = (int)(price >= firstPrice ? Math.ceil(days) : Math.floor(days));
				            			if(targetDays > maxDays) targetDays = maxDays;
				            			if(targetDays < 3) targetDays = 3;
				            			currentItem[2] = String.valueOf(targetDays);
				            			discounted = true;
				            		}
				            		
				            		targetButton.setText(getString(R.string.LMO_Days_Buy_price, currentItem[2], product.getString("mItemPriceString")));
	            					// The tag rejoins the fields with "%", so derived days are
	            					// part of the item string a purchase sends.
	            					targetButton.setTag(TextUtils.join("%", currentItem));
	            					
	            					int itemDays = Integer.valueOf(currentItem[2]);
	            					// A purchase is refused when remaining days plus one plus the
	            					// item's days exceed the cap, e.g. 100 hours gives 4 plus 1
	            					// plus 30 equals 35, above a cap of 30.
	            					if(licenseHoursRemaining / 24 + 1 + itemDays > maxLicenseDays) {
	            						targetButton.setEnabled(false);
	            					} else {
	            						targetButton.setOnClickListener(phone);
	            						if(discounted) {
	            							targetButton.setText(targetButton.text + "*");
	            							if(riskFreeText != null) {
	            								riskFreeText.setText(getString(R.string.LMO_PAY_BY_PHONE_BILL_TEXTVIEW));
	            								riskFreeText.setVisibility(View.VISIBLE);
	            							}
	            						}
	            					}
	            					
	            					// The first placed item is the base for later price-ratio
	            					// derivations.
	            					if(firstItem == null) {
	            						firstItem = currentItem;
	            						firstProduct = product;
	            					}
				            		items++;
	        					} catch(Exception ex) {
	        						//malformed items are skipped
	        					}
					        }
		            	}
		            	View waitLayout = findViewById(R.id.layoutWaitConnecting);
		                if(waitLayout != null)
		                	waitLayout.setVisibility(View.GONE);
	            		break;
	            	}
	            	case 45: {
	            		Object[] params = (Object[])msg.obj;
		            	// Same screen check and button-slot rules as case 44, with items from the
		            	// list matched by their b() value against field 4.
		            	if(AppSettings.currentScreen != "license_manager_overview") 
		            		return;
		            	if(params[0].equals("error")) {
		            		View retrieveError = findViewById(R.id.billingRetrieveRemoteItemsError);
		            		if(retrieveError != null) retrieveError.setVisibility(View.VISIBLE);
		            	} else if(params[0].equals("success") == true) {
		            		Object[] info = (Object[])params[1];
		            		String hoursString = (String)info[0];
		            		int maxLicenseDays = (Integer)info[1];
		            		int oneTimePaymentLicenseHoursRemaining = (Integer)info[2];
		            		int subscriptionLicenseHoursRemaining = (Integer)info[3];
		            		int riskFreeTestState = (Integer)info[4];
		            		ArrayList list = (ArrayList)params[2];
		            		
		            		AutoResizeTextView buttonLicenseManagerBuyOption1 = (AutoResizeTextView)findViewById(R.id.buttonLicenseManagerBuyOption1);
		            		AutoResizeTextView buttonLicenseManagerBuyOption2 = (AutoResizeTextView)findViewById(R.id.buttonLicenseManagerBuyOption2);
		            		AutoResizeTextView buttonLicenseManagerBuyOption3 = (AutoResizeTextView)findViewById(R.id.buttonLicenseManagerBuyOption3);
		            		AutoResizeTextView textLicenseManagerRiskFreeTest1 = (AutoResizeTextView)findViewById(R.id.textLicenseManagerRiskFreeTest1);	
		            		AutoResizeTextView textLicenseManagerRiskFreeTest2 = (AutoResizeTextView)findViewById(R.id.textLicenseManagerRiskFreeTest2);
		            		AutoResizeTextView textLicenseManagerRiskFreeTest3 = (AutoResizeTextView)findViewById(R.id.textLicenseManagerRiskFreeTest3);

		            		int items = 1;
		            		// Here items grows for every matched item, even one whose type is
		            		// neither "0" nor "1". Only ArrayIndexOutOfBoundsException is handled
		            		// per item; other exceptions leave through the outer catch.
		            		for(String targetArrayOfString : hoursString.split("&")) {	       
		            			AutoResizeTextView targetButton;
		            			View riskFreeText;
		            			switch(items) {
		            				case 1:
		            					targetButton = buttonLicenseManagerBuyOption1;
		            					riskFreeText = textLicenseManagerRiskFreeTest1;
		            					break;
		            				case 2:
		            					targetButton = buttonLicenseManagerBuyOption2;
		            					riskFreeText = textLicenseManagerRiskFreeTest2;
		            					break;
		            				case 3:
		            					targetButton = buttonLicenseManagerBuyOption3;
		            					riskFreeText = textLicenseManagerRiskFreeTest3;
		            					break;
		            				default:
		            					targetButton = null;
		            					riskFreeText = null;
		            					break;
		            			}
		            			if(targetButton == null)
		            				continue;
		            			
		            			try {
		            				String[] currentItemParts = targetArrayOfString.split("%");
		            				p_2 currentItem = null;
		            				for(Object entry : list) {
		            					p_2 details = (p_2)entry;
		            					if(currentItemParts[4].equalsIgnoreCase(details.b())) {
		            						currentItem = details;
		            						break;
		            					}
		            				}
		            				if(currentItem == null)
		            					continue;
		            				
		            				boolean showRiskFreeText = false;
		            				if(currentItemParts[1].equalsIgnoreCase("0")) {
		            					//oneTimePayment
		            					targetButton.setText(getString(R.string.LMO_Days_Buy_price, currentItemParts[2], currentItem.a()));
		            					targetButton.setTag(targetArrayOfString);
		            					int itemDays = Integer.valueOf(currentItemParts[2]);
		            					if(oneTimePaymentLicenseHoursRemaining / 24 + 1 + itemDays > maxLicenseDays) {
		            						targetButton.setEnabled(false);
		            					} else {
		            						targetButton.setOnClickListener(phone);
		            						// A one-time item with field 5 set to "1" while
		            						// riskFreeTestState is not 1 gets a star and the
		            						// "flagShowRiskFreeTestAlert" tag prefix, which
		            						// onClick turns into alert 1016.
		            						if(currentItemParts[5].equalsIgnoreCase("1") && riskFreeTestState != 1) {
		            							targetButton.setText(targetButton.text + "*");
		            							targetButton.setTag("flagShowRiskFreeTestAlert" + targetButton.getTag());
		            							showRiskFreeText = true;
		            						}
		            					}
		            				}
		            				if(currentItemParts[1].equalsIgnoreCase("1")) {
		            					//subscription
		            					if(subscriptionLicenseHoursRemaining == -2) {
		            						targetButton.setText(getString(R.string.LMO_Subscription_Cancel));
		            						targetButton.setTag("cancel_subscription");
		            						targetButton.setOnClickListener(phone);
		            					} else {
		            						targetButton.setText(getString(R.string.LMO_Subscription_Buy_price, currentItem.a()));
		            						targetButton.setTag(targetArrayOfString);
		            						
		            						if(subscriptionLicenseHoursRemaining == -1)
		            							targetButton.setOnClickListener(phone);
		            						else
		            							targetButton.setEnabled(false);
		            					}
		            				}
		            				items++;
		            				
		            				if(showRiskFreeText && riskFreeText != null) {
		            					riskFreeText.setVisibility(View.VISIBLE);
		            				}
		            			} catch(ArrayIndexOutOfBoundsException ex) {
		            				ex.printStackTrace();
		            			}
		            		}
		            	}
		            	View waitLayout = findViewById(R.id.layoutWaitConnecting);
		                if(waitLayout != null)
		                	waitLayout.setVisibility(View.GONE);
	            		break;
	            	}
	            	case 46: {
	            		Object[] params = (Object[])msg.obj;
		            	// Same layout rules as case 45, with products looked up by field 4 in a
		            	// map.
		            	if(AppSettings.currentScreen != "license_manager_overview") 
		            		return;
		            	if(params[0].equals("error")) {
		            		View retrieveError = findViewById(R.id.billingRetrieveRemoteItemsError);
		            		if(retrieveError != null) retrieveError.setVisibility(View.VISIBLE);
		            	} else if(params[0].equals("success") == true) {
		            		Object[] info = (Object[])params[1];
		            		String hoursString = (String)info[0];
		            		int maxLicenseDays = (Integer)info[1];
		            		int oneTimePaymentLicenseHoursRemaining = (Integer)info[2];
		            		int subscriptionLicenseHoursRemaining = (Integer)info[3];
		            		Map products = (Map)params[2];
		            		
		            		AutoResizeTextView buttonLicenseManagerBuyOption1 = (AutoResizeTextView)findViewById(R.id.buttonLicenseManagerBuyOption1);
		            		AutoResizeTextView buttonLicenseManagerBuyOption2 = (AutoResizeTextView)findViewById(R.id.buttonLicenseManagerBuyOption2);
		            		AutoResizeTextView buttonLicenseManagerBuyOption3 = (AutoResizeTextView)findViewById(R.id.buttonLicenseManagerBuyOption3);
		            		AutoResizeTextView textLicenseManagerRiskFreeTest1 = (AutoResizeTextView)findViewById(R.id.textLicenseManagerRiskFreeTest1);	
		            		AutoResizeTextView textLicenseManagerRiskFreeTest2 = (AutoResizeTextView)findViewById(R.id.textLicenseManagerRiskFreeTest2);
		            		AutoResizeTextView textLicenseManagerRiskFreeTest3 = (AutoResizeTextView)findViewById(R.id.textLicenseManagerRiskFreeTest3);
		            		
		            		int items = 1;
		            		for(String targetArrayOfString : hoursString.split("&")) {
		            			AutoResizeTextView targetButton;
		            			AutoResizeTextView riskFreeText;
		            			switch(items) {
		            				case 1:
		            					targetButton = buttonLicenseManagerBuyOption1;
		            					riskFreeText = textLicenseManagerRiskFreeTest1;
		            					break;
		            				case 2:
		            					targetButton = buttonLicenseManagerBuyOption2;
		            					riskFreeText = textLicenseManagerRiskFreeTest2;
		            					break;
		            				case 3:
		            					targetButton = buttonLicenseManagerBuyOption3;
		            					riskFreeText = textLicenseManagerRiskFreeTest3;
		            					break;
		            				default:
		            					targetButton = null;
		            					riskFreeText = null;
		            					break;
		            			}
		            			if(targetButton == null)
		            				continue;
		            			
		            			try {
		            				String[] currentItemParts = targetArrayOfString.split("%");
		            				Product currentItem = (Product)products.get(currentItemParts[4]);
		            				if(currentItem == null)
		            					continue;
		            				
		            				boolean showRiskFreeText = false;
		            				if(currentItemParts[1].equalsIgnoreCase("0")) {
		            					//oneTimePayment
		            					targetButton.setText(getString(R.string.LMO_Days_Buy_price, currentItemParts[2], currentItem.a()));
		            					targetButton.setTag(targetArrayOfString);
		            					int itemDays = Integer.valueOf(currentItemParts[2]);
		            					if(oneTimePaymentLicenseHoursRemaining / 24 + 1 + itemDays > maxLicenseDays)
		            						targetButton.setEnabled(false);
		            					else
		            						targetButton.setOnClickListener(phone);
		            				}
		            				if(currentItemParts[1].equalsIgnoreCase("1")) {
		            					//subscription
		            					if(subscriptionLicenseHoursRemaining != -2) {
		            						targetButton.setText(getString(R.string.LMO_Subscription_Buy_price, currentItem.a()));
		            						targetButton.setTag(targetArrayOfString);
		            						if(subscriptionLicenseHoursRemaining == -1) {
		            							targetButton.setOnClickListener(phone);
		            							if(currentItemParts[5].equalsIgnoreCase("1")) {
		            								targetButton.setText(targetButton.text + "*");
		            								if(riskFreeText != null) riskFreeText.setText(getString(R.string.LMO_AMAZON_SUBSRCIPTION_TRIAL_ON_INITIAL_BOOKING));
		            								showRiskFreeText = true;
		            							}
		            						} else {
		            							targetButton.setEnabled(false);
		            						}
		            					} else {
		            						targetButton.setText(getString(R.string.LMO_Subscription_Cancel));
		            						targetButton.setTag("cancel_subscription");
		            						targetButton.setOnClickListener(phone);
		            					}
		            				}
		            				items++;
		            				
		            				if(showRiskFreeText && riskFreeText != null) {
		            					riskFreeText.setVisibility(View.VISIBLE);
		            				}
		            			} catch(ArrayIndexOutOfBoundsException ex) {
		            				ex.printStackTrace();
		            			}
		            		}
		            	}
		            	View waitLayout = findViewById(R.id.layoutWaitConnecting);
		                if(waitLayout != null)
		                	waitLayout.setVisibility(View.GONE);
	            		break;
	            	}
	            	case 47:
	            		// SERVER_ERROR_TAN_INVALID and SERVER_ERROR_DEVICE_INACTIVE clear the TAN,
	            		// explain why and return to the pick screen.
	            		AppSettings.setTan("");
	            		BabyPhone.showDefaultAlert(new String[] {getString(R.string.ALERT_TAN_INVALID_Title), getString(R.string.ALERT_TAN_INVALID_Message, getString(R.string.app_name))});
	            		showMessage("pick_sender_receiver");
	            		break;
	            	case 48:
	            		AppSettings.setTan("");
	            		BabyPhone.showDefaultAlert(new String[] {getString(R.string.ALERT_DEVICE_INACTIVE_Title), getString(R.string.ALERT_DEVICE_INACTIVE_Message, getString(R.string.app_name))});
	            		showMessage("pick_sender_receiver");
	            		break;
	            	case 49:
	            		// SERVER_ERROR_UPDATE_REQUIRED names the required version from the payload
	            		// next to appVersion.
	            		BabyPhoneAlertDialogFragment.showAlert(phone, 2, getString(R.string.ALERT_UPDATE_REQUIRED_Title), getString(R.string.ALERT_UPDATE_REQUIRED_Message, (String)msg.obj, AppSettings.appVersion));
	            		showMessage("pick_sender_receiver");
	            		break;
	            	case 50: {
	            		String deviceId = (String)msg.obj;
	            		// The flag is set as the connection-lost alert 1010 opens; case 51 closes
	            		// that alert.
	            		AppSettings.connectionLostDialogShowing = true;
        				BabyPhoneAlertDialogFragment.showAlert(phone, 1010, getString(R.string.ALERT_CONNECTION_LOST_Title), getString(R.string.ALERT_CONNECTION_LOST_Message, deviceId) + "\n\n" + getString(R.string.ALERT_CONNECTION_LOST_Message_Note_Preferences_Alarm_Delay, getString(R.string.PREF_GEN_Preferences), getString(R.string.PREF_GEN_BROKENCONNECTIONNOTIFICATIONEXTRATIMEINSECONDS_Title), getString(R.string.PREF_GEN_NOTIFYALARMTYPE_Title)));
	            		break;
	            	}
	            	case 51:
	            		BabyPhoneAlertDialogFragment.dismissExistingAlert(phone, 1010);
	            		break;
	            	case 52:
	            		// CONNECTION_ERROR_SSLSOCKETFACTORY_IS_NULL uses alert id 3.
	            		BabyPhoneAlertDialogFragment.showAlert(phone, 3, getString(R.string.ALERT_CONNECTION_ERROR_SSL_Title), getString(R.string.ALERT_CONNECTION_ERROR_SSL_Message, getString(R.string.app_name)));
	            		break;
	            	case 53:
	            		// The verify code is shown as alert 1036 with no title; case 54 closes it
	            		// together with 1037 and 1503.
	            		BabyPhone.showAlertDialog(1036, new String[] {null, (String)msg.obj});
	            		break;
	            	case 54:
	            		BabyPhoneAlertDialogFragment.dismissExistingAlert(phone, 1036);
	            		BabyPhoneAlertDialogFragment.dismissExistingAlert(phone, 1037);
	            		BabyPhoneAlertDialogFragment.dismissExistingAlert(phone, 1503);
	            		break;
	            	case 55:
	            		// REMOTE_BABYPHONE_ON_RESUME and ON_PAUSE track the sender's standby
	            		// state, which showScreen and requestSnapshot read.
	            		if(findViewById(R.id.cameraInStandbyText) != null)
	            			findViewById(R.id.cameraInStandbyText).setVisibility(View.INVISIBLE);
	            		AppSettings.isCameraInStandby = false;
	            		break;
	            	case 56:
	            		if(findViewById(R.id.cameraInStandbyText) != null)
	            			findViewById(R.id.cameraInStandbyText).setVisibility(View.VISIBLE);
	            		AppSettings.isCameraInStandby = true;
	            		break;
	            	case 57: {
	            		// Rate dialog: rating now or reporting a problem closes it and stores
	            		// rateAppDontShowAgain, while rating later uses RateDialogLaterListener.
	            		View dialogView = getLayoutInflater().inflate(R.layout.rate_app_dialog, null);
	            		AlertDialog.Builder builder = new AlertDialog.Builder(phone);
	            		builder.setTitle(getString(R.string.ALERT_RATE_APP_DIALOG_Title));
	            		builder.setView(dialogView);
	            		builder.setPositiveButton(getString(R.string.ALERT_RATE_APP_DIALOG_Do_not_show_again), new RateDialogNeverListener());
	            		builder.setOnCancelListener(new RateDialogCancelListener());
	            		final AlertDialog rateDialog = builder.show();
	            		if(rateDialog != null) {
	            			View rateNow = rateDialog.findViewById(R.id.ALERT_RATE_APP_DIALOG_Rate_Now);
	            			if(rateNow != null) {
	            				rateNow.setOnClickListener(new View.OnClickListener() {
	            					@Override
	            					public final void onClick(View view) {
	            						rateDialog.dismiss();
	            						BabyPhone.this.openAppStore(null);
	            						AppSettings.rateAppDontShowAgain = true;
	            						AppSettings.savePreferences();
	            					}
	            				});
	            			}
	            			View rateLater = rateDialog.findViewById(R.id.ALERT_RATE_APP_DIALOG_Rate_Later);
	            			if(rateLater != null) {
	            				rateLater.setOnClickListener(new RateDialogLaterListener(rateDialog));
	            			}
	            			View reportProblem = rateDialog.findViewById(R.id.ALERT_RATE_APP_DIALOG_Report_Problem);
	            			if(reportProblem != null) {
	            				reportProblem.setOnClickListener(new View.OnClickListener() {
	            					@Override
	            					public final void onClick(View view) {
	            						rateDialog.dismiss();
	            						BabyPhone.this.sendBugReport();
	            						AppSettings.rateAppDontShowAgain = true;
	            						AppSettings.savePreferences();
	            					}
	            				});
	            			}
	            		}
	            		// RateDialogThread gets the dialog right after it is shown.
	            		new RateDialogThread(rateDialog).start();
	            		break;
	            	}
	            	case 58: {
	            		Object[] dialogParams = (Object[])msg.obj;
	            		// Payload [id, title, message, cancellable], as built by
	            		// showProgressDialog.
	            		ProgressDialogHelper.show(phone, (Integer)dialogParams[0], (String)dialogParams[1], (String)dialogParams[2], (Boolean)dialogParams[3]);
	            		break;
	            	}
	            	case 59:
	            		ProgressDialogHelper.dismissProgressDialog(phone, (Integer)msg.obj);
	            		break;
	            	case 60: {
	            		Object[] alertParams = (Object[])msg.obj;
	            		// Payload [id, title, message], as built by showAlertDialog and its
	            		// variants.
	            		BabyPhoneAlertDialogFragment.showAlert(phone, (Integer)alertParams[0], (String)alertParams[1], (String)alertParams[2]);
	            		break;
	            	}
	            	case 61:
	            		NotificationDrawer.addMessage(phone, R.id.notificationDrawerMsgNotificationPolicyAccessRequest);
	            		break;
	            	case 62:
	            		NotificationDrawer.addMessage(phone, R.id.notificationDrawerMsgWaitingForReceiverAddNewReceiver);
	            		break;
	            	case 63:
	            		NotificationDrawer.refresh(phone);
	            		break;
	            	case 64:
	            		// The notification permission exists only from API 33, so older devices
	            		// never get this drawer message.
	            		if(Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(phone, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
	            			NotificationDrawer.addMessage(phone, R.id.notificationDrawerMsgPermissionRequestPostNotifications);
	            		}
	            		break;
	            	case 65:
	            		// The overlay permission check needs API 23.
	            		if(Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(phone)) {
	            			NotificationDrawer.addMessage(phone, R.id.notificationDrawerMsgPermissionRequestSystemAlertWindow);
	            		}
	            		break;
	            	case 66: {
	            		String[] purchaseParams = (String[])msg.obj;
	            		String item = purchaseParams[0];
	            		String extra = purchaseParams[1];
	            		try {
	            			// throws when the item carries no product id
	            			String productId = item.split("%")[4];
	            			if(adView != null) {
	            				adView.purchase(phone, item, extra);
	            			}
	            		} catch(ArrayIndexOutOfBoundsException ex) {
	            			ex.printStackTrace();
	            		}
	            		break;
	            	}
	            	case 67: {
	            		String[] alertParams = new String[] {getString(R.string.ALERT_TRIAL_SESSION_START_Title), getString(R.string.ALERT_TRIAL_SESSION_START_Message, getString(R.string.app_name))};
	            		// BILLING_TRIAL_SESSION_STARTED posts alert 1601 as a new event, which
	            		// case 60 then shows.
	            		SessionThread.postMessage(EventType.BABYPHONE_ALERT_DIALOGFRAGMENT_CREATE_AND_SHOW, new Object[] {1601, alertParams[0], alertParams[1]}, false);
	            		break;
	            	}
	            	case 68:
	            		BabyPhoneAlertDialogFragment.showAlert(phone, 1021, (String)msg.obj, null);
	            		break;
	            	case 69: {
	            		String[] alertParams = (String[])msg.obj;
	            		BabyPhoneAlertDialogFragment.showAlert(phone, 1502, alertParams[0], alertParams[1]);
	            		break;
	            	}
	            	case 70: {
	            		String message = (String)msg.obj;
	            		// A newly registered purchase replaces the success alert 1502 with alert
	            		// 1027.
	            		BabyPhoneAlertDialogFragment.dismissExistingAlert(phone, 1502);
	            		BabyPhoneAlertDialogFragment.showAlert(phone, 1027, null, message);
	            		break;
	            	}
	            	case 71: {
	            		String[] alertParams = (String[])msg.obj;
	            		// The progress dialog is closed before the license number alert 1013
	            		// opens.
	            		BabyPhone.dismissProgress();
	            		BabyPhoneAlertDialogFragment.showAlert(phone, 1013, alertParams[0], alertParams[1]);
	            		break;
	            	}
	            	case 72:
	            		BabyPhoneAlertDialogFragment.showAlert(phone, 1028, null, (String)msg.obj);
	            		break;
	            	case 73:
	            		if(adView != null) {
	            			// Needs the banner object, which debug and television builds do not
	            			// have.
	            			adView.refreshPurchases();
	            		}
	            		break;
	            	case 74:
	            		BabyPhoneAlertDialogFragment.showAlert(phone, 1033);
	            		break;
			    	default:
			    		break;
            	}	
        	} catch(Exception e) {
        		e.printStackTrace();
        	}
       }
	}
	
	// The declaration order is the contract with MessageHandler: each constant's ordinal is the
	// switch case that handles it, e.g. AUDIO_UPDATE_TALKBACK_DIALOG is 18.
	public enum EventType {VIDEO_SHOW_BITMAP, VIDEO_REGISTER_CAMERA_PREVIEWCALLBACK, VIDEO_START, VIDEO_STOP,
		VIDEO_TAKE_SNAPSHOT, VIDEO_TAKE_MULTIPLE_SNAPSHOTS_FINISHED, VIDEO_ERROR_CAMERA_START_PREVIEW_FAILED 
		, VIDEO_CAMERA_PREVIEW_STOP, VIDEO_CAMERA_PREVIEW_START,
		VIDEO_TORCH_SWITCH_ON_OFF, VIDEO_TORCH_UPDATE_GUI_CAMERAFLASHTORCHBUTTON,
		
		AUDIO_REQUEST_MIC_CALIBRATION, AUDIO_MIC_CALIBRATION_DONE, AUDIO_FALLBACKALARM_BABY_STARTED_CRYING, AUDIO_FALLBACKALARM_BABY_STOPPED_CRYING, AUDIO_TRANSMISSIONALARM_TRANSMISSION_STARTED, AUDIO_TRANSMISSIONALARM_TRANSMISSION_STOPPED, AUDIO_UPDATE_TRANSMISSIONMODE
		, AUDIO_UPDATE_TALKBACK_DIALOG
		, AUDIO_WARNING_NO_MICROPHONE
		, AUDIO_MUTE_TEMPORARILY,
		
		SENSOR_SELECT_SENSOR_AMBIENT_TEMPERATURE, SENSOR_SELECT_SENSOR_RELATIVE_HUMIDITY, SENSOR_MEASUREMENT_AMBIENT_TEMPERATURE, SENSOR_MEASUREMENT_RELATIVE_HUMIDITY,
		
		APP_KILLED_ALARM,
		SET_REMOTE_DEVICE_BATTERY_LEVEL,
		SET_TIMER_STATE,
		SET_VISIBLE_VIDEOBUTTONSTRETCH,
		SET_INVISIBLE_VIDEOBUTTONSTRETCH,
		TOAST_LONG, TOAST_SHORT,
		SET_CONTENT_VIEW_MAIN,
		SET_CONTENT_VIEW_PICK_SENDER_RECEIVER,
		SET_CONTENT_VIEW_NULL,
		SET_CONTENT_VIEW_LICENSE_MANAGER_OVERVIEW,
		SET_CONTENT_VIEW_START_AS_SENDER_ADD_RECEIVER,
		
		SHOW_ALERTDIALOG_TEXT,
		SHOW_ALERTDIALOG_TEXT_WITH_LICENSE_MANAGER_BUTTON,
		SHOW_ALERTDIALOG_TEXT_WITH_UPDATE_NOW_BUTTON,
		SHOW_ALERTDIALOG_VERSION_MISMATCH,
		SHOW_TRANSMITTER_AES_KEY_DIALOG, REMOVE_TRANSMITTER_AES_KEY_DIALOGS, SET_LICENSE_DATA_ITEMS_AND_HOURS_REMAINING,
		SET_LICENSE_DATA_ITEMS_SAMSUNGSAPPS,
		
		SET_LICENSE_DATA_ITEMS_GOOGLE_PLAY,
		SET_LICENSE_DATA_ITEMS_AMAZON,

		SERVER_ERROR_TAN_INVALID, SERVER_ERROR_DEVICE_INACTIVE, SERVER_ERROR_UPDATE_REQUIRED,

		CONNECTION_ERROR_LOST_FOR_XX_SECONDS, CONNECTION_ERROR_AUTOMATICALLY_RECONNECTED, CONNECTION_ERROR_SSLSOCKETFACTORY_IS_NULL,

		SHOW_VERIFY_CODE_FOR_RECEIVER, DISMISS_VERIFY_CODE_FOR_RECEIVER_DIALOG,

		REMOTE_BABYPHONE_ON_RESUME, REMOTE_BABYPHONE_ON_PAUSE,
		
		SHOW_RATE_APP_DIALOG,
	
		BABYPHONE_PROGRESS_DIALOGFRAGMENT_CREATE_AND_SHOW, BABYPHONE_PROGRESS_DIALOGFRAGMENT_DISMISS_DIALOG_IF_SHOWN,
		
		BABYPHONE_ALERT_DIALOGFRAGMENT_CREATE_AND_SHOW,
		NOTIFICATION_POLICY_ACCESS_SHOW_PERMISSION_REQUEST,
		
		NOTIFICATION_DRAWER_ADD_MSG_WAITING_FOR_RECEIVER_ADD_NEW_RECEIVER,
		NOTIFICATION_DRAWER_REMOVE_MSG_WAITING_FOR_RECEIVER_ADD_NEW_RECEIVER,
		NOTIFICATION_DRAWER_ADD_MSG_PERMISSION_REQUEST_POST_NOTIFICATIONS,
		NOTIFICATION_DRAWER_ADD_MSG_PERMISSION_REQUEST_SYSTEM_ALERT_WINDOW,
		
		BILLING_INIT_PURCHASE_DIALOG,
		BILLING_TRIAL_SESSION_STARTED,
		BILLING_PURCHASE_HISTORY,
		BILLING_ALERTDIALOG_IAB_PURCHASE_SUCCESSFUL,
		BILLING_NEW_PURCHASE_REGISTERED,
		BILLING_SHOW_LICENSE_NUMBER_DIALOG,
		BILLING_SHOW_DIALOG_CHOOSE_LICENSE_FOR_RESTORE,
		BILLING_GOOGLE_PLAY_QUERY_PURCHASES_ASYNC_AND_SYNC_WITH_BPM_SERVER,
		
		SHOW_DIALOG_FULL_VERSION_ADDITIONAL_FEATURES,
		
		WIFI_BABY_MONITOR_MESSAGE
		}

	// Hosts the camera surface, or the no-camera label, for the sender. onMeasure picks
	// previewSize from supportedSizes, surfaceChanged applies it to the camera and starts the
	// preview, and onLayout centres the child to the preview's aspect ratio, swapping width and
	// height when displayRotation is 90 or 270.
	final class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {
		SurfaceView surfaceView;
		TextView noCameraLabel;
		Camera.Size previewSize;
		List supportedSizes;
		CameraHolder cameraHolder;

		CameraPreview(Context context) {
			super(context);

			// Both children are built up front; showScreen adds only one of them.
			surfaceView = new SurfaceView(context);

			noCameraLabel = new TextView(context);
			noCameraLabel.setText(getString(com.belneto.wifibabymonitor.free.R.string.MAIN_No_camera_found));
			noCameraLabel.setTextColor(Color.BLACK);
			noCameraLabel.setBackgroundColor(Color.WHITE);

			SurfaceHolder holder = this.surfaceView.getHolder();
			holder.addCallback(this);
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		/**
		 * Picks a preview size in three passes, all preferring the height closest to 1080. First,
		 * aspect ratio within 0.1 of the target and height above 600; then within 0.25 with any
		 * height; then any size. For a 1920 by 1080 target, 1920x1080 beats 1280x720 in the first
		 * pass; with only 640x480 and 800x600, the third pass picks 800x600. Ties keep the earlier
		 * size, and a null list gives null.
		 */
		private static Camera.Size chooseOptimalSize(int width, int height, List supportedSizes) {
			double aspectRatio = (double) width / height;
			if (supportedSizes == null) return null;

			Camera.Size optimalSize = null;
			double minDiffHeight = Double.MAX_VALUE;

			// Prefer sizes within 0.1 of the surface aspect ratio and taller than 600 px,
			// with the height closest to 1080 px.
			Iterator iterator = supportedSizes.iterator();
			while (iterator.hasNext()) {
				Camera.Size size = (Camera.Size) iterator.next();
				if (Math.abs((double) size.width / size.height - aspectRatio) > 0.1) continue;
				if (Math.abs(size.height - 1080) < minDiffHeight && size.height > 600) {
					optimalSize = size;
					minDiffHeight = Math.abs(size.height - 1080);
				}
			}
			// Relax the aspect ratio tolerance to 0.25.
			if (optimalSize == null) {
				minDiffHeight = Double.MAX_VALUE;
				iterator = supportedSizes.iterator();
				while (iterator.hasNext()) {
					Camera.Size size = (Camera.Size) iterator.next();
					if (Math.abs((double) size.width / size.height - aspectRatio) > 0.25) continue;
					if (Math.abs(size.height - 1080) < minDiffHeight) {
						optimalSize = size;
						minDiffHeight = Math.abs(size.height - 1080);
					}
				}
			}
			// No matching aspect ratio: take the size whose height is closest to 1080 px.
			if (optimalSize == null) {
				minDiffHeight = Double.MAX_VALUE;
				iterator = supportedSizes.iterator();
				while (iterator.hasNext()) {
					Camera.Size size = (Camera.Size) iterator.next();
					if (Math.abs(size.height - 1080) < minDiffHeight) {
						optimalSize = size;
						minDiffHeight = Math.abs(size.height - 1080);
					}
				}
			}
			return optimalSize;
		}

		@Override
		protected final void onLayout(boolean changed, int l, int t, int r, int b) {
			// Lays out only on a change and with a child present.
			if (!changed || this.getChildCount() <= 0) return;
			View child = this.getChildAt(0);
			final int width = r - l;
			final int height = b - t;
			int previewWidth = width;
			int previewHeight = height;
			if (null != this.previewSize) {
				// With displayRotation 90 or 270 the camera's landscape size is swapped to match
				// the portrait surface.
				if(displayRotation == 90 || displayRotation == 270) {
					previewWidth = this.previewSize.height;
					previewHeight = this.previewSize.width;
				}
				else {
					previewWidth = this.previewSize.width;
					previewHeight = this.previewSize.height;
				}
			}
			
			if (AppSettings.isQnxRimDevice()) {
				child.layout(0, 0, width, height);
			} else {
				// Center the child surface within the parent.
				if (width * previewHeight > height * previewWidth) {
					final int scaledChildWidth = previewWidth * height / previewHeight;
					child.layout((width - scaledChildWidth) / 2, 0, (width + scaledChildWidth) / 2, height);
				} else {
					final int scaledChildHeight = previewHeight * width / previewWidth;
					child.layout(0, (height - scaledChildHeight) / 2, width, (height + scaledChildHeight) / 2);
				}
			}
			
		}

		@Override
		protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The view takes the size its parent allows; the preview size is then chosen for that
			// area.
			int scrw = View.resolveSize(this.getSuggestedMinimumWidth(), widthMeasureSpec);
			int scrh = View.resolveSize(this.getSuggestedMinimumHeight(), heightMeasureSpec);
			setMeasuredDimension(scrw, scrh);

			// The preview size is rotated by 90 degrees relative to the screen in portrait.
			if (null != this.supportedSizes) {
				// In portrait the arguments are swapped, so a 1080 by 1920 view searches for a
				// 1920 by 1080 camera size.
				if(displayRotation == 90 || displayRotation == 270) this.previewSize = chooseOptimalSize(scrh, scrw, this.supportedSizes);
				else this.previewSize = chooseOptimalSize(scrw, scrh, this.supportedSizes);
			}
		}

		@Override
		public final void surfaceChanged(SurfaceHolder holder, int format, int wantedWidth, int wantedHeight) {
			// Returns without a holder, camera, parameters or current preview size.
			if (null == this.cameraHolder) return;
			Camera camera = this.cameraHolder.camera;
			Camera.Parameters parameters = (null != camera) ? camera.getParameters() : null;

			if (null == parameters) return;
			Camera.Size size = parameters.getPreviewSize();
			if (size == null) return;

			try {
				// If previewSize is still null or the camera rejects it, the catch below falls
				// back to the camera's current size.
				parameters.setPreviewSize(this.previewSize.width, this.previewSize.height);
				this.requestLayout();
				// On this device family the torch flash mode is set and the preview started and
				// stopped once before the original flash mode is restored.
				if (AppSettings.isQnxRimDevice()) {
					List<String> flashModes = parameters.getSupportedFlashModes();
					if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH) && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
						String initialFlashMode = parameters.getFlashMode();
						parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
						if (null != this.cameraHolder.camera) this.cameraHolder.camera.setParameters(parameters);
						this.cameraHolder.startPreview(true);
						this.cameraHolder.stopPreview(true);
						parameters.setFlashMode(initialFlashMode);
					}
				}
				if (null != this.cameraHolder.camera) this.cameraHolder.camera.setParameters(parameters);
				this.cameraHolder.startPreview(true);
			} catch (Exception e1) {
				// Fall back to the camera's current preview size.
				try {
					// Second attempt with the size the camera already reported; if that fails too
					// the controller stops and VIDEO_ERROR_CAMERA_START_PREVIEW_FAILED sends the
					// user to the pick screen via case 6.
					this.previewSize = size;
					parameters.setPreviewSize(this.previewSize.width, this.previewSize.height);
					requestLayout();
					if (null != this.cameraHolder.camera) this.cameraHolder.camera.setParameters(parameters);
					this.cameraHolder.startPreview(true);
				} catch (Exception e2) {
					AppSettings.stopControllerService(false);
					SessionThread.postMessage(EventType.VIDEO_ERROR_CAMERA_START_PREVIEW_FAILED, null, false);
				}
			}
		}

		@Override
		public final void surfaceCreated(SurfaceHolder holder) {
			try {
				// Binds the camera to the new surface; an IOException is ignored, and no preview
				// shows until the next surface change.
				if (null != this.cameraHolder && null != this.cameraHolder.camera) this.cameraHolder.camera.setPreviewDisplay(holder);
			} catch (IOException exception) {
			}
		}

		@Override
		public final void surfaceDestroyed(SurfaceHolder holder) {
			// Surface will be destroyed when we return, so stop the preview.
			if (null != this.cameraHolder) this.cameraHolder.stopPreview(true);
		}
	}

	// Snapshot helper for the receiver: requests single snapshots or series from the controller
	// and sets the waiting display until case 0 delivers a frame.
	final class VideoControls {
		final BabyPhone phone = BabyPhone.this;
		/**
		 * Time of the last snapshot tap, read by onClick to detect a double tap within 800 ms.
		 */
		long lastUpdateTime = 0;

		final void updateClockDisplay(boolean multipleSnapshots) {
			// A series gets a grey half-opaque overlay and the "xx:xx:xx" placeholder; a single
			// snapshot gets the spinner and "xx:xx". Case 0 replaces the placeholder with the real
			// time.
			if (multipleSnapshots) {
				if (null != BabyPhone.this.snapshotProgressBar) BabyPhone.this.snapshotProgressBar.setVisibility(View.INVISIBLE);
				if (null != BabyPhone.this.multipleSnapshotsProgressBar) {
					BabyPhone.this.multipleSnapshotsProgressBar.setBackgroundColor(Color.argb(170, 170, 170, 170));
					BabyPhone.this.multipleSnapshotsProgressBar.setVisibility(View.VISIBLE);
				}
				if (null != BabyPhone.this.snapshotTimeText) {
					BabyPhone.this.snapshotTimeText.setText("xx:xx:xx");
					BabyPhone.this.snapshotTimeText.setVisibility(View.VISIBLE);
				}
			} else {
				if (null != BabyPhone.this.snapshotProgressBar) BabyPhone.this.snapshotProgressBar.setVisibility(View.VISIBLE);
				if (null != BabyPhone.this.multipleSnapshotsProgressBar) BabyPhone.this.multipleSnapshotsProgressBar.setVisibility(View.INVISIBLE);
				if (null != BabyPhone.this.snapshotTimeText) {
					BabyPhone.this.snapshotTimeText.setText("xx:xx");
					BabyPhone.this.snapshotTimeText.setVisibility(View.VISIBLE);
				}
			}
		}

		final void requestSnapshot(boolean multipleSnapshots, boolean waitingForForegroundIsFinished) {
			// Requests go out directly unless the sender's camera is in standby; the second
			// argument bypasses that check.
			if (!AppSettings.isCameraInStandby || waitingForForegroundIsFinished) {
				if (multipleSnapshots) AppSettings.enqueueControllerCommand("videoTakeMultipleSnapshots", null);
				else AppSettings.enqueueControllerCommand("videoTakeSnapshot", null);
				this.updateClockDisplay(multipleSnapshots);
			} else if (AppSettings.showWarningBeforeWakingSenderForCameraSnapshot) {
				String str = String.valueOf(multipleSnapshots);
				BabyPhoneAlertDialogFragment.showAlert(BabyPhone.this, 1020, str, null);
			} else {
				// Otherwise the sender is asked to come to the foreground and the request is
				// repeated with the bypass set, so the recursion goes only one level deep.
				AppSettings.enqueueControllerCommand("sendControlMessageRequestActivityForeground", null);
				requestSnapshot(multipleSnapshots, true);
			}
		}
	}
	
}
