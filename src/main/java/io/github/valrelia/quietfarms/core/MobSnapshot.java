/*
 * Captures one mob's identity, type, world, position and protection flag, and normalizes its keys
 * in the compact constructor.
 */
package io.github.valrelia.quietfarms.core;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

/** One immutable mob observation. */
public record MobSnapshot(
        UUID id,
        String typeKey,
        String worldKey,
        double x,
        double y,
        double z,
        boolean protectedFromSilencing) {

    /**
     * Keys are stripped and lowercased with Locale.ROOT, so grouping, grid cells and rule lookup
     * all compare them the same way. Coordinates must be finite because clustering floors them
     * into cells and squares their differences.
     */
    public MobSnapshot {
        Objects.requireNonNull(id, "id");
        typeKey = requireKey(typeKey, "typeKey");
        worldKey = requireKey(worldKey, "worldKey");
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            throw new IllegalArgumentException("Mob coordinates must be finite");
        }
    }

    /**
     * A null value throws NullPointerException naming the field, and a value that is blank after
     * stripping throws IllegalArgumentException.
     */
    private static String requireKey(String value, String name) {
        Objects.requireNonNull(value, name);
        String normalized = value.strip().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(name + " must not be blank");
        }
        return normalized;
    }
}
