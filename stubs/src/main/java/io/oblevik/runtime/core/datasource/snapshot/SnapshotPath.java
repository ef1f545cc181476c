// Stand-in for the io.oblevik runtime engine: well-known locations inside a snapshot.
package io.oblevik.runtime.core.datasource.snapshot;

public enum SnapshotPath {
    /** Directory holding one sub-directory per profile. */
    PROFILES("profiles");

    private final String path;

    SnapshotPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
