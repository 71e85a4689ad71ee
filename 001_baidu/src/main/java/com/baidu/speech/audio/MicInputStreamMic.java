package com.baidu.speech.audio;

import android.media.AudioFormat;

import com.baidu.speech.IEventListener;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Microphone stream in mode 2 of BaseMicInputStream, handled as a single static instance through
 * startMic and stopMic.
 */
public final class MicInputStreamMic extends InputStream {

    private static MicInputStreamMic sInstance = null;
    private static IEventListener mListener = null;
    private final BaseMicInputStream micIn;

    public MicInputStreamMic(int audioSource, InputStream source, long startPackageIndex, boolean isMulti) throws IOException {
        micIn = new BaseMicInputStream(audioSource, AudioFormat.CHANNEL_IN_MONO, source, null, startPackageIndex, 2, isMulti);
    }

    @Override
    public int read() throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        return micIn.read(buffer, byteOffset, byteCount);
    }

    @Override
    public void close() throws IOException {
        super.close();
        micIn.close();
    }

    /**
     * Returns 1 when a new instance is set up, 0 when one already exists and -1 when the
     * constructor throws (sub error 13003). On a repeated call, the listener passed now is not
     * stored; the first listener receives sub error 13000.
     */
    public static int startMic(int audioSource, InputStream source, long startPackageIndex, boolean isMulti, IEventListener listener) {
        int ret = 0;
        if (sInstance == null) {
            try {
                mListener = listener;
                sInstance = new MicInputStreamMic(audioSource, source, startPackageIndex, isMulti);
                ret = 1;
            } catch (IOException e) {
                e.printStackTrace();
                ret = -1;
            }
        }
        if (ret == 1) {//success
            mListener.onEvent("mic.started", getResultMessage(0, "mic start succ!", 0), null, 0, 0);
        } else if (ret == -1) {
            mListener.onEvent("mic.started", getResultMessage(-1, "mic start fail!", 13003), null, 0, 0);
        } else {//already open,don't repeat the operation
            mListener.onEvent("mic.started", getResultMessage(0, "mic has started, no need start twice!", 13000), null, 0, 0);
        }
        return ret;
    }

    /**
     * Returns 1 on success, -1 if close throws, and 0 if nothing was started; the matching sub
     * errors are 0, 13002 and 13001; the last goes to the listener passed here. The instance is
     * cleared only after close succeeds.
     */
    public static int stopMic(IEventListener listener) {
        int ret = 0;
        if (sInstance != null) {
            try {
                sInstance.close();
                sInstance = null;
                ret = 1;
            } catch (IOException e) {
                e.printStackTrace();
                ret = -1;
            }
        }
        if (ret == 1) {
            mListener.onEvent("mic.stopped", getResultMessage(0, "mic stop succ!", 0), null, 0, 0);
        } else if (ret == -1) {
            mListener.onEvent("mic.stopped", getResultMessage(-1, "mic stop fail!", 13002), null, 0, 0);
        } else {
            listener.onEvent("mic.stopped", getResultMessage(0, "mic hasn't started,no need stop!", 13001), null, 0, 0);
        }
        return ret;
    }

    /**
     * Builds a JSON string with the keys error, desc and sub_error.
     */
    private static String getResultMessage(int error, String desc, int subErrorCode) {
        JSONObject errJson = new JSONObject();

        try {
            errJson.put("error", error);
            errJson.put("desc", desc);
            errJson.put("sub_error", subErrorCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return errJson.toString();
    }

}
