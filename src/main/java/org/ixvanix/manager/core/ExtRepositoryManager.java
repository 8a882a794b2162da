package org.ixvanix.manager.core;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.logging.log4j.Logger;
import org.ixvanix.manager.core.config.Config;
import org.ixvanix.manager.core.model.ExtensionInformation;
import org.ixvanix.manager.core.model.ExtensionRoot;
import org.ixvanix.manager.exception.ErrorController.ErrorCode;
import org.ixvanix.manager.exception.UMException;
import org.ixvanix.manager.pkg.PackageManager;
import org.ixvanix.manager.util.DownloadProgressMonitor;
import org.ixvanix.manager.util.Downloader;
import org.ixvanix.manager.util.Log;
import org.ixvanix.manager.util.NetworkUtil;
import org.ixvanix.manager.util.PathUtil;
import org.ixvanix.manager.util.ZipLibrary;

/**
 * The extension repositories: the user's list in {@code <installed>/.info/extension_info.xml} plus
 * the default ones published by the SDK repository. Local folders and zips are copied into
 * {@code <config home>/extension-cache/<id>}.
 */
public class ExtRepositoryManager {
	private static final Logger logger = Log.getLogger(ExtRepositoryManager.class);

	private static final String EXTENSION_XML_VERSION = "1";
	private static final String REPOTYPE_FILE = "file";
	private static final String REPOTYPE_SERVER = "server";

	private ContentProvider contentProvider;

	private ArrayList<ExtensionInformation> currentExtensions = new ArrayList<ExtensionInformation>();

	public ExtRepositoryManager(ContentProvider contentProvider) {
		this.contentProvider = contentProvider;
	}

	/**
	 * Reads the local list (file order). With {@code withDefaults}, also adds the default
	 * extensions published by the SDK repository. Errors of the previous list carry over by id.
	 */
	public void init(boolean withDefaults) throws UMException {
		File localFile = new File(getLocalFilePath());
		ArrayList<ExtensionInformation> list = new ArrayList<ExtensionInformation>();
		if (localFile.exists()) {
			try {
				list = readFromFile(localFile);
			} catch (JAXBException e) {
				logger.throwing(e);
				throw new UMException(ErrorCode.CANNOT_READ_FILE, localFile.getAbsolutePath(), e);
			}
		}

		if (withDefaults) {
			// A local entry with the same id wins and is only marked default. Otherwise the
			// published entry is appended after the local ones.
			for (ExtensionInformation published : readDefaultExtensions()) {
				ExtensionInformation local = findById(list, published.getId());
				if (local != null) {
					local.setDefaultExtension(true);
				} else {
					published.setDefaultExtension(true);
					list.add(published);
				}
			}
		}

		// Errors are matched by id because the freshly read entries are new objects, not the ones
		// callers saw before.
		for (ExtensionInformation ext : list) {
			ExtensionInformation old = findById(currentExtensions, ext.getId());
			if (old != null && old != ext) {
				ext.setError(old.getError());
			}
		}

		// Replaced only after the whole read has succeeded, so a parse error keeps the previous
		// list.
		currentExtensions = list;
	}

	private String getLocalFilePath() {
		return PathUtil.getFromInstalledPath(contentProvider.getSDKInfo(), Config.INFO_DIRECTORY,
				Config.EXTENSION_INFO_XML_FILE);
	}

	/**
	 * A null id never matches, so entries without an id are never merged or given an old error.
	 */
	private static ExtensionInformation findById(ArrayList<ExtensionInformation> list, String id) {
		if (id == null) {
			return null;
		}
		for (ExtensionInformation ext : list) {
			if (id.equals(ext.getId())) {
				return ext;
			}
		}
		return null;
	}

	private static ArrayList<ExtensionInformation> readFromFile(File file) throws JAXBException {
		ExtensionRoot root = (ExtensionRoot) JAXBContext.newInstance(ExtensionRoot.class)
				.createUnmarshaller().unmarshal(file);
		ArrayList<ExtensionInformation> list = new ArrayList<ExtensionInformation>();
		if (root != null && root.getExtensions() != null) {
			list.addAll(root.getExtensions());
		}
		return list;
	}

