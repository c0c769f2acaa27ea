/*
 * Keeps the set of drawer message ids and mirrors it in the toolbar button and, while open, in the
 * dialog. addMessage and refreshPermissionRequests change the set, then update redraws the button
 * and rebuilds an open dialog. The button's PhoneToggleClickListener either opens the dialog or
 * asks for the notification permission directly. In the dialog, a permission entry runs its
 * ControlItem, which starts the system request with code 6, 3 or 4. The action classes are inner,
 * non-static classes, so each is built from a throwaway PermissionHelper instance.
 */
package com.torvofen;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.belneto.wifibabymonitor.free.R;

import java.util.LinkedHashSet;

/**
 * The notification drawer: messages the app has for the user, most of them permissions it still
 * needs, behind a toolbar button. Holds the ControlItem actions that open the notification,
 * do-not-disturb and overlay permission screens.
 */
public final class PermissionHelper {

    /** An entry of the drawer; value is the entry's message id. Selecting it runs its action. */
    public abstract static class ControlItem {
        Integer value;

        void select() {
            perform();
        }

        public abstract void perform();
    }

    /** Message ids of the drawer, in the order they came. */
    static final LinkedHashSet<Integer> messages = new LinkedHashSet<Integer>();
    /**
     * The open drawer dialog, or null; replaced whenever showPermissionDialog rebuilds it.
     */
    static AlertDialog dialog;
    /**
     * Lets configureToolbar find the button it added before, so repeated calls reuse it instead of
     * adding another.
     */
    static final String BUTTON_TAG = "notificationDrawerButton";

    /**
     * Inner and non-static, so it needs an enclosing PermissionHelper, as in itemFor and
     * requestPermissions.
     */
    final class NotificationPermissionAction extends ControlItem {
        private final BabyPhone phone;

        NotificationPermissionAction(BabyPhone phone) {
            this.phone = phone;
        }

        @Override
        public final void perform() {
            // The answer arrives in the activity's permission-result callback with request code 6.
            androidx.core.app.ActivityCompat.requestPermissions(phone,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, 6);
        }
    }

    final class NotificationPolicyAction extends ControlItem {
        private final BabyPhone phone;

        NotificationPolicyAction(BabyPhone phone) {
            this.phone = phone;
        }

