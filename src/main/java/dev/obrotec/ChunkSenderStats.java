package dev.obrotec;

/** Read access to the internals of a player's chunk sender: how many chunks are still waiting to be sent. */
public interface ChunkSenderStats {
    /**
     * Implemented by the chunk sender mixin, which returns the size of its pending chunk set.
     */
    int obrotec$pendingCount();
}
