/*
 * Static logging front end. Every v/d/i/w/e overload funnels into log. log first passes the line
 * to a LogWriter for file output, created only when file writing is switched on. It then passes
 * the line to a shared LogcatPrinter for logcat. Two static switches steer this: file writing is
 * off until setWriteLogEnabled turns it on, and the logcat switch silences every level below ERROR
 * while errors still print. Each public method calls log inside this class, so the stack walk in
 * the printer and the writer can skip all Logcat frames and land on the app's own caller.
 */
package com.selrevio.imagetransmission.log;

/**
 * logcat 日志打印控制类
 */
public class Logcat {

    /**
     * These values equal the android.util.Log priority constants, so they pass straight to
     * Log.println and to the writer's level names.
     */
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int ASSERT = 7;

    /**
     * Folder name the file writer places between the external storage root and the process folder.
     */
    public static final String LOG_FOLDER = "SLog";
    private static final String PROCESS_NAME = "com.selrevio.imagetransmission";
    private static final String TAG = "Logcat";

    private Logcat() {
    }

    //日志打印开关, 用于方便切换日志环境控制
    private static boolean sLogEnable = true;

    public static void setLogEnable(boolean enable) {
        sLogEnable = enable;
    }

    /**
     * 判断Log是否可打印
     */
    public static boolean isLogEnable() {
        return sLogEnable;
    }

    //写日志文件开关
    private static boolean sWriteLogEnable = false;
    private static final LogcatPrinter sLogcatPrinter = new LogcatPrinter();
    private static LogWriter sLogWriter;

    /**
     * 判断写日志文件是否可打印
     */
    public static boolean isWriteLogEnabled() {
        return sWriteLogEnable;
    }

    /**
     * 设置是否写日志文件
     */
    public static void setWriteLogEnabled(boolean enable) {
        sWriteLogEnable = enable;
        // The writer is built only once; later calls just flip the switch, and switching off keeps
        // the writer for later reuse.
        if (sWriteLogEnable && sLogWriter == null) {
            sLogWriter = new LogWriter(PROCESS_NAME, null);
        }
    }

    /**
     * 写日志文件
     * @param fileNamePrefix 日志名前缀.
     * @param enable         是否写日志文件.
     */
    public static void setWriteLogEnabled(String fileNamePrefix, boolean enable) {
        sWriteLogEnable = enable;
        // A prefix given after the writer already exists has no effect, because the writer's file
        // name was fixed when it was built.
        if (sWriteLogEnable && sLogWriter == null) {
            sLogWriter = new LogWriter(PROCESS_NAME, fileNamePrefix);
        }
    }

    // VERBOSE[详细日志]
    public static void v(String info) {
        log(VERBOSE, TAG, info);
    }

    public static void v(String tag, String info) {
        log(VERBOSE, tag, info);
    }

    // DEBUG[调试日志]
    public static void d(String info) {
        log(DEBUG, TAG, info);
    }

    public static void d(String tag, String info) {
        log(DEBUG, tag, info);
    }

    public static void d(String tag, String info, Throwable e) {
        StringBuilder sb = new StringBuilder();
        // Only the stack frames are logged, one per line after the bracketed info, for example
        // "[open failed]a.B.c(B.java:10)\n". The throwable's own message is not included.
        for (int i = 0, iLen = e.getStackTrace().length; i < iLen; i++) {
            sb.append(e.getStackTrace()[i].toString()).append("\n");
        }
        log(DEBUG, tag, "[" + info + "]" + sb);
    }

    // INFO[普通]
    public static void i(String info) {
        log(INFO, TAG, info);
    }

    public static void i(String tag, String info) {
        log(INFO, tag, info);
    }

    // WARN[警告]
    public static void w(String info) {
        log(WARN, TAG, info);
    }

    public static void w(String tag, String info) {
        log(WARN, tag, info);
    }

    // ERROR[错误日志]
    public static void e(String info) {
        log(ERROR, TAG, info);
    }

    public static void e(String tag, String info) {
        log(ERROR, tag, info);
    }

    public static void e(String tag, String info, Throwable e) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0, iLen = e.getStackTrace().length; i < iLen; i++) {
            sb.append(e.getStackTrace()[i].toString()).append("\n");
        }
        log(ERROR, tag, "[" + info + "]" + sb);
    }

    private static void log(int logLevel, String tag, String message) {

        // File output runs before the logcat check, so lines still reach the file while logcat
        // output is switched off.
        if (sWriteLogEnable & sLogWriter != null) {
            sLogWriter.write(logLevel, tag, message);
        }

        // Log Level 不是error,并且没有Log开关, 不打印Log到logcat
        if (logLevel < ERROR && !isLogEnable()) {
            return;
        }
        //写入调用者信息,比如类名,方法,行数等
        sLogcatPrinter.print(logLevel, tag, message);
    }

}
