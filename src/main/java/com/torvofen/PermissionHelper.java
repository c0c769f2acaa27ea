package com.torvofen;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;

/**
 * Holds the ControlItem actions that open the notification, do-not-disturb and overlay permission
 * screens.
 */
public final class PermissionHelper {

    final class NotificationPermissionAction extends ControlItem {
        private final BabyPhone phone;

        NotificationPermissionAction(BabyPhone phone) {
            this.phone = phone;
        }

        @Override
        public final void perform() {
            // The permission result arrives with request code 6.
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
            // Request codes 3 and 4 tell these two settings screens apart when the result returns
            // to the activity.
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
            phone.startActivityForResult(
                    new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION),
                    4);
        }
    }
}
