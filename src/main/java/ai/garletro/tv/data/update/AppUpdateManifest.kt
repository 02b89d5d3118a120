package ai.garletro.tv.data.update

/** The subset of the update manifest the in-app updater acts on.
 *
 * @property versionCode published version code (positive)
 * @property versionName display-only version label
 * @property sha256 lowercase hex digest of the APK
 * @property sizeBytes declared byte count of the APK
 * @property urls HTTPS download urls
 * @property releaseNotes optional changelog
 */
internal data class AppUpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val sha256: String,
    val sizeBytes: Long,
    val urls: List<String>,
    val releaseNotes: String?,
)
