/*
 * Three checks on the service through the stub server. Silence an entity already had is left
 * alone, a scan over the per-scan mob limit changes nothing, and guarded mobs are never silenced.
 */
package io.github.valrelia.quietfarms.bukkit;

import static io.github.valrelia.quietfarms.bukkit.TestServer.silent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.valrelia.bukkitstub.StubEntity;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The service's and silence ownership's rules, through the stand-in server. */
final class QuietFarmsServiceTest {
    @TempDir
    Path folder;

    @Test
    void silenceSetBySomethingElseIsNeverClaimedOrRestored() throws Exception {
        TestServer test = new TestServer(folder);
        List<StubEntity> cows = test.summon(EntityType.COW, 10, 0);
        // Already silent and at the same spot, so they share one group of 12 with the other cows.
        List<StubEntity> muted = test.summon(EntityType.COW, 2, 0, "silent");
        test.server.tick();
        assertTrue(silent(cows) > 0);
        assertTrue(muted.stream().noneMatch(test::managed));

        test.console("quietfarms toggle");
        assertEquals(0, silent(cows));
        // The toggle restores only what the plug-in silenced, so these two stay silent.
        assertEquals(2, silent(muted));
    }

    @Test
    void aScanOverTheSafetyLimitIsSkippedAndChangesNoMob() throws Exception {
        // Lowers the per-scan limit to 100 before the plug-in first loads.
        TestServer test = new TestServer(folder, "maximum-mobs-per-scan: 5000", "maximum-mobs-per-scan: 100");
        List<StubEntity> cows = test.summon(EntityType.COW, 100, 0);
        test.server.tick();
        // One hundred is within the limit: 100 − 3 audible = 97.
        assertEquals(97, silent(cows));

        List<StubEntity> extra = test.summon(EntityType.COW, 1, 0);
        // The 101st cow takes the count over 100, so the whole scan is skipped.
        assertTrue(test.console("quietfarms scan").endsWith("Scan skipped at the configured safety limit; no mob states changed."));
        assertEquals(97, silent(cows));
        assertEquals(0, silent(extra));
    }

    @Test
    void namedTamedLeashedMobsAndBossesStayAudible() throws Exception {
        TestServer test = new TestServer(folder);
        List<StubEntity> ordinary = test.summon(EntityType.COW, 10, 0);
        // Each guarded group stands 100 blocks from the next, so each is judged alone; the warden
        // needs no flag.
        List<List<StubEntity>> guarded = List.of(
                test.summon(EntityType.COW, 10, 100, "named"),
                test.summon(EntityType.WOLF, 10, 200, "tamed"),
                test.summon(EntityType.COW, 10, 300, "leashed"),
                test.summon(EntityType.WARDEN, 10, 400));
        test.server.tick();
        assertEquals(7, silent(ordinary));
        for (List<StubEntity> group : guarded) {
            assertEquals(0, silent(group), group.get(0).getType().name());
        }
    }
}
