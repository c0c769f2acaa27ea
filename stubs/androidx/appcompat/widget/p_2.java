// Stand-in for an obfuscated androidx internal (an API-level helper): binds the process to a network, or unbinds it.
package androidx.appcompat.widget;

import android.net.ConnectivityManager;
import android.net.Network;

public final class p_2 {
    public static boolean f(ConnectivityManager cm, Network network) {
        return cm.bindProcessToNetwork(network);
    }

    public static boolean e(ConnectivityManager cm) {
        return cm.bindProcessToNetwork(null);
    }
}
