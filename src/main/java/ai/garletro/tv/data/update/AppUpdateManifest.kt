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
data class AppUpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val sha256: String,
    val sizeBytes: Long,
    val urls: List<String>,
    val releaseNotes: String?,
) {
    /** The first url, tried first. */
    val downloadUrl: String = urls.first()

    /** The second url, tried when the first fails; null when there is only one. */
    val downloadUrlSecondary: String? = urls.getOrNull(1)
}