	/**
	 * Downloads the repository's published extension_info.xml. Missing or unreachable means no
	 * default extensions.
	 */
	private ArrayList<ExtensionInformation> readDefaultExtensions() {
		Config config = contentProvider.getConfig();
		String distributionURL = config.getDistributionURL();
		// Without a distribution URL there are no defaults and nothing is downloaded.
		if (distributionURL == null || distributionURL.isEmpty()) {
			return new ArrayList<ExtensionInformation>();
		}

		String url = NetworkUtil.getURL(distributionURL, Config.EXTENSION_INFO_XML_FILE);
		File tmp = null;
		try {
			tmp = File.createTempFile("extension_info", ".xml");
			long size = new Downloader(config, new URL(url)).download(tmp.getAbsolutePath(), new DownloadProgressMonitor());
			// A negative size means nothing was downloaded, and it is treated like a missing file.
			if (size < 0) {
				logger.info("No default extension information at " + url);
				return new ArrayList<ExtensionInformation>();
			}
			return readFromFile(tmp);
		} catch (Exception e) {
			logger.info("Cannot read default extension information at " + url + " : " + e.getMessage());
			return new ArrayList<ExtensionInformation>();
		} finally {
			// The temp file goes on every path. If deleting fails now, it is retried at JVM exit.
			if (tmp != null && !tmp.delete()) {
				tmp.deleteOnExit();
			}
		}
	}

	/**
	 * @return the live list of extension repositories
	 */
	public ArrayList<ExtensionInformation> getCurrentExtensions() {
		return currentExtensions;
	}

	/**
	 * Replaces the current list (may be the same object).
	 */
	public void updateRepositories(ArrayList<ExtensionInformation> list) {
		this.currentExtensions = list;
	}

