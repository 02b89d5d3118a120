/*
 * A Wi-Fi provider that takes no readings and always reports no signal.
 */
package ai.garletro.tv.auth

import ai.garletro.tv.auth.model.WifiEnvironmentSample

internal class NoSignalSample : suspend () -> WifiEnvironmentSample.NoSignal {
    override suspend operator fun invoke(): WifiEnvironmentSample.NoSignal =
        WifiEnvironmentSample.NoSignal
}
