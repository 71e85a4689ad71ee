/*
 * Queues caller post events and hands them to a fixed pool of worker tasks that send them through
 * their own EventManager instances. The first startPostEvent builds the pool, creating one dcs
 * EventManager and one DcsPostEventTask per thread, all draining the same postEventsQueue; later
 * calls only tag and enqueue. putLock serializes enqueueing, cancel and destroy. destroyPostEvent
 * resets the state so the next startPostEvent builds a fresh pool.
 */
package com.baidu.speech.postevent;

import android.content.Context;

import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.baidu.speech.IEventListener;
import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.Util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class DcsPostEventManager {

    private static final String TAG = DcsPostEventManager.class.getSimpleName();
    private DcsPostEventManager() {}

    /**
     * Shared by every worker; it holds at most 60 events, because a put arriving when 60 are
     * pending clears them first.
     */
    private BlockingQueue<DcsEvent> postEventsQueue = new LinkedBlockingQueue<>();
    private List<EventManager> postEventManagerList = new ArrayList<>();
    private boolean initPostEvent = false;
    private int postThreadSize = 3;
    private ExecutorService postEventExecutorService;
    /**
     * Incremented before use and wrapped to 0..1023, so the first message id ends in -0 and the
     * one after -1023 ends in -0 again.
     */
    private int eventId = -1;
    private Object putLock = new Object();

    public static DcsPostEventManager getInstance() {
        return DcsPostEventManagerHolder.INSTANCE;
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, with thread safety from
     * class initialization.
     */
    private static class DcsPostEventManagerHolder {
        private static final DcsPostEventManager INSTANCE = new DcsPostEventManager();
    }

    /**
     * Mutates the caller's paramMap by adding messageId and dcs_data, then queues it with the
     * stream and listener. Any exception, including a failed pool build, is only logged, and the
     * event is not queued.
     */
    public void startPostEvent(Context context, HashMap paramMap, InputStream inputStream,
                               IEventListener eventListener) {
        try {
            synchronized (putLock) {
                if (!initPostEvent) {
                    initPostEvent(context);
                }
                StringBuilder dcsMessageid = new StringBuilder();
                eventId++;
                eventId = eventId % 1024;
                dcsMessageid.append(UUID.randomUUID()).append("-").append(eventId);
                String messageIdString = dcsMessageid.toString();
                paramMap.put("messageId", messageIdString);
                paramMap.put("dcs_data", "stream");
                LogUtil.i(TAG, "startEventPost, dcsMessageid=" + messageIdString
                        + ", dataStream:" + inputStream);
                DcsEvent event = new DcsEvent();
                event.setParam(messageIdString, paramMap, inputStream, eventListener);
                LogUtil.d(TAG, "eventQueue put begin, queue size:" + postEventsQueue.size());
                // Drop all pending events once the queue is full
                if (postEventsQueue.size() >= 60) {
                    try {
                        LogUtil.i(TAG, "eventQueue clear");
                        // Pending streams are closed before the clear so that the dropped events
                        // do not leave them open.
                        for (DcsEvent dcsEvent : postEventsQueue) {
                            if ( dcsEvent.dataStream != null) {
                                dcsEvent.dataStream.close();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.printVoiceLog(TAG, e);
                    }
                    postEventsQueue.clear();
                }
                postEventsQueue.put(event);
                LogUtil.d(TAG, "eventQueue put end, queue size:" + postEventsQueue.size());
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.printVoiceLog(TAG, e);
        }
    }

    public void cancelEventPost() {
        // With no pool built yet, or after destroy, this only logs an error; otherwise each
        // worker's EventManager receives eventpost.cancel.
        if (postEventManagerList == null || postEventManagerList.size() == 0) {
            LogUtil.e(TAG, "postEventManagerList 为空，EventPost 取消失败！");
            return;
        }
        LogUtil.d(TAG, "cancelEventPost, postEventManagerList size: " + postEventManagerList.size());
        synchronized (putLock) {
            for (EventManager eventPostManager : postEventManagerList) {
                eventPostManager.send("eventpost.cancel", "", null, 0 , 0);
            }
        }
    }

    public void destroyPostEvent() {
        LogUtil.i(TAG, "destoryEventPost");
        synchronized (putLock) {
            if (postEventExecutorService != null) {
                // shutdownNow interrupts the workers, whose blocking take calls then throw and end
                // their loops.
                postEventExecutorService.shutdownNow();
                postEventExecutorService = null;
            }
            // The dropped events' streams are closed, as when the full queue is cleared.
            for (DcsEvent dcsEvent : postEventsQueue) {
                Util.closeSilent(dcsEvent.dataStream);
            }
            postEventsQueue.clear();
            postEventManagerList.clear();
            // Resetting the flag makes the next startPostEvent build a new pool and new managers.
            initPostEvent = false;
        }
    }

    /**
     * Read only by initPostEvent, so a new size applies at the next pool build, not to a running
     * pool.
     */
    public void setPostEventThreadSize(int postEventThreadSize) {
        postThreadSize = postEventThreadSize;
    }

    private void initPostEvent(Context context) {
        LogUtil.i(TAG, "initPostEvent postThreadSize: " + postThreadSize);
        // Core and maximum sizes equal the task count, and each task loops until interrupted, so
        // every task holds its own thread. A size of 0 or less makes this constructor throw
        // IllegalArgumentException, which startPostEvent catches.
        postEventExecutorService = new ThreadPoolExecutor(
                postThreadSize, postThreadSize,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue());
        for (int i = 0; i < postThreadSize; i++) {
            EventManager eventPostManager = EventManagerFactory.create(context, "dcs");
            postEventManagerList.add(eventPostManager);
            DcsPostEventTask dcsPostEventTask = new DcsPostEventTask(postEventsQueue, eventPostManager);
            // Each task listens on its own manager, so completion callbacks reach the task that
            // sent the event.
            eventPostManager.registerListener(dcsPostEventTask.mDcsEventsListener);
            postEventExecutorService.execute(dcsPostEventTask);
        }
        initPostEvent = true;
    }
}
