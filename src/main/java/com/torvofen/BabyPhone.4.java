package com.torvofen;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import billing.AdBannerView;
import com.belneto.wifibabymonitor.free.R;
import app.crypto.PipeCipher;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("deprecation")
public class BabyPhone extends AppCompatActivity implements View.OnTouchListener, View.OnClickListener {

	public class MessageHandler extends Handler {
		protected MessageHandler() {
		}
	}

	public static int globalState;

	protected String logTag = "BabyPhone";
	View mainView;
	ViewGroup previewContainer;
	CameraHolder cameraController;

	CameraPreview previewView;
	PowerManager.WakeLock wakeLock;
	ProgressDialog progressDialog;
	ImageView previewImage;
	View hintView;
	View overlayView;
	Bitmap frameBitmap;
	AutoResizeTextView statusText;
	String extraText = "";
	String errorText = "";
	AdBannerView adView;
	ActionShutdownReceiver shutdownReceiver = null;

	public int displayRotation = 90;

	protected Bundle savedState = null;
	protected MessageHandler handler = new MessageHandler();

	/**
	 * Spinner dialog shown while waiting for talk-back. Back and outside touches cannot close it.
	 * Key events go to a TalkbackKeyListener tied to the talk-back button.
	 */
	final ProgressDialog createTalkbackWaitDialog() {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setIndeterminate(true);
		dialog.setTitle(getString(R.string.PROGRESS_RECEIVERTALKBACK_Title));
		dialog.setMessage(getString(R.string.PROGRESS_Please_Wait));
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		View button = findViewById(R.id.buttonReceiverTalkBack);
		dialog.setOnKeyListener(new TalkbackKeyListener(button));
		return dialog;
	}

