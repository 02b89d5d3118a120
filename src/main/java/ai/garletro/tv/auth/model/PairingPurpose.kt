/*
 * Lists two pairing purposes; Gson reads and writes each under its snake_case name.
 */
package ai.garletro.tv.auth.model

import com.google.gson.annotations.SerializedName

enum class PairingPurpose {
    @SerializedName("device_activation") DEVICE_ACTIVATION,
    @SerializedName("teacher_login") TEACHER_LOGIN,
}
