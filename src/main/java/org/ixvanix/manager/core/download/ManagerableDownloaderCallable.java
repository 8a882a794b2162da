/*
 * Runs the download and extract step for one package on a worker thread and reports only through
 * the manager monitor; call() always returns null. The archive comes from one of three sources:
 * the local image, a cached file whose length matches the package size, or a download submitted to
 * the download manager's executor and polled. After a cancel check, the package's temp folder is
 * emptied and the archive is unzipped into it, with the extracted file list written beside it.
 * Every exception, a cancel included, is logged and passed to setError, and done() follows in
 * every case, including the early return for packages without an archive.
 */
package org.ixvanix.manager.core.download;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.Logger;
import org.ixvanix.manager.core.ContentProvider;
import org.ixvanix.manager.core.config.Config;
import org.ixvanix.manager.exception.ErrorController.ErrorCode;
import org.ixvanix.manager.exception.UMException;
import org.ixvanix.manager.util.DownloadProgressMonitor;
import org.ixvanix.manager.util.Log;
import org.ixvanix.manager.util.NetworkUtil;
import org.ixvanix.manager.util.PathUtil;
import org.ixvanix.manager.util.ZipLibrary;

/**
 * Download half of an install: fetches the package archive into the download cache and extracts it
 * into {@code <targetDir>/temp/<package>}, where the installer takes it over. The outcome reaches
 * the request monitors through the manager monitor, which is always marked done at the end.
 */
public class ManagerableDownloaderCallable implements Callable<Void> {
	private static final Logger logger = Log.getLogger(ManagerableDownloaderCallable.class);

	/**
	 * Wait between polls of the download future; each timeout refreshes the download progress and
	 * checks for cancellation, so a cancel is noticed within about this delay.
	 */
	private static final long POLL_INTERVAL_MS = 300;

	private ContentProvider contentProvider;
	private org.ixvanix.manager.pkg.Package pkg;
	private String targetDir;
	private IDownloadManagerMonitor monitor;

	public ManagerableDownloaderCallable(ContentProvider contentProvider, org.ixvanix.manager.pkg.Package pkg,
			String targetDir, IDownloadManagerMonitor monitor) {
		this.contentProvider = contentProvider;
		this.pkg = pkg;
		this.targetDir = targetDir;
		this.monitor = monitor;
	}

	@Override
	public Void call() {
		monitor.beginTask();
		try {
			String tempDir = PathUtil.get(targetDir, Config.TEMP_DIRECTORY, pkg.getPackageName());
			// getFileName returns null for a missing or blank Path; the early return still passes
			// through finally, so done() is called.
			if (pkg.getFileName() == null || pkg.getFileName().isEmpty()) {
				// A package without an archive (a meta package) installs no files: an empty list.
				PathUtil.writeAllTextToFile(PathUtil.get(tempDir, pkg.getPackageName() + ".list"), "");
				return null;
			}
			// The unzip below reads the archive from this path whichever of the three branches
			// runs.
			String archivePath = contentProvider.getInstController().getDownloadTargetPath(pkg);

			if (contentProvider.getRepoMgr().isLocalServerType()) {
				monitor.setProgress("Extracting the package file from the local image...");
				extractFromLocal();
			} else if (isAlreadyDownloaded(archivePath)) {
				monitor.setProgress("The package file is already downloaded.");
			} else {
				monitor.setProgress("Downloading the package file...");
				download(archivePath);
			}
			// The download phase is reported as complete even when nothing was fetched, so
			// progress moves on to extraction.
			monitor.downloadWorked(100);

			// Cancellation is checked here, between getting the archive and extracting it.
			checkCanceled();

			monitor.setProgress("Extracting the package file...");
			File tempDirFile = new File(tempDir);
			// Earlier extracted content is removed so it does not mix with the new files; a failed
			// removal is only logged and extraction goes ahead.
			if (tempDirFile.exists() && !PathUtil.remove(tempDirFile)) {
				logger.error("Fail to delete " + tempDir);
			}

			ZipLibrary zip = new ZipLibrary(archivePath, PathUtil.get(tempDir, pkg.getPackageName() + ".list"));
			// close runs in finally so the archive is released even when unzip throws; that
			// exception then reaches the catch below.
			try {
				// The uncompressed size is 0 when the property is missing or not a number.
				zip.unzip(tempDir, monitor, pkg.getUncompressedPackageSize());
			} finally {
				zip.close();
			}
			monitor.extractWorked(100);
		} catch (Exception e) {
			logger.error("[" + pkg.getPackageName() + "] " + e.getMessage());
			monitor.setError(e);
		} finally {
			monitor.done();
		}
		return null;
	}

