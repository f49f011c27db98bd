// Stand-in for the Bukkit API, which no reachable registry serves; it holds only what QuietFarms calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A YAML mapping read by dotted paths, such as density.defaults.radius. */
public class ConfigurationSection {
    protected Map<?, ?> values;

    protected ConfigurationSection(Map<?, ?> values) {
        this.values = values;
    }

    public Object get(String path) {
        Object value = values;
        for (String part : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> map)) {
                return null;
            }
            value = map.get(part);
        }
        return value;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    /** Any scalar as text; the fallback when the path is absent or holds a list or mapping. */
    public String getString(String path, String fallback) {
        Object value = get(path);
        return value == null || value instanceof Map || value instanceof List ? fallback : String.valueOf(value);
    }

    public String getString(String path) {
        return getString(path, null);
    }

    /** Only a whole number that fits an int. */
    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    public int getInt(String path, int fallback) {
        return get(path) instanceof Number number ? number.intValue() : fallback;
    }

    /** Only a decimal, never a whole number. */
    public boolean isDouble(String path) {
        return get(path) instanceof Double;
    }

    /** Reads a decimal or a whole number. */
    public double getDouble(String path, double fallback) {
        return get(path) instanceof Number number ? number.doubleValue() : fallback;
    }

    public boolean isBoolean(String path) {
        return get(path) instanceof Boolean;
    }

    public boolean getBoolean(String path) {
        return get(path) instanceof Boolean value && value;
    }

    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    /** The list's scalar items as text; empty when the path is absent or not a list. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item != null && !(item instanceof Map) && !(item instanceof List)) {
                    result.add(String.valueOf(item));
                }
            }
        }
        return result;
    }

    /** The mapping at the path, or null when it holds anything else. */
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> map ? new ConfigurationSection(map) : null;
    }

    /** The mapping's own keys in file order; deep listing is not needed by the plug-in and not offered. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.keySet().forEach(key -> keys.add(String.valueOf(key)));
        return keys;
    }
}
