/*
 * A Timber tree that writes log calls to a logback rolling file rather than the Android log.
 * configureLogger builds a file appender in LOGFILE_DIR, attaches it to the SLF4J root logger and
 * sets the root threshold. log forwards each message, prefixed with its tag, to a static logger at
 * the matching level. setLogLevel changes which levels the root lets through, and restartLog
 * deletes the current file and rebuilds the setup.
 */
package com.garnoren.pcmmanager.util;

import android.util.Log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.util.StatusPrinter;

import java.io.File;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import timber.log.Timber;

public class FileLogTree extends Timber.DebugTree {

    /**
     * Messages through this logger are filtered by the root level, so at the default WARN the
     * Timber.d and Timber.i calls are not written.
     */
    private static Logger mLogger = LoggerFactory.getLogger(FileLogTree.class);
    /**
     * An Android priority, which setLogLevel maps to a logback level.
     */
    public static final int DEFAULT_LOG_LEVEL = Log.WARN;

    private PCMManagerApp application;

    public FileLogTree(PCMManagerApp application) {
        super();
        this.application = application;
        configureLogger();
    }

    public void configureLogger() {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // reset() drops appenders attached earlier, so calling this again from restartLog does not
        // write each line twice.
        context.reset();

        RollingFileAppender<ILoggingEvent> rfAppender = new RollingFileAppender<ILoggingEvent>();
        rfAppender.setContext(context);
        rfAppender.setAppend(true);
        rfAppender.setFile(application.LOGFILE_DIR + "/log.txt");

        TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<ILoggingEvent>();
        rollingPolicy.setContext(context);
        // The %d{yyyyMMdd} token makes the policy roll log.txt over once a day into a dated file,
        // and setMaxHistory(3) keeps three of those periods.
        rollingPolicy.setFileNamePattern(application.LOGFILE_DIR + "/log-%d{yyyyMMdd}.txt");
        rollingPolicy.setMaxHistory(3);
        // The policy gets its parent appender before start(), and the appender is started only
        // after both the policy and the encoder are set.
        rollingPolicy.setParent(rfAppender);
        rollingPolicy.start();

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setCharset(Charset.forName("UTF-8"));
        encoder.setPattern("%date %level [%thread] %msg%n");
        encoder.start();

        rfAppender.setRollingPolicy(rollingPolicy);
        rfAppender.setEncoder(encoder);
        rfAppender.start();

        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        root.addAppender(rfAppender);

        // Apply the default log level
        setLogLevel(DEFAULT_LOG_LEVEL);

        // print any status messages (warnings, etc) encountered in logging config
        StatusPrinter.print(context);
    }

    public void restartLog() {
        File logFile = new File(application.LOGFILE_DIR, "log.txt");
        // The setup is rebuilt only when the delete succeeds; if the file is missing or cannot be
        // deleted, the existing appender keeps running.
        boolean deleted = logFile.delete();
        if (deleted) {
            configureLogger();
        }
    }

    public void setLogLevel(int priority) {
        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        // Example: Log.WARN maps to Level.WARN, while Log.ERROR, Log.ASSERT and any unknown value
        // fall to the default and set ERROR.
        switch(priority) {
            case Log.VERBOSE:
                root.setLevel(Level.TRACE);
                break;
            case Log.DEBUG:
                root.setLevel(Level.DEBUG);
                break;
            case Log.INFO:
                root.setLevel(Level.INFO);
                break;
            case Log.WARN:
                root.setLevel(Level.WARN);
                break;
            default:
                root.setLevel(Level.ERROR);
        }
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        // Example: tag "CS" with message "x" is written as "CS: x".
        message = tag + ": " + message;

        switch (priority) {
            case Log.VERBOSE:
                mLogger.trace(message);
                break;
            case Log.DEBUG:
                mLogger.debug(message);
                break;
            case Log.INFO:
                mLogger.info(message);
                break;
            case Log.WARN:
                mLogger.warn(message);
                break;
            case Log.ERROR:
                mLogger.error(message);
                break;
            // Assert-level calls are not written, and neither is any priority outside the listed
            // cases, since there is no default branch.
            case Log.ASSERT:
                break;
        }
    }
}
