/*
 * Robolectric tests covering four things: upload while the server is down and then up, scheduling
 * below Android 7.0, a job run on an uninitialised manager, and TaskQueue's order and thread
 * handling. The tests share the ReportManager singleton, so files and jobs from one run are what
 * the next run sees.
 */
package com.cm.base.infoc.base;

import static com.cm.base.infoc.base.Example.await;
import static com.cm.base.infoc.base.Example.run;
import static com.cm.base.infoc.base.Example.scheduler;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Build;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class ReportJobTest {

    @Test
    public void uploadKeepsReportsWhileServerIsDownThenSendsThem() throws Exception {
        // Nothing listens on port 1, so both posts fail and both files stay cached.
        MyJobService service = run("http://localhost:1/", "first", "second");
        assertTrue(shadowOf(service).getIsRescheduleNeeded());
        assertEquals(2, ReportManager.getInstance().cacheDir.list().length);

        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Port 0 takes a free port; the second run reports nothing new and only uploads the two
        // cached files.
        HttpServer server = ReportServer.start(0, new PrintStream(received, true));
        try {
            service = run("http://localhost:" + server.getAddress().getPort() + "/");
        } finally {
            server.stop(0);
        }
        String[] lines = received.toString().split("\n");
        // Upload order follows listFiles, which is not fixed, so the bodies are sorted before
        // comparing.
        Arrays.sort(lines);
        assertArrayEquals(new String[] {"first", "second"}, lines);
        assertEquals(0, ReportManager.getInstance().cacheDir.list().length);
        assertTrue(shadowOf(service).getIsRescheduleNeeded());
        // After a successful run exactly one job is pending: the one the job scheduled for its
        // next run.
        assertEquals(1, scheduler().getAllPendingJobs().size());
    }

    @Test
    public void belowAndroid7TheJobIsPeriodicAndNotRescheduled() throws Exception {
        // Forces SDK_INT to M, so afterReport takes the setPeriodic branch.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        MyJobService service = run("http://localhost:1/");
        // A periodic job repeats by itself, so the job asks for no reschedule.
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        assertTrue(scheduler().getAllPendingJobs().get(0).isPeriodic());
    }

    @Test
    public void notInitialisedFinishesWithoutRescheduleAndStopAsksForOne() throws Exception {
        // A null client mimics a manager that init never set up.
        ReportManager.getInstance().client = null;
        MyJobService service = Robolectric.setupService(MyJobService.class);
        service.onStartJob(null);
        await(() -> shadowOf(service).getIsJobFinished());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        // Stopping the job asks for a retry and cancels the task it was running.
        assertTrue(service.onStopJob(null));
        assertTrue(ReflectionHelpers.<AsyncTask<?, ?, ?>>getField(service, "currentTask").isCancelled());
    }

    @Test
    public void taskQueueKeepsOrderDropsNullAndRestartsItsThread() throws Exception {
        List<String> items = new ArrayList<String>();
        TaskQueue.ListenerHolder<String> holder = new TaskQueue.ListenerHolder<String>();
        holder.consumer = items::add;
        TaskQueue<String> queue = new TaskQueue<String>(holder);
        // A short timeout makes the consumer thread end soon after the queue empties, which the
        // await on consumerThread == null relies on.
        queue.timeout = 100;
        queue.enqueue("a");
        // The null item is dropped, so only "a" and "b" reach the list, in order.
        queue.enqueue(null);
        queue.enqueue("b");
        Thread first = queue.consumerThread;
        await(() -> queue.consumerThread == null);
        assertEquals(Arrays.asList("a", "b"), items);
        queue.enqueue("c");
        // Enqueuing after the old thread ended starts a new consumer thread.
        assertNotSame(first, queue.consumerThread);
        await(() -> items.size() == 3);
        assertEquals("c", items.get(2));
    }
}
