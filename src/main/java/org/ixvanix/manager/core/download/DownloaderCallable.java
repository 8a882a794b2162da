/*
 * Runs one file download on the download pool. call builds a Downloader from the config, URL and a
 * retry limit of five, then passes it the target path, skipBytes, maxDownloadSize and the per-file
 * progress monitor. A failure inside download is returned in the DownloadResult rather than
 * thrown.
 */
package org.ixvanix.manager.core.download;

import java.net.URL;
import java.util.concurrent.Callable;

import org.ixvanix.manager.core.config.Config;
import org.ixvanix.manager.exception.ErrorController;
import org.ixvanix.manager.exception.UMException;
import org.ixvanix.manager.util.DownloadProgressMonitor;
import org.ixvanix.manager.util.Downloader;

public class DownloaderCallable implements Callable<DownloadResult> {

	private URL downloadFileURL;
	private String downloadTargetPath;
	private long maxDownloadSize;
	private long skipBytes;
	private DownloadProgressMonitor downloadProgressMonitor;
	private int MAX_RETRY_COUNT = 5;
	private Config config;

	public DownloaderCallable(Config config,
			URL downloadFileURL, String downloadTargetPath, long skipBytes, long maxDownloadSize,
			DownloadProgressMonitor downloadProgressMonitor) {
		this.config = config;
		this.downloadFileURL = downloadFileURL;
		this.downloadTargetPath = downloadTargetPath;
		this.maxDownloadSize = maxDownloadSize;
		this.skipBytes = skipBytes;
		this.downloadProgressMonitor = downloadProgressMonitor;
	}

	@Override
	public DownloadResult call() throws Exception {
		Downloader mDownloader = new Downloader(config, this.downloadFileURL, MAX_RETRY_COUNT);
		
		long download = -1;
		Exception exception = null;
		
		DownloadResult dr = null;
		try {
			download= mDownloader.download(this.downloadTargetPath, this.skipBytes, this.maxDownloadSize, this.downloadProgressMonitor);
		} catch (Exception e) {
			// UMExceptions pass through unchanged, and any other exception is wrapped as
			// CANNOT_DOWNLOAD_FILE, so results carry one exception type.
			if (e instanceof UMException) {
				exception = e;
			} else {
				exception = new UMException(ErrorController.ErrorCode.CANNOT_DOWNLOAD_FILE, e);
			}
			
			download= -1;
		} finally {
			// Built in finally so a result exists on both paths. The single count fills all three
			// size fields, for example -1 after a failure.
			dr = new DownloadResult(downloadFileURL, downloadTargetPath, download, download, downloadProgressMonitor, download);
			
			if(exception != null){
				dr.setError(exception);
			}
		}
		
		return dr;
	}

}
