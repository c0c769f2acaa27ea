package com.torvofen;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import alarm.AlarmState;
import billing.BillingManager;
import com.amazon.device.iap.model.Product;
import com.android.billingclient.api.p_2;
import com.belneto.wifibabymonitor.free.R;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BabyPhone extends AppCompatActivity implements android.view.View.OnTouchListener, android.view.View.OnClickListener 
{       

	public static int alertCounter = 0;

	View indicatorView;
	CameraController cameraController;
	ViewGroup contentLayout;
	/**
	 * Cases 40 and 41 open these alerts; this closes all three ids at once.
	 */
	ImageView previewImage;
	AutoResizeTextView statusText;
	Bitmap frameBitmap;
	View hintView;
	View overlayView;
	BillingManager billingManager;
	ProgressDialog progressDialog;
	String primaryText = "";
	String secondaryText = "";
	TalkbackMonitor talkbackThread = null;
	BackgroundTask backgroundTask;
	
	/**
	 * Polls the transmitter level every 10 ms. It posts a dialog update only when the talkback
	 * state changes, including once at start if talkback is already on. Setting running to false
	 * ends the loop after at most one more sleep.
	 */
	final class TalkbackMonitor extends Thread {
		
		boolean running = true;
		
        public final void run() {
        	boolean oldState = false;
			while(this.running) {
            	boolean talkback = false;
            	
            	Integer level = (Integer)AppSettings.settingsMap.get("audioTransmitter");
            	if(level != null && level == 3) {
            		talkback = true;
            	}
            	
            	// The running check keeps a monitor that is being replaced from posting one last
            	// update.
            	if(talkback != oldState && running == true) {
            		AlertHelper.sendMessage(EventType.AUDIO_UPDATE_TALKBACK_DIALOG, null, false);
            	}
            	
                try {
                    sleep(10);
                } catch (InterruptedException e) {}
                
                oldState = talkback;
            }
        }
    }
	
	public class MessageHandler extends Handler {     
        
        @Override
        public void handleMessage(Message msg)  
        {  
        	BabyPhone phone = BabyPhone.this;
        	
        	try {
        		// Dispatches on the EventType ordinal, so the case numbers below must follow the
        		// order of the EventType constants. A what outside the enum range throws and is
        		// logged by the outer catch.
        		switch(EventType.values()[msg.what].ordinal()) {
	            	case 0:
	                	if(hintView != null) {
	                		hintView.setVisibility(View.INVISIBLE);
	                	}
	                	if(overlayView != null) {
	                		overlayView.setBackgroundColor(Color.argb(0, 170, 170, 170));	
	                	}
	                	
            			// The incoming frame replaces the stored bitmap before rotation is
            			// applied. The hint is hidden and the overlay made fully transparent
            			// first.
            			if(previewImage != null) {	                		
		        			frameBitmap = (Bitmap)msg.obj;
		            		applyPreviewRotation();	            		
		        			previewImage.setVisibility(View.VISIBLE);
		        			if(statusText != null) {
		        				Calendar now = Calendar.getInstance();             	
		        	            
		        	            //build current time string
		        	            int hour = now.get(Calendar.HOUR_OF_DAY);
		        	            // Builds a zero-padded HH:mm time, and HH:mm:ss while the overlay
		        	            // is visible. Example: 9:05:07 shows "09:05:07"; cases 3 and 5
		        	            // later cut it back to "09:05".
		        	            String newText = (hour < 10 ? "0" : "") + hour + ":";
		        	            int minute = now.get(Calendar.MINUTE);
		        	            if(minute < 10) newText += "0";
		        	            newText += minute;	        	
		        	            if(overlayView != null && overlayView.getVisibility() == View.VISIBLE) {
		        	            	int second = now.get(Calendar.SECOND);
					              newText += ":";
					              if(second < 10) newText += "0";
		        	              newText += second;		        	          	
		        	            }
		        	            statusText.setText(newText);	
		        				statusText.setVisibility(View.VISIBLE);
		        			}
            			}
	            		break;
	            	case 1:
	            		VideoStreamer videoStreamer = (VideoStreamer)msg.obj;
	            		// The streamer is attached as preview callback only while the video
	            		// receiver is not paused.
	            		if(cameraController != null && !AppSettings.videoReceiverPaused) {
	            			cameraController.setPreviewCallback(videoStreamer);
	            		}
	            		break;
	            	case 3:
	            		if(hintView != null && hintView.getVisibility() == View.VISIBLE) {	            		
	            			hintView.setVisibility(View.INVISIBLE);
	            			if(previewImage != null) {
	            				previewImage.setImageBitmap(null);
	            			}
	            		}
	            		// continues with the overlay and status text reset
	            	case 5:
            			if(overlayView != null && overlayView.getVisibility() == View.VISIBLE) 
		        			overlayView.setVisibility(View.INVISIBLE);	            		
	            		
            			if(statusText != null) {
            				// Any text longer than five characters is cut to its first five, which
            				// drops the seconds.
            				String currentText = (String)statusText.text;
            				//strip the seconds from the time string
            				if(currentText != null && currentText.length() > 5)
            					statusText.setText(currentText.substring(0, 5));
	            		}
	            		break;
	            	case 6:
	            		MessageSender.showAlert(phone, 1003);
	            		showMessage("pick_sender_receiver");
	            		break;
	            	case 7: {
	            		ViewCameraPreviewStandbyOnOff standbyButton = (ViewCameraPreviewStandbyOnOff)findViewById(R.id.videoButtonPreviewStandbyOnOff);
	            		if(standbyButton != null) {
	            			standbyButton.standby = true;
	            			standbyButton.invalidate();
	            		}
	            		break;
	            	}
	            	case 8: {
	            		ViewCameraPreviewStandbyOnOff standbyButton = (ViewCameraPreviewStandbyOnOff)findViewById(R.id.videoButtonPreviewStandbyOnOff);
	            		if(standbyButton != null) {
	            			standbyButton.standby = false;
	            			standbyButton.invalidate();
	            		}
	            		break;
	            	}
	            	case 9:
	            		updateVideoState((Boolean)msg.obj);
	            		break;
	            	case 10: {
	            		View torchButton = findViewById(R.id.videoButtonCameraFlashTorch);
	            		if(torchButton != null) {
	            			torchButton.invalidate();
	            		}
	            		break;
	            	}
	            	case 11:
	            		// Mutes before showing the alert; case 12 clears the flag only on a
	            		// successful calibration.
	            		AppSettings.isMuted = true;
	            		MessageSender.showAlert(phone, 1004);	
        	            break;
	            	case 12: {
	            		int result = (Integer)msg.obj;
	            		// Result 0 is success and unmutes. Result 2 means no sound was detected;
	            		// anything else is a failed calibration. In every case the progress dialog
	            		// 1002 is closed afterwards.
	            		if(result == 0) {
	            			BabyPhone.showDefaultAlert(new String[] {getString(R.string.ALERT_MIC_CAL_Title), getString(R.string.ALERT_MIC_CAL_Finished)});	            		
	        	            AppSettings.isMuted = false;							
						} else if(result == 2) {
		            		MessageSender.showAlert(phone, 1006);		            		
						} else {
							MessageSender.showAlert(phone, 1005);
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
	            		// No fallback crying alert while an alarm is active. Volume 0 selects the
	            		// message that asks for more volume.
	            		if(AlarmState.isActive())
	            			break;
	            		if(VolumeController.getCurrentVolume() == 0) {
	            			BabyPhone.showAlert(1501, new String[] {getString(R.string.ALERT_FALLBACKALARM_CRYING_Title), getString(R.string.ALERT_FALLBACKALARM_CRYING_Message_increase_volume)});
	            		} else {
	            			BabyPhone.showAlert(1501, new String[] {getString(R.string.ALERT_FALLBACKALARM_CRYING_Title), getString(R.string.ALERT_FALLBACKALARM_CRYING_Message_audio_transmission_error)});
	            		}
	            		break;
	            	case 14:
	            		// The pending notification is cancelled only if alert 1501 was actually
	            		// open.
	            		if(MessageSender.dismissExistingAlert(phone, 1501)) {
	            			AppSettings.cancelPendingNotification();
	            		}
	            		break;
	            	case 15:
	            		MessageSender.showAlert(phone, 1011);
	            		break;
	            	case 16:
	            		// The pending notification is cancelled only if alert 1011 was actually
	            		// open.
	            		if(MessageSender.dismissExistingAlert(phone, 1011)) {
	            			AppSettings.cancelPendingNotification();
	            		}
	            		break;
	            	case 17: {
            			int type = (Integer)msg.obj;
            			ViewPush2Listen listenButton = (ViewPush2Listen)findViewById(R.id.buttonPush2Listen);
            			
            			// Every type except 3 stops background work first.
            			if(type != 3) { 
            				stopBackgroundWork();	
            			}
            			
            			//reset old state
            			if(listenButton != null) {
            				listenButton.listening = false;
            				listenButton.startTime = System.currentTimeMillis();
            				
            				if(listenButton.listening) {
            					//trigger repaint thread
            					new ViewRefreshThread(listenButton).start();
            				}
            				listenButton.invalidate();
            			}
            		
            			// Type 3 replaces any earlier monitor. The old one is only flagged and
            			// stops at its next loop check.
            			if(type == 3) {
    	        	        //start talkback monitor
	            			if(talkbackThread != null) {
	            				talkbackThread.running = false;
	            				talkbackThread = null;
	            			}
	            			
							talkbackThread = new TalkbackMonitor();
	            			talkbackThread.start();
	            			AlertHelper.sendMessage(EventType.AUDIO_UPDATE_TALKBACK_DIALOG, null);
            			}

            			// Only type 2 leaves the listen button in the listening state with a fresh
            			// start time.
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
	            		// Shows a dialog only while a talkback monitor exists. The speak or listen
	            		// variant is chosen from the current transmitter level.
	            		if(talkbackThread != null) {
	            			Integer level = (Integer)AppSettings.settingsMap.get("audioTransmitter");
	            			ProgressDialog dialog;
	            			if(level != null && level == 3) {
	            				dialog = createTalkbackSpeakDialog();
	            			} else {
	            				dialog = createTalkbackListenDialog();
	            			}
	            			// The new dialog is shown before the previous one is dismissed, and
	            			// progressDialog then holds only the new one.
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
						
						if(AppSettings.isSender) {
            				//disable monitoring button
							View btnMicCal = findViewById(R.id.buttonAudioRestartMicCalibration);
            				// The sender loses the calibration button: its listener is removed and
            				// it is disabled.
            				if(btnMicCal != null) {
            					btnMicCal.setOnClickListener(null);
            					btnMicCal.setEnabled(false);
            				}
            			} else {
            				// A receiver without a microphone releases talkback instead of
            				// disabling calibration.
            				handleTalkbackTouch(null);
            			}
                		break;
	            	case 20: {
	            		// The payload is the new countdown start time in milliseconds.
	            		long newStartTime = (Long)msg.obj;
	            		ViewMuteTemporarily btnMuteTemporarily = (ViewMuteTemporarily)findViewById(R.id.buttonMuteTemporarily);
	            		if(btnMuteTemporarily != null)
	            			btnMuteTemporarily.setCountdown(newStartTime);
						break;
	            	}
	            	case 21:
						SensorCache.startSensorScan(1, phone, false);
	            		break;
	            	case 22:
						SensorCache.startSensorScan(2, phone, false);
	            		break;
	            	case 23: {
	            		String newSensorValueT = (String)msg.obj;
		            	// "RESTORE_LAST_KNOWN_VALUE" redisplays the stored value; any other value
		            	// replaces it.
		            	if("RESTORE_LAST_KNOWN_VALUE".equals(newSensorValueT)) newSensorValueT = AppSettings.fallbackValue;
		            	AppSettings.fallbackValue = newSensorValueT;
		            	
	            		//update UI			            	
	            		AutoResizeTextView ambientTemperatureLabel = (AutoResizeTextView)findViewById(R.id.textSensorAmbientTemperature);
	            		if(ambientTemperatureLabel != null) {
	            			View ambientTemperatureLabelBox = findViewById(R.id.layoutBoxSensorAmbientTemperature);
	            			if(ambientTemperatureLabelBox != null) {
			            		String descrText  = newSensorValueT;
			            		// "NULL" means no reading. A sender with a preferred sensor shows
			            		// "--"; otherwise the box is hidden.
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
		            	// Same rules as the temperature case, kept in its own stored value.
		            	if("RESTORE_LAST_KNOWN_VALUE".equals(newSensorValueR)) newSensorValueR = AppSettings.fallbackUid;
		            	AppSettings.fallbackUid = newSensorValueR;
		            	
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
	            		BabyPhone.showErrorAlert(new String[] {getString(R.string.ALERT_APP_KILLED_Title), (getString(R.string.ALERT_APP_KILLED_Message, new Object[]{getString(R.string.app_name), getString(R.string.app_name)}) + "\n\nError Code: " + errorCode)});
	            		break;
	            	}
	            	case 26: {
						//round to 2 digits
						float newSensorValue = (float)(Math.round((Float)msg.obj * 100.0F) / 100.0);
	            		if(newSensorValue >= 0 && newSensorValue <= 1) {
	            			AppSettings.lastSensorValue = newSensorValue;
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
	            		// The array length must match the role: one start time for a sender, two
	            		// (local, remote) for a receiver. Any other length changes nothing.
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
	            		if(indicatorView != null) {
	            			indicatorView.setVisibility(View.VISIBLE);
	            		}
	            		break;
	            	case 29:
	            		if(indicatorView != null) {
	            			indicatorView.setVisibility(View.INVISIBLE);
	            		}
	            		break;
	            	case 30:
	            		showNotice((String)msg.obj, 1);
	            		break;
	            	case 31:
	            		showNotice((String)msg.obj, 0);
	            		break;
	            	case 32: {
	            		String previousScreen2 = AppSettings.currentScreen;
	            		
	            		showMessage("main");
	            		
	            		// Only receivers reapply the volume and check it.
	            		if(AppSettings.isSender == false) {
	            			//reinitialize alarm
	            			VolumeController.reapplyVolume();
	            			//alert user, that the volume is very low
	            			if(previousScreen2 != AppSettings.currentScreen) {
	            				if(VolumeController.getCurrentVolume() == 0) {
	        	            		MessageSender.showAlert(phone, 1009);
	            				} else if(VolumeController.getCurrentVolume() / (VolumeController.getMaxVolume() * 1.0) < 0.5) {
	        	            		MessageSender.showAlert(phone, 1008);
	            				}	            					
	            			}
	            		}
	            		break;
	            	}
	            	case 33:
	            		showMessage("pick_sender_receiver");
	            		break;
	            	case 34:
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
	            		BabyPhone.showInfoAlert((String[])msg.obj);
						break;
	            	case 39: {
		            	String[] alertDialogParamsRaw = (String[])msg.obj; 
		            	MessageSender.showAlert(phone, 2, alertDialogParamsRaw[0], alertDialogParamsRaw[1]);
	            		break;
	            	}
	            	case 40:
	            		MessageSender.showAlert(phone, 1035);
	            		break;
	            	case 41:
	            		MessageSender.showAlert(phone, 1030);
	            		break;
	            	case 42:
	            		MessageSender.dismissExistingAlert(phone, 1030);
	            		MessageSender.dismissExistingAlert(phone, 1031);
	            		MessageSender.dismissExistingAlert(phone, 1032);
	            		break;
	            	case 43: {
	            		Object[] licenseInfo = (Object[])msg.obj;
	            		String productIds = (String)licenseInfo[0];
	            		// the payload entries 1 and 4 are only type-checked
	            		((Integer)licenseInfo[1]).intValue();
	            		int oneTimePaymentHoursRemaining = (Integer)licenseInfo[2];
	            		int subscriptionHoursRemaining = (Integer)licenseInfo[3];
	            		((Integer)licenseInfo[4]).intValue();
	            		BabyPhone.closeDialogs();
	            		
	            		AutoResizeTextView connectingText = (AutoResizeTextView)findViewById(R.id.textWaitConnecting);
	            		if(connectingText != null) {
	            			connectingText.setText(getString(R.string.PROGRESS_CONNECTING_TO_XY, new Object[] {"Google Play"}));
	            		}
	            		View waitLayout = findViewById(R.id.layoutWaitConnecting);
	            		if(waitLayout != null) {
	            			waitLayout.setVisibility(View.VISIBLE);
	            			waitLayout.setOnClickListener(phone);
	            		}
	            		// Product ids arrive '&'-separated. The full license payload is passed
	            		// along with the query.
	            		if(billingManager != null && productIds != null) {
	            			ArrayList<String> list = new ArrayList<String>();
	            			Collections.addAll(list, productIds.split("&"));
	            			billingManager.queryProducts(list, new ArrayList<>(), licenseInfo);
	            		}
	            		
	            		AutoResizeTextView oneTimePaymentText = (AutoResizeTextView)findViewById(R.id.textLicenseHoursRemainingOneTimePayment);
	            		if(oneTimePaymentText != null) {
	            			// -1 means no temporary license. Otherwise hours are split into days
	            			// and hours: 50 gives "2 days, 2 hours".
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
	            			// -1 means no subscription and -2 an active one. Any other value
	            			// counts as time left on a canceled subscription and shows whole days
	            			// only, so 50 hours shows 2.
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
	            		BabyPhone.closeDialogs();
	            		break;
	            	}
	            	case 44: {
	    		        Object[] params = (Object[])msg.obj;
	    		        
		            	// Results arriving after the license overview was left are dropped without
		            	// touching the wait layout.
		            	if(AppSettings.currentScreen != "license_manager_overview") 
		            		return;
		            	// Status is "get_item_list_failed_because_sdk_too_low", "error" or
		            	// "success". Any other status only hides the wait layout.
		            	if(params[0].equals("get_item_list_failed_because_sdk_too_low")) {
		            		View sdkTooLow = findViewById(R.id.samsungAppsSDKTooLow);
		            		if(sdkTooLow != null) sdkTooLow.setVisibility(View.VISIBLE);
		            	} else if(params[0].equals("error")) {
		            		View retrieveError = findViewById(R.id.billingRetrieveRemoteItemsError);
		            		if(retrieveError != null) retrieveError.setVisibility(View.VISIBLE);
		            	} else if(params[0].equals("success") == true) {
		            		Object[] info = (Object[])params[1];
		            		String hoursString = (String)info[0];
			            	// The string is "maxDays#items". Items are separated by '&' and their
			            	// fields by '%'. Field 1 is the type (0 one-time, 1 subscription),
			            	// field 2 is the days and field 4 is the product id.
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
		            		// Slots are filled in order. The counter advances only when an item
		            		// fills a button, so skipped items take no slot, and items past the
		            		// third are ignored.
		            		int items = 1;
		            		JSONObject firstProduct = null;
		            		String[] firstItem = null;
		            		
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
				            			if(json.getString("mItemId").equalsIgnoreCase(currentItem[4])) {
				            				product = json;
				            				break;
				            			}
				            		}
				            		if(product == null)
				            			continue;
				            		
				            		boolean discounted = false;
				            		// A day count of -1 means the days are derived rather than
				            		// given. The derived value is written back into the item, so
				            		// the button tag carries it.
				            		if(currentItem[2].equalsIgnoreCase("-1")) {
				            			//derive the days from the first offered item and the price ratio
				            			if(firstItem == null || firstProduct == null)
				            				continue;
				            			float firstDays = Float.valueOf(firstItem[2]);
				            			float firstPrice = Float.valueOf(firstProduct.getString("mItemPrice"));
				            			float price = Float.valueOf(product.getString("mItemPrice"));
				            			double factor = 0.8;
				            			// Dearer items get 0.2 of the price ratio on top of 0.8,
				            			// capped at 1.2. Cheaper items use the reduced factor only
				            			// while the price is at least half the first price. Below
				            			// that the factor stays at 0.8: at 2.00 against 10.00 the
				            			// reduced factor is 0.68, so 0.8 is kept.
				            			if(price > firstPrice) {
				            				factor = price / firstPrice * 0.2 + 0.8;
				            				if(factor > 1.2) factor = 1.2;
				            			} else if(price < firstPrice) {
				            				double reducedFactor = price / firstPrice * 0.4 + 0.6;
				            				if(!(reducedFactor < 0.8)) factor = reducedFactor;
				            			} else {
				            				factor = 1.0;
				            			}
				            			// Derives the day count from the first offered item,
				            			// scaled by the price ratio and a bonus factor. The factor
				            			// stays between 0.8 and 1.2. Example: the first item gives
				            			// 30 days for 10.00. An item at 20.00 gets factor
				            			// 20/10*0.2+0.8 = 1.2 and 30/10*20*1.2 = 72 days, rounded
				            			// up. An item at 5.00 gets factor 0.8 and 30/10*5*0.8 = 12
				            			// days, rounded down. The result is capped at maxDays and
				            			// never drops below 3.
				            			double days = firstDays / firstPrice * price * factor;
				            			int targetDays = (int)(price >= firstPrice ? Math.ceil(days) : Math.floor(days));
				            			if(targetDays > maxDays) targetDays = maxDays;
				            			if(targetDays < 3) targetDays = 3;
				            			currentItem[2] = String.valueOf(targetDays);
				            			discounted = true;
				            		}
				            		
				            		targetButton.setText(getString(R.string.LMO_Days_Buy_price, currentItem[2], product.getString("mItemPriceString")));
	            					// The tag holds the item fields rejoined with '%', including
	            					// any derived day count.
	            					targetButton.setTag(TextUtils.join("%", currentItem));
	            					
	            					int itemDays = Integer.valueOf(currentItem[2]);
	            					// The remaining hours count as whole days plus one for the day
	            					// in progress. Example: 50 hours remaining gives 2+1 days; a
	            					// 30-day item makes 33, so with a 31-day maximum the button is
	            					// disabled.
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
	            					
	            					// The first item that fills a button becomes the reference for
	            					// derived day counts. An item marked -1 that comes before any
	            					// reference is skipped.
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
		            				// Type "0" is a one-time item, type "1" a subscription. Any
		            				// other type leaves the button untouched but still takes a
		            				// slot.
		            				if(currentItemParts[1].equalsIgnoreCase("0")) {
		            					//oneTimePayment
		            					targetButton.setText(getString(R.string.LMO_Days_Buy_price, currentItemParts[2], currentItem.a()));
		            					targetButton.setTag(targetArrayOfString);
		            					int itemDays = Integer.valueOf(currentItemParts[2]);
		            					if(oneTimePaymentLicenseHoursRemaining / 24 + 1 + itemDays > maxLicenseDays) {
		            						targetButton.setEnabled(false);
		            					} else {
		            						targetButton.setOnClickListener(phone);
		            						// Field 5 set to "1" marks a risk-free test while that
		            						// test state is not 1. The tag gets a prefix so the
		            						// click shows the risk-free alert.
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
		            				// Products are looked up by field 4; items with no matching
		            				// product are skipped without taking a slot.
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
		            								riskFreeText.setText(getString(R.string.LMO_AMAZON_SUBSRCIPTION_TRIAL_ON_INITIAL_BOOKING));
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
	            		// The stored auth code is cleared before returning to the sender/receiver
	            		// picker.
	            		AppSettings.setSenderAuthCode("");
	            		BabyPhone.showDefaultAlert(new String[] {getString(R.string.ALERT_TAN_INVALID_Title), getString(R.string.ALERT_TAN_INVALID_Message, getString(R.string.app_name))});
	            		showMessage("pick_sender_receiver");
	            		break;
	            	case 48:
	            		// Same reset as case 47, with the inactive-device message.
	            		AppSettings.setSenderAuthCode("");
	            		BabyPhone.showDefaultAlert(new String[] {getString(R.string.ALERT_DEVICE_INACTIVE_Title), getString(R.string.ALERT_DEVICE_INACTIVE_Message, getString(R.string.app_name))});
	            		showMessage("pick_sender_receiver");
	            		break;
	            	case 49:
	            		MessageSender.showAlert(phone, 2, getString(R.string.ALERT_UPDATE_REQUIRED_Title), getString(R.string.ALERT_UPDATE_REQUIRED_Message, (String)msg.obj, AppSettings.appVersion));
	            		showMessage("pick_sender_receiver");
	            		break;
	            	case 50: {
	            		String deviceId = (String)msg.obj;
        				MessageSender.showAlert(phone, 1010, getString(R.string.ALERT_CONNECTION_LOST_Title), getString(R.string.ALERT_CONNECTION_LOST_Message, deviceId) + "\n\n" + getString(R.string.ALERT_CONNECTION_LOST_Message_Note_Preferences_Alarm_Delay, getString(R.string.PREF_GEN_Preferences), getString(R.string.PREF_GEN_BROKENCONNECTIONNOTIFICATIONEXTRATIMEINSECONDS_Title), getString(R.string.PREF_GEN_NOTIFYALARMTYPE_Title)));
	            		break;
	            	}
	            	case 51:
	            		MessageSender.dismissExistingAlert(phone, 1010);
	            		break;
	            	case 52:
	            		MessageSender.showAlert(phone, 3, getString(R.string.ALERT_CONNECTION_ERROR_SSL_Title), getString(R.string.ALERT_CONNECTION_ERROR_SSL_Message, getString(R.string.app_name)));
	            		break;
	            	case 53:
	            		BabyPhone.showAlert(1036, new String[] {null, (String)msg.obj});
	            		break;
	            	case 54:
	            		MessageSender.dismissExistingAlert(phone, 1036);
	            		MessageSender.dismissExistingAlert(phone, 1037);
	            		MessageSender.dismissExistingAlert(phone, 1503);
	            		break;
	            	case 55:
	            		if(findViewById(R.id.cameraInStandbyText) != null)
	            			findViewById(R.id.cameraInStandbyText).setVisibility(View.INVISIBLE);
	            		// The standby flag follows the label, which is hidden here and shown in
	            		// case 56.
	            		AppSettings.isCameraInStandby = false;
	            		break;
	            	case 56:
	            		if(findViewById(R.id.cameraInStandbyText) != null)
	            			findViewById(R.id.cameraInStandbyText).setVisibility(View.VISIBLE);
	            		AppSettings.isCameraInStandby = true;
	            		break;
	            	case 57: {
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
	            						// Both buttons dismiss the dialog, mark the rating dialog
	            						// handled and persist that.
	            						rateDialog.dismiss();
	            						BabyPhone.this.openRating(null);
	            						AppSettings.rateDialogHandled = true;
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
	            						BabyPhone.this.reportProblem();
	            						AppSettings.rateDialogHandled = true;
	            						AppSettings.savePreferences();
	            					}
	            				});
	            			}
	            		}
	            		new RateDialogThread(rateDialog).start();
	            		break;
	            	}
	            	case 58: {
	            		Object[] dialogParams = (Object[])msg.obj;
	            		// The payload is id, title, message and a flag, in that order.
	            		ProgressDialogHelper.showProgressDialog(phone, (Integer)dialogParams[0], (String)dialogParams[1], (String)dialogParams[2], (Boolean)dialogParams[3]);
	            		break;
	            	}
	            	case 59:
	            		ProgressDialogHelper.dismissProgressDialog(phone, (Integer)msg.obj);
	            		break;
	            	case 60: {
	            		Object[] alertParams = (Object[])msg.obj;
	            		// The payload is id, title and message, in that order.
	            		MessageSender.showAlert(phone, (Integer)alertParams[0], (String)alertParams[1], (String)alertParams[2]);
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
	            		// The notification permission is a runtime permission only from API 33, so
	            		// older devices never get this hint.
	            		if(Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(phone, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
	            			NotificationDrawer.addMessage(phone, R.id.notificationDrawerMsgPermissionRequestPostNotifications);
	            		}
	            		break;
	            	case 65:
	            		// Overlay permission is checked only from API 23.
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
	            			if(billingManager != null) {
	            				billingManager.purchase(phone, item, extra);
	            			}
	            		} catch(ArrayIndexOutOfBoundsException ex) {
	            			ex.printStackTrace();
	            		}
	            		break;
	            	}
	            	case 67: {
	            		String[] alertParams = new String[] {getString(R.string.ALERT_TRIAL_SESSION_START_Title), getString(R.string.ALERT_TRIAL_SESSION_START_Message, getString(R.string.app_name))};
	            		// Reposts the alert as dialog fragment 1601 instead of showing it
	            		// directly.
	            		AlertHelper.sendMessage(EventType.BABYPHONE_ALERT_DIALOGFRAGMENT_CREATE_AND_SHOW, new Object[] {1601, alertParams[0], alertParams[1]}, false);
	            		break;
	            	}
	            	case 68:
	            		MessageSender.showAlert(phone, 1021, (String)msg.obj, null);
	            		break;
	            	case 69: {
	            		String[] alertParams = (String[])msg.obj;
	            		MessageSender.showAlert(phone, 1502, alertParams[0], alertParams[1]);
	            		break;
	            	}
	            	case 70: {
	            		String message = (String)msg.obj;
	            		// The progress alert 1502 is closed before its result alert 1027 is shown.
	            		MessageSender.dismissExistingAlert(phone, 1502);
	            		MessageSender.showAlert(phone, 1027, null, message);
	            		break;
	            	}
	            	case 71: {
	            		String[] alertParams = (String[])msg.obj;
	            		// Other open dialogs are closed before alert 1013 appears.
	            		BabyPhone.closeDialogs();
	            		MessageSender.showAlert(phone, 1013, alertParams[0], alertParams[1]);
	            		break;
	            	}
	            	case 72:
	            		MessageSender.showAlert(phone, 1028, null, (String)msg.obj);
	            		break;
	            	case 73:
	            		if(billingManager != null) {
	            			billingManager.refreshPurchases();
	            		}
	            		break;
	            	case 74:
	            		MessageSender.showAlert(phone, 1033);
	            		break;
			    	default:
			    		break;
            	}	
        	} catch(Exception e) {
        		e.printStackTrace();
        	}
       }
	}
	
}
