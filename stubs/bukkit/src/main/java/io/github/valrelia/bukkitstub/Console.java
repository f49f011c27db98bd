// Stand-in for a Bukkit server, which no reachable registry serves: the host part only, it loads plug-ins and drives them.
package io.github.valrelia.bukkitstub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;

/**
 * java -jar bukkit-stub.jar PLUGIN.jar...: a server on the working directory that runs 20 ticks a
 * second, each running the due timers and then the console lines read since the last tick.
 */
public final class Console {
    private static final long TICK_NANOS = 50_000_000L;

    private Console() {
    }

    public static void main(String[] arguments) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        StubServer server = new StubServer(new File("."));
        for (String jar : arguments) {
            server.load(new URLClassLoader(new URL[] {new File(jar).toURI().toURL()}, Console.class.getClassLoader()));
        }

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = input.readLine(); line != null; line = input.readLine()) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // A broken input ends like the end of the input: the server stops.
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();

        boolean running = true;
        long nextTick = System.nanoTime();
        while (running) {
            server.tick();
            for (String line = lines.poll(); running && line != null; line = lines.poll()) {
                running = run(server, line);
            }
            nextTick += TICK_NANOS;
            Thread.sleep(Math.max(0L, (nextTick - System.nanoTime()) / 1_000_000L));
        }
        server.stop();
        System.exit(0);
    }

    /** Runs one console line; false once it asks the server to stop. */
    private static boolean run(StubServer server, String line) {
        String[] words = line.strip().split(" +");
        try {
            // The commands as, summon, join, unload and a leading complete belong to this stub
            // alone. A Bukkit console has no as, join or unload built in, and its summon is the
            // game command, which takes no count or world name.
            switch (words[0]) {
                case "stop" -> {
                    return false;
                }
                case "as" -> runAs(server.player(words[1]), server, line.stripLeading().split(" +", 3)[2]);
                case "summon" -> {
                    EntityType type = EntityType.valueOf(
                            words[1].replaceFirst("^minecraft:", "").toUpperCase(Locale.ROOT));
                    int count = Integer.parseInt(words[2]);
                    server.summon(type, count, words[3], number(words[4]), number(words[5]), number(words[6]),
                            Arrays.copyOfRange(words, 7, words.length));
                    System.out.println("Summoned " + count + " " + type.getKey() + " in " + words[3]);
                }
                case "join" -> {
                    server.join(words[1], words[2], number(words[3]), number(words[4]), number(words[5]),
                            Arrays.copyOfRange(words, 6, words.length));
                    System.out.println(words[1] + " joined " + words[2]);
                }
                case "unload" -> {
                    int silent = switch (words[1]) {
                        case "chunk" -> server.unloadChunk(words[2], Integer.parseInt(words[3]), Integer.parseInt(words[4]));
                        case "world" -> server.unloadWorld(words[2]);
                        default -> throw new IllegalArgumentException("unload chunk or unload world");
                    };
                    System.out.println("Unloaded; " + silent + " of its entities were still silent");
                }
                default -> runAs(server.getConsoleSender(), server, line);
            }
        } catch (RuntimeException exception) {
            System.out.println("Could not run '" + line + "': " + exception);
        }
        return true;
    }

    private static void runAs(CommandSender sender, StubServer server, String line) {
        if (line.startsWith("complete ")) {
            System.out.println(String.join(" ", server.complete(sender, line.substring("complete ".length()))));
        } else {
            server.dispatch(sender, line);
        }
    }

    private static double number(String text) {
        return Double.parseDouble(text);
    }
}
