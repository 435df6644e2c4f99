package com.selrevio.imagetransmission.log;

import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * write log message to file
 */
class LogWriter {
    /**
     * File I/O runs on this handler's thread, so callers never block on disk and messages are
     * appended in send order.
     */
    private WriterHandler handler;
    private Date date;
    private SimpleDateFormat dateFormat;

    /**
     * Create a new <tt>LogWriter</tt>.
     *
     * @param processName process name to specified the log file.
     * @param accountName file name prefix of the log file, can be null.
     */
    public LogWriter(String processName, String accountName) {
        // A null or empty name would produce an empty directory level in the log path.
        if (TextUtils.isEmpty(processName)) {
            processName = "siyi";
        }
        this.date = new Date();
        this.dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

        HandlerThread thread = new HandlerThread("LogWriter");
        thread.start();
        this.handler = new WriterHandler(thread.getLooper(), processName,
                accountName);
    }

    /**
     * find the index of caller
     *
     * @param stackTraces
     * @return index of caller
     */
    private int findCallerIndex(StackTraceElement[] stackTraces) {
        // Returns the first frame after the run of Logcat frames, skipping getStackTrace,
        // LogWriter.write and Logcat's own methods. If Logcat never appears, it falls back to
        // frame 0 of the array.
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

    /**
     * With no dot, lastIndexOf gives -1 and the whole name is kept; "a.b.Outer$Inner" becomes
     * "Outer$Inner".
     */
    private String toSimpleName(String className) {
        int dotIndex = className.lastIndexOf(".");

        return className.substring(dotIndex + 1);
    }

    /**
     * Cases use android.util.Log constants, so Logcat's level values must stay equal to them.
     */
    private String levelName(int level) {
        switch (level) {
            case Log.VERBOSE: return "VERBOSE";
            case Log.DEBUG: return "DEBUG";
            case Log.INFO: return "INFO";
            case Log.WARN: return "WARN";
            case Log.ERROR: return "ERROR";
            case Log.ASSERT: return "ASSERT";
            default: return "UNKNOWN";
        }
    }

    /**
     * Build logs from tag, message and stack traces, put them to the working
     * queue.
     *
     * @param level   Log level(see Log.java)
     * @param tag     Tag in log
     * @param message The actual message be logged.
     */
    public void write(int level, String tag, String message) {
        StringBuilder sb = new StringBuilder();

        // date and dateFormat are reused for every call instead of being allocated each time, so
        // callers on different threads take turns with them.
        synchronized (this.dateFormat) {
            this.date.setTime(System.currentTimeMillis());
            // MM-dd HH:mm:ss.SSS pid-tid LEVEL/tag: File.java[line]: Class.method message
            sb.append(this.dateFormat.format(this.date));
        }
        sb.append(" ");
        sb.append(android.os.Process.myPid());
        sb.append("-");
        sb.append(android.os.Process.myTid());
        sb.append(" ");
        sb.append(levelName(level));
        sb.append("/");
        sb.append(tag);
        sb.append(": ");
        StackTraceElement[] currentStackTrace = Thread.currentThread().getStackTrace();
        int callerIndex = findCallerIndex(currentStackTrace);
        sb.append(currentStackTrace[callerIndex].getFileName()).append("[");
        sb.append(currentStackTrace[callerIndex].getLineNumber()).append("]: ");
        sb.append(toSimpleName(currentStackTrace[callerIndex].getClassName()))
                .append(".");
        sb.append(currentStackTrace[callerIndex].getMethodName()).append(" ");
        sb.append(message).append("\n");

        // send message
        this.handler.sendMessage(this.handler.obtainMessage(1, sb.toString()));
    }

    private static class WriterHandler extends Handler {
        private final String fileNamePrefix;
        private final String processName;
        private final SimpleDateFormat fileNameFormat;
        private String filePath;

        public WriterHandler(Looper looper, String processName, String fileNamePrefix) {
            super(looper);
            this.processName = processName;
            this.fileNameFormat = new SimpleDateFormat("yyyyMMddHHmmss",
                    Locale.getDefault());
            this.fileNamePrefix = fileNamePrefix;
            // The path is fixed at creation with a seconds timestamp and changes only when
            // rollFile rolls over.
            this.filePath = this.buildFilePath(this.fileNamePrefix);
        }

        private String buildFilePath(String accountName) {
            StringBuilder sb = new StringBuilder();

            // <external storage>/SLog/<processName>/[prefix_]yyyyMMddHHmmss.log
            sb.append(Environment.getExternalStorageDirectory().getAbsolutePath()).append(File.separator);
            sb.append(Logcat.LOG_FOLDER).append(File.separator);
            sb.append(this.processName).append(File.separator);

            Date date = new Date(System.currentTimeMillis());
            if (accountName != null && !accountName.isEmpty()) {
                sb.append(accountName).append("_");
            }
            sb.append(this.fileNameFormat.format(date));
            sb.append(".log");

            Log.d("LogWriter", sb.toString());
            return sb.toString();
        }

        /**
         * Parent directories are created on every write, in case they were removed while the app
         * runs.
         */
        private File rollFile(String filePath) {
            File logFile = new File(filePath);
            File path = logFile.getParentFile();
            if (path != null && !path.exists()) {
                path.mkdirs();
            }

            // The size check runs before appending, so a file can pass 10 * 1024 * 1024 =
            // 10,485,760 bytes by up to one message. The new file takes its name from the current
            // time.
            if (logFile.length() > 10 * 1024 * 1024) {
                // Change filePath if file size is bigger than 10M
                this.filePath = this.buildFilePath(this.fileNamePrefix);
                return new File(this.filePath);
            }

            return logFile;
        }

        @Override
        public void handleMessage(Message msg) {
            String message = (String) msg.obj;

            // While logcat output is on, every file line is also echoed to logcat under the tag
            // LogWriter.
            if (Logcat.isLogEnable()) {
                Log.d("LogWriter", message);
            }

            File logFile = this.rollFile(this.filePath);

            // write message to file
            FileWriter writer = null;
            try {
                // Opened in append mode and closed after each message, so every line is on disk
                // before the next message is handled.
                writer = new FileWriter(logFile, true);
                writer.append(message);
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                }
            }
        }
    }
}
