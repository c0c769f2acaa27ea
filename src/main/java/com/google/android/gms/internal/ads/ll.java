/*
 * Binder interface exposing three float getters, a zzdq getter, two boolean getters, and a getter
 * and setter for an IObjectWrapper.
 */
package com.google.android.gms.internal.ads;

import android.os.IInterface;

import com.google.android.gms.ads.internal.client.zzdq;

public interface ll extends IInterface {

    public float zze();

    public float zzf();

    public float zzg();

    public zzdq zzh();

    public com.google.android.gms.dynamic.IObjectWrapper zzi();

    public boolean zzk();

    public boolean zzl();

    public void zzj(com.google.android.gms.dynamic.IObjectWrapper wrapper);
}
