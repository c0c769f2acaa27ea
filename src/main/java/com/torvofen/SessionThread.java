/*
 * Runs one monitoring session: it owns the control connection, the optional audio and video
 * channels and the sender's audio level monitor, and turns server replies and peer messages into
 * actions and UI events. connect builds a fresh ReceiverConnection and message queue and starts
 * the ConnectionMonitor, and, when asked, this thread. Server replies reach handleServerMessage
 * together with the ConnectionThread they came in on. Peer messages wait in messageQueue until run
 * drains them every 50 ms, handling "#n" commands and prefixed key_value messages. disconnect
 * tears everything down and then either calls connect again or ends the session. UI events are
 * wrapped in Android Message objects and queued in AppSettings.pendingMessages by postMessage.
 */
package com.torvofen;

import android.content.Context;
import android.media.AudioTrack;
import android.os.Message;

import com.torvofen.BabyPhone.EventType;
import com.torvofen.SensorRegistry.MeasurementListener;
import com.belneto.wifibabymonitor.free.R;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Vector;

/**
 * Extends Thread so that run can drain peer messages, and implements MeasurementListener so that
 * sensor readings arrive in onTemperature and onHumidity. Stream start and stop, connect and
 * disconnect are synchronized on this object, so they never interleave with each other.
 */
public final class SessionThread extends Thread implements MeasurementListener {
	
	/**
	 * run loops only while running is true, and disconnect reconnects only while it is true.
	 * retryPending is set by a successful "!2_" join, after which a "!2_" error 3 becomes a
	 * delayed reconnect instead of an end to the session.
	 */
	boolean running, retryPending;
	/**
	 * startTime is the value sent in SET_TIMER_STATE. elapsedOffset is set from a "dA_" message to
	 * the current time minus the reported seconds times 1000. While it is nonzero,
	 * updateTimerState on a receiver posts it directly instead of asking the peer.
	 */
	long startTime, elapsedOffset;
	/**
	 * Null from disconnect until connect assigns the next one; readers copy it to a local before
	 * use because other threads can change it.
	 */
	ReceiverConnection connection;
	// The control connection that disconnect shut down last. The next one waits for its thread.
	ReceiverConnection previousConnection;
	/**
	 * Non-null while a video channel exists; startVideoStreamer sets it and stopVideo clears it.
	 */
	VideoStreamer videoStreamer;
	/**
	 * Mode remembered by takeSnapshot while it waits for a video channel; "multiple" makes the
	 * later "!4_" type 0 grant call endSession instead of beginSession.
	 */
	String snapshotMode;
	/**
	 * Audio channel created by startAudioTransmission and cleared by stopAudio.
	 */
	AudioChannel audioTransmitter;
	/**
	 * Exists only on the sender; startAudioLevelMonitor creates it and disconnect drops it.
	 */
	AudioLevelMonitor audioProcessor;
	/**
	 * Created once by connect and kept across reconnects, so its loss timing survives a reconnect;
	 * a final disconnect stops and drops it.
	 */
	ConnectionMonitor connectionMonitor;
	/**
	 * Receiver-side forwarder registered with AudioDispatcher while the transmission mode is 3.
	 */
	AudioForwarder audioPipeline;
	
	/**
	 * Peer messages as Strings. run reads the head under the Vector's lock, handles it outside the
	 * lock and then removes it only if it is still the same string. connect replaces the Vector,
	 * which drops anything left in it.
	 */
	Vector messageQueue;
	/**
	 * Rebuilt from AppSettings on each successful join and before each license-driven reconnect.
	 */
	String sessionParams;
	/**
	 * transmissionMode is 1, 2 or 3 as set by applyTransmissionMode; lastTransmissionState keeps
	 * the last mode other than 3, so a request for 4 can return to it.
	 */
	int transmissionMode, lastTransmissionState;
	/**
	 * Set by startAudioSession and startAudioTransmission and cleared by stopAudio; while it is
	 * false, a sender in mode 2 or 3 retries startAudioSession on each pass of run.
	 */
	boolean audioStarted;
	
	/**
	 * Last reading sent; only a changed value goes out, and command 22 resends it on request.
	 */
	String temperatureValue;
	String humidity;
	
	/**
	 * Volume as a fraction of the maximum, saved when the sender enters mode 3 and restored when
	 * it leaves that mode.
	 */
	double volumeLevel;
	
	// Set when the connection adds to messageQueue; nothing reads it.
	boolean hasIncomingMessages;
	boolean sendingEnabled;
	
	final void setSendingEnabled(boolean enabled) {
		sendingEnabled = enabled;
	}
	
	/**
	 * Ends the main session and shows the fatal connection error; the dialog is posted with
	 * recheck true, so postMessage also brings the app to the front.
	 */
	static void showConnectionError() {
		AppSettings.setInMainSession(false);
		postMessage(EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null, false);
		postMessage(EventType.SHOW_ALERTDIALOG_TEXT, new String[]{AppSettings.getString(R.string.ALERTDIALOG_Title_Error), AppSettings.getString(R.string.ALERT_FATAL_SERVER_CONNECTION_ERROR_Message)}, true);
	}

	@Override
	public final void onTemperature(String t) {
		if (!t.equals(this.temperatureValue)) {
			this.temperatureValue = t;
			if (AppSettings.isSender) {
				removeQueued("snT_",true);
				sendRaw("snT_" + this.temperatureValue);
			}
		}	
	}
	
	@Override
	public final void onHumidity(String h) {
		// Same rule as onTemperature, with the "snH_" prefix; a null h throws
		// NullPointerException.
		if (!h.equals(this.humidity)) {
			this.humidity = h;
			if (AppSettings.isSender) {
				removeQueued("snH_",true);
				sendRaw("snH_" + this.humidity);
			}
		}
	}	
	
	/**
	 * Resets every stream field, the message queue and AppSettings.settingsMap, restarts the audio
	 * level monitor and then starts a new control connection with the given sleep value. The
	 * reconnect path from disconnect passes startThread false, because this thread is already
	 * running and a second Thread.start would throw IllegalThreadStateException.
	 */
	final synchronized void connect(int sleep, boolean startThread) {
		
		connection = null;
		videoStreamer = null;
		snapshotMode = null;
		audioTransmitter = null;
		audioProcessor = null;
		audioPipeline = null;
		audioStarted = false;
		
		messageQueue = new Vector();
		
		AppSettings.settingsMap = new HashMap();
		
		startAudioLevelMonitor();
		// Linking it to previousConnection lets the new connection wait for the thread that
		// disconnect shut down last.
		ReceiverConnection newConnection = new ReceiverConnection(AppSettings.defaultPort,false,this,sleep,null,"controlTransmitter");
		newConnection.lastKeepAliveTime = 0;
		newConnection.previous = previousConnection;
		newConnection.start();
		// Assigned only after start; until then the field is still null from the reset above, so
		// sendRaw and removeQueued do nothing.
		connection = newConnection;
		
		// A monitor that is already running is kept, so its reconnect timing carries over to the
		// new connection.
		if (connectionMonitor==null) {
			connectionMonitor = new ConnectionMonitor();
			connectionMonitor.start();
		}
		if (startThread) {
			start();
		}

	}

