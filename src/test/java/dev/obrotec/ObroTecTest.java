/*
 * Runs the mod against a small server whose tick waits on haveTime, then marks each player's
 * pending chunks and ticks each connection. KnotSessionListener loads these classes through Knot,
 * so the mixins apply. Each test resets the static ObroTec.config, joins remote or host players,
 * and runs ticks. It then checks the served view distance, the chunks received, the netty pipeline
 * or the keep-alive timeouts.
 */
package dev.obrotec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.flush.FlushConsolidationHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.UUID;

import net.fabricmc.loader.impl.Knot;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ObroTecTest {
    private final MinecraftServer server = new MinecraftServer(12);
    /**
     * Holds the channel of the latest join only; the flush test reads it right after each join.
     */
    private EmbeddedChannel channel;

    @BeforeEach
    void defaults() {
        // config is static, so without this reset a setting changed by one test would carry into
        // the next.
        ObroTec.config = new ObroTecConfig();
    }

    private ServerPlayer join(UUID id, boolean memory) {
        Connection connection = new Connection(PacketFlow.SERVERBOUND, memory);
        channel = new EmbeddedChannel(connection);
        ServerPlayer player = new ServerPlayer(id, 12);
        server.getPlayerList().placeNewPlayer(connection, player);
        return player;
    }

    private ServerPlayer join(boolean memory) {
        return join(UUID.randomUUID(), memory);
    }

    private void tick(long millis) {
        // With 0, haveTime is false at once; with 30, tickServer spins for about 30 ms between the
        // mixin's start and end calls.
        long end = System.nanoTime() + millis * 1_000_000L;
        server.tickServer(() -> System.nanoTime() < end);
    }

    /** Each player's client confirms one batch, asking for 64 chunks a tick. */
    private void confirm() {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Skips players with no batch in flight, because the count has no floor. Each
            // confirmation resets the sender to 64 chunks a tick and 10 batches, which the mod may
            // cap again.
            if (player.connection.chunkSender.unacknowledgedBatches() > 0) player.connection.chunkSender.onChunkBatchReceivedByClient(64f);
        }
    }

    @Test
    void entrypointReadsFallsBackClampsAndRewritesTheSettings() throws Exception {
        Path file = Path.of("config", "obrotec.properties");
        Files.createDirectories(file.getParent());
        // Expected results: abc and NaN fall back to 10 and 12, 99 is clamped to 10, and the
        // ceiling of 10 is raised to the 900 step.
        Files.writeString(file, "remoteViewDistance=abc\nmaxChunksPerTick=NaN\nmaxBatchesInFlight=99\njoinStepMillis=900\njoinMaxStepMillis=10\n");
        Knot.boot().runEntrypoints();
        assertEquals(10, ObroTec.config.remoteViewDistance);
        assertEquals(12f, ObroTec.config.maxChunksPerTick);
        assertEquals(10, ObroTec.config.maxBatchesInFlight);
        assertEquals(900, ObroTec.config.joinMaxStepMillis);
        assertTrue(Files.readString(file).startsWith("#ObroTec: makes joining"));
        Properties written = new Properties();
        written.load(Files.newBufferedReader(file));
        // Thirteen keys come out of five written, so the rewrite adds the settings the file left
        // out.
        assertEquals(13, written.size());
        assertEquals("10", written.getProperty("remoteViewDistance"));
    }

    @Test
    void remoteViewIsCappedAndTheHostsOnlyWithApplyToHost() {
        ObroTec.config.joinRamp = false;
        ObroTec.config.remoteViewDistance = 5;
        ServerPlayer remote = join(false), host = join(true);
        tick(0);
        assertEquals(5, remote.viewDistance);
        assertEquals(12, host.viewDistance);
        ObroTec.config.applyToHost = true;
        ObroTec.config.remoteViewDistance = 1;
        tick(0);
        // The host is capped at 1, but ChunkMap never serves less than 2.
        assertEquals(2, host.viewDistance);
    }

    @Test
    void joinRampWidensWhenCaughtUpOrAfterTheLongestWait() {
        ServerPlayer slow = join(false);
        tick(0);
        assertEquals(3, slow.viewDistance);
        ObroTec.config.joinStepMillis = 0;
        ObroTec.config.joinPendingThreshold = 0;
        ServerPlayer behind = join(false);
        tick(0);
        tick(0);
        // Two ticks at step 0 stop at 4, one widening rather than two, because chunks stay pending
        // above the 0 threshold.
        assertEquals(4, behind.viewDistance, "widened only while its chunks were caught up");
        ObroTec.config.joinMaxStepMillis = 0;
        tick(0);
        assertEquals(5, behind.viewDistance);
    }

    @Test
    void sendRateAndBatchWindowAreCappedAtCreationAndOnEachConfirmation() {
        ObroTec.config.joinRamp = false;
        ObroTec.config.maxChunksPerTick = 2;
        ObroTec.config.maxBatchesInFlight = 2;
        ServerPlayer remote = join(false), host = join(true);
        tick(0);
        assertEquals(2, remote.chunks.size());
        confirm();
        for (int i = 0; i < 3; i++) tick(0);
        // After the confirmation, tick one sends 2 with 1 batch in flight and tick two sends 2
        // with 2 in flight. Tick three sends none because the window of 2 is full.
        assertEquals(2 + 2 + 2, remote.chunks.size());
        // The host is uncapped: 9 on the first tick, then 64 a tick under a window of 10.
        assertEquals(9 + 3 * 64, host.chunks.size());
    }

    @Test
    void lagGuardPausesRemoteChunksAfterSlowTicksUpToTheCap() {
        ObroTec.config.lagGuardMillis = 20;
        ObroTec.config.lagGuardMaxSkips = 2;
        ServerPlayer remote = join(false), host = join(true);
        tick(0);
        int[] remoteSent = new int[4];
        for (int i = 0; i < 4; i++) {
            int before = remote.chunks.size(), hostBefore = host.chunks.size();
            confirm();
            tick(i < 3 ? 30 : 0);
            remoteSent[i] = remote.chunks.size() - before;
            assertTrue(host.chunks.size() > hostBefore);
        }
        // The slow tick itself still sends, since its length is known only at its end. Ticks 1 and
        // 2 skip, and tick 3 sends despite slow tick 2 because 2 skips is the cap.
        assertTrue(remoteSent[0] > 0 && remoteSent[1] == 0 && remoteSent[2] == 0 && remoteSent[3] > 0);
        ObroTec.config.lagGuardMillis = 0;
        tick(30);
        int before = remote.chunks.size();
        confirm();
        tick(0);
        assertTrue(remote.chunks.size() > before);
    }

    @Test
    void flushesAreBatchedOnRemoteConnectionsOnly() {
        join(false);
        assertTrue(channel.pipeline().first() instanceof FlushConsolidationHandler);
        assertEquals("obrotec_flush", channel.pipeline().names().get(0));
        join(true);
        assertFalse(channel.pipeline().names().contains("obrotec_flush"));
        ObroTec.config.flushConsolidation = false;
        join(false);
        assertFalse(channel.pipeline().names().contains("obrotec_flush"));
    }

    @Test
    void keepAliveWindowIsWidenedForRemotePlayersOnly() {
        ServerPlayer remote = join(false), host = join(true);
        // Twenty seconds without an answer is past the 15 s timeout in
        // ServerCommonPacketListenerImpl, so the remote player's window must be wider than that.
        remote.connection.keepAliveTime = host.connection.keepAliveTime = System.currentTimeMillis() - 20_000L;
        tick(0);
        assertFalse(remote.connection.timedOut);
        assertTrue(host.connection.timedOut);
    }

    @Test
    void aRejoiningPlayerStartsTheRampAgain() {
        ObroTec.config.joinStepMillis = 0;
        UUID id = UUID.randomUUID();
        ServerPlayer player = join(id, false);
        tick(0);
        assertEquals(4, player.viewDistance);
        server.getPlayerList().remove(player);
        ObroTec.config.joinStepMillis = 750;
        // Same UUID, yet back at 3 under the 750 ms step, so leaving cleared the ramp state.
        ServerPlayer rejoined = join(id, false);
        tick(0);
        assertEquals(3, rejoined.viewDistance);
    }
}
