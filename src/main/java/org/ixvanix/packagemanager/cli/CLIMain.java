/*
 * Runs one package-manager command from the command line and turns its outcome into a process exit
 * code. main builds a ContentProvider, hands it to run, and shuts down the install controller's
 * executor in a finally block before calling System.exit. The private run parses the options,
 * checks the command word and sets Config.executablePath before initialising the SDK info. It then
 * either hands "extra" to CLIExtensions, or calls prepare, checks for a self-update and runs
 * install, update or uninstall. Any exception is logged, printed as one line and returned as the
 * error exit code.
 */
package org.ixvanix.packagemanager.cli;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.ixvanix.manager.core.ContentProvider;
import org.ixvanix.manager.core.ICommonProgressMonitor;
import org.ixvanix.manager.core.ICommonProgressMonitor.ProgressMonitorType;
import org.ixvanix.manager.core.SelfUpdater;
import org.ixvanix.manager.core.config.Config;
import org.ixvanix.manager.exception.UMException;
import org.ixvanix.manager.pkg.Component;
import org.ixvanix.manager.pkg.Component.InstallState;
import org.ixvanix.manager.util.Log;
import org.ixvanix.manager.util.PathUtil;
import org.ixvanix.packagemanager.cli.CLIOptions.OPTIONS_HAS_VALUE;

/**
 * Start of the command line package manager: parses the arguments, prepares the managers and runs
 * one command (install, update, uninstall or extra).
 */
public class CLIMain {

	private static final Logger logger = Log.getLogger(CLIMain.class);

	private static final String USAGE = String.join(System.lineSeparator(),
			"Usage: java -jar PackageManagerV2-cli.jar <command> [arguments] [options]",
			"Commands:",
			"  install <package>...                       install packages (installed ones are updated first)",
			"  update                                     update every installed package",
			"  uninstall <package>...                     uninstall installed packages",
			"  extra --list [--detail]                    list the extension repositories",
			"  extra <index>...                           show extension repositories in detail",
			"  extra --add -n <name> -r <url> | -f <path> add an extension repository (folder or .zip with -f)",
			"  extra --modify <index> [-n <name>] [-r <url> | -f <path>]  change an extension repository",
			"  extra --activate | -act <index>...         activate extension repositories",
			"  extra --deactivate | -dact <index>...      deactivate extension repositories",
			"  extra --remove <index>...                  remove extension repositories (not the default ones)",
			"Options:",
			"  --accept-license                           accept the licences of the packages to install",
			"  --name | -n <name>                         name of an extension repository",
			"  --repository | -r <url>                    URL of an extension repository",
			"  --file | -f <path>                         local folder or .zip of an extension repository",
			"  -path <dir>                                package manager folder of the SDK (default: this jar's folder)",
			"  --proxy <host:port>                        use this HTTP proxy");

	public static void main(String[] args) {
		ContentProvider contentProvider = new ContentProvider();
		int code = Config.EXITCODE_ERROR;
		try {
			code = run(args, contentProvider);
		} finally {
			// The install executor is static and cannot be restarted, so only main shuts it down.
			contentProvider.getInstController().threadForceShutdown();
		}
		System.exit(code);
	}

	/**
	 * Runs one command and returns the exit code; never calls System.exit.
	 */
	static int run(String[] args) {
		// Each call gets its own ContentProvider and leaves the install executor running, because
		// the comment in main says that executor is static and cannot be restarted once shut down.
		return run(args, new ContentProvider());
	}

