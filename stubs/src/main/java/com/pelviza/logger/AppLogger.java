// Stand-in for the host program's application logger, over slf4j.
package com.pelviza.logger;

import org.slf4j.LoggerFactory;

public class AppLogger {

	public static void logError(String message, Throwable throwable, Class<?> source) {
		LoggerFactory.getLogger(source).error(message, throwable);
	}
}
