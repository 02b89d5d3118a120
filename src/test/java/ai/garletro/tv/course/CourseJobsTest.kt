/*
 * Runs whole course flows in MainActivity under Robolectric on a 960x540 dp television screen,
 * with PdfRendererStandIn shadowing page rendering. signIn leaves each test on the first course
 * card; the test then sends remote keys, waits on merged screen text and focus, and checks
 * requests.log or edits the backend data to force failures. Focus checks match on a substring of
 * the merged node text.
 */
package ai.garletro.tv.course

import ai.garletro.tv.TvAppHarness
import ai.garletro.tv.device.PdfRendererStandIn
import android.view.KeyEvent
import com.google.gson.JsonArray
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The course jobs from the session home, as MainActivity joins them, against the backend stand-in:
 * each test signs a fresh TV in (activation, then teacher login) and drives it with remote keys.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w960dp-h540dp-land-television-xhdpi",
    shadows = [PdfRendererStandIn::class, PdfRendererStandIn.PageStandIn::class],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CourseJobsTest : TvAppHarness() {
    @Before
    fun signInFreshTv() = signIn()

    @Test
    fun catalogListsPackagesSubPackagesAndCoursesAndTakesFocus() {
        // All texts are joined, so each label, including the 40% progress caption, only has to
        // appear somewhere on the screen.
        val shown = texts().joinToString("\n")
        listOf("Phonics Starter", "Unit 1: Letters", "40%", "Letter sounds", "Sing the alphabet", "Unit 2: Words")
            .forEach { check(it in shown) { "$it missing from\n$shown" } }
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        until("the next card focused") { focused()?.takeIf { "Letter sounds" in it } }
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        until("the next row focused") { focused()?.takeIf { "Worksheet pack" in it } }
        // The second DOWN crosses into the next package, and that package's headers must then be
        // on screen.
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        until("the second package's course focused") { focused()?.takeIf { "Count to ten" in it } }
        check(has("Numbers") && has("Counting"))
    }

    @Test
    fun refreshReloadsAndAFailedLoadOffersRetry() {
        press(KeyEvent.KEYCODE_DPAD_UP)
        until("refresh focused") { focused()?.takeIf { "刷新" in it } }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        // The first 200 for the catalog came from sign-in, so a count of 2 shows that the refresh
        // made a new request.
        until("a second catalog load") { catalogLoads().takeIf { it == 2 } }
        until("the catalog again") { focused()?.takeIf { "Letters A to E" in it } }

        var packages: JsonArray? = null
        // Removing packages makes the next load fail; the array is restored before Retry is
        // pressed, so the retry succeeds.
        backend.editData { packages = it.remove("packages") as JsonArray }
        press(KeyEvent.KEYCODE_DPAD_UP)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        until("retry offered and focused") { focused()?.takeIf { it == "Retry" } }
        backend.editData { it.add("packages", packages) }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        until("the catalog after retry") { focused()?.takeIf { "Letters A to E" in it } }
    }

    @Test
    fun pdfCourseTurnsPagesPicksFromRailZoomsAndLeaves() {
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        await("page 1 of 3") { has("1 / 3") }
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        await("page 2") { has("2 / 3") }
        // Held until the rail's card has focus, as on a TV, where frames run before the release.
        press(KeyEvent.KEYCODE_DPAD_CENTER) {
            // The focused card may read "2 | 2" when its text and content description are merged
            // into one node.
            await("the rail on the current page") { focused().let { it == "2 | 2" || it == "2" } }
        }
        check(has("Select a page")) { "OK's release picked a page and closed the rail" }
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        await("page 3 picked") { has("3 / 3") }
        check(!has("Select a page"))
        press(KeyEvent.KEYCODE_MENU)
        await("150% zoom") { has("150%") }
        press(KeyEvent.KEYCODE_DPAD_LEFT) // pans while zoomed instead of paging
        press(KeyEvent.KEYCODE_MENU)
        // The page stays at 3 after LEFT, and the second MENU raises the zoom from 150% to 200%.
        await("200% zoom on page 3") { has("3 / 3   ·   200%") }
        // The first BACK drops to 100% and the second leaves the viewer.
        press(KeyEvent.KEYCODE_BACK)
        await("back to 100%") { has("OK to select page") }
        press(KeyEvent.KEYCODE_BACK)
        until("the catalog") { focused()?.takeIf { "Letters A to E" in it } }
    }

    @Test
    fun expiredSignedUrlReloadsTheDetailOnceAndOpens() {
        // An expiry of 0 makes the first signed file link already expired.
        backend.editData { it.addProperty("signedUrlExpiresInSec", 0) }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        // The app resumes on the main looper only when it is idled, so the link is fixed before the retry.
        until("the first detail") { requests().firstOrNull { "/tv-auth/courses/1001 200" in it } }
        backend.editData { it.addProperty("signedUrlExpiresInSec", 600) }
        await("page 1 of 3") { has("1 / 3") }
        val course = requests().filter { "/courses/1001 " in it || "/files/1001/" in it }.map { it.substringAfterLast(' ') }
        // The status codes run as detail 200, file 403, reloaded detail 200, then file 200, which
        // shows exactly one reload.
        assertEquals(listOf("200", "403", "200", "200"), course)
    }

    @Test
    fun imageCourseShowsTheImage() {
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        await("the image") { has("Back to exit") && has("Picture words") && !has("Loading image…") }
        check(texts().none { "Failed" in it || "Unrecognized" in it }) { texts().toString() }
    }

    @Test
    fun unsupportedTypeShowsItsMessage() {
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        until("the attachment focused") { focused()?.takeIf { "Worksheet pack" in it } }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        await("the message") { has("Attachment courseware isn't supported on the TV yet. Please open it on a computer.") }
    }

    @Test
    fun sessionEndedDuringCatalogLoadReturnsToSignIn() {
        // With the session already ended, the catalog refresh gets 403 and the app falls back to
        // teacher sign-in with a new code.
        backend.endSession()
        press(KeyEvent.KEYCODE_DPAD_UP)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        until("a new teacher sign-in code") { backend.pendingUserCodes().firstOrNull() }
        await("the catalog gone") { !has("Phonics Starter") }
        check(requests().any { it.endsWith("/tv-auth/courses 403") })
    }

    // ---- driving the app ----

    private fun requests() = File(store, "requests.log").readLines()

    /**
     * Each successful catalog load leaves a log line that ends in the path followed by 200.
     */
    private fun catalogLoads() = requests().count { it.endsWith("/tv-auth/courses 200") }
}
