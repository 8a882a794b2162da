/*
 * Per-requester monitor that DownloadManager attaches to a download: it receives forwarded events
 * and lets the requester cancel or read progress.
 */
package org.ixvanix.manager.core.download;

public interface IDownloadPackageProgressMonitor {
	public void beginTask(String taskName);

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
	
	public void setProgress(String message);
}
