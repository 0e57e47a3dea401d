// Stand-in for the host (Jira): the scheduler of the plug-in's repeating jobs.
package host;

import com.atlassian.sal.api.scheduling.PluginJob;
import com.atlassian.sal.api.scheduling.PluginScheduler;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs each scheduled {@link PluginJob} on a scheduled executor: a new instance of the job class
 * at the start time and then every repeat interval, with the job's data map. A scheduled job can
 * also be run at once ({@link #runNow}), as from Jira's scheduler administration.
 */
public class HostPluginScheduler implements PluginScheduler {
    private static final Logger log = LoggerFactory.getLogger(HostPluginScheduler.class);
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, r -> {
        Thread thread = new Thread(r, "host-scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, ScheduledFuture<?>> jobs = new ConcurrentHashMap<>();
    private final Map<String, Runnable> runs = new ConcurrentHashMap<>();

    @Override
    public void scheduleJob(String jobKey, Class<? extends PluginJob> jobClass, Map<String, Object> jobDataMap,
            Date startTime, long repeatInterval) {
        long delay = Math.max(0, startTime.getTime() - System.currentTimeMillis());
        Runnable run = () -> {
            try {
                jobClass.getDeclaredConstructor().newInstance().execute(jobDataMap);
            } catch (Exception | LinkageError e) {
                log.error("Job " + jobKey + " failed", e);
            }
        };
        runs.put(jobKey, run);
        ScheduledFuture<?> old = jobs.put(jobKey, executor.scheduleAtFixedRate(run, delay, repeatInterval, TimeUnit.MILLISECONDS));
        if (old != null) {
            old.cancel(false);
        }
    }

    @Override
    public void unscheduleJob(String jobKey) {
        ScheduledFuture<?> job = jobs.remove(jobKey);
        runs.remove(jobKey);
        if (job == null) {
            throw new IllegalArgumentException("No job scheduled under the key " + jobKey);
        }
        job.cancel(false);
    }

    /** Runs the scheduled job once now, on the scheduler's threads, and returns when it has run. */
    public void runNow(String jobKey) throws InterruptedException, ExecutionException {
        Runnable run = runs.get(jobKey);
        if (run == null) {
            throw new IllegalArgumentException("No job scheduled under the key " + jobKey);
        }
        executor.submit(run).get();
    }

    /** Stops all jobs, as the host does when it shuts down. */
    public void shutdown() {
        executor.shutdownNow();
    }
}
