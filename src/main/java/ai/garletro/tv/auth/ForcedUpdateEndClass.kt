/*
 * Binds one session summary, so that a call with a generation runs the repository's end-class step
 * for that session.
 */
package ai.garletro.tv.auth

import ai.garletro.tv.auth.model.SessionSummary

internal class ForcedUpdateEndClass(
    private val repository: TvSessionRepository,
    private val session: SessionSummary,
) : suspend (Long) -> Unit {
    override suspend operator fun invoke(generation: Long) {
        repository.runEndClass(generation, session)
    }
}
