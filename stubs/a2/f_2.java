// Stand-in: upload scheduler configuration of a renamed transport library: per priority a delay, a
// maximum delay and the device conditions to wait for, plus the clock.
package a2;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import s1.d_2;

public final class f_2 {
    public final d2.a_2 clock;
    public final Map<d_2, b_2> configs;

    f_2(d2.a_2 clock, Map<d_2, b_2> configs) {
        this.clock = clock;
        this.configs = configs;
    }

    public static final class a_2 {
        private final Map<d_2, b_2> configs = new EnumMap<>(d_2.class);
        private d2.a_2 clock;

        public a_2 a(d_2 priority, b_2 config) {
            configs.put(priority, config);
            return this;
        }

        public a_2 c(d2.a_2 clock) {
            this.clock = clock;
            return this;
        }

        public Object b() {
            if (clock == null) {
                throw new IllegalStateException("missing required property: clock");
            }
            if (configs.size() < d_2.values().length) {
                throw new IllegalStateException("Not all priorities have been configured");
            }
            return new f_2(clock, Collections.unmodifiableMap(new EnumMap<>(configs)));
        }
    }

    public static final class b_2 {
        public final long delta;
        public final long maxAllowedDelay;
        public final Set<c_2> flags;

        b_2(long delta, long maxAllowedDelay, Set<c_2> flags) {
            this.delta = delta;
            this.maxAllowedDelay = maxAllowedDelay;
            this.flags = flags;
        }

        public static a_2 a() {
            return new a_2();
        }

        public static final class a_2 {
            private Long delta;
            private Long maxAllowedDelay;
            private Set<c_2> flags = Collections.emptySet();

            public a_2 b(long delta) {
                this.delta = delta;
                return this;
            }

            /** Allows a delay of up to one day. */
            public a_2 d() {
                this.maxAllowedDelay = 86400000L;
                return this;
            }

            public a_2 c(Set<c_2> flags) {
                this.flags = flags;
                return this;
            }

            public b_2 a() {
                if (delta == null || maxAllowedDelay == null) {
                    throw new IllegalStateException("missing delta or maxAllowedDelay");
                }
                return new b_2(delta, maxAllowedDelay, flags);
            }
        }
    }

    public enum c_2 {
        DEVICE_IDLE
    }
}
