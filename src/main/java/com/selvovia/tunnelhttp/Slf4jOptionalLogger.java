package com.selvovia.tunnelhttp;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs to the SLF4J logger named for a class when SLF4J is on the class path, else to the
 * java.util.logging logger of that name. Only the nested Slf4j class touches SLF4J, so this class
 * loads without it.
 */
public class Slf4jOptionalLogger
{
    private static final boolean SLF4J_PRESENT = isSlf4jPresent();
    private final Object slf4jLogger;
    private final Logger julLogger;

    public Slf4jOptionalLogger(Class clazz)
    {
        slf4jLogger = SLF4J_PRESENT ? Slf4j.getLogger(clazz) : null;
        julLogger = SLF4J_PRESENT ? null : Logger.getLogger(clazz.getName());
    }

    public void debug(String msg)
    {
        log(Level.FINE, msg, null);
    }

    public void info(String msg)
    {
        log(Level.INFO, msg, null);
    }

    public void error(String msg, Throwable t)
    {
        log(Level.SEVERE, msg, t);
    }

    private void log(Level level, String msg, Throwable t)
    {
        if (slf4jLogger != null)
            Slf4j.log(slf4jLogger, level, msg, t);
        else
            julLogger.logp(level, julLogger.getName(), null, msg, t);
    }

    private static boolean isSlf4jPresent()
    {
        try
        {
            Class.forName("org.slf4j.LoggerFactory");
            return true;
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    private static class Slf4j
    {
        static Object getLogger(Class clazz)
        {
            return org.slf4j.LoggerFactory.getLogger(clazz);
        }

        static void log(Object logger, Level level, String msg, Throwable t)
        {
            org.slf4j.Logger slf4j = (org.slf4j.Logger) logger;
            if (level == Level.FINE)
                slf4j.debug(msg);
            else if (level == Level.INFO)
                slf4j.info(msg);
            else
                slf4j.error(msg, t);
        }
    }
}
