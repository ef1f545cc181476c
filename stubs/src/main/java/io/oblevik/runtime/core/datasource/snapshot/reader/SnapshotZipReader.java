// Stand-in for the io.oblevik runtime engine: reads a snapshot stored as a .zip file.
package io.oblevik.runtime.core.datasource.snapshot.reader;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;

/**
 * Paths point into a zip file system over the zip file. It is opened on the first getPath and
 * stays open for the life of the JVM, so the returned paths remain readable.
 */
public class SnapshotZipReader implements SnapshotReader {

    private final Path zipFile;

    private FileSystem zipFs;

    public SnapshotZipReader(Path zipFile) {
        this.zipFile = zipFile;
    }

    /**
     * root is ignored: relative paths are resolved from the top of the zip given to the
     * constructor. Throws UncheckedIOException if the zip cannot be opened.
     */
    @Override
    public synchronized Path getPath(Path root, String relativePath) {
        if (zipFs == null) {
            try {
                zipFs = FileSystems.newFileSystem(zipFile, (ClassLoader) null);
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot open snapshot zip: " + zipFile, e);
            }
        }
        return zipFs.getPath("/", relativePath);
    }

    @Override
    public String fileSeparator() {
        return "/";
    }
}
