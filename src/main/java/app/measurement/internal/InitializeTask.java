/*
 * Connects the manager to the measurement service and then sends it an initialize call carrying a
 * zzcl built from fixed and computed values. The connection is stored on the manager with
 * setService before it is checked. If there is none, a warning is logged and nothing is sent. Any
 * exception along the way goes to MeasurementManager.reportException instead of escaping execute.
 */
package app.measurement.internal;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.dynamite.DynamiteModule;
import com.google.android.gms.internal.measurement.zzcl;

import clientinfo.ClientInfo;

final class InitializeTask extends AbstractServiceTask {
    final MeasurementManager manager;
    final String origin;
    final String appId;
    final Context context;
    final Bundle params;

    InitializeTask(MeasurementManager manager, String appId, Context context, Bundle params) {
        super(manager, true);
        this.manager = manager;
        // Origin is fixed at "am", so in execute only a null appId can skip the class check.
        this.origin = "am";
        this.appId = appId;
        this.context = context;
        this.params = params;
    }

    @Override
    public final void execute() {
        String appId = this.appId;
        String origin = this.origin;
        Context context = this.context;
        MeasurementManager manager = this.manager;
        try {
            // The identifying values are only passed on when the Firebase Analytics class is absent.
            boolean analyticsMissing;
            if (appId != null && origin != null) {
                try {
                    Class.forName("com.google.firebase.analytics.FirebaseAnalytics");
                    analyticsMissing = false;
                } catch (ClassNotFoundException e) {
                    analyticsMissing = true;
                }
            } else {
                analyticsMissing = false;
            }
            String passedAppId;
            String passedOrigin;
            String passedTag;
            // Example: appId "x" with the class absent passes "x", "am" and the manager's log tag;
            // with the class present, or with appId null, all three reach zzcl as null.
            if (analyticsMissing) {
                String logTag = MeasurementManager.getLogTag(manager);
                passedAppId = appId;
                passedOrigin = origin;
                passedTag = logTag;
            } else {
                passedTag = null;
                passedOrigin = null;
                passedAppId = null;
            }
            com.google.android.gms.common.internal.Preconditions.checkNotNull(context);
            MeasurementManager.setService(manager, manager.connect(context));
            if (MeasurementManager.getService(manager) == null) {
                Log.w(MeasurementManager.getLogTag(manager), "Failed to connect to measurement client.");
                return;
            }
            int localVersion = DynamiteModule.a(context, "com.google.android.gms.measurement.dynamite");
            int remoteVersion = DynamiteModule.e(context, "com.google.android.gms.measurement.dynamite", false);
            // If localVersion is 5 and remoteVersion is 3, zzcl gets 5 and true; with both at 5 it
            // gets 5 and false.
            int max = Math.max(localVersion, remoteVersion);
            zzcl initParams = new zzcl(61000L, max, remoteVersion < localVersion, passedTag, passedOrigin, passedAppId, params, ClientInfo.describe(context));
            IMeasurementService service = MeasurementManager.getService(manager);
            com.google.android.gms.common.internal.Preconditions.checkNotNull(service);
            service.initialize(com.google.android.gms.dynamic.ObjectWrapper.wrap(context), initParams, timestamp);
        } catch (Exception e2) {
            MeasurementManager.reportException(manager, e2, true, false);
        }
    }
}
