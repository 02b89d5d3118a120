/*
 * Schedules log uploads as a single unique WorkManager job that needs a connected network. It also
 * maps each upload outcome to a WorkManager result, so that only Retry brings a backed-off rerun.
 */
package ai.garletro.tv.logging

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Every enqueue uses this name, which is what lets KEEP drop a duplicate while a job is already
 * pending.
 */
private const val UNIQUE_WORK_NAME = "tv-log-upload"

/** [UploadOutcome] 映射为 Worker 结果：[UploadOutcome.Retry] → 重试；其余 → 成功。 */
public fun UploadOutcome.toWorkResult(): ListenableWorker.Result = when (this) {
    is UploadOutcome.Done, UploadOutcome.Busy, UploadOutcome.Idle -> ListenableWorker.Result.success()
    is UploadOutcome.Retry -> ListenableWorker.Result.retry()
}

/**
 * 投递唯一一次性上传作业（网络约束 + 指数退避）。[ExistingWorkPolicy.KEEP] 保证多次调用只保留一个挂起作业。
 */
public fun enqueueUpload(context: Context) {
    val request = OneTimeWorkRequest.Builder(LogUploadWorker::class.java)
        .setConstraints(
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build(),
        )
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10_000L, TimeUnit.MILLISECONDS)
        .build()
    WorkManager.getInstance(context)
        .enqueueUniqueWork(UNIQUE_WORK_NAME, ExistingWorkPolicy.KEEP, request)
}
