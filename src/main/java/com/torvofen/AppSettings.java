/*
 * Holds the app's process-wide state in static fields, loads and saves the persistent part through
 * the default SharedPreferences, and brokers access to the controller service and to alarm
 * notifications. initialize has to run first: it stores the application context, fetches the
 * system services, creates the notification channels on API 26 and later, detects TV mode and
 * calls loadPreferences; until then getString returns "error" and loading or saving does nothing.
 * Commands for the controller go into controllerCommands and are drained by flushCommandQueue only
 * while the bound service is known, so startController queues nothing itself and the
 * ServiceConnection flushes on connect. UI events travel through SessionThread.postMessage and
 * pendingMessages, and when no BabyPhone handler exists, dispatchPendingMessages falls back to
 * notifyPendingMessages. Most setters write through by calling savePreferences right away.
 */
package com.torvofen;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.belneto.wifibabymonitor.free.R;

import billing.AdBannerView;
import app.crypto.PipeCipher;
import tvchannel.ChannelProgram;
import tvchannel.ChannelPrograms;

/**
 * Static Object to store several App Settings needed in various classes
 */
public final class AppSettings {

	/**
	 * Lower-cased once at class load; selectCameraDriver looks for "win" in it and isQnxRimDevice
	 * compares it with "qnx".
	 */
	static String osName = System.getProperty("os.name").toLowerCase();
	public static final boolean isDebugBuild = false;

	/**
	 * Loaded with the default "" rather than null, which setDeviceUID relies on because it calls
	 * equals on the current value, so loadPreferences must have run before the first setDeviceUID.
	 */
	public static String deviceUID;
	/**
	 * Persisted, and placed into both parameter strings built by buildSenderUrlParams and
	 * buildDefaultParams.
	 */
	static String TAN;
	public static boolean isSender;

	static HashMap settingsMap = new HashMap();
	static String lastAmbientTemperature= "NULL";
	static String lastRelativeHumidity= "NULL";

	/**
	 * Both are persisted with null as the stored default; lastSenderDeviceUID is dropped whenever
	 * setDeviceUID sees a different UID, and a null value shows up as the text "null" in
	 * buildSenderUrlParams.
	 */
	public static String startConfigurationLastSession, lastSenderDeviceUID;
	/**
	 * Returned by getServerHost for index 99999; savePreferences does not store it, so it only
	 * lasts for the process.
	 */
	public static String customServerHost = "";
	/**
	 * Network interface for the discovery multicast (e.g. "lo"); null means the platform default.
	 * A JVM host sets it with -DmulticastNetworkInterface.
	 */
	public static String multicastNetworkInterface = System.getProperty("multicastNetworkInterface");

	public static String versionName;
	
	/**
	 * Persisted, and reset to false together with lastSenderDeviceUID when the device UID changes.
	 */
	static boolean wasSuccessfulSenderInPast = false;
	static String activeSessionId;
	/**
	 * initialize compares this with "main"; a saved main session while this is anything else is
	 * treated as an app that was killed mid-session.
	 */
	public static String currentScreen;
	/**
	 * Persisted so that a restarted process can tell that a main session was running; change it
	 * through setInMainSession.
	 */
	public static boolean isInMainSession;
	public static boolean isPaused;
	public static String appVersion;
	public static int agreementVersion;
    public static String installedVersion;
	public static String packageName;
	public static boolean isAlarmPending;
	/**
	 * Read by substring: notifyPendingMessages checks for "sound" and "vibration", so the default
	 * "sound_vibration" enables both, and a value containing neither gives the silent channel.
	 */
	public static String notifyAlarmTypeString;

	public static int brokenConnectionNotificationExtraTimeInSeconds = 0;

	public static boolean audioTransmissionAlarm;

	public static boolean checkConnectivityOnStartup;

	public static boolean muteSenderOnStartMainView;

	/**
	 * The defaults of this and the next two fields match the defaults in loadPreferences; all
	 * three are stored as strings and parsed back, so a stored non-numeric string makes the parse
	 * in loadPreferences throw NumberFormatException.
	 */
	public static int videoSenderPreviewStandbyAfterTimeInSeconds = 60;

	public static long videoReceiverTimeBetweenSendingVideoFramesInMilliSeconds = 200;

	public static long videoReceiverDurationSendMultipleSnapshotsInMilliSeconds = 15000;

	public static int timeToMuteTemporarilyInSeconds;

	/**
	 * None of the three ports is persisted here; each starts at 443 in every process.
	 */
	public static int tertiaryPort = 443;
	public static int defaultPort = 443;
	public static int secondaryPort = 443;

	public static String videoTransmissionMaxResolution = "default";

	public static boolean showWarningBeforeWakingSenderForCameraSnapshot;

	public static boolean alarmOnRemoteQuit;

	public static boolean videoMirrorCapturedSnapshotHorizontally;
	public static boolean videoTakeSnapshotAfterSwitchTorchOff;

	public static boolean desktopVersionEnableNativeCameraPreview;
	/**
	 * selectCameraDriver may overwrite this with "sarxos_default"; loadPreferences reads the
	 * stored value and then reruns that selection.
	 */
	public static String desktopWebcamCaptureSystem = "webcam_capture_driver_native";
	public static boolean desktopShowAoAcNote;

	public static boolean dozeDialogDoNotShowAgain;

	public static String mainViewType = "default";


    /**
     * Consulted by setDeviceUID and startController before they show UI or reload ads, and by
     * loadPreferences to pick the version limit for resetting a stored 90 degree rotation.
     */
    public static boolean isStopped;
	public static boolean checkForUpdatesOnStartup;
	public static boolean keepScreenOn;
	public static boolean alwaysOnTop;

	/**
	 * -1 until a camera has been stored.
	 */
	static int preferredCameraID;

	public static boolean videoReceiverNightMode;
	
	static String releaseHistory = "01.11.2024_19;15.09.2024_42#14_43#5.0_19;02.11.2023_42#13;10.02.2022_42#10_42#12;28.12.2019_37_38_39_40_41_42#8_42#9_43#4.1_44;21.02.2018_19;12.11.2017_35;30.07.2017_34_33_32_31;31.10.2016_30;14.08.2016_27_29_28_26;31.03.2016_25;02.02.2016_24;16.12.2015_19;04.11.2015_23_19;26.09.2015_20;12.09.2015_21_22;24.07.2015_20;07.07.2015_19;13.12.2014_17_18_15;25.07.2014_12_13_14;24.05.2014_8_9_10_11;15.03.2014_7;04.02.2014_5;27.01.2014_3_4;13.12.2013_1_2";
	
	/**
	 * Both dialog versions use -1 for "not stored"; when both are -1 after loading,
	 * loadPreferences copies values over from the old "prefs" file.
	 */
	static int firstStartupAlertDialogAcceptedVersion;
	static int newFeaturesAlertDialogShownVersion;
	public static Context appContext;
	public static WifiManager wifiManager;
	static NotificationManager notificationManager;
	/**
	 * The alarm uses ID 2 and the banner uses ID 3, so cancelling one never removes the other, and
	 * each new alarm replaces the previous one.
	 */
	static final int notificationID = 2;
	/**
	 * Timestamp of the last TV toast; toasts shown within 3500 ms of it are dropped.
	 */
	static long lastToastTime = 0;
	/**
	 * Decoded from resources on first use in showBannerNotification and then reused.
	 */
	static private Bitmap launcherBanner = null;
	/**
	 * Row returned by the TV program provider insert in showBannerNotification;
	 * clearBannerNotification deletes it.
	 */
	static private Uri notificationImageUri = null;
	
	/**
	 * Chooses, on TV only, between a one-shot toast with a short tone and a looping tone with no
	 * visual.
	 */
	static boolean useToastNotifications;
	
