/*
 * Invalidates all persistence caches once the DAO's last-update value moves past the value seen
 * before. start records the current value before BaseWatcher.start runs, so the first doWatch
 * compares against the state at startup rather than zero. Each doWatch fetches the value,
 * invalidates when it is strictly greater, and then stores it.
 */
package io.oblevik.persistence.sandbox;

import io.oblevik.persistence.cache.GmoCacheManager;
import io.oblevik.runtime.sync.BaseWatcher;

import java.util.Date;

public class OblevikPersistenceRuntimeWatcher extends BaseWatcher {

    private final GmoCacheManager cacheManager;

    private final GmoSandboxDao dao;

    protected long timestamp;

    public OblevikPersistenceRuntimeWatcher(GmoCacheManager cacheManager, GmoSandboxDao dao) {
        this.cacheManager = cacheManager;
        this.dao = dao;
    }

    public void start() {
        this.timestamp = dao.getLastUpdate();
        super.start();
    }

    public void doWatch() {
        log.debug("starting persistence watcher action");

        long lastUpdate = dao.getLastUpdate();
        if (log.isDebugEnabled()) {
            log.debug("fetched max last update:{}", print(new Date(lastUpdate)));
        }

        if (lastUpdate > this.timestamp) {
            log.debug("invalidating oblevik persistence caches");
            this.cacheManager.invalidateAll();
        }

        // The fetched value is stored even when it is lower. With a stored 100 and a fetched 90,
        // nothing is invalidated and 90 becomes the baseline, so a later 95 triggers invalidation.
        this.timestamp = lastUpdate;
        if (log.isDebugEnabled()) {
            log.debug("new last update:{}", print(new Date(this.timestamp)));
        }
        log.debug("persistence watcher action finished");
    }

    protected String getWatcherName() {
        return "oblevik-persistence-watcher";
    }

    public long getTimestamp() {
        return timestamp;
    }
}
