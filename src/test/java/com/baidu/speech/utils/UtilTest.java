/*
 * Builds a zip with a top-level file, a directory entry and a file inside that directory, unzips
 * it into an existing folder and checks both files' bytes. The "sub/" entry carries no data; the
 * check is that the entries after it are still extracted.
 */
package com.baidu.speech.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void unzipExtractsTheFilesAfterADirectoryEntry() throws Exception {
        File zip = folder.newFile("model.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("a.txt"));
            out.write("first".getBytes(StandardCharsets.UTF_8));
            // A directory entry, so the extraction must create sub before writing sub/b.txt.
            out.putNextEntry(new ZipEntry("sub/"));
            out.putNextEntry(new ZipEntry("sub/b.txt"));
            out.write("second".getBytes(StandardCharsets.UTF_8));
        }
        File target = folder.newFolder("out");

        // unzip reports success with true before the contents are checked.
        assertTrue(Util.unzip(zip.getPath(), target.getPath()));
        assertArrayEquals("first".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(target, "a.txt").toPath()));
        assertArrayEquals("second".getBytes(StandardCharsets.UTF_8),
                Files.readAllBytes(new File(target, "sub/b.txt").toPath()));
    }
}
