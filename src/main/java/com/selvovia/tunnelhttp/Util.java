package com.selvovia.tunnelhttp;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Small helpers shared by the tunnel classes. */
public class Util
{
    /* The number in str, or defaultValue when str is null or no number. */
    public static int str2int(String str, int defaultValue)
    {
        try
        {
            return Integer.parseInt(str.trim());
        }
        catch (NullPointerException | NumberFormatException e)
        {
            return defaultValue;
        }
    }

    /* The current date and time as text. */
    public static String getTime()
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /* Sleep for ms milliseconds; an interrupt just ends the sleep. */
    public static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        { }
    }

    /* Times a step: stop() tells whether it finished within the timeout since the last start(). */
    public static class Watchdog
    {
        private final long timeoutMs;
        private long startTime;

        public Watchdog(long timeoutMs)
        {
            this.timeoutMs = timeoutMs;
        }

        public void start()
        {
            startTime = System.currentTimeMillis();
        }

        /* False when more than the timeout has passed since start(). */
        public boolean stop()
        {
            return System.currentTimeMillis() - startTime <= timeoutMs;
        }
    }
}
