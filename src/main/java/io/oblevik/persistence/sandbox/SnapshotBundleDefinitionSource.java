/*
 * Supplies bundle definitions from a snapshot that is either a zip archive or a directory, chosen
 * by the file extension. Each profile's definition is read from a context.def file under the
 * snapshot's profiles path, parsed with DefinitionParser, and cached per profile. Later calls for
 * the same profile reuse the cached definition without reading the snapshot again.
 */
package io.oblevik.persistence.sandbox;

import io.oblevik.persistence.config.DefinitionParser;
import io.oblevik.persistence.exception.OblevikPersistenceException;
import io.oblevik.persistence.model.def.BundleDef;
import io.oblevik.runtime.core.datasource.snapshot.SnapshotPath;
import io.oblevik.runtime.core.datasource.snapshot.reader.SnapshotDirReader;
import io.oblevik.runtime.core.datasource.snapshot.reader.SnapshotReader;
import io.oblevik.runtime.core.datasource.snapshot.reader.SnapshotZipReader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FilenameUtils;

public class SnapshotBundleDefinitionSource implements BundleDefinitionSource{

    private final static String ZIP_EXTENSION = "zip";

    private final Map<String, BundleDef> bundleMap = new ConcurrentHashMap<>();

    private final File file;

    public SnapshotBundleDefinitionSource(File file) {
        this.file = file;
    }

    @Override
    public BundleDef getDefinition(String profile) {
        // computeIfAbsent runs the load at most once per key at a time; if loading throws, nothing
        // is stored and the next call tries again.
        return bundleMap.computeIfAbsent(profile, k -> loadDefinition(profile));
    }

    private BundleDef loadDefinition(String profile) {
        SnapshotReader reader = getSnapshotReader(file);
        // The path is joined with the reader's own separator, giving the profiles path, then the
        // profile name, then context.def.
        Path contextPath = reader.getPath(file.toPath(), SnapshotPath.PROFILES.getPath() + reader.fileSeparator() + profile + reader.fileSeparator() + "context.def");
        try {
            String contextDef = readStringFromFile(contextPath);
            return new DefinitionParser(contextDef).parse();
        } catch (IOException e) {
            // Any read failure is reported as a missing context definition for the profile.
            throw new OblevikPersistenceException("Context definition not found for profile: " + profile);
        }
    }

    private static SnapshotReader getSnapshotReader(File snapshotDir){
        // The extension check is case-sensitive, so a file ending in ".ZIP" gets the directory
        // reader.
        return FilenameUtils.getExtension(snapshotDir.getPath()).equals(ZIP_EXTENSION) ? new SnapshotZipReader(snapshotDir.toPath()) : new SnapshotDirReader();
    }

    private String readStringFromFile(Path file) throws IOException {
        byte[] encoded = Files.readAllBytes(file);
        // The whole file is decoded as UTF-8.
        return new String(encoded, StandardCharsets.UTF_8);
    }

}
