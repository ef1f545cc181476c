/*
 * Checks that a snapshot-backed definition source gives the same parsed bundle definition whether
 * the snapshot is a plain directory or a zip archive. Each test writes CONTEXT_DEF to
 * profiles/demo/context.def inside the JUnit temp directory and builds a source over that
 * snapshot. It then either checks the parsed definition for profile "demo" or expects an error for
 * a profile that has no file.
 */
package io.oblevik.persistence.sandbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.oblevik.persistence.exception.OblevikPersistenceException;
import io.oblevik.persistence.model.def.BundleDef;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SnapshotBundleDefinitionSourceTest {

    /**
     * The description holds non-ASCII letters, so assertPolicy only passes if the UTF-8 write here
     * and the source's read agree on the charset.
     */
    private static final String CONTEXT_DEF = """
            def /Policy table bundle @desc polisa ubezpieczeniowa żółwia
              number string column policy_no
              persons Person*
            def Person table person
              name string column
            """;

    @TempDir
    Path dir;

    @Test
    void readsContextDefinitionFromDirectory() throws IOException {
        assertPolicy(new SnapshotBundleDefinitionSource(snapshotDir()).getDefinition("demo"));
    }

    @Test
    void readsContextDefinitionFromZip() throws IOException {
        assertPolicy(new SnapshotBundleDefinitionSource(snapshotZip()).getDefinition("demo"));
    }

    @Test
    void missingProfileIsReported() throws IOException {
        // The same loop runs over both snapshot forms, so the missing-profile message must match
        // for directory and zip alike.
        for (File snapshot : List.of(snapshotDir(), snapshotZip())) {
            SnapshotBundleDefinitionSource source = new SnapshotBundleDefinitionSource(snapshot);

            OblevikPersistenceException e = assertThrows(OblevikPersistenceException.class, () -> source.getDefinition("other"));
            assertTrue(e.getMessage().contains("Context definition not found for profile"), e.getMessage());
        }
    }

    private File snapshotDir() throws IOException {
        // The source receives the snapshot directory, not the file, so the profile name "demo"
        // must select the profiles/demo subdirectory.
        Path file = dir.resolve("snapshot/profiles/demo/context.def");
        Files.createDirectories(file.getParent());
        Files.writeString(file, CONTEXT_DEF, StandardCharsets.UTF_8);
        return dir.resolve("snapshot").toFile();
    }

    private File snapshotZip() throws IOException {
        Path zip = dir.resolve("snapshot.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            // The entry has no leading snapshot folder: in the archive, profiles sits at the top
            // level.
            out.putNextEntry(new ZipEntry("profiles/demo/context.def"));
            out.write(CONTEXT_DEF.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        // The try-with-resources has already closed the stream and written the zip's central
        // directory, so the returned file is a complete archive.
        return zip.toFile();
    }

    /**
     * Shared by both reading tests. It checks the root name and description, one column mapping
     * and one table name taken from CONTEXT_DEF.
     */
    private static void assertPolicy(BundleDef def) {
        assertEquals("Policy", def.getName());
        assertEquals("polisa ubezpieczeniowa żółwia", def.getDescription());
        assertEquals("policy_no", def.getRootTupleDef().getProperty("number").getColumn());
        assertEquals("person", def.getTupleDef("Person").getTableName());
    }
}
