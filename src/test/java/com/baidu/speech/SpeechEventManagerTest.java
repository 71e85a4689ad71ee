/*
 * Covers static helpers of SpeechEventManager: copying a model file to a target, passing a
 * caller's turbonet parameter to the network engine, the SDK version string, and the SDK log
 * file's opening, size cap, closing and removal. The turbonet test shuts down the shared
 * QuicEngine before its first init and again in a finally block, and it removes the parameter it
 * added, so the later init runs with the default parameters.
 */
package com.baidu.speech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.baidu.speech.net.QuicEngine;
import com.baidu.speech.utils.LogUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SpeechEventManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void initModelFileCopiesAModelAndReplacesATargetWithAnotherMd5() throws Exception {
        File model = folder.newFile("model.dat");
        Files.write(model.toPath(), "model data".getBytes());
        File target = new File(folder.getRoot(), "out/model.dat");
        target.getParentFile().mkdirs();

        // An empty source and a null target are both rejected with false.
        assertFalse(SpeechEventManager.initModelFile("", target.getPath()));
        assertFalse(SpeechEventManager.initModelFile(model.getPath(), null));
        assertTrue(SpeechEventManager.initModelFile(model.getPath(), target.getPath()));
        assertArrayEquals("model data".getBytes(), Files.readAllBytes(target.toPath()));

        // The stale content is longer than the model, so the exact byte comparison after the copy
        // proves that no leftover tail of the old file remains.
        Files.write(target.toPath(), "a stale model, longer than the source".getBytes());
        assertTrue(SpeechEventManager.initModelFile("file://" + model.getPath(), target.getPath()));
        assertArrayEquals("model data".getBytes(), Files.readAllBytes(target.toPath()));
        // a target to check against a source that is not there
        assertFalse(SpeechEventManager.initModelFile(model.getPath() + ".missing", target.getPath()));
    }

    @Test
    public void aTurbonetParamPutByTheCallerReachesTheEngine() throws Exception {
        QuicEngine.getInstance().shutdownEngine();
        // The parameter is put into the map returned by getTurbonetParams before init so the
        // engine is built with it; the finally removes it again.
        SpeechEventManager.getTurbonetParams().put("enableBaiduDns", false);
        try {
            SpeechEventManager.initTurbonetEngine(RuntimeEnvironment.getApplication());
            assertNotNull(SpeechEventManager.getTurbonetEngine());
            // the library's DNS is off: no address of its own, the host name is used
            assertEquals("", QuicEngine.getInstance().getDnsResult("localhost"));
        } finally {
            SpeechEventManager.getTurbonetParams().remove("enableBaiduDns");
            QuicEngine.getInstance().shutdownEngine();
        }
        // Without the parameter, the engine's own DNS is expected to resolve localhost to the same
        // address as InetAddress.
        SpeechEventManager.initTurbonetEngine(RuntimeEnvironment.getApplication());
        assertEquals(InetAddress.getByName("localhost").getHostAddress(),
                QuicEngine.getInstance().getDnsResult("localhost"));
    }

    @Test
    public void sdkVersionIsTheBuildVersion() {
        assertEquals(BuildConfig.VERSION_NAME, SpeechEventManager.getSdkVersion());
    }

    @Test
    public void sdkLogFileTakesTheSdkLinesUpToItsSize() throws Exception {
        // DEBUG level makes SDK calls write lines, which the size and content checks need.
        LogUtil.setLogLevel(Log.DEBUG);
        String dir = folder.getRoot().getPath();
        // A size of 0 opens no file, so the name stays empty.
        SpeechEventManager.openSDKLogFile(dir, 0, false);
        assertEquals("", SpeechEventManager.getSDKLogFileName());

        SpeechEventManager.openSDKLogFile(dir, 0.001, false);
        File log = new File(SpeechEventManager.getSDKLogFileName());
        assertEquals(folder.getRoot(), log.getParentFile());
        // Each call writes a line, since the file later contains "getSDKLogFileName", and fifty
        // calls produce more lines than the file may hold.
        for (int i = 0; i < 50; i++) {
            SpeechEventManager.getSDKLogFileName();
        }
        SpeechEventManager.closeSDKLogFile();
        long size = SpeechEventManager.getSDKLogFileSize();
        // The file must hold something yet stay at or under 1048 bytes, so writes stop at the cap
        // instead of growing the file.
        assertTrue("size " + size, size > 0 && size <= 1048);
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("getSDKLogFileName"));
        // A call made after closing must not add to the file, and the length check confirms this.
        SpeechEventManager.getSDKLogFileName();
        assertEquals(size, log.length());
        // Removal deletes the file and resets the name to an empty string.
        SpeechEventManager.removeSDKLogFile();
        assertFalse(log.exists());
        assertEquals("", SpeechEventManager.getSDKLogFileName());
    }
}
