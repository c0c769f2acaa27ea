// Stand-in: Google Mobile Ads app-event listener.
package com.google.android.gms.internal.ads;

public interface rh0 {
    void a(String name, String info);
}
