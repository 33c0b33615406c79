/*
 * Unpacks corpus uploads into a per-id folder under ./data. Text-like files are copied there, and
 * zip, tar and gzip archives are extracted. Extraction makes two passes over the archive. First
 * verifyCompressionBomb reads every entry to check that its path stays inside the target folder,
 * that the running inflated size stays within 1 GiB and that there are at most 1024 entries. Only
 * then does the matching extractor write files. A failed check or I/O error inside unCompress
 * surfaces as a runtime exception, and uncompressCorpus answers it by deleting the target folder
 * before rethrowing.
 */
package com.huawei.openkg.kginfer.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UncompressUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(UncompressUtil.class);

    // Zip最大处理Size 1G
    private static final Integer BYTESIZE = 1024;
    /**
     * 1024 * 1024 * 1024 = 1,073,741,824 bytes (1 GiB), which still fits in an int; it widens to
     * long when compared with the running sizes.
     */
    private static final Integer MAX_ZIP_SIZE = BYTESIZE * BYTESIZE * BYTESIZE;

    private static final String ZIP_EXTENSION = "zip";
    private static final String TAR_EXTENSION = "tar";
    private static final String GZ_EXTENSION = "gz";
    /**
     * These extensions are copied unchanged rather than extracted. Matching is case-sensitive, so
     * "TXT" is not in the set and goes to unCompress, which rejects it as an unknown type.
     */
    private static final Set<String> SIMPLE_FILE_EXTENSIONS = new HashSet<>(Arrays.asList("xml", "txt", "csv", "json",
        "xlsx", "xls", "html", "htm"));

    /**
     * 解压语料文件
     *
     * @param filePath 文件路径
     * @return 解压缩后的路径
     */
    public static String uncompressCorpus(String filePath, String uniqueId) throws IOException {
        String unCompressedDir = getUncompressCorpusFolder(uniqueId);
        String extension = FilenameUtils.getExtension(filePath);
        if (SIMPLE_FILE_EXTENSIONS.contains(extension)) {
            File folder = new File(unCompressedDir);
            if (!folder.exists()) {
                boolean mkdirs = folder.mkdirs();
                if (!mkdirs) {
                    LOGGER.error("Corups. getUncompressCorpusFolder, mkdir folder failed : {}", folder.getName());
                }
            }
            // The copy keeps the source file name, e.g. /in/a.csv with uniqueId 7 becomes
            // ./data/7/a.csv.
            String targetName = unCompressedDir + File.separator + FilenameUtils.getName(filePath);

            // Files.copy without options throws when the target exists, so this check also lets a
            // repeat call for the same id succeed without copying.
            if (!new File(targetName).exists()) {
                // Do not overwrite existing files
                Files.copy(Paths.get(filePath), Paths.get(targetName));
            }
            return unCompressedDir;
        }
        File fileUnCompress = new File(unCompressedDir);
        // An existing folder for this uniqueId counts as already extracted, so the archive is not
        // unpacked again. A failed extraction removes its folder.
        if (!fileUnCompress.exists()) {
            File sourceFile = new File(filePath);
            try {
                UncompressUtil.unCompress(sourceFile, unCompressedDir);
            } catch (RuntimeException e) {
                // The checks throw IllegalArgumentException or IllegalStateException, both
                // unchecked, so a rejected archive leaves no folder behind and the next call for
                // this id tries again.
                FileUtils.deleteQuietly(fileUnCompress);
                throw e;
            }
        }
        return unCompressedDir;
    }

    /**
     * 获取语料文件解压缩路径
     *
     * @param uniqueId 文件唯一ID
     * @return 解压缩路径
     */
    public static String getUncompressCorpusFolder(String uniqueId) {
        // The path is relative to the process working directory, and uniqueId is used unchanged as
        // the folder name.
        return "./data/" + uniqueId;
    }


    /**
     * 解压缩文件
     *
     * @param sourceFile 待解压缩文件路径
     * @param destPath 目标路径
     */
    public static void unCompress(File sourceFile, String destPath) {
        File f = null;
        // Only the last extension counts: "data.tar.gz" yields "gz", which is handled as a gzipped
        // tar.
        String extension = FilenameUtils.getExtension(sourceFile.getName());
        try {
            f = sourceFile.getCanonicalFile();
            // 验证zip Bomb
            verifyCompressionBomb(f, extension, destPath);

            switch (extension) {
                case ZIP_EXTENSION:
                    unZip(f, destPath);
                    break;
                case GZ_EXTENSION:
                    unTarGz(f, destPath);
                    break;
                case TAR_EXTENSION:
                    unTar(f, destPath);
                    break;
                // Not reached through this path: verifyCompressionBomb has already thrown for any
                // other extension.
                default:
                    break;
            }
        } catch (IOException e) {
            // Wraps I/O errors in an unchecked exception so the RuntimeException handler in
            // uncompressCorpus removes the partial folder.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Zip contents go one level deeper than tar contents: a.zip extracted to ./data/7 writes into
     * ./data/7/a/, while tar entries are written directly under the destination.
     */
    private static void unZip(File zipFile, String outDir) throws IOException {
        // Zip output directory
        File outFileDir = new File(outDir.concat(File.separator)
            .concat(FilenameUtils.getBaseName(zipFile.getName())));

        //createDirs
        if (!outFileDir.exists()) {
            // 这里的mkdirs是创建多个文件夹，而mkdir是创建一个文件夹
            boolean isMakDir = outFileDir.mkdirs();
            if (isMakDir) {
                LOGGER.info("Zip Dir Path Create Success!");
            }
        }
        // Zip input Stream
        ZipArchiveInputStream zip = new ZipArchiveInputStream(new BufferedInputStream(new FileInputStream(zipFile),
            BYTESIZE));
        // Closing the zip stream also closes the buffered file stream it wraps.
        try (zip) {
            ZipArchiveEntry entry = null;
            // Each getNextZipEntry call advances the one shared stream, so parseZip must consume
            // only the current entry's bytes before the next call.
            while ((entry = zip.getNextZipEntry()) != null) {
                parseZip(outFileDir, zip, entry);
            }
        }
    }

    // parse ENTRY ZIP
    private static void parseZip(File outFileDir, ZipArchiveInputStream zip, ZipArchiveEntry entry) throws IOException {
        if (entry.isDirectory()) {
            File directory = new File(outFileDir, entry.getName());
            // mkdirs also returns false when the directory already exists, for example one created
            // earlier as a file's parent, and that case only produces a warning.
            boolean mkdirs = directory.mkdirs();
            splitUnZip(mkdirs, entry.getName());
        } else {
            // FileUtils.openOutputStream creates the entry's parent directories when the archive
            // has no directory entries for them.
            try (OutputStream os = new BufferedOutputStream(FileUtils.openOutputStream(new File(outFileDir, entry.getName())),
                BYTESIZE))
            {
                // The copy stops at the end of the current entry, not the archive, because the zip
                // stream reports end-of-entry as -1.
                IOUtils.copy(zip, os);
            }
        }
    }

    // 分离unZip
    private static void splitUnZip(boolean isEntryDir, String fileDirName) {
        // Only a warning is logged, and extraction carries on.
        if (!isEntryDir) {
            LOGGER.warn("UncompressUtil.unZip.createEntryDir failure!");
        }
    }

    // CreateFileDirs
    private static void createFileDir(File file) {
        boolean mkdirs = file.mkdirs();
        // A failure is only logged; openOutputStream in outPutFile then tries to create the
        // parents again and throws if it cannot.
        if (!mkdirs) {
            LOGGER.warn("UncompressUtil.createFileDir Failure! fileName : {}", file.getName());
        }
    }

    private static void unTarGz(File file, String extractPath) throws IOException {
        try (InputStream fileInputStream = new FileInputStream(file);
            InputStream gzipInputStream = new GzipCompressorInputStream(fileInputStream);
            )
        {
            // Every .gz file is treated as a tar: the gzip layer is stripped here and the result
            // is parsed as tar entries.
            unCompressTar(gzipInputStream, extractPath);
        }
    }

    private static void unTar(File file, String extractPath) throws IOException {
        try (InputStream fileInputStream = new FileInputStream(file)) {
            unCompressTar(fileInputStream, extractPath);
        }
    }

    private static void unCompressTar(InputStream inputStream, String extractPath) throws IOException {
        try (TarArchiveInputStream fin = new TarArchiveInputStream(inputStream)) {
            TarArchiveEntry entry;
            while ((entry = fin.getNextTarEntry()) != null) {
                // Directory entries are skipped, so a folder is created only when a file inside it
                // is written.
                if (entry.isDirectory()) {
                    continue;
                }
                outPutFile(fin, extractPath, entry.getName());
            }
        }
    }

    // 写出tar条目文件
    private static void outPutFile(TarArchiveInputStream fin, String parent, String child) throws IOException {
        // The entry name is joined to the destination as-is; the validation pass has already
        // checked it against this same destination.
        File curFile = new File(parent, child);
        // 父级不为空,指定一个解压路径
        File parentFile = curFile.getParentFile();
        if (parentFile != null && !parentFile.exists()) {
            createFileDir(parentFile);
        }
        try (OutputStream outputStream = FileUtils.openOutputStream(curFile)) {
            IOUtils.copy(fin, outputStream);
        }
    }

    private static long getUnCompressTarSize(InputStream inputStream, String destPath) throws IOException {
        long uncompressedSize = 0;
        long total = 0;
        try (TarArchiveInputStream fin = new TarArchiveInputStream(inputStream)) {
            TarArchiveEntry entry;
            // An 8 MiB scratch buffer, reused across entries and needed only for entries whose
            // header gives no size.
            byte[] bytes = new byte[8 * 1024 * 1024];
            while ((entry = fin.getNextTarEntry()) != null) {
                sanitizeFileName(entry.getName(), destPath);
                // 获取文件大小
                uncompressedSize = getUncompressedSize(uncompressedSize, fin, entry, bytes);

                // total counts every entry, directories included, so the 1025th entry fails even
                // if all entries are empty.
                total++;
                validateSize(uncompressedSize, total);
            }
        }
        return uncompressedSize;
    }

    // 防止zip  zip,tar .gz Bomb
    private static long getUncompressedSize(long uncompressedSize, TarArchiveInputStream fin, TarArchiveEntry entry,
        byte[] bytes) throws IOException {
        long size = entry.getSize();
        // -1 means the header gives no size, so the entry data is read to its end and counted;
        // otherwise the declared size is added without reading. Example: declared sizes of 600 MiB
        // and 500 MiB sum to 1100 MiB, which validateSize rejects after the second entry.
        if (size == -1) {
            int len;
            while ((len = fin.read(bytes, 0, bytes.length)) != -1) {
                uncompressedSize += len;
            }
        } else {
            uncompressedSize += size;
        }
        return uncompressedSize;
    }

    private static long getUncompressedZipSize(InputStream inputStream, String destPath) throws IOException {
        long uncompressedSize = 0;
        long total = 0;

        // Closing this also closes the FileInputStream passed in by verifyCompressionBomb.
        try (ZipArchiveInputStream zipInputStream = new ZipArchiveInputStream(new BufferedInputStream(inputStream))) {
            byte[] bytes = new byte[8 * 1024 * 1024];
            ArchiveEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextZipEntry()) != null) {
                sanitizeFileName(zipEntry.getName(), destPath);
                // 获取文件大小
                uncompressedSize = getUncompressedSize(uncompressedSize, zipInputStream, bytes, zipEntry);

                total++;
                validateSize(uncompressedSize, total);
            }
        }
        return uncompressedSize;
    }

    private static long getUncompressedSize(long uncompressedSize, ZipArchiveInputStream zipInputStream, byte[] bytes,
        ArchiveEntry zipEntry) throws IOException {
        // The header size is not trusted: extraction writes all the inflated data, so that is what
        // is counted, up to just past the limit.
        int len;
        // The running total spans the whole archive. With full 8 MiB reads it reaches exactly 1
        // GiB after 128 reads, which is still allowed, so one more read brings it to 1032 MiB and
        // validateSize then throws.
        while (uncompressedSize <= MAX_ZIP_SIZE && (len = zipInputStream.read(bytes, 0, bytes.length)) != -1) {
            uncompressedSize += len;
        }
        return uncompressedSize;
    }

    private static void validateSize(long uncompressedSize, long total) {
        // Both limits apply to running totals for the whole archive, not per entry.
        if (uncompressedSize > MAX_ZIP_SIZE) {
            LOGGER.error("zip Bomb detected");
            throw new IllegalArgumentException("zip Bomb detected ");
        }
        if (total > BYTESIZE) {
            LOGGER.error("too many File .");
            throw new IllegalArgumentException("too many File .");
        }
    }

    // 校验条目路径不超出目标目录
    private static String sanitizeFileName(String entryName, String intendedDir) throws IOException {
        File file = new File(intendedDir, entryName);

        String canonicalPath = file.getCanonicalPath();
        File intendedDirFile = new File(intendedDir);
        String canonicalID = intendedDirFile.getCanonicalPath();
        // Canonical paths resolve "..". With destination ./data/7, the entry "../8/x.txt" resolves
        // under data/8, which does not start with the data/7 prefix and is rejected. The appended
        // separator stops a sibling such as ./data/70 from passing as a prefix of ./data/7.
        if (canonicalPath.equals(canonicalID) || canonicalPath.startsWith(canonicalID + File.separator)) {
            return canonicalPath;
        } else {
            throw new IllegalStateException("File is outside extraction target directory.");
        }
    }

    private static void verifyCompressionBomb(File sourceFile, String extension, String destPath) throws IOException {
        switch (extension) {
            case ZIP_EXTENSION:
                // Each branch opens the archive afresh, so the later extraction reads the file
                // again from the start.
                getUncompressedZipSize(new FileInputStream(sourceFile), destPath);
                break;
            case GZ_EXTENSION:
                try (InputStream fileInputStream = new FileInputStream(sourceFile)) {
                    getUnCompressTarSize(new GzipCompressorInputStream(fileInputStream), destPath);
                }
                break;
            case TAR_EXTENSION:
                // The TarArchiveInputStream in getUnCompressTarSize closes this FileInputStream
                // when it is closed.
                getUnCompressTarSize(new FileInputStream(sourceFile), destPath);
                break;
            default:
                // Rejects any extension other than zip, gz and tar before anything is written.
                throw new IllegalArgumentException("type is undefined!");
        }
    }
}