	static long lastStartupTime=0;
	public static ConnectivityManager connectivityManager;
	public static LayoutInflater layoutInflater;
	public static WindowManager windowManager;
	static PackageManager packageManager;
	static boolean packageInfoChecked;
	/**
	 * FIFO of ValueHolder commands for the controller service; every access synchronizes on the
	 * vector itself, and stopControllerService holds the same monitor so no flush runs while the
	 * service is torn down.
	 */
	static Vector controllerCommands = new Vector();
	/**
	 * Fair lock guarding notificationPlayer; it is reentrant, so stopNotificationPlayer can lock
	 * it again while notifyPendingMessages already holds it.
	 */
	static ReentrantLock notificationToneLock = new ReentrantLock(true);
	static MediaPlayer notificationPlayer=null;
	/**
	 * Fair lock guarding alarmPlayer and vibrator for the fallback channel playback.
	 */
	static ReentrantLock notificationSoundLock = new ReentrantLock(true);
	static MediaPlayer alarmPlayer=null;
	/**
	 * Only obtained in initialize when needsFallbackNotificationChannel is true; otherwise it
	 * stays null and the vibration steps are skipped.
	 */
	static Vibrator vibrator=null;
	
	static boolean isPrimaryActive = true;
	
	static boolean isMuted;

	/**
	 * -1 until loaded; loadPreferences rounds the stored float to two decimals, and
	 * sendSenderRestartMessages sends it to the peer after "aS_".
	 */
	public static double audioOnsetThreshold = -1;

	static double audioMicBoostMultiplier;
	static boolean micBoostEnabled;
	static boolean micBoostInitialized;
	public static boolean isCameraAvailable = true;
	public static int cameraOrientation = 0;
	
	static long rateAppTimeLastSessionStarted;
	static int rateAppNumberSessionStarts;
	static boolean rateAppDontShowAgain;
	
	static int newFeaturesVersion=55;
	static int protocolVersion = 1;
	
	/**
	 * Each holds a JSON object as text, with "{}" as the stored default.
	 */
	public static String samsungAppsIapPaymentsMemory;
	public static String googlePlayIabPaymentsMemory;
	public static String amazonIapPaymentsMemory;
	
	/**
	 * -1 until setTorchState is first called.
	 */
	public static int torchState = -1;


	/**
	 * Paired with lastAudioLevelTime; getAudioLevel only reports this value while it is less than
	 * 7 seconds old.
	 */
	private static double lastAudioLevel = -1;
	private static long lastAudioLevelTime;
	/**
	 * Stamps the time with the level so that getAudioLevel can let stale readings decay to 0.
	 */
	static void setAudioLevel(double audioLevel) {
		lastAudioLevel = audioLevel;
		lastAudioLevelTime = System.currentTimeMillis();
	}
	
	/**
	 * The activity instance, or null while none is registered; message dispatch, permission
	 * requests and camera access all check it for null first.
	 */
	private static BabyPhone babyPhone;
	static void setBabyPhone(BabyPhone babyPhone) {
		AppSettings.babyPhone = babyPhone;
	}

	static boolean isSensorAvailable;
	static String sensorPreferredAmbientTemperature;
	static String sensorPreferredRelativeHumidity;
	/**
	 * -1 means no level has been received from the peer.
	 */
	public static float remoteBatteryLevel = -1;
	static int lastSensorType = -1;
	static int lastSensorAccuracy = -1;

	/**
	 * Vector of MessageHolder waiting for a handler; every access synchronizes on the vector
	 * itself.
	 */
	static Vector pendingMessages = new Vector();
	/**
	 * Kept in the range 0 to 359 by rotateVideo and persisted.
	 */
	static int videoRotation;

	// The pairing code the user entered; cleared once the server has answered.
	static String enteredSenderPassword;
	// Measured width and height of the receiver's image, sent to the sender as "vS_".
	static int previewWidth, previewHeight;
	// The remote sender is paused and its camera in standby.
	static boolean isCameraInStandby;
	// The camera was released; a preview callback is then not attached.
	static boolean cameraReleasing;
	// The doze alert was shown in this process.
	static boolean dozeAlertShown;
	// Keeps the preview callback attached after the snapshot deadline.
	static boolean keepPreviewRunning;
	// The connection-lost dialog is shown or muted.
	static boolean connectionLostDialogShowing;
	static String remainingPrepaidLicenses;

	static void setRemainingPrepaidLicenses(String remainingPrepaidLicenses) {
		AppSettings.remainingPrepaidLicenses = remainingPrepaidLicenses;
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because appContext is not an activity, and REORDER_TO_FRONT
	 * brings a running instance forward instead of stacking a new one; with no launch intent or no
	 * context nothing happens.
	 */
	static void bringToFront() {
		Intent intent = appContext != null ? getLaunchIntent(appContext) : null;
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			appContext.startActivity(intent);
		}
	}

	/**
	 * Runs the action a control message from the peer names.
	 */
	static void invokeActivityMethod(String method, Object arg) {
		// Names are matched exactly and unknown names are ignored; arg is forwarded only to the
		// pause and resume events.
		if ("remoteBabyphone_onpause".equals(method)) {
			SessionThread.postMessage(BabyPhone.EventType.REMOTE_BABYPHONE_ON_PAUSE, arg, false);
		} else if ("remoteBabyphone_onresume".equals(method)) {
			SessionThread.postMessage(BabyPhone.EventType.REMOTE_BABYPHONE_ON_RESUME, arg, false);
		} else if ("startBabyPhoneActivity".equals(method)) {
			bringToFront();
		} else if ("sendBatteryLevelToRemoteDevice".equals(method) && appContext != null) {
			// A null receiver returns the sticky battery intent without registering anything, so
			// nothing has to be unregistered afterwards.
			Intent battery = appContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if (battery != null) {
				// As a fraction; at or below Android's 15 % low-battery level a warning follows.
				float level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / (float) battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				enqueueControllerCommand("sendString", "b_" + level);
				// Example: level 12 of scale 100 gives 0.12, so both "b_0.12" and "bW_0.12" are
				// queued; a missing level yields -1/100, which fails the level >= 0 test, so only
				// "b_" is sent.
				if (level >= 0 && level <= 0.15f) {
					enqueueControllerCommand("sendString", "bW_" + level);
				}
			}
		}
	}

	static void setDeviceUID(String deviceUID) {
		// deviceUID must not be null here; after loadPreferences it is at least "".
		boolean uidChanged = !AppSettings.deviceUID.equals(deviceUID);
		if (uidChanged) {
			lastSenderDeviceUID = null;
			wasSuccessfulSenderInPast = false;
			AppSettings.deviceUID.equals("");
		}
		AppSettings.deviceUID = deviceUID;
		// Saved before the payment rewrite so that the new UID and the cleared sender fields are
		// stored even if the rewrite fails.
		savePreferences();
		// The payment rewrite and the ad reload run only when the UID really changed and the app
		// is running with a context.
		if (uidChanged && AppSettings.appContext != null && !AppSettings.isStopped) {
			// mark all stored Google Play payments as not yet processed on the server
			synchronized (AppSettings.class) {
				try {
					// Holds the AppSettings.class monitor, the same one used by loadPreferences
					// and savePreferences, so a load or save cannot interleave with this rewrite;
					// a string that does not parse leaves the stored value untouched.
					JSONObject googlePlayIabPaymentsJson = new JSONObject(googlePlayIabPaymentsMemory);
					JSONArray names = googlePlayIabPaymentsJson.names();
					// names() returns null for an empty object, so "{}" skips the loop and is
					// written back unchanged.
					if(names != null){
						for (int i = 0; i < names.length(); i++) {
							JSONObject aPayment = googlePlayIabPaymentsJson.getJSONObject(names.getString(i));
							aPayment.put("successfullyProcessedOnServer", false);
							googlePlayIabPaymentsJson.put(names.getString(i), aPayment);
						}
					}
					googlePlayIabPaymentsMemory = googlePlayIabPaymentsJson.toString();
				} catch (JSONException e) {}
			}
			savePreferences();
			// Reloads the ad banner once the payment flags are reset for the new UID.
			AdBannerView.loadAd(AppSettings.appContext);
		}
	}
	
