// Stand-in: Play-services measurement client manager: holds the connected measurement service and runs
// each task on it in order; the operations queue the task classes of this package.
package app.measurement.internal;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.android.gms.dynamic.ObjectWrapper;

public class MeasurementManager {
    /** Key under which the service answers a result Bundle. */
    public static final String RESULT = "r";
    private static final long RESULT_WAIT_MS = 5000L;

    private final IMeasurementService remote;
    private IMeasurementService service;

    /** remote is the service that connect() reaches (null: none can be reached). */
    public MeasurementManager(IMeasurementService remote) {
        this.remote = remote;
    }

    /** Runs the task now; tasks run one at a time, in the order they are given. */
    public static void runTask(MeasurementManager manager, AbstractServiceTask task) {
        synchronized (manager) {
            task.run();
        }
    }

    public static IMeasurementService getService(MeasurementManager manager) {
        return manager.service;
    }

    public static void setService(MeasurementManager manager, IMeasurementService service) {
        manager.service = service;
    }

    public static String getLogTag(MeasurementManager manager) {
        return "FA";
    }

    public static void reportException(MeasurementManager manager, Exception e, boolean warn, boolean fromTask) {
        String message = fromTask ? "Measurement task failed" : "Measurement call failed";
        if (warn) {
            Log.w(getLogTag(manager), message, e);
        } else {
            Log.d(getLogTag(manager), message, e);
        }
    }

    public IMeasurementService connect(Context context) {
        return remote;
    }

    interface ServiceCall {
        void run(IMeasurementService service, BundleWaiter waiter) throws RemoteException;
    }

    private Bundle ask(final ServiceCall call, boolean wait) {
        final BundleWaiter waiter = new BundleWaiter();
        runTask(this, new AbstractServiceTask(this, true) {
            @Override
            void execute() throws RemoteException {
                call.run(com.google.android.gms.common.internal.Preconditions.checkNotNull(getService(MeasurementManager.this)), waiter);
            }

            @Override
            protected void onFailure() {
                waiter.setResult(null);
            }
        });
        return wait ? waiter.awaitResult(RESULT_WAIT_MS) : null;
    }

    private Bundle await(AbstractServiceTask task, BundleWaiter waiter) {
        runTask(this, task);
        return waiter.awaitResult(RESULT_WAIT_MS);
    }

    private static String string(Bundle result) {
        return result == null ? null : result.getString(RESULT);
    }

    public void z(String userId) {
        runTask(this, new ActivityResumedTask(this, userId));
    }

    public void A(String name, Bundle params, String origin) {
        runTask(this, new LogEventTask(this, name, origin, params));
    }

    public void B(String origin) {
        runTask(this, new ActivityPausedTask(this, origin));
    }

    public void C(final String name, final Bundle params, final String origin) {
        final long now = System.currentTimeMillis();
        ask((service, waiter) -> service.logEventInternal(origin, name, params, true, false, now), false);
    }

    /** The current session id, 0 when the service gives none. */
    public long i() {
        BundleWaiter waiter = new BundleWaiter();
        Bundle result = await(new ActivityMultiTask(this, waiter, 1), waiter);
        return result == null ? 0L : result.getLong(RESULT);
    }

    public String p() {
        final long now = System.currentTimeMillis();
        return string(ask((service, waiter) -> service.getCurrentScreenName(new Bundle(), waiter, now), true));
    }

    public String q() {
        return string(ask((service, waiter) -> service.getAppInstanceId("am", waiter), true));
    }

    public String r() {
        return string(ask((service, waiter) -> service.getGmpAppId(waiter), true));
    }

    public String s() {
        BundleWaiter waiter = new BundleWaiter();
        return string(await(new DefaultParamsTask(this, waiter, 1), waiter));
    }

    public String t() {
        return string(ask((service, waiter) -> service.getTestFlag(waiter), true));
    }

    public List u(String name, String origin) {
        BundleWaiter waiter = new BundleWaiter();
        Bundle result = await(new GetUserPropertiesTask(this, name, origin, waiter), waiter);
        List list = result == null ? null : result.getParcelableArrayList(RESULT);
        return list == null ? new ArrayList() : list;
    }

    public int h(String origin) {
        BundleWaiter waiter = new BundleWaiter();
        Bundle result = await(new SetEventListenerTask(this, waiter), waiter);
        return result == null ? 0 : result.getInt(RESULT);
    }

    public Map v(final String origin, final String name, final boolean internal) {
        Bundle result = ask((service, waiter) -> service.getUserProperties(origin, name, internal, waiter), true);
        Map map = new HashMap();
        if (result != null) {
            for (String key : result.keySet()) {
                map.put(key, result.get(key));
            }
        }
        return map;
    }

    public Bundle j(final Bundle params, boolean wait) {
        final long now = System.currentTimeMillis();
        return ask((service, waiter) -> service.getCurrentScreenName(params, waiter, now), wait);
    }

    public void a(Bundle consent) {
        runTask(this, new DefaultParamsTask(this, consent, 0));
    }

    public void b(Bundle params) {
        runTask(this, new ActivityMultiTask(this, params, 0));
    }

    public void c(Activity activity, String screenName, String screenClass) {
        runTask(this, new SetCurrentScreenTask(this, activity, screenName, screenClass));
    }

    public void d(final Object value, final String origin, final String name) {
        final long now = System.currentTimeMillis();
        ask((service, waiter) -> service.setUserProperty(origin, name, ObjectWrapper.wrap(value), true, now), false);
    }
}
