// Stand-in: Google Mobile Ads ad-failure listener.
package com.google.android.gms.internal.ads;

import com.google.android.gms.ads.internal.client.zze;

public interface gg0 {
    void f(zze error);
}
