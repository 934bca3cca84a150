/*
 * Wraps one shared java.util.logging logger at fixed levels. Entry, exit and info trace go out at
 * FINE, warn at WARNING and every ffdc form at SEVERE. Each passes the source class and probe id
 * to logp, so a handler can show where a record came from. Guarding a trace call with isLoggable
 * saves building its arguments, and the logger drops FINE records by itself anyway.
 */
package com.ibm.CORBA.ras;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Trace and first-failure data capture of the ORB, written through java.util.logging to the
 * logger "com.ibm.CORBA". Trace lines go out at FINE, and only when isLoggable says so; warnings
 * and first-failure records are always written, with the class and the probe id of their source.
 */
public final class Trc {

    private static final Logger logger = Logger.getLogger("com.ibm.CORBA");

    private Trc() {
    }

    /**
     * The mask names the trace component of the caller; the logger's level decides for all.
     */
    public static boolean isLoggable(long mask) {
        return logger.isLoggable(Level.FINE);
    }

    public static void begin(long mask, String cls, String probe) {
        trace("entry", cls, probe);
    }

    public static void begin1(long mask, Object arg, String cls, String probe) {
        trace("entry " + arg, cls, probe);
    }

    public static void begin2(long mask, Object arg1, Object arg2, String cls, String probe) {
        trace("entry " + arg1 + ", " + arg2, cls, probe);
    }

    public static void complete(long mask, String cls, String probe) {
        trace("exit", cls, probe);
    }

    public static void complete(long mask, Object result, String cls, String probe) {
        trace("exit " + result, cls, probe);
    }

    public static void info(long mask, String message, String cls, String probe) {
        trace(message, cls, probe);
    }

    public static void info(long mask, Object part1, Object part2, Object part3, Object part4,
                            String cls, String probe) {
        // The leading empty string makes the whole + chain a string concatenation, since Object +
        // Object would not compile; a null part shows as "null".
        trace("" + part1 + part2 + part3 + part4, cls, probe);
    }

    public static void warn(Throwable t, String cls, String probe) {
        // The message starts with the probe id and the throwable's toString, and the throwable is
        // attached so handlers can print its stack.
        logger.logp(Level.WARNING, cls, probe, probe + " " + t, t);
    }

    public static void ffdc(Throwable t, String cls, String probe) {
        // Same shape as warn, but at SEVERE and with a fixed "FFDC" prefix, so these records can
        // be picked out of the log.
        logger.logp(Level.SEVERE, cls, probe, "FFDC " + probe + " " + t, t);
    }

    public static void ffdc(String message, Throwable t, String cls, String probe) {
        logger.logp(Level.SEVERE, cls, probe, "FFDC " + probe + " " + message, t);
    }

    public static void ffdc(String message, String cls, String probe) {
        // No throwable is passed here, so the record carries no stack trace.
        logger.logp(Level.SEVERE, cls, probe, "FFDC " + probe + " " + message);
    }

    public static Class clz(Object o) {
        // Null-safe, so a trace call can pass an object that may be null.
        return (o == null) ? null : o.getClass();
    }

    private static void trace(String message, String cls, String probe) {
        // Every trace line starts with the probe id: probe "p1" with begin1 and argument "x" gives
        // "p1 entry x".
        logger.logp(Level.FINE, cls, probe, probe + " " + message);
    }
}
