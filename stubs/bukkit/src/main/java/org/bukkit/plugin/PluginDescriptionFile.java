// Stand-in for the Bukkit API, which no reachable registry serves; it holds only what QuietFarms calls.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.yaml.snakeyaml.Yaml;

/** What a plug-in's plugin.yml declares: its name, version, main class and commands with their usage. */
public final class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    public PluginDescriptionFile(InputStream input) {
        this.yaml = new Yaml().load(input);
    }

    public String getName() {
        return String.valueOf(yaml.get("name"));
    }

    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    public String getMain() {
        return String.valueOf(yaml.get("main"));
    }

    /** Each declared command's name with its usage text, "/<command>" where none is given. */
    public Map<String, String> getCommands() {
        Map<String, String> commands = new LinkedHashMap<>();
        if (yaml.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((name, details) -> commands.put(String.valueOf(name),
                    details instanceof Map<?, ?> map ? Objects.toString(map.get("usage"), "/<command>") : "/<command>"));
        }
        return commands;
    }
}
