// Device stand-in (not part of the app): a TV's framework configuration, whose
// config_defaultInTouchMode is false, so a view starts out of touch mode before it is attached (a
// Compose view's first focus requests then reach buttons, as on a TV); Robolectric's is a phone's
// (true). robolectric.properties names this shadow for the start and the tests, never for the app.
package ai.garletro.tv.device

import android.content.res.Resources
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowResources
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(Resources::class)
class TvTouchModeStandIn : ShadowResources() {
    @RealObject
    private lateinit var real: Resources

    /**
     * This one id always reads false; every other id goes to the real lookup.
     */
    @Implementation
    protected fun getBoolean(id: Int): Boolean =
        id != com.android.internal.R.bool.config_defaultInTouchMode && reflector(Real::class.java, real).getBoolean(id)

    @ForType(Resources::class)
    private interface Real {
        @Direct
        fun getBoolean(id: Int): Boolean
    }
}
