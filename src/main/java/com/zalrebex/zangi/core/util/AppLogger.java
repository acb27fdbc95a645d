/*
 * Sends each log call to the Android Log API with the calling method's name, file and line
 * prepended. When writeToFile is set, it also appends a timestamped copy to a text file under
 * ChatDataService.baseDir. Each log method returns 0 and does nothing until enabled is set. The
 * file name carries the English three-letter weekday, so at most seven day files exist and each
 * name is reused a week later. Class initialization trims oversized upcoming-day files and deletes
 * tomorrow's file, and the file writes and bulk deletions all hold the shared lock.
 */
package com.zalrebex.zangi.core.util;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import com.zalrebex.zangi.core.services.impl.ChatDataService;

public final class AppLogger {
    /**
     * Both flags start false, so nothing is logged until enabled is set. The log methods reach the
     * file only when enabled and writeToFile are both true.
     */
    public static boolean enabled;
    public static boolean writeToFile;

    /**
     * writeToLogFile and the three bulk deletion methods all hold this lock, so their file
     * operations do not interleave.
     */
    private static final Object lock = new Object();
    /**
     * Fixed to English so the weekday part of file names, such as Mon, does not change with the
     * device language.
     */
    private static final SimpleDateFormat dayFormat = new SimpleDateFormat("EEE", Locale.ENGLISH);
    /**
     * This shared formatter is used only inside the lock in writeToLogFile.
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);

    static {
        // Runs once, when the class is first used. baseDir is read at that moment, so the files
        // cleaned up are the ones under whatever directory it holds then.
        trimOversizedLogs();
        // Tomorrow's name belongs to the file written six days ago. Removing it now means
        // tomorrow's entries start a new file instead of being appended to last week's.
        deleteTomorrowLog();
    }

    /**
     * Returns the result of Log.d, or 0 when disabled. The file copy gets only the tag and
     * message, without the location prefix.
     */
    public static int logDebug(String tag, String msg) {
        if (!enabled) return 0;

        String className = "";
        try {
            // Index 1 of a fresh exception's stack is the method that called this one. It is
            // formatted as method (File.java:line), for example onCreate (MainActivity.java:42).
            // Any failure here leaves the prefix empty.
            StackTraceElement[] stackTaceElements = new Exception().getStackTrace();
            StackTraceElement stackTaceElement = stackTaceElements[1];
            className = stackTaceElement.getFileName();
            if (className == null) className = "";
            className = stackTaceElement.getMethodName() + " (" + className + ":" + stackTaceElement.getLineNumber() + ")";

        } catch (Exception e) {

        }

        writeToLogFile(tag, msg);
        return Log.d(tag, className + " " + msg);
    }

    /**
     * Like logDebug, but the throwable is passed to Log.d. The file copy still holds only the
     * message text, not the stack trace.
     */
    public static int logDebugException(String tag, String msg, Throwable throwable) {
        if (!enabled) return 0;

        String className = "";
        try {
            StackTraceElement[] stackTaceElements = new Exception().getStackTrace();
            StackTraceElement stackTaceElement = stackTaceElements[1];
            className = stackTaceElement.getFileName();
            if (className == null) className = "";
            className = stackTaceElement.getMethodName() + " (" + className + ":" + stackTaceElement.getLineNumber() + ")";

        } catch (Exception e) {

        }

        writeToLogFile(tag, msg);
        return Log.d(tag, className + " " + msg, throwable);
    }

    /**
     * Unlike logDebug, a null msg is replaced with fixed text before both the file and the Log.e
     * output.
     */
    public static int logError(String tag, String msg) {
        if (!enabled) return 0;

        String className = "";
        try {
            StackTraceElement[] stackTaceElements = new Exception().getStackTrace();
            StackTraceElement stackTaceElement = stackTaceElements[1];
            className = stackTaceElement.getFileName();
            if (className == null) className = "";
            className = stackTaceElement.getMethodName() + " (" + className + ":" + stackTaceElement.getLineNumber() + ")";

        } catch (Exception e) {

        }
        if (msg == null) msg = "NullPointerException";

        writeToLogFile(tag, msg);
        return Log.e(tag, className + " " + msg);
    }

