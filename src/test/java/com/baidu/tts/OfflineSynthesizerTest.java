/*
 * Exercises OfflineSynthesizer's init and synthesize checks. params writes one-byte text and
 * speech model files into the app's "baiduTTS" directory and sets an auth serial number, and each
 * test then breaks one precondition. The listener ignores all audio. The licence test starts
 * TtsServer for its licence URL, so tearDown stops the server after each test.
 */
package com.baidu.tts;

import static org.junit.Assert.assertEquals;

import com.baidu.tts.client.TtsMode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import stubs.TtsServer;

@RunWith(RobolectricTestRunner.class)
public class OfflineSynthesizerTest {

    private final OfflineSynthesizer synthesizer = new OfflineSynthesizer("offline", (r, s, a, rate, p) -> { });

    @After
    public void tearDown() {
        TtsServer.stop();
    }

    private OfflineParams params() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getDir("baiduTTS", 0);
        OfflineParams params = new OfflineParams();
        // Files.write returns the path it wrote, so each setter receives the new file's path. A
        // single byte makes the file exist without its holding model data.
        params.setOfflineModel(Files.write(new File(dir, "text.dat").toPath(), new byte[] {1}).toString());
        params.setOfflineSpeaker(Files.write(new File(dir, "speech.dat").toPath(), new byte[] {1}).toString());
        params.setAuthSerialNumber("sn");
        return params;
    }

    @Test
    public void licenceIsRefusedWhetherFetchedOrGivenAsAFile() throws Exception {
        OfflineParams params = params();
        // The licence is fetched from the local server, and its 403 status and body are carried
        // verbatim in the error's detail message.
        params.setLicenseUrl("http://localhost:" + TtsServer.start(0) + "/license");
        TtsError refused = synthesizer.init(params);
        assertEquals(TtsErrorEnum.OFFLINE_ENGINE_AUTH_FAILURE, refused.getErrorEnum());
        assertEquals("licence server: 403 {\"err_no\":3001,\"err_msg\":\"no licence is issued\"}", refused.getDetailMessage());

        // A licence given as a file is refused as well, and afterwards the speaker "speech"
        // reports zero remaining time.
        params.setLicenseFilePath(Files.write(File.createTempFile("licence", ".dat").toPath(), new byte[] {1}).toString());
        assertEquals(TtsErrorEnum.OFFLINE_ENGINE_AUTH_FAILURE, synthesizer.init(params).getErrorEnum());
        assertEquals(0, synthesizer.getRemainTime("speech"));
    }

    @Test
    public void initNeedsBothModelFiles() throws Exception {
        OfflineParams params = params();
        // Only the speaker path is broken while the text model still exists, so this error shows
        // the speaker file is checked too.
        params.setOfflineSpeaker("/nonexistent/speech.dat");
        assertEquals(TtsErrorEnum.OFFLINE_ENGINE_MODEL_FILE_INVALID, synthesizer.init(params).getErrorEnum());
    }

    @Test
    public void synthesizeNeedsTextLeftAndAnInitializedEngine() throws Exception {
        SynthesisRequest request = new SynthesisRequest("你好", "0", TtsMode.OFFLINE, SynthMethod.SPEAK, "sn-0");
        // While text remains, the engine's missing init is reported. After both characters of "你好"
        // are marked synthesized, the no-text error comes back instead, even though the engine is
        // still not initialized.
        assertEquals(TtsErrorEnum.OFFLINE_ENGINE_NOT_INITIALIZED, synthesizer.synthesize(request, params()).getErrorEnum());
        request.addSynthesized(2);
        assertEquals(TtsErrorEnum.OFFLINE_ERR_NO_TEXT, synthesizer.synthesize(request, params()).getErrorEnum());
    }
}
