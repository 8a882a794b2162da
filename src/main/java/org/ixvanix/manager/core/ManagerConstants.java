package org.ixvanix.manager.core;

/**
 * Constants only, with no state.
 */
public class ManagerConstants {
	/**
	 * Name prefix of the package manager jars (PackageManagerV2.jar, PackageManagerV2-cli.jar).
	 */
	public static final String MANAGER_BINARY_NAME = "PackageManagerV2";
}
