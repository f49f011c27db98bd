/*
 * Immutable snapshot of parsed settings grouped into nested records; Filter lowercases both its
 * entries and each lookup, so matching ignores case.
 */
package io.github.valrelia.quietfarms.bukkit.config;

import io.github.valrelia.quietfarms.core.QuietRules;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public record QuietFarmsConfig(
        int configVersion,
        General general,
        Filter worlds,
        Filter entities,
        Protection protection,
        QuietRules rules,
        Map<String, String> messages) {

    public record General(
            boolean enabled,
            boolean debug,
            int scanIntervalTicks,
            int maximumMobsPerScan,
            double slowScanWarningMillis) {
    }

    public record Filter(ListMode mode, Set<String> values) {
        /**
         * Copies into an unmodifiable set, so later changes to the caller's set do not reach the
         * filter.
         */
        public Filter {
            values = values.stream()
                    .map(value -> value.toLowerCase(Locale.ROOT))
                    .collect(Collectors.toUnmodifiableSet());
        }

        public boolean allows(String value) {
            boolean listed = values.contains(value.toLowerCase(Locale.ROOT));
            // With BLACKLIST an empty list allows every value; with WHITELIST it allows none.
            return mode == ListMode.WHITELIST ? listed : !listed;
        }
    }

    public record Protection(boolean named, boolean tamed, boolean leashed, boolean bosses) {
    }

    public String message(String key) {
        // Unknown keys give an empty string rather than null.
        return messages.getOrDefault(key, "");
    }
}
