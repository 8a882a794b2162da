/*
 * Installs one package whose unpacked files already sit in a per-package temp directory under the
 * target directory, as a Callable so an executor can run it off the caller's thread. call() checks
 * that the package is still installable and that its dependencies are present, then uninstalls
 * conflicting installed packages. It then moves the data files, the file list and the remove
 * script out of the temp directory, verifies the files, runs the install script and records the
 * package as installed. The volatile success flag is written by the calling thread and read by a
 * progress-smoothing thread started during the script step.
 */
package org.ixvanix.manager.core.Install;

import java.io.File;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.Logger;
import org.ixvanix.manager.core.ContentProvider;
import org.ixvanix.manager.core.UMNullProgressMonitor;
import org.ixvanix.manager.exception.ErrorController;
import org.ixvanix.manager.exception.ErrorController.ErrorCode;
import org.ixvanix.manager.exception.IMShellCommandFail;
import org.ixvanix.manager.exception.ProgressLog;
import org.ixvanix.manager.exception.UMException;
import org.ixvanix.manager.pkg.Package;
import org.ixvanix.manager.pkg.PackageManager;
import org.ixvanix.manager.pkg.PackageSet;
import org.ixvanix.manager.util.Log;
import org.ixvanix.manager.util.PathUtil;
import org.ixvanix.manager.util.ShellParser;
import org.ixvanix.manager.util.ShellUtil;

public class ManagerableInstallerCallable implements Callable<Void> {
	private Package pkg;
	private String targetDir;
	private IInstallUninstallPackageProgressMonitor monitor;
	private Logger logger;
	private ContentProvider contentProvier;
	/**
	 * Created lazily in executeInstallScript and set back to null by the thread itself when its
	 * loop ends, so at most one smoothing thread is started through this field at a time.
	 */
	private Thread workSmoothThread = null;
	private volatile boolean success = false;

	public ManagerableInstallerCallable(ContentProvider contentProvier, Package pkg, String targetDir,
			                            IInstallUninstallPackageProgressMonitor installMonitor) {
		this.targetDir = targetDir;
		this.monitor = installMonitor;
		this.pkg = pkg;
		this.logger = Log.getLogger(ManagerableInstallerCallable.class);
		this.contentProvier = contentProvier;
	}

	public Void call() throws Exception {
		assert (monitor != null);

		try {
			PackageManager packageManager = contentProvier.getPkgMgr();
			PackageSet installedPkgs = packageManager.getInstalledPackages();

			// Another thread may have installed the package meanwhile; returning here is not an
			// error, and the finally block still cleans up and marks the monitor done.
			if (!packageManager.isInstallablePackage(this.pkg.getPackageName())) {
				monitor.setProgress("This package is already installed by other thread!");

				return null;
			}

			// Meta packages skip this check; the first dependency missing from the installed set
			// aborts the install, with its name in the message.
			if (!pkg.isMeta()) {
				for (String depPkgName : pkg.getDependentPackageNames()) {
					if (installedPkgs.getPackageByName(depPkgName) == null) {
						throw new Exception(ErrorCode.DEPENDENT_PKGS_NOT_INSTALLED.getErrorMessage() + " ==> "
								+ depPkgName);
					}
				}
			}

			PackageSet pkgSet = packageManager.getConflictPackages(pkg);
			if (pkgSet.size() > 0) {
				monitor.setProgress("Removing the conflict package(s):\n" + pkgSet);

				for (Package pkgu : pkgSet) {
					// Only conflicts that are actually installed are removed; each gets its own
					// monitor that forwards messages to this install's monitor without the log
					// type.
					if (installedPkgs.contains(pkgu)) {
						PackageUninstaller pu = new PackageUninstaller(contentProvier);
						IInstallUninstallPackageProgressMonitor iupm = new InstallUninstallPackageProgressMonitor(pkgu,
								new UMNullProgressMonitor() {
									@Override
									public void setProgress(String msg, ProgressLog.LogType type) {
										ManagerableInstallerCallable.this.monitor.setProgress(msg);
									}
								});
						pu.uninstall(pkgu, iupm);
					}
				}
			}

			monitor.removeOldWorked(100);

			logger.info("**** Install start => " + this.pkg + ", target => " + this.targetDir);

			// The temp path is built from targetDir, "temp" and the package name; removeTmpDir
			// later only deletes the shared "temp" parent once every such per-package directory is
			// gone.
			String tempDir = PathUtil.get(this.targetDir, "temp", pkg.getPackageName());

			monitor.setProgress("Moving the files to the target directory...");

			PackageInstaller.moveToTargetDirectoryFromTempDirectory(tempDir,
			                                                        this.targetDir);

			// The list file must reach its installed location before the integrity check, because
			// checkAllFilesAreInstalledProperly reads it from there.
			if (!PackageInstaller.movePackageInstalledList(contentProvier.getSDKInfo(),
			                                               tempDir, this.pkg)) {
				throw new UMException(
						ErrorCode.FAILED_TO_WRITE_PACKAGE_INSTALL_LIST_FILE,
						pkg.getPackageName() + ".list");

			}

			monitor.setProgress("Checking the integrity of installed files...");
			PackageInstaller.checkAllFilesAreInstalledProperly(contentProvier.getSDKInfo(),
					                                    this.pkg, 
					                                    contentProvier.getInstController(),
					                                    this.monitor);
			this.monitor.moveFilesWorked(100);

			// Both a false script result and a UMException from the script end in
			// INSTALL_SCRIPT_ERROR reported to the monitor and thrown.
			try {
				if (!executeInstallScript(this.pkg, this.monitor, tempDir)) {
					logger.error("Fail to execute install script.");
					PathUtil.remove(tempDir);
					this.monitor.setError(new UMException(ErrorCode.INSTALL_SCRIPT_ERROR, this.pkg.getPackageName()));
					throw new UMException(ErrorCode.INSTALL_SCRIPT_ERROR, this.pkg.getPackageName());
				}
			} catch (UMException E) {
				this.monitor.setError(new UMException(ErrorCode.INSTALL_SCRIPT_ERROR, this.pkg.getPackageName()));
				throw new UMException(ErrorCode.INSTALL_SCRIPT_ERROR, this.pkg.getPackageName());
			}
			this.monitor.runScriptWorked(100);

			// The remove script is moved out of tempDir here, so this must happen before tempDir
			// is deleted below.
			if (!PackageInstaller.moveRemoveScript(contentProvier.getSDKInfo(),
			                                       tempDir,
					                               this.pkg,
					                               this.monitor)) {
				PathUtil.remove(tempDir);

				this.monitor.setError(new UMException(ErrorCode.SAVING_REMOVE_SCRIPT_FAILED, this.pkg.getPackageName()));
				throw new UMException(ErrorCode.SAVING_REMOVE_SCRIPT_FAILED, this.pkg.getPackageName());
			}
			PathUtil.remove(tempDir);

			monitor.setProgress("Updating the package's state to 'Installed'...");
			// The package is recorded and the list saved only after every earlier step has
			// succeeded.
			packageManager.addPackageToInstalledPackages(this.pkg);
			packageManager.saveInstalledList();

		} catch (Exception e) {
			// Any failure is logged, sent to the monitor and the global error state, then rethrown
			// so the caller of the Future sees it.
			logger.throwing(e);
			this.monitor.setError(e);
			ErrorController.setError(ErrorCode.FAILED_TO_INSTALL);

			throw e;
		} finally {
			removeTmpDir(this.targetDir);
			this.monitor.done();
		}

		return null;
	}

