// Stand-in: Google Mobile Ads multimap.
package com.google.android.gms.internal.ads;

import java.util.Map;

public interface ml1 {
    Map zzs();
}
