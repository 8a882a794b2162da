package org.ixvanix.manager.pkg;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.ixvanix.manager.core.ContentProvider;
import org.ixvanix.manager.core.Install.PackageUninstaller;
import org.ixvanix.manager.core.config.Config;
import org.ixvanix.manager.core.config.SDKInfo;
import org.ixvanix.manager.core.nullmonitor.NullInstallUninstallPackageProgressMonitor;
import org.ixvanix.manager.exception.UMException;
import org.ixvanix.manager.util.Log;
import org.ixvanix.manager.util.PathUtil;

/**
 * Locations of the per-package files under <installed>/.info and clean-up of packages.
 */
public class PackageUtil {
	private static final Logger logger = Log.getLogger(PackageUtil.class);

	private static String getPackageInfoDir(SDKInfo sdkInfo, String packageName) {
		return PathUtil.get(sdkInfo.getInstalledPath(), Config.INFO_DIRECTORY, packageName);
	}

	/**
	 * <installed>/.info/<name>/<name>.list
	 */
	public static String getInstalledFileListPath(SDKInfo sdkInfo, Package pkg) {
		return PathUtil.get(getPackageInfoDir(sdkInfo, pkg.getPackageName()), pkg.getPackageName() + ".list"); //$NON-NLS-1$
	}

	/**
	 * <installed>/.info/<name>/<remove script file name>, or null when the package has no remove
	 * script.
	 */
	public static String getRemoveScriptLocalPath(SDKInfo sdkInfo, Package pkg) {
		String script = pkg.getRemoveScript();
		if (script == null || script.trim().isEmpty()) {
			return null;
		}
		// Only the file name of the script is kept, so a script given with a path still resolves
		// inside the package's info folder.
		return PathUtil.get(getPackageInfoDir(sdkInfo, pkg.getPackageName()), PathUtil.getFileName(script.trim()));
	}

	/**
	 * Uninstalls the installed non-meta packages that no installed meta package needs (the
	 * untouchable packages are kept). Failures are logged.
	 */
	public static void uninstallDisconnectedPackages(ContentProvider contentProvider) {
		PackageManager pkgMgr = contentProvider.getPkgMgr();
		// The copy is taken once before any uninstall and is not refreshed during the loop.
		PackageSet installed = pkgMgr.getInstalledPackages();

		// This holds every installed meta package plus its installed dependency closure.
		PackageSet connected = new PackageSet();
		for (Package pkg : installed) {
			if (pkg.isMeta()) {
				connected.add(pkg);
				connected.addAll(pkgMgr.getInstalledDependentPackages(pkg));
			}
		}

		List<String> untouchables = contentProvider.getInstController().getUntouchablePackageList();
		List<Package> orphans = new ArrayList<Package>();
		for (Package pkg : installed) {
			// Untouchable packages are matched by name.
			if (!connected.contains(pkg) && !untouchables.contains(pkg.getPackageName())) {
				orphans.add(pkg);
			}
		}

		// dependents first: take an orphan that no remaining orphan depends on
		while (!orphans.isEmpty()) {
			// When every orphan is needed by another one, as in a dependency cycle, the first is
			// taken. Each round removes one orphan, so the loop always ends.
			Package next = orphans.get(0);
			for (Package candidate : orphans) {
				boolean needed = false;
				for (Package other : orphans) {
					// The identity check skips the candidate itself. Dependency names are compared
					// with package names.
					if (other != candidate && other.getDependentPackageNames().contains(candidate.getPackageName())) {
						needed = true;
						break;
					}
				}
				if (!needed) {
					next = candidate;
					break;
				}
			}
			orphans.remove(next);

			logger.info("Uninstall the disconnected package: " + next); //$NON-NLS-1$
			try {
				new PackageUninstaller(contentProvider).uninstall(next, new NullInstallUninstallPackageProgressMonitor());
			} catch (UMException e) {
				logger.error("Cannot uninstall the disconnected package: " + next); //$NON-NLS-1$
				logger.throwing(e);
			}
		}
	}

	/**
	 * Deletes the .info/<name> folders (list file, kept remove script) of packages that are not in
	 * the installed list; folders whose names start with '.' belong to the manager and stay.
	 */
	public static void deletePackageFilesWhichIsNotInInstalledList(SDKInfo sdkInfo, PackageManager pkgMgr) {
		// listFiles gives null when the .info folder is missing or cannot be read, and then
		// nothing is deleted. Only directories are considered.
		File[] dirs = new File(PathUtil.get(sdkInfo.getInstalledPath(), Config.INFO_DIRECTORY)).listFiles(File::isDirectory);
		if (dirs == null) {
			return;
		}
		for (File dir : dirs) {
			String name = dir.getName();
			if (!name.startsWith(".") && pkgMgr.getInstalledPackageByName(name) == null) { //$NON-NLS-1$
				logger.info("Delete the files of the removed package: " + dir); //$NON-NLS-1$
				if (!PathUtil.remove(dir)) {
					logger.error("Cannot delete " + dir); //$NON-NLS-1$
				}
			}
		}
	}
}
