/*
 * Formats a message for logcat by adding the calling class and method in front and its file and
 * line at the end, then prints it at the given priority. The caller is found by walking the
 * current thread's stack past the run of Logcat frames.
 */
package com.selrevio.imagetransmission.log;

import android.util.Log;

/**
 * logcat打印类
 */
class LogcatPrinter {

    /**
     * Output shape is "Player.start: msg  (Player.java:42)". The space after msg and the one
     * before the parenthesis give two spaces.
     */
    private String buildMessage(String msg) {
        StringBuilder sb = new StringBuilder();
        StackTraceElement[] currentStackTrace = Thread.currentThread().getStackTrace();
        int callerIndex = findCallerIndex(currentStackTrace);
        sb.append(toSimpleName(currentStackTrace[callerIndex].getClassName())).append(".");
        sb.append(currentStackTrace[callerIndex].getMethodName()).append(": ");
        sb.append(msg).append(" ");
        sb.append(" (").append(currentStackTrace[callerIndex].getFileName()).append(":");
        sb.append(currentStackTrace[callerIndex].getLineNumber()).append(")");
        return sb.toString();
    }

    /**
     * find the index of caller
     *
     * @param stackTraces
     * @return index of caller
     */
    private int findCallerIndex(StackTraceElement[] stackTraces) {
        // Returns the first frame after the run of Logcat frames. If no Logcat frame is found, or
        // none follows it, it falls back to index 0.
        boolean loggerFound = false;

        for (int i = 0; i < stackTraces.length; i++) {
            String className = stackTraces[i].getClassName();
            if ( ! loggerFound) {
                if (className.equals(Logcat.class.getName())) {
                    // Logger be found
                    loggerFound = true;
                }
            }
            else {
                // found the caller
                if ( ! className.equals(Logcat.class.getName())) {
                    return i;
                }
            }
        }

        return 0;
    }

    private String toSimpleName(String className) {
        // With no dot, lastIndexOf gives -1 and the whole name is kept. "a.b.Foo" gives "Foo", and
        // a nested class keeps its "Outer$Inner" form.
        int dotIndex = className.lastIndexOf(".");

        return className.substring(dotIndex + 1);
    }

    public void print(int logLevel, String tag, String msg) {
        Log.println(logLevel, tag, buildMessage(msg));
    }
}
