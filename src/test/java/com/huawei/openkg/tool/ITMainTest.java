/*
 * Runs the command-line entry point ITMain.main end to end and reads the JSON it prints. The
 * example package must name PowerFail as the root cause, with a two-entity trigger graph and a
 * fault chain. Archives of the test topology in four formats must give the same root cause, and
 * failures must still print a result. The run helper swaps System.out for a buffer and restores it
 * afterwards, and archive packs the topology folder in the requested format.
 */
package com.huawei.openkg.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ITMainTest {
    /**
     * These paths are relative to the working directory, so the tests expect to start at the
     * project root.
     */
    private static final Path TOPO_PKG = Paths.get("src/test/resources/topo-pkg");

    private static final String SCHEMA_PKG = "src/test/resources/schema-pkg";

    @TempDir
    Path tmp;

    /**
     * Runs the command line entry point and returns what it printed on stdout.
     */
    static String run(String... args) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            // The finally block restores System.out even when main throws, so later tests print
            // normally.
            ITMain.main(args);
        } finally {
            System.setOut(old);
        }
        // The buffer is read as UTF-8 to match the PrintStream and trimmed of the trailing
        // newline.
        return buf.toString(StandardCharsets.UTF_8).trim();
    }

    @Test
    void exampleGivesRootCauseAndTriggerGraph() {
        JSONObject out = JSON.parseObject(run("example/schema-pkg", "example/data.json"));
        assertTrue(out.getBooleanValue("analyze_success"));
        assertEquals("v1.0.0", out.getString("engine_ver"));
        assertEquals("PowerFail", out.getString("root_cause_en_US"));

        // rlt_graph holds its JSON as a string, so it is parsed a second time; fault_chain below
        // works the same way.
        JSONObject graph = JSON.parseObject(out.getString("rlt_graph"));
        assertEquals(2, graph.getJSONArray("entities").size());
        JSONObject edge = graph.getJSONArray("relations").getJSONObject(0);
        // source and target are indexes into the entities array.
        JSONObject cause = graph.getJSONArray("entities").getJSONObject(edge.getIntValue("source"));
        JSONObject effect = graph.getJSONArray("entities").getJSONObject(edge.getIntValue("target"));
        assertEquals("PowerFail", cause.getString("name"));
        assertEquals("LinkDown", effect.getString("name"));

        // root -> PowerFail (the root cause) -> LinkDown
        JSONObject root = JSON.parseObject(out.getString("fault_chain"));
        assertEquals("root", root.getString("id"));
        JSONObject first = root.getJSONArray("children").getJSONObject(0);
        assertEquals("PowerFail", first.getString("name"));
        assertTrue(first.getBooleanValue("rootCause"));
        assertEquals("LinkDown", first.getJSONArray("children").getJSONObject(0).getString("name"));
    }

    /**
     * Numbered schema files, rules in the older array format and archives in the topology layout.
     * The alarm's happenOn edge needs the externalNeId that the NE folder gives.
     */
    @Test
    void archivesInTopologyLayoutGiveRootCause() throws IOException {
        for (String ext : new String[] {"zip", "flat.zip", "tar", "gz"}) {
            Path pkg = tmp.resolve("pkg." + ext);
            archive(pkg, ext);
            JSONObject out = JSON.parseObject(run(SCHEMA_PKG, pkg.toString()));
            // The extension is passed as the failure message, so a failing run names its format.
            assertTrue(out.getBooleanValue("analyze_success"), ext);
            assertEquals("PowerFail", out.getString("root_cause_en_US"), ext);
        }
    }

    @Test
    void failuresAreReportedOnStdout() throws IOException {
        // A missing data file still yields JSON, with analyze_success false and the engine
        // version.
        JSONObject noData = JSON.parseObject(run("example/schema-pkg", tmp.resolve("none.json").toString()));
        assertEquals(false, noData.getBoolean("analyze_success"));
        assertEquals("v1.0.0", noData.getString("engine_ver"));

        Path noRules = tmp.resolve("schema");
        Files.createDirectories(noRules.resolve("inference-rule"));
        // An empty rule array gives no rules, which also ends in analyze_success false.
        Files.writeString(noRules.resolve("inference-rule/inferenceRule.json"), "[]");
        JSONObject out = JSON.parseObject(run(noRules.toString(), "example/data.json"));
        assertEquals(false, out.getBoolean("analyze_success"));

        // With no arguments, the output is only the text of an exception from an index-0 access on
        // an empty array, not JSON.
        assertEquals("java.lang.ArrayIndexOutOfBoundsException: Index 0 out of bounds for length 0", run());
    }

    /**
     * Packs the topology folder as zip (with directory entries, or without them for flat.zip), tar
     * or gzip tar.
     */
    private static void archive(Path target, String ext) throws IOException {
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(TOPO_PKG)) {
            // The root is left out so every entry gets a relative name; sorting puts each folder
            // before its contents.
            paths = walk.filter(p -> !p.equals(TOPO_PKG)).sorted().collect(Collectors.toList());
        }
        try (OutputStream os = Files.newOutputStream(target)) {
            // Both zip and flat.zip end with zip.
            if (ext.endsWith("zip")) {
                try (ZipOutputStream zip = new ZipOutputStream(os)) {
                    for (Path p : paths) {
                        if (Files.isDirectory(p) && ext.startsWith("flat")) {
                            continue;
                        }
                        String name = TOPO_PKG.relativize(p).toString();
                        // A trailing slash marks a zip entry as a folder.
                        zip.putNextEntry(new ZipEntry(Files.isDirectory(p) ? name + "/" : name));
                        if (!Files.isDirectory(p)) {
                            zip.write(Files.readAllBytes(p));
                        }
                        zip.closeEntry();
                    }
                }
                return;
            }
            // For gz, the tar stream writes through gzip; closing tar also closes the gzip stream,
            // which finishes the gzip data.
            OutputStream raw = ext.equals("gz") ? new GzipCompressorOutputStream(os) : os;
            try (TarArchiveOutputStream tar = new TarArchiveOutputStream(raw)) {
                for (Path p : paths) {
                    // This TarArchiveEntry constructor takes the entry type and size from the
                    // file, so directories become folder entries.
                    tar.putArchiveEntry(new TarArchiveEntry(p.toFile(), TOPO_PKG.relativize(p).toString()));
                    if (!Files.isDirectory(p)) {
                        tar.write(Files.readAllBytes(p));
                    }
                    tar.closeArchiveEntry();
                }
            }
        }
    }
}
