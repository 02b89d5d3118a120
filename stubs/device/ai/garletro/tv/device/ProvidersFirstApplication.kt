// Host stand-in (not part of the app): a device creates the manifest's content providers before
// Application.onCreate, and androidx.startup's provider starts WorkManager there; Robolectric
// creates a provider only when something first asks for it. robolectric.properties names this
// application (the start runs a subclass of it), so the start and the tests ask for each provider
// before the app's own onCreate.
package ai.garletro.tv.device

import ai.garletro.tv.TvLogApplication
import android.content.pm.PackageManager

open class ProvidersFirstApplication : TvLogApplication() {
    override fun onCreate() {
        packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()
            .forEach { contentResolver.acquireContentProviderClient(it.authority)?.close() }
        super.onCreate()
    }
}
