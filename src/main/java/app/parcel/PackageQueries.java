/*
 * Thin wrappers over the Context and its PackageManager for permission checks, application and
 * package lookups, and checks on the calling process. Lookups by package name throw
 * NameNotFoundException when the package is unknown. isCallerInstantApp uses ParcelWriter's cached
 * instant-app check when the caller is this process itself.
 */
package app.parcel;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Build;

import androidx.core.util.Pair;

import com.google.errorprone.annotations.ResultIgnorabilityUnspecified;

import platform.BuildVersion;

public final class PackageQueries
{
    protected final Context context;

    public PackageQueries(final Context context) {
        super();
        this.context = context;
    }

    /**
     * Checks the calling process during an IPC call, or this app otherwise, and returns
     * PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    public final int checkWriteExternalStoragePermission() {
        return this.context.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
    }

    @ResultIgnorabilityUnspecified 
    public final int checkPermission(final String permission, final String packageName) {
        return this.context.getPackageManager().checkPermission(permission, packageName);
    }

    @ResultIgnorabilityUnspecified 
    public final ApplicationInfo getApplicationInfo(final String packageName, final int flags) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    /**
     * Fetches ApplicationInfo with flags 0 and lets PackageManager resolve the label from it.
     */
    public final CharSequence getApplicationLabel(final String packageName) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getApplicationLabel(this.context.getPackageManager().getApplicationInfo(packageName, 0));
    }

    @ResultIgnorabilityUnspecified 
    public final Pair<CharSequence, Drawable> getApplicationLabelAndIcon(final String packageName) throws PackageManager.NameNotFoundException {
        // One ApplicationInfo lookup serves both the label and the icon.
        final ApplicationInfo applicationInfo = this.context.getPackageManager().getApplicationInfo(packageName, 0);
        final CharSequence label = this.context.getPackageManager().getApplicationLabel(applicationInfo);
        final Drawable icon = this.context.getPackageManager().getApplicationIcon(applicationInfo);
        return new Pair<>(label, icon);
    }

    @ResultIgnorabilityUnspecified 
    public final PackageInfo getPackageInfo(final String packageName, final int flags) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getPackageInfo(packageName, flags);
    }

    /**
     * A matching uid means the call comes from this process, so the app's own status is used. For
     * another caller, when BuildVersion.isAtLeastO() holds, the uid is mapped to a package name; a
     * null name or an older platform yields false.
     */
    public final boolean isCallerInstantApp() {
        final int callingUid = Binder.getCallingUid();
        final int myUid = android.os.Process.myUid();
        if (callingUid == myUid) {
            return ParcelWriter.isInstantApp2(this.context);
        }

        if (BuildVersion.isAtLeastO()) {
            final String nameForUid = this.context.getPackageManager().getNameForUid(Binder.getCallingUid());
            if (nameForUid != null) {
                return this.context.getPackageManager().isInstantApp(nameForUid);
            }
        }
        return false;
    }

    /**
     * AppOpsManager.checkPackage throws SecurityException when the package does not belong to the
     * uid, and that becomes false. A missing service throws NullPointerException instead, which is
     * not caught here.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final boolean uidHasPackageName(final String packageName, final int uid) {
        try {
            final AppOpsManager appOpsManager = (AppOpsManager) this.context.getSystemService(Context.APP_OPS_SERVICE);
            if (null != appOpsManager) {
                appOpsManager.checkPackage(uid, packageName);
                return true;
            } else {
                throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null");
            }
        } catch (final SecurityException e) {
            return false;
        }
    }
}