	static void setInMainSession(boolean isInMainSession) {
		AppSettings.isInMainSession = isInMainSession;
		// Counts a start only when entering a main session as receiver, not dismissed, and more
		// than 12 hours (43,200,000 ms) after the last counted start; for example starts at 0 h,
		// 13 h and 26 h reach the count of 3.
		if (isInMainSession && !rateAppDontShowAgain && !isSender && System.currentTimeMillis() > rateAppTimeLastSessionStarted+3600000*12) {
			rateAppTimeLastSessionStarted = System.currentTimeMillis();
			savePreferences();
			rateAppNumberSessionStarts++;	
			savePreferences();
			// From the third counted start on, every further counted start launches the reminder
			// again until rateAppDontShowAgain is set.
			if (rateAppNumberSessionStarts >= 3) {
				(new RateAppReminder()).start();
			}
		}
		// Saves even when only the session flag changed, so a killed process is detected on the
		// next initialize.
		savePreferences();
	}

	public static void setSender(boolean isSender) {
		AppSettings.isSender = isSender;
		savePreferences();
	}
	
	public static void setLastSenderDeviceUID(String lastSenderDeviceUID) {
		AppSettings.lastSenderDeviceUID = lastSenderDeviceUID;
		savePreferences();
	}
	
	public static void setStartConfigurationLastSession(String startConfigurationLastSession) {
		AppSettings.startConfigurationLastSession = startConfigurationLastSession;
		savePreferences();		
	}
	
	static void setTan(String TAN) {
		AppSettings.TAN = TAN;
		savePreferences();
	}

	/**
	 * Drops queued torch GUI updates before posting a new one, so at most the latest update waits;
	 * a sender also passes the new state to the peer.
	 */
	static void setTorchState(int torchState) {
		AppSettings.torchState = torchState;
		BabyPhone.EventType action;
		action = BabyPhone.EventType.VIDEO_TORCH_UPDATE_GUI_CAMERAFLASHTORCHBUTTON;
		removePendingMessages(action);
		SessionThread.postMessage(action, null, false);
		if (isSender) {
			BabyPhone.sendTorchState();
		}
	}
			
	/**
	 * Set when the service dies or a killed session is detected; the next
	 * cancelPendingNotification only clears it, so the killed-app alarm stays visible.
	 */
	static boolean controllerRestarting = false;
	/**
	 * Non-null only between onServiceConnected and a stop or disconnect; while it is null, queued
	 * commands wait in controllerCommands.
	 */
	private static ControllerService controllerService=null;
	public static void startController(String serverHost) {
		// Resets the cipher status before every start, including starts that end at the
		// connectivity check.
		PipeCipher.resetStatus();
		if (checkConnectivityOnStartup) {
			// A null manager or no active network counts as offline; the alert is shown only while
			// the app is not stopped, and the service is not started.
			NetworkInfo info = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
			if ((info == null || !info.isAvailable()) && !isStopped) {
				SessionThread.postMessage(BabyPhone.EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null, false);
				SessionThread.postMessage(BabyPhone.EventType.SHOW_ALERTDIALOG_TEXT, 
					new String[] {
						getString(R.string.ALERT_INTERNET_REQUIRED_Title), 
						getStringWithArg(getString(R.string.babyphone), R.string.ALERT_INTERNET_REQUIRED_Message)},
					true);
				return;
			}
		}
		// Discards commands left over from an earlier session so they are not sent to the new one.
		clearControllerCommands();
		Intent controllerServiceIntent = new Intent(appContext, ControllerService.class);
		controllerServiceIntent.setAction("startController");
		// A null host leaves the extra out, and the service then has no "extraData".
		if (serverHost != null) {
			controllerServiceIntent.putExtra("extraData", serverHost);
		}
		// Started as a foreground service first and then bound; commands only flow after the
		// binding calls onServiceConnected.
		ContextCompat.startForegroundService(appContext, controllerServiceIntent);
		appContext.bindService(new Intent(appContext, ControllerService.class), controllerConnection, Context.BIND_IMPORTANT);
	}
	
