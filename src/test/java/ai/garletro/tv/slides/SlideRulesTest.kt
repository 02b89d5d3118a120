package ai.garletro.tv.slides

import ai.garletro.tv.data.course.PptMediaRect
import ai.garletro.tv.ui.OverlayFrame
import ai.garletro.tv.ui.PptSlideCommand
import ai.garletro.tv.ui.moveSlide
import ai.garletro.tv.ui.overlayFrame
import ai.garletro.tv.ui.pptSlideCommand
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Test

class SlideRulesTest {
    @Test
    fun remoteKeysMapToSlideCommands() {
        assertEquals(PptSlideCommand.Next, pptSlideCommand(KeyEvent.KEYCODE_DPAD_RIGHT))
        // Up counts as Previous too.
        assertEquals(PptSlideCommand.Previous, pptSlideCommand(KeyEvent.KEYCODE_DPAD_UP))
        assertEquals(PptSlideCommand.PlayPause, pptSlideCommand(KeyEvent.KEYCODE_DPAD_CENTER))
        assertEquals(PptSlideCommand.Exit, pptSlideCommand(KeyEvent.KEYCODE_BACK))
        assertEquals(PptSlideCommand.Ignore, pptSlideCommand(KeyEvent.KEYCODE_VOLUME_UP))
    }

    @Test
    fun moveSlideStaysInsideTheDeck() {
        // Moves clamp to 0 through size - 1, PlayPause leaves the index alone, and a one-slide
        // deck never moves.
        assertEquals(0, moveSlide(0, 3, PptSlideCommand.Previous))
        assertEquals(2, moveSlide(2, 3, PptSlideCommand.Next))
        assertEquals(2, moveSlide(1, 3, PptSlideCommand.Next))
        assertEquals(1, moveSlide(1, 3, PptSlideCommand.PlayPause))
        assertEquals(0, moveSlide(0, 1, PptSlideCommand.Next))
    }

    @Test
    fun overlayFrameScalesAndLetterboxesTheSlide() {
        // At scale 0.5 a 960x540 slide stands for 1920x1080, so the rect is in those units.
        val rect = PptMediaRect(1200, 300, 640, 360)
        // 960x600 box: scale 0.5, slide 960x540 with 30 px bars above and below.
        assertEquals(OverlayFrame(600, 180, 320, 180), overlayFrame(rect, 960, 600))
        // 1000x270 box: scale 0.25, slide 480x270 with 260 px bars left and right.
        assertEquals(OverlayFrame(560, 75, 160, 90), overlayFrame(rect, 1000, 270))
        // A tiny rect keeps a visible frame; an unmeasured box gives an empty one.
        assertEquals(OverlayFrame(0, 0, 1, 1), overlayFrame(PptMediaRect(0, 0, 1, 1), 192, 108))
        // A zero-width box, not yet measured, gives a zero frame.
        assertEquals(OverlayFrame(0, 0, 0, 0), overlayFrame(rect, 0, 600))
    }
}