	private static int run(String[] args, ContentProvider cp) {
		CLIOptions options;
		try {
			// An unknown option or a value option at the end of the arguments fails here; the
			// message and the usage text are printed instead of a stack trace.
			options = new CLIOptions(args);
		} catch (IllegalArgumentException e) {
			System.out.println(e.getMessage());
			System.out.println(USAGE);
			return Config.EXITCODE_ERROR;
		}
		String command = options.getCommand();
		ArrayList<String> arguments = options.getArguments();
		boolean needsNames = "install".equals(command) || "uninstall".equals(command);
		// A null command fails every equals test, so it gets the usage text. install and uninstall
		// also need at least one name: "uninstall" alone has needsNames true and no arguments, so
		// it prints the usage and returns the error code.
		if (!(needsNames || "update".equals(command) || "extra".equals(command)) || (needsNames && arguments.isEmpty())) {
			System.out.println(USAGE);
			return Config.EXITCODE_ERROR;
		}

		try {
			String path = options.getOptionsValue(OPTIONS_HAS_VALUE.PATH);
			// -path wins over the jar's folder, and the folder is set before the SDK info is
			// initialised below.
			Config.executablePath = (path != null) ? path : PathUtil.getExecutableJarParentDir();
			cp.getSDKInfo().init();

			// extra skips prepare and the self-update check; per prepare's doc, CLIExtensions does
			// the same preparation itself.
			if ("extra".equals(command)) {
				new CLIExtensions(cp).doRunExtra(options, arguments);
				return Config.EXITCODE_NORMAL;
			}

			prepare(cp, options);
			SelfUpdater selfUpdater = new SelfUpdater(cp);
			// When the CLI manager can update itself, the updater gets the original arguments and
			// the requested command does not run in this process.
			if (selfUpdater.canCliManagerUpdate()) {
				selfUpdater.updateCliManager(args);
				return Config.EXITCODE_NORMAL;
			}

			boolean result;
			if ("install".equals(command)) {
				result = new CLIInstallUpdateProcess(cp, options).installOnConsole(arguments);
			} else if ("update".equals(command)) {
				result = new CLIInstallUpdateProcess(cp, options).updateAllOnConsole();
			} else {
				result = uninstall(cp, arguments);
			}
			return result ? Config.EXITCODE_NORMAL : Config.EXITCODE_ERROR;
		} catch (Exception e) {
			logger.error("The command failed.", e);
			// getMessage can be null, so toString is the fallback; a UMException with a non-empty
			// additional message adds it after " : ".
			String message = (e.getMessage() != null) ? e.getMessage() : e.toString();
			if (e instanceof UMException && !((UMException) e).getAdditionalMessage().isEmpty()) {
				message += " : " + ((UMException) e).getAdditionalMessage();
			}
			System.out.println(message);
			return Config.EXITCODE_ERROR;
		}
	}

	/**
	 * The same preparation CLIExtensions does before its commands.
	 */
	private static void prepare(ContentProvider cp, CLIOptions options) throws UMException {
		System.out.println("Preparing...");
		cp.getConfig().init();
		// The proxy is applied after config.init(), because CLIUtil's doc says init reloads
		// proxy.conf and would otherwise drop the --proxy value.
		CLIUtil.loadProxySettings(cp.getConfig(), options);
		// A failing repository load is only logged, so the install controller and the other
		// managers are still initialised.
		try {
			cp.getRepoMgr().init();
		} catch (Exception e) {
			logger.error("Cannot load the repository.", e);
		}
		cp.getInstController().init();
		// CLI mode is switched on only after the controller's init has run.
		cp.getInstController().setCLIMode(true);
		cp.getExtRepoMgr().init(true);
		cp.getPkgMgr().init(true);
	}

	/**
	 * Uninstalls each named installed component. Returns false when a name matches no installed
	 * component.
	 */
	private static boolean uninstall(ContentProvider cp, List<String> names) throws UMException {
		// Stays true until some name matches nothing; the loop still goes on to the remaining
		// names.
		boolean result = true;
		for (String name : names) {
			Component target = null;
			// The component list is read again for each name, so it reflects the uninstalls
			// already done in this loop.
			List<Component> components = cp.getCompMgr().getComponentList();
			if (components != null) {
				for (Component component : components) {
					InstallState state = component.getInstallState();
					// Only components in the UNINSTALL or UPDATE state match; ComponentTest shows
					// installed packages in those states. A component in the INSTALL state is
					// reported as "is not installed".
					if (component.getPackageName().equals(name)
							&& (state == InstallState.UNINSTALL || state == InstallState.UPDATE)) {
						target = component;
						break;
					}
				}
			}
			if (target == null) {
				System.out.println(name + " is not installed.");
				result = false;
				continue;
			}
			// Each target gets its own monitor, is queued with it, is uninstalled, and then the
			// monitor is marked done.
			ICommonProgressMonitor monitor = new CLIInstallUpdateProcessMonitor(target, ProgressMonitorType.UNINSTALL);
			cp.getInstController().addComponentToProcessQueue(target, monitor);
			cp.getInstController().uninstall(target, true, monitor);
			monitor.done();
		}
		// The completion line is printed only when every name matched, even though the matched
		// ones were already uninstalled.
		if (result) {
			System.out.println("Uninstallation has been completed.");
		}
		return result;
	}
}
