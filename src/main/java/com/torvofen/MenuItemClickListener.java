/*
 * Dispatches toolbar menu clicks of the main activity by item id. Each handled item triggers one
 * action: open preferences, open the FAQ page, rescan sensors, show the privacy options form, or
 * pin a launcher shortcut. The listener returns true only for ids it handles.
 */
package com.torvofen;

import android.content.Intent;
import android.hardware.Sensor;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.IconCompat;

import com.belneto.wifibabymonitor.free.R;

import java.util.concurrent.atomic.AtomicBoolean;

import consent.ConsentClient;
import shortcut.LauncherShortcut;
import shortcut.ShortcutHelper;

final class MenuItemClickListener implements Toolbar.OnMenuItemClickListener {

    final BabyPhone activity;

    MenuItemClickListener(BabyPhone a) {
        activity = a;
    }

    @Override public final boolean onMenuItemClick(MenuItem item) {
        // Stays false for any other id, so the toolbar's default handling runs for unhandled
        // items.
        boolean r = false;
        final int id = item.getItemId();
        final BabyPhone a = activity;
        if (id == R.id.general_preferences_menu_preferences_button) {
            a.startActivity(new Intent(a, PreferencesGeneral.class));
            r = true;
        } else if (id == R.id.general_preferences_menu_faq_button) {
            // The FAQ address includes the language code from the app's resources, so the page
            // matches the UI language.
            a.openUrl("http://www.appsite.example/" + a.getString(R.string.CURRENT_LANGUAGE_CODE) + "/faq");
            r = true;
        } else if (id == R.id.general_preferences_menu_select_sensors) {
            // Both the magnetic-field and accelerometer scans are started, with true passed to
            // each.
            SensorCache.startSensorScan(Sensor.TYPE_MAGNETIC_FIELD, a, true);
            SensorCache.startSensorScan(Sensor.TYPE_ACCELEROMETER, a, true);
            r = true;
        } else if (id == R.id.general_preferences_menu_wifi_ads_show_privacy_options) {
            // show the privacy options form
            final AtomicBoolean adpters = AdManager.initialized;
            PrivacyFormListener privacyListener = new PrivacyFormListener(a);
            // The consent form shows the privacy options, and PrivacyFormListener receives the
            // outcome in the activity's context.
            ConsentClient.getInstance(a).getConsentForm().showPrivacyOptionsForm(a, privacyListener);
            r = true;
        } else if (id == R.id.general_preferences_add_quickstart_shortcut_to_launcher) {
            final Intent shortcutIntent = AppSettings.getLaunchIntent(a);
            // The extra marks the shortcut's launch intent so that a start from the shortcut can
            // be told apart from a normal launch.
            shortcutIntent.putExtra("com.torvofen.shortcut.start_configuration", "AS_PREVIOUS_SESSION");
            // pin shortcut to launcher:
            final LauncherShortcut.Builder builder = new LauncherShortcut.Builder(a);
            builder.setIcon(IconCompat.createWithResource(a.getResources(), a.getPackageName(), R.drawable.ic_shortcut_prev_session));
            builder.setShortLabel(a.getString(R.string.PSR_QUICKSTART));
            builder.setIntent(shortcutIntent);
            boolean added_or_replaced_shortcut = ShortcutHelper.requestPinShortcut(a, builder.build());
            // The toast reports the boolean returned by requestPinShortcut.
            if (added_or_replaced_shortcut) {
                a.showToast(a.getString(R.string.TOAST_SHORTCUT_ADDED_SUCCESSFULLY), Toast.LENGTH_LONG);
            } else {
                a.showToast(a.getString(R.string.TOAST_FAILED_TO_CREATE_SHORTCUT), Toast.LENGTH_LONG);
            }
            // The item counts as handled even when pinning fails, because the failure is already
            // reported by toast.
            r = true;
        }
        return r;
    }
}
