/*
 * Loads the mod's settings from a properties file into a fresh instance that starts from the field
 * defaults. Each key is parsed leniently, bounded, and then every setting is written back under a
 * descriptive header. Callers always get a fully populated object, even when the file is missing,
 * unreadable or partly malformed, because read and write failures are only logged.
 */
package dev.obrotec;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Server-side knobs, in a small properties file. Invalid values fall back to the
 * defaults and out-of-range ones are clamped.
 */
public final class ObroTecConfig {

    /**
     * Zero disables the cap, since ObroTec only applies the minimum when this is positive.
     */
    public int remoteViewDistance = 10;
    public boolean joinRamp = true;
    /**
     * Load clamps this to at least 2, the same floor limitViewDistance applies.
     */
    public int joinStartDistance = 3;
    public int joinStepMillis = 750;
    public int joinMaxStepMillis = 5000;
    public int joinPendingThreshold = 24;
    /**
     * Float, so fractional rates such as 0.5 chunks per tick are allowed.
     */
    public float maxChunksPerTick = 12f;
    public int maxBatchesInFlight = 3;
    public boolean flushConsolidation = true;
    public int lagGuardMillis = 45;
    public int lagGuardMaxSkips = 3;
    public int keepAliveSeconds = 30;
    public boolean applyToHost = false;

    private static final String HEADER = """
        ObroTec: makes joining a world over e4mc (or LAN) lighter on the host and the relay.
        Only the host needs the mod. Changes take effect after restarting the game.

        remoteViewDistance   - most chunks sent to remote players in any direction (0 = no cap)
        joinRamp             - start joiners small and widen their view as their chunks arrive
        joinStartDistance    - view distance joiners start at
        joinStepMillis       - shortest wait between widening by one chunk
        joinMaxStepMillis    - widen anyway after this long
        joinPendingThreshold - widen only once this few chunks are still queued
        maxChunksPerTick     - most chunks per tick for each remote player (vanilla: 64)
        maxBatchesInFlight   - unconfirmed chunk batches per remote player (vanilla: 10);
                               lower keeps movement and chat responsive while chunks load
        flushConsolidation   - batch network flushes so the tunnel carries fewer, fuller packets
        lagGuardMillis       - after a server tick slower than this, pause sending chunks to remote
                               players for a tick so the host can catch up (0 = off)
        lagGuardMaxSkips     - most ticks in a row chunk sending can be paused
        keepAliveSeconds     - how long a remote player can go without answering before
                               "Timed out" (vanilla: 15)
        applyToHost          - also limit the host's own connection""";

