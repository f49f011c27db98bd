/*
 * Immutable record of the latest scan's counts and timing, plus the running scan count and worst
 * duration. empty() is the all-zero starting value.
 */
package io.github.valrelia.quietfarms.bukkit.service;

public record ScanMetrics(
        long completedScans,
        int evaluatedMobs,
        int activeGroups,
        int managedSilentMobs,
        int newlySilencedMobs,
        int restoredMobs,
        double lastScanMillis,
        double worstScanMillis,
        boolean skippedBySafetyLimit,
        boolean failed) {
    public static ScanMetrics empty() {
        return new ScanMetrics(0, 0, 0, 0, 0, 0, 0.0D, 0.0D, false, false);
    }
}
