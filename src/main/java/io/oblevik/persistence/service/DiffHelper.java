/*
 * Computes a bundle diff by having a BundleSynchronizer produce sync actions between prev and
 * next, then wrapping them in a BundleDiff. Each DiffHelper owns its own synchronizer.
 */
package io.oblevik.persistence.service;

import io.oblevik.persistence.model.value.Bundle;
import io.oblevik.persistence.sync.BundleSynchronizer;
import io.oblevik.persistence.sync.SyncActions;
import io.oblevik.persistence.sync.diff.BundleDiff;

public class DiffHelper {

    private final BundleSynchronizer synchronizer = new BundleSynchronizer();


    public BundleDiff diff(Bundle prev, Bundle next) {
        SyncActions sync = synchronizer.diff(prev, next);
        return new BundleDiff(sync);
    }
}
