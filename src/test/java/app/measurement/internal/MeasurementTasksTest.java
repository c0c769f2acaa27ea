/*
 * Robolectric tests for the measurement client, run against an IMeasurementService made by Calls.
 * From how the tests use it, Calls records each invoked method's name and arguments, returns
 * calls.answer and can be given a failure. check runs a task through MeasurementManager and
 * compares only the last recorded call. The tests cover lifecycle forwarding, copying of saved
 * state, the argument order of each task, the release of waiters when no service is set, and
 * initialization.
 */
package app.measurement.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.measurement.zzcl;

import java.util.Arrays;

import libtest.Calls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeasurementTasksTest {
    private final Calls calls = new Calls();
    private final IMeasurementService service = calls.of(IMeasurementService.class);
    private final MeasurementManager manager = new MeasurementManager(service);
    private Activity activity;

    @Before
    public void connect() {
        // Installs the recording service before each test; the failure test replaces it with null.
        MeasurementManager.setService(manager, service);
        activity = Robolectric.buildActivity(Activity.class).get();
    }

    private static Object unwrap(Object wrapper) {
        return ((ObjectWrapper) wrapper).unwrap();
    }

    /**
     * Passes only when the last recorded call has this method name and exactly these arguments in
     * order; earlier calls are ignored.
     */
    private void check(AbstractServiceTask task, String name, Object... expected) {
        MeasurementManager.runTask(manager, task);
        assertEquals("IMeasurementService." + name, calls.lastName());
        assertEquals(Arrays.asList(expected), Arrays.asList(calls.last()));
    }

    @Test
    public void lifecycleCallbacksReachTheService() {
        ActivityLifecycleListener listener = new ActivityLifecycleListener(manager);
        Bundle saved = new Bundle();
        listener.onActivityCreated(activity, saved);
        listener.onActivityStarted(activity);
        listener.onActivityResumed(activity);
        listener.onActivityPaused(activity);
        listener.onActivityStopped(activity);
        listener.onActivityDestroyed(activity);
        // Each callback must produce exactly one service call, in callback order.
        assertEquals(Arrays.asList("IMeasurementService.notifyActivityCreated", "IMeasurementService.notifyActivityStarted",
                "IMeasurementService.notifyActivityResumed", "IMeasurementService.notifyActivityPaused",
                "IMeasurementService.notifyActivityStopped", "IMeasurementService.notifyActivityDestroyed"), calls.names);
        for (Object[] args : calls.args) {
            // Every call carries the activity, wrapped in an ObjectWrapper, as its first argument.
            assertSame(activity, unwrap(args[0]));
        }
        // Only the created call is checked for the saved Bundle, which it passes as its second
        // argument.
        assertSame(saved, calls.args.get(0)[1]);
    }

    @Test
    public void saveInstanceStateCopiesOnlyAGivenServiceState() {
        ActivityLifecycleListener listener = new ActivityLifecycleListener(manager);
        // calls.answer is what the service returns, here the state it saved for the activity.
        calls.answer = new Bundle();
        calls.answer.putString("screen", "main");
        Bundle out = new Bundle();
        out.putInt("own", 1);
        listener.onActivitySaveInstanceState(activity, out);
        // The service's entries are added to out while out keeps its own keys.
        assertEquals("main", out.getString("screen"));
        assertEquals(1, out.getInt("own"));
        // With no answer, the listener must leave the outgoing Bundle empty.
        calls.answer = null;
        Bundle untouched = new Bundle();
        listener.onActivitySaveInstanceState(activity, untouched);
        assertTrue(untouched.isEmpty());
    }

    @Test
    public void managerTasksForwardTheirArguments() {
        Bundle bundle = new Bundle();
        BundleWaiter waiter = new BundleWaiter();
        // The int argument selects the service method for the same task class: for
        // DefaultParamsTask, 0 sends setConsent with bundle and timestamp, and 1 sends
        // getCachedAppInstanceId with the waiter.
        AbstractServiceTask task = new DefaultParamsTask(manager, bundle, 0);
        check(task, "setConsent", bundle, task.timestamp);
        check(new DefaultParamsTask(manager, waiter, 1), "getCachedAppInstanceId", waiter);
        task = new ActivityMultiTask(manager, bundle, 0);
        check(task, "setDefaultEventParameters", bundle, task.timestamp);
        check(new ActivityMultiTask(manager, waiter, 1), "getSessionId", waiter);
        task = new ActivityPausedTask(manager, "origin");
        check(task, "resetAnalyticsData", "origin", task.activityTime);
        task = new ActivityResumedTask(manager, "user");
        check(task, "setUserId", "user", task.activityTime);
        // LogEventTask sends name, bundle, origin, which differs from its constructor order.
        check(new LogEventTask(manager, "name", "origin", bundle), "logEvent", "name", bundle, "origin");
        check(new GetUserPropertiesTask(manager, "name", "origin", waiter), "getConditionalUserProperties", "name", "origin", waiter);
        check(new SetEventListenerTask(manager, waiter), "getMaxUserProperties", waiter);
        // Checked by hand because the first argument is a wrapped activity, and arguments after
        // the fourth are not compared.
        MeasurementManager.runTask(manager, task = new SetCurrentScreenTask(manager, activity, "Screen", "Class"));
        assertEquals("IMeasurementService.setCurrentScreen", calls.lastName());
        assertSame(activity, unwrap(calls.last()[0]));
        assertEquals(Arrays.asList("Screen", "Class", task.timestamp), Arrays.asList(calls.last()).subList(1, 4));
    }

    @Test
    public void failedTasksReleaseTheirWaiters() {
        // With no service, every task must fail locally and still complete its waiter.
        MeasurementManager.setService(manager, null);
        BundleWaiter[] waiters = {new BundleWaiter(), new BundleWaiter(), new BundleWaiter(), new BundleWaiter()};
        MeasurementManager.runTask(manager, new GetUserPropertiesTask(manager, "n", "o", waiters[0]));
        MeasurementManager.runTask(manager, new SetEventListenerTask(manager, waiters[1]));
        MeasurementManager.runTask(manager, new DefaultParamsTask(manager, waiters[2], 1));
        MeasurementManager.runTask(manager, new ActivityMultiTask(manager, waiters[3], 1));
        long start = System.nanoTime();
        for (BundleWaiter waiter : waiters) {
            // Each waiter must give null rather than a result.
            assertNull(waiter.awaitResult(3000L));
        }
        // The four waits together must end in under two seconds, so the waiters are released and
        // not left to time out.
        assertTrue(System.nanoTime() - start < 2_000_000_000L);
        assertTrue(calls.names.isEmpty());
    }

    @Test
    public void initializeConnectsAndSendsItsParameters() {
        Context context = RuntimeEnvironment.getApplication();
        MeasurementManager fresh = new MeasurementManager(service);
        Bundle params = new Bundle();
        InitializeTask task = new InitializeTask(fresh, "app-id", context, params);
        MeasurementManager.runTask(fresh, task);
        // Running InitializeTask on a fresh manager stores the service it connected to.
        assertSame(service, MeasurementManager.getService(fresh));
        assertEquals("IMeasurementService.initialize", calls.lastName());
        assertSame(context, unwrap(calls.last()[0]));
        assertEquals(task.timestamp, calls.last()[2]);
        // The second argument is the zzcl the task built from its fields.
        zzcl sent = (zzcl) calls.last()[1];
        assertEquals(Arrays.asList(61000L, "FA", "am", "app-id", params), Arrays.asList(sent.version, sent.tag, sent.origin, sent.appId, sent.extras));
        // execute also runs directly without runTask; a null app id leaves tag and origin null as
        // well, not only appId.
        new InitializeTask(fresh, null, context, params).execute();
        sent = (zzcl) calls.last()[1];
        assertEquals(Arrays.asList(null, null, null), Arrays.asList(sent.tag, sent.origin, sent.appId));
    }

    @Test
    public void initializeWithoutServiceOrWithAFailingOneThrowsNothing() {
        Context context = RuntimeEnvironment.getApplication();
        // A manager without a service makes execute return quietly, with no call recorded.
        new InitializeTask(new MeasurementManager(null), "app-id", context, null).execute();
        assertTrue(calls.names.isEmpty());
        // A RemoteException from the service must be caught inside the task; afterwards no
        // recorded name is expected.
        calls.failure = new RemoteException("down");
        new InitializeTask(new MeasurementManager(service), "app-id", context, null).execute();
        assertTrue(calls.names.isEmpty());
    }
}
