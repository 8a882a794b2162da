/*
 * Static helpers for the install steps that work on a package's unpacked temp directory.
 * moveToTargetDirectoryFromTempDirectory transfers the entries of the temp "data" directory into
 * the target. movePackageInstalledList and moveRemoveScript relocate the ".list" file and the
 * remove script to paths given by PackageUtil. checkAllFilesAreInstalledProperly reads that moved
 * list back to verify each installed path. executeInstallScript runs the package's install script.
 * Failures are reported either as a UMException or as a false return value, and the failure paths
 * of the data move delete the temp directory before throwing.
 */
package org.ixvanix.manager.core.Install;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.logging.log4j.Logger;
import org.ixvanix.manager.core.InstallController;
import org.ixvanix.manager.core.config.SDKInfo;
import org.ixvanix.manager.exception.ErrorController.ErrorCode;
import org.ixvanix.manager.exception.IMShellCommandFail;
import org.ixvanix.manager.exception.UMException;
import org.ixvanix.manager.pkg.Package;
import org.ixvanix.manager.pkg.PackageUtil;
import org.ixvanix.manager.util.Log;
import org.ixvanix.manager.util.PathUtil;
import org.ixvanix.manager.util.PlatformUtil;
import org.ixvanix.manager.util.ResourceUtil;
import org.ixvanix.manager.util.ShellParser;
import org.ixvanix.manager.util.ShellUtil;

public class PackageInstaller {
	private static Logger logger = Log.getLogger(PackageInstaller.class);

	public static void moveToTargetDirectoryFromTempDirectory(String tempDir,
			String targetDir) throws UMException {
		logger.trace("\t" + "Move temp to target");

		logger.trace("FromDir : " + tempDir + "=> to dir : " + targetDir);
		File fromFile = new File(PathUtil.get(tempDir,  File.separator, "data"));

		// A package without a data directory installs no files; this is logged but returns
		// normally.
		if (fromFile.exists() == false) {
			logger.error("Data directory is not exist in package.");
			return;
		}

		boolean ret = false;

		File toFile = new File(targetDir);
		File[] fromList = fromFile.listFiles();
		// listFiles returns null when "data" is not a directory or cannot be read; the temp
		// directory is removed before the exception.
		if (fromList == null) {
			logger.error("Copying the files to target directory failed. Removing temp directory...");
			PathUtil.remove(tempDir);
			throw new UMException(
					ErrorCode.FAILED_TO_INSTALL_FILES_TO_TARGET_FOLDER,
					"'data' is not directory type!");
		}
		// Each top-level entry is handled in turn, and the first failure aborts; entries already
		// transferred stay in the target.
		for (int i = 0; i < fromList.length; i++) {
			ret = false;
			// Linux and unrecognised platforms use copyHardLink into the target directory, while
			// Windows and macOS move each entry to a same-named file under the target.
			if (PlatformUtil.isLinux()) {
				ret = PathUtil.copyHardLink(fromList[i], toFile, false);
			} else if (PlatformUtil.isWindows()) {
				ret = PathUtil.move(fromList[i], new File(toFile, fromList[i].getName()));
			} else if (PlatformUtil.isMacOS()) {
				ret = PathUtil.move(fromList[i], new File(toFile, fromList[i].getName()));
			} else {
				ret = PathUtil.copyHardLink(fromList[i], toFile, false);
			}

			if (ret == false) {
				logger.error("Copying the files to target directory failed. Removing temp directory...");
				PathUtil.remove(tempDir);
				throw new UMException(
						ErrorCode.FAILED_TO_INSTALL_FILES_TO_TARGET_FOLDER,
						fromList[i].getAbsolutePath());
			}

		}

		return;
	}

	public static boolean movePackageInstalledList(SDKInfo sdkInfo, String tempDir, Package pack) {
		File packageListFile = new File(tempDir + File.separator + pack.getPackageName() + ".list");
		// The list is expected at tempDir/<packageName>.list; if it is absent nothing is moved and
		// true is returned.
		if (packageListFile.exists()) {
			File packageListTo = new File(PackageUtil.getInstalledFileListPath(sdkInfo, pack));

			File parentFile = packageListTo.getParentFile();
			if (parentFile != null) {
				// mkdirs returns false when the directory already exists, so this only fails if
				// the parent still does not exist afterwards.
				boolean val = parentFile.mkdirs();

				if (!val && parentFile.exists() == false) {
					logger.error("Directory creation failed!!");
					return false;
				}
			}

			// A stale list at the destination is deleted first; a failed delete is only logged,
			// and moveFile then decides the result.
			if (packageListTo.exists() == true && packageListTo.delete() == false) {
				logger.error("Fail to delete file ==> " + packageListTo);
			}

			if (PathUtil.moveFile(packageListFile, packageListTo) == false) {
				logger.error("Cannot move the package file list to targetDir => " + pack.getPackageName());
				return false;
			}
		}
		return true;
	}

