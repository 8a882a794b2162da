package org.ixvanix.manager.exception;

import org.ixvanix.manager.exception.ErrorController.ErrorCode;

/**
 * Checked exception carrying an error code and an optional additional message. getMessage()
 * returns the error code's message only; callers append the additional message themselves.
 */
public class UMException extends Exception {
	private static final long serialVersionUID = 1L;

	private final ErrorCode errorCode;
	private final String additionalMessage;

	public UMException(ErrorCode errorCode) {
		this(errorCode, null, null);
	}

	public UMException(ErrorCode errorCode, String additionalMessage) {
		this(errorCode, additionalMessage, null);
	}

	public UMException(ErrorCode errorCode, Throwable cause) {
		this(errorCode, null, cause);
	}

	public UMException(ErrorCode errorCode, String additionalMessage, Throwable cause) {
		// errorCode must not be null; getErrorMessage() on null throws a NullPointerException.
		super(errorCode.getErrorMessage(), cause);
		this.errorCode = errorCode;
		// null becomes "", so callers can append it without a null check, as RepoHistoryFile does.
		this.additionalMessage = additionalMessage == null ? "" : additionalMessage;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	/**
	 * Never null; "" when there is no additional message.
	 */
	public String getAdditionalMessage() {
		return additionalMessage;
	}

	/**
	 * True for the codes that mean an install, update, uninstall or download was canceled.
	 */
	public boolean isCancelException() {
		// errorCode is never null here, because the constructor already dereferenced it.
		switch (errorCode) {
		case INSTALLATION_CANCELED_BY_USER:
		case INSTALLATION_CANCELED_BY_FAILURE:
		case UPDATING_CANCELED_BY_USER:
		case UPDATING_CANCELED_BY_FAILURE:
		case UNINSTALLATION_CANCELED_BY_USER:
		case UNINSTALLATION_CANCELED_BY_FAILURE:
		case CANCELED_DOWNLOADING_PACKAGE_FILE:
			return true;
		default:
			return false;
		}
	}
}
