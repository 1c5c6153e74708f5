package io.privonor.sdk.internal;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AppTrackingJob extends JobService {
    
    @Override
    public final boolean onStartJob(JobParameters params) {
    	TrackingInitializer.initialize(this);
        JobTrackingTask jobTrackingTask = new JobTrackingTask(new JobTrackingTask.JobCallback() {
            @Override
            public void onFinished(boolean needsRetry) {
                jobFinished(params, needsRetry);
            }
        });
    
        jobTrackingTask.execute(this);
        
        return true;
    }
    
    @Override
    public final boolean onStopJob(JobParameters params) {
        return false;
    }
    
    private static final class JobTrackingTask extends TrackedTask {
        private final JobCallback callback;
        
        JobTrackingTask(JobCallback callback) {
            super("atj");
            this.callback = callback;
        }
        
        @Override
        protected final Object doInBackground(@NonNull final Context context) {
        	boolean hasFailed = true;
        	try {
				PrivonorPackageInstallReceiver.enqueueCheck(context);
				
				// collect then track
				UsageCollector.collect(context);
				UsageModule.UsageTracker.getInstance().track(context);
    
				new SharedPreferencesProvider.Editor().incrementCounter("dk_stat_c").apply(context);
    
				if (!SdkUtils.isTrackingDisabled(context)) {
					AppTrackingScheduler.schedule(context);
				}
				hasFailed = false;
			} catch (Exception e) {
        		Logger.warn("Playtime", "An error occurred while checking app usage: ", e);
			}
        	return hasFailed;
        }
        
        @Override
        protected final void onPostExecute(Object isRetryNeeded) {
            callback.onFinished((boolean) isRetryNeeded);
        }
        
        private interface JobCallback {
            void onFinished(boolean needsRetry);
        }
    }
}
