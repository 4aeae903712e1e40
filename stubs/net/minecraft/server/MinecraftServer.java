// Stand-in for Minecraft's MinecraftServer (not the real game): the server tick.
package net.minecraft.server;

import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList();
    private final ChunkMap chunkMap;

    public MinecraftServer(int viewDistance) {
        this.chunkMap = new ChunkMap(viewDistance);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** One tick: the level works while {@code haveTime} says so, then chunk tracking and each player's connection. */
    public void tickServer(BooleanSupplier haveTime) {
        while (haveTime.getAsBoolean()) Thread.onSpinWait();
        chunkMap.tick(playerList.getPlayers());
        for (ServerPlayer player : playerList.getPlayers()) player.connection.tick();
    }
}
