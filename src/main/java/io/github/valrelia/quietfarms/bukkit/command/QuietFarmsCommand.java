/*
 * Handles the /quietfarms command and its tab completion by sending the first argument to a
 * matching subcommand handler. Each handler checks its own permission node, which the admin node
 * also satisfies. Handlers then read the current configuration snapshot or the service's scan
 * metrics and send chat lines that use ampersand color codes. Scan and toggle ask the service to
 * act and report the metrics it recorded. Nearby asks the service for a per-type report around the
 * calling player. Every path returns true, including errors and unknown subcommands.
 */
package io.github.valrelia.quietfarms.bukkit.command;

import io.github.valrelia.quietfarms.bukkit.config.ConfigurationManager;
import io.github.valrelia.quietfarms.bukkit.config.QuietFarmsConfig;
import io.github.valrelia.quietfarms.bukkit.service.NearbyReport;
import io.github.valrelia.quietfarms.bukkit.service.QuietFarmsService;
import io.github.valrelia.quietfarms.bukkit.service.ScanMetrics;
import io.github.valrelia.quietfarms.core.DensityRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class QuietFarmsCommand implements CommandExecutor, TabCompleter {
    /**
     * Radius used when nearby gets no argument; the maximum below is both the upper bound nearby
     * accepts and the largest tab suggestion.
     */
    private static final double DEFAULT_NEARBY_RADIUS = 24.0D;
    private static final double MAXIMUM_NEARBY_RADIUS = 64.0D;
    /**
     * Caps how many per-type lines nearby prints; any remaining types are only counted.
     */
    private static final int MAXIMUM_REPORTED_TYPES = 12;

    private final ConfigurationManager configuration;
    private final QuietFarmsService service;

    public QuietFarmsCommand(ConfigurationManager configuration, QuietFarmsService service) {
        this.configuration = configuration;
        this.service = service;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] arguments) {
        // No arguments falls back to help, and names are lowercased with Locale.ROOT so "STATUS"
        // matches regardless of the server's locale.
        String subcommand = arguments.length == 0 ? "help" : arguments[0].toLowerCase(Locale.ROOT);
        return switch (subcommand) {
            case "help" -> help(sender, label);
            case "status" -> status(sender);
            case "reload" -> reload(sender);
            case "scan" -> scan(sender);
            case "toggle" -> toggle(sender);
            case "nearby" -> nearby(sender, arguments);
            // Returning true here means Bukkit does not also print the command's usage text.
            default -> {
                message(sender, "&cUnknown subcommand. Use &f/" + label + " help&c.");
                yield true;
            }
        };
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] arguments) {
        // Suggestions are filtered only by prefix, so typing "1" offers just "16"; every value
        // lies inside the 1 to 64 range nearby accepts.
        if (arguments.length == 2 && arguments[0].equalsIgnoreCase("nearby")) {
            String prefix = arguments[1];
            return List.of("8", "16", "24", "32", "48", "64")
                    .stream()
                    .filter(choice -> choice.startsWith(prefix))
                    .toList();
        }
        // Nothing is suggested past the second argument, or for a second argument of any
        // subcommand other than nearby.
        if (arguments.length != 1) {
            return List.of();
        }

        // help is always offered because its handler needs no permission; each other name appears
        // only if has() passes for its node.
        List<String> choices = new ArrayList<>();
        choices.add("help");
        if (has(sender, "quietfarms.command.status")) {
            choices.add("status");
        }
        if (has(sender, "quietfarms.command.reload")) {
            choices.add("reload");
        }
        if (has(sender, "quietfarms.command.scan")) {
            choices.add("scan");
        }
        if (has(sender, "quietfarms.command.toggle")) {
            choices.add("toggle");
        }
        if (has(sender, "quietfarms.command.nearby")) {
            choices.add("nearby");
        }
        // The typed text is lowercased to match the lowercase names, so "Re" completes to reload.
        String prefix = arguments[0].toLowerCase(Locale.ROOT);
        return choices.stream().filter(choice -> choice.startsWith(prefix)).toList();
    }

    private boolean help(CommandSender sender, String label) {
        message(sender, "&6QuietFarms &7- density-aware mob sound control");
        if (has(sender, "quietfarms.command.status")) {
            message(sender, "&e/" + label + " status &7- show current scan and silence state");
        }
        if (has(sender, "quietfarms.command.scan")) {
            message(sender, "&e/" + label + " scan &7- run a scan and report what it changed");
        }
        if (has(sender, "quietfarms.command.toggle")) {
            message(sender, "&e/" + label + " toggle &7- toggle QuietFarms server-wide for comparison");
        }
        // nearby is listed only for players because its handler rejects any other sender with
        // player-only.
        if (sender instanceof Player && has(sender, "quietfarms.command.nearby")) {
            message(sender, "&e/" + label + " nearby [radius] &7- explain nearby audible mobs");
        }
        if (has(sender, "quietfarms.command.reload")) {
            message(sender, "&e/" + label + " reload &7- safely reload configuration");
        }
        return true;
    }

    private boolean status(CommandSender sender) {
        if (!has(sender, "quietfarms.command.status")) {
            configuredMessage(sender, "no-permission");
            return true;
        }
        QuietFarmsConfig config = configuration.current();
        ScanMetrics metrics = service.metrics();
        message(sender, "&6QuietFarms status:");
        // Runtime state can differ from the configured default once toggle has been used, so both
        // are shown.
        message(sender, "&7Runtime: " + state(service.isEnabled()));
        message(sender, "&7Configured default: " + state(config.general().enabled()));
        message(sender, "&7Scan interval: &f" + config.general().scanIntervalTicks() + " ticks");
        message(sender, "&7Last scan: &f" + metrics.evaluatedMobs() + " mobs, "
                + metrics.activeGroups() + " active groups, " + metrics.managedSilentMobs() + " managed silent");
        message(sender, "&7Last changes: &f" + metrics.newlySilencedMobs() + " silenced, "
                + metrics.restoredMobs() + " restored");
        // Locale.ROOT keeps a dot as the decimal separator, so timings print as 1.25 rather than
        // 1,25 on any server locale.
        message(sender, String.format(Locale.ROOT, "&7Timing: &f%.2f ms last, %.2f ms worst",
                metrics.lastScanMillis(), metrics.worstScanMillis()));
        if (metrics.skippedBySafetyLimit()) {
            message(sender, "&eThe last scan was skipped after reaching the configured safety limit.");
        }
        if (metrics.failed()) {
            message(sender, "&cThe last scan failed. See the server log for the exception.");
        }
        message(sender, "&7Per-player toggle: &favailable in the future client mod");
        return true;
    }

    private boolean reload(CommandSender sender) {
        if (!has(sender, "quietfarms.command.reload")) {
            configuredMessage(sender, "no-permission");
            return true;
        }
        // The boolean result chooses between the configurable success text and a fixed failure
        // line.
        if (configuration.reload()) {
            configuredMessage(sender, "reloaded");
        } else {
            message(sender, "&cReload failed. See the server log; the previous configuration is still active.");
        }
        return true;
    }

    private boolean scan(CommandSender sender) {
        if (!has(sender, "quietfarms.command.scan")) {
            configuredMessage(sender, "no-permission");
            return true;
        }
        // A manual scan is refused whenever the service reports itself disabled, whether from
        // configuration or from toggle.
        if (!service.isEnabled()) {
            configuredMessage(sender, "scan-disabled");
            return true;
        }
        showScanResult(sender, service.scanNow());
        return true;
    }

    private boolean toggle(CommandSender sender) {
        if (!has(sender, "quietfarms.command.toggle")) {
            configuredMessage(sender, "no-permission");
            return true;
        }

        // toggle() returns the new runtime state, and the lines after it read the service's latest
        // metrics: full scan figures when enabled, only the restored count when disabled.
        boolean enabled = service.toggle();
        configuredMessage(sender, enabled ? "toggled-on" : "toggled-off");
        if (enabled) {
            showScanResult(sender, service.metrics());
        } else {
            message(sender, "&7Restored &f" + service.metrics().restoredMobs()
                    + "&7 QuietFarms-managed mobs for comparison.");
        }
        return true;
    }

    private boolean nearby(CommandSender sender, String[] arguments) {
        if (!has(sender, "quietfarms.command.nearby")) {
            configuredMessage(sender, "no-permission");
            return true;
        }
        if (!(sender instanceof Player player)) {
            configuredMessage(sender, "player-only");
            return true;
        }

        // Without an argument the radius is 24; with one it must parse as a finite double from 1
        // to 64, so "0.5", "NaN", "Infinity" and "100" get invalid-radius while "32.5" is
        // accepted.
        double radius = DEFAULT_NEARBY_RADIUS;
        if (arguments.length >= 2) {
            try {
                radius = Double.parseDouble(arguments[1]);
            } catch (NumberFormatException ignored) {
                configuredMessage(sender, "invalid-radius");
                return true;
            }
            if (!Double.isFinite(radius) || radius < 1.0D || radius > MAXIMUM_NEARBY_RADIUS) {
                configuredMessage(sender, "invalid-radius");
                return true;
            }
        }
        // Extra arguments are rejected after the radius has already passed its checks, so "nearby
        // 16 x" also gets invalid-radius.
        if (arguments.length > 2) {
            configuredMessage(sender, "invalid-radius");
            return true;
        }

        NearbyReport report = service.inspectNearby(player, radius);
        message(sender, String.format(Locale.ROOT, "&6QuietFarms nearby: &f%d eligible mobs within %.0f blocks",
                report.totalMobs(), report.radius()));
        // The combined rule line appears only when the report carries a rule and that rule is
        // enabled; otherwise nothing is printed for it.
        report.combinedRule()
                .filter(DensityRule::enabled)
                .ifPresent(rule -> message(sender, String.format(Locale.ROOT,
                        "&8Combined rule: %.1f-block radius, activates at %d, targets at most %d audible, keeps at least %d per type",
                        rule.radius(), rule.activateAt(), rule.maximumAudible(),
                        report.combinedMinimumAudiblePerType())));
        if (report.types().isEmpty()) {
            message(sender, "&7No eligible mobs were found in that radius.");
            return true;
        }
        // Only the first 12 summaries are printed in the report's order; with 15 types, 3 are
        // counted as omitted, while 12 or fewer give a zero or negative difference and no extra
        // line.
        report.types().stream().limit(MAXIMUM_REPORTED_TYPES).forEach(summary -> showNearbyType(sender, summary));
        int omittedTypes = report.types().size() - MAXIMUM_REPORTED_TYPES;
        if (omittedTypes > 0) {
            message(sender, "&8...and " + omittedTypes + " less-populated mob types.");
        }
        message(sender, "&8Audible means not currently carrying Minecraft's silent flag.");
        return true;
    }

    private void showNearbyType(CommandSender sender, NearbyReport.MobTypeSummary summary) {
        // The minecraft: namespace is stripped for display, so minecraft:cow shows as cow; keys in
        // other namespaces keep their prefix.
        String displayType = summary.typeKey().startsWith("minecraft:")
                ? summary.typeKey().substring("minecraft:".length())
                : summary.typeKey();
        message(sender, "&e" + displayType + "&7: &f" + summary.total() + " total &8| &a" + summary.audible()
                + " audible &8| &b" + summary.quietFarmsSilent() + " quieted &8| &d"
                + summary.protectedMobs() + " protected");
        // These detail lines appear only for nonzero counts, so a typical type takes two lines:
        // totals and rule.
        if (summary.externallySilent() > 0) {
            message(sender, "&8  " + summary.externallySilent() + " are silent for another reason.");
        }
        if (summary.managedButAudible() > 0) {
            message(sender, "&c  Warning: " + summary.managedButAudible()
                    + " QuietFarms-managed mobs are unexpectedly audible.");
        }
        if (summary.rule().enabled()) {
            message(sender, String.format(Locale.ROOT, "&8  rule: %.1f-block radius, activates at %d, keeps at most %d audible",
                    summary.rule().radius(), summary.rule().activateAt(), summary.rule().maximumAudible()));
        } else {
            message(sender, "&8  rule: disabled for this mob type");
        }
    }

    private void showScanResult(CommandSender sender, ScanMetrics result) {
        // Failure is checked before the safety-limit skip, so a result flagged both ways reports
        // only the failure.
        if (result.failed()) {
            configuredMessage(sender, "scan-failed");
        } else if (result.skippedBySafetyLimit()) {
            // The prefix is read from the current configuration on each call, so a reload changes
            // it without rebuilding this handler.
            message(sender, configuration.current().message("prefix")
                    + "&eScan skipped at the configured safety limit; no mob states changed.");
        } else {
            message(sender, configuration.current().message("prefix") + String.format(Locale.ROOT,
                    "&aScan complete: &f%d mobs checked &7| &f%d dense groups &7| &f%d currently silenced &7| &f%.2f ms",
                    result.evaluatedMobs(), result.activeGroups(), result.managedSilentMobs(), result.lastScanMillis()));
            message(sender, "&7This scan silenced &f" + result.newlySilencedMobs()
                    + "&7 and restored &f" + result.restoredMobs() + "&7 mobs.");
        }
    }

    private boolean has(CommandSender sender, String permission) {
        // quietfarms.admin passes every permission check here, alongside the specific node.
        return sender.hasPermission(permission) || sender.hasPermission("quietfarms.admin");
    }

    private String state(boolean enabled) {
        return enabled ? "&aenabled" : "&cdisabled";
    }

    /**
     * Both the prefix and the keyed text come from the same snapshot, so a reload cannot mix old
     * and new text within one message.
     */
    private void configuredMessage(CommandSender sender, String key) {
        QuietFarmsConfig config = configuration.current();
        message(sender, config.message("prefix") + config.message(key));
    }

    private void message(CommandSender sender, String text) {
        // Ampersand codes are translated at send time, so both the literal strings here and
        // configured messages can use them.
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', text));
    }
}
