/*
 * Holds console text; the licence notice takes the accept-license flag's spelling from CLIOptions.
 */
package org.ixvanix.packagemanager.cli;

public class CLIMessages {

	public static final String AGREEMENT_LICENSE = "You must accept the licences of these packages to install them."
			+ " Run the command again with " + CLIOptions.OPTIONS_BOOLEAN.ACCEPT_LICENSE.getOption() + ".";
}
