/*
 * Runs the microphone with a generated 440 Hz WAV as the recorder source, an AEC model file set,
 * and high-pass filtering and gain control switched on through startAsr's parameters. After 600 ms
 * it copies the newest 1024-byte frame from the shared wakeup ring, closes the mic, and checks
 * that exactly one started and one stopped event arrived. It then checks that the frame carries
 * energy and that passing it through the HPF keeps most of that energy and its length.
 */
package com.baidu.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.baidu.speech.audio.BaseMicInputStream;
import com.baidu.speech.example.WavMicrophone;
import com.baidu.speech.process.ProcessAudioManager;
import com.baidu.speech.utils.ConfigUtil;
import com.baidu.speech.utils.audioproc.HPFManager;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MicHpfAgcTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Sums the squares of 16-bit little-endian samples and ignores a trailing odd byte; for
     * example, the bytes 0x10, 0x00 form sample 16 and add 256.
     */
    private static double energy(byte[] pcm) {
        double sum = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            double s = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            sum += s * s;
        }
        return sum;
    }

    @Test
    public void micRunsWithAecModelHpfAndAgc() throws Exception {
        File wav = folder.newFile("tone.wav");
        WavMicrophone.writeTone(wav, 2000, 440);
        ShadowAudioRecord.setSource(new WavMicrophone(wav));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // An empty temporary file serves as the AEC model path; it is reset to null after the mic
        // closes so the static setting does not reach other tests.
        ConfigUtil.setAecModelFile(folder.newFile("aec.mdl").getPath());
        List<String> events = new ArrayList<>();
        IEventListener listener = (name, params, data, offset, length) -> {
            if (name.startsWith("mic.")) {
                events.add(name + " " + params);
            }
        };
        SpeechEventManager.startAsr(app,
                new JSONObject("{\"mic.enable-hpf\":true,\"mic.enable-agc\":true}"), listener);
        assertTrue(HPFManager.getInstance().getEnableHpf());
        assertTrue(ProcessAudioManager.getInstance().isEnableAgc());

        SpeechEventManager.startMic(app, new JSONObject(), listener);
        Thread.sleep(600);
        // the newest full 32 ms frame of the 16 kHz ring, through the echo canceller
        int at = (int) ((BaseMicInputStream.getLimit() - 1024) % BaseMicInputStream.sDataWakeup.length);
        byte[] frame = Arrays.copyOfRange(BaseMicInputStream.sDataWakeup, at, at + 1024);
        SpeechEventManager.closeMic();
        // Idling the main looper delivers the events it holds, so mic.stopped is in the list
        // before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        ConfigUtil.setAecModelFile(null);

        assertEquals(2, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("mic.started {\"error\":0"));
        assertTrue(events.get(1), events.get(1).startsWith("mic.stopped {\"error\":0"));
        // 1024 bytes hold 512 samples, so the threshold of 512 × 1e6 means an average squared
        // sample above one million, an RMS above 1000.
        assertTrue(energy(frame) > 1024 / 2 * 1e6);
        // the mic stream's filters: the 440 Hz tone passes the high-pass, the gain control keeps it
        byte[] filtered = HPFManager.getInstance().process(frame).clone();
        assertEquals(1024, filtered.length);
        assertTrue(energy(filtered) > 0.8 * energy(frame));
        // processDrc is expected to return a frame of the same 1024-byte length it was given.
        assertEquals(1024, HPFManager.getInstance().processDrc(frame, 0, 1024).length);
        // release resets the SDK's static state for the tests that follow.
        SpeechEventManager.release();
    }
}
