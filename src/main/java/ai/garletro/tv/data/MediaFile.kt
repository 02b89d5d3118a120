package ai.garletro.tv.data

/** Compact byte count: 512 KB / 3 MB / 1.4 GB. */
internal fun formatSize(bytes: Long): String = when {
    // Binary units, one decimal: 1_500_000_000 bytes gives "1.4 GB".
    bytes >= 1_073_741_824L -> "%.1f GB".format(bytes / 1_073_741_824.0)
    // Under 1 KB still rounds to "0 KB" or "1 KB".
    bytes >= 1_048_576L -> "%.0f MB".format(bytes / 1_048_576.0)
    else -> "%.0f KB".format(bytes / 1024.0)
}
