package org.ixvanix.manager.pkg;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.apache.logging.log4j.Logger;
import org.ixvanix.manager.core.ContentProvider;
import org.ixvanix.manager.core.config.Config;
import org.ixvanix.manager.core.config.PropertyParser;
import org.ixvanix.manager.core.model.ExtensionInformation;
import org.ixvanix.manager.core.model.PropertySection;
import org.ixvanix.manager.exception.ErrorController.ErrorCode;
import org.ixvanix.manager.exception.UMException;
import org.ixvanix.manager.util.DownloadProgressMonitor;
import org.ixvanix.manager.util.Downloader;
import org.ixvanix.manager.util.Log;
import org.ixvanix.manager.util.NetworkUtil;
import org.ixvanix.manager.util.PathUtil;
import org.ixvanix.manager.util.PlatformUtil;

/**
 * Holds the installed packages, the packages of the repository and those of the active extension
 * repositories, and answers the dependency questions about them.
 */
public class PackageManager {
	private static final Logger logger = Log.getLogger(PackageManager.class);

	private final ContentProvider contentProvider;
	private PackageSet installedPackages = new PackageSet();
	private PackageSet repoPackages = new PackageSet();
	private PackageSet extensionPackages = new PackageSet();
	private boolean repoLoaded = false;

	public PackageManager(ContentProvider contentProvider) {
		this.contentProvider = contentProvider;
	}

	/**
	 * The package list file name of this platform.
	 */
	public static String getPackageListFileName() {
		switch (PlatformUtil.CURRENT_PLATFORM) {
		case PlatformUtil.LINUX_32:
			return Config.PACKAGE_LIST_FILE_LINUX_32;
		case PlatformUtil.WINDOWS_32:
			return Config.PACKAGE_LIST_FILE_WINDOWS_32;
		case PlatformUtil.WINDOWS_64:
			return Config.PACKAGE_LIST_FILE_WINDOWS_64;
		case PlatformUtil.MACOS_32:
		case PlatformUtil.MACOS_64:
			return Config.PACKAGE_LIST_FILE_MACOS_64;
		default:
			return Config.PACKAGE_LIST_FILE_LINUX_64;
		}
	}

	private File getInstalledListFile() {
		return new File(PathUtil.get(contentProvider.getSDKInfo().getInstalledPath(), Config.INFO_DIRECTORY,
				Config.INSTALLED_PACKAGE_LIST_FILE_NAME));
	}

	/**
	 * Loads the installed list and, with loadRepository, the repository and the active extension
	 * repositories. A repository that cannot be loaded is logged and skipped.
	 */
	public void init(boolean loadRepository) throws UMException {
		// The new installed set is built before the lock is taken, so an unreadable list throws
		// and leaves the previous state untouched. A missing list file means nothing is installed.
		PackageSet installed = new PackageSet();
		File listFile = getInstalledListFile();
		if (listFile.exists()) {
			List<PropertySection> sections = new PropertyParser().readFromFile(listFile);
			if (sections == null) {
				throw new UMException(ErrorCode.CANNOT_READ_FILE, listFile.getAbsolutePath());
			}
			installed.addAll(toPackages(sections));
		}
		// All four fields are swapped together under the lock, so readers never mix an old
		// installed set with new repository data. Without loadRepository the repository stays
		// empty and repoLoaded stays false, so getDeprecatedPackages and areRepoPackagesOutdated
		// report nothing.
		synchronized (this) {
			installedPackages = installed;
			repoPackages = new PackageSet();
			extensionPackages = new PackageSet();
			repoLoaded = false;
		}

		if (loadRepository) {
			loadRepositoryPackages();
		}
		// This runs also when the repository could not be loaded.
		contentProvider.getCompMgr().init();
	}

	/**
	 * Reloads the repository packages and the packages of the active extensions, as init(true).
	 */
	public void reloadPackageInfo(String distributionURL, boolean flag) throws UMException {
		logger.info("Reload the package information of " + distributionURL); //$NON-NLS-1$
		loadRepositoryPackages();
		contentProvider.getCompMgr().init();
	}

