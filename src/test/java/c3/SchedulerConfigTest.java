/*
 * Tests two separate uses of a_2. Built from a clock provider, its get builds a SchedulerConfig
 * that holds that clock and a delay and flag set per priority; calling e on that instance is
 * expected to throw ClassCastException. Built from a MeasurementManager, its methods pass through
 * to the IMeasurementService proxy recorded by Calls. Values it returns are read from the proxy's
 * answer Bundle under MeasurementManager.RESULT.
 */
package c3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import a2.SchedulerConfig;

import java.util.Collections;

import android.os.Bundle;

import app.measurement.internal.IMeasurementService;
import app.measurement.internal.MeasurementManager;

import java.util.Arrays;

import libtest.Calls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import s1.Priority;

@RunWith(RobolectricTestRunner.class)
public class SchedulerConfigTest {
    /**
     * Every priority is expected to share the same maxAllowedDelay; only delta and flags differ,
     * for example 1000 for HIGHEST against 30000 for DEFAULT.
     */
    private static void check(SchedulerConfig config, Priority priority, long delta, Object flags) {
        SchedulerConfig.ConfigValue value = config.configs.get(priority);
        assertEquals(delta, value.delta);
        assertEquals(86400000L, value.maxAllowedDelay);
        assertEquals(flags, value.flags);
    }

    @Test
    public void getBuildsTheSchedulerConfig() {
        // An anonymous Clock with no overrides serves only as an identity, so assertSame can prove
        // the provider's object reaches the config unchanged.
        d2.Clock clock = new d2.Clock() { };
        a_2 factory = new a_2((x3.Provider) () -> clock);
        SchedulerConfig config = (SchedulerConfig) factory.get();
        assertSame(clock, config.clock);
        check(config, Priority.DEFAULT, 30000L, Collections.emptySet());
        check(config, Priority.HIGHEST, 1000L, Collections.emptySet());
        check(config, Priority.VERY_LOW, 86400000L, Collections.singleton(SchedulerConfig.Flag.DEVICE_IDLE));
        try {
            factory.e();
            fail();
        } catch (ClassCastException expected) {
        }
    }

    @Test
    public void otherCallsPassThroughToTheMeasurementFacade() {
        Calls calls = new Calls();
        IMeasurementService service = calls.of(IMeasurementService.class);
        MeasurementManager measurement = new MeasurementManager(service);
        MeasurementManager.setService(measurement, service);
        a_2 facade = new a_2(measurement);
        Bundle params = new Bundle();
        facade.a("user");
        facade.b("event", params, "app");
        facade.c("origin");
        facade.p(params);
        facade.q(params);
        assertEquals(Arrays.asList("IMeasurementService.setUserId", "IMeasurementService.logEvent", "IMeasurementService.resetAnalyticsData",
                "IMeasurementService.setConsent", "IMeasurementService.setDefaultEventParameters"), calls.names);
        // calls.args holds one argument array per recorded call, so index 1 is logEvent's
        // arguments in the order they were passed.
        assertEquals(Arrays.asList("event", params, "app"), Arrays.asList(calls.args.get(1)));
        // The answer Bundle is what the recorded service returns. k reads an int under RESULT, and
        // i then reads a string written to the same key.
        calls.answer = new Bundle();
        calls.answer.putInt(MeasurementManager.RESULT, 25);
        assertEquals(25, facade.k("app"));
        calls.answer.putString(MeasurementManager.RESULT, "instance");
        assertEquals("instance", facade.i());
    }
}
