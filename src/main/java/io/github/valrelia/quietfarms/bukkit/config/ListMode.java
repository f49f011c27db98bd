/*
 * Picks whether a Filter list names allowed or excluded values.
 */
package io.github.valrelia.quietfarms.bukkit.config;

public enum ListMode {
    BLACKLIST,
    WHITELIST
}
