package com.melrolio.KirkFranklinMusic;

/** PendingIntent request codes; seeded from the clock, so codes of an earlier run are not reused. */
public class RequestCodes {

    private static int code = (int) (System.currentTimeMillis() / 1000);

    public static synchronized int next() {
        return ++code;
    }

}
