// Stand-in for the io.oblevik runtime engine: reads a snapshot stored as a directory.
package io.oblevik.runtime.core.datasource.snapshot.reader;

import java.nio.file.FileSystems;
import java.nio.file.Path;

public class SnapshotDirReader implements SnapshotReader {

    @Override
    public Path getPath(Path root, String relativePath) {
        return root.resolve(relativePath);
    }

    @Override
    public String fileSeparator() {
        return FileSystems.getDefault().getSeparator();
    }
}
