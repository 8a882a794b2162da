package org.ixvanix.manager.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.ixvanix.manager.core.config.Config;
import org.ixvanix.manager.core.model.Distribution;
import org.ixvanix.manager.core.model.Snapshot;
import org.ixvanix.manager.exception.ErrorController.ErrorCode;
import org.ixvanix.manager.exception.UMException;
import org.ixvanix.manager.pkg.PackageManager;
import org.ixvanix.manager.util.Log;
import org.ixvanix.manager.util.NetworkUtil;
import org.ixvanix.manager.util.PathUtil;
import org.ixvanix.manager.util.ZipLibrary;

/**
 * Reads the distributions of the configured SDK repository and selects the snapshot whose packages
 * are offered. In LOCAL mode the package list comes from an SDK image zip instead.
 */
public class RepositoryManager {
	private static final Logger logger = Log.getLogger(RepositoryManager.class);

	private ContentProvider contentProvider;

	private ArrayList<Distribution> distributions = new ArrayList<Distribution>();

	/**
	 * The selected snapshot: the latest one, or the pinned one when auto update is off.
	 */
	private Snapshot snapshot = null;

	/**
	 * LOCAL mode only: file URL of the folder holding the package list extracted from the image.
	 */
	private String imageCacheURL = null;

	public RepositoryManager(ContentProvider contentProvider) {
		this.contentProvider = contentProvider;
	}

	/**
	 * Reads the distribution list and the selected snapshot of the configured repository. Nothing
	 * is read when no repository is configured.
	 */
	public void init() throws UMException {
		// Reset first, so an early return or a failure leaves nothing from the previous init.
		distributions = new ArrayList<Distribution>();
		snapshot = null;
		imageCacheURL = null;

		Config config = contentProvider.getConfig();

		if (isLocalServerType()) {
			initLocal();
			return;
		}

		Collection<String> repos = config.getSDKRepositoryList();
		// Only the first configured repository is read. An empty list counts as unconfigured.
		String firstRepo = repos.isEmpty() ? "" : repos.iterator().next();
		if (firstRepo == null || firstRepo.isEmpty()) {
			logger.info("No SDK repository is configured.");
			return;
		}

		distributions = RepositoryUtil.readDistributionListFromRepository(config, firstRepo);

		String distributionURL = config.getDistributionURL();
		String snapshotPath = config.getSnapshotPath();
		// The literal text "null" counts as unset, like an empty path.
		if (config.isAutoUpdate() || snapshotPath == null || snapshotPath.isEmpty()
				|| snapshotPath.equalsIgnoreCase("null")) {
			snapshot = RepositoryUtil.readLatestSnapshot(config, distributionURL);
		} else {
			for (Snapshot s : RepositoryUtil.readSnapshotListFromRepository(config, distributionURL)) {
				if (snapshotPath.equals(s.getPath())) {
					snapshot = s;
					break;
				}
			}
			// A pinned snapshot that is not listed is an error; it does not fall back to the
			// latest.
			if (snapshot == null) {
				throw new UMException(ErrorCode.FAILED_TO_LOAD_REPO_CONFIG_FILE, "No snapshot : " + snapshotPath);
			}
		}
		logger.info("Selected snapshot => " + snapshot.getName() + " (" + snapshot.getPath() + ")");
	}

	/**
	 * Extracts the package list of the SDK image into the image cache.
	 */
	private void initLocal() throws UMException {
		String imagePath = getImageFileName();
		if (imagePath == null || imagePath.isEmpty()) {
			return;
		}
		String cacheDir = PathUtil.get(Config.getManagerConfigHome(), Config.IMAGE_EXTRACT_CACHE_DIRECTORY,
				Long.toString(imagePath.hashCode() & 0xFFFFFFFFL));
		// Cleared so a list left by an earlier extraction is not reused.
		PathUtil.remove(cacheDir);

		List<String> entries = new ArrayList<String>();
		entries.add(PackageManager.getPackageListFileName());
		ZipLibrary zip = new ZipLibrary(imagePath, null);
		try {
			zip.unzipSelectedList(cacheDir, entries);
		} finally {
			zip.close();
		}
		imageCacheURL = NetworkUtil.getFileURL(cacheDir);
	}

	/**
	 * @return the distribution with this name, or null
	 */
	public Distribution getDistributionByName(String name) {
		if (name == null) {
			return null;
		}
		for (Distribution distribution : distributions) {
			if (name.equals(distribution.getName())) {
				return distribution;
			}
		}
		return null;
	}

	/**
	 * @return the selected snapshot, or null when none was loaded
	 */
	public Snapshot getLatestSnapshot() {
		return snapshot;
	}

	/**
	 * @return the URL of the selected snapshot folder, or null when nothing was loaded
	 */
	public String getSnapshotURL() {
		// LOCAL mode ignores the snapshot. This is null when no image was extracted.
		if (isLocalServerType()) {
			return imageCacheURL;
		}
		if (snapshot == null) {
			return null;
		}
		return NetworkUtil.getURL(contentProvider.getConfig().getDistributionURL(), snapshot.getPath());
	}

	/**
	 * @return the URL of the package list of the selected snapshot, or null
	 */
	public String getPackageListURL() {
		String snapshotURL = getSnapshotURL();
		if (snapshotURL == null) {
			return null;
		}
		return NetworkUtil.getURL(snapshotURL, PackageManager.getPackageListFileName());
	}

	public boolean isLocalServerType() {
		return contentProvider.getConfig().getServerType() == Config.ServerType.LOCAL;
	}

	/**
	 * @return the local path of the SDK image zip in LOCAL mode, otherwise null
	 */
	public String getImageFileName() {
		if (!isLocalServerType()) {
			return null;
		}
		String distributionURL = contentProvider.getConfig().getDistributionURL();
		if (distributionURL == null || distributionURL.isEmpty()) {
			return null;
		}
		// In LOCAL mode the distribution URL is a file URL of the image zip.
		return NetworkUtil.getRemoveFileURL(distributionURL);
	}
}
