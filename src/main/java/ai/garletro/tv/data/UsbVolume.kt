/*
 * A mounted, readable removable volume: its root directory and description, or the directory name.
 */
package ai.garletro.tv.data

import java.io.File

data class UsbVolume(val root: File, val label: String)
