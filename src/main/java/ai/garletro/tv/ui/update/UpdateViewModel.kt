package ai.garletro.tv.ui.update

import ai.garletro.tv.data.update.UpdateVerdict

/** 日志化 verdict。 */
private fun UpdateVerdict.toLogValue(): String = when (this) {
    // Stable lowercase names keep log output independent of class names; the when has no else, so
    // a new verdict must get a value here.
    UpdateVerdict.UpToDate -> "up_to_date"
    is UpdateVerdict.Available -> "available"
    is UpdateVerdict.Required -> "required"
}
