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
import com.belneto.wifibabymonitor.free.R;
import shortcut.ShortcutHelper;
import java.util.concurrent.locks.ReentrantLock;

public class BabyPhone
        extends AppCompatActivity implements View.OnTouchListener, View.OnClickListener {

    /**
     * Polls the shared "audioTransmitter" setting about every 10 ms. It dispatches
     * AUDIO_UPDATE_TALKBACK_DIALOG only when the talkback state changes, so the dialog is
     * refreshed once per transition, not on every poll.
     */
    final class TalkbackMonitor extends Thread {

        boolean running = true;

        @Override
        public final void run() {
            // Starts as inactive, so if talkback is already active when the thread starts, the
            // first poll dispatches an update.
            int oldState = 0;

            while (running) {
                Integer transmitterState = (Integer) AppSettings.settingsMap.get("audioTransmitter");
                int currentState;

                // Only transmitter state 3 counts as active talkback. A missing entry counts as
                // inactive.
                if (transmitterState != null && transmitterState.intValue() == 3) {
                    currentState = 1;
                }
                else {
                    currentState = 0;
                }

                // Checks running again so that no update is dispatched after a stop was requested
                // during the previous sleep.
                if (currentState != oldState && running) {
                    AlertHelper.dispatchEvent(EventType.AUDIO_UPDATE_TALKBACK_DIALOG, null, false);
                }

                oldState = currentState;

                try {
                    // An interrupt is swallowed. Only clearing running ends the loop.
                    Thread.sleep(10);
                }
                catch (InterruptedException e) {
                }
            }
        }
    }


    protected String logTag = "BabyPhone";

    public static int counter = 0;

    /**
     * main screen view
     */
    View mainView;


    /**
     * textual status informations
     */
    AutoResizeTextView statusText;

    PowerManager.WakeLock wakeLock;

    /**
     * container for web camera preview
     */
    ViewGroup previewContainer;

    /**
     * web camera preview
     */
    CameraPreview previewView;

    String extraText = "";
    String errorText = "";
    ProgressDialog progressDialog;
    View overlayView;

    /**
     * used to start/stop the web camera preview
     */
    CameraHolder cameraController;

    /**
     * used to show and rotate previously captured snapshot
     */
    ImageView previewImage;

    Bitmap frameBitmap;

    ActionShutdownReceiver shutdownReceiver = null;

    View hintView;

    AdBannerView adView;

    public int displayRotation = 90;

    protected Bundle savedState = null;

    protected MessageHandler handler = new MessageHandler();

    TalkbackMonitor talkbackThread = null;

    VideoControls connectionMonitor;

    public BabyPhone() {
        super();

        this.getRequestedOrientation();
        this.connectionMonitor = new VideoControls();
    }

    protected void connectToSession(String preferenceKey) {
        // "AS_PREVIOUS_SESSION" resolves to the key derived from the last session's start
        // configuration. When no such session is stored, the key is null and nothing starts.
        if ("AS_PREVIOUS_SESSION".equals(preferenceKey)) {
            preferenceKey = this.getPreferenceKey();
        }

        if (preferenceKey == null) {
            return;
        }

        // The receiver path connects only when device UID, last sender UID and TAN are all stored.
        // Otherwise it shows a toast and leaves the settings untouched.
        if (preferenceKey.equals("bpm_receiver_ConnectToLatestSender")) {
            if (hasConnectionInfo()) {

                // The session key and sender flag must be set before updateSecureFlag, which reads
                // AppSettings.isSender.
                AppSettings.setStartConfigurationLastSession(preferenceKey);

                AppSettings.setSender(false);

                this.updateSecureFlag();

                AppSettings.lastRecordedPath = null;

                // The progress dialog is shown before the controller starts, so it covers the
                // whole connect phase. Unknown keys fall through and start nothing.
                this.showProgress();

                AppSettings.startController(AppSettings.buildSenderUrlParams());
            }
            else {
                final int duration = Toast.LENGTH_LONG;

                this.showToast(this.getString(R.string.TOAST_COULD_NOT_CONNECT_TO_LATEST_SENDER), duration);
            }
        }
        else if (preferenceKey.equals("bpm_sender_AllowTrustedReceiverOnly")) {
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

    /**
     * Maps the stored start configuration to a button key by its prefix. Returns null when nothing
     * is stored or neither prefix matches.
     */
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

    /**
     * Returns null whenever the previous session cannot be resumed. The sender title also requires
     * an earlier successful sender run.
     */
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
        // All three values must be present. deviceUID and TAN are compared with equals, so they
        // must be non-null or this throws.
        return !AppSettings.deviceUID.equals("") &&
                AppSettings.lastSenderDeviceUID != null &&
                !AppSettings.TAN.equals("");
    }

    /**
     * Only a sender reports its torch. States -1, 0 and 1 map to DISABLED, OFF and ON; any other
     * value sends nothing.
     */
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
        // A null package id means this app's own package.
        if (packageId == null) {
            packageId = this.getPackageName();
        }

        try {
            boolean debug = AppSettings.isDebugBuild;

            // For the zhs and jpn language codes and the two listed package ids, an information
            // dialog pointing to an alternative store replaces the market link.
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

    final void sendBugReport() {
        // send bug report
        try {
            // The mailto: ACTION_SENDTO intent is used as selector, so the chooser offers only
            // mail apps for the ACTION_SEND intent that carries the extras.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(
                    Intent.EXTRA_EMAIL, new String[]{"bugs@mail.example"}
            );
            sendIntent.putExtra(
                    Intent.EXTRA_SUBJECT, this.getString(R.string.MISC_Bug_Report)
            );
            // Diagnostic values follow the message after blank lines: version, last device name,
            // stopped flag, language code.
            sendIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    this.getString(R.string.MAIL_BUG_REPORT_Message) + "\n\n\n\n" +
                            this.getString(R.string.INSTALLED_VERSION) + " " +
                            AppSettings.lastDeviceName + " " +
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
        try {
            // On a television, URLs open in the in-app ActivityWebView instead of an external
            // browser. A failure on either path shows a dialog naming the URL.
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
        if (this.cameraController != null) {
            // clear callback
            if (this.previewView != null) {
                // The callback is detached first so that no further frames reach the preview while
                // the camera is torn down.
                this.previewView.previewCallback = null;
            }

            AppSettings.cameraReleasing = true;

            // set preview
            this.cameraController.setPreviewSurface(null);

            // close camera
            this.cameraController.closeCamera(true);

            // release camera
            CameraHolder holder = this.cameraController;
            // Release happens under cameraLock, so code holding the lock sees cameraOpen and
            // camera change together.
            ReentrantLock lock = holder.cameraLock;
            lock.lock();
            holder.cameraOpen = false;
            Camera camera = holder.camera;
            if (camera != null) {
                camera.release();
            }
            holder.camera = null;
            lock.unlock();

            // Once cleared, a second call skips the camera part, and setCameraTorch reports the
            // torch as disabled.
            this.cameraController = null;
        }

        // Only the sender side removes its preview views.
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
            // The thread is not joined. It exits on its next loop check, within about one 10 ms
            // sleep.
            this.talkbackThread.running = false;
            this.talkbackThread = null;
        }

        // progress dialog
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(this.logTag, "onActivityResult " + requestCode + " " + resultCode + " " + data);

        // Request code 3 returns from the notification policy access screen. When access is
        // granted, the ringer is restored; otherwise the request is shown again.
        if (requestCode == 3 && Build.VERSION.SDK_INT >= 24) {
            if (AppSettings.notificationManager != null) {
                if (AppSettings.notificationManager.isNotificationPolicyAccessGranted()) {
                    this.showToast(
                            this.getString(R.string.MAIN_NOTIFICATION_POLICY_ACCESS_REQUEST_TOAST_Permission_granted_successfully),
                            Toast.LENGTH_LONG
                    );
                    VolumeController.restoreRinger();
                }
                else {
                    this.showToast(
                            this.getString(R.string.MAIN_NOTIFICATION_POLICY_ACCESS_REQUEST_TOAST_Enable_slider_next_to_app_name),
                            Toast.LENGTH_LONG
                    );

                    AlertHelper.dispatchEvent(
                            BabyPhone.EventType.NOTIFICATION_POLICY_ACCESS_SHOW_PERMISSION_REQUEST,
                            null, false
                    );
                    PermissionHelper.refreshPermissionRequests(this);
                }
            }
        }
        // Request code 4 returns from the overlay permission screen.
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

                AlertHelper.dispatchEvent(
                        BabyPhone.EventType.NOTIFICATION_DRAWER_ADD_MSG_PERMISSION_REQUEST_SYSTEM_ALERT_WINDOW,
                        null, false
                );
                PermissionHelper.refreshPermissionRequests(this);
            }
        }
    }

    final void handleTalkbackTouch(MotionEvent event) {
        // a short tap only shows a hint to hold the button
        if (event != null && (event.getEventTime() - event.getDownTime() < 800)) {
            AlertHelper.dispatchEvent(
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
        // Only a sender drives the torch. A missing controller or a failed switch marks the torch
        // as disabled (-1). A receiver changes nothing.
        if (AppSettings.isSender) {
            if (this.cameraController != null) {
                if (!this.cameraController.setTorchEnabled(enabled)) {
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

    protected final void updateSecureFlag() {
        // A sender window shows over the lock screen; a receiver window does not.
        if (AppSettings.isSender) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        else {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }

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

    protected final void setupToolbar() {
        View toolbar = this.findViewById(R.id.Toolbar);

        // Called even for a null toolbar; styleToolbar returns early in that case.
        BabyPhone.styleToolbar(toolbar, this, 0);

        if (toolbar != null) {
            Toolbar toolbarView = ((Toolbar) toolbar);
            toolbarView.O(new MenuItemClickListener(this));
            toolbarView.y(R.menu.general_preferences_menu);

            androidx.appcompat.view.menu.MenuBuilder toolbarMenu =
                    ((Toolbar) toolbar).p();
            if (toolbarMenu != null) {
                MenuItem menuItem = toolbarMenu.findItem(
                        R.id.general_preferences_menu_select_sensors
                );

                if (menuItem != null) {
                    // Sensor selection is shown only in a main session as sender. Privacy options
                    // appear only while stopped and consent is required. The shortcut entry
                    // appears only where pinning is supported.
                    menuItem.setVisible(AppSettings.isInMainSession && AppSettings.isSender);
                }

                menuItem = toolbarMenu.findItem(
                        R.id.general_preferences_menu_wifi_ads_show_privacy_options
                );

                if (menuItem != null) {
                    menuItem.setVisible(AppSettings.isStopped && AdManager.isConsentRequired());
                }

                menuItem = toolbarMenu.findItem(
                        R.id.general_preferences_add_quickstart_shortcut_to_launcher
                );

                if (menuItem != null) {
                    menuItem.setVisible(ShortcutHelper.isPinShortcutSupported(this));
                }
            }
        }


        PermissionHelper.configureToolbar(this, toolbar);
    }

    /**
     * perform rotation of preview image as defined by user
     */
    final void applyPreviewRotation() {
        // Needs both the image view and a captured bitmap. Otherwise the current image stays.
        if (this.previewImage == null || this.frameBitmap == null) {
            return;
        }

        Matrix matrix = new Matrix();
        // frameBitmap itself stays unrotated and each call builds a new bitmap from it, so
        // repeated calls do not add up rotations.
        matrix.setRotate(AppSettings.videoRotation);

        if (AppSettings.videoMirrorCapturedSnapshotHorizontally) {
            // postScale runs after the rotation. The rotated image is mirrored along the screen's
            // horizontal axis.
            matrix.postScale(-1, 1);
        }

        this.previewImage.setImageBitmap(
                Bitmap.createBitmap(this.frameBitmap, 0, 0, this.frameBitmap.getWidth(),
                        this.frameBitmap.getHeight(), matrix, true));
    }

    protected static void styleToolbar(View view, Activity activity, int toolbarSubtitleResourceId) {
        if (view == null) {
            return;
        }

        final Toolbar toolbar = (Toolbar) view;
        final ViewParent toolbarParent = toolbar.getParent();

        if (toolbarParent instanceof ViewGroup) {
            ViewGroup toolbarParentView = (ViewGroup) toolbarParent;
            toolbarParentView.setBackgroundColor(Color.BLACK);

            // Only when the parent has exactly two children does the second child get the window
            // background color.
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
                // The padding is 5% of the display size. For example, 1920x1080 gives 96 px left
                // and right and 54 px top and bottom.
                final int horizontalPadding = (int) (width * 0.05);
                final int verticalPadding = (int) (height * 0.05);

                toolbarParentView.setPadding(
                        horizontalPadding, verticalPadding,
                        horizontalPadding, verticalPadding
                );
            }
        }

        toolbar.J(resources.DrawableLoader.getDrawable(toolbar.getContext(), 2131230843));
        toolbar.S(toolbar.getContext().getText(R.string.app_name));

        // A subtitle is set only for a positive resource id; 0 leaves it unchanged.
        if (toolbarSubtitleResourceId > 0) {
            toolbar.Q(
                    toolbar.getContext().getText(toolbarSubtitleResourceId)
            );
        }
    }

    /**
     * Id 0 is replaced by 1. templateReplacements needs at least two entries, title then message.
     * Extra entries are ignored, and fewer throw.
     */
    protected static void showAlertDialog(int arrayResourceId, String[] templateReplacements) {
        if (arrayResourceId == 0) {
            arrayResourceId = 1;
        }

        AlertHelper.dispatchEvent(
                EventType.BABYPHONE_ALERT_DIALOGFRAGMENT_CREATE_AND_SHOW,
                new Object[] {
                        arrayResourceId, templateReplacements[0], templateReplacements[1]
                },
                false
        );
    }

    protected static void showDefaultAlert(String[] templateReplacements) {
        showAlertDialog(0, templateReplacements);
    }

    /**
     * Same as showAlertDialog but always with id 4, and with the same two-entry requirement.
     */
    static void showWarningAlert(String[] templateReplacements) {
        AlertHelper.dispatchEvent(
                EventType.BABYPHONE_ALERT_DIALOGFRAGMENT_CREATE_AND_SHOW,
                new Object[] {
                        4, templateReplacements[0], templateReplacements[1]
                },
                false
        );
    }

    /**
     * Uses id 1701, with the same two-entry requirement.
     */
    protected static void showMessageAlert(String[] templateReplacements) {
        AlertHelper.dispatchEvent(
                EventType.BABYPHONE_ALERT_DIALOGFRAGMENT_CREATE_AND_SHOW,
                new Object[] {
                        1701, templateReplacements[0], templateReplacements[1]
                },
                false
        );
    }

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
        // A null title or message falls back to the default starting text.
        if (title == null) {
            title = this.getString(R.string.PROGRESS_Starting);
        }

        if (message == null) {
            message = this.getString(R.string.PROGRESS_Please_Wait);
        }

        // Id 1001 identifies the progress dialog. dismissProgress uses the same id, so both must
        // change together.
        AlertHelper.dispatchEvent(
                EventType.BABYPHONE_PROGRESS_DIALOGFRAGMENT_CREATE_AND_SHOW,
                new Object[] { 1001, title, message, allowCancel }, false
        );
    }

    protected static void dismissProgress() {
        AlertHelper.dispatchEvent(
                EventType.BABYPHONE_PROGRESS_DIALOGFRAGMENT_DISMISS_DIALOG_IF_SHOWN,
                1001, false
        );
    }

    final void showToast(final String text, final int duration) {
        final Toast toast = Toast.makeText(this, text, duration);
        toast.show();
    }

}
