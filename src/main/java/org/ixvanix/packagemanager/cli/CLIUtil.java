package org.ixvanix.packagemanager.cli;

import org.ixvanix.manager.core.config.Config;
import org.ixvanix.manager.core.config.ProxyConfigFile;
import org.ixvanix.manager.exception.UMException;
import org.ixvanix.packagemanager.cli.CLIOptions.OPTIONS_HAS_VALUE;

public class CLIUtil {

	/**
	 * Applies "--proxy host:port" to the config as a manual proxy for this run. Must run after
	 * config.init(), which reloads proxy.conf. Does nothing when no proxy is given.
	 *
	 * @throws IllegalArgumentException when the value is not host:port
	 */
	public static void loadProxySettings(Config config, CLIOptions options) throws UMException {
		String proxy = options.getOptionsValue(OPTIONS_HAS_VALUE.PROXY);
		if (proxy == null) {
			return;
		}
		// Splits at the last colon: "proxy.local:8080" gives host "proxy.local" and port "8080".
		// ":8080", "host:" and a value with no colon are rejected. The port is not checked to be a
		// number.
		int colon = proxy.lastIndexOf(':');
		if (colon <= 0 || colon == proxy.length() - 1) {
			throw new IllegalArgumentException("Invalid proxy: " + proxy + " (expected host:port)");
		}
		config.saveProxySettings(ProxyConfigFile.ProxyType.MANUAL, proxy.substring(0, colon), proxy.substring(colon + 1));
	}
}
