/*
 * Uploads cached report data in the background when the system job scheduler starts this job.
 * onStartJob launches an UploadTask, which checks ReportManager's client and asks it to report
 * cached data. The upload callback then calls jobFinished. onStopJob cancels the task if the
 * system stops the job early.
 */
package com.cm.base.infoc.base;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.AsyncTask;
import android.os.Build;

import com.cm.base.infoc.callback.UploadCallback;
import com.cm.base.infoc.log.Logger;

/**
 * JobService 使用，在后台执行缓存数据的上报操作
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MyJobService extends JobService {

    // 上传任务
    private UploadTask currentTask;

    @Override
    public boolean onStartJob(final JobParameters params) {
        Logger.debug("onStartJob");
        currentTask = new UploadTask();
        currentTask.execute(params);
        // Returning true tells the system the work continues off the main thread, so the job stays
        // active until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.debug("onStopJob");
        if (currentTask != null) {
            currentTask.cancel(true);
        }
        // Returning true asks the system to reschedule the stopped job.
        return true;
    }

    /**
     * 任务执行类
     */
    final class UploadTask extends AsyncTask<JobParameters, Void, Void> {

        @Override
        protected Void doInBackground(JobParameters... params) {
            // 启动上报
            final ReportManager cache = ReportManager.getInstance();
            if (cache.client == null) {
                // 初始化失败，关闭调度
                Logger.error("初始化失败，关闭jobschedule");
                // No client means nothing can be sent; init schedules the job again.
                jobFinished(params[0], false);
                return null;
            }
            Logger.debug("jobschedule事件检查缓存数据");
            cache.reportCachedData(new UploadCallback() {
                @Override
                public final void onComplete() {
                    Logger.debug("jobschedule执行上报完成");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // 7.0及以上通知系统需要重新安排
                        jobFinished(params[0], true);
                        // afterReport runs only on this Android N and above path, after the job is
                        // finished.
                        cache.afterReport();
                    } else {
                        // 通知系统不需要重新安排
                        jobFinished(params[0], false);
                    }
                }
            });
            // The job does not end here; it ends only when the upload callback calls jobFinished.
            return null;
        }


    }
}
