/*
 * Receives ad lifecycle callbacks and forwards each one to one or two of the ten collaborators
 * given to the constructor; several callbacks do nothing. Both error variants, a bare code (U0)
 * and a bare message (d), are wrapped into a zze and routed through L, so those errors reach r
 * only after passing through zb1.c.
 */
package com.google.android.gms.internal.ads;

import com.google.android.gms.ads.internal.client.zze;

public class l11 extends ft {

    private final yf0 i;
    private final yi0 j;
    private final jg0 k;
    private final og0 l;
    private final rg0 m;
    private final rh0 n;
    private final ah0 o;
    private final ej0 p;
    private final oh0 q;
    private final gg0 r;

    public l11(yf0 i, yi0 j, jg0 k, og0 l, rg0 m, rh0 n, ah0 o, ej0 p, oh0 q, gg0 r) {
        this.i = i;
        this.j = j;
        this.k = k;
        this.l = l;
        this.m = m;
        this.n = n;
        this.o = o;
        this.p = p;
        this.q = q;
        this.r = r;
    }

    @Override
    public final void L(zze error) {
        // r receives the value returned by zb1.c with 8, not the error that was passed in.
        error = zb1.c(8, error);
        this.r.f(error);
    }

    @Override
    public final void L0(zze error) {
    }

    @Override
    public final void Q(im info, String str) {
    }

    @Override
    public final void S1(String str, int i) {
    }

    @Override
    @Deprecated
    public final void U0(int n) {
        // Code only: the message is empty and the domain is "undefined".
        zze error = new zze(n, "", "undefined", null, null);
        this.L(error);
    }

    @Override
    public final void b(int n) {
    }

    @Override
    public void c2(qz event) {
    }

    @Override
    public final void d(String string2) {
        // Message only, so the code is 0.
        zze error = new zze(0, string2, "undefined", null, null);
        this.L(error);
    }

    @Override
    public final void e1(String string2, String string3) {
        this.n.a(string2, string3);
    }

    @Override
    public final void f() {
        // f, zzv and zzx all go to p, each with a different call or event.
        ja0 event = ja0.r;
        this.p.r0(event);
    }

    @Override
    public void g0(zzbvp data) {
    }

    @Override
    public void l0() {
        this.p.s0();
    }

    @Override
    public final void zze() {
        // A click notifies i before j.
        this.i.onAdClicked();
        this.j.O();
    }

    @Override
    public final void zzf() {
        this.o.zzby(4);
    }

    @Override
    public void zzm() {
        // k runs before q gets t_2.y.
        this.k.zza();
        t_2 state = t_2.y;
        this.q.r0(state);
    }

    @Override
    public final void zzn() {
        this.l.zzb();
    }

    @Override
    public final void zzo() {
        this.m.zzr();
    }

    @Override
    public final void zzp() {
        // o is notified before q gets ja0.o.
        this.o.zzbv();
        ja0 event = ja0.o;
        this.q.r0(event);
    }

    @Override
    public void zzu() {
    }

    @Override
    public void zzv() {
        aj event = aj.v;
        this.p.r0(event);
    }

    @Override
    public final void zzx() {
        this.p.zzc();
    }
}
