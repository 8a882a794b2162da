/*
 * Carries the outcome of one DownloaderCallable run back through its Future: source URL, target
 * path, sizes, the per-file progress monitor and an error. DownloaderCallable fills
 * maxDownloadSize, skipBytes and downloadSize all with the count returned by Downloader.download,
 * or with -1 when the download threw.
 */
package org.ixvanix.manager.core.download;

import java.net.URL;

import org.ixvanix.manager.util.DownloadProgressMonitor;

public class DownloadResult {
	private URL downloadFileURL;
	private String downloadTargetPath;
	private long maxDownloadSize;
	private long skipBytes;
	private DownloadProgressMonitor downloadProgressMonitor;
	/**
	 * Null unless setError is called; a non-null value comes from a failed run, whose sizes are
	 * then -1.
	 */
	private Exception e;

	private long downloadSize;
	
	public DownloadResult(URL downloadFileURL, String downloadTargetPath,
			long maxDownloadSize, long skipBytes,
			DownloadProgressMonitor downloadProgressMonitor, long downloadSize) {
		this.downloadFileURL = downloadFileURL;
		this.downloadTargetPath = downloadTargetPath;
		this.maxDownloadSize = maxDownloadSize;
		this.skipBytes = skipBytes;
		this.downloadProgressMonitor = downloadProgressMonitor;
		this.downloadSize = downloadSize;
	}

	public URL getDownloadFileURL() {
		return downloadFileURL;
	}

	public void setDownloadFileURL(URL downloadFileURL) {
		this.downloadFileURL = downloadFileURL;
	}

	public String getDownloadTargetPath() {
		return downloadTargetPath;
	}

	public void setDownloadTargetPath(String downloadTargetPath) {
		this.downloadTargetPath = downloadTargetPath;
	}

	public long getMaxDownloadSize() {
		return maxDownloadSize;
	}

	public void setMaxDownloadSize(long maxDownloadSize) {
		this.maxDownloadSize = maxDownloadSize;
	}

	public long getSkipBytes() {
		return skipBytes;
	}

	public void setSkipBytes(long skipBytes) {
		this.skipBytes = skipBytes;
	}

	public DownloadProgressMonitor getDownloadProgressMonitor() {
		return downloadProgressMonitor;
	}

	public void setDownloadProgressMonitor(
			DownloadProgressMonitor downloadProgressMonitor) {
		this.downloadProgressMonitor = downloadProgressMonitor;
	}

	public long getDownloadSize() {
		return downloadSize;
	}

	public void setDownloadSize(long downloadSize) {
		this.downloadSize = downloadSize;
	}

	public Exception getError() {
		return e;
	}

	public void setError(Exception e) {
		this.e = e;
	}
}
