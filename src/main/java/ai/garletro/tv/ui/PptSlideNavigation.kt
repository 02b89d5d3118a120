package ai.garletro.tv.ui

import android.view.KeyEvent

/**
 * Maps a remote key code to a slide command; unmapped keys give Ignore.
 */
fun pptSlideCommand(keyCode: Int): PptSlideCommand = when (keyCode) {
    // Down and Page Down also advance, so either remote axis turns pages.
    KeyEvent.KEYCODE_DPAD_RIGHT,
    KeyEvent.KEYCODE_DPAD_DOWN,
    KeyEvent.KEYCODE_PAGE_DOWN -> PptSlideCommand.Next
    KeyEvent.KEYCODE_DPAD_LEFT,
    KeyEvent.KEYCODE_DPAD_UP,
    KeyEvent.KEYCODE_PAGE_UP -> PptSlideCommand.Previous
    KeyEvent.KEYCODE_DPAD_CENTER,
    KeyEvent.KEYCODE_ENTER,
    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> PptSlideCommand.PlayPause
    KeyEvent.KEYCODE_BACK -> PptSlideCommand.Exit
    else -> PptSlideCommand.Ignore
}

/**
 * The zero-based page a command leads to, clamped to the deck; commands that do not turn pages
 * keep the current one.
 */
fun moveSlide(current: Int, slideCount: Int, command: PptSlideCommand): Int = when (command) {
    // Next stops at the last page, so with 5 slides page 4 stays 4. slideCount must be at least 1.
    PptSlideCommand.Next -> (current + 1).coerceAtMost(slideCount - 1)
    PptSlideCommand.Previous -> (current - 1).coerceAtLeast(0)
    else -> current
}
