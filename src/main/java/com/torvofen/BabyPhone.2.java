package com.torvofen;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import com.belneto.wifibabymonitor.free.R;
import app.crypto.PipeCipher;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Single activity that handles clicks for every screen; the current screen name in AppSettings
 * decides where back navigation goes.
 */
public class BabyPhone extends AppCompatActivity implements View.OnTouchListener, View.OnClickListener {

    protected String logTag = "BabyPhone";
    String receiverAddFlag = "";
    String receiverPermanentFlag = "";

    ImageView previewImage;
    TalkbackMonitor talkbackThread = null;
    Bitmap frameBitmap;
    View overlayView;
    AutoResizeTextView statusText;
    VideoControls connectionMonitor;
    ActionShutdownReceiver shutdownReceiver = null;
    CameraHolder cameraController;

    @Override
    public void onBackPressed() {
        // A pending permission action takes precedence over navigation, so back first completes or
        // dismisses it.
        if (PermissionHelper.hasPendingPermissionAction()) {
            PermissionHelper.performPendingPermissionAction(this);
        } else {
            String screen = AppSettings.currentScreen;
            // On the main screen back shows alert 1007 instead of finishing the activity.
            if (screen == "main") {
                MessageSender.showAlert(this, 1007, null, null);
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
                // While activeSessionId is NoQuickStartSelectStartMode, back redisplays the picker
                // instead of closing the activity.
                if("NoQuickStartSelectStartMode".equals(AppSettings.activeSessionId)) {
                    showScreen("pick_sender_receiver", null);
                } else {
                    finish();
                }
            } else {
                // Any screen not listed above closes the activity on back.
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.videoButtonPreviewStandbyOnOff) {
            CameraHolder theCameraHolder = cameraController;
            if (theCameraHolder != null) {
                // The lock covers both the previewing check and the toggle, so another lock holder
                // cannot change the preview state between them.
                ReentrantLock guardCameraLock = theCameraHolder.lock;
                guardCameraLock.lock();

                if (theCameraHolder.previewing) {
                    theCameraHolder.stopPreview(false);
                    // keepOn always ends up as the opposite of the new preview state.
                    theCameraHolder.keepOn = true;
                } else {
                    // Exceptions from startPreview are caught so the unlock below is still
                    // reached.
                    try {
                        theCameraHolder.startPreview(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // keepOn is cleared even if startPreview threw.
                    theCameraHolder.keepOn = false;
                }
                guardCameraLock.unlock();
            }
        } else if (v.getId() == R.id.videoSenderTextPermissionRequestCamera) {
            // Request code 3 identifies this camera request when the permission result comes back.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 3);
        } else if (v.getId() == R.id.videoButtonSwitchCamera) {
            // The current camera is released before the preferred id changes.
            releaseCamera();
            // -1 means no preference; it is set to 0 first, so with two cameras the step below
            // gives (0 + 1) % 2 = 1, and from 1 it wraps back to 0.
            if(AppSettings.preferredCameraID == -1) {
                AppSettings.preferredCameraID = 0;
                AppSettings.savePreferences();
            }
            AppSettings.preferredCameraID = (AppSettings.preferredCameraID + 1) % CameraHolder.getNumberOfCameras();
            AppSettings.savePreferences();
            // Redraws the current screen after the camera was released.
            showScreen(null, null);
        } else {
            VideoControls videoControls = this.connectionMonitor;
            if (v.getId() == R.id.videoButtonCameraNightMode) {
                // The setting changes locally and is then sent to the other side; a snapshot is
                // requested only while the overlay is hidden.
                AppSettings.videoReceiverNightMode = !AppSettings.videoReceiverNightMode;
                v.invalidate();
                AppSettings.enqueueControllerCommand("sendVideoSettings", null);
                if (overlayView == null || overlayView.getVisibility() != View.VISIBLE) {
                    videoControls.requestSnapshot(false, false);
                }
            } else if (v.getId() == R.id.videoButtonTakeSnapshot || v.getId() == R.id.videoButtonTakeSnapshot2 || v.getId() == R.id.videoReceiverImageView) {
                // a second tap within 800 ms counts as a double tap
                if (System.currentTimeMillis() - videoControls.lastUpdateTime < 800) {
                    videoControls.requestSnapshot(true, false);
                } else {
                    videoControls.requestSnapshot(false, false);
                    // The first tap asks for a normal snapshot and starts the checker for a
                    // possible second tap.
                    new DoubleClickChecker(videoControls).start();
                }
                // Updated on every tap, so a third tap within 800 ms of the second also counts as
                // a double tap.
                videoControls.lastUpdateTime = System.currentTimeMillis();
            } else if (v.getId() == R.id.videoButtonCameraFlashTorch) {
                // Only states 0 and 1 react. After a receiver sends a command the state is 2, and
                // further taps do nothing until it changes.
                if (AppSettings.torchState == 1 || AppSettings.torchState == 0) {
                    // The sender switches its own torch; a receiver can only send a command to the
                    // sender.
                    if (AppSettings.isSender) {
                        if (AppSettings.torchState == 1) {
                            setCameraTorch(false);
                        } else if (AppSettings.torchState == 0) {
                            setCameraTorch(true);
                        }
                    } else {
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
                        if (AppSettings.torchState == 2) {
                            // Switching on always refreshes the image; switching off refreshes it
                            // only when videoTakeSnapshotAfterSwitchTorchOff is set. Both cases
                            // are skipped while the overlay is visible.
                            if (switchAction.equalsIgnoreCase("switchON")) {
                                if (overlayView == null || overlayView.getVisibility() != View.VISIBLE) {
                                    videoControls.requestSnapshot(false, false);
                                }
                            } else if (switchAction.equalsIgnoreCase("switchOFF") && AppSettings.videoTakeSnapshotAfterSwitchTorchOff && (overlayView == null || overlayView.getVisibility() != View.VISIBLE)) {
                                videoControls.requestSnapshot(false, false);
                            }
                        }
                    }
                }
            } else if (v.getId() == R.id.videoButtonStretch) {
                // Toggles between the two scale types; any other scale type becomes CENTER_INSIDE.
                if (previewImage.getScaleType() == ImageView.ScaleType.CENTER_INSIDE) {
                    previewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                } else {
                    previewImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }
            } else if (v.getId() == R.id.videoButtonRotateRight) {
                // Rotation is applied only once a frame exists to rotate.
                if (previewImage != null && frameBitmap != null) {
                    AppSettings.rotateVideo(90);
                    applyPreviewRotation();
                }
            } else if (v.getId() == R.id.videoButtonRotateLeft) {
                if (previewImage != null && frameBitmap != null) {
                    AppSettings.rotateVideo(-90);
                    applyPreviewRotation();
                }
            } else if (v.getId() == R.id.buttonExit) {
                // The exit button follows the same path as the back key.
                onBackPressed();
            } else if (v.getId() == R.id.buttonStartAllowTrustedReceiverOnly) {
                AppSettings.setStartConfigurationLastSession("bpm_sender_AllowTrustedReceiverOnly");
                AppSettings.setSender(true);
                updateSecureFlag();
                showProgress();
                AppSettings.startController(AppSettings.buildDefaultParams());
            } else if (v.getId() == R.id.buttonStartAddTrustedReceiverPermanently) {
                AppSettings.setStartConfigurationLastSession("bpm_sender_AddTrustedReceiverPermanently");
                AppSettings.setSender(true);
                updateSecureFlag();
                // The add flag and permanence flag become the third and fourth "_"-separated
                // fields of command 0. For example, the UID abc, TAN t and version v give
                // "0_abc_1_1_t_v".
                receiverAddFlag = "1";
                receiverPermanentFlag = "1";
                showProgress();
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
                // Connecting to the latest sender carries no entered code, so the stored value is
                // cleared.
                AppSettings.lastRecordedPath = null;
                showProgress();
                AppSettings.startController(AppSettings.buildSenderUrlParams());
            } else if (v.getId() == R.id.buttonStartEnterSenderPassword) {
                showScreen("start_as_receiver_enter_password", null);
            } else if (v.getId() == R.id.buttonStartConnectToSenderByEnteredPassword) {
                EditText passwordInput = (EditText) findViewById(R.id.editTextSenderPassword);
                // lastRecordedPath holds the entered code here and becomes the third field of
                // command 1.
                AppSettings.lastRecordedPath = passwordInput.getText().toString();
                // Empty input shows an error dialog and starts nothing.
                if (!AppSettings.lastRecordedPath.equals("")) {
                    AppSettings.setStartConfigurationLastSession("bpm_receiver_ConnectToSenderByEnteredPassword");
                    AppSettings.setSender(false);
                    updateSecureFlag();
                    // The keyboard is hidden before the progress view appears.
                    final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(findViewById(R.id.buttonStartConnectToSenderByEnteredPassword).getWindowToken(), 0);
                    showProgress();
                    AppSettings.startController("1_" + AppSettings.deviceUID + "_" + AppSettings.lastRecordedPath + "_" + AppSettings.appVersion);
                } else {
                    showAlertDialog(0, new String[]{getString(R.string.ALERTDIALOG_Title_Error), getString(R.string.ALERT_ENTER_VERIFY_CODE_Message)});
                }
            } else if (v.getId() == R.id.buttonRemoveTrustedSenderAndReceiver) {
                showProgressTitle(getString(R.string.PROGRESS_Removing_trusted_devices));
                AppSettings.startController("5_" + AppSettings.deviceUID + "_" + AppSettings.TAN + "_" + AppSettings.appVersion);
            } else if (v.getId() == R.id.buttonStartAddNewTrustedReceiver) {
                showScreen("start_as_sender_add_receiver", null);
            } else if (v.getId() == R.id.buttonQuickStart) {
                connectToSession("AS_PREVIOUS_SESSION");
            } else if (v.getId() == R.id.buttonNoQuickStartSelectStartMode) {
                showScreen(null, "NoQuickStartSelectStartMode");
            } else if (v.getId() == R.id.buttonStartAsSender) {
                // Request code 1 asks for microphone access before the sender screen is shown.
                AppSettings.requestRecordAudioPermission(1);
                showScreen("start_as_sender", null);
            } else if (v.getId() == R.id.buttonStartAsReceiver) {
                showScreen("start_as_receiver", null);
            } else if (v.getId() == R.id.buttonLicenseManager) {
                showScreen("license_manager_overview", null);
            } else if (v.getId() == R.id.buttonLicenseManagerBuyOption1 || v.getId() == R.id.buttonLicenseManagerBuyOption2 || v.getId() == R.id.buttonLicenseManagerBuyOption3) {
                // The button tag selects the action. "cancel_subscription" shows alert 1015. A tag
                // starting with flagShowRiskFreeTestAlert passes the rest of the tag to alert
                // 1016, so "flagShowRiskFreeTestAlertX" passes "X". Any other tag is appended to
                // command 7 with subcode 0.
                String selectedButton = (String) v.getTag();
                if(selectedButton.equals("cancel_subscription")) {
                    MessageSender.showAlert(this, 1015, null, null);
                } else if(selectedButton.startsWith("flagShowRiskFreeTestAlert")) {
                    MessageSender.showAlert(this, 1016, selectedButton.replace("flagShowRiskFreeTestAlert", ""), null);
                } else {
                    showProgressTitle(getString(R.string.PROGRESS_Processing));
                    AppSettings.startController("7_" + AppSettings.deviceUID + "_" + AppSettings.TAN + "_" + AppSettings.appVersion + "_0_" + selectedButton);
                }
            } else if (v.getId() == R.id.buttonLicenseManagerPurchaseHistory) {
                showProgressTitle(getString(R.string.PROGRESS_Processing));
                // Command 7 with subcode 2; the license number button below uses subcode 3.
                AppSettings.startController("7_" + AppSettings.deviceUID + "_" + AppSettings.TAN + "_" + AppSettings.appVersion + "_2");
            } else if (v.getId() == R.id.buttonLicenseManagerLicenseNumber) {
                showProgressTitle(getString(R.string.PROGRESS_Processing));
                AppSettings.startController("7_" + AppSettings.deviceUID + "_" + AppSettings.TAN + "_" + AppSettings.appVersion + "_3");
            } else if (v.getId() == R.id.buttonMiscellaneous) {
                showScreen("miscellaneous", null);
            } else if (v.getId() == R.id.buttonBugReport) {
                MessageSender.showAlert(this, 1017, null, null);
            } else if (v.getId() == R.id.buttonFeatureRequest) {
                MessageSender.showAlert(this, 1018, null, null);
            } else if (v.getId() == R.id.buttonAgreement) {
                MessageSender.showAlert(this, 1001, null, null);
            } else if (v.getId() == R.id.buttonPrivacyPolicy) {
                // The privacy policy page shown depends on isStopped.
                openUrl(AppSettings.isStopped ? "http://www.appvendor.example/auto/privacy-policy-wifi-free" : "http://www.appvendor.example/auto/privacy-policy-bpm");
            } else if (v.getId() == R.id.buttonAbout) {
                showAlertDialog(0, new String[]{getString(R.string.MISC_About),
                        getString(R.string.ALERT_ABOUT_Message, getString(R.string.app_name)) + "\n\n" +
                                getString(R.string.INSTALLED_VERSION) + " " + AppSettings.lastDeviceName});
            } else if (v.getId() == R.id.audioButtonLowerVolume) {
                // Multiplying by 1.0 avoids integer division. For example, volume 10 of 15 gives
                // 0.667 - 0.1 = 0.567.
                VolumeController.setVolume(VolumeController.getCurrentVolume() * 1.0 / VolumeController.maxVolume - 0.1, true, true);
                MuteController.unmute();
            } else if (v.getId() == R.id.audioButtonRaiseVolume) {
                VolumeController.VolumeStep.raiseVolume();
            } else if (v.getId() == R.id.buttonAudioRestartMicCalibration) {
                MessageSender.showAlert(this, 1019, null, null);
            } else if (v.getId() == R.id.buttonMuteTemporarily) {
                if(!MuteController.isMuted()) {
                    // The setting is in seconds and the mute call takes milliseconds.
                    MuteController.muteTemporarily(AppSettings.timeToMuteTemporarilyInSeconds * 1000);
                } else {
                    MuteController.unmute();
                }
            } else if (v.getId() == R.id.buttonPush2Listen) {
                ViewPush2Listen push2Listen = (ViewPush2Listen) findViewById(R.id.buttonPush2Listen);
                if (push2Listen != null) {
                    // While listening the tap sends message 1. Otherwise it sends message 2,
                    // unless the volume is 0, in which case only a toast is shown.
                    if(push2Listen.listening) {
                        AppSettings.sendTransmissionMessage(1);
                    } else {
                        if(VolumeController.getCurrentVolume() == 0) {
                            AlertHelper.postMessage(EventType.TOAST_SHORT, AppSettings.getString(R.string.TOAST_PUSH2LISTEN_AUDIO_MUST_BE_ACTIVATED), false);
                        } else {
                            AppSettings.sendTransmissionMessage(2);
                        }
                    }
                }
            } else if(v.getId() == R.id.layoutBoxSensorAmbientTemperature) {
                // A scan starts only when the sensor box is visible.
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
                // Overlay visibility is read before showScreen redraws the layout, so the choice
                // below reflects the state before the switch. If the overlay was shown, only the
                // clock is updated; otherwise a new snapshot is requested.
                boolean imageOverlayIsShown = overlayView != null && overlayView.getVisibility() == View.VISIBLE;
                AppSettings.mainViewType = "large_video_image";
                AppSettings.savePreferences();
                showScreen(null, null);
                if(imageOverlayIsShown) {
                    videoControls.updateClockDisplay(true);
                } else {
                    videoControls.requestSnapshot(false, false);
                }
            } else if(v.getId() == R.id.mainViewMinimize) {
                boolean imageOverlayIsShown = overlayView != null && overlayView.getVisibility() == View.VISIBLE;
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
                // Tapping the free-edition unit images shows the full-version features dialog.
                if(v.getId() == R.id.imageViewMainFreeParentsUnit || v.getId() == R.id.imageViewMainFreeBabyUnit) {
                    AlertHelper.postMessage(EventType.SHOW_DIALOG_FULL_VERSION_ADDITIONAL_FEATURES, null, false);
                }
            }
        }
    }
}
