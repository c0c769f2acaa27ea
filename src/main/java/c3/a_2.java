/*
 * Wraps one delegate object and forwards calls to it: the lettered methods pass their arguments on
 * to a MeasurementManager method, returning its result where there is one. get(), the Factory
 * method, builds a SchedulerConfig instead: it takes a clock from the delegate viewed as a
 * provider, adds one timing entry for each of DEFAULT, HIGHEST and VERY_LOW, and attaches the
 * clock. No state is held beyond the delegate, so the methods can be called in any order.
 */
package c3;

import a2.SchedulerConfig;

import android.app.Activity;
import android.os.Bundle;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import s1.Priority;

import w1.Factory;

import app.measurement.internal.MeasurementManager;

/**
 * Each method casts delegate to the type it needs: get() to x3.Provider, all others to
 * MeasurementManager. A delegate of the wrong type fails with ClassCastException on the first such
 * call.
 */
public final class a_2 implements Factory {
    /**
     * Set once in the constructor and never checked for null, so a null delegate makes every
     * method throw NullPointerException on its first call.
     */
    private final Object delegate;

    public a_2(Object delegate) {
        this.delegate = delegate;
    }

    public void a(String value) {
        ((MeasurementManager) delegate).z(value);
    }

    public void b(String first, Bundle bundle, String second) {
        ((MeasurementManager) delegate).A(first, bundle, second);
    }

    public void c(String value) {
        ((MeasurementManager) delegate).B(value);
    }

    public long d() {
        return ((MeasurementManager) delegate).i();
    }

    public String e() {
        return ((MeasurementManager) delegate).p();
    }

    public String f() {
        return ((MeasurementManager) delegate).q();
    }

    public List g(String first, String second) {
        return ((MeasurementManager) delegate).u(first, second);
    }

    @Override
    public Object get() {
        // The cast to d2.Clock fails at runtime if the provider yields any other type.
        d2.Clock clock = (d2.Clock) ((x3.Provider) delegate).get();
        SchedulerConfig.Builder builder = new SchedulerConfig.Builder();
        SchedulerConfig.ConfigValue.Builder timingBuilder = SchedulerConfig.ConfigValue.builder();
        // DEFAULT gets a delta of 30000, between the other two; all three priorities share the
        // same one-day cap on delay.
        timingBuilder.setDelta(30000L);
        timingBuilder.setMaxAllowedDelayOfOneDay();
        // Each priority gets its own builder from SchedulerConfig.ConfigValue.builder(), so settings
        // never leak between DEFAULT, HIGHEST and VERY_LOW.
        builder.addConfig(Priority.DEFAULT, timingBuilder.build());
        SchedulerConfig.ConfigValue.Builder timingBuilder2 = SchedulerConfig.ConfigValue.builder();
        // HIGHEST gets the smallest delta, 1000.
        timingBuilder2.setDelta(1000L);
        timingBuilder2.setMaxAllowedDelayOfOneDay();
        builder.addConfig(Priority.HIGHEST, timingBuilder2.build());
        SchedulerConfig.ConfigValue.Builder timingBuilder3 = SchedulerConfig.ConfigValue.builder();
        // VERY_LOW gets the largest delta, 86400000 (24 × 60 × 60 × 1000), and it is the only
        // priority that carries a flag.
        timingBuilder3.setDelta(86400000L);
        timingBuilder3.setMaxAllowedDelayOfOneDay();
        // The flag set is a new HashSet holding only DEVICE_IDLE, wrapped as unmodifiable so the
        // built config's set cannot be changed through it.
        timingBuilder3.setFlags(Collections.unmodifiableSet(new HashSet<>(Arrays.asList(SchedulerConfig.Flag.DEVICE_IDLE))));
        builder.addConfig(Priority.VERY_LOW, timingBuilder3.build());
        // The clock is set after the three entries; build() then combines them into one config.
        builder.setClock(clock);
        return builder.build();
    }

    public String h() {
        return ((MeasurementManager) delegate).r();
    }

    public String i() {
        return ((MeasurementManager) delegate).s();
    }

    public String j() {
        return ((MeasurementManager) delegate).t();
    }

    public int k(String value) {
        return ((MeasurementManager) delegate).h(value);
    }

    public Map l(String first, String second, boolean flag) {
        return ((MeasurementManager) delegate).v(first, second, flag);
    }

    public void m(String first, Bundle bundle, String second) {
        ((MeasurementManager) delegate).C(first, bundle, second);
    }

    /**
     * n and o share MeasurementManager.j: n passes false and discards the result, while o passes
     * true and returns the Bundle.
     */
    public void n(Bundle bundle) {
        ((MeasurementManager) delegate).j(bundle, false);
    }

    public Bundle o(Bundle bundle) {
        return ((MeasurementManager) delegate).j(bundle, true);
    }

    public void p(Bundle bundle) {
        ((MeasurementManager) delegate).a(bundle);
    }

    public void q(Bundle bundle) {
        ((MeasurementManager) delegate).b(bundle);
    }

    public void r(Activity activity, String first, String second) {
        ((MeasurementManager) delegate).c(activity, first, second);
    }

    public void s(Object value, String first, String second) {
        ((MeasurementManager) delegate).d(value, first, second);
    }
}
