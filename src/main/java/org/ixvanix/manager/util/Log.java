/*
 * Hands out Log4j loggers keyed by the class that will log.
 */
package org.ixvanix.manager.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Log {
	public static Logger getLogger(Class<?> c) {
		return LogManager.getLogger(c);
	}
}
