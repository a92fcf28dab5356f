package com.lordania.partner.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** The periodic check that Alerts.start schedules: new notifications become system ones. */
class AlertWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val session = SessionStore(applicationContext)
        // Signed out there is nothing to fetch; the schedule is stopped with the next sign-out.
        if (!session.hasSession) return Result.success()
        return try {
            Alerts.show(applicationContext, PartnerApi(session).notifications())
            Result.success()
        } catch (e: ApiException) {
            Result.retry()
        }
    }
}
