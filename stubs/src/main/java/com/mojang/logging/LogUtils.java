// Stand-in for Mojang's LogUtils: SLF4J logger lookup.
package com.mojang.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogUtils {
    public static final String FATAL_MARKER_ID = "FATAL";
    private LogUtils() { }
    public static Logger getLogger() { return LoggerFactory.getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass()); }
    public static Logger getLogger(Class<?> type) { return LoggerFactory.getLogger(type); }
}
