// Stand-in: Google Mobile Ads async function (input to a future).
package com.google.android.gms.internal.ads;

public interface ip1 {
    i3.a_2 zza(Object input);
}
