package ai.garletro.tv.logging

import okhttp3.Request

/** 给**日志内部**请求打 [LogInternalTag]。 */
public fun Request.Builder.markAsLogInternal(): Request.Builder = tag(LogInternalTag::class.java, LogInternalTag)

/** 判断 OkHttp 请求是否为**日志内部**请求（按 [LogInternalTag] 区分）。 */
public fun Request.isLogInternal(): Boolean = tag(LogInternalTag::class.java) != null