	private static ServiceConnection controllerConnection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	    	// Takes the service instance from the binder and sends everything queued while the
	    	// binding was pending.
	    	controllerService = ((ControllerService.ControllerBinder)service).service;
			flushCommandQueue();
	    }
	
	    @Override
	    public void onServiceDisconnected(ComponentName arg0) {
	    	// Android calls this when the service is lost unexpectedly, not after unbindService,
	    	// so the killed-app alarm "E_C_002" appears only after an unplanned loss.
	    	controllerService = null;
			// Also unbinds and asks the service to stop, then marks the restart so that the next
			// cancelPendingNotification keeps the alarm.
			sendStopControllerIntent(true);
			controllerRestarting = true;
			SessionThread.postMessage(BabyPhone.EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null, false);
			SessionThread.postMessage(BabyPhone.EventType.APP_KILLED_ALARM, "E_C_002", true);
			setInMainSession(false);
			AppSettings.desktopVersionEnableNativeCameraPreview = false;
			savePreferences();
        }
    };
	
    static void notifyPendingMessages() {
		// Only a receiver alerts, and only with a notification manager, a context and no active
		// mute.
		if (!isSender && notificationManager != null && AppSettings.appContext != null && !MuteController.isMuted()) {
			String title = getString(R.string.NOTIFICATION_PENDING_MESSAGES_Title);
			String message = getStringWithArg(getString(R.string.app_name), R.string.NOTIFICATION_PENDING_MESSAGES_Message);
			
			boolean withSound = notifyAlarmTypeString.contains("sound");
			boolean withVibration = notifyAlarmTypeString.contains("vibration");
		
			// Restores the stored volume before any tone is played.
			VolumeController.reapplyVolume();
		
			if (isTelevision) {
				if (useToastNotifications) {
					// doInBackground does nothing; the task is used so that onPostExecute builds
					// and shows the toast on the main thread.
					new AsyncTask<Void, Void, Void>() {
						protected void onPreExecute() {}
						
						@Override
						protected Void doInBackground(Void... params) {
							return null;
						}
						
						protected void onPostExecute(Void result) {
							if (AppSettings.appContext != null && layoutInflater != null) {
								View toastView = layoutInflater.inflate(R.layout.tv_notification_toast, null);
								if (toastView != null) {
									View toastTextView = toastView.findViewById(R.id.text);
									if (toastTextView != null) {
										((TextView)toastTextView).setText(title + "\n" + message);
										int xOffset = 0;
										int yOffset = 0;
										if (windowManager != null) {
											DisplayMetrics displayMetrics = new DisplayMetrics();
											windowManager.getDefaultDisplay().getMetrics(displayMetrics);
											int screenWidth = displayMetrics.widthPixels;
											int screenHeight = displayMetrics.heightPixels;
											// Insets the toast by 5% of the screen; on 1920 x 1080
											// that puts it 96 px from the right edge and 54 px
											// from the bottom.
											xOffset = (int) (screenWidth*0.05);
											yOffset = (int) (screenHeight*0.05);
										} 
										final Toast toast = new Toast(AppSettings.appContext);
										toast.setGravity(Gravity.BOTTOM | Gravity.RIGHT, xOffset, yOffset);
										toast.setDuration(Toast.LENGTH_LONG);
										toast.setView(toastView);
										// Toasts within 3500 ms of the last one are dropped
										// entirely, together with their tone.
										if (System.currentTimeMillis() > lastToastTime + 3500) {
											lastToastTime = System.currentTimeMillis();
											toast.show();
											if (withSound) {
												try {
													// Plays once and is released by MediaPlayerReleaser
													// on completion; failures, including a null player
													// from create, are swallowed.
													MediaPlayer tempNotificationPlayer = MediaPlayer.create(AppSettings.appContext, R.raw.notification);
													tempNotificationPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
													tempNotificationPlayer.setLooping(false);
													tempNotificationPlayer.setOnCompletionListener(new MediaPlayerReleaser());
													tempNotificationPlayer.start();
												} catch (Exception e) {
												}
											}
										}
									}
								}
							}
						}
					}.execute();
				} else {
					// using MediaPlayer for audio tone
					notificationToneLock.lock();
					// Stops the previous looping tone so that only one player runs; the lock is
					// reentrant, so this nested lock does not block.
					stopNotificationPlayer();
					try {
						if (AppSettings.appContext != null) {
							if (withSound) {
								notificationPlayer = MediaPlayer.create(AppSettings.appContext, R.raw.notification);
								notificationPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
								// Loops until stopNotificationPlayer is called from
								// cancelPendingNotification.
								notificationPlayer.setLooping(true);
								notificationPlayer.start();
							}
						}
					} catch (Exception e) {
					} 
					notificationToneLock.unlock();
				}
			} else {
				// The channel IDs must match those created in initialize; the flags choose among
				// four channels, for example "sound_vibration" selects the sound-and-vibration
				// channel.
				String notificationChannelType = "com.torvofen.notificationchannels.sound_vibration_alarm";
				if (withSound && withVibration) {
					notificationChannelType = "com.torvofen.notificationchannels.sound_vibration_alarm";
				} else if (withSound) {
					notificationChannelType = "com.torvofen.notificationchannels.sound_alarm";
				} else if (withVibration) {
					notificationChannelType = "com.torvofen.notificationchannels.vibration_alarm";
				} else {
					notificationChannelType = "com.torvofen.notificationchannels.silent_alarm";
				}
				// On API 31 and later, or on QNX/RIM, the silent fallback channel replaces the
				// choice and this method plays the sound and vibration itself.
				if (AppSettings.needsFallbackNotificationChannel()) {
					notificationChannelType = "com.torvofen.notificationchannels.fallback_alarm";
				}
				NotificationCompat.Builder builder = new NotificationCompat.Builder(AppSettings.appContext, notificationChannelType);
				builder.setSmallIcon(R.drawable.ic_stat_notify_alarm);
				builder.setTicker(getString(R.string.NOTIFICATION_PENDING_MESSAGES_Ticker));
				builder.setAutoCancel(true);
				if (!AppSettings.needsFallbackNotificationChannel()) {
					if (withSound) {
						builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
					}
					if (withVibration) {
						// Pattern 1000 ms off, then 1000 ms on.
						builder.setVibrate(new long[] {1000, 1000});
					}
				}
				builder.setPriority(NotificationCompat.PRIORITY_MAX);
				builder.setContentTitle(title);
				builder.setContentText(message);
				// Tapping reopens the app through its launch intent; FLAG_IMMUTABLE keeps the
				// PendingIntent from being changed by the receiver.
				builder.setContentIntent(PendingIntent.getActivity(AppSettings.appContext, 0, getLaunchIntent(AppSettings.appContext), PendingIntent.FLAG_IMMUTABLE));
				Notification notification = builder.build();
				if (!AppSettings.needsFallbackNotificationChannel()) {
					// FLAG_INSISTENT makes the notification sound repeat until the notification is
					// cancelled or opened.
					notification.flags |= Notification.FLAG_INSISTENT;
				}
				notificationManager.notify(notificationID, notification);
				if (AppSettings.needsFallbackNotificationChannel()) {
					notificationSoundLock.lock();
					// Stops any earlier fallback alarm so that the players do not stack; it takes
					// the same reentrant lock.
					stopAlarmPlayback();
					try {
						Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						if (soundUri != null) {
							if (AppSettings.appContext != null) {
								if (withSound) {	
									try {
										alarmPlayer = MediaPlayer.create(AppSettings.appContext, soundUri);
										alarmPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
										// Loops on the music stream until stopAlarmPlayback runs.
										alarmPlayer.setLooping(true);
										alarmPlayer.start();
									} catch (Exception e) {
									}
								}
							}
						}
						if (vibrator != null) {
							if (withVibration) {	
								if (Build.VERSION.SDK_INT < 26) {
									// Repeat index 0 replays the whole off/on pattern until
									// vibrator.cancel is called.
									vibrator.vibrate(new long[] {1000, 1000}, 0);
								} else {
									VibrationEffect vibrationEffect = VibrationEffect.createWaveform(new long[] {1000, 1000}, 0);
									// On API 26 and later, the same repeating pattern is given
									// notification-event attributes.
									AudioAttributes vibrationEffectAudioAttributes = new AudioAttributes.Builder()
										.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
										.setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
										.build();							
									vibrator.vibrate(vibrationEffect, vibrationEffectAudioAttributes);
								}
							} 
						}
					} catch (Exception e) {
					} 
					// Failures inside the try are swallowed, so this unlock is always reached
					// after them.
					notificationSoundLock.unlock();
				}
			}
		}
	}
		
	/**
	 * This will stop the Controller + Service 
	 */
	public static void stopController() {
		// Stops at once, without the longer wait for message delivery.
		stopControllerService(false);
	}
	
	static void stopControllerService(boolean doWaitLongTimeToDeliverMessages) {
		// Holds the queue monitor so that no flush can hand a command to the service while it is
		// being stopped.
		synchronized (controllerCommands) {
			if (controllerService != null) {
				ValueHolder commandHolder = new ValueHolder();
				commandHolder.name = "stopController";
				// The enabled flag carries the wait-for-delivery choice to the service along with
				// the stop command.
				commandHolder.enabled = doWaitLongTimeToDeliverMessages;
				// Unbinding first means onServiceDisconnected is not called, so a deliberate stop
				// raises no killed-app alarm.
				appContext.unbindService(controllerConnection);
				controllerService.handleControlMessage(commandHolder);
				controllerService = null;
				clearControllerCommands();
			} else {
				// When not bound, falls back to sending the stop as an intent.
				sendStopControllerIntent(doWaitLongTimeToDeliverMessages);
			}		
		}
	}

	static void cancelPendingNotification() {
		// The first call after a restart only clears the flag, leaving the killed-app alarm in
		// place; the next call cancels it.
		if (controllerRestarting) {
			controllerRestarting = false;
		} else {
			if (isTelevision) {
				stopNotificationPlayer();
			} else {
				if (notificationManager != null) {
					notificationManager.cancel(notificationID);
				} 
				// The fallback alarm plays outside the notification, so it has to be stopped
				// separately.
				if (AppSettings.needsFallbackNotificationChannel()) {
					stopAlarmPlayback();
				}
			}
		}
	}

	static void stopNotificationPlayer() {
		// Shares the tone lock with notifyPendingMessages, so a tone cannot start while this
		// releases the old one.
		notificationToneLock.lock();
		if (notificationPlayer != null) {
			try {
				notificationPlayer.stop();
				notificationPlayer.release();
				notificationPlayer = null;
			} catch (Exception e) {}
		}
		notificationToneLock.unlock();		
	}

	static void clearBannerNotification() {
		// Below API 26 the banner is notification ID 3; from 26 on it is the program row stored in
		// notificationImageUri.
		if (Build.VERSION.SDK_INT < 26) {
			if (notificationManager != null) {
				notificationManager.cancel(3);
			}
		} else if (Build.VERSION.SDK_INT >= 26 && notificationImageUri != null) {
			if (AppSettings.appContext != null) {
				AppSettings.appContext.getContentResolver().delete(notificationImageUri, null, null);
			}
		}
	}

	static void showBannerNotification() {
		if (AppSettings.appContext != null) {
			if (Build.VERSION.SDK_INT < 26) {
				if (notificationManager != null) {
					// Posts an ongoing, local-only recommendation that alerts once, carrying the
					// launcher banner as large icon.
					if (launcherBanner == null) {
						launcherBanner = BitmapFactory.decodeResource(
								AppSettings.appContext.getResources(), R.drawable.tv_launcher_banner);
					}
					NotificationCompat.Builder builder = new NotificationCompat.Builder(AppSettings.appContext, null);
					builder.setContentTitle(getString(R.string.app_name));
					builder.setLocalOnly(true);
					builder.setOngoing(true);
					builder.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION);
					builder.setOnlyAlertOnce(true);
					builder.setLargeIcon(launcherBanner);
					builder.setSmallIcon(R.drawable.ic_stat_notify_alarm);
					builder.setContentIntent(PendingIntent.getActivity(AppSettings.appContext, 0, getLaunchIntent(AppSettings.appContext), PendingIntent.FLAG_IMMUTABLE));
					NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
					style.setBuilder(builder);
					Notification notification = style.build();
					notificationManager.notify(3, notification);	
				}
			} else if (Build.VERSION.SDK_INT >= 26) {
				// Deletes the previous program row before inserting a new one, so repeated calls
				// keep one entry.
				clearBannerNotification();
				// Builds an android.resource URI from the banner's package, type and entry names
				// so that the provider can load the poster.
				Uri imageUri = new Uri.Builder()
				   .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
				   .authority(AppSettings.appContext.getResources().getResourcePackageName(R.drawable.tv_launcher_banner))
				   .appendPath(AppSettings.appContext.getResources().getResourceTypeName(R.drawable.tv_launcher_banner))
				   .appendPath(AppSettings.appContext.getResources().getResourceEntryName(R.drawable.tv_launcher_banner))
				   .build();
				ChannelProgram.Builder programBuilder = new ChannelProgram.Builder();
				programBuilder.setProgramType();
				programBuilder.setWatchNextType();
				programBuilder.setLastEngagementTime(System.currentTimeMillis());
				programBuilder.setTitle(getString(R.string.app_name));
				programBuilder.setPosterArtUri(imageUri);
				programBuilder.setIntent(getLaunchIntent(AppSettings.appContext));
				// Keeps the inserted row's URI so that clearBannerNotification can delete it
				// later.
				notificationImageUri = AppSettings.appContext.getContentResolver().insert(ChannelPrograms.contentUri, programBuilder.build().toContentValues());
			}		
		}
	}
	
	public static boolean needsFallbackNotificationChannel() {
		// True on API 31 and later or on a QNX device made by RIM; initialize,
		// notifyPendingMessages and cancelPendingNotification all branch on it.
		return isQnxRimDevice() | Build.VERSION.SDK_INT >= 31;
	}
	
	static void rotateVideo(int degrees) {
		// Steps outside -360 to 360 are ignored; because the stored value stays in 0 to 359, one
		// correction is enough, for example 270 + 180 = 450 gives 90 and 0 - 90 gives 270.
		if (degrees >= -360 && degrees <= 360) {
			videoRotation += degrees;
			if (videoRotation >= 360) {
				videoRotation -= 360;
			}
			if (videoRotation < 0) {
				videoRotation += 360;
			}
			savePreferences();
		}
	}
	
	static void initialize(Context appContext) {
		// Only the first call with no stored context sets everything up; later calls only repeat
		// the killed-session check below.
		if (AppSettings.appContext == null) {
			AppSettings.appContext  = appContext;
			notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
			// VolumeController needs the audio manager before loadPreferences, which skips loading
			// when the audio manager is missing.
			VolumeController.init((AudioManager)AppSettings.appContext.getSystemService(android.content.Context.AUDIO_SERVICE), notificationManager);
			connectivityManager = (ConnectivityManager) appContext.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
			wifiManager = (WifiManager) appContext.getSystemService(android.content.Context.WIFI_SERVICE);
			layoutInflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
			packageManager = appContext.getPackageManager();
			// A vibrator is fetched only when the app vibrates itself; from API 31 it comes from
			// VibratorManager.
			if (AppSettings.needsFallbackNotificationChannel()) {
				if (Build.VERSION.SDK_INT < 31) {
					vibrator = (Vibrator)AppSettings.appContext.getSystemService(android.content.Context.VIBRATOR_SERVICE);
				} else {
					VibratorManager vibratorManager = (VibratorManager)AppSettings.appContext.getSystemService(android.content.Context.VIBRATOR_MANAGER_SERVICE);
					if (vibratorManager != null) {
						vibrator = vibratorManager.getDefaultVibrator();
					}
				}
			}
			// Channels exist only on API 26 and later; creating an existing ID again only updates
			// its name, so sound or vibration changes here do not reach installed channels.
			if (notificationManager != null && Build.VERSION.SDK_INT >= 26) {
				Uri notificationChannelSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				// The channel sound plays on the music stream as its legacy stream type.
				AudioAttributes notificationChannelAudioAttributes = new AudioAttributes.Builder()
					.setLegacyStreamType(AudioManager.STREAM_MUSIC)
					.build();
				NotificationChannel notificationChannel;
				
				notificationChannel = new NotificationChannel("com.torvofen.notificationchannels.sound_vibration_alarm", getString(R.string.PREF_GEN_NOTIFYALARMTYPE_Title) + ": " + getString(R.string.ARRAYS_NOTIFYALARMTYPE_SOUND_VIBRATION), NotificationManager.IMPORTANCE_HIGH);
				notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
				notificationChannel.setBypassDnd(true);
				notificationChannel.setSound(notificationChannelSoundUri, notificationChannelAudioAttributes);
				notificationChannel.setVibrationPattern(new long[] {1000, 1000});
				notificationManager.createNotificationChannel(notificationChannel);
				
				notificationChannel = new NotificationChannel("com.torvofen.notificationchannels.sound_alarm", getString(R.string.PREF_GEN_NOTIFYALARMTYPE_Title) + ": " + getString(R.string.ARRAYS_NOTIFYALARMTYPE_SOUND), NotificationManager.IMPORTANCE_HIGH);
				notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
				notificationChannel.setBypassDnd(true);
				notificationChannel.setSound(notificationChannelSoundUri, notificationChannelAudioAttributes);
				notificationManager.createNotificationChannel(notificationChannel);
				
				// Only the text before the first newline of the vibration label is used in the
				// channel name.
				notificationChannel = new NotificationChannel("com.torvofen.notificationchannels.vibration_alarm", getString(R.string.PREF_GEN_NOTIFYALARMTYPE_Title) + ": " + getString(R.string.ARRAYS_NOTIFYALARMTYPE_VIBRATION).split("\n")[0], NotificationManager.IMPORTANCE_HIGH);
				notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
				notificationChannel.setBypassDnd(true);
				notificationChannel.setSound(null, null);
				notificationChannel.setVibrationPattern(new long[] {1000, 1000});
				notificationManager.createNotificationChannel(notificationChannel);
				
				notificationChannel = new NotificationChannel("com.torvofen.notificationchannels.silent_alarm", getString(R.string.PREF_GEN_NOTIFYALARMTYPE_Title) + ": " + getString(R.string.ARRAYS_NOTIFYALARMTYPE_SILENT), NotificationManager.IMPORTANCE_HIGH);
				notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
				notificationChannel.setBypassDnd(true);
				notificationChannel.setSound(null, null);
				notificationManager.createNotificationChannel(notificationChannel);
				
				if (AppSettings.needsFallbackNotificationChannel()) {
					// The fallback channel is silent, because notifyPendingMessages plays the
					// sound and vibration itself on such devices.
					notificationChannel = new NotificationChannel("com.torvofen.notificationchannels.fallback_alarm", getString(R.string.PREF_GEN_NOTIFYALARMTYPE_Title) + ": Android 12+", NotificationManager.IMPORTANCE_HIGH);
					notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
					notificationChannel.setBypassDnd(true);
					notificationChannel.setSound(null, null);
					notificationManager.createNotificationChannel(notificationChannel);
				}
			}
			// Once set, the TV flag is never cleared for the rest of the process.
			if (((UiModeManager)appContext.getSystemService(android.content.Context.UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
				isTelevision = true;
			}
		
			// Runs after the system services are set, since loading reads the volume through
			// VolumeController.
			loadPreferences();
		}
		// A saved main session while the current screen is not "main" means the process died
		// mid-session: it raises alarm "E_C_001" and clears the session.
		if (isInMainSession && (AppSettings.currentScreen == null || !AppSettings.currentScreen.equals("main"))) {
			controllerRestarting = true;
			SessionThread.postMessage(BabyPhone.EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null, false);
			SessionThread.postMessage(BabyPhone.EventType.APP_KILLED_ALARM, "E_C_001", true);
			AppSettings.setInMainSession(false);
			AppSettings.desktopVersionEnableNativeCameraPreview = false;
			AppSettings.savePreferences();
		}
	}
	
	static void clearControllerCommands() {
		synchronized (controllerCommands) {
			controllerCommands.removeAllElements();
		}
	}
	
	/**
	 * Looks at the head before removing it, so commands stay queued in order until the service is
	 * bound.
	 */
	static void flushCommandQueue() {
		synchronized (controllerCommands) {
			while (controllerCommands.size() > 0) {
				ValueHolder commandHolder = (ValueHolder)controllerCommands.firstElement();
				if (controllerService != null) {
					controllerCommands.removeElementAt(0);
					controllerService.handleControlMessage(commandHolder);
				} else {
					return;
				}				
			}		
		}
	}

	static synchronized void selectCameraDriver() {
		String lowerCaseOSName = osName;
		// Given an osName containing "win", the second clause reduces to the version test, so the
		// driver switches only when os.version parses below 6.1; for example "6.0" switches and
		// "10.0" keeps the stored driver.
		if (lowerCaseOSName.indexOf("win") >= 0 && (lowerCaseOSName.indexOf("win") < 0 || !(Double.valueOf(System.getProperty("os.version")) >= 6.1))) {
			desktopWebcamCaptureSystem = "sarxos_default";
		}
	}
	
	static void dispatchPendingMessages() {
		BabyPhone phone = babyPhone;
		// With no activity or handler, messages stay queued and only an alarm notification can be
		// raised.
		BabyPhone.MessageHandler handler = phone != null ? phone.handler : null;
		if (handler != null) {
			MessageHolder messageHolder = null;
			synchronized (pendingMessages) {
				if (pendingMessages.size() > 0) {
					// Takes one message under the lock and sends it outside the lock; the
					// recursion repeats until the queue is empty.
					messageHolder = (MessageHolder)pendingMessages.remove(0);
				}
			}	
			if (messageHolder != null) {
				handler.sendMessage(messageHolder.message);
				dispatchPendingMessages();
			}
		} else {
			synchronized (pendingMessages) {
				for (MessageHolder messageHolder : (Vector<MessageHolder>)pendingMessages) {
					// Raises one alarm notification if any queued message has its handled flag
					// set.
					if (messageHolder.handled) {
						notifyPendingMessages();
						break;
					}
				}
			}			
		}
	}
	
	private static void sendStopControllerIntent(boolean doWaitLongTimeToDeliverMessages) {
		// unbindService throws when nothing is bound; that case is ignored so that the stop intent
		// is still sent.
		try {
			appContext.unbindService(controllerConnection);
		} catch (Exception e) {
		}
		
		Intent controllerServiceIntent = new Intent(appContext, ControllerService.class);
		controllerServiceIntent.setAction("stopController");
		controllerServiceIntent.putExtra("doWaitLongTimeToDeliverMessages", doWaitLongTimeToDeliverMessages);
		try {	
			// Failures of startService are ignored, so the stop is then not delivered.
			appContext.startService(controllerServiceIntent);
		} catch (Exception e) {
		}
	}
	
	static void stopAlarmPlayback() {
		notificationSoundLock.lock();
		if (alarmPlayer != null) {
			try {
				alarmPlayer.stop();
				alarmPlayer.release();
				alarmPlayer = null;
			} catch (Exception e) {}
		}
		// Cancels a repeating vibration started by the fallback path.
		if (vibrator != null) {
			vibrator.cancel();
		}
		notificationSoundLock.unlock();		
	}
	
	public static void enqueueControllerCommand(String name, String address) {
		ValueHolder commandHolder = new ValueHolder();
		commandHolder.name = name;
		commandHolder.address = address;
		synchronized (controllerCommands) {
			controllerCommands.add(commandHolder);
		}
		// Flushes right away; while not bound, the command waits for onServiceConnected.
		flushCommandQueue();
	}

	public static void sendSenderRestartMessages(boolean removePreviousStartupMessages) {
		if (!isSender) {
			// Receiver only: removes any queued "aS_" message, then sends the current threshold,
			// for example "aS_0.3", or "aS_9" while the volume is 0.
			enqueueControllerCommand("removeFromMessageQueue_clearByStartsWith", "aS_");
			if (VolumeController.getCurrentVolume() == 0) {
				enqueueControllerCommand("sendString", "aS_9");
			} else {
				enqueueControllerCommand("sendString", "aS_"+audioOnsetThreshold);
			}			
			// When set, also replaces any queued transmission message with "aTM_1".
			if (removePreviousStartupMessages) {
				sendTransmissionMessage(1);
			}
		}
	}
	
	/**
	 * Replaces every "-" with "x" and converts the result to lower case.
	 * @param string the identifier, mostly a UID
	 */
	public static String normalizeIdentifier(String string) {
		// Example: "AB-12-cd" becomes "abx12xcd"; Locale.US keeps lower-casing independent of the
		// device locale.
		return string.replaceAll("-", "x").toLowerCase(Locale.US);
	}

	static double getAudioLevel() {
		// Readings older than 7000 ms count as silence; before the first setAudioLevel the time is
		// 0, so this returns 0.
		return System.currentTimeMillis() < lastAudioLevelTime + 7000 ? lastAudioLevel : 0;
	}

	static Intent getLaunchIntent(Context context) {
		// Null when the package has no launcher activity; bringToFront checks for that.
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}
			
	/**
	 * Returns the server host for the given index.
	 * 
	 @param hostIndex two-digit server number, or 99999 for the custom host
	*/ 	
	static String getServerHost(int hostIndex) {
		String serverHost;
		// DecimalFormat("00") pads the index to at least two digits: 3 gives "03", 12 stays "12"
		// and 123 stays "123".
		if (hostIndex == 99999) {
			serverHost = AppSettings.customServerHost;
		} else {
			serverHost = "bpsrv"	+ (new DecimalFormat("00").format(hostIndex)) + ".babymonitor.example";
		}
		return serverHost;
	}
	
	static String buildSenderUrlParams() {
		// Underscore-joined with the leading 2; null fields appear as "null", so UID "u1", no last
		// sender, TAN "t" and version "5" give "2_u1_null_t_5".
		return 2 + "_" + AppSettings.deviceUID + "_" + AppSettings.lastSenderDeviceUID + "_" + AppSettings.TAN + "_" + AppSettings.appVersion;
	}
	
	public static String buildDefaultParams() {
		// Same layout with a leading 0 and two fixed 0 fields in place of the sender fields.
		return 0 + "_" + AppSettings.deviceUID + "_" + 0 + "_" + 0 + "_" + AppSettings.TAN + "_" + AppSettings.appVersion;
	}

	public static String getString(int resId) {
		// Without a context, the literal "error" is returned instead of the resource text.
		return appContext != null ? appContext.getString(resId) : "error";
	}

	public static String getStringWithArg(String arg, int resId) {
		return appContext != null ? appContext.getString(resId, arg) : "error";
	}

	/**
	 * Built once by loadTrustStore; it stays null when any step fails, and the next call tries
	 * again.
	 */
	static SSLSocketFactory sslSocketFactory;
	static void loadTrustStore(Context context) {
		if (sslSocketFactory == null) {
			try {
				// Loads a BKS keystore from the raw truststore resource, so TLS connections made
				// with this factory trust only the certificates in that resource.
				InputStream inputStream = context.getResources().openRawResource(R.raw.truststore);
				KeyStore trustStore = KeyStore.getInstance("BKS");
				trustStore.load(inputStream, "1234".toCharArray());
				inputStream.close();
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(trustStore); 
				TrustManager[] trustManagers = tmf.getTrustManagers();
				SSLContext sslContext = SSLContext.getInstance("TLS");
				// A null key manager array means the client presents no certificate.
				sslContext.init(null, trustManagers, new SecureRandom());
				sslSocketFactory = sslContext.getSocketFactory();
			} catch (KeyStoreException e) {
			} catch (NoSuchAlgorithmException e) {
			} catch (CertificateException e) {
			} catch (IOException e) {
			} catch (KeyManagementException e) {
			}
		}
	}

	static boolean isBabyPhoneReady() {
		// True only with an activity whose progress dialog has been created.
		return (babyPhone != null && babyPhone.progressDialog != null);
	}

	public static boolean isQnxRimDevice() {
		return "qnx".equalsIgnoreCase(osName) && "RIM".equalsIgnoreCase(Build.MANUFACTURER);
	}

	private static boolean isTelevision = false;

	public static boolean isTelevision() {
		return isTelevision;
	}

	public static void requestRecordAudioPermission(int androidPermissionsRequestCode) {
		// Asks only when an activity is registered and the permission is missing; the result goes
		// to that activity with the given request code.
		if (babyPhone != null && ContextCompat.checkSelfPermission(babyPhone, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(
				babyPhone, 
				new String[] {Manifest.permission.RECORD_AUDIO}, 
				androidPermissionsRequestCode);
		}
	}

	static boolean stopVideoPreview() {
		if (babyPhone != null && babyPhone.cameraController != null) {
			// Detaching the callback stops frames from arriving; the return value tells whether a
			// camera controller was present.
			babyPhone.cameraController.setPreviewCallback(null);
			return true;
		}
		return false;
	}

	public static void removePendingMessages(BabyPhone.EventType action) {
		synchronized (pendingMessages) {
			// Iterates over a clone so that removing from the live vector does not break the loop;
			// matching is by the event's ordinal in message.what.
			for (MessageHolder messageHolder : (Vector<MessageHolder>)pendingMessages.clone()) {
				if (messageHolder.message.what == action.ordinal()) {
					pendingMessages.remove(pendingMessages.indexOf(messageHolder));
				}
			}			
		}
		if (babyPhone != null && babyPhone.handler != null) {
			// Also drops messages of this type that were already handed to the handler.
			babyPhone.handler.removeMessages(action.ordinal());
		}
	}
		
	static void sendTransmissionMessage(int value) {
		// Removes any queued "aTM_" message first, so that only the newest transmission value is
		// waiting.
		enqueueControllerCommand("removeFromMessageQueue_clearByStartsWith", "aTM_");
		enqueueControllerCommand("sendString", "aTM_" + value);
	}

	static synchronized void loadPreferences() {
		// Without a context or an audio manager nothing is read, and the fields keep their current
		// values.
		if (AppSettings.appContext != null && !VolumeController.isAudioManagerMissing()) {
	    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppSettings.appContext);
	    	deviceUID = settings.getString("deviceUID", "");
	    	TAN = settings.getString("TAN", "");
	    	startConfigurationLastSession = settings.getString("startConfigurationLastSession", null);    				
	    	lastSenderDeviceUID = settings.getString("lastSenderDeviceUID", null);
	    	wasSuccessfulSenderInPast  = settings.getBoolean("wasSuccessfulSenderInPast", false);
	    	notifyAlarmTypeString = settings.getString("notifyAlarmTypeString", "sound_vibration");
	    	// Rounds to two decimals: the stored 0.3f is slightly above 0.3 as a double, times 100
	    	// rounds to 30, giving exactly 0.3.
	    	audioOnsetThreshold = Math.round(settings.getFloat("audioViewCurAudioOnsetThreshold", 0.3f) * 100) / 100.0;
	    	VolumeController.setSavedVolume(settings.getInt("streamMusicCurVolume", VolumeController.getCurrentVolume()));
	    	audioMicBoostMultiplier = settings.getFloat("audioMicBoostMultiplier", -1);
	    	videoRotation = settings.getInt("videoRotation", 0);
	    	firstStartupAlertDialogAcceptedVersion = settings.getInt("firstStartupAlertDialogAcceptedVersion", -1);
	    	newFeaturesAlertDialogShownVersion = settings.getInt("newFeaturesAlertDialogShownVersion", -1);
	    	keepScreenOn = settings.getBoolean("keepScreenOn", true);
	    	alwaysOnTop = settings.getBoolean("alwaysOnTop", false);
	    	checkForUpdatesOnStartup = settings.getBoolean("checkForUpdatesOnStartup", true);
	    	preferredCameraID = settings.getInt("preferredCameraID",-1);
	    	videoReceiverNightMode = settings.getBoolean("videoReceiverNightMode", false);
	    	// The strings must hold plain numbers; the defaults equal the field initialisers
	    	// above.
	    	videoReceiverTimeBetweenSendingVideoFramesInMilliSeconds = Long.parseLong(settings.getString("videoReceiverTimeBetweenSendingVideoFramesInMilliSecondsString", "200"));
	    	videoReceiverDurationSendMultipleSnapshotsInMilliSeconds = Long.parseLong(settings.getString("videoReceiverDurationSendMultipleSnapshotsInMilliSecondsString", "15000"));
	    	brokenConnectionNotificationExtraTimeInSeconds = Integer.parseInt(settings.getString("brokenConnectionNotificationExtraTimeInSecondsString", "0"));
	    	audioTransmissionAlarm = settings.getBoolean("audioTransmissionAlarm", false);
	    	checkConnectivityOnStartup = settings.getBoolean("checkConnectivityOnStartup", true);
	    	muteSenderOnStartMainView = settings.getBoolean("muteSenderOnStartMainView", true);
	    	videoSenderPreviewStandbyAfterTimeInSeconds = Integer.parseInt(settings.getString("videoSenderPreviewStandbyAfterTimeInSecondsString", "60"));
	    	timeToMuteTemporarilyInSeconds = Integer.parseInt(settings.getString("timeToMuteTemporarilyInSecondsString", "60"));
	    	isInMainSession = settings.getBoolean("isInMainSession", false);
	    	isSender = settings.getBoolean("isSender", false);
	    	rateAppTimeLastSessionStarted = settings.getLong("rateAppTimeLastSessionStarted", 0);
	    	rateAppNumberSessionStarts = settings.getInt("rateAppNumberSessionStarts", 0);
	    	rateAppDontShowAgain = settings.getBoolean("rateAppDontShowAgain", false);
	    	samsungAppsIapPaymentsMemory = settings.getString("samsungAppsIapPaymentsMemory", "{}");
	    	googlePlayIabPaymentsMemory = settings.getString("googlePlayIabPaymentsMemory", "{}");
	    	amazonIapPaymentsMemory = settings.getString("amazonIapPaymentsMemory", "{}");
	    	SensorRegistry.setTemperatureUnit(settings.getInt("sensorPreferredAmbientTemperatureMeasureUnit", 1), false);
	    	sensorPreferredAmbientTemperature = settings.getString("sensorPreferredAmbientTemperature", null);
	    	sensorPreferredRelativeHumidity = settings.getString("sensorPreferredRelativeHumidity", null);
	    	mainViewType = settings.getString("mainViewType", "default");
	    	videoTransmissionMaxResolution = settings.getString("videoTransmissionMaxResolution", "default");
	    	// PipeCipher takes the stored key text, which may be null when none was saved.
	    	PipeCipher.loadKey(settings.getString("keyTransmitterEncryption", null));
	    	showWarningBeforeWakingSenderForCameraSnapshot = settings.getBoolean("showWarningBeforeWakingSenderForCameraSnapshot", true);
	    	alarmOnRemoteQuit = settings.getBoolean("alarmOnRemoteQuit", true);
	    	videoMirrorCapturedSnapshotHorizontally = settings.getBoolean("videoMirrorCapturedSnapshotHorizontally", false);
	    	videoTakeSnapshotAfterSwitchTorchOff = settings.getBoolean("videoTakeSnapshotAfterSwitchTorchOFF", true);
	    	desktopVersionEnableNativeCameraPreview = settings.getBoolean("desktopVersionEnableNativeCameraPreview", true);
	    	desktopWebcamCaptureSystem = settings.getString("desktopWebcamCaptureSystem", "webcam_capture_driver_native");
	    	desktopShowAoAcNote = settings.getBoolean("desktopShowAoAcNote", true);
				dozeDialogDoNotShowAgain = settings.getBoolean("dozeDialogDoNotShowAgain", false);
				// Rerun after loading, because the stored driver may not fit this system.
				selectCameraDriver();
				// no dialog version stored yet: take the values from the old "prefs" file
				if (newFeaturesAlertDialogShownVersion == -1 && firstStartupAlertDialogAcceptedVersion == -1) {
					// Only the fields read here are overwritten; everything else keeps the values
					// just read from the default preferences.
					SharedPreferences oldSettings = AppSettings.appContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
					deviceUID = oldSettings.getString("deviceUID", "");
					TAN = oldSettings.getString("TAN", "");
					lastSenderDeviceUID = oldSettings.getString("lastSenderDeviceUID", null);
					wasSuccessfulSenderInPast  = oldSettings.getBoolean("wasSuccessfulSenderInPast", false);
					audioOnsetThreshold = Math.round(oldSettings.getFloat("audioViewCurAudioOnsetThreshold", 0.3f) * 100) / 100.0;
					VolumeController.setSavedVolume(oldSettings.getInt("streamMusicCurVolume", VolumeController.getCurrentVolume()));
					audioMicBoostMultiplier = oldSettings.getFloat("audioMicBoostMultiplier", -1);
					videoRotation = oldSettings.getInt("videoRotation", 0);
					firstStartupAlertDialogAcceptedVersion = oldSettings.getInt("firstStartupAlertDialogAcceptedVersion", -1);
					newFeaturesAlertDialogShownVersion = oldSettings.getInt("newFeaturesAlertDialogShownVersion", -1);
				}
	    	// && binds tighter than ||, so a stored 90 is reset when the dialog version is below
	    	// 30 while running, or below 12 while stopped; with no stored version (-1) it is
	    	// always reset.
	    	if (videoRotation == 90 && (!isStopped && newFeaturesAlertDialogShownVersion < 30 || isStopped && newFeaturesAlertDialogShownVersion < 12)) {
	    		videoRotation = 0;
	    	}
		}
	}
	
	public static synchronized void savePreferences() {
		if (AppSettings.appContext != null) {
			// Reselects the driver first so that the stored driver fits this system.
			AppSettings.selectCameraDriver();
	    	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppSettings.appContext).edit();
	    	editor.putString("deviceUID", deviceUID);
	    	editor.putString("TAN", TAN);
	    	editor.putString("startConfigurationLastSession", startConfigurationLastSession);
	    	editor.putString("lastSenderDeviceUID", lastSenderDeviceUID);
			editor.putBoolean("wasSuccessfulSenderInPast", wasSuccessfulSenderInPast);
			editor.putFloat("audioViewCurAudioOnsetThreshold", (float)audioOnsetThreshold);
			editor.putInt("streamMusicCurVolume", VolumeController.getSavedVolume());
			editor.putFloat("audioMicBoostMultiplier", (float)audioMicBoostMultiplier);
	    	editor.putInt("videoRotation", videoRotation);
	    	editor.putInt("firstStartupAlertDialogAcceptedVersion", firstStartupAlertDialogAcceptedVersion);
	    	editor.putInt("newFeaturesAlertDialogShownVersion", newFeaturesAlertDialogShownVersion);
	    	editor.putBoolean("keepScreenOn", keepScreenOn);
	    	editor.putBoolean("alwaysOnTop", alwaysOnTop);
	    	editor.putBoolean("checkForUpdatesOnStartup", checkForUpdatesOnStartup);
	    	editor.putInt("preferredCameraID", preferredCameraID);
	    	editor.putBoolean("videoReceiverNightMode", videoReceiverNightMode);
	    	// Numbers stored as strings with String.valueOf, mirroring the parses in
	    	// loadPreferences.
	    	editor.putString("videoReceiverTimeBetweenSendingVideoFramesInMilliSecondsString", String.valueOf(videoReceiverTimeBetweenSendingVideoFramesInMilliSeconds));
	    	editor.putString("videoReceiverDurationSendMultipleSnapshotsInMilliSecondsString", String.valueOf(videoReceiverDurationSendMultipleSnapshotsInMilliSeconds));
	    	editor.putString("notifyAlarmTypeString", notifyAlarmTypeString);
	    	editor.putString("brokenConnectionNotificationExtraTimeInSecondsString", String.valueOf(brokenConnectionNotificationExtraTimeInSeconds));
	    	editor.putBoolean("audioTransmissionAlarm", audioTransmissionAlarm);
	    	editor.putBoolean("checkConnectivityOnStartup", checkConnectivityOnStartup);
	    	editor.putBoolean("muteSenderOnStartMainView", muteSenderOnStartMainView);
	    	editor.putString("videoSenderPreviewStandbyAfterTimeInSecondsString", String.valueOf(videoSenderPreviewStandbyAfterTimeInSeconds));
	    	editor.putString("timeToMuteTemporarilyInSecondsString", String.valueOf(timeToMuteTemporarilyInSeconds));
	    	editor.putBoolean("isInMainSession", isInMainSession);
	    	editor.putBoolean("isSender", isSender);
	    	editor.putLong("rateAppTimeLastSessionStarted", rateAppTimeLastSessionStarted);
	    	editor.putInt("rateAppNumberSessionStarts", rateAppNumberSessionStarts);
	    	editor.putBoolean("rateAppDontShowAgain", rateAppDontShowAgain);
	    	editor.putString("samsungAppsIapPaymentsMemory", samsungAppsIapPaymentsMemory);
			editor.putString("googlePlayIabPaymentsMemory", googlePlayIabPaymentsMemory);  
			editor.putString("amazonIapPaymentsMemory", amazonIapPaymentsMemory);
			editor.putInt("sensorPreferredAmbientTemperatureMeasureUnit", SensorRegistry.getTemperatureUnit());
			editor.putString("sensorPreferredAmbientTemperature", sensorPreferredAmbientTemperature);
			editor.putString("sensorPreferredRelativeHumidity", sensorPreferredRelativeHumidity);
			editor.putString("mainViewType", mainViewType);
			editor.putString("videoTransmissionMaxResolution", videoTransmissionMaxResolution);
			// Stores the current cipher key in the form loadPreferences passes back to
			// PipeCipher.loadKey.
			editor.putString("keyTransmitterEncryption", PipeCipher.exportKey());
			editor.putBoolean("showWarningBeforeWakingSenderForCameraSnapshot", showWarningBeforeWakingSenderForCameraSnapshot);
			editor.putBoolean("alarmOnRemoteQuit", alarmOnRemoteQuit);
			editor.putBoolean("videoMirrorCapturedSnapshotHorizontally", videoMirrorCapturedSnapshotHorizontally);
			editor.putBoolean("videoTakeSnapshotAfterSwitchTorchOFF", videoTakeSnapshotAfterSwitchTorchOff);
			editor.putBoolean("desktopVersionEnableNativeCameraPreview", desktopVersionEnableNativeCameraPreview);
			editor.putString("desktopWebcamCaptureSystem", desktopWebcamCaptureSystem);
			editor.putBoolean("desktopShowAoAcNote", desktopShowAoAcNote);
			editor.putBoolean("dozeDialogDoNotShowAgain", dozeDialogDoNotShowAgain);
	    	// commit writes before returning, so every setter that saves waits for storage; its
	    	// result is not checked.
	    	editor.commit();
		}
	}
	
}