	private void loadRepositoryPackages() {
		PackageSet repo = new PackageSet();
		boolean loaded = false;
		String listURL = contentProvider.getRepoMgr().getPackageListURL();
		String baseURL = contentProvider.getRepoMgr().getSnapshotURL();
		// Without a list or snapshot URL, or on any failure, the repository stays empty and
		// repoLoaded stays false.
		if (listURL != null && baseURL != null) {
			try {
				List<PropertySection> sections = downloadPackageList(listURL);
				if (sections == null) {
					logger.error("Cannot read the package list: " + listURL); //$NON-NLS-1$
				} else {
					URL base = new URL(baseURL);
					for (Package pkg : toPackages(sections)) {
						// Each repository package is located relative to the snapshot URL.
						pkg.setBaseURL(base);
						repo.add(pkg);
					}
					loaded = true;
				}
			} catch (Exception e) {
				logger.error("Cannot load the package list: " + listURL); //$NON-NLS-1$
				logger.throwing(e);
			}
		}
		// The extension set is emptied here and refilled below, so packages of extensions that are
		// no longer active do not survive a reload.
		synchronized (this) {
			repoPackages = repo;
			extensionPackages = new PackageSet();
			repoLoaded = loaded;
		}

		// Only activated extensions are loaded. A failing extension is logged and does not stop
		// the others.
		for (ExtensionInformation ext : contentProvider.getExtRepoMgr().getCurrentExtensions()) {
			if (ext.getActivateStatus()) {
				try {
					addExtensionPackagesFromRepository(ext);
				} catch (UMException e) {
					logger.error("Cannot load the extension repository: " + ext.getRepository()); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Downloads a package list into a temp file and parses it; null when it cannot be read.
	 */
	private List<PropertySection> downloadPackageList(String url) throws IOException, UMException {
		// createTempFile makes an empty file. It is removed before the download and again in
		// finally, so no list file is left behind on success or failure.
		File tmpFile = Files.createTempFile("pkglist", ".tmp").toFile(); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			tmpFile.delete();
			long size = new Downloader(contentProvider.getConfig(), new URL(url))
					.download(tmpFile.getAbsolutePath(), new DownloadProgressMonitor());
			// A negative size is treated as a failed download and gives null, like an unreadable
			// list.
			if (size < 0) {
				return null;
			}
			return new PropertyParser().readFromFile(tmpFile);
		} finally {
			tmpFile.delete();
		}
	}

	private static List<Package> toPackages(List<PropertySection> sections) {
		List<Package> result = new ArrayList<Package>();
		for (PropertySection section : sections) {
			// Sections without properties or without a package name are dropped, so every returned
			// package has a non-empty name. An empty section list gives an empty result.
			if (section.getProperties() == null) {
				continue;
			}
			Package pkg = new Package(section.getProperties());
			if (pkg.getPackageName() == null || pkg.getPackageName().isEmpty()) {
				logger.warn("Ignored a section without a package name: " + section); //$NON-NLS-1$
				continue;
			}
			result.add(pkg);
		}
		return result;
	}

	public synchronized void resetExtensionPackages() {
		extensionPackages = new PackageSet();
	}

	/**
	 * Loads the package list of an extension repository and adds its packages.
	 */
	public void addExtensionPackagesFromRepository(ExtensionInformation ext) throws UMException {
		String repository = ext.getRepository();
		List<PropertySection> sections = null;
		URL base = null;
		try {
			// The list URL is the repository URL joined with this platform's list file name. A
			// download failure and a malformed repository URL both end in the same exception
			// below.
			sections = downloadPackageList(NetworkUtil.getURL(repository, getPackageListFileName()));
			base = new URL(repository);
		} catch (Exception e) {
			logger.throwing(e);
		}
		if (sections == null || base == null) {
			throw new UMException(ErrorCode.FAILED_TO_LOAD_EXTENSION_REPOSITORY, repository);
		}

		// Packages are prepared outside the lock. addAll does not replace an element the set
		// already holds, so an extension loaded earlier keeps its entry.
		PackageSet added = new PackageSet();
		for (Package pkg : toPackages(sections)) {
			pkg.setBaseURL(base);
			pkg.setExtensionServer(ext.getId());
			added.add(pkg);
		}
		synchronized (this) {
			extensionPackages.addAll(added);
		}
	}

	/**
	 * The repository packages followed by the extension packages; on a name clash the repository
	 * package wins.
	 */
	private synchronized PackageSet getAvailablePackages() {
		// The result is a copy built under the lock, so callers can iterate and change it freely.
		PackageSet result = new PackageSet(repoPackages);
		result.addAll(extensionPackages);
		return result;
	}

	/**
	 * The repository (or extension) package of that name, or null.
	 */
	synchronized Package getRepoPackageByName(String name) {
		// Extension packages are consulted only when the main repository lacks the name.
		Package pkg = repoPackages.getPackageByName(name);
		return pkg != null ? pkg : extensionPackages.getPackageByName(name);
	}

	/**
	 * A repository package first, then an installed one; null if unknown.
	 */
	public synchronized Package getPackageByName(String name) {
		// This calls the synchronized getRepoPackageByName under the same monitor, which Java
		// locks allow because they are reentrant.
		Package pkg = getRepoPackageByName(name);
		return pkg != null ? pkg : installedPackages.getPackageByName(name);
	}

	public synchronized Package getInstalledPackageByName(String name) {
		return installedPackages.getPackageByName(name);
	}

	/**
	 * A copy of the installed packages.
	 */
	public synchronized PackageSet getInstalledPackages() {
		return installedPackages.clone();
	}

	public PackageSet getPackagesByNames(Collection<String> names) {
		PackageSet result = new PackageSet();
		if (names != null) {
			for (String name : names) {
				Package pkg = getPackageByName(name);
				if (pkg != null) {
					result.add(pkg);
				}
			}
		}
		return result;
	}

	public boolean isInstalledPackage(Package pkg) {
		return pkg != null && getInstalledPackageByName(pkg.getPackageName()) != null;
	}

	/**
	 * Installed and the repository has a newer version.
	 */
	public boolean isUpdatable(Package pkg) {
		if (pkg == null) {
			return false;
		}
		Package installed = getInstalledPackageByName(pkg.getPackageName());
		Package repo = getRepoPackageByName(pkg.getPackageName());
		// Only a strictly higher repository version counts. An extension package of that name
		// counts as the repository copy.
		return installed != null && repo != null && repo.getVersion().compareTo(installed.getVersion()) > 0;
	}

	/**
	 * The package itself or any package it depends on (transitively) is updatable.
	 */
	public boolean isMetaUpdatable(Package pkg) {
		if (pkg == null) {
			return false;
		}
		if (isUpdatable(pkg)) {
			return true;
		}
		for (Package dep : getAllDependentPackages(pkg)) {
			if (isUpdatable(dep)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * False when the package is installed and not updatable.
	 */
	public boolean isInstallablePackage(String name) {
		Package installed = getInstalledPackageByName(name);
		// An unknown name counts as installable, because only installed, non-updatable packages
		// are excluded.
		return installed == null || isUpdatable(installed);
	}

	public boolean hasMetaPackagesInChildren(Package pkg) {
		if (pkg != null) {
			for (Package child : getPackagesByNames(pkg.getDependentPackageNames())) {
				if (child.isMeta()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The transitive Install-dependency closure of the package, dependencies before dependents,
	 * without the package itself. Names the resolver does not know are skipped.
	 */
	private static PackageSet getClosure(Package pkg, Function<String, Package> resolver) {
		PackageSet result = new PackageSet();
		if (pkg != null) {
			// visiting holds the names on the current path from the root, the root included, so a
			// dependency cycle stops instead of recursing forever. A name already in result is
			// skipped, so shared dependencies appear once.
			ArrayList<String> visiting = new ArrayList<String>();
			visiting.add(pkg.getPackageName());
			addClosure(pkg, resolver, result, visiting);
		}
		return result;
	}

	private static void addClosure(Package pkg, Function<String, Package> resolver, PackageSet result,
			List<String> visiting) {
		for (String name : pkg.getDependentPackageNames()) {
			if (visiting.contains(name) || result.hasPackageByName(name)) {
				continue;
			}
			Package dep = resolver.apply(name);
			if (dep == null) {
				logger.warn("Unknown dependency of " + pkg.getPackageName() + ": " + name); //$NON-NLS-1$ //$NON-NLS-2$
				continue;
			}
			visiting.add(name);
			addClosure(dep, resolver, result, visiting);
			visiting.remove(name);
			// Each package is added after its own dependencies, so the result is in install order.
			// Example: if A needs B and C, and B needs C, then getClosure(A) is [C, B].
			result.add(dep);
		}
	}

	/**
	 * All packages the package depends on, directly or not, from the repository and the installed
	 * packages.
	 */
	public PackageSet getAllDependentPackages(Package pkg) {
		return getClosure(pkg, this::getPackageByName);
	}

	/**
	 * The installed packages the installed package depends on, directly or not.
	 */
	PackageSet getInstalledDependentPackages(Package pkg) {
		return getClosure(pkg, this::getInstalledPackageByName);
	}

	/**
	 * The package and its dependencies that are not installed or updatable, as repository
	 * packages, dependencies first.
	 */
	public PackageSet getInstallablePackages(Package pkg) {
		PackageSet result = new PackageSet();
		if (pkg == null) {
			return result;
		}
		// Dependencies come first and the package last, so the result keeps install order.
		List<Package> candidates = new ArrayList<Package>(getAllDependentPackages(pkg));
		candidates.add(pkg);
		for (Package candidate : candidates) {
			// The repository copy is what gets returned, even when the candidate was resolved from
			// the installed list.
			Package repo = getRepoPackageByName(candidate.getPackageName());
			if (repo == null) {
				if (!isInstalledPackage(candidate)) {
					logger.warn("No package to install in the repository: " + candidate.getPackageName()); //$NON-NLS-1$
				}
				continue;
			}
			if (!isInstalledPackage(repo) || isUpdatable(repo)) {
				result.add(repo);
			}
		}
		return result;
	}

	/**
	 * The packages to install for the named meta packages, in install order. A fresh set.
	 */
	public PackageSet getInstallablePackagesOfMetaPackageNames(List<String> metaNames) {
		PackageSet result = new PackageSet();
		for (String name : metaNames) {
			Package pkg = getPackageByName(name);
			if (pkg == null) {
				logger.warn("Unknown package: " + name); //$NON-NLS-1$
				continue;
			}
			// addAll keeps the first position of a dependency shared by several metas. That
			// position is already before all its dependents, so the merged set stays in install
			// order.
			result.addAll(getInstallablePackages(pkg));
		}
		return result;
	}

	/**
	 * The installed meta packages and their installed dependencies that no other installed package
	 * needs, dependents first. A fresh set.
	 */
	public PackageSet getRemovablePackagesOfMetaPackages(PackageSet metas) {
		PackageSet candidates = new PackageSet();
		for (Package meta : metas) {
			// Null entries and entries that are not installed are skipped. The installed copy
			// drives the dependency walk.
			Package installed = meta == null ? null : getInstalledPackageByName(meta.getPackageName());
			if (installed == null) {
				continue;
			}
			candidates.addAll(getInstalledDependentPackages(installed));
			candidates.add(installed);
		}

		// needed collects everything that an installed package outside the candidates still
		// depends on.
		PackageSet needed = new PackageSet();
		for (Package other : getInstalledPackages()) {
			if (!candidates.contains(other)) {
				needed.addAll(getInstalledDependentPackages(other));
			}
		}

		List<Package> ordered = new ArrayList<Package>(candidates);
		ordered.removeAll(needed);
		// Candidates are in install order, so reversing them removes dependents before their
		// dependencies. Example: if M needs A and B, and installed X needs B, the candidates are
		// [A, B, M], B is needed, and the result is [M, A].
		Collections.reverse(ordered);
		return new PackageSet(ordered);
	}

	/**
	 * The packages named in the Conflicts field (installed copies first).
	 */
	public PackageSet getConflictPackages(Package pkg) {
		PackageSet result = new PackageSet();
		for (String name : pkg.getConflictPackageNames()) {
			Package conflict = getInstalledPackageByName(name);
			if (conflict == null) {
				conflict = getPackageByName(name);
			}
			if (conflict != null) {
				result.add(conflict);
			}
		}
		return result;
	}

	/**
	 * For each known name, the newer of the repository and the installed package (the installed
	 * one on equal versions).
	 */
	public PackageSet getRecentPackages() {
		PackageSet all = getAvailablePackages();
		// Each name appears once, and the loop below picks the version itself. When repo is null
		// the name came from the installed set, so installed is set on the else branch.
		all.addAll(getInstalledPackages());
		PackageSet result = new PackageSet();
		for (Package pkg : all) {
			Package repo = getRepoPackageByName(pkg.getPackageName());
			Package installed = getInstalledPackageByName(pkg.getPackageName());
			if (repo != null && (installed == null || repo.getVersion().compareTo(installed.getVersion()) > 0)) {
				result.add(repo);
			} else {
				result.add(installed);
			}
		}
		return result;
	}

	/**
	 * Installed packages that the loaded repository no longer has; empty when no repository was
	 * loaded.
	 */
	public PackageSet getDeprecatedPackages() {
		PackageSet result = new PackageSet();
		// A package of the same name in an extension repository also counts as present.
		if (repoLoaded) {
			for (Package pkg : getInstalledPackages()) {
				if (getRepoPackageByName(pkg.getPackageName()) == null) {
					result.add(pkg);
				}
			}
		}
		return result;
	}

	/**
	 * True when the repository holds an older version of some installed package.
	 */
	public synchronized boolean areRepoPackagesOutdated() {
		if (!repoLoaded) {
			return false;
		}
		// Only the main repository is compared, not extension packages. The scan stops at the
		// first older version found.
		for (Package installed : installedPackages) {
			Package repo = repoPackages.getPackageByName(installed.getPackageName());
			if (repo != null && installed.getVersion().compareTo(repo.getVersion()) > 0) {
				logger.warn("The repository has an older version of " + installed); //$NON-NLS-1$
				return true;
			}
		}
		return false;
	}

	public static long getTotalDownloadSize(PackageSet pkgs) {
		long size = 0;
		for (Package pkg : pkgs) {
			// An empty set gives 0.
			size += pkg.getPackageSize();
		}
		return size;
	}

	public static long getTotalInstallSize(PackageSet pkgs) {
		long size = 0;
		for (Package pkg : pkgs) {
			size += pkg.getUncompressedPackageSize();
		}
		return size;
	}

	/**
	 * The install size of the packages still to install; with includeDependencies their
	 * dependencies are counted too.
	 */
	public long getTotalSizeOfInstallablePackages(PackageSet pkgs, boolean includeDependencies) {
		PackageSet installable = new PackageSet();
		for (Package pkg : pkgs) {
			// With dependencies, the sizes of repository copies are summed and a dependency shared
			// by several packages counts once. Without them, a given package's own size counts
			// when it is not installed or is updatable.
			if (includeDependencies) {
				installable.addAll(getInstallablePackages(pkg));
			} else if (isInstallablePackage(pkg.getPackageName())) {
				installable.add(pkg);
			}
		}
		return getTotalInstallSize(installable);
	}

	public long getTotalSizeOfRemovablePackages(PackageSet pkgs) {
		return getTotalInstallSize(getRemovablePackagesOfMetaPackages(pkgs));
	}

	/**
	 * Replaces an installed package of the same name.
	 */
	public synchronized void addPackageToInstalledPackages(Package pkg) {
		// LinkedHashSet.add keeps an equal element that is already present, so removing first is
		// what stores the new object, which moves to the end of the order.
		installedPackages.remove(pkg);
		installedPackages.add(pkg);
	}

	public synchronized void removeFromInstalledPackages(Package pkg) {
		installedPackages.remove(pkg);
	}

	public synchronized void saveInstalledList() throws UMException {
		List<PropertySection> sections = new ArrayList<PropertySection>();
		// The list is written in set order, one section per package.
		for (Package pkg : installedPackages) {
			PropertySection section = new PropertySection();
			section.setProperties(pkg.getProperties());
			sections.add(section);
		}
		PropertyParser.writeToFile(sections, getInstalledListFile());
	}
}
