/*
 * Exists only to hold the JVM open: run() waits on the thread's own monitor until quit() sets the
 * flag under the same lock and wakes it.
 */
package com.ibm.CORBA.iiop;

/**
 * A non-daemon thread that keeps the JVM alive while servants are exported. It waits until quit()
 * ends it.
 */
public class KeepAlive extends Thread {

    private boolean quit = false;

    public KeepAlive() {
        super("RMI-IIOP KeepAlive");
        setDaemon(false);
    }

    public synchronized void run() {
        // The flag is checked again after every wake-up, so a spurious wake-up or an interrupt
        // only sends the thread back to waiting.
        while (!quit) {
            try {
                wait();
            } catch (InterruptedException e) {
                // only quit() ends this thread
            }
        }
    }

    public synchronized void quit() {
        quit = true;
        notifyAll();
    }
}
