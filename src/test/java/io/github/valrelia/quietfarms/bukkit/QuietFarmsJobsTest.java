/*
 * Each test starts a fresh TestServer, which enables the plug-in with the bundled config. The test
 * then summons cows, advances ticks or dispatches command lines as the console or as joined
 * players. It checks the colour-stripped replies and how many entities are silent. With these
 * settings a group of 12 cows at one spot keeps 3 audible, which is where the recurring 9 comes
 * from.
 */
package io.github.valrelia.quietfarms.bukkit;

import static io.github.valrelia.quietfarms.bukkit.TestServer.silent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.valrelia.bukkitstub.StubEntity;
import io.github.valrelia.bukkitstub.StubPlayer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test for each job of the plug-in, run through the stand-in server. */
final class QuietFarmsJobsTest {
    @TempDir
    Path folder;

    private TestServer test;

    @BeforeEach
    void start() throws Exception {
        // A new server per test keeps one test's entities, toggles and settings out of the next.
        test = new TestServer(folder);
    }

    @Test
    void enableWritesConfigAnnouncesItselfAndAnswersItsCommand() {
        // The test wrote no file, so enabling is what puts config.yml in the data folder.
        assertTrue(Files.isRegularFile(folder.resolve("plugins/QuietFarms/config.yml")));
        assertTrue(TestServer.plain(test.server.getConsoleSender().messages())
                .startsWith("QuietFarms v1.0.0 | density sound control enabled | loaded in "));
        assertTrue(test.console("quietfarms status").startsWith("QuietFarms status:"));
    }

    @Test
    void timedScanQuietsTheSurplusAndRestoresAThinnedGroup() {
        // Cows at x 5 fall in chunk 0 and cows at x -1 in chunk -1 (floor of x/16), yet the spots
        // are 6 apart and form one group of 12.
        List<StubEntity> staying = test.summon(EntityType.COW, 5, 0);
        List<StubEntity> cows = new ArrayList<>(staying);
        cows.addAll(test.summon(EntityType.COW, 7, -1));
        test.server.tick();
        assertEquals(9, silent(cows));
        assertTrue(cows.stream().filter(StubEntity::isSilent).allMatch(test::managed));

        // Takes the 7 cows of chunk -1 out of the world, leaving the 5 at x 5.
        test.server.unloadChunk("world", -1, 0);
        // Forty more ticks bring the timer round again, and that scan restores the five, which are
        // no longer a dense group.
        test.server.tick(40);
        assertEquals(0, silent(staying));
        assertTrue(staying.stream().noneMatch(test::managed));
    }

    @Test
    void helpListsWhatTheSenderMayUse() {
        // The console holds every permission, so all four subcommands appear.
        String help = test.console("quietfarms");
        for (String subcommand : List.of("status", "scan", "toggle", "reload")) {
            assertTrue(help.contains("/quietfarms " + subcommand + " "), subcommand);
        }
        StubPlayer guest = test.server.join("Guest", "world", 0, 64, 0);
        // A player with no permission nodes gets only the title line.
        assertEquals("QuietFarms - density-aware mob sound control", test.as(guest, "quietfarms help"));
    }

    @Test
    void statusReportsTheLastScanAndRuntimeState() {
        test.summon(EntityType.COW, 12, 0);
        test.server.tick();
        String status = test.console("quietfarms status");
        assertTrue(status.contains("Runtime: enabled"));
        assertTrue(status.contains("Last scan: 12 mobs, 1 active groups, 9 managed silent"));
        assertTrue(status.contains("Last changes: 9 silenced, 0 restored"));
    }

    @Test
    void scanReportsItsCountsAndIsRefusedWhileToggledOff() {
        test.summon(EntityType.COW, 12, 0);
        // There is no tick first, so the command itself runs the scan.
        String reply = test.console("quietfarms scan");
        assertTrue(reply.contains("Scan complete: 12 mobs checked | 1 dense groups | 9 currently silenced"));
        assertTrue(reply.contains("This scan silenced 9 and restored 0 mobs."));

        test.console("quietfarms toggle");
        assertTrue(test.console("quietfarms scan").endsWith("QuietFarms is disabled. Use /quietfarms toggle before scanning."));
    }

