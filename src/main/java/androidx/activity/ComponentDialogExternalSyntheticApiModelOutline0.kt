/*
 * Wraps single calls to Android framework types: it builds render nodes, media sessions, locale
 * lists and editor-bounds builders, reads a dialog's back dispatcher, and sets display-cutout mode
 * and editor hint locales. All overloads share one name, so the Kotlin compiler picks each one by
 * its parameter types.
 */
package androidx.activity

import android.content.Context
import android.graphics.RenderNode
import android.media.session.MediaSession
import android.os.Bundle
import android.os.LocaleList
import android.view.WindowInsetsAnimationControlListener
import android.view.WindowManager
import android.view.inputmethod.EditorBoundsInfo
import android.view.inputmethod.EditorInfo
import android.window.OnBackInvokedDispatcher
import java.util.Locale

object ComponentDialogExternalSyntheticApiModelOutline0 {
  @JvmStatic
  fun m(name: String?): RenderNode {
    return RenderNode(name)
  }

  @JvmStatic
  fun m(context: Context, tag: String, sessionInfo: Bundle?): MediaSession {
    return MediaSession(context, tag, sessionInfo)
  }

  @JvmStatic
  fun m(locales: Array<Locale>): LocaleList {
    // The spread passes the array's elements as varargs, so an empty array gives an empty list.
    return LocaleList(*locales)
  }

  @JvmStatic
  fun m(listener: Any?): WindowInsetsAnimationControlListener? {
    // A null argument comes back as null, but a non-null object of any other type throws
    // ClassCastException.
    return listener as WindowInsetsAnimationControlListener?
  }

  @JvmStatic
  fun m(): EditorBoundsInfo.Builder {
    return EditorBoundsInfo.Builder()
  }

  @JvmStatic
  fun m(dialog: ComponentDialog): OnBackInvokedDispatcher {
    return dialog.getOnBackInvokedDispatcher()
  }

  @JvmStatic
  fun m(params: WindowManager.LayoutParams, layoutInDisplayCutoutMode: Int) {
    params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
  }

  @JvmStatic
  fun m(info: EditorInfo, hintLocales: LocaleList?) {
    info.hintLocales = hintLocales
  }
}
