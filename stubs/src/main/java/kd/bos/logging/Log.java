/*
 * Stand-in of the host platform's Log: hands each message on to SLF4J.
 */
package kd.bos.logging;

import org.slf4j.Logger;

public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String msg, Object... args) {
        logger.info(msg, args);
    }

    public void error(String msg, Object... args) {
        logger.error(msg, args);
    }
}