    /**
     * Because this forwards to logErrorException, the location prefix names this overload, not the
     * code that called it.
     */
    public static int logError(String tag, String msg, Throwable throwable) {
        return logErrorException(tag, msg, throwable);
    }

    /**
     * Uses the same location lookup and null replacement as logError. The throwable goes to Log.e
     * and is left out of the file.
     */
    public static int logErrorException(String tag, String msg, Throwable throwable) {
        if (!enabled)
            return 0;

        String className = "";
        try {
            StackTraceElement[] stackTaceElements = new Exception().getStackTrace();
            StackTraceElement stackTaceElement = stackTaceElements[1];
            className = stackTaceElement.getFileName();
            if (className == null) className = "";
            className = stackTaceElement.getMethodName() + " (" + className + ":" + stackTaceElement.getLineNumber() + ")";

        } catch (Exception e) {

        }

        if (msg == null) msg = "NullPointerException";
        writeToLogFile(tag, msg);
        return Log.e(tag, className + " " + msg, throwable);
    }

    public static int logWarning(String tag, String msg) {
        if (!enabled)
            return 0;

        String className = "";
        try {
            StackTraceElement[] stackTaceElements = new Exception().getStackTrace();
            StackTraceElement stackTaceElement = stackTaceElements[1];
            className = stackTaceElement.getFileName();
            if (className == null) className = "";
            className = stackTaceElement.getMethodName() + " (" + className + ":" + stackTaceElement.getLineNumber() + ")";

        } catch (Exception e) {

        }
        writeToLogFile(tag, msg);
        return Log.w(tag, className + " " + msg);
    }

    /**
     * Replaces a null msg like logError does, at info level.
     */
    public static int logInfo(String tag, String msg) {
        if (!enabled)
            return 0;

        String className = "";
        try {
            StackTraceElement[] stackTaceElements = new Exception().getStackTrace();
            StackTraceElement stackTaceElement = stackTaceElements[1];
            className = stackTaceElement.getFileName();
            if (className == null) className = "";
            className = stackTaceElement.getMethodName() + " (" + className + ":" + stackTaceElement.getLineNumber() + ")";

        } catch (Exception e) {

        }

        if (msg == null) msg = "NullPointerException";
        writeToLogFile(tag, msg);
        return Log.i(tag, className + " " + msg);
    }

    /**
     * Does not replace a null msg itself, and the throwable reaches only Log.i.
     */
    public static int logInfoException(String tag, String msg, Throwable throwable) {
        if (!enabled) return 0;

        String className = "";
        try {
            StackTraceElement[] stackTaceElements = new Exception().getStackTrace();
            StackTraceElement stackTaceElement = stackTaceElements[1];
            className = stackTaceElement.getFileName();
            if (className == null) className = "";
            className = stackTaceElement.getMethodName() + " (" + className + ":" + stackTaceElement.getLineNumber() + ")";

        } catch (Exception e) {

        }
        writeToLogFile(tag, msg);
        return Log.i(tag, className + " " + msg, throwable);
    }

    public static int logVerbose(String tag, String msg) {
        if (!enabled)
            return 0;

        String className = "";
        try {
            StackTraceElement[] stackTaceElements = new Exception().getStackTrace();
            StackTraceElement stackTaceElement = stackTaceElements[1];
            className = stackTaceElement.getFileName();
            if (className == null) className = "";
            className = stackTaceElement.getMethodName() + " (" + className + ":" + stackTaceElement.getLineNumber() + ")";
        } catch (Exception e) {

        }
        writeToLogFile(tag, msg);
        return Log.v(tag, className + " " + msg);
    }