	/**
	 * Deletes targetDir/temp only when it is a directory with no entries; if list() returns null
	 * or other packages still have temp directories in it, nothing is removed.
	 */
	private void removeTmpDir(String targetDir) {
		String tempDir = PathUtil.get(targetDir, "temp");
		if (tempDir != null && tempDir.length() > 0) {
			File tempFile = new File(tempDir);

			// Only remove the shared temp directory once it is empty
			if (tempFile != null && tempFile.isDirectory() == true
					&& (tempFile.list() != null && tempFile.list().length <= 0)) {
				PathUtil.remove(tempDir);
			}
		}
	}

	private boolean executeInstallScript(Package pack, IInstallUninstallPackageProgressMonitor monitor, String tempDir)
			throws UMException {
		// A null or empty script name, or a script file absent from tempDir, counts as success and
		// returns true.
		if (pack.getInstallScript() != null && pack.getInstallScript().equals("") == false) {
			String command = PathUtil.get(tempDir, pack.getInstallScript());

			File scriptFile = new File(command);

			if (scriptFile.exists() == true) {

				logger.trace("\t" + "Execute " + pack.getPackageName() + " install script");
				try {

					monitor.setProgress("Executing the install-script...");
					// Advance the progress gradually while the script is running
					if (workSmoothThread == null) {
						// Reports script progress 0, 10, ... 80 every 500 ms, nine steps over
						// about 4.5 s, stopping early once success is true or the monitor is done.
						workSmoothThread = new Thread() {
							public void run() {
								int scriptWork = 0;
								while (scriptWork < 90 && success == false && monitor.getDone() == false) {
									monitor.runScriptWorked(scriptWork);
									scriptWork += 10;
									try {
										Thread.sleep(500);
									} catch (InterruptedException e) {

									}
								}
								workSmoothThread = null;
							}
						};
						workSmoothThread.start();
					}

					boolean result = false;
					ShellParser parser = new ShellParser();
					result = ShellUtil.executeScript(this.contentProvier.getSDKInfo(), this.contentProvier.getInstController(), scriptFile, pack.getPackageName(), parser);
					// Publishing the result through the volatile flag makes the smoothing thread
					// stop on success.
					success = result;
					monitor.setProgress("Script Output:" + "\n" + parser.getOutputMessage());
					monitor.setProgress("Script ExitCode:" + "\n" + parser.getExitCode());
					return result;
				} catch (IMShellCommandFail e) {
					logger.throwing(e);
					throw new UMException(ErrorCode.INSTALL_SCRIPT_ERROR, pack.getPackageName());
				}
			} else
				logger.trace("\t" + "[" + pack.getPackageName() + "] does not have install script");
		}
		return true;
	}
}
