/*
 * Lets download code run with no listener attached: sizes and work reports are dropped,
 * setCanceled has no effect, and current work and rate always read zero.
 */
package org.ixvanix.manager.core.nullmonitor;

import org.ixvanix.manager.util.IDownloadProgressMonitor;

/**
 * Download progress monitor that ignores all reports and is never canceled.
 */
public class NullDownloadProgressMonitor implements IDownloadProgressMonitor {

	@Override
	public void setTotalSize(long totalSize) {
	}

	@Override
	public void worked(long bytes) {
	}

	@Override
	public boolean isCanceled() {
		return false;
	}

	@Override
	public void setCanceled(boolean canceled) {
	}

	@Override
	public double getCurrentWork() {
		return 0;
	}

	@Override
	public double getRate() {
		return 0;
	}
}
