package ai.garletro.tv.logging

/**
 * Raw device facts read by a [SnapshotSource]. Every field is optional.
 */
data class SnapshotFacts(
    // Identity
    val androidRelease: String? = null,
    val sdkInt: Int? = null,
    val manufacturer: String? = null,
    val brand: String? = null,
    val model: String? = null,
    val board: String? = null,
    val hardware: String? = null,
    val buildFingerprint: String? = null,
    val abiList: String? = null,
    val isTv: Boolean? = null,
    // Locale
    val locale: String? = null,
    val deviceTimezone: String? = null,
    // Display
    val screenWidth: Int? = null,
    val screenHeight: Int? = null,
    val densityDpi: Int? = null,
    // Memory and storage
    val totalRamBytes: Long? = null,
    val availRamBytes: Long? = null,
    val totalStorageBytes: Long? = null,
    val availStorageBytes: Long? = null,
    // Network
    val networkQuery: NetworkQuery = NetworkQuery.Unavailable,
    // Install
    val installSource: String? = null,
    val firstInstallAtMs: Long? = null,
    val lastUpdateAtMs: Long? = null,
    val raw: Map<String, Any>? = null,
)
