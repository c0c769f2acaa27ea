// Stand-in: Google Mobile Ads ad-listener binder base (the callbacks of one ad).
package com.google.android.gms.internal.ads;

import com.google.android.gms.ads.internal.client.zze;

public abstract class ft {
    public abstract void L(zze error);

    public abstract void L0(zze error);

    public abstract void Q(im info, String str);

    public abstract void S1(String str, int i);

    @Deprecated
    public abstract void U0(int code);

    public abstract void b(int i);

    public abstract void c2(qz event);

    public abstract void d(String message);

    public abstract void e1(String name, String info);

    public abstract void f();

    public abstract void g0(zzbvp data);

    public abstract void l0();

    public abstract void zze();

    public abstract void zzf();

    public abstract void zzm();

    public abstract void zzn();

    public abstract void zzo();

    public abstract void zzp();

    public abstract void zzu();

    public abstract void zzv();

    public abstract void zzx();
}
