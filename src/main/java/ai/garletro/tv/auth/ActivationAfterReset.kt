/*
 * Wraps the repository's activation-after-credential-reset step as a suspend function that takes a
 * generation number.
 */
package ai.garletro.tv.auth

internal class ActivationAfterReset(
    private val repository: TvSessionRepository,
) : suspend (Long) -> Unit {
    override suspend operator fun invoke(generation: Long) {
        repository.runActivationAfterCredentialReset(generation)
    }
}
