/*
 * Turns compressed corpus files into per-directory lists of entity and relation maps, and provides
 * helpers for recursive file listing, recursive deletion, reading text from disk or the class
 * path, and gzip plus Base64 string coding. extract calls extractInner for each corpus file.
 * extractInner uncompresses the file with a random UUID, lists the result with getFiles, reads
 * each file with readJsonFile, and deletes the uncompressed directory with deleteFile in a finally
 * block. Any JSON list element that holds a fromId key counts as a relation, and every other map
 * element counts as an entity. uncompress reverses compress.
 */
package com.huawei.openkg.kginfer.util;

import com.huawei.openkg.kginfer.model.PackageData;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FileUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileUtils.class);

    /**
     * Files from different corpus files that share a parent directory are merged into the same
     * list, in the order the corpus files are given.
     */
    public static Map<String, List<PackageData>> extract(List<String> srcFiles) {
        Map<String, List<PackageData>> extractResults = new HashMap<>();
        long start = System.currentTimeMillis();
        srcFiles.forEach(srcFile -> {
            Map<String, PackageData> extractedKnowledge = extractInner(srcFile);
            for (Map.Entry<String, PackageData> entry : extractedKnowledge.entrySet()) {
                String parentDir = entry.getKey().substring(
                        0, entry.getKey().lastIndexOf(File.separator));
                if (!extractResults.containsKey(parentDir)) {
                    extractResults.put(parentDir, new ArrayList<>());
                }
                extractResults.get(parentDir).add(entry.getValue());
            }
        });
        LOGGER.info("kgExtracting finished. projectId={}, takes {} ms.",
                1, System.currentTimeMillis() - start);
        return extractResults;
    }

    /**
     * Uncompresses the corpus file and splits every contained JSON file into entities and relations.
     *
     * @param corpusFile corpus file to uncompress
     * @return package data keyed by the path of each uncompressed file
     */
    public static Map<String, PackageData> extractInner(String corpusFile) {
        LOGGER.info("localExtraction corpusFile");
        // The random id is passed to the uncompressor on every call, so repeated calls with the
        // same corpus file each get their own id.
        String uniqueId = UUID.randomUUID().toString();
        Map<String, PackageData> extractResult = new HashMap<>();
        // unzip
        String uncompressedDir = null;
        try {
            uncompressedDir = UncompressUtil.uncompressCorpus(corpusFile, uniqueId);
            List<String> filePaths = getFiles(uncompressedDir);

            for (String filePath : filePaths) {
                // The top-level JSON is read as a map. Members whose value is not a list, and list
                // elements that are not maps, are skipped without error.
                Map<?, ?> map = JsonUtils.toBean(readJsonFile(filePath), Map.class);
                PackageData pd = new PackageData();
                pd.setEntities(new ArrayList<>());
                pd.setRelations(new ArrayList<>());
                map.forEach((key, value) -> {
                    if (value instanceof List) {
                        List<?> items = (List<?>) value;
                        items.forEach(item -> {
                            if (item instanceof Map) {
                                Map<String, Object> omap = JsonUtils.toObjectMap(item);
                                // A fromId key alone decides the kind, so an entity map that
                                // happens to carry fromId is filed as a relation.
                                if (omap.containsKey("fromId")) {
                                    pd.getRelations().add(omap);
                                } else {
                                    pd.getEntities().add(omap);
                                }
                            }
                        });
                    }
                });
                extractResult.put(filePath, pd);
            }
        } catch (IOException e) {
            LOGGER.error("unzip file failed");
            return extractResult;
        } finally {
            // The directory is null only if uncompressCorpus threw, in which case there is nothing
            // to delete.
            if (uncompressedDir != null) {
                deleteFile(new File(uncompressedDir));
            }
        }
        return extractResult;
    }

    public static String readJsonFile(String fileName) {
        try {
            // Each line is rejoined with the platform separator, so non-empty content always ends
            // with one. A read error is logged and yields null instead of an exception.
            List<String> allLines = Files.readAllLines(new File(fileName).toPath(), StandardCharsets.UTF_8);
            StringBuilder builder = new StringBuilder();
            for (String line: allLines) {
                builder.append(line).append(System.lineSeparator());
            }
            return builder.toString();
        } catch (IOException e) {
            LOGGER.error(e.getMessage());
        }
        return null;
    }

    public static String readInJarFile(String fileName) {
        // Reads a class-path resource line by line. An IOException yields the empty string,
        // whereas readJsonFile yields null.
        try (InputStreamReader isr = new InputStreamReader(
                FileUtils.class.getClassLoader().getResourceAsStream(fileName), StandardCharsets.UTF_8);
                BufferedReader br = new BufferedReader(isr)) {
            String line = null;
            StringBuilder builder = new StringBuilder();
            while ((line = br.readLine()) != null) {
                builder.append(line).append(System.lineSeparator());
            }
            return builder.toString();
        } catch (IOException e) {
            LOGGER.error("Schema file read error");
        }
        return "";
    }

    /**
     * Returns a one-element list for a plain file, or every non-directory entry beneath a
     * directory, depth first. A directory that cannot be listed contributes nothing, and only a
     * failure to canonicalize the path is rethrown.
     */
    public static List<String> getFiles(String filepath) throws IOException {
        List<String> filenames = new ArrayList<>();
        File file;
        try {
            file = new File(filepath).getCanonicalFile();
        } catch (IOException ioException) {
            LOGGER.error("Invalid file path");
            throw ioException;
        }
        if (file.isFile()) {
            filenames.add(file.getPath());
            return filenames;
        }
        File[] files = file.listFiles();
        if (files == null) {
            return filenames;
        }
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                filenames.addAll(getFiles(files[i].getPath()));
            } else {
                filenames.add(files[i].getPath());
            }
        }
        return filenames;
    }

    /**
     * Deletes a file, or a directory after all of its contents depth first. A missing path, a
     * canonicalization error or an unlistable directory ends the call silently, and a failed
     * single deletion is only logged.
     */
    public static void deleteFile(File deletedFile) {
        File deletedCanonicalFile;
        try {
            deletedCanonicalFile = deletedFile.getCanonicalFile();
        } catch (IOException e) {
            return;
        }
        if (!deletedCanonicalFile.exists()) {
            return;
        }
        if (deletedCanonicalFile.isFile()) {
            delFile(deletedCanonicalFile);
            return;
        }
        File[] files = deletedCanonicalFile.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteFile(file);
            } else {
                delFile(file);
            }
        }
        // The directory is removed last because File.delete fails on a non-empty directory.
        delFile(deletedCanonicalFile);
    }

    /**
     * gzip compress String primStr, return it Base64 encoded
     *
     * @param primStr String primStr
     * @return Base64 encoded gzip data, or primStr if it is empty or compression fails
     */
    public static String compress(String primStr) {
        // Null and empty input come back unchanged. A compression failure also returns the input,
        // so an unchanged result does not prove the input was compressed.
        if (primStr == null || primStr.length() == 0) {
            return primStr;
        }
        try (ByteArrayOutputStream out = new ByteArrayOutputStream();
             GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(primStr.getBytes(StandardCharsets.UTF_8));
            // finish writes the gzip trailer before the buffer is read. Without it, toByteArray
            // would see incomplete output.
            gzip.finish();
            byte[] buf = out.toByteArray();
            return DatatypeConverter.printBase64Binary(buf);
        } catch (IOException e) {
            LOGGER.error("compress error, error msg: {}", e.getMessage());
            return primStr;
        }
    }

    /**
     * Base64 decode and gunzip compressedStr, return it as a UTF-8 String
     *
     * @param compressedStr compressed String obj
     * @return decompressed result
     */
    public static String uncompress(String compressedStr) {
        if (compressedStr == null) {
            return null;
        }
        // Stays null if Base64 decoding or gunzip fails, so null means either null input or
        // undecodable data.
        String decompressed = null;
        try (ByteArrayOutputStream out = new ByteArrayOutputStream();
             ByteArrayInputStream in = new ByteArrayInputStream(DatatypeConverter.parseBase64Binary(compressedStr));
             GZIPInputStream ginzip = new GZIPInputStream(in)) {
            byte[] buffer = new byte[1024];
            int offset;
            // Copies in chunks of up to 1024 bytes until read returns -1 at the end of the stream.
            while ((offset = ginzip.read(buffer)) != -1) {
                out.write(buffer, 0, offset);
            }
            decompressed = out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            LOGGER.error("uncompress error, error msg: {}", e.getMessage());
        }
        return decompressed;
    }

    /**
     * A false return from delete is only logged, so a recursive deletion carries on past files it
     * could not remove.
     */
    private static void delFile(File file) {
        if (file == null) {
            return;
        }
        if (!file.delete()) {
            LOGGER.error("delete file failed: {}", file.getName());
        }
    }

}
