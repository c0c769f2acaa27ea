// Stand-in: upload scheduler configuration of a renamed transport library: per priority a delay, a
// maximum delay and the device conditions to wait for, plus the clock.
package a2;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import s1.Priority;

public final class SchedulerConfig {
    public final d2.Clock clock;
    public final Map<Priority, ConfigValue> configs;

    SchedulerConfig(d2.Clock clock, Map<Priority, ConfigValue> configs) {
        this.clock = clock;
        this.configs = configs;
    }

    public static final class Builder {
        private final Map<Priority, ConfigValue> configs = new EnumMap<>(Priority.class);
        private d2.Clock clock;

        public Builder addConfig(Priority priority, ConfigValue config) {
            configs.put(priority, config);
            return this;
        }

        public Builder setClock(d2.Clock clock) {
            this.clock = clock;
            return this;
        }

        public Object build() {
            if (clock == null) {
                throw new IllegalStateException("missing required property: clock");
            }
            if (configs.size() < Priority.values().length) {
                throw new IllegalStateException("Not all priorities have been configured");
            }
            return new SchedulerConfig(clock, Collections.unmodifiableMap(new EnumMap<>(configs)));
        }
    }

    public static final class ConfigValue {
        public final long delta;
        public final long maxAllowedDelay;
        public final Set<Flag> flags;

        ConfigValue(long delta, long maxAllowedDelay, Set<Flag> flags) {
            this.delta = delta;
            this.maxAllowedDelay = maxAllowedDelay;
            this.flags = flags;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private Long delta;
            private Long maxAllowedDelay;
            private Set<Flag> flags = Collections.emptySet();

            public Builder setDelta(long delta) {
                this.delta = delta;
                return this;
            }

            /** Allows a delay of up to one day. */
            public Builder setMaxAllowedDelayOfOneDay() {
                this.maxAllowedDelay = 86400000L;
                return this;
            }

            public Builder setFlags(Set<Flag> flags) {
                this.flags = flags;
                return this;
            }

            public ConfigValue build() {
                if (delta == null || maxAllowedDelay == null) {
                    throw new IllegalStateException("missing delta or maxAllowedDelay");
                }
                return new ConfigValue(delta, maxAllowedDelay, flags);
            }
        }
    }

    /**
     * This stub defines only DEVICE_IDLE, while the Flag enum of the Android data-transport
     * library also has NETWORK_UNMETERED and DEVICE_CHARGING.
     */
    public enum Flag {
        DEVICE_IDLE
    }
}
