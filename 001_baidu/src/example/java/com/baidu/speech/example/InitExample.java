package com.baidu.speech.example;

import android.app.Application;

import com.baidu.speech.SpeechEventManager;
import com.baidu.speech.ota.framework.OtaEngine;
import com.baidu.speech.ota.framework.OtaEventCallback;
import com.baidu.speech.utils.ConfigUtil;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The speech SDK's example: an app initialises the SDK with SpeechEventManager.initSDK, prints the
 * return code, the versions of the algorithm models in use and the OTA events it hears, takes in an
 * update placed in the model pool, then shows initSDK's error codes. On the device stand-in:
 * stubs/bin/device com.baidu.speech.example.InitExample
 * The OTA folders and the SDK log go under target/init-example.
 */
public class InitExample {

    public static void main(String[] args) throws Exception {
        File root = new File("target/init-example").getAbsoluteFile();
        // A fresh folder, so the OTA folders, the model pool and the log start empty.
        deleteAll(root);
        Application app = RuntimeEnvironment.getApplication();

        // The app's configuration.
        Map<String, String> base = new HashMap<>();
        base.put("pid", "1");
        base.put("device_id", "example-device");
        base.put("openSDKLogFile", "{\"log_folder_path\":\"" + new File(root, "log")
                + "\",\"log_file_size\":1,\"log_file_mode\":true}");
        Map<String, String> ota = new HashMap<>();
        ota.put("ota_url", "http://localhost/ota");
        ota.put("ota_root", new File(root, "ota").getPath());
        ota.put("ota_buildin_path", new File(root, "ota/buildin").getPath());
        ota.put("ota_update_path", new File(root, "ota/update").getPath());
        OtaEventCallback callback = new OtaEventCallback() {
            @Override
            public void onEvent(String name, String params) {
                System.out.println("OtaEventCallback " + name + " " + params);
            }
        };
        SpeechEventManager.SDKConfig config = new SpeechEventManager.SDKConfig.Builder()
                .setAsrParamMap(base).setOtaParamMap(ota).setOtaListener(callback).build();

        // The audio upload, offline collection and debug switches that initSDK also starts are off
        // here: UploadExample and DebugExample run them against their server stand-ins.
        ConfigUtil.setEnableUploadAudio(false);
        ConfigUtil.setEnableOfflineCollection(false);
        ConfigUtil.setEnableDebugLogAudio(false);
        System.out.println("initSDK " + SpeechEventManager.initSDK(app, config));
        System.out.println("getAlgResVersion " + SpeechEventManager.getAlgResVersion());
        SpeechEventManager.setOtaExternal("app_version", "1.0");

        // An update: newer models arrive in the OTA engine's model pool; the engine reports them at
        // its next check and the SDK takes them in at its next resource check (the microphone
        // server runs one before it opens).
        File pool = new File(ota.get("ota_root"), "model_pool");
        // Each file's header reads "example model vad 2.0.0", with the version after the third
        // space.
        writeModel(new File(pool, "vad.pkg"), "vad 2.0.0");
        writeModel(new File(pool, "aec.mdl"), "aec 2.0.0");
        // The engine first learns of the pool, then the SDK checks the latest versions; the second
        // print shows what it took in.
        OtaEngine.getInstance().checkLocalOtaStatus();
        OtaEngine.getInstance().checkAllLatestResVer(app);
        System.out.println("getAlgResVersion " + SpeechEventManager.getAlgResVersion());

        // Same config again, to show initSDK's code for a repeated call.
        System.out.println("initSDK again " + SpeechEventManager.initSDK(app, config));
        // Removed from the map the config was built with, for the missing-device_id error case.
        base.remove("device_id");
        System.out.println("initSDK without device_id " + SpeechEventManager.initSDK(app, config));
        System.out.println("initSDK null " + SpeechEventManager.initSDK(app, null));
    }

    /** A model file whose header carries its version after the third space. */
    private static void writeModel(File file, String nameAndVersion) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Written as UTF-8 bytes so the header does not depend on the platform charset.
            out.write(("example model " + nameAndVersion + "\n").getBytes("UTF-8"));
        }
    }

    private static void deleteAll(File file) {
        // Null for a plain file or a missing path, so those are just deleted; failed deletes are
        // ignored.
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
