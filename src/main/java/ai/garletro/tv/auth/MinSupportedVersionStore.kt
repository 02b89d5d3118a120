package ai.garletro.tv.auth

/**
 * Reads and writes one integer minimum supported version value.
 */
interface MinSupportedVersionStore {
    fun read(): Int
    fun write(value: Int)
}
