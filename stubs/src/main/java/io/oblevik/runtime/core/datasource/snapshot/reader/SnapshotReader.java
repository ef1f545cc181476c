// Stand-in for the io.oblevik runtime engine: resolves files inside a snapshot.
package io.oblevik.runtime.core.datasource.snapshot.reader;

import java.nio.file.Path;

public interface SnapshotReader {

    /**
     * The path of relativePath (parts joined with fileSeparator()) inside the snapshot at root.
     */
    Path getPath(Path root, String relativePath);

    /**
     * The separator to join parts of a relative path with.
     */
    String fileSeparator();
}
