package com.baidu.speech.core;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;

import com.baidu.speech.SpeechConstant;
import com.baidu.speech.asr.ASREngine;
import com.baidu.speech.spil.sdk.aec.PlayCache;
import com.baidu.speech.utils.ConfigUtil;
import com.baidu.speech.utils.JsonUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.WebSocket;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the native recognition core ("ASRCore"). On asr.start it connects to the
 * recognition server, then reads the microphone that MicrophoneServer serves for infile "1" from
 * startPkgIndex and streams it to the server, by the protocol that dec-type (else ConfigUtil.getNetType()) names: 1 chunked HTTP to
 * decoder-server.url, with BDSHttpRequestMaker's asrHeaders, timeouts and totalData; 4 the okhttp
 * WebSocket of WebsocketEngine to decoder-server.ws-url (decoder-server.long.ws-url for long
 * speech). Both carry WSAudioData frames: the start parameters, the event data, the audio and an
 * end frame up; the server's results, pongs and an end frame down. With vad on (vad not -1, not
 * long speech) the utterance ends at vad.end-back-frame × 10 ms of silence after speech. It
 * reports ASR.callback events (ASREngine.CORE_EVENTS numbers them): start, ready, begin, partial
 * results, the end with results_recognition, finish and exit; an error, or cancel, in their place.
 * asr.stop ends the audio and waits for the final result; asr.cancel drops the session.
 * asr.pause stops sending audio until asr.resume, which goes on from its startPkgIndex; asr.mute
 * sends silence in place of the microphone until asr.unmute; asr.config applies its parameters to
 * the running session (vad); asr.kws.load and asr.kws.unload answer asr.loaded and asr.unloaded.
 * The player (asr.player.start, .data, .pause, .resume, .stop) plays 16-bit mono PCM at the rate
 * of its "sample" parameter (16 kHz without) through an AudioTrack, in time, also into PlayCache
 * (the echo canceller's reference) with AEC on; it reports tts.first.played at its first sound and,
 * once stopped, tts.end.played after the last bytes.
 */
public class ASRCore extends CoreStandIn {

    public static final String DEFAULT_URL = "http://localhost:8793/asr";
    public static final String DEFAULT_WS_URL = "ws://localhost:8793/ws";

    /** Frame types of WSAudioData between the core and the recognition server. */
    public static final int FRAME_PARAMS = 1;
    public static final int FRAME_AUDIO = 2;
    public static final int FRAME_EVENT_DATA = 3;
    public static final int FRAME_RESULT = 4;
    public static final int FRAME_PING = 9;
    public static final int FRAME_PONG = 244;
    public static final int FRAME_END = 255;

    /** Error classes and codes that the core reports: the network, and a server without a result. */
    public static final int ERROR_NETWORK = 2001;
    public static final int ERROR_NO_RESULT = 3101;

    /** Mean square above which a package counts as speech. */
    private static final long SPEECH_ENERGY = 300L * 300L;

    private Session mSession;
    private Player mPlayer;

    public ASRCore(Context context) {
        super(context);
    }

    @Override
    protected void handle(String name, BDSMessage message) {
        if ("asr.start".equals(name)) {
            if (mSession != null) {
                mSession.cancel();
            }
            mSession = new Session(params(message));
            new Thread(mSession, "ASRCore-session").start();
        } else if ("asr.stop".equals(name) && mSession != null) {
            mSession.mStopped = true;
        } else if ("asr.cancel".equals(name) && mSession != null) {
            mSession.cancel();
        } else if ("asr.pause".equals(name) && mSession != null) {
            mSession.mPaused = true;
        } else if ("asr.resume".equals(name) && mSession != null) {
            mSession.mResumeAt = params(message).optLong("startPkgIndex", 0);
            mSession.mPaused = false;
        } else if (("asr.mute".equals(name) || "asr.unmute".equals(name)) && mSession != null) {
            mSession.mMuted = "asr.mute".equals(name);
        } else if ("asr.config".equals(name) && mSession != null) {
            mSession.configure(params(message));
        } else if ("asr.kws.load".equals(name) || "asr.kws.unload".equals(name)) {
            event("asr.kws.load".equals(name) ? "asr.loaded" : "asr.unloaded", "", "{}");
        } else if ("asr.player.start".equals(name)) {
            if (mPlayer != null) {
                mPlayer.mQueue.add(Player.END);
            }
            mPlayer = new Player(params(message).optInt(SpeechConstant.SAMPLE_RATE, 16000));
        } else if ("asr.player.data".equals(name) && mPlayer != null && message.m_messageData != null) {
            mPlayer.mQueue.add(message.m_messageData);
        } else if ("asr.player.stop".equals(name) && mPlayer != null) {
            mPlayer.mQueue.add(Player.END);
        } else if (("asr.player.pause".equals(name) || "asr.player.resume".equals(name)) && mPlayer != null) {
            mPlayer.pause("asr.player.pause".equals(name));
        }
    }

    @Override
    protected void onWebsocketEvent(int type, BDSHTTPResponse response) {
        Session session = mSession;
        if (session != null) {
            session.onWebsocketEvent(type, response);
        }
    }

    /** Reports an ASR.callback on the core's thread, so that events keep their order. */
    private void event(final String name, final String sn, final String result, final int errorDomain,
                       final int errorCode, final String errorDesc) {
        later(() -> report("ASR.callback", null, "cb.asr.status.int", Arrays.asList(ASREngine.CORE_EVENTS).indexOf(name),
                "cb.asr.sn.string", sn, "cb.asr.sn_index.int", 1, "cb.asr.dec_type.int", 0,
                "cb.asr.result.string", result, "cb.error.domain.int16_t", errorDomain,
                "cb.error.code.int16_t", errorCode, "cb.error.desc.string", errorDesc));
    }

    private void event(String name, String sn, String result) {
        event(name, sn, result, 0, 0, "");
    }

    /** A WSAudioData frame as the server sends it: its type and data. */
    static int frameType(byte[] frame) {
        return frame[7] & 0xff;
    }

    static byte[] frameData(byte[] frame) {
        return Arrays.copyOfRange(frame, 8, frame.length);
    }

    /** One recognition: the microphone to the server, the server's results to the listener. */
    private final class Session implements Runnable {
        private final JSONObject mParams = new JSONObject();
        private final String mSn = UUID.randomUUID().toString();
        private final CountDownLatch mOpened = new CountDownLatch(1);
        private final CountDownLatch mEnded = new CountDownLatch(1);
        volatile boolean mStopped;
        volatile boolean mPaused;
        volatile boolean mMuted;
        /** The package from which the audio goes on after a resume. */
        volatile long mResumeAt;
        private volatile boolean mLongSpeech;
        private volatile boolean mVad;
        private volatile int mEndSilencePackages;
        private volatile boolean mCancelled;
        private volatile Microphone mMicrophone;
        private volatile HttpStream mHttp;
        private volatile Object mWebSocket;
        private volatile String mFinal;
        private volatile JSONObject mError;

        Session(JSONObject params) {
            configure(params);
        }

        /** Applies parameters to the session: asr.start's, then each asr.config's. */
        synchronized void configure(JSONObject params) {
            JsonUtil.mergeJsonObj(mParams, params);
            mLongSpeech = mParams.optInt("vad.endpoint-timeout", 1000) == 0
                    || mParams.optInt("asr.enable-mutiply-speech") == 1;
            mVad = mParams.optInt("vad", 2) != -1 && !mLongSpeech;
            mEndSilencePackages = Math.max(1, mParams.optInt("vad.end-back-frame", 69) * 10 / 32);
        }

        void cancel() {
            mCancelled = true;
            mStopped = true;
            Microphone microphone = mMicrophone;
            if (microphone != null) {
                microphone.close();
            }
            closeTransport();
            mOpened.countDown();
            mEnded.countDown();
        }

        @Override
        public void run() {
            event("asr.start", mSn, "{}");
            int netType = mParams.optInt("dec-type", ConfigUtil.getNetType());
            long index = Math.max(0, mParams.optLong("startPkgIndex", 0));
            try {
                open(netType, mLongSpeech);
                mMicrophone = new Microphone("1", mParams, index);
                if (mCancelled) {
                    throw new IOException("cancelled");
                }
                event("asr.ready", mSn, "{}");
                JSONObject start;
                synchronized (this) {
                    start = new JSONObject(mParams.toString()).put("sn", mSn);
                }
                send(FRAME_PARAMS, start.toString().getBytes(StandardCharsets.UTF_8));
                if (BDSHttpRequestMaker.totalData != null) {
                    send(FRAME_EVENT_DATA, BDSHttpRequestMaker.totalData);
                }
                byte[] pkg = new byte[Microphone.PACKAGE];
                boolean speech = false;
                int silence = 0;
                while (!mStopped && mError == null && mMicrophone.read(pkg)) {
                    boolean vad = mVad;
                    if (index++ < mResumeAt || mPaused) {
                        continue;
                    }
                    if (mMuted) {
                        Arrays.fill(pkg, (byte) 0);
                    }
                    boolean loud = energy(pkg) > SPEECH_ENERGY;
                    if (!speech && (loud || !vad)) {
                        speech = true;
                        event("asr.begin", mSn, sn());
                    }
                    send(FRAME_AUDIO, pkg);
                    silence = loud ? 0 : silence + 1;
                    if (vad && speech && silence >= mEndSilencePackages) {
                        break;
                    }
                }
                send(FRAME_END, new byte[0]);
                if (mHttp != null) {
                    mHttp.finish();
                }
                if (!mEnded.await(60, TimeUnit.SECONDS)) {
                    throw new IOException("no answer from the recognition server");
                }
            } catch (IOException | JSONException | InterruptedException | RuntimeException e) {
                if (!mCancelled && mError == null) {
                    mError = error(ERROR_NETWORK, "Network connection failed: " + e);
                }
            } finally {
                closeTransport();
            }
            if (mCancelled) {
                event("asr.cancel", mSn, "");
            } else if (mError != null) {
                event("asr.error", mSn, "", mError.optInt("error"), mError.optInt("sub_error"), mError.optString("desc"));
            } else if (mFinal == null) {
                event("asr.error", mSn, "", ERROR_NO_RESULT / 1000, ERROR_NO_RESULT, "No recognition result.");
            } else {
                event("asr.end", mSn, mFinal);
                event("asr.finish", mSn, sn());
            }
            // The microphone (unless a cancel closed it) closes after the events above are handled,
            // before asr.exit: the session's recording is still in its ring when asr.end is handled.
            Microphone microphone = mMicrophone;
            if (microphone != null && !mCancelled) {
                later(microphone::close);
            }
            event("asr.exit", mSn, "{}");
        }

        /** {"sn":…,"snIndex":1}: the session of an event (begin, finish). */
        private String sn() {
            return "{\"sn\":\"" + mSn + "\",\"snIndex\":1}";
        }

        private void open(int netType, boolean longSpeech) throws IOException, InterruptedException {
            if (netType == 2 || netType == 4) {
                String url = longSpeech ? mParams.optString("decoder-server.long.ws-url", DEFAULT_WS_URL)
                        : mParams.optString("decoder-server.ws-url", DEFAULT_WS_URL);
                WebsocketEngine engine = WebsocketEngine.getWebsocketEngineInstall();
                engine.setNativeObject(mHandle);
                engine.renewStatus(true, mSn);
                mWebSocket = engine.start(url, netType);
                if (mWebSocket == null) {
                    throw new IOException("no WebSocket for net type " + netType);
                }
                mOpened.await(10, TimeUnit.SECONDS);
                if (mError != null) {
                    throw new IOException(mError.optString("desc"));
                }
            } else {
                mHttp = new HttpStream(mParams.optString("decoder-server.url", DEFAULT_URL),
                        BDSHttpRequestMaker.asrHeaders, BDSHttpRequestMaker.sConnectTimeout,
                        BDSHttpRequestMaker.sTimeoutDuration);
                final HttpStream http = mHttp;
                new Thread(() -> readHttp(http), "ASRCore-http").start();
            }
        }

        private void send(int type, byte[] data) throws IOException {
            byte[] frame = new WSAudioData(type, data, type == FRAME_END).mData;
            Object socket = mWebSocket;
            if (mHttp != null) {
                mHttp.write(frame);
            } else if (socket instanceof WebSocket) {
                ((WebSocket) socket).send(ByteString.of(frame));
            } else if (socket instanceof com.baidu.turbonet.net.WebSocket) {
                ((com.baidu.turbonet.net.WebSocket) socket).sendByteArray(frame);
            }
        }

        /** The HTTP answer: the server's frames, to its end frame. */
        private void readHttp(HttpStream http) {
            try {
                InputStream in = http.response();
                while (!onFrame(readFrame(in))) {
                    // Results and pongs are handled as they come.
                }
            } catch (IOException e) {
                onBroken("Network connection failed: " + e);
            }
        }

        void onWebsocketEvent(int type, BDSHTTPResponse response) {
            if (type == 10) {
                mOpened.countDown();
            } else if (type == 21 && response != null && response.m_response_data != null) {
                onFrame(response.m_response_data);
            } else if (type == 12 || type == 14) {
                onBroken("Network connection failed: WebSocket " + (response == null ? type : response.m_http_status));
                mOpened.countDown();
            }
        }

        /** Handles a frame from the server; true at its end. */
        private boolean onFrame(byte[] frame) {
            int type = frameType(frame);
            if (type == FRAME_RESULT) {
                onResult(new String(frameData(frame), StandardCharsets.UTF_8));
            } else if (type == FRAME_END) {
                mEnded.countDown();
                return true;
            }
            return false;
        }

        private void onBroken(String desc) {
            if (mEnded.getCount() > 0 && !mCancelled && mError == null) {
                mError = error(ERROR_NETWORK, desc);
                mEnded.countDown();
            }
        }

        /** A server result: {"type": partial|final|error, "text", "err_no", "err_msg"}. */
        private void onResult(String json) {
            try {
                JSONObject answer = new JSONObject(json);
                String type = answer.optString("type");
                if ("error".equals(type)) {
                    mError = error(answer.optInt("err_no", ERROR_NO_RESULT), answer.optString("err_msg"));
                    return;
                }
                String text = answer.optString("text");
                JSONObject result = new JSONObject().put("results_recognition", new JSONArray().put(text))
                        .put("best_result", text).put("sn", mSn);
                if ("final".equals(type)) {
                    JSONObject origin = new JSONObject().put("sn", mSn).put("err_no", 0)
                            .put("result", new JSONObject().put("word", new JSONArray().put(text)));
                    mFinal = result.put("origin_result", origin).put("error", 0).put("source", "0xf1").toString();
                } else if (!mCancelled) {
                    event("asr.partial", mSn, result.put("result_type", "partial_result").put("origin_result", answer).toString());
                }
            } catch (JSONException e) {
                onBroken("Bad answer from the recognition server: " + json);
            }
        }

        private JSONObject error(int code, String desc) {
            JSONObject error = new JSONObject();
            try {
                error.put("error", code / 1000).put("sub_error", code).put("desc", desc);
            } catch (JSONException e) {
                // Plain values always fit.
            }
            return error;
        }

        private void closeTransport() {
            if (mHttp != null) {
                mHttp.close();
            }
            Object socket = mWebSocket;
            if (socket != null) {
                WebsocketEngine.getWebsocketEngineInstall().renewStatus(false, mSn);
                WebsocketEngine.getWebsocketEngineInstall().close();
                if (socket instanceof WebSocket) {
                    ((WebSocket) socket).cancel();
                } else if (socket instanceof com.baidu.turbonet.net.WebSocket) {
                    ((com.baidu.turbonet.net.WebSocket) socket).cancel();
                }
                mWebSocket = null;
            }
        }
    }

    /** The engine's player: plays the PCM written to it, in time, on its own thread. */
    private final class Player implements Runnable {
        /** Queued after the last bytes, by asr.player.stop. */
        static final byte[] END = new byte[0];
        /** How far the audio written may run ahead of what is heard. */
        private static final long LEAD_MS = 200;

        final LinkedBlockingQueue<byte[]> mQueue = new LinkedBlockingQueue<byte[]>();
        private final int mRate;
        private final AudioTrack mTrack;
        private boolean mPaused;

        Player(int rate) {
            mRate = rate;
            mTrack = new AudioTrack.Builder()
                    .setAudioFormat(new AudioFormat.Builder().setSampleRate(rate)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setBufferSizeInBytes(Math.max(rate / 5, AudioTrack.getMinBufferSize(rate,
                            AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)))
                    .setTransferMode(AudioTrack.MODE_STREAM).build();
            mTrack.play();
            new Thread(this, "ASRCore-player").start();
        }

        synchronized void pause(boolean paused) {
            mPaused = paused;
            if (paused) {
                mTrack.pause();
            } else {
                mTrack.play();
                notifyAll();
            }
        }

        @Override
        public void run() {
            long playedUntil = System.nanoTime();
            boolean first = true;
            try {
                for (byte[] data = mQueue.take(); data != END; data = mQueue.take()) {
                    synchronized (this) {
                        while (mPaused) {
                            wait();
                        }
                    }
                    if (ConfigUtil.isEnableAEC()) {
                        PlayCache.getInstance().write(data, 0, data.length, mRate, System.currentTimeMillis());
                    }
                    mTrack.write(data, 0, data.length);
                    if (first && data.length > 0) {
                        first = false;
                        event("tts.first.played", "", "{}");
                    }
                    playedUntil = Math.max(playedUntil, System.nanoTime()) + data.length * 500000000L / mRate;
                    Thread.sleep(Math.max(0, (playedUntil - System.nanoTime()) / 1000000 - LEAD_MS));
                }
                Thread.sleep(Math.max(0, (playedUntil - System.nanoTime()) / 1000000));
                event("tts.end.played", "", "{}");
            } catch (InterruptedException e) {
                // Nothing interrupts the player.
            } finally {
                mTrack.release();
            }
        }
    }

    /** The mean square of a package of 16-bit little-endian samples. */
    static long energy(byte[] pkg) {
        long sum = 0;
        for (int i = 0; i + 1 < pkg.length; i += 2) {
            int sample = (short) ((pkg[i] & 0xff) | (pkg[i + 1] << 8));
            sum += (long) sample * sample;
        }
        return sum / (pkg.length / 2);
    }

    /** Reads a WSAudioData frame from a stream: its little-endian length, then its bytes. */
    public static byte[] readFrame(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] length = new byte[4];
        data.readFully(length);
        byte[] frame = new byte[4 + ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt()];
        System.arraycopy(length, 0, frame, 0, 4);
        data.readFully(frame, 4, frame.length - 4);
        return frame;
    }
}
