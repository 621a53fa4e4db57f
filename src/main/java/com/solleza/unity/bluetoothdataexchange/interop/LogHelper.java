/*
 * Writes debug, warning and error entries to the Android log under one fixed tag. Each level has a
 * String overload that does the work, plus Class and Object overloads that reduce their argument
 * to a simple class name and delegate to it. A null message or class name becomes the text "null"
 * before logging.
 */
package com.solleza.unity.bluetoothdataexchange.interop;

import android.util.Log;

public class LogHelper {
    public static final String LOG_TAG = "BluetoothDataExchange";
    /**
     * This is a compile-time constant and is false, so the class name is worked out but left out
     * of every entry.
     */
    public static final boolean INCLUDE_CLASS = false;

    public static void log(String message, String clazz) {
        message = message == null ? "null" : message;
        clazz = clazz == null ? "null" : clazz;

        // With the flag on, message "ready" and class "Server" log as "(Server) ready"; with it
        // off they log as "ready".
        if (INCLUDE_CLASS) {
            Log.d(LOG_TAG, "(" + clazz + ") " + message);
        } else {
            Log.d(LOG_TAG, message);
        }
    }

    public static void log(String message, Class<?> cls) {
        log(message, getSimpleName(cls));
    }

    public static void log(String message, Object obj) {
        log(message, getSimpleName(obj));
    }

    public static void logWarning(String message, String clazz) {
        message = message == null ? "null" : message;
        clazz = clazz == null ? "null" : clazz;

        if (INCLUDE_CLASS) {
            Log.w(LOG_TAG, "(" + clazz + ") " + message);
        } else {
            Log.w(LOG_TAG, message);
        }
    }

    public static void logWarning(String message, Object obj) {
        logWarning(message, getSimpleName(obj));
    }

    public static void logWarning(String message, Class<?> cls) {
        logWarning(message, getSimpleName(cls));
    }

    public static void logError(String message, String clazz, Throwable throwable) {
        message = message == null ? "null" : message;
        clazz = clazz == null ? "null" : clazz;

        if (INCLUDE_CLASS) {
            // The throwable is handed to Log.e, which adds its stack trace to the entry.
            Log.e(LOG_TAG, "(" + clazz + ") " + message, throwable);
        } else {
            Log.e(LOG_TAG, message, throwable);
        }
    }

    public static void logError(String message, Class<?> cls, Throwable throwable) {
        logError(message, getSimpleName(cls), throwable);
    }

    public static void logError(String message, Object obj, Throwable throwable) {
        logError(message, getSimpleName(obj), throwable);
    }

    /**
     * This uses the runtime class of the instance, so a Class object whose static type is Object
     * logs as "Class".
     */
    private static String getSimpleName(Object obj) {
        return obj == null ? "null" : obj.getClass().getSimpleName();
    }

    private static String getSimpleName(Class<?> cls) {
        return cls == null ? "null" : cls.getSimpleName();
    }
}
