/*
 * Bridges the screen to TvSessionRepository by exposing its state flows and launching each user
 * action in viewModelScope. The repository is started once, when the view model is built, and
 * closed when the view model is cleared.
 */
package ai.garletro.tv.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Screen-facing adapter that exposes TvSessionRepository state and forwards user actions to it.
 */
class TvAuthViewModel(
    private val repository: TvSessionRepository,
) : ViewModel() {
    val state: StateFlow<TvAuthState> = repository.state
    val minSupportedVersionCode: StateFlow<Int> = repository.minSupportedVersionCode
    val watermarkEnabled: StateFlow<Boolean> = repository.watermarkEnabled
    val watermarkLogoUrl: StateFlow<String?> = repository.watermarkLogoUrl

    /**
     * Runs start in viewModelScope, so it is cancelled if the view model is cleared before start
     * finishes.
     */
    init {
        viewModelScope.launch { repository.start() }
    }

    fun retry() { viewModelScope.launch { repository.retry() } }
    fun retryEnvironmentCheck() { viewModelScope.launch { repository.retryEnvironmentCheck() } }
    fun restartAfterEnvironmentFailure() { viewModelScope.launch { repository.restartAfterEnvironmentFailure() } }
    fun startTeacherSwitch() { viewModelScope.launch { repository.startTeacherSwitch() } }
    fun cancelTeacherSwitch() { viewModelScope.launch { repository.cancelTeacherSwitch() } }
    fun endClass() { viewModelScope.launch { repository.endClass() } }
    /**
     * Called directly rather than launched, so it runs on the caller's thread.
     */
    fun checkSessionNow() { repository.checkSessionNow() }

    /**
     * Closes the repository given to this view model, so it should not be shared with another view
     * model that stays alive.
     */
    override fun onCleared() {
        repository.close()
        super.onCleared()
    }

    class Factory(private val repository: TvSessionRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Throws IllegalArgumentException for any class that TvAuthViewModel cannot be
            // assigned to.
            require(modelClass.isAssignableFrom(TvAuthViewModel::class.java)) {
                "Unsupported ViewModel type: ${modelClass.name}"
            }
            // The cast is unchecked, but the require above has already confirmed the requested
            // type.
            return TvAuthViewModel(repository) as T
        }
    }
}
