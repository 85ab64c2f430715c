/*
 * Runs ZipUtils.unzip on a zip built in a temporary folder and on a file that is not a zip. Every
 * listener callback is recorded in calls, so the expected lists pin both the values and the order
 * of onStart, onProgress and onFinish.
 */
package com.evnotec.utils;

import static org.junit.Assert.assertEquals;


import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ZipUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit makes a new test object for each method, so each test starts with an empty list.
     */
    private final List<Object> calls = new ArrayList<>();
    private final UnzipListener listener = new UnzipListener() {
        public void onStart() { calls.add("start"); }
        public void onProgress(int percent) { calls.add(percent); }
        public void onFinish(boolean success) { calls.add(success); }
    };

    @Test
    public void unpacksEveryEntryWithProgress() throws Exception {
        File zip = tmp.newFile("m.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The directory entry counts, so there are three entries. Progress by integer division
            // is 1 * 100 / 3 = 33, then 66, then 100.
            out.putNextEntry(new ZipEntry("docs/"));
            out.putNextEntry(new ZipEntry("docs/X1.pdf"));
            out.write("pdf".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("board.db3"));
            out.write("db".getBytes(StandardCharsets.UTF_8));
        }
        File dest = tmp.newFolder("out");
        // The destination ends in a slash, and the entry paths, docs/X1.pdf included, are placed
        // under it.
        ZipUtils.unzip(zip.getPath(), dest.getPath() + "/", listener);
        assertEquals(List.of("start", 33, 66, 100, true), calls);
        assertEquals("pdf", new String(Files.readAllBytes(new File(dest, "docs/X1.pdf").toPath()), StandardCharsets.UTF_8));
        assertEquals("db", new String(Files.readAllBytes(new File(dest, "board.db3").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void reportsFailureOnABrokenZip() throws Exception {
        File zip = tmp.newFile("broken.zip");
        Files.write(zip.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        // Opening fails before any entry is read, so no progress is reported, only start and then
        // false.
        ZipUtils.unzip(zip.getPath(), tmp.newFolder("out").getPath(), listener);
        assertEquals(List.of("start", false), calls);
    }
}
