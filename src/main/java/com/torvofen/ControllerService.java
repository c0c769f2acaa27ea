/*
 * Keeps at most one SessionThread in session. The field is swapped or cleared only under the
 * service's lock, which startSession and handleControlMessage share. A start intent starts a new
 * session, and a stop intent becomes the same stop command handleControlMessage takes from other
 * callers. Other commands reach the session by name and are ignored when no session is running.
 * Stop clears the session, posts a Wi-Fi Direct cleanup and takes the service down.
 */
package com.torvofen;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.belneto.wifibabymonitor.free.R;
import com.torvofen.BabyPhone.EventType;

/**
 * Foreground service that owns the session: "startController" runs a SessionThread for the
 * current role, each queued controller command is run on it by name, and "stopController" ends
 * it. Commands arrive on the caller's thread in FIFO order.
 */
public class ControllerService extends Service {
	static final String CHANNEL_ID = "controllerService";
	/**
	 * Returned from onBind; its service field gives bound callers this instance.
	 */
	final ControllerBinder binder = new ControllerBinder();
	SessionThread session;

	final class ControllerBinder extends Binder {
		final ControllerService service = ControllerService.this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent yields a null action, which matches neither branch, so the call only
		// returns START_NOT_STICKY.
		String action = intent == null ? null : intent.getAction();
		if ("startController".equals(action)) {
			startInForeground();
			startSession(intent.getStringExtra("extraData"));
		} else if ("stopController".equals(action)) {
			ValueHolder stop = new ValueHolder();
			stop.name = "stopController";
			// The caller chooses whether to wait for the last messages to be delivered; the flag
			// travels in the enabled field.
			stop.enabled = intent.getBooleanExtra("doWaitLongTimeToDeliverMessages", false);
			handleControlMessage(stop);
		}
		// START_NOT_STICKY: if the system kills the service, it is not recreated until a new start
		// intent arrives.
		return START_NOT_STICKY;
	}

	/**
	 * The notification opens the app; its action opens it with the "quit" extra, which ends the
	 * session.
	 */
	void startInForeground() {
		// Notification channels exist only from API 26, and there the foreground notification must
		// name one.
		if (Build.VERSION.SDK_INT >= 26)
			getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		Intent launch = AppSettings.getLaunchIntent(this);
		// The two PendingIntents use request codes 0 and 1. Android ignores extras when matching
		// intents, so with equal codes the quit action would reuse the launch intent.
		Intent quit = new Intent(launch).putExtra("quit", true);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_stat_notify_alarm)
				.setContentTitle(getString(R.string.app_name))
				.setOngoing(true)
				.setContentIntent(PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE))
				.addAction(0, getString(R.string.ALERTDIALOG_Quit_BabyPhone), PendingIntent.getActivity(this, 1, quit, PendingIntent.FLAG_IMMUTABLE));
		// The service enters the foreground with notification id 1 before the session is started.
		startForeground(1, builder.build());
	}

	/**
	 * A new start replaces a running session. extraData is the login the control link sends (null
	 * for a Wi-Fi sender, which only listens).
	 */
	synchronized void startSession(String extraData) {
		// The old session is disconnected before the new one is stored, so two never run side by
		// side.
		if (session != null)
			session.disconnect(false, false, false, 0);
		SessionThread newSession = new SessionThread();
		newSession.sessionParams = extraData;
		newSession.running = true;
		newSession.startTime = System.currentTimeMillis();
		session = newSession;
		newSession.connect(0, true);
		// A Wi-Fi sender gets no server reply that opens its session screen; it opens it at once and
		// waits there for a receiver.
		if (AppSettings.isStopped && AppSettings.isSender)
			SessionThread.postMessage(EventType.SET_CONTENT_VIEW_MAIN, null, false);
	}

	synchronized void handleControlMessage(ValueHolder command) {
		SessionThread s = session;
		if ("stopController".equals(command.name)) {
			// Cleared before disconnecting, so any later command finds no session and returns at
			// once.
			session = null;
			if (s != null)
				s.disconnect(command.enabled, true, false, 0);
			// Posted even when no session was running, with the wait flag appended, for example
			// "WifiDirectCleanupOnStopController_true".
			SessionThread.postMessage(EventType.WIFI_BABY_MONITOR_MESSAGE, "WifiDirectCleanupOnStopController_" + command.enabled, false);
			// true also removes the ongoing notification.
			stopForeground(true);
			stopSelf();
			return;
		}
		if (s == null)
			return;
		switch (command.name) {
			case "sendString":
				s.sendRaw(command.address);
				break;
			case "removeFromMessageQueue_clearByStartsWith":
				s.removeQueued(command.address, true);
				break;
			case "refreshPipeOnServer":
				s.reconnect(0);
				break;
			case "sendControlMessageAudioMicFailed":
				s.sendCommandMessage(10, false);
				break;
			case "babyphone_onpause":
			case "babyphone_onpause_multi-window-mode":
			case "babyphone_onresume":
				// 15 reports the pause and 16 the resume; a queued opposite report is dropped
				s.queueCommand(15);
				s.queueCommand(16);
				// Only babyphone_onresume sends 16; both pause names send 15.
				s.sendCommandMessage(command.name.equals("babyphone_onresume") ? 16 : 15, false);
				break;
			case "sendVideoSettings":
				s.sendVideoState();
				break;
			case "addSensorMeasurementListener":
				// Registration runs on a new thread rather than on the caller's.
				new RegisterListenerThread(s).start();
				break;
			case "sendControlMessageAudioRequestTransmissionMode":
				s.sendCommandMessage(11, false);
				break;
			case "sendControlMessageSenderTorchON":
				s.sendCommandMessage(18, true);
				break;
			case "sendControlMessageSenderTorchOFF":
				s.sendCommandMessage(19, true);
				break;
			case "sendControlMessageSenderTorchDISABLED":
				s.sendCommandMessage(20, true);
				break;
			case "videoTakeMultipleSnapshots":
				s.sendCommandMessage(3, true);
				break;
			case "videoTakeSnapshot":
				s.sendCommandMessage(4, true);
				break;
			case "sendControlMessageRequestActivityForeground":
				s.sendCommandMessage(17, false);
				break;
			case "guiRequestTimerState":
				s.updateTimerState();
				break;
			case "babyphone_onstop":
				// On a TV the launcher's "Watch Next" row gets an entry that brings the running monitor back.
				if (AppSettings.isTelevision())
					AppSettings.showBannerNotification();
				break;
			default:
				break;
		}
	}
}
