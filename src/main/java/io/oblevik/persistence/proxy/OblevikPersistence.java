package io.oblevik.persistence.proxy;

import io.oblevik.persistence.exception.OblevikPersistenceUsageException;
import io.oblevik.persistence.model.def.BundleDef;

/**
 * Holds the bundle definition that new typed bundles start from; register it once with
 * setBundleDef before creating them.
 */
public final class OblevikPersistence {

    /**
     * Volatile, so a definition set on one thread is seen by bundles created on another without
     * locking.
     */
    private static volatile BundleDef bundleDef;

    private OblevikPersistence() {
        throw new IllegalStateException("Shouldn't create instance of this class.");
    }

    /**
     * Throws when no definition has been registered.
     */
    public static BundleDef getBundleDef() {
        // Read once into a local, so a concurrent setBundleDef(null) cannot land between the null
        // check and the return.
        BundleDef def = bundleDef;
        if (def == null) {
            throw new OblevikPersistenceUsageException("no bundle definition registered", null);
        }
        return def;
    }

    /**
     * Replaces the registered definition for all later bundles; null unregisters it.
     */
    public static void setBundleDef(BundleDef def) {
        bundleDef = def;
    }
}
