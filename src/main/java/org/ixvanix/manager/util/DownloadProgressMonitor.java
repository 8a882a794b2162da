/*
 * Counts the bytes of one download and reports them as a percentage; volatile fields let another
 * thread read the progress while the download runs.
 */
package org.ixvanix.manager.util;

/**
 * Counts the bytes of one download. Its rate is 100: one download makes the whole.
 */
public class DownloadProgressMonitor implements IDownloadProgressMonitor {
	private volatile long totalSize = -1;
	private volatile long workedSize = 0;
	private volatile boolean canceled = false;
	private volatile double rate = 100;

	public DownloadProgressMonitor() {
	}

	@Override
	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
		this.workedSize = 0;
	}

	@Override
	public void worked(long bytes) {
		workedSize += bytes;
	}

	@Override
	public boolean isCanceled() {
		return canceled;
	}

	@Override
	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	@Override
	public double getCurrentWork() {
		if (totalSize <= 0)
			return 0;
		// Worked share of totalSize, e.g. 50 of 200 bytes gives 25.0; more bytes than announced
		// still give 100.
		return Math.min(100.0, workedSize * 100.0 / totalSize);
	}

	@Override
	public double getRate() {
		return rate;
	}

}
