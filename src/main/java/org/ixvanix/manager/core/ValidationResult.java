package org.ixvanix.manager.core;

/**
 * Build Validation Result class
 *
 */
public class ValidationResult {

	/**
	 * Cache path
	 */
	private String cachePath;

	/**
	 * Last modified date
	 */
	private String lastModifiedDate;

	/**
	 * Both values are stored as given, with no check for null or format.
	 */
	public ValidationResult(String cache, String last) {
		this.cachePath = cache;
		this.lastModifiedDate = last;
	}

	public String getCachePath() {
		return cachePath;
	}

	public String getLastModifiedDate() {
		return lastModifiedDate;
	}
}
