// Stand-in for Minecraft's server start (not the real game): a short scripted session on the stand-in server.
// A remote and the host's own player join, 50 ms ticks run, tick 4 is slow, the remote player rejoins at
// tick 80, and at the end both clients go silent (last keep-alive answer 20 s back) for one tick.
package net.minecraft.server;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.PlayerChunkSender;

public final class Main {
    public static void main(String[] args) throws InterruptedException {
        MinecraftServer server = new MinecraftServer(12);
        UUID remoteId = UUID.randomUUID();
        ServerPlayer remote = join(server, "remote", remoteId, false);
        ServerPlayer host = join(server, "host", UUID.randomUUID(), true);
        for (int tick = 1; tick <= 100; tick++) {
            if (tick == 80) {
                server.getPlayerList().remove(remote);
                System.out.println("remote left");
                remote = join(server, "remote", remoteId, false);
            }
            long end = System.nanoTime() + (tick == 4 ? 80_000_000L : 0L);
            if (tick == 4) System.out.println("tick 4 takes 80 ms");
            server.tickServer(() -> System.nanoTime() < end);
            if (tick <= 6 || tick % 10 == 0 || tick == 81) {
                System.out.printf("tick %3d remote: view %2d, sent %d, %s%n", tick, remote.viewDistance, remote.chunks.size(), remote.connection.chunkSender);
                System.out.printf("tick %3d host:   view %2d, sent %d, %s%n", tick, host.viewDistance, host.chunks.size(), host.connection.chunkSender);
            }
            for (ServerPlayer player : server.getPlayerList().getPlayers()) answer(player, tick);
            Thread.sleep(50);
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            player.connection.keepAliveTime = System.currentTimeMillis() - 20_000L;
        }
        server.tickServer(() -> false);
        System.out.println("after 20 s without an answer: remote timed out " + remote.connection.timedOut
            + ", host timed out " + host.connection.timedOut);
    }

    private static ServerPlayer join(MinecraftServer server, String name, UUID id, boolean memory) {
        Connection connection = new Connection(PacketFlow.SERVERBOUND, memory);
        EmbeddedChannel channel = new EmbeddedChannel(connection);
        ServerPlayer player = new ServerPlayer(id, 12);
        server.getPlayerList().placeNewPlayer(connection, player);
        System.out.println(name + " joined, pipeline " + channel.pipeline().toMap().keySet());
        return player;
    }

    /** The client answers the keep-alive and, every third tick, confirms its batches, asking for 16 chunks a tick. */
    private static void answer(ServerPlayer player, int tick) {
        PlayerChunkSender sender = player.connection.chunkSender;
        while (tick % 3 == 0 && sender.unacknowledgedBatches() > 0) sender.onChunkBatchReceivedByClient(16f);
        player.connection.keepAliveTime = System.currentTimeMillis();
    }
}
