/*
 * Activity that starts a device either as a sender, over a Wi-Fi network or Wi-Fi Direct, or as a
 * receiver that connects to a typed or discovered sender address. Screen changes arrive through
 * showScreen, which builds the sender mode choice or the receiver address screen, turns Wi-Fi on
 * when needed and runs sender discovery for up to 30 seconds. Background work reports back by
 * posting command strings through SessionThread, and ServiceMessageHandler turns them into list
 * entries, alerts or Wi-Fi Direct steps. Each start attempt first saves its configuration in
 * AppSettings, so connectToSession can replay it after a permission prompt or from an earlier
 * session.
 */
package com.belneto.wifibabymonitor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torvofen.AutoResizeTextView;
import com.torvofen.BabyPhone;
import com.torvofen.AppSettings;
import com.torvofen.PermissionHelper;
import com.torvofen.ProgressDialogHelper;
import com.torvofen.SessionThread;
import com.belneto.wifibabymonitor.free.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

import rangehelp.RangeHelpDialog;

@SuppressWarnings("deprecation")
public class WiFiBabyMonitor extends BabyPhone {

	public static final int INITIAL_STATE = 0;

	/**
	 * Keeps Wi-Fi out of power save. It is held only while the main session runs, released on
	 * other screens and on destroy, and stays null when there is no WifiManager.
	 */
	private WifiManager.WifiLock wifiLock = null;
	/**
	 * Built once in onCreate when the device passes isNotAmazon and offers the P2P service; it
	 * stays null otherwise, and every Wi-Fi Direct path checks for that.
	 */
	P2pServiceDiscovery wifiDirectController = null;

	/**
	 * Backs the sender list view: discovered sender names plus the two marker entries for search
	 * finished and enable Wi-Fi Direct discovery. Every change must be followed by
	 * notifyDataSetChanged on the adapter.
	 */
	ArrayList<String> senderIpList;
	ArrayAdapter<String> senderIpAdapter;

    /**
     * Adds handling for WIFI_BABY_MONITOR_MESSAGE, whose payload is a command string; every
     * message is passed to super first. Any exception, such as a payload that is not a String, is
     * printed and dropped.
     */
    final class ServiceMessageHandler extends MessageHandler
    {
        @Override
        public void handleMessage(Message msg)
        {
        	super.handleMessage(msg);

    		try
    		{
    			// msg.what indexes EventType.values(), so posters must send the enum's ordinal.
    			switch (EventType.values()[msg.what])
    			{
    			case WIFI_BABY_MONITOR_MESSAGE:
    				if ( ( (String)msg.obj ).equals("Receiver-Start-Connect-Error") ) {
    					showDefaultAlert(new String[]{getString(R.string.ALERTDIALOG_Title_Error), getString(R.string.ALERT_RECEIVER_CONNECT_TO_SENDER_IP_FAILED_Message)});
                    }
    				else if ( ( (String)msg.obj ).equals("ServerSocket-BindException") ) {
    					showDefaultAlert(new String[]{getString(R.string.ALERTDIALOG_Title_Error), getString(R.string.ALERT_SENDER_BINDEXCEPTION_Message)});
                    }
    				else if ( ( (String)msg.obj ).equals("Discovery-Finished-After-Predefined-Time") ) {
    					// Posted by the discovery thread in showScreen when its window ends. It
    					// hides the spinner and appends the finished marker, which the item click
    					// handler treats in its own way.
    					View spinner = findViewById(R.id.listViewSenderIPsProgressBar); if ( spinner != null ) spinner.setVisibility( View.INVISIBLE );
    					senderIpList.add(getString(R.string.SARESIP_Automatic_Search_Finished));
                        senderIpAdapter.notifyDataSetChanged();
                    }
    				else if ( ( (String)msg.obj ).equals("Discovery-Show-Entry-Enable-WiFi-Direct-Discovery-Request-Required-Permission") ) {
                        // Adds the entry whose click asks for the Wi-Fi Direct permission with
                        // request code 5.
                        senderIpList.add(P2pServiceDiscovery.discoveryEnableText);
                        senderIpAdapter.notifyDataSetChanged();
                    }
    				else if ( ( (String)msg.obj ).startsWith("Discovery_SenderName_") ) {
    					try
    					{
    						// The limit of 3 keeps underscores in the name:
    						// "Discovery_SenderName_My_Phone" gives "My_Phone". A name that is
    						// already listed is not added twice.
    						String senderName = ( (String)msg.obj ).split("_", 3)[2];

                            if ( !senderIpList.contains(senderName) ) {
                            senderIpList.add(senderName);
                            senderIpAdapter.notifyDataSetChanged();
                            }
    					}
    					catch (ArrayIndexOutOfBoundsException e) { e.printStackTrace(); }
                    }
    				else if ( ( (String)msg.obj ).startsWith("WifiDirectCleanupOnStopController") ) {
    					// Expects "WifiDirectCleanupOnStopController_true" or "_false"; any other
    					// part count does nothing. With "true" the new thread waits 2 s, then
    					// resets the group and unregisters the network, so the handler itself
    					// never blocks.
    					final String[] parts = ((String)msg.obj).split("_");
    					if ( parts.length == 2 ) new Thread(new Runnable() { public void run()
    					{
            				if ( Boolean.valueOf(parts[1]) ) try { Thread.sleep(2000); } catch (InterruptedException e) { }

            				if ( outerMonitor().wifiDirectController != null )
            				{
            					outerMonitor().wifiDirectController.resetGroup();
            					outerMonitor().wifiDirectController.unregisterNetwork();
            				}
    					} }).start();
                    }
    				else if ( ( (String)msg.obj ).startsWith("WifiDirect-Use-Alternative-Connection-Mode") ) {
    					// Replaces connecting dialog 1004 with a please-wait progress dialog for
    					// the mode switch.
    					ProgressDialogHelper.dismissProgressDialog(WiFiBabyMonitor.this, 1004);
    					showProgressDialog(getString(R.string.ALERT_WIFIDIRECT_BUTTON_USE_ALT_CONNECTIVITY), getString(R.string.PROGRESS_Please_Wait) + "...", false);

    					// The limit of 2 keeps the whole address after the first underscore,
    					// including any underscores inside it.
    					String[] parts = ((String)msg.obj).split("_", 2);

    					// The alternative route is tried only for a device the controller reports
    					// as complete; otherwise the user is sent back with a reset-and-retry
    					// error.
    					if ( outerMonitor().wifiDirectController != null && parts.length == 2 && wifiDirectController.isDeviceComplete(parts[1]) )
    					{
        					wifiDirectController.unregisterReceiver(outerMonitor());
        					wifiDirectController.requestConnection(parts[1], new P2pServiceDiscovery.ConnectCallback() { @Override public void onResult(P2pServiceDiscovery.ReceiverGuard params)
        					{
        						if ( params.enabled )
        						{
                                    // On success the progress dialog closes, showProgress runs,
                                    // and the receiver controller starts against the host returned
                                    // in the result, just as in MonitorConnectCallback.
                                    dismissProgress();

                                    outerMonitor().showProgress();
                                    AppSettings.customServerHost = params.tag;
                                    AppSettings.startController("+ReceiverStart_" + AppSettings.appVersion);
        						}
        						else
        						{
        	                    	// On failure the P2P network is released before going back to
        	                    	// the pick screen with an error.
        	                    	outerMonitor().wifiDirectController.unregisterNetwork();
        	                    	
        	                        SessionThread.postMessage(EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null, false);
        	                        SessionThread.postMessage(EventType.SHOW_ALERTDIALOG_TEXT, new String[]{outerMonitor().getString(R.string.ALERTDIALOG_Title_Error), outerMonitor().getString(R.string.ALERT_FAILED_TO_START_IN_ALTERNATIVE_MODE)}, false);
        						}
        					} });
    					}
    					else
    					{
                            SessionThread.postMessage(EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null, false);
                            SessionThread.postMessage(EventType.SHOW_ALERTDIALOG_TEXT, new String[]{getString(R.string.ALERTDIALOG_Title_Error), getString(R.string.ALERT_FAILED_TO_START_IN_ALTERNATIVE_MODE) + "\n\n" + getString(R.string.ALERT_WIFIDIRECT_RESET_WIFI_TRY_AGAIN)}, false);
    					}
                    }

    				break;
    			default:
    				break;
    			}
    		}
    		catch (Exception e) { e.printStackTrace(); }

        }
	    /**
	     * Lets the anonymous threads and callbacks inside the handler reach the enclosing
	     * activity.
	     */
	    final WiFiBabyMonitor outerMonitor()
		{
			return WiFiBabyMonitor.this;
		}

    }

