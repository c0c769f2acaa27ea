package c3;

import a2.f_2;

import android.app.Activity;
import android.os.Bundle;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import s1.d_2;

import w1.b_2;

import app.measurement.internal.MeasurementManager;

/**
 * Each method casts delegate to the type it needs: get() to x3.a_2, all others to
 * MeasurementManager. A delegate of the wrong type fails with ClassCastException on the first such
 * call.
 */
public final class a_2 implements b_2 {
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
        d2.a_2 dependency = (d2.a_2) ((x3.a_2) delegate).get();
        f_2.a_2 builder = new f_2.a_2();
        d_2 priority = d_2.DEFAULT;
        f_2.b_2.a_2 timingBuilder = f_2.b_2.a();
        // 30000 ms is 30 s.
        timingBuilder.b(30000L);
        timingBuilder.d();
        // Each priority gets its own builder from f_2.b_2.a(), so settings never leak between
        // DEFAULT, HIGHEST and VERY_LOW.
        builder.a(priority, timingBuilder.a());
        d_2 priority2 = d_2.HIGHEST;
        f_2.b_2.a_2 timingBuilder2 = f_2.b_2.a();
        // 1000 ms is 1 s.
        timingBuilder2.b(1000L);
        timingBuilder2.d();
        builder.a(priority2, timingBuilder2.a());
        d_2 priority3 = d_2.VERY_LOW;
        f_2.b_2.a_2 timingBuilder3 = f_2.b_2.a();
        // 86400000 ms = 24 × 60 × 60 × 1000, one day. Only this VERY_LOW entry also gets
        // DEVICE_IDLE.
        timingBuilder3.b(86400000L);
        timingBuilder3.d();
        timingBuilder3.c(Collections.unmodifiableSet(new HashSet<>(Arrays.asList(f_2.c_2.DEVICE_IDLE))));
        builder.a(priority3, timingBuilder3.a());
        builder.c(dependency);
        return builder.b();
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
     * Same call as o(), but with false as the flag and the result discarded.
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
