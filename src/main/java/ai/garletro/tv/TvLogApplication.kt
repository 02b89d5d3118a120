/*
 * Application subclass that initializes TvLogging once the app process starts.
 */
package ai.garletro.tv

import ai.garletro.tv.logging.TvLogging
import android.app.Application

open class TvLogApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        TvLogging.init(this)
    }
}
