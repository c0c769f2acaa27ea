// Stand-in: Google Mobile Ads map-to-future function.
package com.google.android.gms.internal.ads;

import java.util.Map;

public interface q00 {
    i3.a_2 c(Map map);
}
