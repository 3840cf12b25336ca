/*
 * Runs the update check once a day through JobScheduler, on its own thread. schedule registers the
 * periodic job, which requires any network, and onStartJob does the work.
 */
package ip.alexe.phantomtunnel

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import java.util.concurrent.TimeUnit

/** Daily update check: runs [UpdateManager.checkBlocking] off the main thread. */
class UpdateCheckJob : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        // Returning true keeps the job open while this thread runs. jobFinished with false asks
        // for no retry.
        Thread({
            UpdateManager.checkBlocking(this)
            jobFinished(params, false)
        }, "UpdateCheckJob").start()
        return true
    }

    /**
     * Returning false means a job stopped early is not rescheduled.
     */
    override fun onStopJob(params: JobParameters): Boolean = false

    companion object {
        private const val JOB_ID = 1001

        /** Schedules the daily job unless it is already pending (rescheduling would restart its period). */
        fun schedule(context: Context) {
            val js = context.getSystemService(JobScheduler::class.java) ?: return
            if (js.getPendingJob(JOB_ID) != null) return
            js.schedule(
                JobInfo.Builder(JOB_ID, ComponentName(context, UpdateCheckJob::class.java))
                    .setPeriodic(TimeUnit.DAYS.toMillis(1))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build(),
            )
        }
    }
}
