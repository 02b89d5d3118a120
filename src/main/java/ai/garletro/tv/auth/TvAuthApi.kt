/*
 * Declares the suspend calls the TV client makes to its backend: creating and polling a pairing,
 * issuing a device token, looking up the current session, sending a heartbeat, listing courses and
 * fetching one course, and ending a session. Most calls take a bearer string. createPairing may
 * leave it out, and poll and issueDeviceToken take none, so those three can run before a token
 * exists. currentSession may return null, and callers must handle that.
 */
package ai.garletro.tv.auth

import ai.garletro.tv.auth.model.CreatePairingRequest
import ai.garletro.tv.auth.model.CurrentSessionResult
import ai.garletro.tv.auth.model.DeviceTokenDto
import ai.garletro.tv.auth.model.DeviceTokenRequest
import ai.garletro.tv.auth.model.HeartbeatResult
import ai.garletro.tv.auth.model.PairingDisplay
import ai.garletro.tv.auth.model.PairingPollResult
import ai.garletro.tv.auth.model.PollPairingRequest
import ai.garletro.tv.auth.model.WifiObservationDto
import ai.garletro.tv.data.course.CourseCatalog
import ai.garletro.tv.data.course.CourseDetail

interface TvAuthApi {
    suspend fun createPairing(body: CreatePairingRequest, bearer: String? = null): PairingDisplay
    suspend fun poll(body: PollPairingRequest): PairingPollResult
    suspend fun issueDeviceToken(body: DeviceTokenRequest): DeviceTokenDto
    suspend fun currentSession(bearer: String): CurrentSessionResult?
    suspend fun heartbeat(
        bearer: String,
        appVersionCode: Int,
        wifi: List<WifiObservationDto>? = null,
    ): HeartbeatResult
    suspend fun listCourses(bearer: String): CourseCatalog
    suspend fun courseDetail(bearer: String, courseId: Int): CourseDetail
    suspend fun endSession(bearer: String)
}
