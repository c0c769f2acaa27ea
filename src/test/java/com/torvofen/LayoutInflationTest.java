/*
 * Inflates the app's layouts against an activity that is built but never created, and checks view
 * classes, child counts and attribute values. Screen layouts must have a Toolbar whose parent has
 * exactly two children; the other layouts need only inflate. One test starts the preferences
 * activity fully to check its fragment. The last two read values the custom views took from their
 * XML attributes and from measuring.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;

import com.belneto.wifibabymonitor.EditTextBackButton;
import com.belneto.wifibabymonitor.WiFiBabyMonitor;
import com.belneto.wifibabymonitor.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Every layout inflates, and holds the views the code dereferences without a null check. */
@RunWith(RobolectricTestRunner.class)
public class LayoutInflationTest {

    /** The screens: each has a Toolbar. */
    private static final int[] SCREENS = {
            R.layout.pick_sender_receiver, R.layout.start_as_sender, R.layout.start_as_receiver,
            R.layout.start_as_sender_add_receiver, R.layout.start_as_receiver_enter_password,
            R.layout.license_manager_overview, R.layout.miscellaneous,
            R.layout.start_as_sender_choose_wifi_mode, R.layout.start_as_receiver_enter_sender_ip,
            R.layout.main_free, R.layout.main, R.layout.main_large_video_image,
            R.layout.main_hide_video_elements};

    /**
     * Dialogs, list rows and other pieces without a toolbar, which are only required to inflate.
     */
    private static final int[] OTHERS = {
            R.layout.babyphonealertdialogfragment_licensenumber,
            R.layout.dialog_wake_sender_for_snapshot_message, R.layout.purchase_history_list_item,
            R.layout.mic_sensitivity_setter, R.layout.rate_app_dialog, R.layout.tv_notification_toast,
            R.layout.sender_ip_list_item};

    private WiFiBabyMonitor activity;
    private LayoutInflater inflater;

    @Before
    public void setUp() {
        // A BabyPhone context, attached but not created: AudioVolumeControlView on the main
        // layouts casts its context to BabyPhone.
        activity = Robolectric.buildActivity(WiFiBabyMonitor.class).get();
        inflater = LayoutInflater.from(activity);
    }

    private View inflate(int layout) {
        // A parent with attachToRoot false lets the root's layout parameters be resolved against a
        // FrameLayout without adding the view to it.
        return inflater.inflate(layout, new FrameLayout(activity), false);
    }

    @Test
    public void everyLayoutInflatesAndEveryScreenHasAToolbar() {
        for (int layout : SCREENS) {
            String name = activity.getResources().getResourceEntryName(layout);
            // findViewById searches the whole inflated tree, so the toolbar may sit at any depth.
            View toolbar = inflate(layout).findViewById(R.id.Toolbar);
            assertTrue(name, toolbar instanceof Toolbar);
            // styleToolbar colours the second of exactly two children of the toolbar's parent.
            assertEquals(name, 2, ((ViewGroup) toolbar.getParent()).getChildCount());
        }
        for (int layout : OTHERS) {
            assertNotNull(inflate(layout));
        }
    }

    @Test
    public void preferencesScreenHostsItsFragmentWithTheSettings() {
        // Unlike the activity from setUp, this one is fully set up, so its fragment is created and
        // its preferences are attached.
        PreferencesGeneral prefs = Robolectric.buildActivity(PreferencesGeneral.class).setup().get();
        Toolbar toolbar = prefs.findViewById(R.id.Toolbar);
        assertEquals(prefs.getString(R.string.PREF_GEN_Preferences), toolbar.getSubtitle().toString());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) prefs.getSupportFragmentManager()
                .findFragmentById(R.id.preferencesGeneralFragment);
        // Keys are the ones AppSettings.loadPreferences reads.
        assertNotNull(fragment.findPreference("notifyAlarmTypeString"));
        assertNotNull(fragment.findPreference("brokenConnectionNotificationExtraTimeInSecondsString"));
        // The screen must hold exactly 17 preferences, so adding or removing one means changing
        // this count.
        assertEquals(17, fragment.getPreferenceScreen().getPreferenceCount());
    }

    @Test
    public void viewsUsedWithoutNullCheckHaveTheirClass() {
        View ip = inflate(R.layout.start_as_receiver_enter_sender_ip);
        // Besides existing, these views must be of the exact classes checked here.
        assertTrue(ip.findViewById(R.id.editTextSenderIP) instanceof EditTextBackButton);
        assertTrue(ip.findViewById(R.id.listViewSenderIPs) instanceof ListView);
        assertNotNull(ip.findViewById(R.id.buttonStartConnectToSenderByEnteredSenderIP));
        assertTrue(inflate(R.layout.start_as_receiver_enter_password)
                .findViewById(R.id.editTextSenderPassword) instanceof EditText);
        assertTrue(inflate(R.layout.main_free).findViewById(R.id.linearLayoutGroupMainFree) instanceof LinearLayout);
        // ArrayAdapter rows without a text view id must be TextViews themselves.
        assertTrue(inflate(R.layout.sender_ip_list_item) instanceof TextView);
        assertTrue(inflate(R.layout.purchase_history_list_item) instanceof TextView);
        assertNotNull(inflate(R.layout.dialog_wake_sender_for_snapshot_message)
                .findViewById(R.id.wakeSenderCheckBoxNotWarnAgain));
    }

    @Test
    public void attributesReadByLiteralIdReachTheViews() {
        // AutoResizeTextView keeps its text in its own field, which must match the string resource
        // set in the layout.
        AutoResizeTextView button = inflate(R.layout.miscellaneous).findViewById(R.id.buttonAbout);
        assertEquals(activity.getString(R.string.MISC_About), button.text);
        View main = inflate(R.layout.main_free);
        // The lower and raise buttons are both ViewVolumeButton and are told apart by mode: 0 for
        // lower, 1 for raise.
        assertEquals(0, ((ViewVolumeButton) main.findViewById(R.id.audioButtonLowerVolume)).mode);
        assertEquals(1, ((ViewVolumeButton) main.findViewById(R.id.audioButtonRaiseVolume)).mode);
        // The sign of the sweep angle gives the rotate direction: positive for right, negative for
        // left.
        assertTrue(((ViewRotateButton) main.findViewById(R.id.videoButtonRotateRight)).sweepAngle > 0);
        assertTrue(((ViewRotateButton) main.findViewById(R.id.videoButtonRotateLeft)).sweepAngle < 0);
        assertTrue(((ViewCameraButton) main.findViewById(R.id.videoButtonTakeSnapshot2)).pressedOnly);
        assertEquals(activity.getString(R.string.MAIN_Battery_Baby),
                ((ViewRemoteDeviceBatteryLevel) main.findViewById(R.id.viewRemoteDeviceBatteryLevel)).text);
        // The toolbar logo is loaded by its literal id on every screen.
        assertNotNull(activity.getDrawable(2131230843));
    }

    /** The free version's pictures, laid out at their own size, measure from their image. */
    @Test
    public void freeVersionPicturesMeasureFromTheirImage() {
        ViewImageViewFocusable picture = inflate(R.layout.main_free).findViewById(R.id.imageViewMainFreeBabyUnit);
        // UNSPECIFIED is the mode constant 0, so passed as a whole spec it means unspecified with
        // size 0 and sets no limit on either axis.
        picture.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertTrue(picture.getMeasuredWidth() > 0);
        // A measured width equal to the drawable's intrinsic width shows the picture sized itself
        // from its image.
        assertEquals(picture.getDrawable().getIntrinsicWidth(), picture.getMeasuredWidth());
    }
}
