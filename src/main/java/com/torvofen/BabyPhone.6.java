package com.torvofen;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class BabyPhone extends AppCompatActivity implements View.OnTouchListener, View.OnClickListener {
	public static int sharedState;
	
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

	View hintView = null;
	
	View overlayView = null;
	TalkbackMonitor talkbackThread = null;

	AutoResizeTextView statusText = null;
	CameraPreview previewView = null;

	ProgressDialog progressDialog;
	
	/**
	 * Rotation in degrees; 90 and 270 are the only values treated as portrait.
	 */
	public int displayRotation = 90;

	final class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {
		SurfaceView surfaceView;
		TextView noCameraLabel;
		Camera.Size previewSize;
		List supportedSizes;
		CameraHolder cameraHolder;

		CameraPreview(Context context) {
			super(context);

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
		 * Returns null only when the list is null or empty. With a strict '<', the first of
		 * several equally close heights wins. For example, against 1080, a 1920x1080 size (diff 0)
		 * beats 1280x720 (diff 360).
		 */
		private static Camera.Size chooseOptimalSize(int width, int height, List supportedSizes) {
			// A zero height gives Infinity or NaN, not an exception, because this is double
			// division.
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
			// Only the first child is laid out, and only when the bounds changed.
			if (!changed || this.getChildCount() <= 0) return;
			View child = this.getChildAt(0);
			final int width = r - l;
			final int height = b - t;
			int previewWidth = width;
			int previewHeight = height;
			if (null != this.previewSize) {
				// At 90 or 270 degrees the camera size is landscape while the view is portrait, so
				// width and height are swapped.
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
			int scrw = View.resolveSize(this.getSuggestedMinimumWidth(), widthMeasureSpec);
			int scrh = View.resolveSize(this.getSuggestedMinimumHeight(), heightMeasureSpec);
			setMeasuredDimension(scrw, scrh);

			// The preview size is rotated by 90 degrees relative to the screen in portrait.
			if (null != this.supportedSizes) {
				// previewSize stays null until supportedSizes has been assigned.
				if(displayRotation == 90 || displayRotation == 270) this.previewSize = chooseOptimalSize(scrh, scrw, this.supportedSizes);
				else this.previewSize = chooseOptimalSize(scrw, scrh, this.supportedSizes);
			}
		}

		@Override
		public final void surfaceChanged(SurfaceHolder holder, int format, int wantedWidth, int wantedHeight) {
			if (null == this.cameraHolder) return;
			Camera camera = this.cameraHolder.camera;
			Camera.Parameters parameters = (null != camera) ? camera.getParameters() : null;

			if (null == parameters) return;
			// The current size is captured before any change, so the catch block below can fall
			// back to it.
			Camera.Size size = parameters.getPreviewSize();
			if (size == null) return;

			try {
				// If previewSize is still null or the camera rejects it, the exception path
				// retries with the size captured above.
				parameters.setPreviewSize(this.previewSize.width, this.previewSize.height);
				this.requestLayout();
				if (AppSettings.isQnxRimDevice()) {
					List<String> flashModes = parameters.getSupportedFlashModes();
					if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH) && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
						String initialFlashMode = parameters.getFlashMode();
						// The preview starts and stops once with the torch on. The original flash
						// mode is then put back in parameters, and the setParameters call after
						// this block applies it.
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
					this.previewSize = size;
					parameters.setPreviewSize(this.previewSize.width, this.previewSize.height);
					requestLayout();
					if (null != this.cameraHolder.camera) this.cameraHolder.camera.setParameters(parameters);
					this.cameraHolder.startPreview(true);
				} catch (Exception e2) {
					// Both attempts failed, so the controller service is stopped and the camera
					// error is reported.
					AppSettings.stopControllerService(false);
					AlertHelper.postMessage(EventType.VIDEO_ERROR_CAMERA_START_PREVIEW_FAILED, null, false);
				}
			}
		}

		@Override
		public final void surfaceCreated(SurfaceHolder holder) {
			try {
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

	final class VideoControls {
		long lastUpdateTime = 0;

		final void updateClockDisplay(boolean multipleSnapshots) {
			if (multipleSnapshots) {
				if (null != BabyPhone.this.hintView) BabyPhone.this.hintView.setVisibility(View.INVISIBLE);
				if (null != BabyPhone.this.overlayView) {
					// Alpha 170 of 255 makes the grey overlay about two-thirds opaque.
					BabyPhone.this.overlayView.setBackgroundColor(Color.argb(170, 170, 170, 170));
					BabyPhone.this.overlayView.setVisibility(View.VISIBLE);
				}
				if (null != BabyPhone.this.statusText) {
					// Placeholder text, with a seconds field only for a series of snapshots.
					BabyPhone.this.statusText.setText("xx:xx:xx");
					BabyPhone.this.statusText.setVisibility(View.VISIBLE);
				}
			} else {
				if (null != BabyPhone.this.hintView) BabyPhone.this.hintView.setVisibility(View.VISIBLE);
				if (null != BabyPhone.this.overlayView) BabyPhone.this.overlayView.setVisibility(View.INVISIBLE);
				if (null != BabyPhone.this.statusText) {
					BabyPhone.this.statusText.setText("xx:xx");
					BabyPhone.this.statusText.setVisibility(View.VISIBLE);
				}
			}
		}

		final void requestSnapshot(boolean multipleSnapshots, boolean waitingForForegroundIsFinished) {
			// The command is queued directly when the feature is off or the foreground request has
			// already been sent.
			if (!AppSettings.isEnabled || waitingForForegroundIsFinished) {
				if (multipleSnapshots) AppSettings.enqueueControllerCommand("videoTakeMultipleSnapshots", null);
				else AppSettings.enqueueControllerCommand("videoTakeSnapshot", null);
				this.updateClockDisplay(multipleSnapshots);
			} else if (AppSettings.showWarningBeforeWakingSenderForCameraSnapshot) {
				// The flag reaches the alert as the text "true" or "false".
				String str = String.valueOf(multipleSnapshots);
				MessageSender.showAlert(BabyPhone.this, 1020, str, null);
			} else {
				// The sender is asked to come to the foreground first. The call below passes true,
				// so the recursion goes only one level deep.
				AppSettings.enqueueControllerCommand("sendControlMessageRequestActivityForeground", null);
				requestSnapshot(multipleSnapshots, true);
			}
		}
	}

	// Polls the audio transmitter setting and posts an update when talkback (mode 3) turns on or off.
	final class TalkbackMonitor extends Thread {
		boolean running = true;

		@Override
		public final void run() {
			boolean talkback;
			// Starting from false means the first loop posts an update only if talkback is already
			// on.
			boolean talkbackOld = false;
			Integer tbSetting;
			while (this.running) {
				tbSetting = (Integer) AppSettings.settingsMap.get("audioTransmitter");
				// A missing setting counts as talkback off.
				talkback = tbSetting != null && tbSetting.intValue() == 3;
				if (talkback != talkbackOld) {
					talkbackOld = talkback;
					// The flag is checked again so that no update is posted after stopping has
					// been requested.
					if (this.running) AlertHelper.postMessage(EventType.AUDIO_UPDATE_TALKBACK_DIALOG, null, false);
				}
				try {
					// Polls every 10 ms. An interrupt only cuts a sleep short; the loop ends only
					// when running is false.
					Thread.sleep(10);
				} catch (InterruptedException exception) {}
			}
		}
	}
	
}