    /**
     * P2P discovery runs only when Wi-Fi Direct is enabled and its permission is granted. Without
     * the permission, a command is posted that adds the enable entry to the sender list. Multicast
     * discovery starts in every case, even when there is no controller.
     */
    static void startDiscoveryIfPermitted(WiFiBabyMonitor activity)
	{
        if ( activity.wifiDirectController != null && activity.wifiDirectController.isP2pEnabled() )
		{
	    	if ( ContextCompat.checkSelfPermission(activity, activity.wifiDirectController.locationPermission) == PackageManager.PERMISSION_GRANTED ) {
	    		activity.wifiDirectController.startDiscovery(true);
	    	}
	    	else {
	    		SessionThread.postMessage(EventType.WIFI_BABY_MONITOR_MESSAGE, "Discovery-Show-Entry-Enable-WiFi-Direct-Discovery-Request-Required-Permission", false);
			}
		}

        MulticastDeviceDiscovery.startDiscovery();
	}

    /**
     * Stops both discovery mechanisms; multicast discovery is stopped even when no controller
     * exists.
     */
    static void stopDiscoveryAndCleanup(WiFiBabyMonitor activity)
	{
		if ( activity.wifiDirectController != null ) { activity.wifiDirectController.stopDiscovery(); }
		MulticastDeviceDiscovery.stopDiscovery();
	}

