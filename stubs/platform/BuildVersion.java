// Stand-in: platform version check of a renamed Play-services library.
package platform;

import android.os.Build;

public final class BuildVersion {
    public static boolean isAtLeastO() {
        return Build.VERSION.SDK_INT >= 26;
    }
}
