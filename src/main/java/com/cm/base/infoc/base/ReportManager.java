/*
 * Buffers report strings in files and uploads them later. init keeps the application context and
 * URL, creates the cache directory, builds a queue whose consumer writes each item to its own
 * file, creates the HTTP client and schedules the job. report only hands a string to the queue.
 * reportCachedData posts every cached file, deletes the ones answered with success, then calls the
 * callback. afterReport schedules the next run. init must come first, because every other method
 * uses fields that only it sets.
 */
package com.cm.base.infoc.base;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.IOException;

import com.cm.base.infoc.callback.UploadCallback;
import com.cm.base.infoc.log.Logger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * 缓存上报数据，并由 MyJobService 在后台上报
 */
public final class ReportManager {

    /**
     * One shared instance; all its state is filled in by init, not by the constructor.
     */
    private static final ReportManager INSTANCE = new ReportManager();

    /**
     * JobScheduler replaces a pending job with the same id, so repeated scheduling leaves one
     * pending job of this kind.
     */
    private static final int JOB_ID = 1;

    // 调度间隔
    private static final long INTERVAL = 15 * 60 * 1000L;

    /**
     * Matches the writeUtf8 used when caching, so the bytes are sent as they were stored.
     */
    private static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");

    /** The HTTP client, null until init. */
    OkHttpClient client;

    /** One file per cached report. */
    File cacheDir;

    /**
     * The application context, so it stays valid after the caller's component goes away.
     */
    private Context context;

    private String url;

    private TaskQueue<String> queue;

    public static ReportManager getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the context and the report URL, and schedules MyJobService.
     */
    public void init(Context context, String url) {
        this.context = context.getApplicationContext();
        this.url = url;
        // Cache lives in the app's private files directory; mkdirs returns false when the
        // directory already exists, which is fine here.
        cacheDir = new File(this.context.getFilesDir(), "infoc");
        cacheDir.mkdirs();
        TaskQueue.ListenerHolder<String> holder = new TaskQueue.ListenerHolder<String>();
        // Each item gets a new temp file with a unique name, so equal reports are stored
        // separately; on an IOException the item is logged and lost.
        holder.consumer = new TaskQueue.ItemConsumer<String>() {
            @Override
            public void accept(String data) {
                // 写入缓存文件
                try (BufferedSink sink = Okio.buffer(Okio.sink(File.createTempFile("report", null, cacheDir)))) {
                    sink.writeUtf8(data);
                } catch (IOException e) {
                    Logger.error("缓存失败 " + e);
                }
            }
        };
        queue = new TaskQueue<String>(holder);
        client = new OkHttpClient();
        // Scheduling on every init means a second init replaces the pending job rather than adding
        // one.
        afterReport();
    }

    /**
     * Called before init, queue is null and this throws.
     */
    public void report(String data) {
        queue.enqueue(data);
    }

    /**
     * Posts each cached report; the ones the server took are deleted.
     */
    public void reportCachedData(UploadCallback callback) {
        // File order is not fixed; an empty directory skips the loop but still reaches the
        // callback.
        for (File file : cacheDir.listFiles()) {
            Request request = new Request.Builder().url(url).post(RequestBody.create(TEXT, file)).build();
            try (Response response = client.newCall(request).execute()) {
                // A non-2xx answer or an IOException keeps the file for the next run.
                if (response.isSuccessful()) {
                    file.delete();
                }
            } catch (IOException e) {
                Logger.error("上报失败 " + e);
            }
        }
        // execute blocks, so this whole method has to run off the main thread.
        callback.onComplete();
    }

    /**
     * Schedules the next run: one-shot from Android 7.0, periodic below it.
     */
    public void afterReport() {
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, new ComponentName(context, MyJobService.class));
        // From Android 7.0 the job runs once, so each run must call afterReport again; below that,
        // setPeriodic repeats it without help.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setMinimumLatency(INTERVAL);
        } else {
            builder.setPeriodic(INTERVAL);
        }
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(builder.build());
    }
}
