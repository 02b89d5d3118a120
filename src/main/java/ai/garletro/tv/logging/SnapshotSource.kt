package ai.garletro.tv.logging

/**
 * Synchronous snapshot of static device and build facts.
 */
interface SnapshotSource {
    /**
     * Called synchronously, so every fact must be readable without waiting on I/O callbacks.
     */
    fun read(): SnapshotFacts
}
