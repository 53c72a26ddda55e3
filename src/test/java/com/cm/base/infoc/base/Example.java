/*
 * Drives ReportManager and MyJobService under Robolectric the way an app and JobScheduler would.
 * run initialises the shared manager, reports each item, waits for the files, then starts the job
 * and waits for it to finish. start takes the URL and reports from system properties and prints
 * the job's flags, the cached file count and the pending jobs.
 */
package com.cm.base.infoc.base;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Build;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the app's and JobScheduler's part. Run: mvn -q test -Dtest=Example -Durl=URL -Dreports=a,b
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void start() throws InterruptedException {
        // With no reports property, "".split(",") gives [""], so one empty report is cached.
        MyJobService service = run(System.getProperty("url"), System.getProperty("reports", "").split(","));
        System.out.println("job finished: " + shadowOf(service).getIsJobFinished()
                + ", reschedule: " + shadowOf(service).getIsRescheduleNeeded());
        System.out.println("reports still cached: " + ReportManager.getInstance().cacheDir.list().length);
        System.out.println("pending jobs: " + scheduler().getAllPendingJobs());
    }

    /** The app reports each item, then JobScheduler runs the job until it is finished. */
    static MyJobService run(String url, String... reports) throws InterruptedException {
        ReportManager manager = ReportManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication(), url);
        for (String report : reports) {
            manager.report(report);
        }
        // report only enqueues, so this waits for the consumer thread to write the files; files
        // left by earlier runs count too.
        await(() -> manager.cacheDir.list().length >= reports.length);
        // Clearing the job init just scheduled means the pending list afterwards shows only what
        // the job itself scheduled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // a one-shot job leaves the pending list when it runs
            scheduler().cancelAll();
        }
        MyJobService service = Robolectric.setupService(MyJobService.class);
        service.onStartJob(null);
        await(() -> shadowOf(service).getIsJobFinished());
        return service;
    }

    static JobScheduler scheduler() {
        return (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /**
     * Polls up to 200 times 50 ms, about 10 s, then returns without failing, leaving the verdict
     * to the caller's assertions.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }
}
