/*
 * Static helpers that write, copy, read and delete files and copy app assets. Most of them print
 * or swallow exceptions and report failure as false, null or no effect instead of throwing.
 * ensureModelFiles ties several together: it deletes zero-length model files, then re-copies a
 * model from assets when it is missing or its MD5 differs from the expected digest.
 */
package com.welrarex.middleware.utils;

import android.content.Context;
import android.text.TextUtils;

import com.welrarex.middleware.core.LogcatManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

    public static boolean writeText(File file, String text) {
        // The false flag truncates an existing file; an IOException yields false.
        try (FileWriter fw = new FileWriter(file, false)) {
            fw.write(text);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean writeBytes(String path, byte[] buf) {
        FileOutputStream fos = null;
        try {
            // Overwrites any file at path; the finally block still closes the stream after the
            // true return is chosen.
            fos = new FileOutputStream(path);
            fos.write(buf);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    public static void copyFile(String oldPath, String newPath) {
        // An empty path on either side silently does nothing.
        if (TextUtils.isEmpty(oldPath) || TextUtils.isEmpty(newPath)) {
            return;
        }
        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        try {
            // The output is opened first, so newPath is created or truncated even when oldPath
            // then fails to open.
            outStream = new FileOutputStream(newPath);
            inStream = new FileInputStream(oldPath);
            int bytesRead;
            byte[] buffer = new byte[1024];
            // read returns -1 at end of stream; the loop copies at most 1024 bytes per pass.
            while ((bytesRead = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeInputStream(inStream);
            closeOutputStream(outStream);
        }
    }


    public static void closeInputStream(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void closeOutputStream(OutputStream outputStream) {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void deletePath(String path) {
        if (!TextUtils.isEmpty(path)) {
            deleteRecursively(new File(path));
        }
    }

    /**
     * Children are removed before the directory itself because File.delete fails on a non-empty
     * directory; subdirectories recurse through deletePath.
     */
    public static void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // listFiles() is null for a plain file or when the directory cannot be read
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deletePath(child.getPath());
                } else {
                    child.delete();
                }
            }
        }
        // Delete results are ignored, so anything that could not be removed is left in place.
        file.delete();
    }

    public static void deleteIfEmpty(File file) {
        // A zero-length file is removed so that the existence check in ensureModelFiles triggers a
        // fresh copy.
        if (file.exists() && file.length() == 0) {
            file.delete();
        }
    }

    public static void deleteIfExists(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    public static boolean hasAssetDir(Context context, String path) {
        try {
            String[] fileNames = context.getAssets().list(path);
            // A missing path or a plain asset file yields an empty list and so false.
            return fileNames != null && fileNames.length > 0;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean copyAsset(Context context, String srcFileName, String dstPath) {
        File file = new File(dstPath);
        // Any existing target is removed first; if the copy throws, the method returns false and
        // may leave a partial file.
        if (file.exists()) {
            file.delete();
        }
        try {
            copyAssetToFile(context, srcFileName, dstPath);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private static void copyAssetToFile(Context context, String srcFileName, String dstFilePath) throws IOException {
        // Try-with-resources closes both streams, input first, even when a write fails.
        try (OutputStream output = new FileOutputStream(dstFilePath);
             InputStream input = context.getAssets().open(srcFileName)) {
            byte[] buffer = new byte[1024];
            for (int count = input.read(buffer); count > 0; count = input.read(buffer)) {
                output.write(buffer, 0, count);
            }
            output.flush();
        }
    }

    public static List<String> readLines(File file) {
        // Returns null for a missing or unreadable file and an empty list for an empty file. On a
        // read error it returns the lines read so far.
        if (file == null || !file.exists() || !file.canRead()) {
            return null;
        }
        List<String> strings = new ArrayList<>();
        BufferedReader bufReader = null;
        try {
            bufReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
            String line;
            while ((line = bufReader.readLine()) != null) {
                strings.add(line);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return strings;
    }

    public static void ensureModelFiles(Context context, String modelPath) {
        File mnnFile = new File(modelPath, "retrieval_latest.ai");
        File rknnExtraFile = new File(modelPath, "retrieval_latest.aik");
        // detect.rknn is only deleted when empty; it is never restored from assets here.
        File rknnFile = new File(modelPath, "detect.rknn");
        deleteIfEmpty(mnnFile);
        deleteIfEmpty(rknnExtraFile);
        deleteIfEmpty(rknnFile);
        // exists() short-circuits, so the MD5 is computed only for a present file; the digest is
        // upper-cased before the case-sensitive comparison with the expected hex value.
        if (!mnnFile.exists() || !TextUtils.equals("EA7C8DD0BEA4F6894601D5D3912795F4", CommonUtils.getFileMd5(mnnFile).toUpperCase())) {
            LogcatManager.printLogcat("mnn模型库不存在或md5不一致");
            copyAsset(context, "retrieval.ai", mnnFile.getPath());
        }
        if (!rknnExtraFile.exists() || !TextUtils.equals("7BA2877771CF55E119876CB89EB83A94", CommonUtils.getFileMd5(rknnExtraFile).toUpperCase())) {
            LogcatManager.printLogcat("rknn模型库不存在或md5不一致");
            copyAsset(context, "retrieval.aik", rknnExtraFile.getPath());
        }
    }

}
