/*
 * Uninstalls one package as a Callable that returns whether the uninstall succeeded. A package the
 * package manager does not report as installed counts as success. Exceptions are logged and passed
 * to the monitor instead of being thrown, so the result stays false, and the monitor is marked
 * done in every case.
 */
package org.ixvanix.manager.core.Install;

import java.util.concurrent.Callable;

import org.apache.logging.log4j.Logger;
import org.ixvanix.manager.core.ContentProvider;
import org.ixvanix.manager.pkg.Package;
import org.ixvanix.manager.pkg.PackageManager;
import org.ixvanix.manager.util.Log;

public class ManagerableUninstallerCallable implements Callable<Boolean> {
	private Package pkg;
	private IInstallUninstallPackageProgressMonitor monitor;
	private Logger logger;
	private ContentProvider contentProvier;

	public ManagerableUninstallerCallable(ContentProvider contentProvier, Package pkg,
									IInstallUninstallPackageProgressMonitor monitor) {
		this.contentProvier = contentProvier;
		this.pkg = pkg;
		this.monitor = monitor;
		this.logger = Log.getLogger(ManagerableUninstallerCallable.class);
	}

	public Boolean call() throws Exception {
		PackageManager packageManager = contentProvier.getPkgMgr();
		// Stays false if an exception is thrown before a result is assigned.
		Boolean bResult = false;
		try {
			if (packageManager.isInstalledPackage(pkg) == true) {
				PackageUninstaller pu = new PackageUninstaller(contentProvier);
				monitor.setProgress("Start to uninstall.");
				bResult = pu.uninstall(pkg, monitor);
			} else {
				bResult = true;
			}
			logger.trace(String.format("[%s] uninstall completed.", pkg));
		} catch (Exception e) {
			logger.throwing(e);
			monitor.setError(e);
		} finally {
			monitor.done();
		}
		return bResult;
	}
}
