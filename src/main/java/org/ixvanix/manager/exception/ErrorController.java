/*
 * UMException takes its message from the chosen code, so each text here is exactly what
 * getMessage() returns for that code. The last code is held in a single static field shared by
 * every thread, and each setError call overwrites it with no history kept.
 */
package org.ixvanix.manager.exception;

/**
 * Error codes with their user messages, and the last error recorded by the install process.
 */
public class ErrorController {

	/**
	 * UMException.isCancelException treats exactly the seven codes with CANCELED in their names as
	 * cancellations, so a new cancel code has to be added to that switch as well.
	 */
	public enum ErrorCode {
		// general
		INTERNAL_ERROR("An internal error occurred."),
		CANNOT_CREATE_TEMP_FILE("Cannot create a temporary file."),
		CANNOT_READ_FILE("Cannot read the file."),
		CANNOT_WRITE_FILE("Cannot write the file."),
		CANNOT_UNZIP_FILE("Cannot extract the archive file."),
		CANNOT_DOWNLOAD_FILE("Cannot download the file."),

		// repository
		INVALID_REPO_URL_FORMAT("The repository URL is not valid."),
		FAILED_TO_DOWNLOAD_REPO_CONFIG_FILE("Failed to download the repository configuration file. Please check the repository URL and your network."),
		FAILED_TO_LOAD_REPO_CONFIG_FILE("Failed to read the repository configuration file."),
		PACKAGE_NOT_FOUND("The package cannot be found."),

		// extension repositories
		REPOSITORY_NAME_IS_EMPTY("The repository name is empty."),
		REPOSITORY_URL_IS_EMPTY("The repository URL is empty."),
		DUPLICATED_EXTENSION_REPOSITORY_NAME("An extension repository with the same name already exists."),
		DUPLICATED_EXTENSION_REPOSITORY("An extension repository with the same URL already exists."),
		FAILED_TO_LOAD_EXTENSION_REPOSITORY("Failed to load the extension repository. Please check your extension server."),
		INVALID_EXTENSION_REPOSITORY("The extension repository is not valid: no package list found."),

		// install
		FAILED_TO_INSTALL("Failed to install."),
		FAILED_TO_UPDATE("Failed to update."),
		/**
		 * The downloader throws this when a download result has no error but a negative size, with
		 * the package name as the additional message.
		 */
		FAILED_TO_DOWNLOAD_PACKAGE_FILE("Failed to download the package file."),
		/**
		 * The downloader throws this when the monitor is canceled, either while it polls the
		 * download or after the archive is in place.
		 */
		CANCELED_DOWNLOADING_PACKAGE_FILE("Downloading the package file was canceled."),
		DEPENDENT_PKGS_NOT_INSTALLED("Packages this package depends on are not installed."),
		FAILED_TO_INSTALL_FILES_TO_TARGET_FOLDER("Failed to install the files into the target folder."),
		FAILED_TO_WRITE_PACKAGE_INSTALL_LIST_FILE("Failed to write the list of installed files of the package."),
		MISSING_FILES_WHICH_ARE_NOT_INSTALLED_FOUND("Some files of the package were not installed."),
		INSTALL_SCRIPT_ERROR("The install script of the package failed."),
		SAVING_REMOVE_SCRIPT_FAILED("Failed to keep the remove script of the package."),
		FAILED_TO_CREATE_SHORTCUT_SCRIPT_FILE("Failed to create the shortcut script file."),
		INSTALLATION_CANCELED_BY_USER("The installation was canceled by the user."),
		INSTALLATION_CANCELED_BY_FAILURE("The installation was canceled because of a failure."),
		UPDATING_CANCELED_BY_USER("The update was canceled by the user."),
		UPDATING_CANCELED_BY_FAILURE("The update was canceled because of a failure."),

		// uninstall
		FAILED_TO_UNINSTALL("Failed to uninstall."),
		PACKAGE_INSTALL_LIST_FILE_NOT_FOUND("The list of installed files of the package cannot be found."),
		FAILED_TO_READ_PACKAGE_INSTALL_LIST_FILE("Failed to read the list of installed files of the package."),
		REMOVE_SCRIPT_ERROR("The remove script of the package failed."),
		UNINSTALLATION_CANCELED_BY_USER("The uninstallation was canceled by the user."),
		UNINSTALLATION_CANCELED_BY_FAILURE("The uninstallation was canceled because of a failure."),

		// self update
		NO_MANAGER("The package manager package is not in the repository."),
		CANNOT_DOWNLOAD_MANAGER("Cannot download the new package manager."),
		CANNOT_UNPACK_MANAGER("Cannot extract the new package manager."),
		CANNOT_EXECUTE_MANAGER("Cannot start the new package manager.");

		/**
		 * Fixed when the constant is created; UMException passes it to Exception as the message
		 * and keeps the additional text apart.
		 */
		private final String errorMessage;

		ErrorCode(String errorMessage) {
			this.errorMessage = errorMessage;
		}

		public String getErrorMessage() {
			return errorMessage;
		}
	}

	/**
	 * volatile makes a write from an install thread visible to other threads at once; the field
	 * stays null until the first setError.
	 */
	private static volatile ErrorCode lastError = null;

	/**
	 * A later error replaces an earlier one, and a null argument clears the recorded code.
	 */
	public static void setError(ErrorCode errorCode) {
		lastError = errorCode;
	}
}
