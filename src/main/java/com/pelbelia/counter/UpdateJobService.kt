package com.pelbelia.counter

import android.app.job.JobParameters
import android.app.job.JobService

/**
 * Runs the update as a scheduled job; the night job has its own id.
 */
class UpdateJobService : JobService() {
    /**
     * Job 7102 runs as the night trigger; every other id runs as background.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        val night = params.jobId == UpdateScheduler.NIGHT_JOB
        Updater.run(this, if (night) Trigger.NIGHT else Trigger.BACKGROUND, {
        }) { result ->
            jobFinished(params, false)
            // Once an update is ready, schedule the night job.
            if (result is UpdateResult.Ready) UpdateScheduler.scheduleNight(applicationContext)
        }
        // The work continues asynchronously. jobFinished is called from Updater's completion,
        // without asking for a reschedule.
        return true
    }
    override fun onStopJob(params: JobParameters) = false
}
