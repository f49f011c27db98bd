// Stand-in for a Bukkit server, which no reachable registry serves: the host part only, it loads plug-ins and drives them.
package io.github.valrelia.bukkitstub;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * A server on one folder with the worlds "world" and "world_nether". It enables plug-ins, runs their
 * timers tick by tick, hands them command lines, completions and unload events, and disables them on
 * stop. Console drives it from standard input; tests call it directly.
 */
public final class StubServer implements Server, PluginManager, BukkitScheduler {
    private final Logger logger = Logger.getLogger("Server");
    private final File folder;
    private final Map<String, StubWorld> worlds = new LinkedHashMap<>();
    private final Map<String, StubPlayer> players = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final ConsoleSender console = new ConsoleSender();
    private long currentTick;

    public StubServer(File folder) {
        this.folder = folder;
        for (String name : List.of("world", "world_nether")) {
            worlds.put(name, new StubWorld(name));
        }
    }

    /**
     * Reads plugin.yml through the loader, creates its main class and enables it with the data folder
     * plugins/<name>/. An enable that throws is logged, and the server goes on without that plug-in.
     */
    public JavaPlugin load(ClassLoader loader) throws IOException, ReflectiveOperationException {
        PluginDescriptionFile description;
        try (InputStream input = loader.getResourceAsStream("plugin.yml")) {
            if (input == null) {
                throw new FileNotFoundException("plugin.yml");
            }
            description = new PluginDescriptionFile(input);
        }
        JavaPlugin plugin = loader.loadClass(description.getMain()).asSubclass(JavaPlugin.class)
                .getConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()));
        try {
            plugin.onEnable();
        } catch (RuntimeException exception) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + description.getName(), exception);
            plugin.onDisable();
            tasks.removeIf(task -> task.plugin == plugin);
            handlers.removeIf(handler -> handler.plugin() == plugin);
            return null;
        }
        description.getCommands().keySet()
                .forEach(name -> commands.put(name.toLowerCase(Locale.ROOT), plugin.getCommand(name)));
        plugins.add(plugin);
        return plugin;
    }

    /** Runs the timers that are due at the next tick, in the order they were scheduled. */
    public void tick() {
        currentTick++;
        for (Task task : List.copyOf(tasks)) {
            if (!task.cancelled && task.due <= currentTick) {
                task.due += task.period;
                task.runnable.run();
            }
        }
        tasks.removeIf(task -> task.cancelled);
    }

    public void tick(int count) {
        for (int index = 0; index < count; index++) {
            tick();
        }
    }

    /** Runs a command line, with or without its leading slash, as the sender. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = words(line, 0);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** The completions for the line's last word, which is empty when the line ends in a space. */
    public List<String> complete(CommandSender sender, String line) {
        String[] words = words(line, -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        return command == null ? List.of()
                : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Adds count living entities of the type at the point; flags are named, tamed, leashed and silent. */
    public List<StubEntity> summon(EntityType type, int count, String worldName, double x, double y, double z,
            String... flags) {
        if (type == EntityType.PLAYER) {
            throw new IllegalArgumentException("players come by join");
        }
        StubWorld world = world(worldName);
        List<String> options = List.of(flags);
        Location location = new Location(x, y, z);
        List<StubEntity> summoned = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            StubEntity entity = type == EntityType.ARMOR_STAND
                    ? new StubEntity.Stand(world, location)
                    : new StubEntity(type, world, location);
            entity.customName = options.contains("named") ? "Named " + type.getKey().key() : null;
            entity.tamed = options.contains("tamed");
            entity.leashed = options.contains("leashed");
            entity.setSilent(options.contains("silent"));
            summoned.add(entity);
        }
        world.entities.addAll(summoned);
        return summoned;
    }

    /** A player enters the world holding exactly the permission nodes given. */
    public StubPlayer join(String name, String worldName, double x, double y, double z, String... permissions) {
        StubWorld world = world(worldName);
        StubPlayer player = new StubPlayer(name, world, new Location(x, y, z), Set.copyOf(Arrays.asList(permissions)));
        world.entities.add(player);
        players.put(name, player);
        return player;
    }

    /**
     * Hands the listeners the chunk's unload, then takes its entities out of the world; returns how many
     * of them were still silent.
     */
    public int unloadChunk(String worldName, int chunkX, int chunkZ) {
        StubWorld world = world(worldName);
        List<StubEntity> inChunk = world.entities.stream()
                .filter(entity -> chunk(entity.getLocation().getX()) == chunkX
                        && chunk(entity.getLocation().getZ()) == chunkZ)
                .toList();
        callEvent(new ChunkUnloadEvent(() -> inChunk.toArray(Entity[]::new)));
        world.entities.removeAll(inChunk);
        return stillSilent(inChunk);
    }

    /** Hands the listeners the world's unload, then the world is gone; returns how many entities were still silent. */
    public int unloadWorld(String worldName) {
        StubWorld world = world(worldName);
        callEvent(new WorldUnloadEvent(world));
        worlds.remove(worldName);
        return stillSilent(world.entities);
    }

    /** Disables every enabled plug-in. */
    public void stop() {
        for (JavaPlugin plugin : plugins) {
            logger.info("Disabling " + plugin.getName());
            plugin.onDisable();
        }
        plugins.clear();
    }

    public StubPlayer player(String name) {
        StubPlayer player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("Unknown player " + name);
        }
        return player;
    }

    @Override
    public ConsoleSender getConsoleSender() {
        return console;
    }

    @Override
    public List<World> getWorlds() {
        return List.copyOf(worlds.values());
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Handler(plugin, listener, method));
            }
        }
    }

    @Override
    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(plugin, runnable, currentTick + Math.max(1L, delay), Math.max(1L, period));
        tasks.add(task);
        return task;
    }

    /** Hands the event to each handler whose parameter type it is. */
    private void callEvent(Object event) {
        for (Handler handler : handlers) {
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (ReflectiveOperationException exception) {
                    logger.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName()
                            + " to " + handler.plugin().getName(), exception);
                }
            }
        }
    }

    private StubWorld world(String name) {
        StubWorld world = worlds.get(name);
        if (world == null) {
            throw new IllegalArgumentException("Unknown world " + name);
        }
        return world;
    }

    private static int stillSilent(List<StubEntity> entities) {
        return (int) entities.stream().filter(StubEntity::isSilent).count();
    }

    private static int chunk(double coordinate) {
        return (int) Math.floor(coordinate / 16.0D);
    }

    /** The line's words without a leading slash; split's limit decides whether a trailing empty word stays. */
    private static String[] words(String line, int limit) {
        String text = line.stripLeading();
        return (text.startsWith("/") ? text.substring(1) : text).split(" ", limit);
    }

    private record Handler(JavaPlugin plugin, Listener listener, Method method) {
    }

    private static final class Task implements BukkitTask {
        private final JavaPlugin plugin;
        private final Runnable runnable;
        private final long period;
        private long due;
        private boolean cancelled;

        private Task(JavaPlugin plugin, Runnable runnable, long due, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
