// Stand-in: the shrinker's outlines of ConnectivityManager.bindProcessToNetwork: f(cm, network) binds, e(cm) unbinds.
package androidx.appcompat.widget;

import android.net.ConnectivityManager;
import android.net.Network;

public final class p_2 {
    public static boolean f(final ConnectivityManager manager, final Network network) {
        return manager.bindProcessToNetwork(network);
    }

    public static boolean e(final ConnectivityManager manager) {
        return manager.bindProcessToNetwork(null);
    }
}
