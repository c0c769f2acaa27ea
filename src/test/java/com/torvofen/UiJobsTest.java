/*
 * Exercises the launcher's screens, toolbar menu, preference screen, alert dialogs and web view
 * under Robolectric. The tests click views, press dialog buttons, and read the results from
 * AppSettings, shared preferences, started intents and system-service shadows. Every test calls
 * launch, which can record the agreement and new-features dialogs as already confirmed, then
 * builds the activity and idles the main looper. Alert dialogs are found by the fragment tag
 * "babyPhoneAlert_" plus a numeric code, so alert and press depend on that naming. reset runs
 * first and clears screen state, the session flags, pending messages and the television flag.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.belneto.wifibabymonitor.WiFiBabyMonitor;
import com.belneto.wifibabymonitor.free.R;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The UI jobs, each started from the launcher activity as a user would. */
@RunWith(RobolectricTestRunner.class)
public class UiJobsTest {
    private Application app;
    private SharedPreferences prefs;
    private ActivityController<WiFiBabyMonitor> controller;
    private WiFiBabyMonitor activity;

    @Before
    public void reset() throws Exception {
        // AppSettings is static and outlives each test's application.
        AppSettings.appContext = null;
        AppSettings.currentScreen = null;
        AppSettings.isInMainSession = false;
        AppSettings.isSender = false;
        AppSettings.pendingMessages.clear();
        AppSettings.setBabyPhone(null);
        // isTelevision is cleared so a launch in an earlier test, possibly in television mode,
        // does not leave later launches in that mode.
        Field tv = AppSettings.class.getDeclaredField("isTelevision");
        tv.setAccessible(true);
        tv.setBoolean(null, false);
        app = RuntimeEnvironment.getApplication();
        // Removes the debuggable flag from the application info before any launch reads it.
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        // A device does not call onServiceDisconnected after unbindService; Robolectric does unless told.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // The same store that launch writes the confirmed versions to and that the dialog tests
        // read back.
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Starts the launcher; with agreed, the agreement and new features were confirmed before. */
    private void launch(boolean agreed) {
        // commit writes synchronously, so both versions are stored before setup creates the
        // activity.
        if (agreed)
            prefs.edit().putInt("firstStartupAlertDialogAcceptedVersion", AppSettings.agreementVersion)
                    .putInt("newFeaturesAlertDialogShownVersion", AppSettings.newFeaturesVersion).commit();
        controller = Robolectric.buildActivity(WiFiBabyMonitor.class).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int viewId) {
        activity.findViewById(viewId).performClick();
        idle();
    }

    private AlertDialog alert(int code) {
        // Returns null when no fragment carries that tag. getDialog can also be null if the
        // fragment has no dialog yet.
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("babyPhoneAlert_" + code);
        return f == null ? null : (AlertDialog) f.getDialog();
    }

    private void press(int code, int button) {
        // If the alert is missing, this throws a NullPointerException, which fails the test at
        // this point.
        alert(code).getButton(button).performClick();
        idle();
    }

    private Intent started() {
        // Pops one intent per call, so each call sees the next activity start in order.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void menu(int itemId) {
        Menu m = ((Toolbar) activity.findViewById(R.id.Toolbar)).getMenu();
        // Asserts the item is visible first, so a hidden entry fails instead of being invoked
        // silently.
        assertTrue(m.findItem(itemId).isVisible());
        m.performIdentifierAction(itemId, 0);
        idle();
    }

    private void wifiConnected() {
        // Reports Wi-Fi as connected on the connectivity manager AppSettings holds. The tests call
        // this before opening the receiver screen.
        shadowOf(AppSettings.connectivityManager).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void startScreenAndItsButtons() {
        launch(true);
        assertEquals("pick_sender_receiver", AppSettings.currentScreen);
        // With the agreement already confirmed, the 1001 alert (the one the agreement button opens
        // later) is not shown at start.
        assertNull(alert(1001));
        click(R.id.buttonMiscellaneous);
        assertEquals("miscellaneous", AppSettings.currentScreen);
        activity.onBackPressed();
        idle();
        wifiConnected();
        click(R.id.buttonStartAsReceiver);
        assertEquals("start_as_receiver_enter_sender_ip", AppSettings.currentScreen);
        assertFalse(AppSettings.isSender);
    }

    @Test
    public void backNavigationAndExitDialog() {
        launch(true);
        wifiConnected();
        click(R.id.buttonStartAsReceiver);
        activity.onBackPressed();
        idle();
        assertEquals("pick_sender_receiver", AppSettings.currentScreen);
        // In a session, Back asks before leaving; Cancel stays.
        AppSettings.currentScreen = "main";
        activity.onBackPressed();
        idle();
        press(1007, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        assertEquals("main", AppSettings.currentScreen);
        // Main Menu ends the session and returns to the start screen.
        activity.onBackPressed();
        idle();
        // Main Menu is the neutral button. It returns to the start screen instead of finishing the
        // activity.
        press(1007, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("pick_sender_receiver", AppSettings.currentScreen);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void miscellaneousScreen() {
        launch(true);
        click(R.id.buttonMiscellaneous);
        click(R.id.buttonBugReport);
        press(1017, AlertDialog.BUTTON_POSITIVE);
        // The started intent carries the mail intent as EXTRA_INTENT, and the mail intent's
        // selector holds the mailto: data.
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getSelector().getDataString());
        assertEquals("bugs@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        click(R.id.buttonAgreement);
        assertTrue(alert(1001).isShowing());
        press(1001, AlertDialog.BUTTON_POSITIVE);

        click(R.id.buttonPrivacyPolicy);
        assertTrue(started().getDataString().endsWith("/privacy-policy-wifi-free"));

        click(R.id.buttonAbout);
        // The About alert uses code 1, and its message must contain installedVersion.
        assertTrue(shadowOf(alert(1)).getMessage().toString().contains(AppSettings.installedVersion));
    }

    @Test
    public void toolbarMenu() {
        launch(true);
        Menu m = ((Toolbar) activity.findViewById(R.id.Toolbar)).getMenu();
        // The toolbar menu has five items.
        assertEquals(5, m.size());
        menu(R.id.general_preferences_menu_preferences_button);
        assertEquals(PreferencesGeneral.class.getName(), started().getComponent().getClassName());
        menu(R.id.general_preferences_menu_faq_button);
        assertTrue(started().getDataString().endsWith("/faq"));
        menu(R.id.general_preferences_add_quickstart_shortcut_to_launcher);
        Intent pinned = app.getSystemService(android.content.pm.ShortcutManager.class).getPinnedShortcuts().get(0).getIntent();
        // The pinned shortcut starts the launcher with the AS_PREVIOUS_SESSION start
        // configuration.
        assertEquals("AS_PREVIOUS_SESSION", pinned.getStringExtra("com.torvofen.shortcut.start_configuration"));
    }

    @Test
    public void preferencesScreenEditsWhatTheAppReads() {
        launch(true);
        menu(R.id.general_preferences_menu_preferences_button);
        Intent intent = started();
        // The launcher is paused while preferences are edited. The assertions rely on the resume
        // below for it to pick up the new values.
        controller.pause();
        PreferencesGeneral screen = Robolectric.buildActivity(PreferencesGeneral.class, intent).setup().get();
        idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.preferencesGeneralFragment);
        CheckBoxPreference alarm = fragment.findPreference("audioTransmissionAlarm");
        boolean before = alarm.isChecked();
        alarm.performClick();
        ListPreference mute = fragment.findPreference("timeToMuteTemporarilyInSecondsString");
        CharSequence[] values = mute.getEntryValues();
        // Takes the last entry value, which must parse as an int for the assertion below.
        String chosen = values[values.length - 1].toString();
        mute.setValue(chosen);
        controller.resume();
        idle();
        assertEquals(!before, AppSettings.audioTransmissionAlarm);
        assertEquals(Integer.parseInt(chosen), AppSettings.timeToMuteTemporarilyInSeconds);
    }

    @Test
    public void alertDialogsWithTheirButtons() {
        // Without prior confirmation, the agreement (1001) and new-features (1002) alerts are
        // expected, and are answered in that order.
        launch(false);
        press(1001, AlertDialog.BUTTON_POSITIVE);
        assertEquals(AppSettings.agreementVersion, prefs.getInt("firstStartupAlertDialogAcceptedVersion", -1));
        press(1002, AlertDialog.BUTTON_POSITIVE);
        assertEquals(AppSettings.newFeaturesVersion, prefs.getInt("newFeaturesAlertDialogShownVersion", -1));

        BabyPhoneAlertDialogFragment.showAlert(activity, 1008);
        idle();
        press(1008, AlertDialog.BUTTON_POSITIVE);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Positive on 1008 must raise the music stream to its maximum volume.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Mute on the alarm dialog silences the alarm notification and leaves the dialog open.
        AppSettings.notifyPendingMessages();
        assertEquals(1, shadowOf(AppSettings.notificationManager).size());
        BabyPhoneAlertDialogFragment.showAlert(activity, 1701, "Alarm", "Alarm");
        idle();
        press(1701, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(0, shadowOf(AppSettings.notificationManager).size());
        assertTrue(alert(1701).isShowing());

        AppSettings.isMuted = true;
        BabyPhoneAlertDialogFragment.showAlert(activity, 1022);
        idle();
        press(1022, AlertDialog.BUTTON_POSITIVE);
        assertFalse(AppSettings.isMuted);
        assertEquals((float) AppSettings.audioMicBoostMultiplier, prefs.getFloat("audioMicBoostMultiplier", 0), 0.001);

        BabyPhoneAlertDialogFragment.showAlert(activity, 1024);
        idle();
        // Clicking list position 1, then OK, must set temperature unit 2.
        shadowOf(alert(1024).getListView()).performItemClick(1);
        press(1024, AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, SensorRegistry.getTemperatureUnit());

        // A dialog that cannot be shown once the screen has stopped leaves the dialog lock free.
        controller.pause().stop();
        try {
            BabyPhoneAlertDialogFragment.showAlert(activity, 1008);
        } catch (IllegalStateException expected) {
        }
        assertFalse(BabyPhoneAlertDialogFragment.dialogLock.isLocked());
    }

    @Test
    public void rateAppDialog() {
        launch(true);
        SessionThread.postMessage(BabyPhone.EventType.SHOW_RATE_APP_DIALOG, null, false);
        idle();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        // Later only closes the dialog, leaving rateAppDontShowAgain false.
        rate.findViewById(R.id.ALERT_RATE_APP_DIALOG_Rate_Later).performClick();
        assertFalse(rate.isShowing());
        assertFalse(AppSettings.rateAppDontShowAgain);

        SessionThread.postMessage(BabyPhone.EventType.SHOW_RATE_APP_DIALOG, null, false);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ALERT_RATE_APP_DIALOG_Rate_Now).performClick();
        // Rate Now starts an intent that names this package, and stores rateAppDontShowAgain as
        // true.
        assertTrue(started().getDataString().contains(app.getPackageName()));
        assertTrue(prefs.getBoolean("rateAppDontShowAgain", false));
    }

    @Test
    public void inAppWebViewOnTelevision() {
        // Television mode is set before launch, so the privacy policy opens in ActivityWebView
        // instead of being handed to another app.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        launch(true);
        click(R.id.buttonMiscellaneous);
        click(R.id.buttonPrivacyPolicy);
        Intent intent = started();
        assertEquals(ActivityWebView.class.getName(), intent.getComponent().getClassName());
        ActivityWebView page = Robolectric.buildActivity(ActivityWebView.class, intent).setup().get();
        // The WebView is the first child of the first child of the content frame.
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(intent.getStringExtra("url"), shadowOf(web).getLastLoadedUrl());
        // false means the web view loads a clicked link itself, instead of passing it elsewhere.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.appvendor.example/more"));
    }
}
