package org.ixvanix.manager.util;

/**
 * Progress of one file (or one part of a file) being downloaded.
 */
public interface IDownloadProgressMonitor {
	/**
	 * Called by the Downloader at the start of each attempt with the number of bytes it expects
	 * (-1 when unknown); resets the bytes worked so far.
	 */
	public void setTotalSize(long totalSize);

	/**
	 * Called by the Downloader with the number of bytes just written.
	 */
	public void worked(long bytes);

	/**
	 * Polled by the Downloader between reads; true makes it stop and return -1.
	 */
	public boolean isCanceled();

	/**
	 * Set by the caller to ask a running download to stop.
	 */
	public void setCanceled(boolean canceled);

	/**
	 * Percentage (0-100) of this download that is done.
	 */
	public double getCurrentWork();

	/**
	 * Share (0-100) of this download in the whole of which it is a part.
	 */
	public double getRate();
}
