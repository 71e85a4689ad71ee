/*
 * Writes to a log file in a temporary folder at several levels and reads the file back to check
 * which lines passed. tearDown removes the file and puts the level back to INFO, so the logger's
 * static state does not leak into other tests.
 */
package com.baidu.speech.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LogUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        LogUtil.removeLogFile();
        LogUtil.setLogLevel(Log.INFO);
    }

    private String fileText() throws Exception {
        // The path comes from LogUtil itself, since the file's name inside the folder is chosen by
        // openLogFile.
        return new String(Files.readAllBytes(new File(LogUtil.getLogFileName()).toPath()));
    }

    @Test
    public void levelFiltersLinesAndForcedLinesPassAuto() throws Exception {
        LogUtil.openLogFile(tmp.getRoot().getPath(), 1, false);
        // At WARN, the d and i lines below must be dropped and the e line kept.
        LogUtil.setLogLevel(Log.WARN);
        LogUtil.d("T", "debug line");
        LogUtil.i("T", "info %d", 7);
        // The array's parts are joined with nothing added, giving "error line".
        LogUtil.e("T", new String[]{"error ", "line"});
        // 10 is above every android.util.Log level (ASSERT is 7), so e is filtered out and only
        // f's line gets through.
        LogUtil.setLogLevel(10);
        LogUtil.e("T", "hidden at auto");
        LogUtil.f("T", "forced line");
        String text = fileText();
        assertFalse(text.contains("debug line"));
        assertFalse(text.contains("info 7"));
        assertTrue(text.contains("T: error line"));
        assertFalse(text.contains("hidden at auto"));
        assertTrue(text.contains("T: forced line"));
    }
}
