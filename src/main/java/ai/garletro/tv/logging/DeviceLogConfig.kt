/*
 * Groups device logging settings; collect is nullable, so a config can carry no CollectCommand.
 */
package ai.garletro.tv.logging

data class DeviceLogConfig(
    val schemaVersion: Int,
    val minLevel: String,
    val verboseLeaseSec: Long,
    val uploadIntervalSec: Long,
    val collect: CollectCommand?,
)
