/*
 * Runs one upload pass in the background and turns its outcome into a WorkManager result. Any
 * exception other than cancellation counts as a retry.
 */
package ai.garletro.tv.logging

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException

/**
 * 上传 Worker。委托 [LogUploader.uploadOnce]，
 * 把单次结果映射为 [androidx.work.ListenableWorker.Result] 决定是否重试（见 [UploadOutcome.toWorkResult]）。
 */
public class LogUploadWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {
    override suspend fun doWork(): ListenableWorker.Result {
        val outcome = try {
            TvLogging.uploader.uploadOnce()
        } catch (e: CancellationException) {
            // Rethrown so that a stopped job is reported as cancelled and does not go through the
            // retry branch below.
            throw e
        } catch (_: Throwable) {
            // 异常一律按 RETRY，由 WorkManager 退避。
            return ListenableWorker.Result.retry()
        }
        return outcome.toWorkResult()
    }
}
