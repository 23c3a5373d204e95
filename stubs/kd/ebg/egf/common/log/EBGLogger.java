/*
 * Stand-in for the gateway framework's logger, over slf4j.
 */
package kd.ebg.egf.common.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EBGLogger {
    private static final EBGLogger INSTANCE = new EBGLogger(LoggerFactory.getLogger(EBGLogger.class));

    private final Logger logger;

    private EBGLogger(Logger logger) {
        this.logger = logger;
    }

    public static EBGLogger getInstance() {
        return INSTANCE;
    }

    public EBGLogger getLogger(Class<?> clazz) {
        return new EBGLogger(LoggerFactory.getLogger(clazz));
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void info(String format, Object... args) {
        logger.info(format, args);
    }

    /**
     * A line that marks the start of a business step.
     */
    public void infoIndex(String msg) {
        logger.info("[index] {}", msg);
    }

    public void error(String msg, Throwable e) {
        logger.error(msg, e);
    }

    public void error(String format, Object... args) {
        logger.error(format, args);
    }
}
