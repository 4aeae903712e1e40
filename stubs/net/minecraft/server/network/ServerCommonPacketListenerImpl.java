// Stand-in for Minecraft's ServerCommonPacketListenerImpl (not the real game): the keep-alive timeout.
package net.minecraft.server.network;

import net.minecraft.network.Connection;

public abstract class ServerCommonPacketListenerImpl {
    protected final Connection connection;
    /** When the client last answered a keep-alive, in milliseconds. */
    public long keepAliveTime = System.currentTimeMillis();
    public boolean timedOut;

    protected ServerCommonPacketListenerImpl(Connection connection) {
        this.connection = connection;
    }

    /** Times the client out once it has not answered for 15 seconds. */
    protected void keepConnectionAlive() {
        // Only a flag here; the game disconnects, and only while a keep-alive is still unanswered.
        if (System.currentTimeMillis() - keepAliveTime >= 15_000L) timedOut = true;
    }
}
