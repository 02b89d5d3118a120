/*
 * Identity that keys a log session: anonymous, the usual TV case, or a logged-in device id.
 */
package ai.garletro.tv.logging

/**
 * 日志事件的身份。
 *
 * 匿名（TV 常态）或已登录设备的 `deviceId`。
 */
public sealed class LogIdentity {
    public data object Anonymous : LogIdentity()

    public data class Device(
        public val deviceId: Int,
    ) : LogIdentity()
}
