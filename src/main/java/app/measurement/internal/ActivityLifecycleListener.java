/*
 * Forwards each Android activity lifecycle callback to the measurement service by building a task
 * that carries the activity, plus the saved state where there is one, and handing it to
 * MeasurementManager.runTask with the manager given at construction. Only
 * onActivitySaveInstanceState waits for an answer: it gives its task a BundleWaiter and merges any
 * bundle that comes back into the outgoing state.
 */
package app.measurement.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

final class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

    /**
     * Task constructors read the manager from this field, so every task this listener creates runs
     * against the same manager.
     */
    final MeasurementManager measurement;

    ActivityLifecycleListener(MeasurementManager measurement) {
        this.measurement = measurement;
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        ActivityCreatedTask task = new ActivityCreatedTask(this, savedInstanceState, activity);
        MeasurementManager.runTask(measurement, task);
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        ActivityDestroyTask task = new ActivityDestroyTask(this, activity);
        MeasurementManager.runTask(measurement, task);
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        ActivityPausedTask task = new ActivityPausedTask(this, activity);
        MeasurementManager.runTask(measurement, task);
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        ActivityResumedTask task = new ActivityResumedTask(this, activity);
        MeasurementManager.runTask(measurement, task);
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outBundle) {
        BundleWaiter bundleWaiter = new BundleWaiter();
        SaveInstanceStateTask task = new SaveInstanceStateTask(this, activity, bundleWaiter);
        MeasurementManager.runTask(measurement, task);
        // Waits briefly for the service to hand back the state to save.
        Bundle resultBundle = bundleWaiter.awaitResult(50L);
        // When awaitResult yields null, outBundle stays as the platform passed it; otherwise each
        // key of the returned bundle is copied in, replacing any key of the same name.
        if (resultBundle != null) {
            outBundle.putAll(resultBundle);
        }
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        ActivityStartTask task = new ActivityStartTask(this, activity);
        MeasurementManager.runTask(measurement, task);
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        // The listener constructor of ActivityMultiTask fixes mode 2, the branch that calls
        // notifyActivityStopped.
        ActivityMultiTask task = new ActivityMultiTask(this, activity);
        MeasurementManager.runTask(measurement, task);
    }
}