    @Test
    void toggleRestoresEveryManagedMobAndSilencesThemAgain() {
        List<StubEntity> cows = test.summon(EntityType.COW, 12, 0);
        test.server.tick();
        String off = test.console("quietfarms toggle");
        assertTrue(off.contains("QuietFarms is now disabled server-wide."));
        assertTrue(off.contains("Restored 9 QuietFarms-managed mobs"));
        assertEquals(0, silent(cows));

        // No tick follows, so switching back on silences the same 9 at once.
        assertTrue(test.console("quietfarms toggle").contains("QuietFarms is now enabled server-wide."));
        assertEquals(9, silent(cows));
    }

    @Test
    void reloadAppliesAChangedFileAndKeepsTheOldSettingsWhenItBreaks() throws Exception {
        List<StubEntity> cows = test.summon(EntityType.COW, 12, 0);
        test.server.tick();
        // Replaces the first "maximum-audible: 3" of the bundled file with 5; the reload applies
        // it without a tick, and 12 − 5 leaves 7 silent.
        test.configure("maximum-audible: 3", "maximum-audible: 5");
        assertTrue(test.console("quietfarms reload").endsWith("Configuration reloaded and applied."));
        assertEquals(7, silent(cows));

        // Unparseable YAML makes the reload fail, and the scan after it still keeps 5 audible, so
        // 7 stay silent.
        test.write("general: [");
        assertTrue(test.console("quietfarms reload").startsWith("Reload failed."));
        test.console("quietfarms scan");
        assertEquals(7, silent(cows));
    }

    @Test
    void nearbyCountsTypesForPlayersAndRefusesBadInput() {
        test.summon(EntityType.COW, 12, 0);
        test.server.tick();
        StubPlayer alex = test.server.join("Alex", "world", 2, 64, 2, "quietfarms.command.nearby");
        assertTrue(test.as(alex, "quietfarms nearby").contains("cow: 12 total | 3 audible | 9 quieted | 0 protected"));
        assertTrue(test.console("quietfarms nearby").endsWith("Only a player can use that command."));
        // A non-number, a value above 64 and a surplus argument each get the same refusal.
        for (String arguments : List.of("abc", "65", "10 extra")) {
            assertTrue(test.as(alex, "quietfarms nearby " + arguments).endsWith("Radius must be a number from 1 to 64."), arguments);
        }
    }

    @Test
    void tabCompletionFollowsPermissionsAndPrefix() {
        StubPlayer viewer = test.server.join("Viewer", "world", 0, 64, 0, "quietfarms.command.status");
        // This viewer holds only the status node, yet help is offered too.
        assertEquals(List.of("help", "status"), test.server.complete(viewer, "quietfarms "));
        // The capital S still matches, so prefixes are compared without case; the console sees
        // every subcommand.
        assertEquals(List.of("status", "scan"), test.server.complete(test.server.getConsoleSender(), "quietfarms S"));
        assertEquals(List.of("16"), test.server.complete(viewer, "quietfarms nearby 1"));
    }

    @Test
    void unloadingAChunkOrWorldRestoresItsMobs() {
        List<StubEntity> cows = test.summon(EntityType.COW, 12, 0);
        List<StubEntity> nether = test.server.summon(EntityType.COW, 12, "world_nether", 0, 64, 0);
        test.server.tick();
        assertEquals(18, silent(cows) + silent(nether));
        // Zero counts cows still silent after the unload event reached the listeners, so the
        // plug-in restored them before they left; the nether world below behaves the same way.
        assertEquals(0, test.server.unloadChunk("world", 0, 0));
        assertEquals(0, test.server.unloadWorld("world_nether"));
    }

    @Test
    void disableRestoresEveryManagedMob() {
        List<StubEntity> cows = test.summon(EntityType.COW, 12, 0);
        test.server.tick();
        test.server.stop();
        assertEquals(0, silent(cows));
        assertFalse(cows.stream().anyMatch(test::managed));
    }
}
