package com.baidu.speech.core;

import android.content.Context;

import com.baidu.speech.SpeechConstant;
import com.baidu.speech.utils.AsrError;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the native event post core ("DcsEventPostCore"). eventpost.start (its typed
 * parameters and any first data) opens a chunked HTTP POST to upl_param_key_url.string with
 * BDSHttpRequestMaker's postEventHeaders and timeouts; each eventpost.data chunk is sent as it
 * comes, and a chunk shorter than dcs_data_len.int (or none) ends the event. The server's answer
 * is WSAudioData frames (ASRCore.FRAME_*): each reply is reported as partial with the reply as
 * data, each audio frame as tts with the reply's "speak" text, the end frame as end.
 * DCSEVENTPOST.callback events carry cb.asr.status.int (the STATUS_* numbers DcsControl maps),
 * the message id and sn of the event; an error (the server can't be reached, a broken answer)
 * carries its domain, code and description; eventpost.cancel drops the post and reports cancel.
 */
public class DcsEventPostCore extends CoreStandIn {

    public static final int STATUS_PARTIAL = 0;
    public static final int STATUS_END = 1;
    public static final int STATUS_ERROR = 2;
    public static final int STATUS_TTS = 3;
    public static final int STATUS_CANCEL = 4;
    public static final int STATUS_START = 5;

    /** The SDK's code for a user's cancel. */
    public static final int ERROR_CANCEL = 100013;

    private Post mPost;

    public DcsEventPostCore(Context context) {
        super(context);
    }

    @Override
    protected void handle(String name, BDSMessage message) {
        if ("eventpost.start".equals(name)) {
            if (mPost != null) {
                mPost.end(STATUS_CANCEL, ERROR_CANCEL, AsrError.getDescFromCode(ERROR_CANCEL));
            }
            mPost = new Post(message);
            report(mPost, STATUS_START, null);
            new Thread(mPost, "DcsEventPostCore-post").start();
        } else if ("eventpost.data".equals(name) && mPost != null) {
            mPost.mChunks.add(message.m_messageData == null ? new byte[0] : message.m_messageData);
        } else if ("eventpost.cancel".equals(name) && mPost != null) {
            mPost.end(STATUS_CANCEL, ERROR_CANCEL, AsrError.getDescFromCode(ERROR_CANCEL));
        }
    }

    private void report(Post post, int status, byte[] data, Object... more) {
        Object[] keyValues = new Object[6 + more.length];
        keyValues[0] = "cb.asr.status.int";
        keyValues[1] = status;
        keyValues[2] = "cb.postevent.messageid.string";
        keyValues[3] = post.mMessageId;
        keyValues[4] = "cb.asr.sn.string";
        keyValues[5] = post.mSn;
        System.arraycopy(more, 0, keyValues, 6, more.length);
        report("DCSEVENTPOST.callback", data, keyValues);
    }

    private static Object value(BDSMessage message, String key, Object otherwise) {
        BDSParamBase param = message.m_messageParams.get(key);
        return param == null || param.getValue() == null ? otherwise : param.getValue();
    }

    /** One event: its chunks to the server, the server's answer to the listener. */
    private final class Post implements Runnable {
        final String mUrl;
        final String mMessageId;
        final String mSn;
        final int mChunkLength;
        final byte[] mFirst;
        final BlockingQueue<byte[]> mChunks = new LinkedBlockingQueue<byte[]>();
        private volatile HttpStream mHttp;
        /** Set on the core's thread once end, error or cancel is reported. */
        private volatile boolean mEnded;

        Post(BDSMessage start) {
            mUrl = String.valueOf(value(start, "upl_param_key_url.string", ""));
            mMessageId = String.valueOf(value(start, "messageId.string", ""));
            mSn = String.valueOf(value(start, "sn.string", ""));
            mChunkLength = (Integer) value(start, "dcs_data_len.int", SpeechConstant.DCS_EVENT_DATA_LEN);
            mFirst = start.m_messageData;
        }

        @Override
        public void run() {
            String speak = "";
            try {
                mHttp = new HttpStream(mUrl, BDSHttpRequestMaker.postEventHeaders,
                        BDSHttpRequestMaker.sConnectTimeout, BDSHttpRequestMaker.sTimeoutDuration);
                if (mEnded) {
                    throw new IOException("cancelled");
                }
                if (mFirst != null) {
                    mHttp.write(mFirst);
                }
                byte[] chunk;
                do {
                    chunk = mChunks.take();
                    mHttp.write(chunk);
                } while (chunk.length >= mChunkLength);
                mHttp.finish();
                InputStream in = mHttp.response();
                for (byte[] frame = ASRCore.readFrame(in); ASRCore.frameType(frame) != ASRCore.FRAME_END;
                     frame = ASRCore.readFrame(in)) {
                    final byte[] data = ASRCore.frameData(frame);
                    if (ASRCore.frameType(frame) == ASRCore.FRAME_RESULT) {
                        try {
                            speak = new JSONObject(new String(data, StandardCharsets.UTF_8)).optString("speak");
                        } catch (JSONException e) {
                            speak = "";
                        }
                        later(() -> {
                            if (!mEnded) {
                                report(this, STATUS_PARTIAL, data);
                            }
                        });
                    } else if (ASRCore.frameType(frame) == ASRCore.FRAME_AUDIO) {
                        final String text = speak;
                        later(() -> {
                            if (!mEnded) {
                                report(this, STATUS_TTS, data, "cb.error.desc.string", text);
                            }
                        });
                    }
                }
                later(() -> end(STATUS_END, 0, ""));
            } catch (IOException | InterruptedException | RuntimeException e) {
                later(() -> end(STATUS_ERROR, ASRCore.ERROR_NETWORK, "Network connection failed: " + e));
            } finally {
                close();
            }
        }

        /** On the core's thread: reports the post's end (end, error or cancel) once and drops it. */
        void end(int status, int code, String desc) {
            if (mEnded) {
                return;
            }
            mEnded = true;
            close();
            mChunks.add(new byte[0]);
            if (status == STATUS_END) {
                report(this, status, null);
            } else {
                report(this, status, null, "cb.error.domain.int16_t", code / 1000, "cb.error.code.int16_t", code,
                        "cb.error.desc.string", desc);
            }
            if (mPost == this) {
                mPost = null;
            }
        }

        private void close() {
            HttpStream http = mHttp;
            if (http != null) {
                http.close();
            }
        }
    }
}