        @Override
        public final void perform() {
            // The settings screen's return reaches the activity's onActivityResult with request
            // code 3.
            phone.startActivityForResult(
                    new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS),
                    3);
        }
    }

    final class OverlayPermissionAction extends ControlItem {
        private final BabyPhone phone;

        OverlayPermissionAction(BabyPhone phone) {
            this.phone = phone;
        }

        @Override
        public final void perform() {
            // The settings screen's return reaches the activity's onActivityResult with request
            // code 4.
            phone.startActivityForResult(
                    new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION),
                    4);
        }
    }

    static synchronized void addMessage(BabyPhone phone, int messageId) {
        // Adding an id already in the set changes nothing, and it keeps its first position.
        messages.add(messageId);
        update(phone);
    }

    /** Drops the entries whose permission has been granted meanwhile, and redraws the drawer. */
    public static synchronized void refreshPermissionRequests(BabyPhone phone) {
        // Below SDK 33 notifications count as granted; below 23 the overlay permission counts as
        // granted. Policy access is cleared only from 24 and only when notificationManager is set.
        if (isPostNotificationsGranted(phone))
            messages.remove(R.id.notificationDrawerMsgPermissionRequestPostNotifications);
        if (Build.VERSION.SDK_INT >= 24 && AppSettings.notificationManager != null
                && AppSettings.notificationManager.isNotificationPolicyAccessGranted())
            messages.remove(R.id.notificationDrawerMsgNotificationPolicyAccessRequest);
        if (Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(phone))
            messages.remove(R.id.notificationDrawerMsgPermissionRequestSystemAlertWindow);
        update(phone);
    }

    static void update(BabyPhone phone) {
        // If the view is missing or not a Toolbar, configureToolbar does nothing.
        configureToolbar(phone, phone.findViewById(R.id.Toolbar));
        // An open dialog is rebuilt to match the set; a closed one stays closed.
        if (isDialogShown())
            showPermissionDialog(phone);
    }

    /** The drawer's button in the toolbar, shown while the drawer holds messages. */
    public static void configureToolbar(BabyPhone phone, View toolbar) {
        // A null view also fails instanceof, so a missing toolbar is handled here.
        if (!(toolbar instanceof Toolbar))
            return;
        View button = toolbar.findViewWithTag(BUTTON_TAG);
        if (button == null) {
            ImageView image = new ImageView(phone);
            image.setTag(BUTTON_TAG);
            image.setImageResource(android.R.drawable.ic_dialog_alert);
            image.setFocusable(true);
            ((Toolbar) toolbar).addView(image, new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END));
            button = image;
        }
        // The listener is set on every call, so it always refers to the phone passed last.
        button.setOnClickListener(new PhoneToggleClickListener(phone));
        button.setVisibility(messages.isEmpty() ? View.GONE : View.VISIBLE);
    }

    static boolean isPostNotificationsGranted(BabyPhone phone) {
        return Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(phone, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /** Notifications carry the alarms; while they are allowed the drawer opens. */
    static boolean isAccessGranted() {
        // Without an app context, the permission is treated as granted.
        return AppSettings.appContext == null || Build.VERSION.SDK_INT < 33
                || ContextCompat.checkSelfPermission(AppSettings.appContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /** Without the notification permission the button asks for it directly. */
    static void requestPermissions(BabyPhone phone) {
        new PermissionHelper().new NotificationPermissionAction(phone).perform();
    }

    /** Lists the drawer's messages; a permission message opens its request when chosen. */
    static synchronized void showPermissionDialog(BabyPhone phone) {
        // Closing any previous dialog first means only one drawer dialog is ever open.
        closeDialog(phone);
        LinearLayout list = new LinearLayout(phone);
        list.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels; at density 2.0 that is 32 px around the list and 16 px above and below
        // each row.
        int padding = (int) (16 * phone.getResources().getDisplayMetrics().density);
        list.setPadding(padding, padding, padding, padding);
        for (Integer id : messages) {
            TextView row = new TextView(phone);
            row.setPadding(0, padding / 2, 0, padding / 2);
            row.setFocusable(true);
            ControlItem item = itemFor(phone, id);
            if (id == R.id.notificationDrawerMsgNotificationPolicyAccessRequest) {
                row.setText(R.string.NOTIFICATION_DRAWER_MSG_NotificationPolicyAccessRequest);
            } else if (id == R.id.notificationDrawerMsgPermissionRequestPostNotifications) {
                row.setText(R.string.NOTIFICATION_DRAWER_MSG_PermissionRequestPostNotifications);
            } else if (id == R.id.notificationDrawerMsgPermissionRequestSystemAlertWindow) {
                row.setText(R.string.NOTIFICATION_DRAWER_MSG_PermissionRequestSystemAlertWindow);
            } else {
                // Every id without its own text shows the waiting-for-receiver message.
                row.setText(R.string.NOTIFICATION_DRAWER_MSG_WaitingForReceiverAddNewReceiver);
            }
            // Entries without an action, itemFor returning null, get a BabyPhoneClickListener
            // instead.
            row.setOnClickListener(item != null ? new ControlClickListener(item, phone) : new BabyPhoneClickListener(phone));
            list.addView(row);
        }
        // The close button has no listener, and the dialog dismisses itself on it; dialog keeps
        // the reference, so isDialogShown also checks isShowing.
        dialog = new AlertDialog.Builder(phone)
                .setTitle(R.string.NOTIFICATION_DRAWER_Title)
                .setView(list)
                .setPositiveButton(R.string.ALERTDIALOG_Close, null)
                .show();
    }

    static ControlItem itemFor(BabyPhone phone, int id) {
        // Needed only as the enclosing instance for the inner action classes.
        PermissionHelper helper = new PermissionHelper();
        ControlItem item = null;
        if (id == R.id.notificationDrawerMsgPermissionRequestPostNotifications) {
            item = helper.new NotificationPermissionAction(phone);
        } else if (id == R.id.notificationDrawerMsgNotificationPolicyAccessRequest) {
            item = helper.new NotificationPolicyAction(phone);
        } else if (id == R.id.notificationDrawerMsgPermissionRequestSystemAlertWindow) {
            item = helper.new OverlayPermissionAction(phone);
        }
        // value is set only for action entries; other ids get no item.
        if (item != null)
            item.value = id;
        return item;
    }

    /** A chosen entry leaves the drawer; refused permissions come back through their events. */
    static synchronized void applyItem(Integer messageId) {
        // Only the set changes; the button and dialog follow on the next update or
        // configureToolbar call.
        messages.remove(messageId);
    }

    static void onControlClicked(BabyPhone phone) {
        // Closing the dialog and reconfiguring the toolbar hides the button if the set is now
        // empty.
        closeDialog(phone);
        configureToolbar(phone, phone.findViewById(R.id.Toolbar));
    }

    public static boolean isDialogShown() {
        return dialog != null && dialog.isShowing();
    }

    public static synchronized void closeDialog(BabyPhone phone) {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
