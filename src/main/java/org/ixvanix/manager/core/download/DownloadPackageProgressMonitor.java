/*
 * Records, for one requester, the progress percentages, started, canceled and done flags and the
 * final error of a package download, as pushed by DownloadManagerMonitor. Canceling before
 * beginTask finishes the monitor at once with a cancel error. Canceling after it only sets the
 * flag, which DownloadManagerMonitor.isCanceled later picks up and finishes.
 */
package org.ixvanix.manager.core.download;

import org.ixvanix.manager.core.ICommonProgressMonitor;
import org.ixvanix.manager.exception.ErrorController;
import org.ixvanix.manager.exception.UMException;

public class DownloadPackageProgressMonitor implements IDownloadPackageProgressMonitor {

	private int downloadWorked = 0;

	private int extractWorked = 0;

	private boolean isStarted = false;

	private boolean isDone = false;

	private boolean isCanceled = false;

	private Exception error = null;

	private org.ixvanix.manager.pkg.Package targetPackage = null;

	public DownloadPackageProgressMonitor(org.ixvanix.manager.pkg.Package pkg, ICommonProgressMonitor commonProgressMonitor) {
		this.targetPackage = pkg;
	}

	@Override
	public void beginTask(String taskName) {
		isStarted = true;
	}

	@Override
	public boolean isCanceled() {
		return isCanceled;
	}

	@Override
	public void setCanceled(boolean val) {
		setProgress("Requesting to cancel downloading/extracting...");
		isCanceled = val;
		
		if(isStarted == false){
			setError(new UMException(ErrorController.ErrorCode.CANCELED_DOWNLOADING_PACKAGE_FILE, targetPackage.getPackageName()));
			done();
		}
	}

	@Override
	public void done() {

		this.isDone = true;

		// Both percentages jump to 100 only when no error is set, so a failure keeps its last
		// reported values as long as setError precedes done.
		if (getError() == null) {
			this.downloadWorked = 100;
			this.extractWorked = 100;
			setProgress("Downloading/extracting succeeded!");
		} else {
			setProgress("Downloading/extracting failed!");
		}
	}

	@Override
	public boolean getDone() {
		return this.isDone;
	}

	@Override
	public void downloadWorked(int percent) {
		this.downloadWorked = percent;
	}

	@Override
	public void extractWorked(int percent) {
		this.extractWorked = percent;
	}

	@Override
	public int getDownloadWorked() {
		return downloadWorked;
	}

	@Override
	public int getExtractWorked() {
		return extractWorked;
	}

	@Override
	public void setError(Exception err) {
		this.error = err;
	}

	@Override
	public Exception getError() {
		return this.error;
	}
	
	@Override
	public void setProgress(String message){
	}
}
