package com.zenmenex.esign;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;

import com.zenmenex.esign.ZenmenexSettings.LogType;

/**
 * Gives the SDK's log4j loggers at the level of a LogType: AllLog logs everything, ErrorLog errors
 * only, NoLog nothing.
 */
public class ZenmenexLoggerFactory {

    /** The level of loggers made by getLogger(Class); set by the eSignZenmenex constructors. */
    public static LogType logType = LogType.AllLog;

    public static Logger getLogger(Class<?> clazz) {
        return getLogger(clazz, null, logType);
    }

    /**
     * @param clazz the class that logs
     * @param logFile a file to log to as well as the console, or null
     * @param type the level
     * @return the logger
     */
    public static Logger getLogger(Class<?> clazz, String logFile, LogType type) {
        Logger logger = (Logger) LogManager.getLogger(clazz);
        if (logFile != null) {
            FileAppender appender = FileAppender.newBuilder()
                    .setName(clazz.getName() + "-file")
                    .withFileName(logFile)
                    .setLayout(PatternLayout.createDefaultLayout())
                    .build();
            appender.start();
            logger.addAppender(appender);
            logger.setAdditive(true);
        }
        // set after the appender, whose configuration update resets the level
        logger.setLevel(type == LogType.ErrorLog ? Level.ERROR : type == LogType.NoLog ? Level.OFF : Level.ALL);
        return logger;
    }
}
