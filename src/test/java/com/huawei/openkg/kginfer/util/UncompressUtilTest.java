/*
 * Checks that UncompressUtil refuses archives it must not unpack, building each zip on the fly in
 * a temporary folder. An entry that climbs out of the target folder and an unsupported extension
 * are both refused. An extraction that fails partway must throw on every call and leave no corpus
 * folder behind.
 */
package com.huawei.openkg.kginfer.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UncompressUtilTest {
    @TempDir
    Path tmp;

    @Test
    void refusesEscapingEntriesAndUnknownTypes() throws IOException {
        Path zip = tmp.resolve("evil.zip");
        try (OutputStream os = Files.newOutputStream(zip); ZipOutputStream out = new ZipOutputStream(os)) {
            // From a/b, two .. steps reach tmp itself, so unpacking this entry would write
            // tmp/escaped.json, which the test checks is absent.
            out.putNextEntry(new ZipEntry("../../escaped.json"));
            out.write("{}".getBytes());
            out.closeEntry();
        }
        String dest = tmp.resolve("a/b").toString();
        assertThrows(IllegalStateException.class, () -> UncompressUtil.unCompress(zip.toFile(), dest));
        assertFalse(Files.exists(tmp.resolve("escaped.json")));

        Path rar = Files.writeString(tmp.resolve("data.rar"), "x");
        // A file named .rar gives IllegalArgumentException, unlike the IllegalStateException for
        // an escaping entry.
        assertThrows(IllegalArgumentException.class, () -> UncompressUtil.unCompress(rar.toFile(), dest));
    }

    @Test
    void failedExtractionIsNotTakenAsDone() throws IOException {
        // "a" is a file, so "a/b.json" cannot be written
        Path zip = tmp.resolve("clash.zip");
        try (OutputStream os = Files.newOutputStream(zip); ZipOutputStream out = new ZipOutputStream(os)) {
            for (String name : new String[] {"a", "a/b.json"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write("{}".getBytes());
                out.closeEntry();
            }
        }
        // A fresh id keeps this run from finding a corpus folder left by an earlier run.
        String id = UUID.randomUUID().toString();
        assertThrows(IllegalArgumentException.class, () -> UncompressUtil.uncompressCorpus(zip.toString(), id));
        // The second call must fail too: the failed first run may not leave a state that counts as
        // already extracted.
        assertThrows(IllegalArgumentException.class, () -> UncompressUtil.uncompressCorpus(zip.toString(), id));
        assertFalse(Files.exists(Paths.get(UncompressUtil.getUncompressCorpusFolder(id))));
    }
}
