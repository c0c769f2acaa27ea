// Stand-in: the shrinker's outline of new WifiNetworkSpecifier.Builder() (API 29).
package androidx.appcompat.widget;

import android.net.wifi.WifiNetworkSpecifier;

public final class j0_2 {
    public static WifiNetworkSpecifier.Builder d() {
        return new WifiNetworkSpecifier.Builder();
    }
}
