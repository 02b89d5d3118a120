package ai.garletro.tv.logging

/**
 * 日志内部请求的标记。
 *
 * 挂在 OkHttp 请求级（`Request.tag`），用于区分日志层自身发出的请求。
 */
public object LogInternalTag
