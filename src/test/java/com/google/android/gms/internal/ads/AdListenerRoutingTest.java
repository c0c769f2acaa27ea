/*
 * Uses Calls recording proxies as the ten listeners handed to l11, then checks which listener
 * methods each l11 callback reaches, in order and with which arguments. Error callbacks are
 * checked for the zze they pass to gg0. The last two tests cover separate helpers: ll1 as a live
 * view of the values in a map of collections, and o00, whose first argument chooses whether a map
 * or a JSON object is passed on.
 */
package com.google.android.gms.internal.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.android.gms.ads.internal.client.zze;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import libtest.Calls;

import org.junit.Test;

public class AdListenerRoutingTest {
    private final Calls calls = new Calls();
    /**
     * Listeners are passed by position, so each proxy's interface name in the recorded names shows
     * which slot a call went through.
     */
    private final l11 adapter = new l11(calls.of(yf0.class), calls.of(yi0.class), calls.of(jg0.class), calls.of(og0.class),
            calls.of(rg0.class), calls.of(rh0.class), calls.of(ah0.class), calls.of(ej0.class), calls.of(oh0.class), calls.of(gg0.class));

    /**
     * Clearing names and args first means the comparison, and any later calls.last(), cover only
     * the calls made by this callback.
     */
    private void check(Runnable callback, String... expected) {
        calls.names.clear();
        calls.args.clear();
        callback.run();
        assertEquals(Arrays.asList(expected), calls.names);
    }

    @Test
    public void callbacksReachTheirListenersInOrder() {
        check(adapter::zze, "yf0.onAdClicked", "yi0.O");
        check(() -> adapter.e1("name", "info"), "rh0.a");
        assertEquals(Arrays.asList("name", "info"), Arrays.asList(calls.last()));
        check(adapter::f, "ej0.r0");
        // f and zzv both reach ej0.r0 and differ only in the constant passed: ja0.r here, aj.v
        // below.
        assertSame(ja0.r, calls.last()[0]);
        check(adapter::l0, "ej0.s0");
        check(adapter::zzv, "ej0.r0");
        assertSame(aj.v, calls.last()[0]);
        check(adapter::zzx, "ej0.zzc");
        check(adapter::zzf, "ah0.zzby");
        // zzf passes the number 4 to ah0.zzby.
        assertEquals(4, calls.last()[0]);
        check(adapter::zzm, "jg0.zza", "oh0.r0");
        assertSame(t_2.y, calls.last()[0]);
        check(adapter::zzn, "og0.zzb");
        check(adapter::zzo, "rg0.zzr");
        check(adapter::zzp, "ah0.zzbv", "oh0.r0");
        assertSame(ja0.o, calls.last()[0]);
        // None of these callbacks is expected to reach any listener, so check runs them with an
        // empty expected list.
        check(() -> {
            adapter.L0(null);
            adapter.Q(null, "s");
            adapter.S1("s", 1);
            adapter.b(1);
            adapter.c2(null);
            adapter.g0(null);
            adapter.zzu();
        });
    }

    @Test
    public void errorsReachTheFailureListener() {
        check(() -> adapter.U0(3), "gg0.f");
        zze error = (zze) calls.last()[0];
        // U0(3) gives an error with code 3, an empty message and domain "undefined"; d("no fill")
        // below gives code 0 with that text as the message.
        assertEquals(Arrays.asList(3, "", "undefined"), Arrays.asList(error.code, error.message, error.domain));
        check(() -> adapter.d("no fill"), "gg0.f");
        error = (zze) calls.last()[0];
        assertEquals(Arrays.asList(0, "no fill", "undefined"), Arrays.asList(error.code, error.message, error.domain));
    }

    @Test
    public void valuesViewIsLiveOverTheMultimap() {
        Map<Object, Collection> map = new LinkedHashMap<>();
        map.put("a", new ArrayList<>(Arrays.asList(1, 2)));
        map.put("b", new ArrayList<>(Arrays.asList(3)));
        // The values are read through to the lists in the map, in key order: [1, 2] then [3].
        ll1 values = new ll1(new jl1(map));
        assertEquals(3, values.size());
        assertEquals(Arrays.asList(1, 2, 3), new ArrayList<Object>(values));
        assertEquals(true, values.contains(3));
        assertEquals(false, values.contains(4));
        // Removes the value 2, not an index, from the list under "a", which is left as [1].
        values.remove(2);
        assertEquals(Arrays.asList(1), map.get("a"));
        assertEquals(2, values.size());
        values.clear();
        // Clearing the view empties the map itself, not just the lists in it.
        assertEquals(Arrays.asList(0, true), Arrays.asList(values.size(), map.isEmpty()));
    }

    @Test
    public void asyncFunctionPicksItsTargetByKind() {
        // Empty anonymous instances, used only as identities for assertSame.
        i3.a_2 mapFuture = new i3.a_2() { };
        i3.a_2 jsonFuture = new i3.a_2() { };
        Map<String, String> input = new LinkedHashMap<>();
        JSONObject json = new JSONObject();
        // Kind 0 passes the map to the q00 function and kind 1 passes the JSON object to the ls
        // function; each lambda returns its future only for the exact input.
        assertSame(mapFuture, new o00(0, (q00) map -> map == input ? mapFuture : null).zza(input));
        assertSame(jsonFuture, new o00(1, (ls) object -> object == json ? jsonFuture : null).zza(json));
    }
}
