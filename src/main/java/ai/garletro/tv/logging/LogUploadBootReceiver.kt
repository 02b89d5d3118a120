/*
 * Re-enqueues the unique log upload job whenever any broadcast reaches this receiver, ignoring
 * enqueue failures.
 */
package ai.garletro.tv.logging

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 收到广播后重新入队上传（[enqueueUpload] 使用 KEEP 策略，不会与已挂起的同名任务重复）。
 */
public class LogUploadBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // 入队抛错只丢一次补投触发：静默吞掉。
        runCatching { enqueueUpload(context) }
    }
}
