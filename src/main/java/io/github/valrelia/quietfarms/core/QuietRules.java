/*
 * Bundles the fallback rule, the per-type rules and an optional combined rule with its per-type
 * audible minimum; ruleFor resolves a type key to its rule.
 */
package io.github.valrelia.quietfarms.core;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/** A complete immutable configuration for one evaluation. */
public record QuietRules(
        DensityRule defaultRule,
        Map<String, DensityRule> mobRules,
        Optional<DensityRule> combinedRule,
        int combinedMinimumAudiblePerType) {

    /**
     * Sets the combined per-type minimum to 1, so each type in an active combined group keeps at
     * least one audible mob where it has one.
     */
    public QuietRules(
            DensityRule defaultRule,
            Map<String, DensityRule> mobRules,
            Optional<DensityRule> combinedRule) {
        this(defaultRule, mobRules, combinedRule, 1);
    }

    public QuietRules {
        Objects.requireNonNull(defaultRule, "defaultRule");
        Objects.requireNonNull(mobRules, "mobRules");
        Objects.requireNonNull(combinedRule, "combinedRule");
        if (combinedMinimumAudiblePerType < 0) {
            throw new IllegalArgumentException("combinedMinimumAudiblePerType cannot be negative");
        }
        // Keys are normalized like MobSnapshot's typeKey. If two keys normalize to the same value,
        // toUnmodifiableMap throws IllegalStateException, and a null rule value throws
        // NullPointerException.
        mobRules = mobRules.entrySet().stream().collect(Collectors.toUnmodifiableMap(
                entry -> entry.getKey().strip().toLowerCase(Locale.ROOT),
                Map.Entry::getValue));
    }

    /**
     * Types without an entry fall back to defaultRule, so disabling defaultRule excludes every
     * unlisted type.
     */
    public DensityRule ruleFor(String typeKey) {
        return mobRules.getOrDefault(typeKey.toLowerCase(Locale.ROOT), defaultRule);
    }
}
