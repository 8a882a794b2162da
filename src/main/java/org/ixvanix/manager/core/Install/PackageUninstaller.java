package org.ixvanix.manager.core.Install;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Stack;

import org.apache.logging.log4j.Logger;
import org.ixvanix.manager.core.ContentProvider;
import org.ixvanix.manager.exception.ErrorController;
import org.ixvanix.manager.exception.IMShellCommandFail;
import org.ixvanix.manager.exception.UMException;
import org.ixvanix.manager.pkg.Package;
import org.ixvanix.manager.pkg.PackageUtil;
import org.ixvanix.manager.util.Log;
import org.ixvanix.manager.util.PathUtil;
import org.ixvanix.manager.util.ShellParser;
import org.ixvanix.manager.util.ShellUtil;

/**
 * This class implements uninstalling a package.
 *
 */
public class PackageUninstaller {
	private ContentProvider contentProvider;
	/*
	 * Advances the script progress of the monitor while the remove-script runs.
	 */
	private Thread workSmoothThread = null;
	private volatile boolean success = false;
	private Logger logger;


	public PackageUninstaller(ContentProvider contentProvider) {
		this.contentProvider = contentProvider;
		logger = Log.getLogger(PackageUninstaller.class);
	}

	public boolean uninstall(Package pkg, IInstallUninstallPackageProgressMonitor monitor) throws UMException {
		logger.info("[" + pkg + "] uninstall start");
		// Result codes of executeRemoveScript: 0 means success, 1 means failure, 2 means no
		// remove-script exists. File removal runs in every case.
		int resultRemoveScript = 0;

		// If this package doesn't have a script, we'll just try to remove all the files.
		try {
			// Execute remove-script
			resultRemoveScript = executeRemoveScript(pkg, monitor);
		} catch (Exception e) {
			logger.error(e.getMessage());
			// A script exception is logged and counted as failure, so the installed files are
			// still removed.
			resultRemoveScript = 1;
		} finally {
			// Runs in finally so the script phase always reports 100, even when the script failed;
			// success is set so the progress thread stops then too.
			success = true;
			monitor.runScriptWorked(100);
		}

		if (resultRemoveScript == 0)
			logger.info("Execute remove script success.");
		else if (resultRemoveScript == 1)
			logger.error("Execute remove script fail.");
		else if (resultRemoveScript == 2)
			logger.info("This package does not need a remove script.");

		// Without the installed file list no files are removed.
		File installedFileList = new File(PackageUtil.getInstalledFileListPath(contentProvider.getSDKInfo(), pkg));
		// The uninstall goes on anyway; opening the missing list below throws
		// FileNotFoundException, which becomes PACKAGE_INSTALL_LIST_FILE_NOT_FOUND.
		if (!installedFileList.exists()) {
			logger.info("This package does not have installed file list.");
		}

		monitor.moveFilesWorked(100);

		// Remove the files listed in the installed file list.
		Long uncompressedPackageSize = pkg.getUncompressedPackageSize();
		long totalRemoveSize = 0;
		monitor.setProgress("Removing the installed files...");

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(installedFileList));
			String line = null;
			// Non-empty directories are deferred here and popped in reverse order. A subdirectory
			// listed after its parent is therefore checked first and may empty the parent.
			Stack<File> dirStack = new Stack<File>();
			while ((line = reader.readLine()) != null) {
				File deleteFile = new File(PathUtil.getFromInstalledPath(contentProvider.getSDKInfo(), line));
				// Progress is the removed size relative to the uncompressed package size.
				totalRemoveSize += deleteFile.length();
				// The length is read before deleting. For example, 30 of 120 bytes removed gives
				// 25. A total beyond the package size is clamped to 100.
				int work = (int) (totalRemoveSize * 1.0 / uncompressedPackageSize * 100);
				if (work >= 100)
					work = 100;

				// A canonical path that differs from the absolute path is handled as a link, so
				// only the link is removed and not its target.
				if (!deleteFile.getCanonicalFile().equals(deleteFile.getAbsoluteFile())) {
					// if it is a symbolic link, we can just remove the link file.
					PathUtil.deleteSymbolicLink(deleteFile);
				} else if (deleteFile.isDirectory()) {
					// List directory files
					File[] listFiles = deleteFile.listFiles();
					//if it is a directory. We need to check whether the directory is empty or not.
					if (listFiles != null && listFiles.length > 0) {
						//Not empty yet; retry once the other listed files are removed.
						dirStack.push(deleteFile);
					} else {
						//dir is empty
						PathUtil.deleteIfExists(deleteFile);
					}
				} else {
					PathUtil.deleteIfExists(deleteFile);
				}

				monitor.removeOldWorked(work);
			}

