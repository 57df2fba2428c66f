/*
 * Writes timestamped lines to a new text file in a XeomaLog folder under a given path. The
 * constructor creates the folder and the file; writeLogMessage appends while logging is enabled,
 * and the text reaches disk on flush or close.
 */
package com.zenlalin.xeoma;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class DebugLogger {
    private static final String LOG_FILE_EXTENSION = ".txt";
    private static final String XEOMA_LOG_FOLDER_NAME = "XeomaLog";

    private FileWriter logWriter;
    private boolean isLoggingEnabled = true;

    DebugLogger(String logFolderPath) {
        boolean logCreated = true;

        logFolderPath += File.separator + XEOMA_LOG_FOLDER_NAME;

        File logFolder = new File(logFolderPath);

        // mkdir creates only the last folder, so the given path must already exist; if it fails,
        // no writer is opened and every later call does nothing.
        if (!logFolder.exists())
            logCreated = logFolder.mkdir();

        if (logCreated) {
            String logFilePath = logFolderPath + File.separator + generateLogFileName();

            try {
                // An existing file with the same name, from a start within the same second, is
                // overwritten.
                logWriter = new FileWriter(logFilePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    void writeLogMessage(String message) {
        if (isLoggingEnabled && logWriter != null) {
            String timeStamp = generateLogTimeStamp();

            try {
                // Each line is the timestamp, two tabs, the message and a newline.
                logWriter.write(timeStamp + "\t\t" +  message + "\n");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    void flush() {
        if (logWriter != null) {
            try {
                logWriter.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    void close() {
        if (logWriter != null) {
            try {
                logWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    void setLoggerEnabled(boolean loggerEnabled) {
        // Only writeLogMessage checks this flag; flush and close still run.
        isLoggingEnabled = loggerEnabled;
    }

    private String generateLogFileName() {
        String timeStamp = generateLogTimeStamp();

        // Non-word characters are stripped, so "2024.01.02 15:04:05" becomes "20240102150405.txt".
        timeStamp = timeStamp.replaceAll("\\W", "");

        return timeStamp.concat(LOG_FILE_EXTENSION);
    }

    private String generateLogTimeStamp() {
        String timeStampPattern = "yyyy.MM.dd HH:mm:ss";
        // Locale.US keeps the digits and separators fixed whatever the device locale.
        SimpleDateFormat sdfDate = new SimpleDateFormat(timeStampPattern, Locale.US);
        Date now = new Date();

        return sdfDate.format(now);
    }
}
