package com.pelbelia.counter

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.util.Log
import java.time.LocalDateTime

/**
 * Planning the periodic update check and the night update job ([UpdateJobService]).
 * Separate job IDs per job type.
 */
object UpdateScheduler {

    private const val TAG = "UpdateScheduler"

    /** Static job IDs — two constants, instead of an id calculator, that can become a clash. */
    const val PERIODIC_JOB = 7101
    const val NIGHT_JOB = 7102

    // Check every 6 h; flex=1 h lets the job scheduler batch the run.
    private const val PERIOD_MS = 6 * 3_600_000L
    private const val FLEX_MS = 3_600_000L

    private fun scheduler(ctx: Context): JobScheduler? =
        ctx.getSystemService(JobScheduler::class.java)

    private fun component(ctx: Context) =
        ComponentName(ctx, UpdateJobService::class.java)

    /** Scheduler limits surface as runtime exceptions — a failed scheduler call
     *  must not take Home down: there is a line in the log, at worst no
     *  automatic run. */
    private fun schedule(js: JobScheduler, job: JobInfo): Int? = try {
        js.schedule(job)
    } catch (e: RuntimeException) {
        Log.w(TAG, "job ${job.id} not scheduled: ${e.javaClass.simpleName}: ${e.message}")
        null
    }

    /**
     * Idempotent periodic job: only rescheduled when the pending job is missing
     * or differs in period or persistence. Requires a network connection.
     */
    fun schedulePeriodic(ctx: Context) {
        val js = scheduler(ctx) ?: return
        // Rescheduling an existing ID replaces the pending job and restarts its timer, so a
        // matching job is left alone. Flex is not part of the comparison.
        if (js.getPendingJob(PERIODIC_JOB)?.let {
                it.isPeriodic && it.intervalMillis == PERIOD_MS && it.isPersisted
            } == true) return
        val job = JobInfo.Builder(PERIODIC_JOB, component(ctx))
            .setPeriodic(PERIOD_MS, FLEX_MS)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true)
            .build()
        // null means the call threw and was already logged, so no success line follows.
        schedule(js, job)?.let {
            Log.i(TAG, "periodic update check scheduled: ${it == JobScheduler.RESULT_SUCCESS}")
        }
    }

    /**
     * Night install: no network constraint, earliest start at the next night window,
     * deadline [UpdatePolicy.NIGHT_SLACK] after that.
     */
    fun scheduleNight(ctx: Context, now: LocalDateTime = LocalDateTime.now()) {
        val js = scheduler(ctx) ?: return
        // Zero inside the window, so the job may run at once. Example: at 23:00 the latency is 185
        // min and the deadline is 335 min.
        val latency = UpdatePolicy.delayToWindow(now).toMillis()
        // There is no pending-job check, so each call replaces the pending night job with a
        // freshly computed start.
        val job = JobInfo.Builder(NIGHT_JOB, component(ctx))
            .setMinimumLatency(latency)
            .setOverrideDeadline(latency + UpdatePolicy.NIGHT_SLACK.toMillis())
            .setPersisted(true)
            .build()
        schedule(js, job)?.let {
            Log.i(TAG, "night install scheduled in ${latency / 60_000} min: ${it == JobScheduler.RESULT_SUCCESS}")
        }
    }
}
