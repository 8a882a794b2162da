package org.ixvanix.manager.exception;

/**
 * Thrown when a shell command or script cannot be run at all.
 */
public class IMShellCommandFail extends Exception {
	/**
	 * Fixed id, so serialized instances stay readable after the class is recompiled.
	 */
	private static final long serialVersionUID = 1L;

	public IMShellCommandFail(String message) {
		super(message);
	}

	public IMShellCommandFail(String message, Throwable cause) {
		super(message, cause);
	}
}
