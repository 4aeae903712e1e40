// Stand-in for Minecraft's PlayerList (not the real game): players joining and leaving.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public void placeNewPlayer(Connection connection, ServerPlayer player) {
        new ServerGamePacketListenerImpl(connection, player);
        players.add(player);
    }

    public void remove(ServerPlayer player) {
        // Unlike the game, this only drops the player from the list and saves nothing.
        players.remove(player);
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }
}
