// Stand-in for an obfuscated androidx internal (an API-level helper): builds a WifiNetworkSpecifier.
package androidx.appcompat.widget;

import android.net.wifi.WifiNetworkSpecifier;

public final class j0_2 {
    public static WifiNetworkSpecifier.Builder d() {
        return new WifiNetworkSpecifier.Builder();
    }
}
