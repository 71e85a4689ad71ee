/*
 * Checks SDK initialization return codes and the OTA resource flow under Robolectric, with every
 * OTA folder inside a temporary folder. The first test walks initSDK through a null config (-13),
 * a config holding only pid (-12), an OTA map lacking its update and built-in paths (-1), a full
 * config (0) and a repeat call with that same config (-11). The second initializes OTA with a
 * listener, writes new models into the pool under ota_root, and expects one ota.ready event, new
 * reported versions and an AEC model path under the update folder. The third saves an ota.ready
 * event that names a missing folder and expects the saved event name to be cleared.
 */
package com.baidu.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.baidu.speech.ota.framework.OtaEngine;
import com.baidu.speech.utils.ConfigUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InitSdkTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds a new map on each call, so a test can remove keys from one copy without touching the
     * next; the three OTA folders all lie under the test's temporary root.
     */
    private Map<String, String> otaParams() {
        Map<String, String> ota = new HashMap<>();
        ota.put("pid", "1");
        ota.put("ota_url", "http://localhost/ota");
        ota.put("ota_root", new File(folder.getRoot(), "ota").getPath());
        ota.put("ota_buildin_path", new File(folder.getRoot(), "ota/buildin").getPath());
        ota.put("ota_update_path", new File(folder.getRoot(), "ota/update").getPath());
        return ota;
    }

    @Test
    public void initSdkReturnCodes() {
        Application app = RuntimeEnvironment.getApplication();
        // the upload, statistics and debug parts stay off: they reach servers
        ConfigUtil.setEnableUploadAudio(false);
        ConfigUtil.setEnableOfflineCollection(false);
        ConfigUtil.setEnableDebugLogAudio(false);
        try {
            Map<String, String> base = new HashMap<>();
            base.put("pid", "1");
            SpeechEventManager.SDKConfig.Builder builder =
                    new SpeechEventManager.SDKConfig.Builder().setAsrParamMap(base);
            // A null config is expected to be rejected before any other check, with -13.
            assertEquals(-13, SpeechEventManager.initSDK(app, null));
            assertEquals(-12, SpeechEventManager.initSDK(app, builder.build()));
            // device_id goes into the same map object that was handed to the builder, and later
            // configs are built from that same builder.
            base.put("device_id", "device");
            // without the OTA update and built-in paths the OTA init fails
            Map<String, String> ota = otaParams();
            ota.remove("ota_update_path");
            ota.remove("ota_buildin_path");
            // setOtaParamMap changes the shared builder; the next line replaces this partial map
            // with a full one before the successful build.
            assertEquals(-1, SpeechEventManager.initSDK(app, builder.setOtaParamMap(ota).build()));
            SpeechEventManager.SDKConfig config = builder.setOtaParamMap(otaParams()).build();
            assertEquals(0, SpeechEventManager.initSDK(app, config));
            // Initializing again after a success is expected to give -11, so the SDK's initialized
            // state lasts across calls within the test.
            assertEquals(-11, SpeechEventManager.initSDK(app, config));
        } finally {
            // The finally restores all three switches even when an assertion fails, because they
            // are set through static calls and would otherwise stay off for later tests.
            ConfigUtil.setEnableUploadAudio(true);
            ConfigUtil.setEnableOfflineCollection(true);
            ConfigUtil.setEnableDebugLogAudio(true);
        }
    }

    @Test
    public void algResVersionFollowsAnUpdateInThePoolAndTheAppHearsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, String> ota = otaParams();
        List<String> events = new ArrayList<>();
        assertEquals(0, OtaEngine.getInstance().initOta(app, ota, null, null,
                (name, params) -> events.add(name + " " + params)));
        // Each entry is formatted as "name: version; ", and the built-in vad model starts at
        // 1.0.0.
        assertEquals("vad: 1.0.0; ", SpeechEventManager.getAlgResVersion(Collections.singletonMap("vad", "")));
        assertEquals("1.0.0", OtaEngine.getInstance().getVersion("aec", ConfigUtil.getAecOtaModelFile()));

        File pool = new File(ota.get("ota_root"), "model_pool");
        // The two model files are written straight into model_pool, bypassing any download; the
        // later checks expect them to be reported as 2.0.0 and 2.1.0.
        Files.write(new File(pool, "vad.pkg").toPath(), "new vad model 2.0.0\n".getBytes());
        Files.write(new File(pool, "aec.mdl").toPath(), "new aec model 2.1.0\n".getBytes());
        // Exactly one ota.ready event is expected, with ota_file_path naming the pool and each "/"
        // written as "\/", which is how org.json escapes slashes.
        OtaEngine.getInstance().checkLocalOtaStatus();
        assertEquals(Collections.singletonList("ota.ready {\"ota_file_path\":\""
                + pool.getPath().replace("/", "\\/") + "\"}"), events);
        OtaEngine.getInstance().checkAllLatestResVer(app);
        String versions = SpeechEventManager.getAlgResVersion();
        assertTrue(versions, versions.contains("vad: 2.0.0; ") && versions.contains("aec: 2.1.0; "));
        // After the update the AEC model path points into ota_update_path instead of its built-in
        // location.
        assertEquals(new File(ota.get("ota_update_path"), "aec.mdl").getPath(), ConfigUtil.getAecOtaModelFile());
    }

    @Test
    public void aSavedReadyEventForAMissingPoolIsDropped() {
        Application app = RuntimeEnvironment.getApplication();
        // A null listener is accepted here, because this test reads the saved event from
        // preferences rather than from callbacks.
        assertEquals(0, OtaEngine.getInstance().initOta(app, otaParams(), null, null, null));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("ota_event_name", "ota.ready").putString("ota_event_param",
                "{\"ota_file_path\":\"" + new File(folder.getRoot(), "gone") + "\"}").apply();
        OtaEngine.getInstance().checkAllLatestResVer(app);
        // The dropped event's name is reset to an empty string rather than removed, so the default
        // null is not returned.
        assertEquals("", prefs.getString("ota_event_name", null));
    }
}
