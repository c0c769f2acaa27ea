/*
 * Declares the binder-style interface that the tasks call on the measurement service, and every
 * method may throw RemoteException. Calls that return data take an IResultCallback, which the
 * shown tasks fill with a BundleWaiter. Calls that record state mostly end with a long timestamp
 * supplied by the calling task. Activities, contexts and property values cross the boundary
 * wrapped in ObjectWrapper.
 */
package app.measurement.internal;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.internal.measurement.zzcl;

public interface IMeasurementService extends IInterface {
    void getCachedAppInstanceId(IResultCallback callback) throws RemoteException;

    /**
     * Takes three wrapped values alongside the message and, unlike most calls here, no timestamp.
     */
    void logHealthData(String message, com.google.android.gms.dynamic.ObjectWrapper data1, com.google.android.gms.dynamic.ObjectWrapper data2, com.google.android.gms.dynamic.ObjectWrapper data3) throws RemoteException;

    void notifyActivityStarted(com.google.android.gms.dynamic.ObjectWrapper activity, long timestamp) throws RemoteException;

    void notifyActivityDestroyed(com.google.android.gms.dynamic.ObjectWrapper activity, long timestamp) throws RemoteException;

    void notifyActivityPaused(com.google.android.gms.dynamic.ObjectWrapper activity, long timestamp) throws RemoteException;

    void notifyActivityResumed(com.google.android.gms.dynamic.ObjectWrapper activity, long timestamp) throws RemoteException;

    void notifyActivityCreated(com.google.android.gms.dynamic.ObjectWrapper activity, Bundle savedInstanceState, long timestamp) throws RemoteException;

    void notifyActivityStopped(com.google.android.gms.dynamic.ObjectWrapper activity, long timestamp) throws RemoteException;

    void getSessionId(IResultCallback callback) throws RemoteException;

    void getTestFlag(IResultCallback callback) throws RemoteException;

    /**
     * InitializeTask is the caller, and initParams holds the eight values in the field order
     * EventParcelCreator reads.
     */
    void initialize(com.google.android.gms.dynamic.ObjectWrapper context, zzcl initParams, long timestamp) throws RemoteException;

    /**
     * Note the order name, params, origin, while logEventInternal puts origin first and adds two
     * flags and a timestamp.
     */
    void logEvent(String name, Bundle params, String origin) throws RemoteException;

    void logEventInternal(String origin, String name, Bundle params, boolean internal, boolean forwarded, long timestamp) throws RemoteException;

    void getCurrentScreenName(Bundle params, IResultCallback callback, long timestamp) throws RemoteException;

    void notifyActivitySaveInstanceState(com.google.android.gms.dynamic.ObjectWrapper activity, IResultCallback callback, long timestamp) throws RemoteException;

    void setCurrentScreen(com.google.android.gms.dynamic.ObjectWrapper activity, String screenName, String screenClass, long timestamp) throws RemoteException;

    void setConsent(Bundle consent, long timestamp) throws RemoteException;

    void setDefaultEventParameters(Bundle params, long timestamp) throws RemoteException;

    void setUserId(String userId, long timestamp) throws RemoteException;

    void setUserProperty(String origin, String name, com.google.android.gms.dynamic.ObjectWrapper value, boolean internal, long timestamp) throws RemoteException;

    /**
     * Name comes before origin here, but getUserProperties below takes origin first, so swapping
     * the two strings still compiles.
     */
    void getConditionalUserProperties(String name, String origin, IResultCallback callback) throws RemoteException;

    void getUserProperties(String origin, String name, boolean includeInternal, IResultCallback callback) throws RemoteException;

    void resetAnalyticsData(String origin, long timestamp) throws RemoteException;

    void getAppInstanceId(String origin, IResultCallback callback) throws RemoteException;

    void getGmpAppId(IResultCallback callback) throws RemoteException;

    /**
     * SetEventListenerTask is the caller, and the answer goes to its BundleWaiter.
     */
    void getMaxUserProperties(IResultCallback callback) throws RemoteException;
}