			// Delete the deferred directories that are now empty
			while (!dirStack.isEmpty()) {
				File deleteDir = dirStack.pop();
				File[] listFiles = deleteDir.listFiles();
				// A directory still holding files that are not in the list is left in place.
				if (listFiles == null || listFiles.length <= 0) {
					logger.trace("Delete dir:" + deleteDir);
					PathUtil.deleteIfExists(deleteDir);
				}
			}
		} catch (FileNotFoundException e) {
			logger.error("File not found => " + installedFileList.getAbsolutePath());
			throw new UMException(ErrorController.ErrorCode.PACKAGE_INSTALL_LIST_FILE_NOT_FOUND,  installedFileList.getAbsolutePath());
		} catch (IOException e) {
			logger.error("IO Exception => " + installedFileList.getAbsolutePath());
			throw new UMException(ErrorController.ErrorCode.FAILED_TO_READ_PACKAGE_INSTALL_LIST_FILE,  installedFileList.getAbsolutePath());
		} catch (Throwable e) {
			logger.throwing(e);
			throw new UMException(ErrorController.ErrorCode.INTERNAL_ERROR, e);
		} finally {
			try {
				// The list file is deleted only if it was opened. The package is removed from the
				// installed list and the list saved even when removal threw.
				if (reader != null) {
					reader.close();
					// Delete the installed file list
					try {
						PathUtil.deleteIfExists(installedFileList);
					}catch(Exception e) {
						logger.throwing(e);
					}catch(Throwable e) {
						logger.throwing(e);
					}
				}

				// Remove from the list
				monitor.setProgress("Updating the package's state to 'Removed'...");
				contentProvider.getPkgMgr().removeFromInstalledPackages(pkg);
				contentProvider.getPkgMgr().saveInstalledList();
			} catch (IOException ioe) {
				logger.error("Close fileoutput fail.");
			}
		}

		monitor.removeOldWorked(100);

		// Always true; failures surface only as UMException.
		return true;
	}

	/**
	 * Returns 2 without a local remove-script, 1 when the script reports failure, and 0 on
	 * success. A shell command failure becomes REMOVE_SCRIPT_ERROR.
	 */
	private int executeRemoveScript(Package pkg, IInstallUninstallPackageProgressMonitor monitor) throws UMException {
		logger.info("executeRemoveScript => " + pkg.getRemoveScript());
		final IInstallUninstallPackageProgressMonitor managerMonitor = monitor;
		String script = PathUtil.get(PackageUtil.getRemoveScriptLocalPath(contentProvider.getSDKInfo(), pkg));
		File scriptFile = new File(script);

		if (scriptFile.exists() == false) {
			return 2;
		}

		try {
			managerMonitor.setProgress("Executing the install-script...");

			/*
			 * Advances the script progress in steps until the script finishes.
			 */
			if (workSmoothThread == null) {
				// Reports 0, 10, ... 80 every 500 ms. It stops early once success is set or the
				// monitor is done, and clears the field so a later call can start a new thread.
				workSmoothThread = new Thread() {
					public void run() {
						int scriptWork = 0;
						for (; scriptWork < 90 && !success && !managerMonitor.getDone();) {
							managerMonitor.runScriptWorked(scriptWork);
							scriptWork += 10;

							try { Thread.sleep(500); } catch (InterruptedException e2) {};
						}
						workSmoothThread = null;
					}
				};
				workSmoothThread.start();
			}

			managerMonitor.setProgress("Executing the remove-script...");

			ShellParser parser = new ShellParser();
			boolean result = ShellUtil.executeScript(
					contentProvider.getSDKInfo(),
					contentProvider.getInstController(),
					scriptFile, pkg.getPackageName(), parser);
			// Setting success stops the progress thread.
			success = result;
			managerMonitor.setProgress("Script Output:\n" + parser.getOutputMessage());
			managerMonitor.setProgress("Script ExitCode:\n" + parser.getExitCode());

			if (!result)
				return 1;
		} catch (IMShellCommandFail e) {
			logger.throwing(e);
			throw new UMException(ErrorController.ErrorCode.REMOVE_SCRIPT_ERROR, pkg.getPackageName());
		}
		return 0;
	}
}
