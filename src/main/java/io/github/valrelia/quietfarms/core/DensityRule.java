/*
 * Holds one density policy and rejects inconsistent values when it is constructed.
 */
package io.github.valrelia.quietfarms.core;

/** One independently counted density policy (a mob type's rule, or the combined pool). */
public record DensityRule(
        boolean enabled,
        double radius,
        int activateAt,
        int releaseBelow,
        int maximumAudible) {

    /**
     * Radius must be positive and finite because it is squared for distance checks and used as the
     * grid cell size. releaseBelow cannot exceed activateAt, so an active group stays active down
     * to releaseBelow members. maximumAudible 0 silences every unprotected member.
     */
    public DensityRule {
        if (!Double.isFinite(radius) || radius <= 0.0) {
            throw new IllegalArgumentException("radius must be positive and finite");
        }
        if (activateAt < 1) {
            throw new IllegalArgumentException("activateAt must be at least one");
        }
        if (releaseBelow < 1 || releaseBelow > activateAt) {
            throw new IllegalArgumentException("releaseBelow must be between one and activateAt");
        }
        if (maximumAudible < 0) {
            throw new IllegalArgumentException("maximumAudible must not be negative");
        }
    }
}
