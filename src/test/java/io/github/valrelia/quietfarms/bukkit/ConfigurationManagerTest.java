/*
 * Loads a hand-written config.yml full of bad and partial values through a fresh
 * ConfigurationManager, while a log handler collects every message the plug-in's logger publishes.
 * It then checks three things: rejected values fall back with an "Invalid <path> " warning, a
 * per-mob entry inherits what it leaves unset, and the world whitelist and entity blacklist filter
 * names.
 */
package io.github.valrelia.quietfarms.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.valrelia.quietfarms.bukkit.config.ConfigurationManager;
import io.github.valrelia.quietfarms.bukkit.config.QuietFarmsConfig;
import io.github.valrelia.quietfarms.core.DensityRule;
import io.github.valrelia.quietfarms.core.QuietRules;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

final class ConfigurationManagerTest {
    @TempDir
    Path folder;

    @Test
    void badValuesWarnAndFallBackWhileOverridesInheritAndFiltersApply() throws Exception {
        TestServer test = new TestServer(folder);
        // The TestServer constructor has already enabled the plug-in, so only the manager built
        // below reads these contents.
        test.write("""
                general:
                  scan-interval-ticks: 5
                  maximum-mobs-per-scan: many
                worlds:
                  mode: whitelist
                  list: [World]
                entities:
                  mode: blacklist
                  list: [minecraft:pig, pig]
                density:
                  defaults:
                    activate-at: 4
                    release-below: 9
                  mobs:
                    "minecraft:chicken":
                      maximum-audible: 1
                    "not a key":
                      maximum-audible: 0
                """);
        List<String> warnings = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                warnings.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = test.plugin.getLogger();
        logger.addHandler(handler);
        QuietFarmsConfig config;
        try {
            ConfigurationManager manager = new ConfigurationManager(test.plugin);
            manager.loadInitial();
            config = manager.current();
        } finally {
            // Removed in finally so a load that throws does not leave the handler on the logger.
            logger.removeHandler(handler);
        }

        // The 5 is refused and 40 used instead; the non-number "many" likewise gives 5000.
        assertEquals(40, config.general().scanIntervalTicks());
        assertEquals(5_000, config.general().maximumMobsPerScan());
        for (String path : List.of("general.scan-interval-ticks", "general.maximum-mobs-per-scan",
                "density.defaults.release-below", "density.mobs.not a key", "entities.list")) {
            assertTrue(warnings.stream().anyMatch(warning -> warning.startsWith("Invalid " + path + " ")), path);
        }
        QuietRules rules = config.rules();
        // Both thresholds are 4 because release-below 9 was rejected; the 8.0 and the final 3 come
        // from values this file does not set.
        assertEquals(new DensityRule(true, 8.0, 4, 4, 3), rules.defaultRule());
        assertEquals(new DensityRule(true, 8.0, 4, 4, 1), rules.ruleFor("minecraft:chicken"));
        // The "not a key" entry is dropped, leaving only the chicken rule.
        assertEquals(1, rules.mobRules().size());
        // The entry World admits world, so world names match without regard to case.
        assertTrue(config.worlds().allows("world"));
        assertFalse(config.worlds().allows("world_nether"));
        assertFalse(config.entities().allows("minecraft:pig"));
        assertTrue(config.entities().allows("minecraft:cow"));
    }
}
