package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belneto.wifibabymonitor.EditTextBackButton;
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
            R.layout.start_as_sender_choose_wifi_mode, R.layout.start_as_receiver_enter_sender_ip};

    private static final int[] OTHERS = {
            R.layout.babyphonealertdialogfragment_licensenumber,
            R.layout.dialog_wake_sender_for_snapshot_message, R.layout.purchase_history_list_item,
            R.layout.rate_app_dialog, R.layout.tv_notification_toast, R.layout.sender_ip_list_item};

    private AppCompatActivity activity;
    private LayoutInflater inflater;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        activity.setTheme(R.style.AppTheme);
        inflater = LayoutInflater.from(activity);
    }

    private View inflate(int layout) {
        return inflater.inflate(layout, new FrameLayout(activity), false);
    }

    @Test
    public void everyLayoutInflatesAndEveryScreenHasAToolbar() {
        for (int layout : SCREENS) {
            String name = activity.getResources().getResourceEntryName(layout);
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
    public void viewsUsedWithoutNullCheckHaveTheirClass() {
        View ip = inflate(R.layout.start_as_receiver_enter_sender_ip);
        assertTrue(ip.findViewById(R.id.editTextSenderIP) instanceof EditTextBackButton);
        assertTrue(ip.findViewById(R.id.listViewSenderIPs) instanceof ListView);
        assertNotNull(ip.findViewById(R.id.buttonStartConnectToSenderByEnteredSenderIP));
        assertTrue(inflate(R.layout.start_as_receiver_enter_password)
                .findViewById(R.id.editTextSenderPassword) instanceof EditText);
        // ArrayAdapter rows without a text view id must be TextViews themselves.
        assertTrue(inflate(R.layout.sender_ip_list_item) instanceof TextView);
        assertTrue(inflate(R.layout.purchase_history_list_item) instanceof TextView);
        assertNotNull(inflate(R.layout.dialog_wake_sender_for_snapshot_message)
                .findViewById(R.id.wakeSenderCheckBoxNotWarnAgain));
    }

    @Test
    public void labelsReachTheTextViewsThroughTheirPinnedAttribute() {
        AutoResizeTextView button = inflate(R.layout.miscellaneous).findViewById(R.id.buttonAbout);
        assertEquals(activity.getString(R.string.MISC_About), button.text);
        // The toolbar logo is loaded by its literal id on every screen.
        assertNotNull(activity.getDrawable(2131230843));
    }
}
