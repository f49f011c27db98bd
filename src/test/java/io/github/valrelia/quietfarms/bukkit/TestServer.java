/*
 * Wraps a StubServer on a temporary folder, with the plug-in loaded through the test class loader,
 * and adds helpers the tests share. These rewrite config.yml from the bundled copy, summon into
 * "world", and dispatch a line as a sender, returning what it received without colour codes. They
 * also count silent or managed entities. Replacements given to the constructor are written before
 * the plug-in is enabled.
 */
package io.github.valrelia.quietfarms.bukkit;

import io.github.valrelia.bukkitstub.StubEntity;
import io.github.valrelia.bukkitstub.StubPlayer;
import io.github.valrelia.bukkitstub.StubServer;
import io.github.valrelia.quietfarms.bukkit.service.SilenceOwnership;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.EntityType;
import org.bukkit.plugin.java.JavaPlugin;

/** The stand-in server on a temporary folder, with QuietFarms loaded from the class path as the start loads it from its jar. */
final class TestServer {
    final StubServer server;
    final JavaPlugin plugin;
    private final Path config;

    /** Each pair of texts replaces the first's first occurrence in the bundled config.yml by the second. */
    TestServer(Path folder, String... replacements) throws Exception {
        server = new StubServer(folder.toFile());
        config = folder.resolve("plugins/QuietFarms/config.yml");
        if (replacements.length > 0) {
            configure(replacements);
        }
        // This loader also serves plugin.yml and the plug-in's classes; load gives null if
        // enabling throws.
        plugin = server.load(TestServer.class.getClassLoader());
    }

    void configure(String... replacements) throws IOException {
        String text;
        // The bundled file is read afresh each time, so replacements never build on an earlier
        // configure or write.
        try (InputStream input = TestServer.class.getResourceAsStream("/config.yml")) {
            text = new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Texts are taken in pairs; an odd count ends in an ArrayIndexOutOfBoundsException.
        for (int index = 0; index < replacements.length; index += 2) {
            // Quoting both sides makes $, \ and regex symbols match and insert literally.
            text = text.replaceFirst(Pattern.quote(replacements[index]), Matcher.quoteReplacement(replacements[index + 1]));
        }
        write(text);
    }

    void write(String text) throws IOException {
        Files.createDirectories(config.getParent());
        Files.writeString(config, text);
    }

    /**
     * Every summon lands in "world" at y 64 and z 0; only x varies.
     */
    List<StubEntity> summon(EntityType type, int count, double x, String... flags) {
        return server.summon(type, count, "world", x, 64, 0, flags);
    }

    /** What the console was sent for the line, without colour codes. */
    String console(String line) {
        // Cleared first so the reply holds only this line's messages.
        server.getConsoleSender().messages().clear();
        server.dispatch(server.getConsoleSender(), line);
        return plain(server.getConsoleSender().messages());
    }

    String as(StubPlayer player, String line) {
        player.messages().clear();
        server.dispatch(player, line);
        return plain(player.messages());
    }

    boolean managed(StubEntity entity) {
        return new SilenceOwnership(plugin).isManaged(entity);
    }

    static long silent(List<StubEntity> entities) {
        return entities.stream().filter(StubEntity::isSilent).count();
    }

    static String plain(List<String> messages) {
        // Drops each section sign together with the formatting character after it.
        return String.join("\n", messages).replaceAll("\u00A7.", "");
    }
}
