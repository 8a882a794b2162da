/*
 * Implements IDownloadManagerMonitor as a monitor that does nothing. Each report is discarded, and
 * each query returns a fixed value: zero work, not canceled, not done, and no error. It fits
 * places where a monitor object is required but nothing should track progress.
 */
package org.ixvanix.manager.core.nullmonitor;

import org.ixvanix.manager.core.download.IDownloadManagerMonitor;
import org.ixvanix.manager.util.DownloadProgressMonitor;

public class NullDownloadManagerMonitor implements IDownloadManagerMonitor {

	@Override
	public void beginTask() {
	}

	@Override
	public void downloadWorked(int worked) {
	}

	@Override
	public void extractWorked(int worked) {
	}
	
	@Override
	public int getDownloadWorked() {
		return 0;
	}

	@Override
	public int getExtractWorked() {
		return 0;
	}

	@Override
	public boolean isCanceled() {
		return false;
	}

	/**
	 * Cancellation is ignored, so isCanceled keeps returning false after this call.
	 */
	@Override
	public void setCanceled(boolean b) {
	}

	@Override
	public void done() {
	}
	
	@Override
	public boolean getDone() {
		return false;
	}

	/**
	 * The exception is dropped, so getError still returns null afterwards.
	 */
	@Override
	public void setError(Exception e) {
	}

	@Override
	public Exception getError() {
		return null;
	}
	
	@Override
	public void addDownloadProgressMonitor(DownloadProgressMonitor dpm) {
	}

	@Override
	public void updateDownloadWorked() {
	}

	@Override
	public void setProgress(String message) {
	}


}
