package org.ixvanix.manager.exception;

/**
 * One line of a component's progress log.
 */
public class ProgressLog {
	public enum LogType {
		INFO, ERROR
	}

	/**
	 * Both fields are final, so an entry never changes after it is created.
	 */
	private final String message;
	private final LogType logType;

	public ProgressLog(String message, LogType logType) {
		this.message = message;
		this.logType = logType;
	}
}
