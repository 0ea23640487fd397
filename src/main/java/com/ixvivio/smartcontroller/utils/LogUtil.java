/*
 * Forwards messages to the Logger library only when one static level is at or above each method's
 * threshold, so a higher level lets more severities through.
 */
package com.ixvivio.smartcontroller.utils;

import com.orhanobut.logger.Logger;

public class LogUtil {
    private final static int NONE = 0;
    private final static int VERBOSE = 1;
    private final static int DEBUG = 2;
    private final static int INFO = 3;
    private final static int WARN = 4;
    private final static int ERROR = 5;

    /**
     * At NONE (0) every check fails, so nothing is logged; at INFO (3), e, w and i would log but d
     * and v would not.
     */
    private static int level = NONE;

    static public void e(String msg) {

        if (level >= ERROR) {
            Logger.e(msg);
        }
    }

    static public void w(String msg) {

        if (level >= WARN) {
            Logger.w(msg);
        }
    }

    static public void i(String msg) {

        if (level >= INFO)
        {
            Logger.i(msg);
        }
    }

    static public void d(String msg) {

        if (level >= DEBUG) {
            Logger.d(msg);
        }
    }

    static public void v(String msg) {
        if (level >= VERBOSE) {
            Logger.v(msg);
        }
    }
}