	/**
	 * Splits on "_" with limit -1, so empty trailing fields are kept, then branches on the "!n_"
	 * prefix; in most branches params[1] equal to "1" means success. For "!4_1_0000_99999_1" the
	 * fields are "!4", "1", "0000", "99999", "1". A short message throws
	 * ArrayIndexOutOfBoundsException and a bad number throws NumberFormatException; both are
	 * caught at the end, so the rest of that message is skipped.
	 */
	final void handleServerMessage(ConnectionThread receivingThread, int port, String msg) {
		String[] params = msg.split("_", -1);

		try {
			
			if (msg.startsWith("!0_")) {
				
				// Success carries the device UID, session UID, verification code, trial flag and
				// remaining prepaid licenses, in that order.
				if (params[1].equals("1")) {
					String deviceUID = params[2];
					String sessionUID = params[3];
					String verificationcode = params[4];
					String istesession = params[5];
					String numberremainingprepaidlicenses = params[6];
					
					AppSettings.setRemainingPrepaidLicenses(numberremainingprepaidlicenses);
					
					AppSettings.setDeviceUID(deviceUID);
					// The port and session are recorded on the thread the reply arrived on, not
					// necessarily on the field connection.
					receivingThread.portHint = port;
					
					receivingThread.sessionId = sessionUID;
					AppSettings.wasSuccessfulSenderInPast = true;
					AppSettings.savePreferences();
					sessionParams = AppSettings.buildDefaultParams();
					
					sendMessage(EventType.SET_CONTENT_VIEW_MAIN, null);
					
					// A code of "-1" means no verification dialog is shown.
					if (!verificationcode.equalsIgnoreCase("-1")) {
						sendMessage(EventType.SHOW_VERIFY_CODE_FOR_RECEIVER, verificationcode);
					}

					// A trial flag of "-1" posts BILLING_TRIAL_SESSION_STARTED.
					if (istesession.equalsIgnoreCase("-1")) {
						sendMessage(EventType.BILLING_TRIAL_SESSION_STARTED, null);
					}
					return;
				}
				else {
					String error = params[2];
					// Error 6 keeps the session alive: params[3] goes to reconnect, which passes
					// it to connect as the new connection's sleep value. Progress is not dismissed
					// here.
					if (error.equals("6")) {
						reconnect(Integer.valueOf(params[3]));
						return;
					}
					
					// Every other error ends the attempt, so the progress display is dismissed
					// first.
					BabyPhone.dismissProgress();
					if (error.equals("1"))
						postMessage(EventType.SERVER_ERROR_TAN_INVALID, null, true);
					else if (error.equals("2")) 
						sendMessage(EventType.SERVER_ERROR_DEVICE_INACTIVE, null);
					else if (error.equals("3")) {
						// The deadline text replaces the "_xyz_" placeholder in the localized
						// message.
						String deadline = params[3];
						sendMessage(EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null);
						postMessage(EventType.SHOW_ALERTDIALOG_TEXT_WITH_LICENSE_MANAGER_BUTTON,new String[]{AppSettings.getString(R.string.ALERT_TRIAL_LICENSE_WAIT_BEFORE_NEXT_SESSION_Title), 
								AppSettings.getString(R.string.ALERT_TRIAL_LICENSE_WAIT_BEFORE_NEXT_SESSION_Message).replaceAll("_xyz_", deadline)}, true);
					}
					else if (error.equals("4")) {
						sendMessage(EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null);
						postMessage(EventType.SHOW_ALERTDIALOG_TEXT, new String[]{AppSettings.getString(R.string.ALERTDIALOG_Title_Error), AppSettings.getString(R.string.ALERT_SHOULD_NEVER_HAPPEN)}, true);
					}
					else if (error.equals("5")) {
						AppSettings.wasSuccessfulSenderInPast = false;
						AppSettings.savePreferences();
						
						sendMessage(EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null);
						sendMessage(EventType.SHOW_ALERTDIALOG_TEXT, new String[]{AppSettings.getString(R.string.ALERTDIALOG_Title_Error), AppSettings.getString(R.string.ALERT_No_Trusted_Devices_Found)});
					}
					else
						showConnectionError();
					
					return;
				}
			}
			else if (msg.startsWith("!1_")) {
				
				// Success carries the device UID, session UID, pairing id and remaining licenses;
				// the entered password is cleared once it has been accepted.
				if (params[1].equals("1")) {
					String deviceUID = params[2];
					String sessionUID = params[3];
					String pairingId = params[4];
					String numberremainingprepaidlicenses = params[5];
					AppSettings.enteredSenderPassword = null;
					AppSettings.setRemainingPrepaidLicenses(numberremainingprepaidlicenses);
					AppSettings.setDeviceUID(deviceUID);
					receivingThread.portHint = port;
					receivingThread.sessionId = sessionUID;
					AppSettings.setLastSenderDeviceUID(pairingId);
					sessionParams = AppSettings.buildSenderUrlParams();
					
					sendMessage(EventType.SET_CONTENT_VIEW_MAIN, null);
					sendMessage(EventType.TOAST_SHORT, AppSettings.getString(R.string.TOAST_Password_valid_session_joined));
					return;
				}
				else {
					String error = params[2];
					// Error 4 stores the device, pairing and license data from params[3] to
					// params[5] and then reconnects with the sleep value in params[6].
					if (error.equals("4")) {
						String deviceUID = params[3];
						String pairingId = params[4];
						String numberremainingprepaidlicenses = params[5];
						int sleep = Integer.valueOf(params[6]);
						AppSettings.enteredSenderPassword = null;
						AppSettings.setRemainingPrepaidLicenses(numberremainingprepaidlicenses);
						AppSettings.setDeviceUID(deviceUID);
						AppSettings.setLastSenderDeviceUID(pairingId);
						sessionParams = AppSettings.buildSenderUrlParams();
						
						reconnect(sleep);
						return;
					}
					
					BabyPhone.dismissProgress();
					// Errors 1 and 2 carry device data that is stored before the dialog; error 3
					// is a wrong password; any other code shows the generic fatal error.
					if (!error.equals("1") && !error.equals("2")) {
						if (error.equals("3")) {
							sendMessage(EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null);
							sendMessage(EventType.SHOW_ALERTDIALOG_TEXT, new String[]{AppSettings.getString(R.string.ALERTDIALOG_Title_Error), AppSettings.getString(R.string.ALERT_PASSWORD_INVALID_Message)});
							return;
						}
						showConnectionError();
						return;
					}
					
					String deviceUID = params[3];
					String pairingId = params[4];
					String numberremainingprepaidlicenses = params[5];
					AppSettings.enteredSenderPassword = null;
					AppSettings.setRemainingPrepaidLicenses(numberremainingprepaidlicenses);
					AppSettings.setDeviceUID(deviceUID);
					AppSettings.setLastSenderDeviceUID(pairingId);
					sendMessage(EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null);
					if (error.equals("1"))
						sendMessage(EventType.SHOW_ALERTDIALOG_TEXT, new String[]{AppSettings.getString(R.string.ALERT_PAIRED_BUT_SENDER_OFFLINE_Title), AppSettings.getString(R.string.ALERT_PAIRED_BUT_SENDER_OFFLINE_Message)});
					if (error.equals("2"))
						sendMessage(EventType.SHOW_ALERTDIALOG_TEXT, new String[]{AppSettings.getString(R.string.ALERT_PAIRED_BUT_COMMUNICATION_ERROR_Title), AppSettings.getString(R.string.ALERT_PAIRED_BUT_COMMUNICATION_ERROR_Message)});
					return;
				}
			}
			else if (msg.startsWith("!2_")) {
				
				// Success carries only the session UID and the remaining licenses.
				if (params[1].equals("1")) {
					String sessionUID = params[2];
					String numberremainingprepaidlicenses = params[3];
					
					AppSettings.setRemainingPrepaidLicenses(numberremainingprepaidlicenses);
					
					receivingThread.portHint = port;
					
					receivingThread.sessionId = sessionUID;
					sessionParams = AppSettings.buildSenderUrlParams();
					// once joined, a later "sender offline" is retried instead of ending the session
					retryPending = true;
					
					sendMessage(EventType.SET_CONTENT_VIEW_MAIN, null);
					sendMessage(EventType.TOAST_SHORT, AppSettings.getString(R.string.TOAST_session_joined));
					return;
				}
				else {
					String error = params[2];
					// After a successful join, "sender offline" sleeps 10 seconds on the thread
					// that delivered the reply and then reconnects. Before any join, the same code
					// falls through to the sender-offline dialog below.
					if (retryPending && error.equals("3")) {
						try {
		                    Thread.sleep(10000);
		                } catch (InterruptedException e) {
		                    e.printStackTrace();
		                }
						reconnect(0);
						return;
					}

					// Error 5 stores params[3] as the remaining prepaid licenses and reconnects
					// with the sleep value in params[4].
					if (error.equals("5")) {
						String seconds = params[3];
						int sleep = Integer.valueOf( params[4] );
						AppSettings.setRemainingPrepaidLicenses(seconds);
						sessionParams = AppSettings.buildSenderUrlParams();
					
						reconnect(sleep);
						return;
					}

					BabyPhone.dismissProgress();
					if (error.equals("1")) {
						// Error 1 forgets the stored pairing, so the user has to pair again.
						AppSettings.setLastSenderDeviceUID(null);
						sendMessage(EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null);
						sendMessage(EventType.SHOW_ALERTDIALOG_TEXT, new String[]{AppSettings.getString(R.string.ALERTDIALOG_Title_Error), AppSettings.getString(R.string.ALERT_RE_PAIR_Message)});

					}
					else if (error.equals("2")) 
						sendMessage(EventType.SERVER_ERROR_DEVICE_INACTIVE, null);
					else if (error.equals("3")) {
						sendMessage(EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null);
						sendMessage(EventType.SHOW_ALERTDIALOG_TEXT, new String[]{AppSettings.getString(R.string.ALERT_SENDER_OFFLINE_Title), AppSettings.getString(R.string.ALERT_SENDER_OFFLINE_Message)});
					}
					else if (error.equals("4"))
						postMessage(EventType.SERVER_ERROR_TAN_INVALID, null, true);

					else
						showConnectionError();
					return;
				}
				
			}	else if (msg.startsWith("!3_")) {
				
				// Success needs no action. For error 1, the type of the receiving thread decides
				// which stream is stopped; on any other thread type the error is fatal.
				if (params[1].equals("1")) {
					return;
				}
				
				String error = params[2];
			
				if (error.equals("1")) {
					if (receivingThread instanceof VideoStreamer)
						stopVideo(true);
					else if (receivingThread instanceof AudioChannel)
						stopAudio(true);
					else
						showConnectionError();
				}
				else if (error.equals("2")) {
					BabyPhone.dismissProgress();
					sendMessage(EventType.SERVER_ERROR_DEVICE_INACTIVE, null);
				}
				else
					showConnectionError();
				return;
			}

			else if (msg.startsWith("!4_")) {
				
				// A channel grant: params[2] is the session, params[3] the port and params[4] the
				// type, "0" for video and "1" for audio. startAudioSession and takeSnapshot build
				// "!4_1_0000_99999_x" themselves while AppSettings.isStopped, so the same path
				// serves grants made without a server.
				if (params[1].equals("1")) {
					String sessionUID = params[2];
					int portUID = Integer.parseInt(params[3]);
					String type = params[4]; 
					if (type.equals("0")) {
						if (videoStreamer == null)
							startVideoStreamer(sessionUID, portUID);
						// Checked again because the streamer may only have been created by the
						// line above.
						if (videoStreamer != null) {
							if (snapshotMode != null && snapshotMode.equals("multiple"))
								videoStreamer.endSession();
							else
								videoStreamer.beginSession();
						}
					}
					// A grant for audio while a channel already exists is ignored, so duplicate
					// grants do not restart audio.
					if (type.equals("1") && audioTransmitter == null) {
						startAudioTransmission(sessionUID, portUID);
					}				
				}
				return;
			}
	
			else if (msg.startsWith("!5_")) { 
				
				// Success means the trusted pairing was removed, so the stored pairing and the
				// past-sender flag are cleared.
				if (params[1].equals("1")) { 
		
					AppSettings.wasSuccessfulSenderInPast = false;
					AppSettings.savePreferences();
					
					AppSettings.setLastSenderDeviceUID(null);
					BabyPhone.dismissProgress();
					
					sendMessage(EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null);
					sendMessage(EventType.SHOW_ALERTDIALOG_TEXT, new String[]{AppSettings.getString(R.string.ALERT_REMOVE_TRUSTED_SUCCESSFUL_Title), AppSettings.getString(R.string.ALERT_REMOVE_TRUSTED_SUCCESSFUL_Message)});
				}
				else {
					BabyPhone.dismissProgress();
					String errorCode = params[2];
					if (errorCode.equals("1"))
						sendMessage(EventType.SERVER_ERROR_TAN_INVALID, null);						
					else if (errorCode.equals("2"))
						sendMessage(EventType.SERVER_ERROR_DEVICE_INACTIVE, null);		
					else
						showConnectionError();
					return;
				}
				return;
			}
			
			else if (msg.startsWith("!6_")) {
				
				// Success fields run from params[2] to params[8]. params[8] and the device UID are
				// stored before the numbers are parsed, so a bad number only drops the event,
				// which is sent after progress has been dismissed.
				if (params[1].equals("1")) {
					String deviceUID = params[2];
					String numberremaininglicenses = params[3];
					String numberusedlicenses = params[4];
					String numberprepaidlicenses = params[5];
					String numberremainingprepaidlicenses = params[6];
					String numberlicenseperiods = params[7];
					AppSettings.setRemainingPrepaidLicenses(params[8]);
					AppSettings.setDeviceUID(deviceUID);
					
					BabyPhone.dismissProgress();
					sendMessage(EventType.SET_LICENSE_DATA_ITEMS_AND_HOURS_REMAINING,  new Object[] { numberremainingprepaidlicenses, Integer.valueOf(numberlicenseperiods), Integer.valueOf(numberremaininglicenses), Integer.valueOf(numberusedlicenses), Integer.valueOf(numberprepaidlicenses) });
				}
				else {
					BabyPhone.dismissProgress();
					String error = params[2];
					if (error.equals("1"))
						sendMessage(EventType.SERVER_ERROR_TAN_INVALID, null);
					else if (error.equals("2"))
						sendMessage(EventType.SERVER_ERROR_DEVICE_INACTIVE, null);
					else
						showConnectionError();
					return;
				}
				return;
			}
			else if (msg.startsWith("!7_")) {
				
				// params[2] selects the billing operation, 0 to 4, both on success and on failure;
				// each test is separate, but a value matches at most one.
				BabyPhone.dismissProgress();
				if (params[1].equals("1")) {
					sendMessage(EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null);
					if (params[2].equals("0"))
						sendMessage(EventType.BILLING_INIT_PURCHASE_DIALOG, new String[]{params[3], params[4]});
					if (params[2].equals("1")) 
						sendMessage(EventType.SHOW_ALERTDIALOG_TEXT, new String[]{AppSettings.getString(R.string.ALERT_LMO_SUBSCRIPTION_CANCEL_OK_Title), AppSettings.getString(R.string.ALERT_LMO_SUBSCRIPTION_CANCEL_OK_Message)});
					if (params[2].equals("2")) {
						String logOutput = params[3];
						sendMessage(EventType.BILLING_PURCHASE_HISTORY, logOutput);
					}
					if (params[2].equals("3")) {
						String[] jumbo = {params[3], params[4]};
						
						sendMessage(EventType.BILLING_SHOW_LICENSE_NUMBER_DIALOG, jumbo);
					}
					if (params[2].equals("4")) {
						sendMessage(EventType.SHOW_ALERTDIALOG_TEXT, new String[]{AppSettings.getString(R.string.LMO_License_Number),AppSettings.getString(R.string.LMO_LICENSE_NUMBER_License_successfully_activated)});
					}
					return;
				}
				else {
					// On failure, "99" reports a general error whose code is in params[3]; codes 1
					// and 2 are the same as in the other branches.
					if (params[2].equals("99")) {
						String errorcode = params[3];
						if (errorcode.equals("1"))
							sendMessage(EventType.SERVER_ERROR_TAN_INVALID, null);
						else if (errorcode.equals("2"))
							sendMessage(EventType.SERVER_ERROR_DEVICE_INACTIVE, null);
						else
							showConnectionError();						
					}
					// For the failed operations, params[3] selects the dialog; any value without a
					// case shows the generic fatal error.
					if (params[2].equals("0")) {	
						String booleanInit= params[3];
						if (booleanInit.equals("0")) {
							
							sendMessage(EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null);
							postMessage(EventType.SHOW_ALERTDIALOG_TEXT, new String[]{AppSettings.getString(R.string.ALERTDIALOG_Title_Error),AppSettings.getString(R.string.ALERT_INIT_PURCHASE_ERROR_LICENCE_ITEM_NOT_EXIST_Message)}, true);
						}
						else if (booleanInit.equals("1")) { 
							sendMessage(EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null);
							postMessage(EventType.SHOW_ALERTDIALOG_TEXT, new String[]{AppSettings.getString(R.string.ALERTDIALOG_Title_Error),AppSettings.getStringWithArg(AppSettings.getString(R.string.app_name),R.string.ALERT_INIT_PURCHASE_ERROR_MAXIMUM_PREPAID_DAYS_REACHED_Message)}, true);
						}
						else if (booleanInit.equals("2")) { 
							sendMessage(EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null);
							postMessage(EventType.SHOW_ALERTDIALOG_TEXT, new String[]{AppSettings.getString(R.string.ALERTDIALOG_Title_Error),AppSettings.getString(R.string.ALERT_INIT_PURCHASE_ERROR_ANOTHER_SUBSCRIPTION_NOT_BUY_MORE_Message)}, true);
						}
						else
							showConnectionError();
					}
					if (params[2].equals("1")) {	
						String booleanCancel = params[3];
						if (booleanCancel.equals("0")) {
							sendMessage(EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null);
							postMessage(EventType.SHOW_ALERTDIALOG_TEXT, new String[]{AppSettings.getString(R.string.ALERTDIALOG_Title_Error),AppSettings.getString(R.string.ALERT_LMO_Subscription_Cancel_Failed)}, true);
						}
						else
							showConnectionError();
					}

					if (params[2].equals("2")) {	
						String booleanPurchaseLog= params[3];
						if (booleanPurchaseLog.equals("0")) {
							sendMessage(EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null);
							sendMessage(EventType.SHOW_ALERTDIALOG_TEXT, new String[]{AppSettings.getString(R.string.ALERTDIALOG_Title_Error),AppSettings.getString(R.string.LMO_PURCHASE_HISTORY_Could_not_retrieve_purchase_history_because_no_license_was_found_for_this_device)});
						}
						else
							showConnectionError();
					}
					if (params[2].equals("3")) {
						showConnectionError();
					}
					if (params[2].equals("4")) {
						String booleanActivate= params[3];
						if (booleanActivate.equals("0")) {
							sendMessage(EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null);
							sendMessage(EventType.SHOW_ALERTDIALOG_TEXT, new String[]{AppSettings.getString(R.string.LMO_License_Number), AppSettings.getString(R.string.LMO_LICENSE_NUMBER_No_license_found_for_the_entered_license_number)});
						}
						else
							showConnectionError();
					}
				
					return;
				}
			}
			
			else if (msg.startsWith("!90_")) {
				
				// Another sender using the same license ends this session.
				BabyPhone.dismissProgress();
				sendMessage(EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null);
				postMessage(EventType.SHOW_ALERTDIALOG_TEXT, new String[]{AppSettings.getString(R.string.ALERT_OTHER_SENDER_SAME_LICENSE_CONNECTED_Title), AppSettings.getString(R.string.ALERT_OTHER_SENDER_SAME_LICENSE_CONNECTED_Message)}, true);

				return;
			}		
			else if (msg.startsWith("!91_")) { 
				// Parses hours until expiry. Values from 0 to 23 are a warning that only the
				// sender shows, while the receiver ignores it. Any other value ends the session:
				// "!91_5" warns the sender, "!91_-2" shows trial-expired, and "!91_24" or "!91_-1"
				// shows license-expired, with different text on sender and receiver.
				int expirehours = Integer.parseInt(params[1]);
				if (expirehours >= 0 && expirehours <= 23) {
					if (AppSettings.isSender)
						postMessage(EventType.SHOW_ALERTDIALOG_TEXT_WITH_LICENSE_MANAGER_BUTTON, new String[]{AppSettings.getString(R.string.ALERT_LICENSE_EXPIRY_WARNING_Title), AppSettings.getString(R.string.ALERT_LICENSE_EXPIRY_WARNING_Message)}, true);
					else
						return;
				} else {
					BabyPhone.dismissProgress();
					sendMessage(EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null);
					if (expirehours == -2)
						if (AppSettings.isSender)
							postMessage(EventType.SHOW_ALERTDIALOG_TEXT_WITH_LICENSE_MANAGER_BUTTON, new String[]{AppSettings.getString(R.string.ALERT_TRIAL_LICENSE_EXPIRED_Title), AppSettings.getString(R.string.ALERT_TRIAL_LICENSE_EXPIRED_Message)}, true);
						else
							postMessage(EventType.SHOW_ALERTDIALOG_TEXT, new String[]{AppSettings.getString(R.string.ALERT_TRIAL_LICENSE_EXPIRED_Title), AppSettings.getString(R.string.ALERT_TRIAL_LICENSE_EXPIRED_Sender_Message)}, true);
					else
						if (AppSettings.isSender)
							postMessage(EventType.SHOW_ALERTDIALOG_TEXT_WITH_LICENSE_MANAGER_BUTTON, new String[]{AppSettings.getString(R.string.ALERT_LICENSE_EXPIRED_Title), AppSettings.getString(R.string.ALERT_LICENSE_EXPIRED_Message)}, true); 
						else
							postMessage(EventType.SHOW_ALERTDIALOG_TEXT, new String[]{AppSettings.getString(R.string.ALERT_LICENSE_EXPIRED_Title), AppSettings.getString(R.string.ALERT_LICENSE_EXPIRED_Sender_Message)}, true);
				}
				return;
			}
			
			else if (msg.startsWith("!92_")) {
				
				// Acted on only when it arrives on the control connection; from a media channel it
				// is ignored.
				if (receivingThread instanceof ReceiverConnection)
					reconnect(0);
				
				return;
			}
			else if (msg.startsWith("!93_")) {
				
				// On the control connection a sender reconnects, while a receiver closes the
				// session with an alert. The alarm note is added only if alarmOnRemoteQuit is set
				// and the notify type is not "silent".
				if (receivingThread instanceof ReceiverConnection) {
					if (AppSettings.isSender) {
						reconnect(0);
						return;
					}
					BabyPhone.dismissProgress();
					sendMessage(EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null);
					String alertText = AppSettings.getString(R.string.ALERT_SESSION_CLOSED_BECAUSE_OTHER_RECEIVER_REQUESTED_CONNECTION_TO_SENDER_Message);
					if (AppSettings.alarmOnRemoteQuit && !("silent".equals(AppSettings.notifyAlarmTypeString))) {
						alertText = alertText + "\n\n";
						String preferences = AppSettings.getString(R.string.PREF_GEN_Preferences);
						String alarmTitle = AppSettings.getString(R.string.PREF_GEN_ALARMONREMOTEQUIT_Title);
						Context context = AppSettings.appContext;
						// Without an application context the note reads "error".
						alertText = alertText + "("
								+ (context != null ? context.getString(R.string.ALERT_SENDER_LOGOUT_Message_Note_Preferences_ALARM_ON_REMOTE_QUIT, preferences, alarmTitle) : "error")
								+ ")"; 
					}
					// recheck follows alarmOnRemoteQuit, so only with that setting does the app
					// come to the front.
					postMessage(EventType.SHOW_ALERTDIALOG_TEXT, new String[]{AppSettings.getString(R.string.ALERT_SESSION_CLOSED_BECAUSE_OTHER_RECEIVER_REQUESTED_CONNECTION_TO_SENDER_Title), alertText}, AppSettings.alarmOnRemoteQuit );
				}
				return;
			}

			else if (msg.startsWith("!96_")) {
				// Like "!92_", acted on only for the control connection.
				if (receivingThread instanceof ReceiverConnection) {
					reconnect(0);
				}
				return;
			}
			else if (msg.startsWith("!97_")) {

				// Same handling as "!96_".
				if (receivingThread instanceof ReceiverConnection) {
					reconnect(0);
				}
				return;
			}
			else if (msg.startsWith("!98_")) {
				// The sender queues this same "!98_" to a peer whose version does not match, so
				// the peer shows the version dialog.
				BabyPhone.dismissProgress();
				sendMessage(EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null);
				sendMessage(EventType.SHOW_ALERTDIALOG_VERSION_MISMATCH, null);
				return;
			}
			
			else if (msg.startsWith("!99_")) {
				// params[1] is the update link passed to the UI; a message without it throws and
				// is dropped.
				String updateURL = params[1];
				BabyPhone.dismissProgress();
				sendMessage(EventType.SERVER_ERROR_UPDATE_REQUIRED, updateURL);
				return;
			}
			
			else if (AppSettings.isStopped) {
				
				// Peer handshake messages, handled only while AppSettings.isStopped; any other
				// message in that state is ignored. The sender compares the version in field 1
				// with its own: on a match it answers ConnectionReady, otherwise it reconnects and
				// then sends "!98_".
				if (msg.startsWith("+ReceiverStart_")) {
					
					if (AppSettings.isSender && connection != null) {
						String[] tempStr=msg.split("_");
						boolean succ = tempStr[1].equals(AppSettings.appVersion);
						if (succ)
							connection.queueStatus("+ReceiverStart.ConnectionReady_" + (AppSettings.isDebugBuild ? "1" : "0"), true, true, false);
						else {
							reconnect(0);
							// Queued after reconnect, so it goes to whatever connection the field
							// holds once reconnect returns (none once the session has stopped).
							ReceiverConnection newConnection = connection;
							if (newConnection != null)
								newConnection.queueStatus("!98_", true, true, false);
						}
					}	
					// The same port and session values that the built "!4_1_0000_99999_x" grants
					// use.
					receivingThread.portHint = 99999;
					receivingThread.sessionId = "0000";
					return;
				}

				if (msg.startsWith("+ReceiverStart.ConnectionReady_")) {
					String[] tempStr = msg.split("_");
					// Field 1 of ConnectionReady becomes AppSettings.isPaused; only "1" sets it
					// true.
					AppSettings.isPaused = "1".equals(tempStr[1]);
					receivingThread.portHint = 99999;
					receivingThread.sessionId = "0000";
					sendMessage(EventType.SET_CONTENT_VIEW_MAIN, null);
					sendMessage(EventType.TOAST_SHORT, AppSettings.getString(R.string.TOAST_session_joined));
					return;
				}
				return;
			}
		
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Clears pending peer messages, returns a sender to mode 1, stops video and audio with notice
	 * to the peer, drops the audio monitor and the forwarder, then closes the control connection.
	 * With sendEndSession, command 13 goes out as "#12", which the peer's run handles as a logout.
	 * The pause of 2000 ms with forceWait and 200 ms otherwise comes before shutdown. With
	 * reconnect set while running is still true, connect runs again with sleep; otherwise the
	 * session ends.
	 */
	final synchronized void disconnect(boolean forceWait, boolean sendEndSession, boolean reconnect, int sleep) {
		
		messageQueue.removeAllElements();
		
		if (AppSettings.isSender) {
			// Mode 1 sends "aTM_1" to the peer and stops audio while the connection is still open.
			applyTransmissionMode(1);
		}
		stopVideo(true);
		stopAudio(true);
		
		// Clearing running is how the monitor thread is asked to stop.
		if (this.audioProcessor != null) {
			this.audioProcessor.running = false;
			this.audioProcessor = null;
			stopAudio(true);
		}

		if (this.audioPipeline != null) {
			this.audioPipeline.sender = null;
			AudioDispatcher.removeListener(this.audioPipeline);
			this.audioPipeline = null;
		}
		
		if (connection != null)
		{
			if (sendEndSession) {
				sendCommandMessage(13, false);
			}
			try {
				if (forceWait) {
					Thread.sleep(2000);
				} else {
					Thread.sleep(200);
				}
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Checked again after the pause. The closed connection is kept as previousConnection
			// so the next connect can link to it.
			if (connection != null) {
				connection.shutdown();
				previousConnection = connection;
				connection = null;
			}
		}
		// A final stop clears running, which ends run, stops the monitor, starts an
		// UnregisterListenerThread for this object and unmutes.
		if (reconnect && this.running) {
			connect(sleep, false);
		} else {
			running = false;
			if (connectionMonitor!=null) {
				connectionMonitor.running = false;
				connectionMonitor = null;
			}
			
			int sensorNone = SensorRegistry.NONE;
			
			new UnregisterListenerThread(this).start();
			
			MuteController.unmute();
		}
	}

	/**
	 * A postMessage without bringing the app to the front; data must be Serializable.
	 */
	public static void sendMessage(EventType event, Serializable data) {
		postMessage(event, data, false);
	}
	
	/**
	 * Builds an Android Message whose what is the event's ordinal, wraps it in a MessageHolder
	 * with handled set to recheck, and adds it to AppSettings.pendingMessages. With recheck true
	 * the app is brought to the front before the pending messages are dispatched.
	 */
	public static void postMessage (EventType event, Object data, boolean recheck) {
		Message m = Message.obtain();
		m.what = event.ordinal();
		m.obj = data;
		
		if (AppSettings.isDebugBuild) {
		}
		
		// a new toast replaces any toast of the same kind that is still pending
		if (m.what == EventType.TOAST_LONG.ordinal()) {
	        AppSettings.removePendingMessages(EventType.TOAST_LONG);
		}else if (m.what == EventType.TOAST_SHORT.ordinal()) {
	        AppSettings.removePendingMessages(EventType.TOAST_SHORT);
		}

		// Queued even when it cannot be shown right away; dispatchPendingMessages is given the
		// whole pending list.
		MessageHolder holder = new MessageHolder();
		holder.message = m;
		holder.handled = recheck;
		AppSettings.pendingMessages.add(holder);
		if (recheck) {
			AppSettings.bringToFront();
		}
		AppSettings.dispatchPendingMessages();
	}
	
	/**
	 * Modes 1, 2 and 3 are acted on; any other value, after 4 is mapped, changes nothing except
	 * the final update of lastTransmissionState. If 4 comes before any other mode was recorded,
	 * lastTransmissionState is 0 and the call does nothing.
	 */
	final void applyTransmissionMode(int m) {
		// 4 restores the mode that was active before mode 3
		if (m == 4)
			m = lastTransmissionState;
		
        if ((m == 1) || (m == 2) || (m == 3)) {
			
			// A sender first tells the peer the new mode, replacing any "aTM_" still queued, then
			// changes its own audio to match.
			if (AppSettings.isSender) {
                removeQueued("aTM_", true);
				sendRaw("aTM_" + m);
				
                // Leaving mode 3 on the sender: polls every 50 ms for at most 3 seconds until the
                // playback buffer is empty and the AudioTrack head has passed the last written
                // position, but never sooner than 350 ms after AppSettings.lastStartupTime. A
                // missing channel, worker or buffer ends the wait at once.
                if (transmissionMode == 3) {
					// let buffered playback finish, for at most 3 seconds
					long startMillis = System.currentTimeMillis();
					while (System.currentTimeMillis() < 3000 + startMillis) {
						AudioChannel channel = this.audioTransmitter;
						if (channel == null)
							break;
						AudioPlaybackThread worker = channel.worker;
						if (worker == null)
							break;
						JitterBuffer ringBuffer = worker.jitterBuffer;
						if (ringBuffer == null)
							break;
						if (ringBuffer.available() <= 0) {
							AudioPlaybackThread playback = this.audioTransmitter.worker;
							AudioTrack audioTrack = playback.audioTrack;
							if ((audioTrack == null || audioTrack.getPlaybackHeadPosition() > playback.lastWrittenBytes)
									&& System.currentTimeMillis() - AppSettings.lastStartupTime >= 350)
								break;
						}
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
						}
					}
					
					// Stops the playback worker after the wait.
					AudioChannel channel = this.audioTransmitter;
					if (channel != null) {
						AudioPlaybackThread worker = channel.worker;
						if (worker != null) {
							worker.running = false;
							channel.worker = null;
						}
					}
					
					// Discards unread monitor frames by moving readIndex up to writeIndex under
					// the buffer's lock; a closed buffer is left alone.
					if (this.audioProcessor != null && this.audioProcessor.buffer != null) {
						FrameRingBuffer buff = this.audioProcessor.buffer;
						buff.lock.lock();
						if (!buff.closed)
							buff.readIndex = buff.writeIndex;
						buff.lock.unlock();
					}

					// Restores the volume fraction saved on entry to mode 3.
					VolumeController.setVolume(volumeLevel,false,false);
				}
				this.transmissionMode = m;
                // Entering mode 3: starts audio if needed, discards stale transmit frames, starts
                // recording and saves the current volume as a fraction before setting it to full.
                // With a current volume of 6 and a maximum of 15, the fraction 0.4 is saved.
                if (m == 3) {
					
					if (!this.audioStarted)
						startAudioSession();
					if (this.audioTransmitter != null &&
							this.audioTransmitter.ringBuffer != null) {
						JitterBuffer buff = this.audioTransmitter.ringBuffer;
						buff.lock.lock();
						if (!buff.closed)
							buff.readIndex = buff.writeIndex;
						buff.lock.unlock();
					}
					if (this.audioTransmitter != null)
						this.audioTransmitter.startRecording();
					
					this.volumeLevel = VolumeController.getCurrentVolume() * 1.0 / VolumeController.getMaxVolume();
					VolumeController.setVolume(1.0,false,false);
				}
				// Mode 2 only makes sure audio is running, and mode 1 stops it and tells the peer.
				if (m == 2 && !this.audioStarted)
					startAudioSession();
                if (m == 1)
					stopAudio(true);
				
			} else {
				
                // On a receiver, leaving mode 3 removes the forwarder, discards stale frames and
                // restarts recording.
                if (this.transmissionMode == 3) {
					if (this.audioPipeline != null) {
						this.audioPipeline.sender = null;
						AudioDispatcher.removeListener(this.audioPipeline);
						this.audioPipeline = null;
					}
					if (this.audioTransmitter != null && this.audioTransmitter.ringBuffer != null) {
						JitterBuffer buff = this.audioTransmitter.ringBuffer;
						buff.lock.lock();
						if (!buff.closed)
							buff.readIndex = buff.writeIndex;
						buff.lock.unlock();
					}
					
					if (this.audioTransmitter != null)
						this.audioTransmitter.startRecording();
				}
				this.transmissionMode = m;

				// Only a receiver posts the mode change to the UI.
				postMessage(EventType.AUDIO_UPDATE_TRANSMISSIONMODE, m, false);
				
                // Entering mode 3 on a receiver stops the playback worker and registers an
                // AudioForwarder bound to this session; other modes restart recording when no
                // worker exists.
                if (m == 3) {
					if (this.audioTransmitter != null && this.audioTransmitter.worker != null) {
						this.audioTransmitter.worker.running = false;
						this.audioTransmitter.worker = null;
					}
					AudioForwarder forwarder = new AudioForwarder();
					forwarder.sender = this;
					AudioDispatcher.addListener(forwarder);
					this.audioPipeline = forwarder;
				} else {
					if (this.audioTransmitter != null && this.audioTransmitter.worker == null) {
						this.audioTransmitter.startRecording();
					}
				}
			}
		}
        // Keeps the last mode other than 3 for the mode 4 request: after 2, then 3, then 4, the
        // final mode is 2 again.
        if (this.transmissionMode != 3)
			this.lastTransmissionState = this.transmissionMode;
	}
	
	/**
	 * A sender posts its own startTime. A receiver posts startTime with elapsedOffset once an
	 * offset is known; before that it sends command 25 as "#24". The peer answers "dA_n", which
	 * run turns into elapsedOffset before calling this method again, which then posts.
	 */
	final void updateTimerState() {
		if (AppSettings.isSender)
		{
			EventType setTimerStateEvent = EventType.SET_TIMER_STATE;
	        AppSettings.removePendingMessages(setTimerStateEvent);
			postMessage(setTimerStateEvent, new long[]{startTime}, false);
		} else if (this.elapsedOffset != 0) {
			EventType setTimerStateEvent = EventType.SET_TIMER_STATE;
	        AppSettings.removePendingMessages(setTimerStateEvent);
			postMessage(setTimerStateEvent, new long[]{startTime, elapsedOffset}, false);
		} else {
			sendCommandMessage(25, true);
		}
	}
	
	/**
	 * Without an acknowledged control connection, audio is stopped and audioStarted stays false,
	 * so a sender's run loop tries again every 50 ms. When the audio channel is missing,
	 * disconnected or unacknowledged, a sender asks for a type 1 channel, or builds the grant
	 * itself while stopped, and a receiver sends command 8 as "#7", which the peer's run handles
	 * by calling startAudioSession.
	 */
	synchronized final void startAudioSession() {
		if (connection == null || !connection.gotAck) {
			stopAudio(true);
			return;
		}
		else if (audioTransmitter == null || audioTransmitter.isDisconnected() || !audioTransmitter.gotAck) {
			stopAudio(false);
			if (AppSettings.isSender && connection  != null) {
				if (AppSettings.isStopped) {
					handleServerMessage(connection , 99999, "!4_1_0000_99999_1");
				} else {
					connection.queueStatus("4_" + connection.sessionId + "_1_" + AppSettings.appVersion, false, true, false);
				}
			} else {
				// Removes any pending "#7" and "#8" so the request is not queued twice.
				queueCommand(8);
				queueCommand(9);
				sendCommandMessage(8, false);
			}
		}
		// Set even while the channel is still pending, so run does not send a new request on every
		// pass.
		audioStarted = true;
	}
	
	/**
	 * Stops any existing monitor first; only a sender gets a new one. The new monitor starts with
	 * thresholds 0.1 and 0.25, and notifyIntervalFrames of -1 until an "aFCN_" message sets it.
	 * Its ring buffer holds 25 frames of 160 samples each, and the monitor is registered with
	 * AudioDispatcher before its thread starts.
	 */
	final void startAudioLevelMonitor() {
		if (audioProcessor!=null) {
			audioProcessor.running = false;
			audioProcessor = null;
			stopAudio(true);
		}
		if (AppSettings.isSender) {
			AudioLevelMonitor monitor = new AudioLevelMonitor();
			monitor.running = true;
			monitor.threshold = 0.1;
			monitor.peakThreshold = 0.25;
			monitor.forceNotify = false;
			monitor.loudCount = 0;
			monitor.quietCount = 0;
			monitor.notifyIntervalFrames = -1;
			monitor.frameCounter = 1;
			monitor.lastAlertTime = 0;
			monitor.lastCalibrationRequest = 0;
			monitor.calibrating = false;
			monitor.calibrationStart = 0;
			monitor.owner = this;
			FrameRingBuffer newBuffer;

			newBuffer = new FrameRingBuffer();
			newBuffer.readIndex = 0;
			newBuffer.writeIndex = 0;
			newBuffer.closed = false;
			newBuffer.frames = new short[25][160];
			newBuffer.frameSizes = new int[25];
			newBuffer.lock = new FairLock();
			
			monitor.buffer = newBuffer;
			AudioDispatcher.addListener(monitor);
			monitor.start();
			audioProcessor = monitor;
		}
	}

	/**
	 * Replaces any audio channel without telling the peer, and marks audio as started before the
	 * channel runs.
	 */
	synchronized final void startAudioTransmission(String sessionUID, int port) {
		stopAudio(false);
		audioStarted = true;
		
		AudioChannel trThread = new AudioChannel(AppSettings.secondaryPort,false,this,port,sessionUID,"audioTransmitter");
		trThread.frameBuffer = new byte[160];
		trThread.outputFrame = new byte[660];
		// Called with one argument, this raises the priority of the calling thread, not of
		// trThread.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		
		// Recording starts at once on a receiver outside mode 3 and on a sender in mode 3.
		if ((!AppSettings.isSender && transmissionMode != 3) || (AppSettings.isSender && transmissionMode == 3))
			trThread.startRecording();
		trThread.start();
		audioTransmitter = trThread;
		if (AppSettings.isSender) {
			// The sender passes the port and session on to the peer, whose run calls
			// startAudioTransmission with them.
			sendRaw("sAT_" + port + "_" + sessionUID);
		}
		
		// A receiver with the transmission alarm, in mode 1, posts the started event with recheck
		// true, replacing a pending one.
		if (!AppSettings.isSender && AppSettings.audioTransmissionAlarm && this.transmissionMode==1) {
			EventType eventType = EventType.AUDIO_TRANSMISSIONALARM_TRANSMISSION_STARTED;
	        AppSettings.removePendingMessages(eventType);
			postMessage(eventType, null, true);
		}
	}
	
	/**
	 * Replaces any video channel without telling the peer; a sender relays the port and session as
	 * "sVT_" so that the peer opens the same channel.
	 */
	final synchronized void startVideoStreamer(String sessionUID, int port) {
		stopVideo(false);
		
		videoStreamer = new VideoStreamer(AppSettings.tertiaryPort, this, port, sessionUID);
		if (AppSettings.isSender) {
			sendRaw("sVT_" + port + "_" + sessionUID);
		}
		postMessage(EventType.VIDEO_START, null, false);
	}

	/**
	 * Removes any pending packet equal to "#" plus the command's index (command - 1), so that
	 * command is not queued twice.
	 */
	final void queueCommand(int command) {
		removeQueued("#"+(command - 1),false);
	}
	
	/**
	 * Walks a clone of the connection's packet Vector so removals do not disturb the loop, and
	 * decodes each packet as UTF-8. With beg true it drops packets starting with s, otherwise only
	 * packets equal to s. Without a connection or a packet list it does nothing.
	 */
	final void removeQueued(String s, boolean beg) {
		ConnectionThread conn = connection;
		Vector packets = conn == null ? null : conn.packets;
		if (packets==null)
			return;

		try {
			for (byte[] b : (Vector<byte[]>) packets.clone()) {
				String s2 = new String(b, "UTF-8");
				if ((beg && s2.startsWith(s)) || (!beg && s2.equals(s)))
					packets.removeElement(b);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Command numbers are one above the wire index: command 13 is sent as "#12". With q true, any
	 * pending copy is removed first.
	 */
	final void sendCommandMessage(int m, boolean q) {
		if (q)
			queueCommand(m);
		sendRaw("#" + (m - 1));
	}
	
	/**
	 * Reads the field once; with no connection the packet is silently dropped.
	 */
	final void sendRaw(String s) {
		try {
			ConnectionThread conn = connection;
			if (conn != null) 
				conn.sendPacket(s.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the preview size, a fixed 90, the night mode flag, the frame interval, the snapshot
	 * duration and the maximum resolution as "vS_" fields. The peer's run reads them in that
	 * order, so the 90 becomes its jpegQuality. Nothing is sent without a video channel.
	 */
	final void sendVideoState() {
		if (videoStreamer!=null) {
			String command = "vS_" + AppSettings.previewWidth + "_" + AppSettings.previewHeight + "_" + "90";
			if (AppSettings.videoReceiverNightMode)
				command += "_1";
			else
				command += "_0";
			
			command += "_" + AppSettings.videoReceiverTimeBetweenSendingVideoFramesInMilliSeconds + "_" + AppSettings.videoReceiverDurationSendMultipleSnapshotsInMilliSeconds + "_" + AppSettings.videoTransmissionMaxResolution;

		    sendRaw(command);
		    postMessage(EventType.SET_INVISIBLE_VIDEOBUTTONSTRETCH, null, false);
		}
	}
	
	final synchronized void takeSnapshot(String mode) {
		// A sender without a camera sends command 7 as "#6"; the peer's run handles it with the
		// no-camera dialog.
		if (AppSettings.isSender && !AppSettings.isCameraAvailable) {
			queueCommand(7);
			sendCommandMessage(7, false);
		} else {
			if (connection != null && connection.gotAck) {
				// A usable streamer means nothing is done; otherwise the sender asks for a type 0
				// channel and keeps mode for the grant, or builds the grant itself while stopped.
				if (videoStreamer == null || videoStreamer.isDisconnected() || !videoStreamer.gotAck) {
					stopVideo(false);
					if (AppSettings.isSender) {
						ConnectionThread conn = connection;
						if (conn != null) {
							this.snapshotMode = mode;
							if (AppSettings.isStopped) {
								handleServerMessage(conn, 99999, "!4_1_0000_99999_0");
								return;
							}
							conn.queueStatus("4_" + conn.sessionId + "_0_" + AppSettings.appVersion, false, true, false);
							return;
						}
					}
					// A receiver sends command 1 as "#0", so the peer's run calls takeSnapshot
					// there.
					queueCommand(1);
					queueCommand(2);
					sendCommandMessage(1, false);
				}
			} else {
				// Without an acknowledged connection, any video is stopped and the peer is
				// notified.
				stopVideo(true);
			}
		}
	}
	
	/**
	 * With f true the peer gets command 2 as "#1", which its run handles with stopVideo(false), so
	 * the stop is not echoed back. Nothing happens when no streamer exists.
	 */
	final synchronized void stopVideo(boolean f) {
		if (videoStreamer != null) {
			videoStreamer.shutdown();
			videoStreamer = null;
			if (f) {
				queueCommand(1);
				queueCommand(2);
				sendCommandMessage(2, false);
			}
			postMessage(EventType.VIDEO_REGISTER_CAMERA_PREVIEWCALLBACK, null, false);
			postMessage(EventType.VIDEO_STOP, null, false);
		}
	}
	
	/**
	 * With f true the peer gets command 9 as "#8", handled there by stopAudio(false). audioStarted
	 * is cleared, and a receiver with the alarm posts the stopped event, even when no channel
	 * existed.
	 */
	final synchronized void stopAudio(boolean f) {
		if (audioTransmitter != null) {
			audioTransmitter.shutdown();
			audioTransmitter = null;
			if (f) {
				queueCommand(8);
				queueCommand(9);
				sendCommandMessage(9, false);
			}
		}
		audioStarted = false;
		
		if (!AppSettings.isSender && AppSettings.audioTransmissionAlarm) {
			EventType eventType = EventType.AUDIO_TRANSMISSIONALARM_TRANSMISSION_STOPPED;
			AppSettings.removePendingMessages(eventType);
			postMessage(eventType, null, false);
		}
	}

	/**
	 * The argument reaches connect as the sleep value of the new connection; no end-session
	 * command is sent, and the pause before shutdown is 200 ms.
	 */
	final void reconnect(int port) {
		disconnect(false, false, true, port);
	}
	
	@Override
	public final void run() {
		// Each pass handles at most one message; the 50 ms sleep applies only when the queue was
		// empty.
		while (running) {
			if (AppSettings.isSender) {
				if ( (transmissionMode == 3 ||
						transmissionMode == 2)
						&& !audioStarted)
					startAudioSession();
			}
			String s = null;
			synchronized (messageQueue) {
				if (messageQueue.size()>0)
					s = (String)messageQueue.firstElement();
			}
			if (s != null) 
			{
				
				// "#n" messages carry command indexes; anything outside 0 to 24, or not a number,
				// becomes -1 and falls to default.
				if (s.startsWith("#")) {
					// "#n": command index sent by the remote device
					int command = -1;
					try {
						int index = Integer.parseInt(s.substring(1));
						if (index >= 0 && index < 25)
							command = index;
					} catch (NumberFormatException e) {
					}
					switch (command) {
						case 0:
							takeSnapshot(null);
							break;
						case 1:
							stopVideo(false);
							break;
						case 2:
							if (videoStreamer == null)
								takeSnapshot(null);
							else
								videoStreamer.beginSession();
							break;
						case 3:
							if (videoStreamer == null)
								takeSnapshot("multiple");
							else
								videoStreamer.endSession();
							break;
						case 4:
							postMessage(EventType.VIDEO_TAKE_MULTIPLE_SNAPSHOTS_FINISHED, null, false);
							break;
						case 5:
							sendVideoState();
							break;
						case 6:
							postMessage(EventType.VIDEO_STOP, null, false);
							if (!AppSettings.isPaused && AppSettings.isStopped) {
								postMessage(EventType.SHOW_ALERTDIALOG_TEXT, new String[]{AppSettings.getString(R.string.ALERT_NO_SENDER_CAMERA_FOUND_Title),
										AppSettings.getString(R.string.ALERT_NO_SENDER_CAMERA_FREE_VERSION_NO_CAMERA_SUPPORT_Message)}, false);
								break;
							}
							postMessage(EventType.SHOW_ALERTDIALOG_TEXT, new String[]{AppSettings.getString(R.string.ALERT_NO_SENDER_CAMERA_FOUND_Title),
									AppSettings.getString(R.string.ALERT_NO_SENDER_CAMERA_FOUND_Message)}, false);
							break;
						case 7:
							startAudioSession();
							break;
						case 8:
							stopAudio(false);
							break;
						case 9:
							postMessage(EventType.SHOW_ALERTDIALOG_TEXT, new String[]{AppSettings.getString(R.string.ALERT_AUDIORECORDER_INIT_FAILED_Title),
									AppSettings.getString(R.string.ALERT_AUDIORECORDER_MIC_FAILED_ON_SENDER)}, true);
							break;
						case 10:
							removeQueued("aTM_", true);
							sendRaw("aTM_" + transmissionMode);
							break;
						case 11:
							sendRaw("aFCN_25");
							break;
						// Index 12 is the peer's logout. A sender stays up in mode 1 and calls
						// connectLoop on its connection, while a receiver leaves the main session
						// and shows the logout alert.
						case 12:
							stopAudio(false);
							stopVideo(false);
							
							if (AppSettings.isSender) {
								applyTransmissionMode(1);
								postMessage(EventType.TOAST_SHORT, AppSettings.getString(R.string.TOAST_RECEIVER_LOGGED_OUT), false);
								ReceiverConnection conn = connection;
								if (conn != null) {
									conn.connectLoop();
								}
								break;
							}
							
							AppSettings.setInMainSession(false);
							
							postMessage(EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null, false);
							
							String alertText = AppSettings.getString(R.string.ALERT_SENDER_LOGOUT_Message);
							if (AppSettings.alarmOnRemoteQuit && !("silent".equals(AppSettings.notifyAlarmTypeString))) {
								alertText = alertText + "\n\n";
								String preferences = AppSettings.getString(R.string.PREF_GEN_Preferences);
								String alarmTitle = AppSettings.getString(R.string.PREF_GEN_ALARMONREMOTEQUIT_Title);
								Context context = AppSettings.appContext;
								alertText = alertText + "("
										+ (context != null ? context.getString(R.string.ALERT_SENDER_LOGOUT_Message_Note_Preferences_ALARM_ON_REMOTE_QUIT, preferences, alarmTitle) : "error")
										+ ")"; 
							}
							postMessage(EventType.SHOW_ALERTDIALOG_TEXT, new String[]{AppSettings.getString(R.string.ALERT_SENDER_LOGOUT_Title), alertText}, AppSettings.alarmOnRemoteQuit);
							break;
						// Indexes 14 to 16 and 21 call activity methods by name through
						// AppSettings.
						case 14:
							AppSettings.invokeActivityMethod("remoteBabyphone_onpause", null);
							break;
						case 15:
							AppSettings.invokeActivityMethod("remoteBabyphone_onresume", null);
							break;
						case 16:
							AppSettings.invokeActivityMethod("startBabyPhoneActivity", null);
							break;
						// Indexes 17 to 20 drive the torch: a sender switches it or reports its
						// state, while a receiver stores 1, 0 or -1.
						case 17:
							if (AppSettings.isSender) {
								postMessage(EventType.VIDEO_TORCH_SWITCH_ON_OFF,Boolean.TRUE,false);
								break;
							}
							AppSettings.setTorchState(1);
							break;
						case 18:
							if (AppSettings.isSender) {
								postMessage(EventType.VIDEO_TORCH_SWITCH_ON_OFF,Boolean.FALSE,false);
								break;
							}
							AppSettings.setTorchState(0);
							break;
						case 19:
							if (!AppSettings.isSender) {
								AppSettings.setTorchState(-1);
							}
							break;
						case 20:
							if (AppSettings.isSender) {
								BabyPhone.sendTorchState();
							}
							break;
						case 21:
							AppSettings.invokeActivityMethod("sendBatteryLevelToRemoteDevice", null);
							break;
						case 22:
							if (AppSettings.isSender) {
								if (AppSettings.isSender) {
									removeQueued("snT_", true);
									sendRaw("snT_" + this.temperatureValue);
								}
							}
							break;
						case 23:
							if (AppSettings.isSender) {
								if (AppSettings.isSender) {
									removeQueued("snH_", true);
									sendRaw("snH_" + this.humidity);
								}
							}
							break;
						// Rounds to whole seconds: 61,499 ms since startTime sends "dA_61".
						case 24:
							long elapsedSeconds = Math.round((System.currentTimeMillis() - startTime) / 1000.0);

							removeQueued("dA_", true);
							sendRaw("dA_" + elapsedSeconds);
							break;
						default:
							break;
					}
				} else {
				
					// Copies the peer's preview settings into the streamer in the field order used
					// by sendVideoState. A deadline is set only when none is pending, which is
					// when the deadline field holds Long.MAX_VALUE.
					if (s.startsWith("vS_")) {
						String[] params = s.split("_");
						if (videoStreamer != null) {
							videoStreamer.maxWidth = Integer.valueOf(params[1]);
							videoStreamer.maxHeight = Integer.valueOf(params[2]);
							
							videoStreamer.jpegQuality = Integer.valueOf(params[3]); 
							videoStreamer.grayscale = Integer.valueOf(params[4]) != 0;
							videoStreamer.frameIntervalMillis  = Long.valueOf(params[5]);
							videoStreamer.previewDurationMillis = Long.valueOf(params[6]);
							videoStreamer.resolution= params[7];
							
							if (videoStreamer.previewDeadline==Long.MAX_VALUE)
								videoStreamer.previewDeadline = System.currentTimeMillis() + videoStreamer.previewDurationMillis;
							videoStreamer.lastSendTime = 0;
						}
					}
						
					// Applies the peer's mode on this side; on a receiver this takes the branch
					// that does not send "aTM_" back.
					if (s.startsWith("aTM_")) {
						String[] params = s.split("_");
						applyTransmissionMode(Integer.valueOf(params[1]));
					}
					
					// Sets how often the monitor notifies; negative values are ignored, and index
					// 11 asks for 25.
					if (s.startsWith("aFCN_")) {
						String[] params = s.split("_");
						if (audioProcessor != null) {
							int number = Integer.valueOf(params[1]);
							if (number >= 0)
								audioProcessor.notifyIntervalFrames = number;
						}
					}
								
					// The peer's channel announcement; a bad port number is ignored.
					if (s.startsWith("sVT_")) {
						String[] params = s.split("_");
						try {
							int port = Integer.valueOf(params[1]);
							startVideoStreamer(params[2], port);
						} catch (NumberFormatException e) {
						}
					}
					
					if (s.startsWith("sAT_")) {
						String[] params = s.split("_");
						try {
							int port = Integer.valueOf(params[1]);
							startAudioTransmission(params[2], port);
						} catch (NumberFormatException e) {
						}
					} 

					// Only a sender applies a peer's alert threshold, and never below the base
					// threshold: "aS_0.05" with a threshold of 0.1 gives 0.1. The monitor is then
					// forced to notify.
					if (s.startsWith("aS_") && AppSettings.isSender) { 
						String[] params = s.split("_");
						if (audioProcessor != null){
							double alertThreshold = Double.valueOf(params[1]);
							if (alertThreshold < audioProcessor.threshold)
								alertThreshold = audioProcessor.threshold;
							audioProcessor.peakThreshold = alertThreshold;
							audioProcessor.forceNotify = true;
						}
					}
					
					if (s.startsWith("a_")) {
						AppSettings.setAudioLevel(Double.valueOf(s.split("_")[1]));
					} 

					// The level is a fraction shown as a percent: "bW_0.15" shows 15%.
					if (s.startsWith("bW_") ) {
						String[] str = s.split("_");
						postMessage(EventType.SHOW_ALERTDIALOG_TEXT, new String[]{AppSettings.getString(R.string.ALERT_BATTERY_Title), AppSettings.getString(R.string.ALERT_BATTERY_Message_Sender_Battery) + " " + Math.round(Double.valueOf(str[1]).doubleValue() * 100) + "%"}, true);
					}
					// The newest battery level replaces any pending one; the sensor messages below
					// do the same.
					if (s.startsWith("b_")) 
					{
						String[] str;
						str = s.split("_");
						AppSettings.removePendingMessages(EventType.SET_REMOTE_DEVICE_BATTERY_LEVEL);
						postMessage(EventType.SET_REMOTE_DEVICE_BATTERY_LEVEL,Float.valueOf(str[1]), false);
					}
					if (s.startsWith("snT_")) {
						final String[] str;
						str = s.split("_");
						AppSettings.removePendingMessages(EventType.SENSOR_MEASUREMENT_AMBIENT_TEMPERATURE); 
						postMessage(EventType.SENSOR_MEASUREMENT_AMBIENT_TEMPERATURE,str[1], false);
					}
					if (s.startsWith("snH_")) {
						final String[] str;
						str = s.split("_");
						AppSettings.removePendingMessages(EventType.SENSOR_MEASUREMENT_RELATIVE_HUMIDITY); 
						postMessage(EventType.SENSOR_MEASUREMENT_RELATIVE_HUMIDITY,str[1], false);									
					}
					
					// Turns the peer's elapsed seconds into a start offset and updates the timer;
					// a bad number is ignored.
					if (s.startsWith("dA_")) {
						String[] params = s.split("_");
						try {
							long elapsedSeconds = Long.parseLong(params[1]);
							elapsedOffset = System.currentTimeMillis()-elapsedSeconds*1000;
							updateTimerState();
						}
						catch (NumberFormatException e) {
						}
					}
				}

				// Reads the field again, because connect may have replaced the queue while the
				// message was being handled; the head is removed only if it still equals s.
				// continue skips the sleep, so queued messages are handled back to back.
				synchronized (messageQueue) {
					if (messageQueue.size() > 0 && ((String) messageQueue.firstElement()).equals(s))
						messageQueue.removeElementAt(0);
					continue;
				}
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Polls the control connection every second. reconnecting becomes true once a connection has
	 * been acknowledged. When that connection is lost, reconnectDeadline is set to 10 seconds
	 * ahead. Loss alerts start more than 5 seconds past that point, repeat at most every 5 seconds
	 * and carry the seconds elapsed since it: a loss at 0 s first alerts after about 15 s, with
	 * "5".
	 */
	final class ConnectionMonitor extends Thread {
		boolean running = true;
		boolean reconnecting = false;
		long reconnectDeadline = -1;
		long lastAlert = 0;
		
		@Override
		public final void run() {
			while (running) {
				ConnectionThread conn = connection;
				boolean bringToFront = true;
				if (conn != null && conn.gotAck) {
					// True on the first acknowledgment and on recovery from a timed loss; both
					// post the reconnected event and clear pending loss alerts.
					if (reconnectDeadline != -1 || !reconnecting)
					{
						reconnectDeadline = -1;
						AppSettings.removePendingMessages(EventType.CONNECTION_ERROR_LOST_FOR_XX_SECONDS);
						AppSettings.removePendingMessages(EventType.CONNECTION_ERROR_AUTOMATICALLY_RECONNECTED);
						postMessage(EventType.CONNECTION_ERROR_AUTOMATICALLY_RECONNECTED, null, false);
						AppSettings.sendSenderRestartMessages(false);
					}
					reconnecting = true;
				}
				else if (reconnectDeadline==-1)
				{
					if (reconnecting)
						reconnectDeadline = System.currentTimeMillis()+10000;
				}
				else if (System.currentTimeMillis()-reconnectDeadline > 5000 && System.currentTimeMillis() - lastAlert > 5000)
				{
					// Ten seconds without an alert resets the dialog flag. While the dialog shows,
					// or within the extra notification time past the deadline, alerts do not bring
					// the app to the front.
					if (System.currentTimeMillis()-lastAlert > 10000)
						AppSettings.connectionLostDialogShowing = false;
					if (AppSettings.connectionLostDialogShowing || System.currentTimeMillis()-reconnectDeadline <= AppSettings.brokenConnectionNotificationExtraTimeInSeconds*1000)
						bringToFront = false;
					AppSettings.removePendingMessages(EventType.CONNECTION_ERROR_LOST_FOR_XX_SECONDS);
					postMessage(EventType.CONNECTION_ERROR_LOST_FOR_XX_SECONDS,String.valueOf((System.currentTimeMillis()-reconnectDeadline)/1000), bringToFront);
					lastAlert = System.currentTimeMillis();
				}

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
}
