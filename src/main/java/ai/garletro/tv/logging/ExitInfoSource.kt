/*
 * Abstraction for fetching a list of recent process exit records.
 */
package ai.garletro.tv.logging

/**
 * 读取近期进程退出记录的接口。
 */
interface ExitInfoSource {

    fun recentExits(): List<ExitRecord>
}
