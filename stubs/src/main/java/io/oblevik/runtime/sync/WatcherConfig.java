// Stand-in for the io.oblevik runtime engine: timings of a BaseWatcher.
package io.oblevik.runtime.sync;

/**
 * All three timings are in seconds: the delay before the first run, the pause between runs and
 * the pause after a run that threw.
 */
public class WatcherConfig {

    private final int startDelay;

    private final int pause;

    private final int errorPause;

    public WatcherConfig(int startDelay, int pause, int errorPause) {
        this.startDelay = startDelay;
        this.pause = pause;
        this.errorPause = errorPause;
    }

    public int getStartDelay() {
        return startDelay;
    }

    public int getPause() {
        return pause;
    }

    public int getErrorPause() {
        return errorPause;
    }
}
