// Stand-in for the io.oblevik runtime engine: runs a periodic check on a background thread.
package io.oblevik.runtime.sync;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * start() runs doWatch() on a daemon thread named getWatcherName(): first after the start delay,
 * then again after each pause, or after the error pause when doWatch threw. stop() interrupts the
 * thread, which ends at its next wait or check. Timings come from setConfig, in seconds; without
 * it they are 10, 3 and 60.
 */
public abstract class BaseWatcher {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    private volatile WatcherConfig config = new WatcherConfig(10, 3, 60);

    private volatile Thread thread;

    public abstract void doWatch();

    protected abstract String getWatcherName();

    public void setConfig(WatcherConfig config) {
        this.config = config;
    }

    /**
     * Starts the watcher thread; does nothing while one is already running.
     */
    public synchronized void start() {
        if (thread != null) {
            log.debug("watcher {} already started", getWatcherName());
            return;
        }
        Thread t = new Thread(this::run, getWatcherName());
        t.setDaemon(true);
        thread = t;
        t.start();
        log.info("watcher {} started", getWatcherName());
    }

    public synchronized void stop() {
        Thread t = thread;
        thread = null;
        if (t != null) {
            t.interrupt();
            log.info("watcher {} stopped", getWatcherName());
        }
    }

    private boolean active() {
        return thread == Thread.currentThread() && !Thread.currentThread().isInterrupted();
    }

    private void run() {
        WatcherConfig conf = config;
        try {
            TimeUnit.SECONDS.sleep(conf.getStartDelay());
            while (active()) {
                conf = config;
                int wait;
                try {
                    doWatch();
                    wait = conf.getPause();
                } catch (RuntimeException e) {
                    log.error("watcher {} failed, next try in {}s", getWatcherName(), conf.getErrorPause(), e);
                    wait = conf.getErrorPause();
                }
                if (active()) {
                    TimeUnit.SECONDS.sleep(wait);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        log.debug("watcher {} thread ended", getWatcherName());
    }

    /**
     * The date as "yyyy-MM-dd HH:mm:ss.SSS", or "null".
     */
    protected String print(Date date) {
        return date == null ? "null" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date);
    }
}
