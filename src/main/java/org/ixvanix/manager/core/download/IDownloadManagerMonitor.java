/*
 * Callback set a package download task uses to report start, progress, cancel checks, errors and
 * completion. DownloadManagerMonitor implements it by forwarding each event to all watchers of one
 * DownloadObject.
 */
package org.ixvanix.manager.core.download;

import org.ixvanix.manager.util.DownloadProgressMonitor;

public interface IDownloadManagerMonitor {
	public void beginTask();

	public boolean isCanceled();

	public void setCanceled(boolean val);

	public void done();

	public boolean getDone();

	public void downloadWorked(int percent);

	public void extractWorked(int percent);

	public int getDownloadWorked();

	public int getExtractWorked();
	
	public void setError(Exception err);

	public Exception getError();

	public void addDownloadProgressMonitor(DownloadProgressMonitor dpm);
	
	public void updateDownloadWorked();
	
	public void setProgress(String message);
}