	private boolean isAlreadyDownloaded(String archivePath) {
		File archive = new File(archivePath);
		long size = pkg.getPackageSize();
		// Example: Size 1048576 and a 1048576-byte file gives true; a Size of 0, missing or
		// unparsable, always forces a download.
		return archive.isFile() && size > 0 && archive.length() == size;
	}

	private void checkCanceled() throws UMException {
		if (monitor.isCanceled()) {
			throw new UMException(ErrorCode.CANCELED_DOWNLOADING_PACKAGE_FILE, pkg.getPackageName());
		}
	}

	/**
	 * Downloads on the download manager's file executor, updating the progress and watching for
	 * cancellation while waiting.
	 */
	private void download(String archivePath) throws Exception {
		DownloadProgressMonitor dpm = new DownloadProgressMonitor();
		// The downloader reports into dpm, which the manager monitor holds from here on.
		monitor.addDownloadProgressMonitor(dpm);

		DownloaderCallable downloader = new DownloaderCallable(contentProvider.getConfig(), pkg.getURL(),
				archivePath, 0, -1, dpm);
		Future<DownloadResult> future = contentProvider.getInstController().getDownloadMgr()
				.donwloadThreadExecutorSubmit(downloader);

		DownloadResult result = null;
		// An ExecutionException or InterruptedException from get is not caught here and leaves
		// through the catch in call().
		while (result == null) {
			try {
				result = future.get(POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
			} catch (TimeoutException e) {
				monitor.updateDownloadWorked();
				if (monitor.isCanceled()) {
					// cancel(true) interrupts the running download before the cancel error is
					// thrown.
					future.cancel(true);
					throw new UMException(ErrorCode.CANCELED_DOWNLOADING_PACKAGE_FILE, pkg.getPackageName());
				}
			}
		}

		// An error from the downloader is rethrown as it is; a negative size without an error
		// becomes FAILED_TO_DOWNLOAD_PACKAGE_FILE.
		if (result.getError() != null) {
			throw result.getError();
		}
		if (result.getDownloadSize() < 0) {
			throw new UMException(ErrorCode.FAILED_TO_DOWNLOAD_PACKAGE_FILE, pkg.getPackageName());
		}
	}

	/**
	 * Extracts the archive from the local SDK image (or, for an extension package, from the cached
	 * extension zip) into the download cache.
	 */
	private void extractFromLocal() throws UMException, UnsupportedEncodingException {
		String repository = pkg.getBaseURL().toString();

		String zipPath;
		if (pkg.isExtensionPackage()) {
			// A file: URL is turned into a local path with getRemoveFileURL; any other URL goes
			// through getPathFromURL.
			String cacheDir = repository.startsWith("file:") ? NetworkUtil.getRemoveFileURL(repository)
					: NetworkUtil.getPathFromURL(pkg.getBaseURL().toExternalForm());
			zipPath = PathUtil.get(cacheDir, contentProvider.getExtRepoMgr().getExtensionFileName(pkg.getExtensionServer()));
		} else {
			zipPath = contentProvider.getRepoMgr().getImageFileName();
		}

		List<String> fileNames = new ArrayList<String>();
		fileNames.add(pkg.getFileName());
		String downloadDir = PathUtil.get(Config.getTempDownloadDirectory(contentProvider.getSDKInfo()),
				URLEncoder.encode(repository, "UTF-8"));

		ZipLibrary zip = new ZipLibrary(zipPath, null);
		try {
			// Only the one entry named by the package's Path is extracted from the image.
			zip.unzipSelectedList(downloadDir, fileNames);
		} finally {
			zip.close();
		}
	}
}

