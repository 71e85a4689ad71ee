package com.baidu.tts;

import android.os.Process;

/**
 * A daemon thread of the SDK, run at the priority ThreadSettings gives, if any.
 */
public class NamedThread extends Thread {

    public NamedThread(Runnable runnable, String name) {
        super(runnable, name);
        // Daemon, so these threads never keep the process's JVM from exiting.
        setDaemon(true);
    }

    @Override
    public void run() {
        // Read when the thread starts, not when it is built. The value is a Linux nice level for
        // Process.setThreadPriority.
        Integer priority = ThreadSettings.getPriority();
        if (priority != null) {
            Process.setThreadPriority(priority);
        }
        super.run();
    }
}