    /** Reads the file if present, clamps all values into range and writes the result back. */
    public static ObroTecConfig load(Path file) {
        ObroTecConfig config = new ObroTecConfig();
        Properties props = new Properties();

        // With no file, props stays empty and every reader below returns its fallback, which is
        // the field default.
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                props.load(reader);
            } catch (IOException e) {
                // The error is only logged and loading continues, so keys that were not read take
                // their defaults.
                ObroTec.LOGGER.warn("Couldn't read {}, using defaults", file, e);
            }
        }

        // Order matters here: joinStepMillis must be assigned before the next-but-one line uses it
        // as the lower bound for joinMaxStepMillis.
        config.remoteViewDistance = clamp(readInt(props, "remoteViewDistance", config.remoteViewDistance), 0, 128);
        config.joinRamp = readBool(props, "joinRamp", config.joinRamp);
        config.joinStartDistance = clamp(readInt(props, "joinStartDistance", config.joinStartDistance), 2, 128);
        config.joinStepMillis = clamp(readInt(props, "joinStepMillis", config.joinStepMillis), 0, 600_000);
        // The forced step is never shorter than the normal step. For example, step 750 and max 500
        // in the file gives a max of 750.
        config.joinMaxStepMillis = clamp(readInt(props, "joinMaxStepMillis", config.joinMaxStepMillis), config.joinStepMillis, 600_000);
        config.joinPendingThreshold = clamp(readInt(props, "joinPendingThreshold", config.joinPendingThreshold), 0, 100_000);
        // Bounded inline because clamp only takes ints. readFloat has already turned NaN and
        // infinities into the fallback, so the result always lies in 0.5 to 64.
        config.maxChunksPerTick = Math.max(0.5f, Math.min(64f, readFloat(props, "maxChunksPerTick", config.maxChunksPerTick)));
        config.maxBatchesInFlight = clamp(readInt(props, "maxBatchesInFlight", config.maxBatchesInFlight), 1, 10);
        config.flushConsolidation = readBool(props, "flushConsolidation", config.flushConsolidation);
        config.lagGuardMillis = clamp(readInt(props, "lagGuardMillis", config.lagGuardMillis), 0, 10_000);
        config.lagGuardMaxSkips = clamp(readInt(props, "lagGuardMaxSkips", config.lagGuardMaxSkips), 1, 100);
        // The 15 floor matches the vanilla window that ServerCommonPacketListenerImplMixin widens.
        config.keepAliveSeconds = clamp(readInt(props, "keepAliveSeconds", config.keepAliveSeconds), 15, 300);
        config.applyToHost = readBool(props, "applyToHost", config.applyToHost);

        // Always rewrite, so the file lists every option with its effective value.
        config.save(file);
        return config;
    }

    /**
     * Writes every field under HEADER, which Properties.store emits as comment lines before the
     * key-value pairs.
     */
    private void save(Path file) {
        Properties props = new Properties();
        props.setProperty("remoteViewDistance", Integer.toString(remoteViewDistance));
        props.setProperty("joinRamp", Boolean.toString(joinRamp));
        props.setProperty("joinStartDistance", Integer.toString(joinStartDistance));
        props.setProperty("joinStepMillis", Integer.toString(joinStepMillis));
        props.setProperty("joinMaxStepMillis", Integer.toString(joinMaxStepMillis));
        props.setProperty("joinPendingThreshold", Integer.toString(joinPendingThreshold));
        props.setProperty("maxChunksPerTick", Float.toString(maxChunksPerTick));
        props.setProperty("maxBatchesInFlight", Integer.toString(maxBatchesInFlight));
        props.setProperty("flushConsolidation", Boolean.toString(flushConsolidation));
        props.setProperty("lagGuardMillis", Integer.toString(lagGuardMillis));
        props.setProperty("lagGuardMaxSkips", Integer.toString(lagGuardMaxSkips));
        props.setProperty("keepAliveSeconds", Integer.toString(keepAliveSeconds));
        props.setProperty("applyToHost", Boolean.toString(applyToHost));

        try {
            // Creates the config directory if it is missing, so the first run can write the file.
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                props.store(writer, HEADER);
            }
        } catch (IOException e) {
            ObroTec.LOGGER.warn("Couldn't write {}", file, e);
        }
    }

    /**
     * A missing key reads as an empty string, which fails to parse and returns the fallback.
     * Whitespace is trimmed, so " 8 " gives 8, while "8.5" gives the fallback.
     */
    private static int readInt(Properties props, String key, int fallback) {
        try {
            return Integer.parseInt(props.getProperty(key, "").trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Like readInt, but "NaN" and "Infinity" parse successfully and are still replaced by the
     * fallback through the isFinite check.
     */
    private static float readFloat(Properties props, String key, float fallback) {
        try {
            float value = Float.parseFloat(props.getProperty(key, "").trim());
            return Float.isFinite(value) ? value : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Only a missing key uses the fallback. Any present value other than "true" in any case, such
     * as "yes", reads as false.
     */
    private static boolean readBool(Properties props, String key, boolean fallback) {
        String value = props.getProperty(key);
        return value == null ? fallback : Boolean.parseBoolean(value.trim());
    }

    /**
     * Expects min <= max. For example, clamp(200, 0, 128) is 128 and clamp(-5, 0, 128) is 0.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
