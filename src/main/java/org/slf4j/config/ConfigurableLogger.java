/*
 * Each logger holds a level threshold and a display name, and useConfiguration overwrites both
 * from a PropertiesWrapper after pointing that wrapper's per-thread context at the logger's class
 * and registered names. The SLF4J base class sends each enabled call to
 * handleNormalizedLoggingCall, which formats the message and prints it to System.err under a lock
 * on that stream.
 */
package org.slf4j.config;

import java.io.PrintStream;

import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;

import prinovan.config.PropertiesWrapper;

/**
 * A logger writing to standard error whose level ("logLevel": trace, debug, info, warn, error or
 * off) and shown name ("messageClass") come from configuration, read under the names the logger
 * was registered with, then bare.
 */
public class ConfigurableLogger extends LegacyAbstractLogger {

    /**
     * OFF is above every SLF4J level value, so isEnabled is false for all levels while it is the
     * threshold.
     */
    private static final int OFF = Integer.MAX_VALUE;

    private final Class<?> loggerClass;
    private final String[] names;
    /**
     * Starts at INFO, so trace and debug stay off until a configuration lowers the threshold.
     */
    private volatile int threshold = Level.INFO.toInt();
    private volatile String messageClass;

    ConfigurableLogger(Class<?> loggerClass, String[] names) {
        this.name = loggerClass.getName();
        this.loggerClass = loggerClass;
        this.names = names;
        this.messageClass = name;
    }

    /**
     * A setting that the configuration lacks keeps its current value.
     */
    public void useConfiguration(PropertiesWrapper config) {
        // The context is set on the shared wrapper for this thread only, so the lookups below try
        // the logger's names before the bare key.
        config.setContext(loggerClass, names);
        String level = config.getValue("logLevel");
        if (level != null) {
            level = level.trim().toUpperCase();
            // A value such as " debug " is trimmed and upper-cased to DEBUG; any name other than
            // OFF or the five levels makes Level.valueOf throw IllegalArgumentException, and the
            // threshold stays as it was.
            threshold = level.equals("OFF") ? OFF : Level.valueOf(level).toInt();
        }
        messageClass = config.getString("messageClass", messageClass);
    }

    private boolean isEnabled(Level level) {
        return level.toInt() >= threshold;
    }

    @Override
    public boolean isTraceEnabled() {
        return isEnabled(Level.TRACE);
    }

    @Override
    public boolean isDebugEnabled() {
        return isEnabled(Level.DEBUG);
    }

    @Override
    public boolean isInfoEnabled() {
        return isEnabled(Level.INFO);
    }

    @Override
    public boolean isWarnEnabled() {
        return isEnabled(Level.WARN);
    }

    @Override
    public boolean isErrorEnabled() {
        return isEnabled(Level.ERROR);
    }

    @Override
    protected String getFullyQualifiedCallerName() {
        return null;
    }

    @Override
    protected void handleNormalizedLoggingCall(Level level, Marker marker, String messagePattern,
            Object[] arguments, Throwable throwable) {
        String message = MessageFormatter.basicArrayFormat(messagePattern, arguments);
        PrintStream out = System.err;
        // Locking System.err keeps a message and its stack trace together when threads log at
        // once.
        synchronized (out) {
            out.println(level + " " + messageClass + " - " + message);
            if (throwable != null) {
                throwable.printStackTrace(out);
            }
        }
    }
}
