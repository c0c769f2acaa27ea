package com.torvofen;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import java.util.concurrent.locks.ReentrantLock;

import billing.AdBannerView;
import com.belneto.wifibabymonitor.free.R;

/**
 * WakelockTimeout is suppressed because the lock is acquired without a timeout and released in
 * onPause.
 */
@SuppressLint({"ViewConstructor", "DefaultLocale", "WakelockTimeout"})
public class BabyPhone extends AppCompatActivity implements View.OnTouchListener, View.OnClickListener {
    protected String logTag = "BabyPhone";
    Bitmap frameBitmap;
    String extraText = "";
    ProgressDialog progressDialog;
    ActionShutdownReceiver shutdownReceiver = null;

    public int displayRotation;

    /**
     * Screen rotation in degrees.
     */
    public static int screenRotation;

    // 90 matches ROTATION_0 on a portrait-natural device until onCreate recomputes it.
    public BabyPhone() {
        displayRotation = 90;
    }

    View overlayView;
    View rootView;
    CameraPreview previewView;
    AdBannerView adView;

    protected Bundle savedState = null;
    PowerManager.WakeLock wakeLock;

    VideoControls videoControls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any failure while measuring is ignored, and the orientation is then left unforced.
        try {
            // get physical size
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            float width = dm.widthPixels;
            float height = dm.heightPixels;
            // Physical diagonal in inches from the average of the x and y dpi. For example,
            // 1080x1920 at 440 dpi gives 2.45 by 4.36 inches, about 5.0 inches, which is under
            // 5.2, so the screen is locked to portrait.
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

        savedState = savedInstanceState;

        if (BabyPhoneState.isDebugBuild) {
            BabyPhoneState.appLaunchVersion = 1;
            BabyPhoneState.defaultCameraQuality = 38;
            BabyPhoneState.releaseHistory =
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
        // Created once here. It is acquired in onResume only when keepScreenOn is set, and
        // released in onPause.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "TorvoFen");

        BabyPhoneState.initialize(getApplicationContext());

        // A state saved less than 5000 ms ago counts as a quick recreation, such as a rotation,
        // and keeps the current screen. Otherwise the app goes back to pick_sender_receiver,
        // unless a main session is running and the screen is already "main".
        if (savedInstanceState != null && System.currentTimeMillis() < savedInstanceState.getLong("timeActivityClosed") + 5000) {
            if (BabyPhoneState.currentScreen == null) {
                BabyPhoneState.currentScreen = "pick_sender_receiver";
            }
        } else {
            if (BabyPhoneState.isInMainSession) {
                if (BabyPhoneState.currentScreen == null ||
                        !BabyPhoneState.currentScreen.equals("main")) {
                    BabyPhoneState.currentScreen = "pick_sender_receiver";
                }
            } else {
                BabyPhoneState.currentScreen = "pick_sender_receiver";
            }
        }

        try {
            BabyPhoneState.lastServerHost  = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // versionName must have at least two dot-separated parts; for example "5.2.1" gives
            // appVersion "5.2". Only NameNotFoundException is caught below.
            String[] versionInfoParts = BabyPhoneState.lastServerHost.split("\\.");
            BabyPhoneState.appVersion = versionInfoParts[0] + "." + versionInfoParts[1];
            BabyPhoneState.lastDeviceName = BabyPhoneState.lastServerHost;

            if (BabyPhoneState.isFullVersion) {
                BabyPhoneState.lastDeviceName +=" (Full/Pro)";
            }

            BabyPhoneState.lastDeviceName += " (Free)";

            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            BabyPhoneState.lastMessage = getPackageName();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            showToast("Startup Error!"+"\n\n"+"Fatal Error retrieving version information."+"\n\n"+"Send Bug report, please!", Toast.LENGTH_LONG);
            // finish() only schedules closing, so the rest of onCreate still runs.
            this.finish();
        }

        if (!BabyPhoneState.isDebugBuild) {
            BabyPhoneState.loadTrustStore(getApplicationContext());
        }

        if (!BabyPhoneState.isDebugBuild) {
            if (!BabyPhoneState.isTelevision()) {
                adView = new AdBannerView(this);
            }
        }

        if (0 != (getApplicationInfo().flags &= ApplicationInfo.FLAG_DEBUGGABLE)) {
            this.finish();
        }

        final int orientation = getResources().getConfiguration().orientation;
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

        // Rotation 0 or 180 while in landscape, or 90 or 270 while in portrait, means the device's
        // natural orientation is landscape, so every camera angle is shifted by 90 degrees from
        // the mapping above; for example ROTATION_0 gives 0 instead of 90.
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

        // Static, so every instance shares the value of the last created activity.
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

        // Registered here and unregistered in onDestroy, so it stays active for the whole activity
        // lifetime.
        shutdownReceiver = new ActionShutdownReceiver();
        registerReceiver(shutdownReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));
    }

