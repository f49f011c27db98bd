// Stand-in for the Bukkit API, which no reachable registry serves; it holds only what QuietFarms calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {
    /** A missing file throws IOException; text that is not YAML, or not a mapping at its top, is invalid. */
    public void load(File file) throws IOException, InvalidConfigurationException {
        String text = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        Object loaded;
        try {
            loaded = new Yaml().load(text);
        } catch (YAMLException exception) {
            throw new InvalidConfigurationException(file + " is not valid YAML", exception);
        }
        if (!(loaded instanceof Map<?, ?> map)) {
            throw new InvalidConfigurationException(file + " does not hold a mapping at its top", null);
        }
        values = map;
    }
}
