package dev.obrotec;

import dev.obrotec.mixin.ServerCommonPacketListenerImplAccessor;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runtime decisions: which connections get limited, and how the view-distance ramp
 * widens for each player. Ramp state is kept per player until {@link #forget} drops it.
 */
public final class ObroTec implements ModInitializer {
    public static final String MOD_ID = "obrotec";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Holds the defaults until onInitialize replaces it with the loaded file. Readers always see
     * whichever instance is current.
     */
    public static ObroTecConfig config = new ObroTecConfig();

    /** Nanosecond timestamp of the tick currently running; zero before the first one. */
    private static long tickStartNanos;
    /** How long the previous tick took. Shared by every player. */
    private static long lastTickMillis;
    /** Ticks in a row chunk sending has been paused, to cap the pause. */
    private static int skippedTicks;
    /** Whether this tick's chunk sending should be deferred while the server is behind. */
    private static boolean deferChunksThisTick;

    /** Ramp state per player. */
    private static final Map<UUID, RampState> RAMPS = new ConcurrentHashMap<>();

    @Override
    public void onInitialize() {
        config = ObroTecConfig.load(FabricLoader.getInstance().getConfigDir().resolve("obrotec.properties"));
        LOGGER.info("ObroTec ready: remote view distance {}, join ramp {}, {} chunks/tick, {} batches in flight",
            config.remoteViewDistance == 0 ? "uncapped" : config.remoteViewDistance,
            config.joinRamp ? "on" : "off",
            config.maxChunksPerTick,
            config.maxBatchesInFlight);
        LOGGER.info("ObroTec: flush batching {}, lag guard {}, keep-alive {}s",
            config.flushConsolidation ? "on" : "off",
            config.lagGuardMillis == 0 ? "off" : config.lagGuardMillis + "ms",
            config.keepAliveSeconds);
    }

    /**
     * Whether a packet connection should be throttled. Remote connections always are,
     * memory (integrated server) ones only when explicitly configured.
     */
    public static boolean isLimited(boolean memoryConnection) {
        return !memoryConnection || config.applyToHost;
    }

    public static boolean isLimited(ServerPlayer player) {
        ServerGamePacketListenerImpl listener = player.connection;
        // With no listener the player counts as unlimited, so vanilla values pass through.
        if (listener == null) return false;
        Connection connection = ((ServerCommonPacketListenerImplAccessor) listener).obrotec$getConnection();
        return connection != null && isLimited(connection.isMemoryConnection());
    }

    /**
     * Computes the view a player receives this tick: the cap, further limited by the
     * join ramp while it has not yet reached the cap. Never below 2, unless vanilla's
     * own value is lower.
     */
    public static int limitViewDistance(ServerPlayer player, int vanilla) {
        if (!isLimited(player)) return vanilla;

        int limit = vanilla;
        if (config.remoteViewDistance > 0) limit = Math.min(limit, config.remoteViewDistance);

        if (config.joinRamp) {
            long now = System.currentTimeMillis();
            // The first call for a player creates the ramp at the start distance. The step timer
            // starts at that call, not at login.
            RampState ramp = RAMPS.computeIfAbsent(player.getUUID(), id -> new RampState(config.joinStartDistance, now));
            // The ramp only steps while it is below the current limit. Once it is there, it no
            // longer narrows the limit.
            if (ramp.distance < limit) {
                long waited = now - ramp.lastStepMillis;
                boolean caughtUp = pendingChunks(player) <= config.joinPendingThreshold;
                // With the defaults, it steps every 750 ms while at most 24 chunks are queued, or
                // after 5000 ms regardless. Going from 3 to 10 takes 7 steps, so at least 5.25 s.
                if ((caughtUp && waited >= config.joinStepMillis) || waited >= config.joinMaxStepMillis) {
                    ramp.distance++;
                    ramp.lastStepMillis = now;
                }
                limit = Math.min(limit, ramp.distance);
            }
        }

        // This floors the result at 2 without ever exceeding vanilla. A remoteViewDistance of 1
        // with vanilla 12 serves 2, while vanilla 1 stays 1.
        return Math.max(Math.min(2, vanilla), limit);
    }

    /** Chunks still waiting for this player; zero when the player has no packet listener. */
    private static int pendingChunks(ServerPlayer player) {
        ServerGamePacketListenerImpl listener = player.connection;
        return listener == null ? 0 : ((ChunkSenderStats) listener.chunkSender).obrotec$pendingCount();
    }

    // --- Server lag guard ---

    /**
     * Called at the start of a server tick. Defers this tick's chunk sending when the
     * previous tick was slower than the lag guard threshold, up to a cap in a row.
     */
    public static void onTickStart() {
        tickStartNanos = System.nanoTime();
        // lastTickMillis is zero until the first tick ends, so the first tick never defers. A
        // lagGuardMillis of 0 disables the guard.
        boolean lagging = config.lagGuardMillis > 0 && lastTickMillis > config.lagGuardMillis;
        // With lagGuardMaxSkips 3, three slow ticks in a row defer. The fourth sends and resets
        // the count, even if it is still slow.
        if (lagging && skippedTicks < config.lagGuardMaxSkips) {
            deferChunksThisTick = true;
            skippedTicks++;
        } else {
            deferChunksThisTick = false;
            skippedTicks = 0;
        }
    }

    /** Called at the end of a server tick. Measures how long the tick took for the next guard decision. */
    public static void onTickEnd() {
        // Division truncates, so a 45.9 ms tick counts as 45 and does not trip a 45 ms guard,
        // which needs strictly greater.
        lastTickMillis = (System.nanoTime() - tickStartNanos) / 1_000_000L;
    }

    public static boolean deferChunksThisTick() {
        return deferChunksThisTick;
    }

    /** Drops a leaving player's ramp state. */
    public static void forget(ServerPlayer player) {
        // A player who rejoins after this starts a fresh ramp from joinStartDistance.
        RAMPS.remove(player.getUUID());
    }

    private static final class RampState {
        int distance;
        long lastStepMillis;

        RampState(int distance, long lastStepMillis) {
            this.distance = distance;
            this.lastStepMillis = lastStepMillis;
        }
    }
}
