/*
 * After the server starts on Windows, keeps a daemon thread asleep in a loop, and interrupts it
 * before the server stops. The thread field links the two events.
 */
package com.ralnoro.vfabrictcsvr.listener;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * On Windows, keeps a daemon thread in a maximal sleep from server start
 * until server stop.
 */
public class ThreadMaxSleep implements LifecycleListener {
    private static final Log log = LogFactory.getLog(ThreadMaxSleep.class);

    /**
     * Stays null unless the after-start event ran on Windows, so the stop branch then does
     * nothing.
     */
    private Thread thread = null;

    public void lifecycleEvent(LifecycleEvent event) {
        String osName = System.getProperty("os.name");

        if (event.getType().equals(Lifecycle.AFTER_START_EVENT) && osName.startsWith("Windows")) {
            // The instance initializer marks the thread daemon and starts it during construction,
            // before it is assigned to the field; as a daemon it does not keep the JVM alive.
            thread = new Thread() {
                {
                    setDaemon(true);
                    start();
                }

                @Override
                public void run() {
                    log.info("Thread started");
                    try {
                        while (true) {
                            // Integer.MAX_VALUE milliseconds is about 24.8 days; the loop sleeps
                            // again each time that elapses, so only an interrupt ends the thread.
                            Thread.sleep(Integer.MAX_VALUE);
                        }
                    }
                    catch (InterruptedException ex) {
                        log.warn("Thread stopped");
                    }
                }
            };
        }
        else if (event.getType().equals(Lifecycle.BEFORE_STOP_EVENT) && thread != null) {
            thread.interrupt();
        }
    }
}
