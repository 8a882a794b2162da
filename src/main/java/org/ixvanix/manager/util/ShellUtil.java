package org.ixvanix.manager.util;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.ixvanix.manager.core.InstallController;
import org.ixvanix.manager.core.config.SDKInfo;
import org.ixvanix.manager.exception.IMShellCommandFail;
import org.ixvanix.manager.exception.UMException;

/**
 * Runs package scripts and plain commands.
 */
public class ShellUtil {
	private static final Logger logger = Log.getLogger(ShellUtil.class);

	/**
	 * Runs a script (".vbs" with cscript, other scripts with cmd on Windows and /bin/sh elsewhere)
	 * in the installed folder, with INSTALLED_PATH, SDK_DATA_PATH, MAKESHORTCUT_PATH,
	 * REMOVESHORTCUT_PATH, TSUDO_PATH and PACKAGE_NAME in its environment. The output goes to the
	 * parser, which also gets the exit code. True when the exit code is 0.
	 */
	public static boolean executeScript(SDKInfo sdkInfo, InstallController installController, File script,
			String packageName, ShellParser parser) throws IMShellCommandFail, UMException {
		if (script == null || !script.isFile())
			throw new IMShellCommandFail("Script not found: " + script);

		String scriptPath = script.getAbsolutePath();
		List<String> command;
		// Lowercased so ".VBS" also matches. The .vbs case is chosen before the platform. //NoLogo
		// keeps the cscript banner out of the output.
		if (scriptPath.toLowerCase().endsWith(".vbs"))
			command = Arrays.asList("cscript", "//NoLogo", scriptPath);
		else if (PlatformUtil.isWindows())
			command = Arrays.asList("cmd", "/c", scriptPath);
		else
			command = Arrays.asList("/bin/sh", scriptPath);

		ProcessBuilder builder = new ProcessBuilder(command);
		// Starts as a copy of this process's environment; the variables below are added on top.
		Map<String, String> env = builder.environment();
		if (sdkInfo != null) {
			putEnv(env, "INSTALLED_PATH", sdkInfo.getInstalledPath());
			putEnv(env, "SDK_DATA_PATH", sdkInfo.getSdkDataPath());
			File installedDir = new File(sdkInfo.getInstalledPath());
			// Without an existing installed folder, the current working folder is inherited.
			if (installedDir.isDirectory())
				builder.directory(installedDir);
		}
		if (installController != null) {
			putEnv(env, "MAKESHORTCUT_PATH", installController.getMakeShortCutPath());
			putEnv(env, "REMOVESHORTCUT_PATH", installController.getRemoveShortCutPath());
			putEnv(env, "TSUDO_PATH", installController.getTSudoPath());
		}
		putEnv(env, "PACKAGE_NAME", packageName);

		logger.trace("Execute script: " + command);
		// Only exit code 0 counts as success.
		return run(builder, parser, packageName) == 0;
	}

	/**
	 * Runs a command and returns its exit code. Without a parser the output is discarded.
	 */
	public static int execute(String[] cmd, ShellParser parser) throws IMShellCommandFail {
		logger.trace("Execute command: " + Arrays.toString(cmd));
		return run(new ProcessBuilder(cmd), parser, null);
	}

	private static int run(ProcessBuilder builder, ShellParser parser, String packageName) throws IMShellCommandFail {
		if (parser == null) {
			// Without a parser, nothing reads the output, so it is discarded.
			builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
			builder.redirectError(ProcessBuilder.Redirect.DISCARD);
		}
		try {
			Process process = builder.start();
			// Closing stdin makes a child that reads input see end of input.
			process.getOutputStream().close();
			if (parser != null)
				parser.runParsing(process, packageName);
			int exitCode = process.waitFor();
			if (parser != null)
				parser.setExitCode(exitCode);
			return exitCode;
		} catch (IOException e) {
			throw new IMShellCommandFail("Cannot run " + builder.command(), e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers still see it.
			Thread.currentThread().interrupt();
			throw new IMShellCommandFail("Interrupted while running " + builder.command(), e);
		}
	}

	private static void putEnv(Map<String, String> env, String name, String value) {
		// Null values are skipped because the ProcessBuilder environment map rejects null.
		if (value != null)
			env.put(name, value);
	}
}
