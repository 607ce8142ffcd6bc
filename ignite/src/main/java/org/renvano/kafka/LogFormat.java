package org.renvano.kafka;

/**
 * One-line log messages that name their event.
 */
public final class LogFormat {
    /** */
    private LogFormat() {
    }

    /** @return Message naming the event. */
    public static String message(SystemEvent evt, String msg) {
        return "[" + evt + "] " + msg;
    }

    /** @return Message naming the event and the error. */
    public static String message(SystemEvent evt, Throwable err) {
        return message(evt, String.valueOf(err));
    }
}
