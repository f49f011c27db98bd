/*
 * Runs a repeating scan over every loaded living entity in all worlds and turns the eligible ones
 * into snapshots. A DensityController turns the snapshots into a silence plan, which is applied
 * through SilenceOwnership tags. Each scan replaces the volatile ScanMetrics value, whether it
 * completes, is skipped by the mob limit or throws. start creates the timer, while reload, scanNow
 * and toggle each run an extra scan immediately. When disabled, a scan only restores managed mobs.
 * inspectNearby uses the same eligibility and protection checks to build a NearbyReport without
 * changing any entity.
 */
package io.github.valrelia.quietfarms.bukkit.service;

import io.github.valrelia.quietfarms.bukkit.config.ConfigurationManager;
import io.github.valrelia.quietfarms.bukkit.config.QuietFarmsConfig;
import io.github.valrelia.quietfarms.core.DensityController;
import io.github.valrelia.quietfarms.core.MobSnapshot;
import io.github.valrelia.quietfarms.core.SilencePlan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/** Schedules density scans on the main server thread and applies the resulting silence decisions. */
public final class QuietFarmsService {
    /**
     * This is sixty seconds in nanoseconds, and warnIfSlow logs at most one slow-scan warning per
     * span of this length.
     */
    private static final long SLOW_WARNING_INTERVAL_NANOS = 60_000_000_000L;
    /**
     * Compared against the namespaced key strings from typeKey when protection.bosses() is on.
     */
    private static final Set<String> BOSS_TYPES = Set.of(
            "minecraft:ender_dragon",
            "minecraft:wither",
            "minecraft:warden");

    private final JavaPlugin plugin;
    private final ConfigurationManager configuration;
    private final SilenceOwnership ownership;
    private final DensityController controller = new DensityController();
    /**
     * Null until schedule first runs, and null again after shutdown.
     */
    private BukkitTask scanTask;
    /**
     * Seeded from the config on start and on reload. toggle flips it without writing the config,
     * so a later reload resets it.
     */
    private boolean runtimeEnabled;
    /**
     * Holds the System.nanoTime value of the last slow-scan warning, used to rate-limit
     * warnIfSlow.
     */
    private long lastSlowWarningAt;
    /**
     * Marked volatile so that callers of metrics() see the latest record. The record is always
     * replaced whole rather than modified.
     */
    private volatile ScanMetrics metrics = ScanMetrics.empty();

    public QuietFarmsService(JavaPlugin plugin, ConfigurationManager configuration, SilenceOwnership ownership) {
        this.plugin = plugin;
        this.configuration = configuration;
        this.ownership = ownership;
    }

    public void start() {
        runtimeEnabled = configuration.current().general().enabled();
        schedule(configuration.current().general().scanIntervalTicks());
    }

    /**
     * Restarts the timer with the new interval and scans at once, so changes apply without waiting
     * a full interval. scan reads configuration.current() rather than the replacement, so the
     * manager must already return the replacement when this is called.
     */
    public void onConfigurationReload(QuietFarmsConfig replacement) {
        runtimeEnabled = replacement.general().enabled();
        schedule(replacement.general().scanIntervalTicks());
        scanSafely();
    }

    /**
     * Runs one scan synchronously on the caller's thread. If the scan threw, the returned metrics
     * are a failed record.
     */
    public ScanMetrics scanNow() {
        return scanSafely();
    }

    /**
     * Flips the state and scans immediately. Turning off restores every managed mob right away;
     * turning on applies a fresh plan.
     */
    public boolean toggle() {
        runtimeEnabled = !runtimeEnabled;
        scanSafely();
        return runtimeEnabled;
    }

    public boolean isEnabled() {
        return runtimeEnabled;
    }

    public ScanMetrics metrics() {
        return metrics;
    }

    /**
     * getNearbyEntities searches a box, so the distanceSquared check below trims it to a sphere.
     * With radius 10, a mob at offset (8, 0, 8) is inside the box, but its squared distance of 128
     * exceeds 100, so it is skipped.
     */
    public NearbyReport inspectNearby(Player player, double radius) {
        QuietFarmsConfig config = configuration.current();
        Location origin = player.getLocation();
        double radiusSquared = radius * radius;
        Map<String, MutableNearbySummary> summaries = new HashMap<>();
        for (Entity candidate : player.getNearbyEntities(radius, radius, radius)) {
            if (!(candidate instanceof LivingEntity living) || !eligible(living, config)) {
                continue;
            }
            if (living.getLocation().distanceSquared(origin) > radiusSquared) {
                continue;
            }
            String typeKey = typeKey(living.getType());
            MutableNearbySummary summary = summaries.computeIfAbsent(typeKey, ignored -> new MutableNearbySummary());
            summary.total++;
            boolean managed = ownership.isManaged(living);
            boolean silent = living.isSilent();
            // Each mob lands in exactly one of quietFarmsSilent, externallySilent or audible, so
            // those three always sum to total. managedButAudible is a subset of audible, and
            // protectedMobs is counted independently of the rest.
            if (silent) {
                if (managed) {
                    summary.quietFarmsSilent++;
                } else {
                    summary.externallySilent++;
                }
            } else {
                summary.audible++;
                if (managed) {
                    summary.managedButAudible++;
                }
            }
            if (protectedFromSilencing(living, config.protection())) {
                summary.protectedMobs++;
            }
        }
        List<NearbyReport.MobTypeSummary> types = summaries.entrySet().stream()
                .map(entry -> entry.getValue().snapshot(entry.getKey(), config))
                .toList();
        return new NearbyReport(
                radius,
                types,
                config.rules().combinedRule(),
                config.rules().combinedMinimumAudiblePerType());
    }