    @Override
    protected void onDestroy() {
        AdManager.destroyBanner();
        super.onDestroy();
        if (previewView != null) {
            previewView = null;
        }
        if (handler != null) {
            handler = null;
        }

        BabyPhoneState.cancelPendingNotification();

        if (adView != null) {
            adView.destroy();
            adView = null;
        }

        // Nulled after unregistering so a second onDestroy cannot unregister it twice.
        if (shutdownReceiver != null) {
            unregisterReceiver(shutdownReceiver);
            shutdownReceiver = null;
        }
    }

    protected MessageHandler handler = new MessageHandler();

    TalkbackMonitor talkbackThread = null;

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            VolumeController.VolumeRaiser.raise();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Lowers the volume by 10% of the full range. For example, volume 8 of max 15 gives
            // 0.533 - 0.1 = 0.433. The * 1.0 avoids integer division.
            VolumeController.setVolumeRel(VolumeController.getVolume() * 1.0 / VolumeController.maxVolume - 0.1, true, true);
            VolumeOverlay.refresh();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            View actionBarView = findViewById(R.id.Toolbar);
            if (actionBarView != null) {
                ((Toolbar)actionBarView).V();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected final void onNewIntent(Intent intent) {
        // onResume reads shortcut and quit extras from getIntent(), so the newest intent must
        // replace the old one.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        // Set before super.onPause(). While the activity is not in the foreground, notifications
        // go out as toasts; onResume turns this off again.
        BabyPhoneState.useToastNotifications = true;

        AdManager.pauseBanner();
        super.onPause();

        // isInMultiWindowMode() exists only from API 24, and the SDK check short-circuits before
        // it on older devices.
        boolean multiWindowMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode();
        BabyPhoneState.enqueueControllerCommand((multiWindowMode) ? "babyphone_onpause_multi-window-mode" : "babyphone_onpause", null);
        // A receiver whose talkback wait dialog or talkback thread is still active sends
        // transmission message 4 when leaving.
        if (!BabyPhoneState.isSender && (progressDialog != null || talkbackThread != null)) {
            BabyPhoneState.sendTransmissionMessage(4);
        }

        ReentrantLock dialogLock = ProgressDialogFragment.dialogLock;
        // The fragment may exist before its dialog is created, so getDialog() can return null.
        Fragment existing = getSupportFragmentManager().findFragmentByTag("babyPhoneProgress_1001");
        if (existing != null) {
            Dialog dialog = ((DialogFragment) existing).getDialog();
            if (dialog != null) {
                dialog.cancel();
            }
        }
        BabyPhoneState.savePreferences();
        releaseCamera();
        // Acquiring is conditional, and releasing a lock that is not held throws, so release is
        // guarded.
        if (wakeLock.isHeld()) wakeLock.release();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        EventType eventListener = EventType.SHOW_ALERTDIALOG_TEXT;
        // Request codes must match those passed when asking; code 2 comes from the talkback
        // button. An empty grantResults, as from an interrupted request, is treated as a denial.
        // Unknown codes are ignored.
        switch (requestCode) {
            case 1:
                // Without the audio permission, a sender cannot run, so the service is stopped and
                // the app returns to the sender/receiver choice.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    BabyPhoneState.stopControllerService(false);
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
        BabyPhoneState.useToastNotifications = false;
        super.onResume();
        BabyPhoneState.loadPreferences();
        if (BabyPhoneState.keepScreenOn) {
            wakeLock.acquire();
        }

        BabyPhoneState.setBabyPhone(this);

        // Overlay visibility is read before showScreen rebuilds the views, so the clock can be
        // refreshed afterwards.
        boolean controlsVisible = false;
        if (overlayView != null) {
            if (overlayView.getVisibility() == View.VISIBLE) {
                controlsVisible = true;
            }
        }
        showScreen(null, null);
        if (controlsVisible) {
            videoControls.updateClockDisplay(true);
        }

        VolumeController.reapplyVolume();

        String onResumeCommand = "babyphone_onresume";
        BabyPhoneState.enqueueControllerCommand(onResumeCommand, null);
        BabyPhoneState.cancelPendingNotification();

        ReentrantLock dialogLock = BabyPhoneAlertDialogFragment.dialogLock;
        FragmentManager fm = this.getSupportFragmentManager();
        // Pending messages are announced only while one of these three alert fragments is shown.
        if (fm.findFragmentByTag("babyPhoneAlert_1011") != null || fm.findFragmentByTag("babyPhoneAlert_1501") != null || fm.findFragmentByTag("babyPhoneAlert_1701") != null) {
            BabyPhoneState.notifyPendingMessages();
        }

        BabyPhoneState.dispatchPendingMessages();

        // The banner view is resumed only outside a session, in non-debug builds, and when it was
        // created.
        if (!BabyPhoneState.isInMainSession && !BabyPhoneState.isDebugBuild && adView != null) {
            adView.resume();
        }

        if (!BabyPhoneState.isSender && BabyPhoneState.isInMainSession) {
            BabyPhoneState.enqueueControllerCommand("sendVideoSettings", null);
        }

        AdManager.resumeBanner();

        Intent i = this.getIntent();
        if (i != null) {
            String commandLineInput = i.getStringExtra("com.torvofen.shortcut.start_configuration");
            if (commandLineInput != null) {
                // The extra is removed so the shortcut starts a connection only once, not again on
                // later resumes.
                i.removeExtra("com.torvofen.shortcut.start_configuration");
                setIntent(i);

                if (!BabyPhoneState.isInMainSession) {
                    connectToSession(commandLineInput);
                } else {
                    showToast(getString(R.string.TOAST_ALREADY_ACTIVE_SESSION_SHORTCUT_ACTION_CANCELLED), Toast.LENGTH_LONG);
                }
            }
        }

        // This runs after the shortcut handling. A running session is stopped before the activity
        // finishes.
        if (i != null && i.getExtras() != null && i.getExtras().containsKey("quit")) {
            if (BabyPhoneState.isInMainSession) {
                BabyPhoneState.stopControllerService(true);
            }

            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate compares against this timestamp for its 5-second restore window.
        outState.putLong("timeActivityClosed", System.currentTimeMillis());
        if (BabyPhoneState.currentScreen == "start_as_receiver_enter_password") {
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
        // A new thread starts on every onStart.
        final Thread languageRefreshThread = new Thread(new LanguageRefreshTask());
        languageRefreshThread.start();
    }

    /**
     * On stop.
     */
    @Override
    protected final void onStop() {
        super.onStop();
        // Pairs with setBabyPhone(this) in onResume. The reference stays set between onPause and
        // onStop.
        BabyPhoneState.setBabyPhone(null);
        String onStopCommand = "babyphone_onstop";
        BabyPhoneState.enqueueControllerCommand(onStopCommand, null);
    }

    @Override
    public final boolean onTouch(final View v, final MotionEvent ev) {
        // Talkback works only in the full version or while paused. Returning false lets the view's
        // own touch handling still run.
        if (v.getId() == R.id.buttonReceiverTalkBack && (BabyPhoneState.isFullVersion || BabyPhoneState.isPaused)) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    stopBackgroundWork();
                    progressDialog = createTalkbackWaitDialog();
                    progressDialog.show();
                    BabyPhoneState.sendTransmissionMessage(3);

                    // Code 2 is answered by case 2 in onRequestPermissionsResult.
                    BabyPhoneState.requestRecordAudioPermission(2);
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
        showScreen(message, null);
    }
}