	/**
	 * Writes the current list, default entries included, to the local extension_info.xml. Errors
	 * are only logged.
	 */
	public void writeToFile() {
		File file = new File(getLocalFilePath());
		try {
			File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.exists() && !parent.mkdirs()) {
				logger.error("Cannot create " + parent);
				return;
			}
			ExtensionRoot root = ExtensionRoot.getInstance();
			// ExtensionRoot is a shared instance, so setting it and marshalling it must not
			// interleave with another writer.
			synchronized (root) {
				root.setVersion(EXTENSION_XML_VERSION);
				// Default entries are saved too. The next init finds them locally and only
				// re-marks them default.
				root.setExtensions(currentExtensions);
				Marshaller marshaller = JAXBContext.newInstance(ExtensionRoot.class).createMarshaller();
				marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
				marshaller.marshal(root, file);
			}
		} catch (JAXBException e) {
			logger.error("Cannot write " + file.getAbsolutePath() + " : " + e.getMessage());
		}
	}

	/**
	 * Checks that the URL is an extension repository. A local folder or zip (plain path or
	 * {@code file:} URL) is copied or extracted into the cache of {@code id}, whose path is
	 * returned with the source's last-modified date. A server is only checked: the cache path of
	 * the result is null.
	 */
	public ValidationResult validateRepository(String url, String id) throws UMException {
		String pkgListName = PackageManager.getPackageListFileName();
		// The scheme test ignores case. The original url is kept for paths and messages.
		String lower = url.toLowerCase();

		if (lower.startsWith("http://") || lower.startsWith("https://")) {
			File tmp = null;
			try {
				// A server is valid when its package list downloads, and the downloaded content is
				// discarded.
				tmp = File.createTempFile("ext_pkg_list", ".tmp");
				long size = new Downloader(contentProvider.getConfig(), new URL(NetworkUtil.getURL(url, pkgListName)))
						.download(tmp.getAbsolutePath(), new DownloadProgressMonitor());
				if (size < 0) {
					throw new UMException(ErrorCode.INVALID_EXTENSION_REPOSITORY, url);
				}
			} catch (IOException e) {
				throw new UMException(ErrorCode.INVALID_EXTENSION_REPOSITORY, url, e);
			} catch (UMException e) {
				if (e.getErrorCode() == ErrorCode.INVALID_EXTENSION_REPOSITORY) {
					throw e;
				}
				throw new UMException(ErrorCode.INVALID_EXTENSION_REPOSITORY, url, e);
			} finally {
				if (tmp != null && !tmp.delete()) {
					tmp.deleteOnExit();
				}
			}
			return new ValidationResult(null, null);
		}

		String path = lower.startsWith("file:") ? NetworkUtil.getRemoveFileURL(url) : url;
		File source = new File(path).getAbsoluteFile();
		File cacheDir = new File(getCachePath(id));

		try {
			if (source.isDirectory()) {
				if (!new File(source, pkgListName).exists()) {
					throw new UMException(ErrorCode.INVALID_EXTENSION_REPOSITORY, url);
				}
				// A repository already in its own cache (modify without a new URL) stays as it is.
				if (!source.getCanonicalFile().equals(cacheDir.getCanonicalFile())) {
					PathUtil.remove(cacheDir);
					copyFolder(source.toPath(), cacheDir.toPath());
				}
			} else if (source.isFile() && source.getName().toLowerCase().endsWith(".zip")) {
				try (ZipFile zipFile = new ZipFile(source)) {
					// The zip is checked before the cache is touched, so an invalid zip leaves the
					// old cache in place.
					if (zipFile.getEntry(pkgListName) == null) {
						throw new UMException(ErrorCode.INVALID_EXTENSION_REPOSITORY, url);
					}
				}
				File cachedZip = new File(cacheDir, getExtensionFileName(id));
				// Same guard as for folders: the cached zip lives inside cacheDir, which is
				// removed next.
				if (!source.getCanonicalFile().equals(cachedZip.getCanonicalFile())) {
					PathUtil.remove(cacheDir);
					Files.createDirectories(cacheDir.toPath());
					Files.copy(source.toPath(), cachedZip.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				ZipLibrary zip = new ZipLibrary(cachedZip.getAbsolutePath(), null);
				try {
					// Extracted beside the cached zip, which stays in cacheDir.
					zip.unzip(cacheDir.getAbsolutePath(), null);
				} finally {
					zip.close();
				}
			} else {
				throw new UMException(ErrorCode.INVALID_EXTENSION_REPOSITORY, url);
			}
		} catch (IOException e) {
			logger.throwing(e);
			throw new UMException(ErrorCode.INVALID_EXTENSION_REPOSITORY, url, e);
		}

		// Fourteen digits in local time, so the values sort as text in time order.
		String lastModified = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(source.lastModified()));
		return new ValidationResult(cacheDir.getAbsolutePath(), lastModified);
	}

	private static void copyFolder(Path source, Path target) throws IOException {
		try (Stream<Path> paths = Files.walk(source)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				// Resolving by string keeps this working when source and target are on different
				// file systems. The walk yields the source root first, which maps to target
				// itself, and parents come before children.
				Path dest = target.resolve(source.relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(dest);
				} else {
					Files.copy(path, dest, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	private static String getCachePath(String id) {
		return PathUtil.get(Config.getManagerConfigHome(), Config.EXTENSION_CACHE_DIRECTORY, id);
	}

	/**
	 * A new, non-default extension repository; repotype "file" for {@code file:} URLs, otherwise
	 * "server".
	 */
	public static ExtensionInformation createNewRepository(String id, String name, String repositoryUrl,
			boolean activate, String lastModifiedDate) {
		ExtensionInformation ext = new ExtensionInformation();
		ext.setId(id);
		ext.setName(name);
		ext.setRepository(repositoryUrl);
		ext.setRepotype(repositoryUrl != null && repositoryUrl.startsWith("file:") ? REPOTYPE_FILE : REPOTYPE_SERVER);
		ext.setActivateStatus(activate);
		ext.setLastModifiedDate(lastModifiedDate);
		ext.setDefaultExtension(false);
		return ext;
	}

	/**
	 * @return true when the repository is a local (cached) one
	 */
	public boolean isLocalFileExtRepo(ExtensionInformation ext) {
		// Also true for entries whose repotype is missing or unknown but whose URL starts with
		// "file:".
		return REPOTYPE_FILE.equals(ext.getRepotype())
				|| (ext.getRepository() != null && ext.getRepository().startsWith("file:"));
	}

	/**
	 * Deletes the cache of the repository with this id.
	 */
	public void removeFromCache(String id) {
		// A null or empty id would resolve to the whole extension-cache folder.
		if (id == null || id.isEmpty()) {
			return;
		}
		PathUtil.remove(getCachePath(id));
	}

	/**
	 * @return the name of the cached archive of a zip repository, inside its cache folder
	 */
	public String getExtensionFileName(String repoId) {
		// Must match the name validateRepository copies the zip to.
		return repoId + ".zip";
	}
}
