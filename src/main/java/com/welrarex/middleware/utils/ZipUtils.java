/*
 * Inspects and extracts zip archives on disk. containsEntry scans the entries for one exact name,
 * and unzip writes each entry under a target directory. Both close the archive through
 * try-with-resources, even on error.
 */
package com.welrarex.middleware.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {

    /**
     * True when file is a zip holding an entry of that name. False for anything
     * that is not a readable zip.
     */
    public static boolean containsEntry(File file, String name) {
        if (file == null || !file.isFile()) {
            return false;
        }
        try (ZipFile zip = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                String entry = entries.nextElement().getName();
                // Names compare exactly, case included; a directory entry's name ends in a slash,
                // so "a" does not match "a/".
                if (entry.equals(name)) {
                    return true;
                }
            }
        } catch (IOException e) {
            // A file that is not a zip raises ZipException, which is an IOException, so it reports
            // false rather than failing.
            return false;
        }
        return false;
    }

    /**
     * Unpacks every entry of zip into dir, keeping the entries' paths.
     */
    public static void unzip(File zipFile, File dir) throws IOException {
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // A file entry may come without a preceding directory entry, so its parent path is
                // created first; an existing file at out is overwritten.
                out.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        os.write(buffer, 0, count);
                    }
                }
            }
        }
    }
}