    /**
     * Cancels the timer, then untags and unsilences every tagged entity in loaded worlds. Entities
     * that world.getLivingEntities does not return are not reached.
     */
    public void shutdown() {
        if (scanTask != null) {
            scanTask.cancel();
            scanTask = null;
        }
        ownership.restoreAllLoaded();
    }

    /**
     * Cancelling the previous task first keeps reloads from leaving two timers running. The first
     * run comes one tick later, then one every intervalTicks.
     */
    private void schedule(int intervalTicks) {
        if (scanTask != null) {
            scanTask.cancel();
        }
        scanTask = plugin.getServer().getScheduler().runTaskTimer(plugin, this::scanSafely, 1L, intervalTicks);
    }

    /**
     * An exception is logged and recorded through failMetrics instead of propagating to the
     * scheduler or the command caller. The return value is whatever scan or failMetrics last
     * stored.
     */
    private ScanMetrics scanSafely() {
        try {
            scan();
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.SEVERE, "QuietFarms scan failed; managed mobs were left unchanged.", exception);
            failMetrics();
        }
        return metrics;
    }

    private void scan() {
        long startedAt = System.nanoTime();
        QuietFarmsConfig config = configuration.current();
        // Disabled scans only restore tagged mobs and record zero evaluated mobs.
        if (!runtimeEnabled) {
            int restored = ownership.restoreAllLoaded();
            finishMetrics(0, 0, 0, 0, restored, startedAt, false);
            debug(config, "QuietFarms is disabled; restored " + restored + " managed mobs.");
            return;
        }

        List<MobSnapshot> snapshots = new ArrayList<>();
        Map<UUID, LivingEntity> loadedById = new HashMap<>();
        Set<UUID> previouslyManaged = new HashSet<>();
        boolean safetyLimitExceeded = false;

        // Every loaded living entity is indexed by id, and tagged ones are added to
        // previouslyManaged before the eligibility check. This way, tagged mobs that no longer
        // pass eligible are still handed to the controller and can still be found by id.
        for (World world : plugin.getServer().getWorlds()) {
            for (LivingEntity entity : world.getLivingEntities()) {
                loadedById.put(entity.getUniqueId(), entity);
                if (ownership.isManaged(entity)) {
                    previouslyManaged.add(entity.getUniqueId());
                }
                if (!eligible(entity, config)) {
                    continue;
                }
                // The scan stops at the first eligible mob beyond the limit. With a limit of 500,
                // the 501st eligible mob sets the flag and ends both loops.
                if (snapshots.size() >= config.general().maximumMobsPerScan()) {
                    safetyLimitExceeded = true;
                    break;
                }
                snapshots.add(snapshot(entity, config));
            }
            if (safetyLimitExceeded) {
                break;
            }
        }

        // A capped scan changes no entity, because its snapshot list covers only some mobs. It
        // still counts as a completed scan, with skipped set.
        if (safetyLimitExceeded) {
            finishMetrics(snapshots.size(), 0, previouslyManaged.size(), 0, 0, startedAt, true);
            warnIfSlow(config);
            plugin.getLogger().warning("QuietFarms skipped a scan after reaching general.maximum-mobs-per-scan ("
                    + config.general().maximumMobsPerScan() + "). No entity states were changed.");
            return;
        }

        // Restores run before silences. Ids that are absent from loadedById are skipped in both
        // loops.
        SilencePlan plan = controller.evaluate(snapshots, previouslyManaged, config.rules());
        int restoredCount = 0;
        for (UUID id : plan.toRestore()) {
            LivingEntity entity = loadedById.get(id);
            // restore returns false for untagged mobs, so only actual untagging is counted.
            if (entity != null && ownership.restore(entity)) {
                restoredCount++;
            }
        }
        int silencedCount = 0;
        for (UUID id : plan.desiredSilent()) {
            LivingEntity entity = loadedById.get(id);
            if (entity != null) {
                // silence runs for every desired id, not only new ones, so a tagged mob whose
                // silent flag was cleared elsewhere is silenced again. Only ids in toSilence that
                // end up managed count as new. A mob already silent without the tag is left alone.
                boolean managed = ownership.silence(entity);
                if (managed && plan.toSilence().contains(id)) {
                    silencedCount++;
                }
            }
        }

        // Recounted from the tags after applying the plan, so the figure reflects actual entity
        // state rather than the plan.
        int managedCount = 0;
        for (LivingEntity entity : loadedById.values()) {
            if (ownership.isManaged(entity)) {
                managedCount++;
            }
        }
        finishMetrics(
                plan.statistics().mobsEvaluated(),
                plan.statistics().activeGroups(),
                managedCount,
                silencedCount,
                restoredCount,
                startedAt,
                false);
        warnIfSlow(config);
        debug(config, "Evaluated " + plan.statistics().mobsEvaluated() + " mobs in "
                + plan.statistics().groupsEvaluated() + " groups; " + managedCount + " are managed silent.");
    }

    /**
     * Players and armor stands are never eligible. Any other living entity needs both its world
     * name and its namespaced type key allowed by the config.
     */
    private boolean eligible(LivingEntity entity, QuietFarmsConfig config) {
        if (entity instanceof Player || entity instanceof ArmorStand) {
            return false;
        }
        String worldName = entity.getWorld().getName();
        String typeKey = typeKey(entity.getType());
        return config.worlds().allows(worldName) && config.entities().allows(typeKey);
    }

    private MobSnapshot snapshot(LivingEntity entity, QuietFarmsConfig config) {
        Location location = entity.getLocation();
        return new MobSnapshot(
                entity.getUniqueId(),
                typeKey(entity.getType()),
                entity.getWorld().getUID().toString(),
                location.getX(),
                location.getY(),
                location.getZ(),
                protectedFromSilencing(entity, config.protection()));
    }

    /**
     * Any single enabled protection is enough, and the checks stop at the first match.
     */
    private boolean protectedFromSilencing(LivingEntity entity, QuietFarmsConfig.Protection protection) {
        if (protection.named() && entity.getCustomName() != null) {
            return true;
        }
        if (protection.tamed() && entity instanceof Tameable tameable && tameable.isTamed()) {
            return true;
        }
        if (protection.leashed() && entity.isLeashed()) {
            return true;
        }
        return protection.bosses() && BOSS_TYPES.contains(typeKey(entity.getType()));
    }

    /**
     * Produces strings such as minecraft:cow, the same form that BOSS_TYPES uses.
     */
    private String typeKey(EntityType type) {
        return type.getKey().toString();
    }

    /**
     * Counts the scan and keeps the worst duration seen. For example, a previous worst of 12.5 ms
     * and a scan of 8.0 ms keeps 12.5. failed is always false on this path.
     */
    private void finishMetrics(
            int evaluatedMobs,
            int activeGroups,
            int managedMobs,
            int newlySilencedMobs,
            int restoredMobs,
            long startedAt,
            boolean skipped) {
        // Converts nanoseconds to milliseconds, so 3,400,000 ns gives 3.4.
        double elapsedMillis = (System.nanoTime() - startedAt) / 1_000_000.0D;
        ScanMetrics previous = metrics;
        metrics = new ScanMetrics(
                previous.completedScans() + 1,
                evaluatedMobs,
                activeGroups,
                managedMobs,
                newlySilencedMobs,
                restoredMobs,
                elapsedMillis,
                Math.max(previous.worstScanMillis(), elapsedMillis),
                skipped,
                false);
    }

    /**
     * Counts a failed scan and carries over the previous managed count and worst time instead of
     * measuring them. The last duration is reported as 0.
     */
    private void failMetrics() {
        ScanMetrics previous = metrics;
        metrics = new ScanMetrics(
                previous.completedScans() + 1,
                0,
                0,
                previous.managedSilentMobs(),
                0,
                0,
                0.0D,
                previous.worstScanMillis(),
                false,
                true);
    }

    /**
     * Warns only when the last scan reached the threshold, equal counting as reached, and at least
     * sixty seconds have passed since the previous warning.
     */
    private void warnIfSlow(QuietFarmsConfig config) {
        ScanMetrics current = metrics;
        if (current.lastScanMillis() < config.general().slowScanWarningMillis()) {
            return;
        }
        long now = System.nanoTime();
        if (now - lastSlowWarningAt < SLOW_WARNING_INTERVAL_NANOS) {
            return;
        }
        lastSlowWarningAt = now;
        plugin.getLogger().warning(String.format(Locale.ROOT,
                "Slow density scan: %.2f ms for %d mobs and %d active groups. Check /quietfarms status and consider increasing general.scan-interval-ticks.",
                current.lastScanMillis(),
                current.evaluatedMobs(),
                current.activeGroups()));
    }

    private void debug(QuietFarmsConfig config, String message) {
        if (config.general().debug()) {
            plugin.getLogger().info(message);
        }
    }

    /**
     * Per-type counters filled in by inspectNearby, then copied into an immutable MobTypeSummary.
     */
    private static final class MutableNearbySummary {
        private int total;
        private int audible;
        private int quietFarmsSilent;
        private int externallySilent;
        private int protectedMobs;
        private int managedButAudible;

        /**
         * Attaches the rule configured for this type at the time the report is built.
         */
        private NearbyReport.MobTypeSummary snapshot(String typeKey, QuietFarmsConfig config) {
            return new NearbyReport.MobTypeSummary(
                    typeKey,
                    total,
                    audible,
                    quietFarmsSilent,
                    externallySilent,
                    protectedMobs,
                    managedButAudible,
                    config.rules().ruleFor(typeKey));
        }
    }
}
