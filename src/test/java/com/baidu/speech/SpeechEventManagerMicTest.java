/*
 * Drives the microphone through SpeechEventManager, the "mic" EventManager, BaseMicInputStream and
 * the local-socket MicrophoneServer, with a generated WAV tone as the recorder's source. The
 * listener reduces each event to its name, error and sub_error, or keeps the raw params when those
 * cannot be read. Tests cover recording into the shared ring, a missing permission, a recorder
 * whose native start fails, reopening a stream after stopRecorder, and socket clients for infile
 * types 1 to 4, including a refused one and closing streams through checkAndCloseSocket. Tests end
 * with closeMic or release calls so the shared microphone state starts over.
 */
package com.baidu.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Looper;

import com.baidu.speech.audio.BaseMicInputStream;
import com.baidu.speech.audio.MicInputStreamAsr;
import com.baidu.speech.audio.MicrophoneServer;
import com.baidu.speech.example.WavMicrophone;
import com.baidu.speech.utils.ConfigUtil;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeechEventManagerMicTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> events = new ArrayList<>();
    /**
     * If params is not JSON or lacks error or sub_error, the catch records the name with the raw
     * params, so the string comparisons still show what arrived.
     */
    private final IEventListener listener = (name, params, data, offset, length) -> {
        try {
            JSONObject json = new JSONObject(params);
            events.add(name + " " + json.getInt("error") + " " + json.getInt("sub_error"));
        } catch (Exception e) {
            events.add(name + " " + params);
        }
    };

    @Test
    public void micRecordsTheWavBetweenStartedAndStopped() throws Exception {
        // The tone must be installed before startMic so the shadow recorder reads it from the
        // first frame.
        playTone();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SpeechEventManager.startMic(app, new JSONObject(), listener);
        Thread.sleep(500);
        // 24 kHz tone resampled into the 16 kHz ring: 32 ms frames of 1024 bytes, not silent
        long recorded = BaseMicInputStream.getLimit();
        // After 500 ms at least five 1024-byte frames are expected, and the limit only ever grows
        // by whole frames.
        assertTrue("recorded " + recorded, recorded >= 5 * 1024 && recorded % 1024 == 0);
        int loud = 0;
        for (int i = 0; i < recorded; i += 2) {
            loud += Math.abs((short) ((BaseMicInputStream.sDataWakeup[i] & 0xff) | (BaseMicInputStream.sDataWakeup[i + 1] << 8))) > 4000 ? 1 : 0;
        }
        // The loop counts samples, while recorded counts bytes, so recorded / 8 means more than a
        // quarter of the samples; for example, 5120 bytes hold 2560 samples and need over 640 loud
        // ones.
        assertTrue("loud samples " + loud, loud > recorded / 8);
        SpeechEventManager.closeMic();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[mic.started 0 0, mic.stopped 0 0]", events.toString());
    }

    @Test
    public void withoutRecordPermissionStartAndCloseAnswerError3001() {
        // RECORD_AUDIO is not granted here, and both the start and the close are expected to
        // answer mic.started with error 3 and sub_error 3001.
        SpeechEventManager.startMic(RuntimeEnvironment.getApplication(), new JSONObject(), listener);
        SpeechEventManager.closeMic();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[mic.started 3 3001, mic.started 3 3001]", events.toString());
    }

    @Test
    @Config(shadows = RecorderThatDoesNotStart.class)
    public void aMicThatDoesNotStartAnswersAnErrorAndAStopAnswersNotStarted() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // This test uses the factory's EventManager directly, so the start and stop commands are
        // sent as raw event names.
        EventManager mic = EventManagerFactory.create(app, "mic");
        mic.registerListener(listener);
        mic.send("mic.start", "{}", null, 0, 0);
        mic.send("mic.stop", null, null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The failed start reports error -1 with sub_error 13003, and the later stop reports
        // mic.stopped with error 0 but sub_error 13001.
        assertEquals("[mic.started -1 13003, mic.stopped 0 13001]", events.toString());
    }

    /**
     * A Robolectric shadow that makes AudioRecord's native start return -1, a failure code, while
     * the rest of AudioRecord keeps Robolectric's default behaviour.
     */
    @Implements(AudioRecord.class)
    public static class RecorderThatDoesNotStart {
        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            return -1;
        }
    }

    @Test
    public void aStreamOpenedAfterStopRecorderRecordsAgain() throws Exception {
        playTone();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SpeechEventManager.startMic(app, new JSONObject(), listener);
        Thread.sleep(200);
        // stopRecorder is expected to return 0 while the mic started through startMic is still
        // open, and a stream created afterwards must still receive audio.
        assertEquals(0, BaseMicInputStream.stopRecorder());
        MicInputStreamAsr asr = new MicInputStreamAsr(1, AudioFormat.CHANNEL_IN_MONO, null, -1, false);
        byte[] audio = new byte[8 * 1024];
        int got = 0;
        // The three-second deadline ends the loop when the stream stops delivering, so the final
        // assertion fails instead of the test hanging.
        for (long end = System.currentTimeMillis() + 3000; got < audio.length && System.currentTimeMillis() < end; ) {
            got += asr.read(audio, got, 1024);
        }
        asr.close();
        SpeechEventManager.closeMic();
        assertEquals(audio.length, got);
    }

    @Test(timeout = 20000)
    public void theSocketServesTheMicAfterRefusingAClientWithoutAStream() throws Exception {
        playTone();
        // infile "4" names a file that does not exist: only that client is refused
        LocalSocket refused = client("4");
        // The refused client's stream ends at once, and read returns -1.
        assertEquals(-1, refused.getInputStream().read());
        LocalSocket mic = client("3");
        byte[] pkg = new byte[1024];
        // readFully blocks until a whole 1024-byte package arrives; the five-second socket timeout
        // set in client bounds the wait.
        new DataInputStream(mic.getInputStream()).readFully(pkg);
        refused.close();
        mic.close();
        // Each server that client created is released by its infile name, so later tests can
        // create it again.
        MicrophoneServer.release("4");
        MicrophoneServer.release("3");
        int loud = 0;
        for (int i = 0; i < pkg.length; i += 2) {
            loud += Math.abs((short) ((pkg[i] & 0xff) | (pkg[i + 1] << 8))) > 4000 ? 1 : 0;
        }
        assertTrue("loud samples " + loud, loud > 0);
        // the proxy's read thread ends with it
        boolean reading = true;
        // Polls for up to 40 × 50 ms = 2 s, waiting until no live thread named "sdk_rd_ms_read_3"
        // remains.
        for (int i = 0; i < 40 && reading; i++) {
            Thread.sleep(50);
            reading = Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.getName().equals("sdk_rd_ms_read_3") && t.isAlive());
        }
        assertFalse(reading);
    }

    @Test(timeout = 20000)
    public void checkAndCloseSocketEndsTheRecognitionAndWakeupStreams() throws Exception {
        playTone();
        LocalSocket asr = client("1");
        LocalSocket wakeup = client("2");
        // A full package is read from each stream first, so both are known to be serving before
        // they are closed.
        new DataInputStream(asr.getInputStream()).readFully(new byte[1024]);
        new DataInputStream(wakeup.getInputStream()).readFully(new byte[1024]);
        MicrophoneServer.checkAndCloseSocket();
        // checkAndCloseSocket is expected to leave no port registered.
        assertTrue(MicrophoneServer.getPorts().isEmpty());
        asr.close();
        wakeup.close();
        MicrophoneServer.release("1");
        MicrophoneServer.release("2");
    }

    private void playTone() throws IOException {
        File wav = folder.newFile("tone.wav");
        WavMicrophone.writeTone(wav, 2000, 440);
        ShadowAudioRecord.setSource(new WavMicrophone(wav));
    }

    /** A native engine's side of MicrophoneServer: connects and sends its 4-byte client type. */
    private static LocalSocket client(String infile) throws IOException {
        // Sets no feed method, so the streams read the microphone rather than audio fed by the
        // app.
        ConfigUtil.setFeedReflectMethod("");    // no app feed: the streams read the microphone
        // create returns the local socket name that the client connects to.
        String name = MicrophoneServer.create(infile, AudioFormat.CHANNEL_IN_MONO, 1, -1, false);
        LocalSocket socket = new LocalSocket();
        socket.connect(new LocalSocketAddress(name));
        // The timeout makes a read that gets no data fail after five seconds instead of blocking.
        socket.setSoTimeout(5000);
        // The first byte carries the infile number and the other three are zero; for example, "3"
        // is sent as {3, 0, 0, 0}.
        socket.getOutputStream().write(new byte[]{(byte) Integer.parseInt(infile), 0, 0, 0});
        return socket;
    }
}
