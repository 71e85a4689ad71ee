/*
 * Sends periodic pings for long speech sessions by running this object as a task on a
 * single-thread scheduled executor, not as a started thread. init schedules run every pingInterval
 * milliseconds after a 2000 ms delay, each run hands pingData to the PingControl, and
 * destroyHeartBeat stops the executor. Set the control, interval and data before init, since the
 * interval is read only when scheduling.
 */
package com.baidu.speech.net;

import com.baidu.speech.utils.LogUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * longSpeech流式或长音频心跳实现细节
 * </p>
 */
public class LongSpeechHeartBeat extends Thread {

    private ScheduledExecutorService heartThreadService;

    private String TAG = "LongSpeechHeartBeat";

    private int pingInterval = 1000;
    private byte[] pingData;
    private PingControl nativePingControl;

    public interface PingControl {
        void ping(byte[] data);

        void pong();
    }


    public void setNativePingControl(PingControl nativePingControl) {
        this.nativePingControl = nativePingControl;
    }


    public void setPingInterval(int pingInterval) {
        this.pingInterval = pingInterval;
    }


    public void setPing(byte[] pingdata){
        this.pingData = pingdata;
    }

    /**
     * Calls while an executor exists do nothing, so a new interval takes effect only after
     * destroyHeartBeat and another init.
     */
    public synchronized int init() {
        if (heartThreadService == null) {
            LogUtil.i(TAG, "longSpeech init");
            heartThreadService = Executors.newSingleThreadScheduledExecutor();
            LogUtil.i(TAG, "longSpeech start");
            // 按 pingInterval 间隔发出ping脉冲
            heartThreadService.scheduleAtFixedRate(this, 2000, pingInterval, TimeUnit.MILLISECONDS);
        }
        return 0;
    }


    public synchronized int destroyHeartBeat() {
        if (heartThreadService != null && !heartThreadService.isShutdown()) {
            LogUtil.i(TAG, "shutdownlongSpeech");
            // shutdownNow cancels the repeating task and interrupts a ping in progress; nulling
            // the field lets a later init create a new executor.
            heartThreadService.shutdownNow();
            heartThreadService = null;
        }
        return 0;
    }


    @Override
    public void run() {
        // The name is set on the executor's worker thread, not on this Thread object.
        Thread.currentThread().setName("sdk_long_heart");
        LogUtil.i(TAG, "longSpeechrun");
        nativePingControl.ping(pingData);
    }
}
