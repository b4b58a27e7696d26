/*
 * Copies each listed regular file into one new zip archive through a shared 8 KB buffer. Null
 * paths and paths that are not regular files are skipped without error, and an existing file at
 * zipFilePath is overwritten.
 */
package it.fenletec.gea5.common;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a zip archive of the given files, each stored under its own file name.
 */
public class ZipHelper {

    public static void zip(String[] filePaths, String zipFilePath) throws IOException {
        byte[] buffer = new byte[8192];
        // Try-with-resources closes the stream, which writes the archive's directory, even when a
        // copy fails.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFilePath))) {
            for (String path : filePaths) {
                if (path == null)
                    continue;
                File file = new File(path);
                if (!file.isFile())
                    continue;
                // Entries are named by file name only, so two paths ending in the same name make
                // putNextEntry throw a ZipException for the duplicate entry.
                out.putNextEntry(new ZipEntry(file.getName()));
                try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
                    int n;
                    while ((n = in.read(buffer)) != -1)
                        out.write(buffer, 0, n);
                }
                out.closeEntry();
            }
        }
    }
}
