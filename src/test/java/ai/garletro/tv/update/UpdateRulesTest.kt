/*
 * Checks the pure update rules without Robolectric, calling each one with values just inside and
 * just outside its boundary: the version verdict, update eligibility while pairing,
 * pending-install reconciliation, manifest parsing and install status texts.
 */
package ai.garletro.tv.update

import ai.garletro.tv.auth.TvAuthState
import ai.garletro.tv.auth.model.PairingDisplay
import ai.garletro.tv.auth.model.PairingPurpose
import ai.garletro.tv.auth.model.SessionSummary
import ai.garletro.tv.data.update.AppUpdateManifest
import ai.garletro.tv.data.update.InstallOutcome
import ai.garletro.tv.data.update.InstallStatusOutcome
import ai.garletro.tv.data.update.MAX_APK_BYTES
import ai.garletro.tv.data.update.PENDING_INSTALL_TTL_MILLIS
import ai.garletro.tv.data.update.PendingInstall
import ai.garletro.tv.data.update.UpdateVerdict
import ai.garletro.tv.data.update.classifyInstallStatus
import ai.garletro.tv.data.update.decideUpdate
import ai.garletro.tv.data.update.isUpdateEligible
import ai.garletro.tv.data.update.parseUpdateManifest
import ai.garletro.tv.data.update.reconcileInstall
import android.content.pm.PackageInstaller
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** The update's decision rules at their edges. */
class UpdateRulesTest {
    /**
     * Each call builds a fresh manifest, so the verdict comparisons rely on AppUpdateManifest's
     * equals.
     */
    private fun manifest(versionCode: Int) =
        AppUpdateManifest(versionCode, "v", "a".repeat(64), 1, listOf("https://a/x.apk"), null)

    @Test fun onlyANewerVersionIsOfferedAndOnlyBelowTheMinimumIsItRequired() {
        // Arguments are manifest, running version and minimum; a missing manifest is up to date.
        assertEquals(UpdateVerdict.UpToDate, decideUpdate(null, 10505, 10600))
        // The same version is up to date even when the app is below the minimum.
        assertEquals(UpdateVerdict.UpToDate, decideUpdate(manifest(10505), 10505, 10600))
        // 10506 over 10505 with minimum 10505 is optional; raising the minimum to 10506 makes it
        // required.
        assertEquals(UpdateVerdict.Available(manifest(10506)), decideUpdate(manifest(10506), 10505, 10505))
        assertEquals(UpdateVerdict.Required(manifest(10506)), decideUpdate(manifest(10506), 10505, 10506))
    }

    @Test fun pairingAgainForARunningClassIsNotEligible() {
        val display = PairingDisplay("d", "123456", "https://a", "https://a?code=123456", 300, 2)
        val session = SessionSummary(1, 1, 7, "f", 11, "t", "2099-01-01T00:00:00Z")
        assertFalse(isUpdateEligible(TvAuthState.Pairing(PairingPurpose.TEACHER_LOGIN, display, 300, session)))
    }

    @Test fun aPendingRecordCountsUpTo24HoursOld() {
        // Recorded at time 0, so the clock value passed is also the record's age.
        val record = PendingInstall(10600, 0)
        assertEquals(InstallOutcome.Succeeded, reconcileInstall(record, 10601, PENDING_INSTALL_TTL_MILLIS))
        assertEquals(InstallOutcome.FailedOrCancelled, reconcileInstall(record, 10505, PENDING_INSTALL_TTL_MILLIS))
        // At exactly the TTL the record still counts; one millisecond later it yields None.
        assertEquals(InstallOutcome.None, reconcileInstall(record, 10505, PENDING_INSTALL_TTL_MILLIS + 1))
    }

    @Test fun oneNonHttpsUrlOrAnOversizedApkRejectsTheManifest() {
        // The uppercase digest parses and comes back lowercased, as the next line checks.
        val ok = """{"versionCode":2,"versionName":"2","sha256":"${"A".repeat(64)}","sizeBytes":10,"urls":["https://a/x.apk"]}"""
        assertEquals("a".repeat(64), parseUpdateManifest(ok)?.sha256)
        // Adding one http URL next to the https one rejects the whole manifest.
        assertNull(parseUpdateManifest(ok.replace("\"https://a/x.apk\"", "\"https://a/x.apk\",\"http://b/x.apk\"")))
        assertNull(parseUpdateManifest(ok.replace("\"sizeBytes\":10", "\"sizeBytes\":${MAX_APK_BYTES + 1}")))
    }

    @Test fun aKnownInstallFailureTextWinsOverTheSystemMessage() {
        val invalid = PackageInstaller.STATUS_FAILURE_INVALID
        assertEquals(InstallStatusOutcome.Failed("Invalid installation package", invalid), classifyInstallStatus(invalid, "parse"))
        // Code 99 is unknown and its message is blank, so the generic text is used while the code
        // 99 is kept.
        assertEquals(InstallStatusOutcome.Failed("Installation failed", 99), classifyInstallStatus(99, " "))
    }
}
