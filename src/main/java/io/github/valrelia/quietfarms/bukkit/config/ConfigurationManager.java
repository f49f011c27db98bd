/*
 * Reads config.yml from the plugin data folder into an immutable QuietFarmsConfig snapshot and
 * publishes it through an AtomicReference, so once loading has run, callers of current() get a
 * complete snapshot, either the previous one or the next. parse builds each section with the typed
 * readers integer, decimal, booleanValue and enumValue, which log a warning and substitute a
 * fallback for wrong types or out-of-range values instead of failing. loadInitial must run before
 * current(). reload swaps in a new snapshot only after parsing succeeds, then notifies registered
 * listeners in registration order.
 */
package io.github.valrelia.quietfarms.bukkit.config;

import io.github.valrelia.quietfarms.core.DensityRule;
import io.github.valrelia.quietfarms.core.QuietRules;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConfigurationManager {
    public static final int CURRENT_CONFIG_VERSION = 1;

    /**
     * Namespaced key form "namespace:path", such as "minecraft:zombie"; keys are lowercased before
     * matching, so "Minecraft:Zombie" also passes.
     */
    private static final Pattern ENTITY_KEY = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_/.-]+");
    /**
     * Fallback text for each message key; parse reads only these keys, so any other entry under
     * messages is ignored.
     */
    private static final Map<String, String> DEFAULT_MESSAGES = Map.ofEntries(
            Map.entry("prefix", "&8[&6QuietFarms&8] "),
            Map.entry("no-permission", "&cYou don't have permission to do that."),
            Map.entry("reloaded", "&aConfiguration reloaded and applied."),
            Map.entry("scan-disabled", "&eQuietFarms is disabled. Use /quietfarms toggle before scanning."),
            Map.entry("scan-failed", "&cThe scan failed. Check the server log for details."),
            Map.entry("player-only", "&cOnly a player can use that command."),
            Map.entry("invalid-radius", "&cRadius must be a number from 1 to 64."),
            Map.entry("toggled-on", "&aQuietFarms is now enabled server-wide."),
            Map.entry("toggled-off", "&eQuietFarms is now disabled server-wide.")
    );

    private final JavaPlugin plugin;
    /**
     * Null until loadInitial succeeds; current() throws while it stays null.
     */
    private final AtomicReference<QuietFarmsConfig> active = new AtomicReference<>();
    /**
     * Listeners run in the order added, only after a successful reload and not after loadInitial.
     */
    private final List<Consumer<QuietFarmsConfig>> reloadListeners = new ArrayList<>();

    public ConfigurationManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void loadInitial() {
        // Writes the bundled default config.yml into the data folder when none exists, so
        // loadFromDisk has a file to read on first start.
        plugin.saveDefaultConfig();
        try {
            active.set(parse(loadFromDisk()));
        } catch (IOException | InvalidConfigurationException exception) {
            // Wrapping stops plugin start-up; exceptions thrown by parse itself propagate
            // unwrapped.
            throw new IllegalStateException("Could not load QuietFarms configuration", exception);
        }
    }

    public boolean reload() {
        try {
            // Parsing into a local first means a failure at any point leaves the old snapshot in
            // active untouched.
            QuietFarmsConfig replacement = parse(loadFromDisk());
            active.set(replacement);
            // Listener failures are caught inside notifyReloadListeners, so reload still returns
            // true once the swap has happened.
            notifyReloadListeners(replacement);
            return true;
        } catch (IOException | InvalidConfigurationException | RuntimeException exception) {
            plugin.getLogger().log(Level.SEVERE,
                    "Configuration reload failed; the previous configuration remains active.",
                    exception);
            return false;
        }
    }

    public QuietFarmsConfig current() {
        QuietFarmsConfig config = active.get();
        if (config == null) {
            throw new IllegalStateException("Configuration has not been loaded");
        }
        return config;
    }

    public void addReloadListener(Consumer<QuietFarmsConfig> listener) {
        reloadListeners.add(Objects.requireNonNull(listener, "listener"));
    }

    private QuietFarmsConfig parse(FileConfiguration yaml) {
        // The range starts at 1, so a value of 0 warns and falls back to 1, which then matches the
        // current version and skips the mismatch warning.
        int version = integer(yaml, "config-version", CURRENT_CONFIG_VERSION, 1, Integer.MAX_VALUE);
        if (version != CURRENT_CONFIG_VERSION) {
            plugin.getLogger().warning("config-version is " + version
                    + ", but this release expects " + CURRENT_CONFIG_VERSION + ". Known settings will still be loaded.");
        }

        QuietFarmsConfig.General general = new QuietFarmsConfig.General(
                booleanValue(yaml, "general.enabled", true),
                booleanValue(yaml, "general.debug", false),
                integer(yaml, "general.scan-interval-ticks", 40, 10, 1_200),
                integer(yaml, "general.maximum-mobs-per-scan", 5_000, 100, 100_000),
                decimal(yaml, "general.slow-scan-warning-millis", 50.0, 1.0, 60_000.0));

        QuietFarmsConfig.Filter worlds = filter(yaml, "worlds", false);
        QuietFarmsConfig.Filter entities = filter(yaml, "entities", true);
        QuietFarmsConfig.Protection protection = new QuietFarmsConfig.Protection(
                booleanValue(yaml, "protection.named-mobs", true),
                booleanValue(yaml, "protection.tamed-mobs", true),
                booleanValue(yaml, "protection.leashed-mobs", true),
                booleanValue(yaml, "protection.bosses", true));

        // The defaults rule has no parent, so missing values fall back to built-in numbers (radius
        // 8, activate at 8, release below 6, 3 audible), and it is enabled unless set otherwise.
        DensityRule defaultRule = densityRule(yaml, "density.defaults", null, true);
        Map<String, DensityRule> overrides = new HashMap<>();
        ConfigurationSection mobSection = yaml.getConfigurationSection("density.mobs");
        if (mobSection != null) {
            for (String rawKey : mobSection.getKeys(false)) {
                // The trimmed, lowercased key is stored, but the raw key still builds the path so
                // settings are read from where they were written; keys differing only in case
                // collapse into one entry, one replacing the other.
                String key = rawKey.strip().toLowerCase(Locale.ROOT);
                if (!ENTITY_KEY.matcher(key).matches()) {
                    warn("density.mobs." + rawKey, "invalid entity key", "entry ignored");
                    continue;
                }
                // Each mob override inherits every value it leaves out, including enabled, from
                // the defaults rule.
                overrides.put(key, densityRule(yaml, "density.mobs." + rawKey, defaultRule, defaultRule.enabled()));
            }
        }
        Optional<DensityRule> combined = Optional.empty();
        // The combined rule exists only when explicitly enabled, and it inherits missing values
        // from the defaults rule.
        if (booleanValue(yaml, "density.combined.enabled", false)) {
            combined = Optional.of(densityRule(yaml, "density.combined", defaultRule, true));
        }
        // Read and validated even when the combined rule is disabled.
        int combinedMinimumAudiblePerType = integer(yaml, "density.combined.minimum-audible-per-type", 1, 0, 10_000);
        QuietRules rules = new QuietRules(defaultRule, overrides, combined, combinedMinimumAudiblePerType);

        Map<String, String> messages = new HashMap<>();
        DEFAULT_MESSAGES.forEach((key, fallback) -> messages.put(key,
                Objects.requireNonNullElse(yaml.getString("messages." + key, fallback), fallback)));
        return new QuietFarmsConfig(version, general, worlds, entities, protection, rules, Map.copyOf(messages));
    }

    /**
     * Builds one rule from the section at path, taking each missing or invalid field from
     * inherited, or from built-in values when inherited is null; enabledFallback is consulted only
     * in that null case.
     */
    private DensityRule densityRule(FileConfiguration yaml, String path, DensityRule inherited, boolean enabledFallback) {
        double fallbackRadius = inherited == null ? 8.0 : inherited.radius();
        int fallbackActivate = inherited == null ? 8 : inherited.activateAt();
        int fallbackRelease = inherited == null ? 6 : inherited.releaseBelow();
        int fallbackAudible = inherited == null ? 3 : inherited.maximumAudible();
        boolean enabled = booleanValue(yaml, path + ".enabled", inherited == null ? enabledFallback : inherited.enabled());
        double radius = decimal(yaml, path + ".radius", fallbackRadius, 1.0, 64.0);
        int activateAt = integer(yaml, path + ".activate-at", fallbackActivate, 1, 10_000);
        // release-below may not exceed activate-at, so its fallback is capped too: with an
        // inherited release of 6 and activate-at 5 the fallback becomes 5, and a configured
        // release-below of 7 is rejected with a warning and replaced by 5.
        int safeReleaseFallback = Math.min(fallbackRelease, activateAt);
        int releaseBelow = integer(yaml, path + ".release-below", safeReleaseFallback, 1, activateAt);
        int maximumAudible = integer(yaml, path + ".maximum-audible", fallbackAudible, 0, 10_000);
        return new DensityRule(enabled, radius, activateAt, releaseBelow, maximumAudible);
    }

    private QuietFarmsConfig.Filter filter(FileConfiguration yaml, String path, boolean entityKeys) {
        // A missing mode returns BLACKLIST without a warning; an unknown one warns first.
        ListMode mode = enumValue(yaml.getString(path + ".mode"), ListMode.BLACKLIST, ListMode.class, path + ".mode");
        // A scalar where a list belongs is reported here; getStringList then yields no entries, so
        // the filter ends up empty.
        if (yaml.contains(path + ".list") && !yaml.isList(path + ".list")) {
            warn(path + ".list", String.valueOf(yaml.get(path + ".list")), "[]");
        }
        Set<String> values = new HashSet<>();
        for (String rawValue : yaml.getStringList(path + ".list")) {
            String value = rawValue.strip().toLowerCase(Locale.ROOT);
            if (value.isEmpty()) {
                continue;
            }
            // Only the entities filter checks entries against ENTITY_KEY; world names are kept as
            // written apart from trimming and lowercasing.
            if (entityKeys && !ENTITY_KEY.matcher(value).matches()) {
                warn(path + ".list", rawValue, "entry ignored");
                continue;
            }
            values.add(value);
        }
        return new QuietFarmsConfig.Filter(mode, values);
    }

    private FileConfiguration loadFromDisk() throws IOException, InvalidConfigurationException {
        // A fresh YamlConfiguration on each call, so nothing from an earlier load carries over; a
        // missing file or broken YAML surfaces as the declared exceptions.
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.load(new File(plugin.getDataFolder(), "config.yml"));
        return yaml;
    }

    private int integer(ConfigurationSection yaml, String path, int fallback, int minimum, int maximum) {
        // A present but non-integer value, such as "fast" or 40.5, is rejected before getInt could
        // convert it.
        if (yaml.contains(path) && !yaml.isInt(path)) {
            warn(path, String.valueOf(yaml.get(path)), Integer.toString(fallback));
            return fallback;
        }
        int value = yaml.getInt(path, fallback);
        // Out-of-range values are replaced, not clamped: a scan interval of 5 ticks is below the
        // minimum of 10 and becomes the fallback 40.
        if (value < minimum || value > maximum) {
            warn(path, Integer.toString(value), Integer.toString(fallback));
            return fallback;
        }
        return value;
    }

    private double decimal(ConfigurationSection yaml, String path, double fallback, double minimum, double maximum) {
        // Whole numbers are accepted as decimals, so a radius of 8 reads as 8.0.
        if (yaml.contains(path) && !yaml.isDouble(path) && !yaml.isInt(path)) {
            warn(path, String.valueOf(yaml.get(path)), Double.toString(fallback));
            return fallback;
        }
        double value = yaml.getDouble(path, fallback);
        // NaN would slip past both comparisons, so isFinite rejects it here along with infinities.
        if (!Double.isFinite(value) || value < minimum || value > maximum) {
            warn(path, Double.toString(value), Double.toString(fallback));
            return fallback;
        }
        return value;
    }

    private boolean booleanValue(ConfigurationSection yaml, String path, boolean fallback) {
        // An absent key falls back silently; only a present value of the wrong type logs a
        // warning.
        if (!yaml.contains(path)) {
            return fallback;
        }
        if (!yaml.isBoolean(path)) {
            warn(path, String.valueOf(yaml.get(path)), Boolean.toString(fallback));
            return fallback;
        }
        return yaml.getBoolean(path);
    }

    private <E extends Enum<E>> E enumValue(String raw, E fallback, Class<E> type, String path) {
        if (raw != null) {
            try {
                // Input is trimmed and uppercased, so " whitelist" selects WHITELIST.
                return Enum.valueOf(type, raw.strip().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                warn(path, raw, fallback.name());
            }
        }
        return fallback;
    }

    private void notifyReloadListeners(QuietFarmsConfig replacement) {
        for (Consumer<QuietFarmsConfig> listener : reloadListeners) {
            try {
                // Each listener is isolated: one that throws is logged and the rest still run,
                // with the new snapshot already active.
                listener.accept(replacement);
            } catch (RuntimeException exception) {
                plugin.getLogger().log(Level.WARNING,
                        "A configuration reload listener failed after the new configuration was activated.", exception);
            }
        }
    }

    /**
     * Every rejected setting produces one log line naming its path, the rejected value and the
     * value used instead.
     */
    private void warn(String path, String value, String fallback) {
        plugin.getLogger().warning("Invalid " + path + " value '" + value + "'; using " + fallback + ".");
    }
}
