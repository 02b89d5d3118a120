/*
 * Entry kinds: folders show child counts, while videos and PDFs show file sizes.
 */
package ai.garletro.tv.data

enum class MediaKind { FOLDER, VIDEO, PDF }
