package com.evnotec.utils;

import com.evnotec.library.utils.EvnotecLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unzips a downloaded archive. Runs on the caller's thread, so the listener is called there too
 * (the callers dismiss dialogs in onFinish).
 */
public class ZipUtils {

    public static void unzip(String zipFilePath, String destDir, UnzipListener listener) {
        listener.onStart();
        boolean success = false;
        try (ZipFile zip = new ZipFile(zipFilePath)) {
            File dest = new File(destDir);
            // An empty archive runs no entry, so onProgress is never called and nothing divides by
            // zero.
            int total = zip.size();
            int done = 0;
            byte[] buffer = new byte[8192];
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(dest, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // A file entry can come before its folder entry, so parents are made for every
                    // file.
                    out.getParentFile().mkdirs();
                    try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                        int n;
                        while ((n = in.read(buffer)) > 0) os.write(buffer, 0, n);
                    }
                }
                // Counts entries, not bytes: 3 entries report 33, 66, then 100.
                listener.onProgress(++done * 100 / total);
            }
            success = true;
        } catch (IOException e) {
            EvnotecLog.error("unzip " + zipFilePath + ": " + e);
        }
        // Reached after success and after an IOException, so onFinish follows onStart in both
        // cases.
        listener.onFinish(success);
    }
}