	/**
	 * Same as the wait dialog, but with the talk-back drawable as spinner and the speak-now
	 * message.
	 */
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
		dialog.setOnKeyListener(new TalkbackKeyListener(button));
		return dialog;
	}

	/**
	 * Rebuilds the whole content view for AppSettings.currentScreen. A null screen keeps the
	 * current screen, so the same view can be redrawn. stalistring is always stored as the active
	 * session id, even when it is null.
	 */
	protected void showScreen(String screen, String stalistring) {
		dismissProgress();

		// The main-session flag is cleared first and set again only after the main layout is fully
		// wired up. A redraw of any other screen therefore leaves it false.
		AppSettings.setInMainSession(false);

		if (screen != null) {
			AppSettings.currentScreen = screen;
		}
		AppSettings.activeSessionId = stalistring;
		// Screen names are compared with ==, so a branch matches only when
		// AppSettings.currentScreen holds the same String instance as the literal here. Assign
		// these literal constants, not strings built at run time or read back from storage.
		if (AppSettings.currentScreen == "pick_sender_receiver") {

			AppSettings.isEnabled = false;
			AppSettings.lastSensorValue = -1.0F;
			AppSettings.torchState = -1;
			AppSettings.isMuted = false;

			// Leaving for the start screen resets the session state. The camera is released and
			// pending alerts and key dialogs are dismissed before the new layout is set.
			releaseCamera();
			MessageSender.dismissExistingAlert(this, 1036);
			MessageSender.dismissExistingAlert(this, 1037);
			MessageSender.dismissExistingAlert(this, 1503);
			MessageSender.dismissExistingAlert(this, 1004);
			MessageSender.dismissExistingAlert(this, 1005);
			MessageSender.dismissExistingAlert(this, 1006);
			PipeCipher.removeKeyDialogs();
			stopBackgroundWork();
			AlertHelper.postMessage(EventType.NOTIFICATION_DRAWER_REMOVE_MSG_WAITING_FOR_RECEIVER_ADD_NEW_RECEIVER, null, false);
			AppSettings.fallbackValue = "NULL";
			AppSettings.fallbackUid = "NULL";

			MessageSender.dismissExistingAlert(this, 1010);
			MessageSender.dismissExistingAlert(this, 1601);

			// On a television the banner notification is cleared on return to the start screen.
			if (AppSettings.isTelevision()) {
				AppSettings.clearBannerNotification();
			}

			this.setContentView(R.layout.pick_sender_receiver);

			String sessionTitle = getSessionTitle();
			// Quick start is offered only when a session title exists. The
			// "NoQuickStartSelectStartMode" marker forces the start-mode chooser even when a title
			// exists.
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
			// On a television the sender and license buttons stay disabled, so the receiver button
			// gets focus.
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
			if (isQuickStart) {
				requestFocusById(R.id.buttonQuickStart);
			} else {
				if (AppSettings.isTelevision()) {
					requestFocusById(R.id.buttonStartAsReceiver);
				} else {
					requestFocusById(R.id.buttonStartAsSender);
				}
			}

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
			// The trusted-receiver-only option needs a device UID and a past successful sender
			// session.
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
			// Reconnecting to the latest sender is offered only when connection info is stored.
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
			// Restores the typed password once after recreation. Clearing savedState stops a later
			// redraw from bringing back stale text.
			if (savedState != null) {
				final String edit = savedState.getString("start_as_receiver_enter_password_editTextSenderPassword");
				if (edit != null) {
					editText.setText(edit);
				}
				savedState = null; // consume
			}
			editText.addTextChangedListener(new EditTextAutoSizeWatcher(editText));
			// The keyboard action acts like tapping the connect button. It is left unhandled when
			// that button is not in the layout.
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
			// The soft keyboard opens automatically only in portrait.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				editText.requestFocus();
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(editText, 0);
			}
		} else if (AppSettings.currentScreen == "license_manager_overview") {
			this.setContentView(R.layout.license_manager_overview);
			setClickListenerById(R.id.buttonLicenseManagerPurchaseHistory);
			setClickListenerById(R.id.buttonLicenseManagerLicenseNumber);
			showProgressTitle(getString(R.string.LMO_Retrieve_License_Status));
			AppSettings.startController("6" + "_" + AppSettings.deviceUID + "_" + AppSettings.TAN + "_" + AppSettings.appVersion + "_0");
		} else if (AppSettings.currentScreen == "miscellaneous") {
			this.setContentView(R.layout.miscellaneous);
			// Removing trusted devices needs a device UID and either a known last sender or a past
			// sender session.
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
			// The free layout is used for the sender and for an unpaused receiver.
			if (AppSettings.isSender || !AppSettings.isPaused) {
				AtomicBoolean initialized = AdManager.initialized;
				this.setContentView(R.layout.main_free);
			} else {
				if (AppSettings.isSender) {
					this.setContentView(R.layout.main);
				} else {
					// Receiver layout follows mainViewType. Any other value, including null, gives
					// the default main layout.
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

			statusText = (AutoResizeTextView) findViewById(R.id.textTimeSnapshotTaken);
			previewImage = (ImageView) findViewById(R.id.videoReceiverImageView);
			if (previewImage != null) {
				setClickListenerById(R.id.videoReceiverImageView);
			}
			if (!AppSettings.isSender) {
				if (previewImage != null) {
					final ViewTreeObserver vto = previewImage.getViewTreeObserver();
					vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							// Sends new video settings only when the measured width or height
							// changed. The size is stored in lastStatus and lastKnownState so an
							// unchanged layout sends nothing.
							if (previewImage != null
									&& (AppSettings.lastStatus != (int) (previewImage.getMeasuredWidth() * 1.0)
									|| AppSettings.lastKnownState != (int) (previewImage.getMeasuredHeight() * 1.0))) {
								AppSettings.lastStatus = (int) (previewImage.getMeasuredWidth() * 1.0);
								AppSettings.lastKnownState = (int) (previewImage.getMeasuredHeight() * 1.0);
								AppSettings.enqueueControllerCommand("sendVideoSettings", null);
							}
							boolean debugBuild = AppSettings.isDebugBuild;
							try {
								// One-shot listener. Removal throws IllegalStateException once the
								// captured observer is no longer alive, and that case is ignored.
								vto.removeOnGlobalLayoutListener(this);
							} catch (Exception e) { }
						}
					});
				}
			}
			hintView = findViewById(R.id.videoReceiverImageViewProgressBar);
			overlayView = findViewById(R.id.videoReceiverImageViewProgressBarMultipleSnapshots);
			mainView = findViewById(R.id.videoButtonStretch);
			if (mainView != null) {
				setClickListenerById(R.id.videoButtonStretch);
			}
			setClickListenerById(R.id.buttonExit);
			previewContainer = (ViewGroup) findViewById(R.id.videoSenderPreviewPlaceHolder);
			if (AppSettings.isSender) {
				// The camera is opened only while no controller exists, so redraws reuse it. The
				// preview-running flag is reset because a freshly opened camera has no preview.
				if (cameraController == null) {
					cameraController = CameraHolder.open(this, AppSettings.preferredCameraID);
					AppSettings.cameraPreviewRunning = false;
					if (cameraController != null) {
						Camera camera = cameraController.camera;
						if (camera != null) {
							camera.setDisplayOrientation(displayRotation);
						}
					}
				}
			}

			if (AppSettings.isSender) {
				if (previewContainer != null) {
					if (previewView != null) {
						// The old preview drops its camera holder before it is removed, so it
						// cannot act on the camera that the new preview takes over.
						previewView.cameraHolder = null;
						previewContainer.removeAllViews();
					}
					previewView = new CameraPreview(this);
					// Index 0 keeps the preview beneath any other children of the placeholder.
					previewContainer.addView(previewView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					previewView.cameraHolder = cameraController;
					if (previewView.cameraHolder != null) {
						previewView.addView(previewView.mSurfaceView);

						Camera camera = previewView.cameraHolder.camera;
						Camera.Parameters params;
						if (camera != null) {
							params = camera.getParameters();
						} else {
							params = null;
						}
						// mSupportedSizes is null when there is no camera or no parameters, so
						// layout code must handle null.
						if (params != null) {
							previewView.mSupportedSizes = params.getSupportedPreviewSizes();
						} else {
							previewView.mSupportedSizes = null;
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


				// Without camera permission, the request text is shown and focused so the user can
				// grant it.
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
				if (vb != null) { ((ViewMeasuredFocusable) vb).drawBackground = false; }
				setViewVisibility(R.id.videoButtonSwitchCamera, View.GONE);
				if (AppSettings.isEnabled && findViewById(R.id.cameraInStandbyText) != null) {
					setViewVisibility(R.id.cameraInStandbyText, View.VISIBLE);
				}

				setClickListenerById(R.id.buttonPush2Listen);
				// On a television the volume, mute and talk-back controls are hidden but still
				// take space.
				if (AppSettings.isTelevision()) {
					setViewVisibility(R.id.buttonMuteTemporarily, View.INVISIBLE);
					setViewVisibility(R.id.audioButtonRaiseVolume, View.INVISIBLE);
					setViewVisibility(R.id.audioButtonLowerVolume, View.INVISIBLE);
					setViewVisibility(R.id.buttonReceiverTalkBack, View.INVISIBLE);
				} else {
					setClickListenerById(R.id.buttonMuteTemporarily);

					setClickListenerById(R.id.audioButtonRaiseVolume);
					setClickListenerById(R.id.audioButtonLowerVolume);
					// Talk-back also needs touch events, not only clicks.
					if (findViewById(R.id.buttonReceiverTalkBack) != null) {
						findViewById(R.id.buttonReceiverTalkBack).setOnTouchListener(this);
					}
					setClickListenerById(R.id.buttonReceiverTalkBack);
				}
				setViewVisibility(R.id.layoutMicCalibrationButton, View.GONE);
				AppSettings.enqueueControllerCommand("sendControlMessageAudioRequestTransmissionMode", null);
			}
			// Sensor boxes are refilled from their last known values after the rebuild.
			AlertHelper.postMessage(EventType.SENSOR_MEASUREMENT_AMBIENT_TEMPERATURE, "RESTORE_LAST_KNOWN_VALUE", false);
			AlertHelper.postMessage(EventType.SENSOR_MEASUREMENT_RELATIVE_HUMIDITY, "RESTORE_LAST_KNOWN_VALUE", false);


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
			AppSettings.setInMainSession(true);
			// isIgnoringBatteryOptimizations exists only from API 23 (M). Setting isLowPowerMode
			// after the alert stops it from showing again on later redraws.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
					&& !AppSettings.isLowPowerMode && !AppSettings.dozeDialogDoNotShowAgain) {
				Context context;
				boolean showDozeAlert;
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
						&& (context = AppSettings.appContext) != null && AppSettings.lastMessage != null) {
					showDozeAlert = !((PowerManager) context.getSystemService(Context.POWER_SERVICE))
							.isIgnoringBatteryOptimizations(AppSettings.lastMessage);
				} else {
					showDozeAlert = false;
				}
				if (showDozeAlert) {
					MessageSender.showAlert(this, 1034, null, null);
					AppSettings.isLowPowerMode = true;
				}
			}

			// A new thread is started on every build of the main screen.
			Thread messageDispatchThread = new Thread(new DelayedStartTask());
			messageDispatchThread.start();

			if (AppSettings.isSender || !AppSettings.isPaused) {
				AtomicBoolean initialized = AdManager.initialized;
				if (AppSettings.isSender) {
					setViewVisibility(R.id.imageViewMainFreeParentsUnit, View.GONE);
					// The unit images are cached in static AdManager fields and decoded only once
					// per process.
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
				// The toast appears only on explicit navigation. A redraw with a null screen stays
				// silent.
				if (screen != null) {
					AlertHelper.postMessage(EventType.TOAST_LONG, getString(R.string.TOAST_FREE_RECEIVER_PRO_SENDER_PRO_FEATURES_ACTIVATED_FOR_SESSION), false);
				}
			}
		}

		// The feature alert is shown whenever the shown-version field differs from
		// AppSettings.defaultCameraQuality.
		boolean showAlertNewFeatures = (AppSettings.newFeaturesAlertDialogShownVersion != AppSettings.defaultCameraQuality);
		if (showAlertNewFeatures) {
			String messageNewFeatures = getString(R.string.ALERT_NEW_FEATURES_Message_Intro);

			DateFormat dfPreferred = DateFormat.getDateInstance(DateFormat.SHORT, Locale.GERMAN);
			DateFormat dfDefault = DateFormat.getDateInstance(DateFormat.MEDIUM);

			// releaseHistory format: entries are split by ';', fields by '_', and arguments by
			// '#'. For example, "<date>_Foo_Bar#3" gives a date line, then "1.) " plus string
			// ALERT_NEW_FEATURES_Message_Foo, then "2.) " plus ALERT_NEW_FEATURES_Message_Bar
			// formatted with "3".
			String[] allNewFeatures = AppSettings.releaseHistory.split(";");

			for (String singleNewFeatures : allNewFeatures) {
				String[] subfeatures = singleNewFeatures.split("_");
				// An entry needs a date plus at least one feature. Shorter entries are skipped.
				if (subfeatures.length >= 2) {
					try {
						// The date is parsed as German short format and shown in the device's
						// medium format. An unparsable date drops the whole entry.
						messageNewFeatures += "\n\n" + dfDefault.format(dfPreferred.parse(subfeatures[0]));
						for (int i = 1; i < subfeatures.length; i++) {
							messageNewFeatures += "\n";
							// Numbers appear only when an entry has more than one feature.
							if (subfeatures.length > 2) {
								messageNewFeatures += i + ".) ";
							}
							String[] moreverbs = subfeatures[i].split("#");

							int resMoreVb = getResources().getIdentifier("ALERT_NEW_FEATURES_Message_"
									+ moreverbs[0], "string", getPackageName());
							// An unknown resource name adds nothing more, but its newline and
							// number are already in the message.
							if (resMoreVb == 0) { continue; }
							if (moreverbs.length == 1) {
								messageNewFeatures += getString(resMoreVb);
							} else if (moreverbs.length == 2) {
								messageNewFeatures += getString(resMoreVb, new Object[] {moreverbs[1]});
							} else {
								// More than one '#' argument is not supported and produces this
								// error text instead.
								messageNewFeatures += "ERROR! PLEASE REPORT THIS TO OUR SUPPORT TEAM! THANKS!";
							}
						}
					} catch (ParseException ignore) { }
				}
			}
			messageNewFeatures += "\n\n" + getString(R.string.ALERT_NEW_FEATURES_Message_End);


			MessageSender.showAlert(this, 1002, null, messageNewFeatures);
		}
		if (AppSettings.firstStartupAlertDialogAcceptedVersion != AppSettings.appLaunchVersion) {
			MessageSender.showAlert(this, 1001, null, null);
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
		// The toolbar is set up only while the activity is not stopped.
		if (!AppSettings.isStopped) {
			setupToolbar();
		}
	}
}