    // turns on wifi if not enabled, show an alert in an async thread and when enabled, go to the next screen.
    private void activateWifi(final String screenName){
        // From API 29 apps can no longer switch Wi-Fi on through WifiManager, so the user is sent
        // back and asked to turn it on.
        if (Build.VERSION.SDK_INT >= 29) {
            SessionThread.postMessage(EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null, false);
            SessionThread.postMessage(EventType.SHOW_ALERTDIALOG_TEXT, new String[]{getString(R.string.ALERT_WIFI_REQUIRED_Title), getString(R.string.ALERT_WIFI_REQUIRED_Message)}, false);
        } else {
            showProgressMessage(getString(R.string.ALERT_WIFI_REQUIRED_Title), getString(R.string.PROGRESS_WIFI_REQUIRED_Activating_Wifi));
            // Turns Wi-Fi on, then checks up to 60 times, every 500 ms (about 30 s), whether it is
            // enabled. Once it is, the task waits up to 30 s more, in 250 ms steps, for a Wi-Fi
            // connection or enabled P2P, and returns true even if neither arrives. With the
            // connectivity check off, the first check already counts as enabled.
            final AsyncTask activationTask = new AsyncTask() {
                @Override
                protected final Object doInBackground(Object[] params) {
                    int initialState = INITIAL_STATE;
                    if (AppSettings.wifiManager != null) AppSettings.wifiManager.setWifiEnabled(true);

                    for (int i = 0; i < 60; i++) {
                        final boolean wifiEnabled = !AppSettings.checkConnectivityOnStartup || (AppSettings.wifiManager != null ? AppSettings.wifiManager.isWifiEnabled() : false);
                        if (wifiEnabled) {
                            final long start = System.currentTimeMillis();
                            while (System.currentTimeMillis() < (start + 30 * 1000) && !isWifiConnected() && !(wifiDirectController != null ? wifiDirectController.isP2pEnabled() : false)) {
                                try {
                                    Thread.sleep(250);
                                } catch (InterruptedException e) {
                                }
                            }
                            return true;
                        }
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }
                    }

                    return false;
                }

                @Override
                protected final void onPostExecute(Object result) {
                    // A success only acts if the user is still on the screen that asked for Wi-Fi;
                    // a timeout goes back to the pick screen.
                    if ((Boolean) result) {
                        if (AppSettings.currentScreen.equals(screenName))
                            SessionThread.postMessage(EventType.SET_CONTENT_VIEW_NULL, null, false);
                    } else {
                        SessionThread.postMessage(EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null, false);
                    }
                }
            };
            // Run the background task that activates WiFi

            activationTask.execute();
        }
    }

    
    private static String[] splitSenderAddress(String startConfiguration)
    {
        String part1 = startConfiguration, part2 = null;

        if ( startConfiguration != null )
        {
        	String[] parts;

            if ( startConfiguration.startsWith("wifi_receiver_ConnectToSenderByEnteredSenderIP") )
            {
            	parts = startConfiguration.split("%");
            	if ( parts.length == 2 ) { part1 = "wifi_receiver_ConnectToSenderByEnteredSenderIP"; part2 = parts[1]; }
            }
        }
        
        return new String[]{part1, part2};
    }

    /**
     * Calls isWifiApEnabled by reflection because WifiManager does not offer it publicly. A
     * missing manager, a missing method, an access failure or an exception inside the call all
     * give false.
     */
    static boolean isHotspotEnabled()
    {
    	if ( AppSettings.wifiManager != null ) {
    		try
    		{
    			Method method = AppSettings.wifiManager.getClass().getMethod("isWifiApEnabled");
    			return (boolean)method.invoke(AppSettings.wifiManager);
    		}
    		catch (SecurityException | NoSuchMethodException | IllegalArgumentException e) { }
    		catch (IllegalAccessException e) { }
    		catch (InvocationTargetException e) { }
    	}

    	return false;
    }

    /**
     * Returns true whenever the connectivity check is off in the preferences and false when there
     * is no ConnectivityManager. Otherwise it reports the connected state of the TYPE_WIFI network
     * info.
     */
    static boolean isWifiConnected()
    {
        // Return status of WiFi
    	return !AppSettings.checkConnectivityOnStartup || ( (AppSettings.connectivityManager != null) ? AppSettings.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected() : false );
    }

    /**
     * Stores the address in the start configuration first, so a grant for request code 4 replays
     * this same call through connectToSession. A null or empty address only shows an alert.
     * Connecting needs a running hotspot, a Wi-Fi connection or a "Direct: " address, and both
     * discoveries are stopped before the attempt.
     */
    private void connectToEnteredSender(String senderAddress)
    {
    	AppSettings.setStartConfigurationLastSession("wifi_receiver_ConnectToSenderByEnteredSenderIP" + "%" + senderAddress);

        if ( senderAddress != null && !senderAddress.equals("") )
        {
        	if ( isHotspotEnabled() || isWifiConnected() || senderAddress.startsWith("Direct: ") )
        	{
				AppSettings.setSender(false);

				updateSecureFlag();

				// Hides the keyboard using the window token of the connect button.
				View editTextSenderIP = findViewById(R.id.buttonStartConnectToSenderByEnteredSenderIP); if ( editTextSenderIP != null )
				{
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editTextSenderIP.getWindowToken(), 0);
	            }

				if ( wifiDirectController != null ) { wifiDirectController.stopDiscovery(); }
				MulticastDeviceDiscovery.stopDiscovery();

	            if ( senderAddress.startsWith("Direct: ") )
	            {    
					if ( wifiDirectController != null )
					{
						// Without the P2P permission, the request goes out with code 4, and
						// onRequestPermissionsResult re-enters here through the stored
						// configuration.
						if ( ContextCompat.checkSelfPermission(this, wifiDirectController.locationPermission) != PackageManager.PERMISSION_GRANTED ) {
							ActivityCompat.requestPermissions(this, new String[]{wifiDirectController.locationPermission}, 4);
						}
						else
						{
			            	// For example, "Direct: Kitchen" becomes "Kitchen"; a bare "Direct: "
			            	// leaves an empty name and ends in the error below.
			            	senderAddress = senderAddress.replaceFirst("Direct: ", "");
			            	
			                if ( senderAddress.length() == 0 ) {
		                        SessionThread.postMessage(EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null, false);
		                        SessionThread.postMessage(EventType.SHOW_ALERTDIALOG_TEXT, new String[]{getString(R.string.ALERTDIALOG_Title_Error), getString(R.string.ALERT_FAILED_TO_START_IN_WIFI_DIRECT_MODE) + "\n\n" + getString(R.string.ALERT_WIFIDIRECT_RESET_WIFI_TRY_AGAIN)}, false);
			                }
				        	else
				        	{
				        		showConnectingDialog(senderAddress);
				        		// The connecting dialog uses id 1004, which MonitorConnectCallback
				        		// closes when the result arrives.
				        		wifiDirectController.connectTo(this, senderAddress, new MonitorConnectCallback(this, senderAddress), null);
				        	}
						}
					}
	            }
	            else
	            {
	            	showProgress();
	
	    			// A plain address becomes the server host and is remembered as the last
	    			// sender, which fills the field in advance next time.
	    			AppSettings.customServerHost = senderAddress;
	
	    			AppSettings.setLastSenderDeviceUID(senderAddress);
	                AppSettings.startController("+ReceiverStart_" + AppSettings.appVersion);
	            }
        	}
        	else
        	{
                SessionThread.postMessage(EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null, false);
                SessionThread.postMessage(EventType.SHOW_ALERTDIALOG_TEXT, new String[]{getString(R.string.ALERT_WIFI_OR_AP_MODE_NEEDED_Title), getString(R.string.ALERT_WIFI_OR_AP_MODE_NEEDED_Message)}, false);
        	}
        }
        else
        {
        	showDefaultAlert(new String[]{getString(R.string.ALERTDIALOG_Title_Error), getString(R.string.ALERT_ENTER_SENDER_IP_Message)});
        }
    }

	/**
	 * Saves its configuration before the permission check, so a grant for code 4 resumes this
	 * method. The controller's callback decides the outcome. On success this device becomes the
	 * sender, the controller starts, and the returned token is used as the server host. Alert 1503
	 * then gives the "Direct: " device name for P2P receivers and the SSID, password and token for
	 * other devices.
	 */
	private void startWifiDirectSender()
    {
    	AppSettings.setStartConfigurationLastSession("wifi_sender_WifiDirectMode");

		if ( wifiDirectController != null )
		{
			if ( ContextCompat.checkSelfPermission(this, wifiDirectController.locationPermission) != PackageManager.PERMISSION_GRANTED ) {
				ActivityCompat.requestPermissions(this, new String[]{wifiDirectController.locationPermission}, 4);
			}
			else
			{
				// Start the WiFi Direct setup
	            showProgressDialog(null, null, false);

	            wifiDirectController.startService(new P2pServiceDiscovery.StatusCallback() { public void onSessionResult(final P2pServiceDiscovery.SessionParams params) {
	            	// WiFi Direct (P2P) started
		            if ( params.enabled )
		            {
		            	AppSettings.setSender(true);
						updateSecureFlag();
		            	showProgress();

			            AppSettings.startController(null);

		        		AppSettings.customServerHost = params.token;

		        		showAlertDialog(1503,
		        				new String[] {getString(R.string.ALERTDIALOG_Title_Information),
		        				getString(R.string.ALERT_WIFIDIRECT_DETAILS_FOR_CONNECTION_Ways_to_connect_your_receiver) + "\n\n" +

	    	            		"# " + getString(R.string.ALERT_WIFIDIRECT_DETAILS_FOR_CONNECTION_DEVICES_WITH_WIFI_DIRECT_SUPPORT_Title) + " #" + "\n" +
	    	            		getString(R.string.ALERT_WIFIDIRECT_DETAILS_FOR_CONNECTION_DEVICES_WITH_WIFI_DIRECT_SUPPORT_Message, "Direct: " + wifiDirectController.getDeviceName()) + "\n\n" +

	    	            		"# " + getString(R.string.ALERT_WIFIDIRECT_DETAILS_FOR_CONNECTION_OTHER_DEVICE_Title) + " #" + "\n" +
	    	            		getString(R.string.ALERT_WIFIDIRECT_DETAILS_FOR_CONNECTION_OTHER_DEVICE_Message, params.ssid, params.password, params.token) + "\n\n" +

	    	            		"# " + getString(R.string.ALERT_WIFIDIRECT_DETAILS_FOR_CONNECTION_ANNOYED_CHANGING_VALUES_Title) + " #" + "\n" +
                                getString(R.string.ALERT_WIFIDIRECT_DETAILS_FOR_CONNECTION_ANNOYED_CHANGING_VALUES_Message)});
		            }
		            // Error while starting WiFi Direct (P2P)
		            else
		            {
                        // On failure the user goes back to the pick screen and the group is reset;
                        // a null controller at that point is ignored.
                        SessionThread.postMessage(EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null, false);
                        SessionThread.postMessage(EventType.SHOW_ALERTDIALOG_TEXT, new String[]{getString(R.string.ALERTDIALOG_Title_Error), getString(R.string.ALERT_FAILED_TO_START_IN_WIFI_DIRECT_MODE)}, false);
		            	try {
                            wifiDirectController.resetGroup();
                        } catch(NullPointerException ignored){ }
		            }
	            }});
			}
		}
    }

    /**
     * Needs both a Wi-Fi connection and a local address. The address becomes the server host, and
     * alert 1037 receives the title and message joined by "%" plus the bare address as a second
     * element.
     */
    private void startWifiSender()
    {
    	AppSettings.setStartConfigurationLastSession("wifi_sender_WifiMode");

        if ( isWifiConnected() && getLocalIpAddress() != null )
        {
			AppSettings.setSender(true);
			updateSecureFlag();
        	showProgress();

            AppSettings.startController(null);

        	AppSettings.customServerHost = getLocalIpAddress();

    		showAlertDialog(1037,
    				new String[] {
            				getString(R.string.ALERT_ENTER_FOLLOWING_IP_IN_RECEIVER_Title) + "%" +
            				getString(R.string.ALERT_ENTER_FOLLOWING_IP_IN_RECEIVER_Message, AppSettings.customServerHost),
    						AppSettings.customServerHost
            				});
        }
        else
        {
            SessionThread.postMessage(EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null, false);
            SessionThread.postMessage(EventType.SHOW_ALERTDIALOG_TEXT, new String[]{getString(R.string.ALERT_WIFI_REQUIRED_Title), getString(R.string.ALERT_WIFI_REQUIRED_Message)}, false);
        }
    }
    
    @Override
   	protected final String getPreferenceKey() {
           return AppSettings.startConfigurationLastSession;
       }


	/**
	 * Turns the stored configuration into a label. A receiver gets "Connect to Sender" plus the
	 * address, with any "Direct: " prefix removed. Either sender mode gets the sender label plus
	 * the mode. Anything else gives null, including a receiver entry without an address.
	 */
	@Override
	protected final String getSessionTitle()
	{
		String[] parts = splitSenderAddress(AppSettings.startConfigurationLastSession);
		String part1 = parts[0], part2 = parts[1];

        String sessionAlertText = null;

        if ( part1 != null )
        switch (part1)
        {
        case "wifi_receiver_ConnectToSenderByEnteredSenderIP":
            if ( part2 != null )
            {
				if ( part2.startsWith("Direct: ") ) {
					part2 = part2.replaceFirst("Direct: ", "");
	                sessionAlertText = getString(R.string.SARESIP_Connect_to_Sender) + ": " + part2;
				}
            	else {
            		sessionAlertText = getString(R.string.SARESIP_Connect_to_Sender) + ": " + part2;
	            }
            }
            break;
        case "wifi_sender_WifiMode":
            sessionAlertText = getString(R.string.PSR_Sender_with_Baby) + " - " + getString(R.string.SASCWM_WiFi_Network);
            break;
        case "wifi_sender_WifiDirectMode":
			sessionAlertText = getString(R.string.PSR_Sender_with_Baby) + " - " + getString(R.string.SASCWM_Direct_Connection);
            break;
        default:
        	break;
        }
        
        return sessionAlertText;
	}


	/**
	 * The argument is either the sentinel "AS_PREVIOUS_SESSION", which replays the stored
	 * configuration, or a configuration string itself. Its prefix selects the receiver connect or
	 * one of the two sender starts; an unknown or null prefix does nothing.
	 */
	@Override
   	protected final void connectToSession(String sessionAlertText)
	{
        String part1, part2;

        String[] parts = splitSenderAddress("AS_PREVIOUS_SESSION".equals(sessionAlertText) ? AppSettings.startConfigurationLastSession : sessionAlertText);
        part1 = parts[0];
        part2 = parts[1];

        if ( part1 != null )
        switch (part1)
        {
        case "wifi_receiver_ConnectToSenderByEnteredSenderIP":
        	connectToEnteredSender(part2);
            break;
        case "wifi_sender_WifiDirectMode":
        	startWifiDirectSender();
            break;
        case "wifi_sender_WifiMode":
        	startWifiSender();
            break;
        default:
        	break;
        }
	}


    @Override
    protected final void onCreate(Bundle savedInstanceState)
    {
    	super.logTag = "WiFi Baby Monitor";

    	// Set default/non-restorable values here
    	AppSettings.isStopped = true;
    	
    	AppSettings.defaultPort = 8257;
    	AppSettings.secondaryPort = 8258;
    	AppSettings.tertiaryPort = 8259;

	    int SDK_INT = android.os.Build.VERSION.SDK_INT;
	    // Up to API 32 the Wi-Fi Direct texts name the location permission; from API 33 on they
	    // name the nearby devices permission, the one Android requires there for P2P discovery.
	    if ( SDK_INT <= 32 )
	    { 
	    	P2pServiceDiscovery.discoveryEnableText = getString(R.string.SARESIP_Automatic_Search_Enable_WiFi_Direct_Discovery, getString(R.string.PERMISSION_WIFI_DIRECT_LOCATION));
	    	P2pServiceDiscovery.locationRationaleText = getString(R.string.PERMISSION_LOCATION_RATIONALE_REQUIRED_FOR_WIFI_DIRECT, getString(R.string.PERMISSION_WIFI_DIRECT_LOCATION));
	    } else {
	    	P2pServiceDiscovery.discoveryEnableText = getString(R.string.SARESIP_Automatic_Search_Enable_WiFi_Direct_Discovery, getString(R.string.PERMISSION_WIFI_DIRECT_NEARBY_DEVICES));
	    	P2pServiceDiscovery.locationRationaleText = getString(R.string.PERMISSION_LOCATION_RATIONALE_REQUIRED_FOR_WIFI_DIRECT, getString(R.string.PERMISSION_WIFI_DIRECT_NEARBY_DEVICES));
		}

    	// The handler and list adapter are created before super.onCreate runs.
    	handler = new ServiceMessageHandler();

        senderIpList = new ArrayList<String>();
        senderIpAdapter = new ArrayAdapter<String>(this, R.layout.sender_ip_list_item, senderIpList);
        
        super.onCreate(savedInstanceState);

        // Set the lock which blocks WLAN transmissions from going into power save mode. The
        // WifiManager exists only once super.onCreate has initialized the settings.
        if ( AppSettings.wifiManager != null ) { wifiLock = AppSettings.wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, logTag); }

		// The controller is built at most once per activity instance; without the P2P service it
		// stays null.
		if ( P2pServiceDiscovery.isNotAmazon() && wifiDirectController == null )
		{
			WifiP2pManager p2pManager = (WifiP2pManager)getSystemService(Context.WIFI_P2P_SERVICE);
			if ( p2pManager != null )
			{
				WifiP2pManager.Channel channel = p2pManager.initialize(getApplicationContext(), getMainLooper(), null);
		        wifiDirectController = new P2pServiceDiscovery(p2pManager, channel);
			}
		}
    }
    
    /**
     * Returns a notice text instead of an address when the connectivity check is off, and null
     * when there is no manager or no address. WifiInfo keeps the first octet in the lowest byte,
     * so 0x0501A8C0 prints as 192.168.1.5.
     */
    final String getLocalIpAddress()
    {
        int ipAddress;
        // Connectivity check disabled in the preferences
        if ( !AppSettings.checkConnectivityOnStartup ) {
            return getString(R.string.ALERT_IP_address_unknown_because_connectivity_check_is_disabled_in_the_preferences);
        }
    	else if ( AppSettings.wifiManager != null && (ipAddress = AppSettings.wifiManager.getConnectionInfo().getIpAddress()) != 0 ) {
    		return String.format(Locale.ENGLISH, "%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
    	}
    	else {
    		return null;
        }
	}

    
	/**
	 * Needs a non-null controller. The dialog gets id 1004, the address, and whether the device is
	 * complete.
	 */
	final void showConnectingDialog(String address)
	{
		SessionThread.postMessage(EventType.BABYPHONE_PROGRESS_DIALOGFRAGMENT_CREATE_AND_SHOW, new Object[]{1004, address, "" + wifiDirectController.isDeviceComplete(address), Boolean.TRUE}, false);
	}

    @Override
    protected final void onDestroy()
    {
    	super.onDestroy();

        // Unlock the WiFi lock
        if ( wifiLock != null && wifiLock.isHeld() ) { wifiLock.release(); }

        // Stop the sender discovery
		MulticastDeviceDiscovery.stopDiscovery();
	
        if ( wifiDirectController != null ) { wifiDirectController.stopDiscovery(); }
    }

    @Override
    protected final void onPause()
    {
    	super.onPause();
    	
		// Undoes the registration that onResume makes with the controller.
		if ( wifiDirectController != null ) { unregisterReceiver(wifiDirectController); }
    }

    
    /**
     * Code 4 comes from a Wi-Fi Direct start, as sender or receiver, and on grant replays the
     * stored configuration. Code 5 comes from the enable-discovery list entry. A denial in either
     * case shows the permission rationale text.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch ( requestCode )
        {
        case 4:
        	if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
        	{
        		connectToSession("AS_PREVIOUS_SESSION");
        	}
        	else
        	{
                SessionThread.postMessage(EventType.SHOW_ALERTDIALOG_TEXT, new String[]{getString(R.string.ALERTDIALOG_Title_Information), P2pServiceDiscovery.locationRationaleText}, false);
        	}
            break;
        case 5:
			if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
			{
	            showMessage(null);
			}
			else {
                SessionThread.postMessage(EventType.SHOW_ALERTDIALOG_TEXT, new String[]{getString(R.string.ALERTDIALOG_Title_Information), P2pServiceDiscovery.locationRationaleText}, false);
			}
            break;
    	default:
    		break;
        }
    }

	@Override
	protected final void onResume()
	{
    	super.onResume();

		if ( wifiDirectController != null ) { wifiDirectController.registerReceiver(this); }
	}

    /**
     * The typed sender address survives recreation under this key; showScreen reads it from
     * savedState once and then removes it.
     */
    @Override protected final void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

        String currentScreen = AppSettings.currentScreen;
        // Keep the entered sender address
        if ( currentScreen == "start_as_receiver_enter_sender_ip" ) {
            View editTextSenderIP = findViewById(R.id.editTextSenderIP);
            if ( editTextSenderIP != null ) savedInstanceState.putString("start_as_receiver_enter_sender_ip_editTextSenderIP", ((EditText)editTextSenderIP).getText().toString());
        }
    }

    /**
     * Runs after the base class has switched screens and adds this app's setup for each screen. At
     * the end it holds the Wi-Fi lock only during the main session.
     */
    @Override
    protected final void showScreen(String screenName, String values)
    {
    	super.showScreen(screenName, values);
    	
    	// Outside the main session, multicast discovery stops on every screen change; the receiver
    	// screen starts it again through its own thread.
    	if ( !AppSettings.isInMainSession )
    	{
    		MulticastDeviceDiscovery.stopDiscovery();
    	}

    	if ( AppSettings.currentScreen == "pick_sender_receiver" )
    	{
			// On the pick screen the controller's registration is undone and the licence views are
			// hidden.
			if ( wifiDirectController != null ) { wifiDirectController.unregisterReceiver(this); }

    		View buttonLicenseManager = findViewById(R.id.buttonLicenseManager); if ( buttonLicenseManager != null ) { buttonLicenseManager.setVisibility( View.INVISIBLE ); }
    		View textViewPsrLicenseRequired = findViewById(R.id.PSR_License_required); if ( textViewPsrLicenseRequired != null ) { textViewPsrLicenseRequired.setVisibility( View.INVISIBLE ); }
    		View textViewPsrReceiverFreeFree = findViewById(R.id.PSR_Receiver_free); if ( textViewPsrReceiverFreeFree != null ) { textViewPsrReceiverFreeFree.setVisibility( View.INVISIBLE ); }
    	}
    	else if ( AppSettings.currentScreen == "miscellaneous" )
    	{
			// On the miscellaneous screen this button is relabelled to offer range help, and
			// onClick routes its id to RangeHelpDialog.
			AutoResizeTextView buttonRemoveTrustedSenderAndReceiver = (AutoResizeTextView)(findViewById(R.id.buttonRemoveTrustedSenderAndReceiver));
			if ( buttonRemoveTrustedSenderAndReceiver != null )
			{
				buttonRemoveTrustedSenderAndReceiver.setAutoResizeText(getString(R.string.MISC_Need_more_range));
				buttonRemoveTrustedSenderAndReceiver.setEnabled(true);
				buttonRemoveTrustedSenderAndReceiver.setOnClickListener(this);
			}

    		requestFocusById(R.id.buttonRemoveTrustedSenderAndReceiver);
    	}
    	else if ( AppSettings.currentScreen == "start_as_sender_choose_wifi_mode" )
    	{
			// Show the options.
		    if ( isHotspotEnabled() ) {
				// A running hotspot blocks sender mode, so the user is sent back with an error.
				SessionThread.postMessage(EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null, false);
                SessionThread.postMessage(EventType.SHOW_ALERTDIALOG_TEXT, new String[]{getString(R.string.ALERTDIALOG_Title_Error), getString(R.string.ALERT_WIFI_Disable_portable_wifi_hotspot_or_start_as_receiver)}, false);
			}
			else if (!(AppSettings.checkConnectivityOnStartup ? (AppSettings.wifiManager != null ? AppSettings.wifiManager.isWifiEnabled() : false) : true)){
				// Wi-Fi is off while the connectivity check is on, so activateWifi runs and no
				// layout is set here.
				activateWifi(AppSettings.currentScreen);
			}
			else
			{
				setContentView(R.layout.start_as_sender_choose_wifi_mode);
		    	
		        setClickListenerById(R.id.buttonStartAsSenderWifiMode);
    			requestFocusById(R.id.buttonStartAsSenderWifiMode);
		
		        View buttonStartAsSenderWifiDirectMode = findViewById(R.id.buttonStartAsSenderWifiDirectMode);
		        if ( buttonStartAsSenderWifiDirectMode != null )
		        {
			        // The Direct button and its description appear only when P2P is enabled;
			        // otherwise the not-supported texts stay visible.
			        if ( wifiDirectController != null && wifiDirectController.isP2pEnabled() )
			        {
			        	buttonStartAsSenderWifiDirectMode.setEnabled(true);
			        	buttonStartAsSenderWifiDirectMode.setOnClickListener(this);
			        }
			        else buttonStartAsSenderWifiDirectMode.setEnabled(false);
		        }

		        if ( wifiDirectController == null || !wifiDirectController.isP2pEnabled() )
		        {
		        	setViewVisibility(R.id.SASCWM_DIRECT_CONNECTION_Description, View.GONE);
		        }
		        else
		        {
		        	setViewVisibility(R.id.SASCWM_Not_supported_on_your_device, View.GONE);
		        	setViewVisibility(R.id.SASCWM_WIFIDIRECT_REQUIREMENTS, View.GONE);
		        	setViewVisibility(R.id.SASCWM_PORTABLE_HOTSPOT_FOR_DIRECT_CONNECTION, View.GONE);
		        }
			}
    	}
    	else if ( AppSettings.currentScreen == "start_as_receiver_enter_sender_ip" )
    	{
    		// WiFi has to be switched on unless a hotspot is running
    		boolean activate = false;
    		// On devices that fail isNotAmazon, Wi-Fi is never switched on here.
    		if ( P2pServiceDiscovery.isNotAmazon() )
    		{
    			boolean wifiEnabled = true;
    			if ( AppSettings.checkConnectivityOnStartup ) wifiEnabled = AppSettings.wifiManager != null ? AppSettings.wifiManager.isWifiEnabled() : false;
    			activate = !wifiEnabled && !isHotspotEnabled();
    		}

    		if ( activate )
    		{
    			activateWifi(AppSettings.currentScreen);
    		}
    		else if ( ( !P2pServiceDiscovery.isNotAmazon() || wifiDirectController == null || !wifiDirectController.isP2pEnabled() ) && !isHotspotEnabled() && !isWifiConnected() )
    		{
                // Without usable Wi-Fi Direct, a hotspot or a Wi-Fi connection, the receiver has
                // no way to reach a sender, so it goes back with an alert.
                SessionThread.postMessage(EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null, false);
                SessionThread.postMessage(EventType.SHOW_ALERTDIALOG_TEXT, new String[]{getString(R.string.ALERT_WIFI_OR_AP_MODE_NEEDED_Title), getString(R.string.ALERT_WIFI_OR_AP_MODE_NEEDED_Message)}, false);
    		}
    		else
    		{
		    	setContentView(R.layout.start_as_receiver_enter_sender_ip);

			    findViewById(R.id.buttonStartConnectToSenderByEnteredSenderIP).setOnClickListener(this);
    			requestFocusById(R.id.buttonStartConnectToSenderByEnteredSenderIP);

	        	final EditTextBackButton editTextSenderIP = findViewById(R.id.editTextSenderIP);
				// A saved address wins over the last sender and is used only once.
				if ( savedState != null && savedState.getString("start_as_receiver_enter_sender_ip_editTextSenderIP") != null )
				{
					editTextSenderIP.setText(savedState.getString("start_as_receiver_enter_sender_ip_editTextSenderIP"));
					savedState.remove("start_as_receiver_enter_sender_ip_editTextSenderIP");
				}
				else if ( AppSettings.lastSenderDeviceUID != null ) editTextSenderIP.setText(AppSettings.lastSenderDeviceUID);

		        editTextSenderIP.addTextChangedListener(new AutoSizeTextWatcher(editTextSenderIP));
				// The keyboard's action key triggers the same connect button as a tap.
				editTextSenderIP.setOnEditorActionListener(new TextView.OnEditorActionListener() { public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
				{
					View buttonStartConnectToSenderByEnteredSenderIP = findViewById(R.id.buttonStartConnectToSenderByEnteredSenderIP);
					if ( buttonStartConnectToSenderByEnteredSenderIP != null )
					{
						findViewById(R.id.buttonStartConnectToSenderByEnteredSenderIP).performClick();
					    return true;
					}
					
					return false;
				} });

				// Both text changes and layout passes shrink the field's text and padding to fit
				// its height.
				editTextSenderIP.getViewTreeObserver().addOnGlobalLayoutListener(new AutoSizeLayoutListener(editTextSenderIP));

				// With a hotspot running, the automatic search panel is hidden.
				if ( isHotspotEnabled() )
				{
					View automaticSenderSearchStuff = findViewById(R.id.automaticSenderSearchStuff); if ( automaticSenderSearchStuff != null ) { automaticSenderSearchStuff.setVisibility( View.INVISIBLE ); }
				}
				else
				{
			        editTextSenderIP.backTarget = findViewById(R.id.automaticSenderSearchStuff);
			
	    	        // Hide the automatic search results as soon as the input field is touched
			        editTextSenderIP.setOnTouchListener(new View.OnTouchListener() { public boolean onTouch(View your, MotionEvent event)
			        {
			        	View automaticSenderSearchStuff = findViewById(R.id.automaticSenderSearchStuff); if ( automaticSenderSearchStuff != null )
			        	{
							automaticSenderSearchStuff.setVisibility( View.INVISIBLE );
			        	}
			        	
			        	return false; // Process the event further and show the keyboard
			        } });
				}

    	        // The list is cleared each time the screen is entered, before discovery fills it
    	        // again.
    	        senderIpList.clear();
    	        senderIpAdapter.notifyDataSetChanged();

	    		final ListView listViewSenderIPs = (ListView)findViewById(R.id.listViewSenderIPs);
	    		listViewSenderIPs.setAdapter(senderIpAdapter);
    	        listViewSenderIPs.setOnItemClickListener(new AdapterView.OnItemClickListener() { public void onItemClick(AdapterView parent, View view, int position, long id)
    	        {
    	            String senderIP = ( (String) parent.getItemAtPosition(position) );
					
	            	// A real sender name is copied into the field and connected at once; the two
	            	// marker entries are handled below.
	            	if ( senderIP != null && !senderIP.equals(getString(R.string.SARESIP_Automatic_Search_Finished)) && !senderIP.equals(P2pServiceDiscovery.discoveryEnableText) )
	            	{
	                	EditText editTextSenderIP = (EditText) findViewById(R.id.editTextSenderIP); if ( editTextSenderIP != null )
						{
		                	 editTextSenderIP.setText(senderIP);
		                	 
		                	 View buttonStartConnectToSenderByEnteredSenderIP = findViewById(R.id.buttonStartConnectToSenderByEnteredSenderIP); if ( buttonStartConnectToSenderByEnteredSenderIP != null ) buttonStartConnectToSenderByEnteredSenderIP.performClick();
						}
	            	}

	            	if ( senderIP != null && senderIP.equals(getString(R.string.SARESIP_Automatic_Search_Finished)) )
	            	{
			        	// The finished marker reports whether any entry other than the two markers
			        	// was found.
			        	boolean reallyFound = false;
			        	for ( String senderIPItem : senderIpList )
			        	{
			        		if ( senderIPItem != null && !senderIPItem.equals(getString(R.string.SARESIP_Automatic_Search_Finished)) && !senderIPItem.equals(P2pServiceDiscovery.discoveryEnableText) ) { reallyFound = true; break; }
			        	}

                        if (reallyFound) {
                            showDefaultAlert(new String[]{getString(R.string.ALERT_SARESIP_AUTOMATIC_SEARCH_FINISHED_Title), getString(R.string.ALERT_SARESIP_AUTOMATIC_SEARCH_FINISHED_Results_Message)});
                        } else showDefaultAlert(new String[]{getString(R.string.ALERT_SARESIP_AUTOMATIC_SEARCH_FINISHED_Title), getString(R.string.ALERT_SARESIP_AUTOMATIC_SEARCH_FINISHED_No_Results_Message)});
	            	}

	            	if ( senderIP != null && senderIP.equals(P2pServiceDiscovery.discoveryEnableText) && wifiDirectController != null )
	            	{
						// Code 5 leads back through onRequestPermissionsResult.
						ActivityCompat.requestPermissions(WiFiBabyMonitor.this, new String[]{wifiDirectController.locationPermission}, 5 );
	            	}
    	        } });
    	        
                // The thread waits 400 ms and starts discovery. It then checks every 500 ms until
                // 30 s pass or the screen changes, stops discovery, and posts the message that
                // hides the spinner and adds the finished marker.
                final String screenAtStart = AppSettings.currentScreen;

                new Thread() { public void run()
                {
                	try { Thread.sleep(400); } catch (InterruptedException e) { e.printStackTrace(); }

                	long start = System.currentTimeMillis();

    		        startDiscoveryIfPermitted(WiFiBabyMonitor.this);

                	while ( AppSettings.currentScreen.equals(screenAtStart) && System.currentTimeMillis() < (start + 30 * 1000) ) { try { Thread.sleep(500); } catch (InterruptedException e) { } }

                    stopDiscoveryAndCleanup(WiFiBabyMonitor.this);

                    SessionThread.postMessage(EventType.WIFI_BABY_MONITOR_MESSAGE, "Discovery-Finished-After-Predefined-Time", false);
                } }.start();
    		}
    	}

        // Holding the lock only during the main session lets Wi-Fi save power on every other
        // screen.
        if ( AppSettings.isInMainSession )
        {
            if ( wifiLock != null && !wifiLock.isHeld() ) { wifiLock.acquire(); }
        }
        else
        {
            // Let the WiFi go into power save mode
            if ( wifiLock != null && wifiLock.isHeld() ) { wifiLock.release(); }
        }

        setupToolbar();
    }

    @Override
    public final void onBackPressed()
    {
		// An open permission dialog is closed first. The two start sub-screens lead back to the
		// pick screen; anything else goes to the base class.
		if ( PermissionHelper.isDialogShown() ) { PermissionHelper.closeDialog(this); }
    	else if ( AppSettings.currentScreen == "start_as_receiver_enter_sender_ip" )
        {
    		showMessage("pick_sender_receiver");
        }
    	else if ( AppSettings.currentScreen == "start_as_sender_choose_wifi_mode" )
        {
    		showMessage("pick_sender_receiver");
        }
    	else {
    		super.onBackPressed();
        }
    }

    @Override
    public final void onClick(View view)
    {
        int id = view.getId();

        if ( id == R.id.buttonStartAsSender )
        {
        	// Asks for the record-audio permission with request code 1 before showing the sender
        	// mode choice.
        	AppSettings.requestRecordAudioPermission(1);
        	showMessage("start_as_sender_choose_wifi_mode");
        }
        else if ( id == R.id.buttonStartAsSenderWifiMode )
        {
            startWifiSender();
        }
        else if ( id == R.id.buttonStartAsSenderWifiDirectMode )
        {
            startWifiDirectSender();
        }
        else if ( id == R.id.buttonStartAsReceiver )
        {
        	AppSettings.setSender(false);
            showMessage("start_as_receiver_enter_sender_ip");
        }
        else if ( id == R.id.buttonStartConnectToSenderByEnteredSenderIP )
        {
        	// Reads the field's current text; the editor action and list clicks reach this same
        	// path through performClick.
        	connectToEnteredSender(( (EditText) findViewById(R.id.editTextSenderIP) ).getText().toString());
        }
        else if ( id == R.id.buttonRemoveTrustedSenderAndReceiver )
        {
        	RangeHelpDialog.show(this);
        }
        else
        {
        	super.onClick(view);
        }
    }
}