	public static void checkAllFilesAreInstalledProperly(SDKInfo sdkInfo, Package pack,
	                                          InstallController installController,
	                                          IInstallUninstallPackageProgressMonitor monitor)
			throws UMException {
		ArrayList<String> missingFiles = new ArrayList<String>();

		// A null package skips the check entirely.
		if (pack == null)
			return;

		File listFile = new File(PackageUtil.getInstalledFileListPath(sdkInfo, pack));

		File tmp = null;
		String line = null;
		InputStream is = null;
		BufferedReader in = null;
		try {

			is = new FileInputStream(listFile);
			in = new BufferedReader(new InputStreamReader(is, "UTF-8"));

			installController.getDownloadTargetPath(pack);

			// Each line is an installed-relative path resolved through
			// PathUtil.getFromInstalledPath; an IOException while opening or reading the list
			// becomes PACKAGE_INSTALL_LIST_FILE_NOT_FOUND.
			while ((line = in.readLine()) != null) {
				tmp = new File(PathUtil.getFromInstalledPath(sdkInfo, line));

				if (tmp.exists() == false) {
					// On Windows a path that exists() rejects is counted missing at once;
					// elsewhere ls gets a second look and exit code 0 means the entry is present.
					if (PlatformUtil.isWindows()) {
						missingFiles.add(line);
						logger.warn("\t" + "'" + tmp + "' does not exist!.");
						continue;
					}

					try {

						// A broken symbolic link is reported as missing by exists(), but ls still finds it
						String[] cmd = { "ls", tmp.getAbsolutePath() };
						int exitCode = ShellUtil.execute(cmd, null);

						if (exitCode == 0) {
							logger.trace("\t" + "'" + tmp
									+ "' has broken link but no problem");
							continue;
						}

						logger.warn("\t" + "'" + tmp + "' does not exist!.");
						missingFiles.add(line);

					} catch (IMShellCommandFail e) {
						logger.error("Failed to check file exists");
						logger.throwing(e);
						// If ls itself cannot be run, the entry is counted as missing.
						missingFiles.add(line);
					}

				}

			}

		} catch (IOException e) {
			logger.error("Installer.findMissingFiles() Cannot check file list: "
					+ listFile.getAbsolutePath());
			throw new UMException(
					ErrorCode.PACKAGE_INSTALL_LIST_FILE_NOT_FOUND);
		} finally {
			if (in != null) {
				ResourceUtil.closeObjectSilently(in);
			}

			if (is != null) {
				ResourceUtil.closeObjectSilently(is);
			}
		}

		// Missing paths are collected over the whole list and reported together in one exception.
		if (missingFiles != null && missingFiles.size() > 0) {
			logger.error("Some files are not moved properly: " + missingFiles);
			throw new UMException(
					ErrorCode.MISSING_FILES_WHICH_ARE_NOT_INSTALLED_FOUND,
					missingFiles.toString());
		}

		logger.info("All files moved properly.");
	}

	public static boolean executeInstallScript(SDKInfo sdkInfo,
	                                           InstallController instController,
			                                   Package pack,
			                                   String tempDir) throws UMException {
		// A null or empty script name, or no such file in tempDir, returns true without running
		// anything.
		if (pack.getInstallScript() != null
				&& pack.getInstallScript().equals("") == false) {
			String command = PathUtil.get(tempDir, pack.getInstallScript());

			File scriptFile = new File(command);

			if (scriptFile.exists() == true) {

				logger.trace("\t" + "Execute " + pack.getPackageName()
						+ " install script");
				try {

					ShellParser parser = new ShellParser();
					return ShellUtil.executeScript(sdkInfo, instController, scriptFile, pack.getPackageName(), parser);
				} catch (IMShellCommandFail e) {
					logger.throwing(e);
					throw new UMException(ErrorCode.INSTALL_SCRIPT_ERROR,
							pack.getPackageName());
				}
			} else
				logger.trace("\t" + "[" + pack.getPackageName()
						+ "] does not have install script");
		}
		return true;

	}

	public static boolean moveRemoveScript(SDKInfo sdkInfo, String tempDir,
			                               Package pack,
			                               IInstallUninstallPackageProgressMonitor monitor) {

		// The source path is built before the name is checked, but it is only used when the name
		// is non-empty and the file exists; otherwise the method returns true.
		File removeScriptFrom = new File(tempDir + File.separator
				+ pack.getRemoveScript());

		if (pack.getRemoveScript() != null
				&& pack.getRemoveScript().equals("") == false
				&& removeScriptFrom.exists()) {

			monitor.setProgress("Moving the remove-script of the package to .info directory...");

			File removeScriptTo = new File(PackageUtil.getRemoveScriptLocalPath(sdkInfo, pack));

			if (createRemoveScriptDir(removeScriptTo) == false) {
				logger.error("Cannot create remove script directory in Info directory => " + pack.getPackageName());
				return false;
			}

			// An existing remove script at the destination is deleted first; a failed delete is
			// only logged before the move is attempted.
			if (removeScriptTo.exists() == true && removeScriptTo.delete() == false) {
				logger.error("Fail to delete file ==> " + removeScriptTo);
			}

			if (PathUtil.moveFile(removeScriptFrom, removeScriptTo) == false) {
				logger.error("Cannot move removeScript to targetDir => " + pack.getPackageName());
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns true when there is no parent or it already exists; otherwise the result is whether
	 * mkdirs created it.
	 */
	private static boolean createRemoveScriptDir(File removeScript) {
		File parentDir = removeScript.getParentFile();
		if (parentDir != null && parentDir.exists() == false) {
			return parentDir.mkdirs();
		}

		return true;
	}

}