    /**
     * Opens the day's file in append mode for each message and closes it afterwards, so no handle
     * stays open between calls. When called directly it checks only writeToFile, not enabled.
     */
    public static void writeToLogFile(String tag, String msg) {
        if (!writeToFile)
            return;

        FileWriter writer = null;
        synchronized (lock) {
            try {
                // On FileNotFoundException the parent directories are created and the open is
                // retried once. A second failure falls through to the IOException handler, which
                // only prints the stack trace.
                try {
                    writer = new FileWriter(getLogFilePath(), true);
                } catch (FileNotFoundException e) {
                    File file = new File(getLogFilePath());
                    File dir = file.getParentFile();
                    if (!dir.exists())
                        dir.mkdirs();
                    writer = new FileWriter(getLogFilePath(), true);
                }

                // A null msg is replaced here. logDebug, logWarning and logVerbose
                // do not replace null before this call.
                if (msg == null) msg = "NullPointerException";
                // Each entry ends with exactly one newline, so a message that already ends in a
                // newline does not produce a blank line.
                if (!msg.endsWith("\n")) {
                    msg += "\n";
                }
                // Entry layout is timestamp, tag and message, separated by single spaces.
                writer.write(timestampFormat.format(new Date()) + " " + tag + " " + msg);
                writer.flush();
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The day name comes from the current date at call time, so a write after midnight goes to the
     * next weekday's file, for example log_Tue.txt after log_Mon.txt.
     */
    public static String getLogFilePath() {
        return ChatDataService.baseDir + "/log_" + dayFormat.format(new Date()) + ".txt";
    }

    /**
     * Uses the same naming with a caller-supplied part before the weekday, giving
     * log_<name>_<day>.txt. The trimming and deletion methods here never build these names.
     */
    public static String getLogFilePathForName(String name) {
        return ChatDataService.baseDir + "/log_" + name + "_" + dayFormat.format(new Date()) + ".txt";
    }

    /**
     * The date is advanced before each check, so the five iterations (i from 0 to 4) examine the
     * files for one to five days ahead and never today's. Each one over the size limit is deleted.
     */
    public static void trimOversizedLogs() {
        Calendar calendar = Calendar.getInstance();
        synchronized (lock) {
            for (int i = 0; i <= 4; i++) {
                // On next day...
                calendar.add(Calendar.DATE, 1);

                String filename = ChatDataService.baseDir + "/log_" + dayFormat.format(calendar.getTime()) + ".txt";

                if (isLogOversized(filename))
                    deleteLogFile(filename);
            }
        }
    }

    /**
     * The eight iterations cover one to eight days ahead. Day seven has today's weekday and day
     * eight repeats tomorrow's, so each of the seven day files, today's included, is removed.
     */
    public static void deleteWeekOfLogs() {
        Calendar calendar = Calendar.getInstance();
        synchronized (lock) {
            for (int i = 0; i <= 7; i++) {
                // On next day...
                calendar.add(Calendar.DATE, 1);

                String filename = ChatDataService.baseDir + "/log_" + dayFormat.format(calendar.getTime()) + ".txt";
                deleteLogFile(filename);
            }
        }
    }

    /**
     * Removes only the single file for tomorrow, whatever its size.
     */
    public static void deleteTomorrowLog() {
        synchronized (lock) {
            Calendar calendar = Calendar.getInstance();
            // On next day...
            calendar.add(Calendar.DATE, 1);

            String filename = ChatDataService.baseDir + "/log_" + dayFormat.format(calendar.getTime()) + ".txt";

            deleteLogFile(filename);
        }
    }

    /**
     * The test is strictly greater than 2097152 bytes, so a file of exactly 2 MB is kept. A
     * missing file counts as not oversized.
     */
    public static boolean isLogOversized(String filename) {
        File file = new File(filename);
        return file.exists() && file.length() > 2 * 1024 * 1024; // 2 MB
    }

    /**
     * The result of delete is ignored, so a file that cannot be removed stays without any report.
     */
    public static void deleteLogFile(String filename) {
        File file = new File(filename);
        if (file.exists())
            file.delete();
    }

    /**
     * A space follows every part, the last included, so ("a", "b") gives "a b ". A null part
     * becomes the text null.
     */
    private static String joinWithSpaces(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(part);
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Because the text is logged through logInfo, the location prefix names this method rather
     * than its caller.
     */
    public static void logInfoParts(String tag, String... parts) {
        logInfo(tag, joinWithSpaces(parts));
    }
}
