/*
 * Lists five slide commands as a closed set, so a when over them can be exhaustive.
 */
package ai.garletro.tv.ui

enum class PptSlideCommand {
    Next,
    Previous,
    PlayPause,
    Exit,
    Ignore,
}
