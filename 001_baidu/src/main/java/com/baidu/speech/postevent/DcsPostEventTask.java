/*
 * Worker loop that takes events from a shared queue and sends each through one EventManager,
 * forwarding that manager's callbacks to the event's own listener. A statusQueue of permits gates
 * the loop: the constructor seeds one, run takes one before each event, and the listener adds one
 * on dcs.finish. After the first event, a new one is taken only once such a callback has arrived.
 * For each event the loop sends eventpost.start, then the stream's bytes in fixed-size
 * eventpost.data chunks, or a single eventpost.data without bytes when there are none. An
 * interrupt while waiting ends the loop.
 */
package com.baidu.speech.postevent;

import android.text.TextUtils;
import android.util.Log;

import com.baidu.speech.EventManager;
import com.baidu.speech.IEventListener;
import com.baidu.speech.SpeechConstant;
import com.baidu.speech.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

public class DcsPostEventTask implements Runnable {

    private static final String TAG = DcsPostEventTask.class.getSimpleName();
    private BlockingQueue<DcsEvent> queue;
    private EventManager dcsEventManager;
    /**
     * Event currently in flight, read by the listener; null between taking a permit and taking the
     * next event.
     */
    private DcsEvent dCSEvent = new DcsEvent();
    private BlockingQueue<Integer> statusQueue = new LinkedBlockingQueue<>();

    public DcsPostEventTask(BlockingQueue q, EventManager eventManager) {
        dcsEventManager = eventManager;
        this.queue = q;
        try {
            // Seeds the permit so the first run iteration proceeds without waiting for dcs.finish.
            statusQueue.put(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        Thread.currentThread().setName("sdk_dcsp_process");
        while (true) {
            try {
                LogUtil.d(TAG, "run take status " + statusQueue.size());
                // Wait until the previous event has finished
                try {
                    statusQueue.take();
                    // Clearing here stops callbacks that arrive before the next event is taken
                    // from reaching the previous event's listener.
                    dCSEvent = null;
                } catch (Exception e) {
                    Log.e(TAG, "take status exception:" + e.getMessage());
                    e.printStackTrace();
                    break;
                }
                if (dcsEventManager == null) {
                    continue;
                }
                LogUtil.d(TAG, "queue.size()=" + queue.size() + " eventManagerDcs:" + dcsEventManager);
                if (dcsEventManager != null) {
                    try {
                        // Blocks until startPostEvent queues an event; several tasks compete for
                        // the shared queue and each event goes to one of them.
                        dCSEvent = queue.take();
                        LogUtil.d(TAG, "take event messageid:" + dCSEvent.messageId);
                    } catch (Exception e) {
                        Log.e(TAG, "take exception:" + e.getMessage());
                        e.printStackTrace();
                        break;
                    }

                    try {
                        dcsEventManager.send("eventpost.start",
                                new JSONObject(dCSEvent.paramsMap).toString(),
                                null, 0 , 0);
                        if (dCSEvent.dataStream != null) {
                            // The whole stream is read into memory and closed before anything is
                            // sent.
                            byte[] totalData = getByteDataByStream(dCSEvent.dataStream);
                            if (totalData != null && totalData.length != 0) {
                                // Send the data in chunks of DCS_EVENT_DATA_LEN bytes
                                byte[] tmpData = new byte[SpeechConstant.DCS_EVENT_DATA_LEN];
                                int offset = 0;
                                // With chunk size L and 2.5L bytes, the loop sends L, L and then
                                // 0.5L bytes. Full chunks reuse tmpData, and the final short chunk
                                // gets an exact-size array, so no leftover bytes from an earlier
                                // chunk are sent.
                                while (offset < totalData.length) {
                                    int dis = totalData.length - offset;
                                    int len = dis >= SpeechConstant.DCS_EVENT_DATA_LEN
                                            ? SpeechConstant.DCS_EVENT_DATA_LEN : dis;
                                    if(dis >= SpeechConstant.DCS_EVENT_DATA_LEN) {
                                        System.arraycopy(totalData, offset, tmpData, 0,
                                                SpeechConstant.DCS_EVENT_DATA_LEN);
                                    } else {
                                        tmpData = new byte[len];
                                        System.arraycopy(totalData, offset, tmpData, 0, dis);
                                    }
                                    LogUtil.d(TAG, "third data len" + len);
                                    // After the last chunk, offset may pass the length, which ends
                                    // the loop.
                                    offset += SpeechConstant.DCS_EVENT_DATA_LEN;
                                    if (dcsEventManager != null) {
                                        dcsEventManager.send("eventpost.data",
                                                new JSONObject(dCSEvent.paramsMap).toString(),
                                                tmpData, 0 , 0);
                                    }
                                }
                            } else {
                                if (dcsEventManager != null) {
                                    LogUtil.e(TAG, "post event no data");
                                    // An empty or unreadable stream still sends one
                                    // eventpost.data, so the event is posted without payload.
                                    dcsEventManager.send("eventpost.data",
                                            new JSONObject(dCSEvent.paramsMap).toString(),
                                            null, 0 , 0);
                                }
                            }
                        } else {
                            dcsEventManager.send("eventpost.data",
                                    new JSONObject(dCSEvent.paramsMap).toString(),
                                    null, 0 , 0);
                        }
                    } catch (Exception e) {
                        // A send failure is only logged; the loop then waits for the next permit,
                        // which comes only from dcs.finish.
                        LogUtil.d(TAG, "exception" + e.getMessage());
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "run Exception：" + e.getMessage());
                e.printStackTrace();
                // Any other exception also ends this worker's loop.
                break;
            }
        }
        LogUtil.e(TAG, "run exit：" + this);
    }

    /**
     * Called by the EventManager this task registered on. Every named event reaches the in-flight
     * event's listener, and only dcs.finish adds a permit for the next event.
     */
    public IEventListener mDcsEventsListener = new IEventListener() {
        @Override
        public void onEvent(String name, String params, byte[] data, int offset, int length) {

            LogUtil.d(TAG, "onEvent name: " + name + ", params: " + params
                    + ", dCSEvent " + dCSEvent + ", size: " + statusQueue.size());
            // Callbacks with no name are dropped without adding a permit.
            if (TextUtils.isEmpty(name)) {
                return;
            }
            try {
                if (dCSEvent != null && dCSEvent.listener != null) {
                    dCSEvent.listener.onEvent(name, params, data, offset, length);
                }
                // Allow the worker to take the next event
                if (name.equals("dcs.finish")) {
                    statusQueue.put(1);
                }

            } catch (Exception e) {
                LogUtil.e(TAG, "callback exception" + e.getMessage());
            }
        }
    };

    /**
     * Copies the stream in 4096-byte reads; on an IOException the bytes read so far are returned.
     * The stream is closed here, and an empty stream yields a zero-length array.
     */
    private byte[] getByteDataByStream(InputStream inputStream) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n = 0;
        try {
            while (-1 != (n = inputStream.read(buffer))) {
                output.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] totalData = null;
        try {
            totalData = output.toByteArray();
            inputStream.close();
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return totalData;
    }
}
