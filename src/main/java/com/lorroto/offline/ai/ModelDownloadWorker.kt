package com.lorroto.offline.ai

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Runs [ModelDownloader.run] as the unique work [ModelDownloader.WORK_NAME], in the foreground with a
 * progress notification. Progress goes out as "bytes" and "phase". A dropped connection retries,
 * so the next attempt resumes from the .part file; a space or checksum failure, or anything else,
 * fails with "error" set to the message. Cancellation (Pause) is not an error.
 */
class ModelDownloadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = try {
        applicationContext.getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(NotificationChannel(CHANNEL, "Gemma download", NotificationManager.IMPORTANCE_LOW))
        ModelDownloader.run(applicationContext) { bytes, phase ->
            setProgress(workDataOf("bytes" to bytes, "phase" to phase))
            // Going to the foreground may be refused (the app in the background); the download goes on.
            runCatching { setForeground(foregroundInfo(bytes, phase)) }
        }
        Result.success()
    } catch (e: CancellationException) {
        throw e
    } catch (e: NotEnoughSpace) {
        failure(e)
    } catch (e: ChecksumMismatch) {
        failure(e)
    } catch (e: IOException) {
        Result.retry()
    } catch (e: Throwable) {
        failure(e)
    }

    private fun failure(e: Throwable) = Result.failure(workDataOf("error" to (e.message ?: e.javaClass.simpleName)))

    private fun foregroundInfo(bytes: Long, phase: String): ForegroundInfo {
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(if (phase == ModelDownloader.PHASE_VERIFY) "Checking the file (SHA-256)" else "Downloading Gemma")
            .setContentText("${bytes / 1_000_000} of ${ModelDownloader.SIZE / 1_000_000} MB")
            .setProgress((ModelDownloader.SIZE / 1_000_000).toInt(), (bytes / 1_000_000).toInt(), false)
            .setOngoing(true)
            .setSilent(true)
            .build()
        return ForegroundInfo(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    }

    private companion object {
        const val CHANNEL = "model-download"
        const val NOTIFICATION_ID = 1
    }
}
