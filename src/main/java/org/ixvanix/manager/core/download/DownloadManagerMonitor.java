/*
 * Fans the events of one download task out to every IDownloadPackageProgressMonitor attached to a
 * shared DownloadObject, and prunes that list as monitors finish or cancel. Each fan-out holds the
 * DownloadObject lock, the same lock DownloadManager holds while attaching monitors, and iterates
 * a copy whenever it removes entries. updateDownloadWorked can also derive progress from
 * registered per-file monitors. done passes on the error stored by setError, so setError has to
 * come first.
 */
package org.ixvanix.manager.core.download;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.ixvanix.manager.exception.ErrorController;
import org.ixvanix.manager.exception.UMException;
import org.ixvanix.manager.util.DownloadProgressMonitor;
import org.ixvanix.manager.util.IDownloadProgressMonitor;
import org.ixvanix.manager.util.Log;

public class DownloadManagerMonitor implements IDownloadManagerMonitor {

	private int downloadWorked = 0;

	private int extractedWorked = 0;

	/**
	 * Handed to every watcher in done; null is read as success by DownloadPackageProgressMonitor.
	 */
	private Exception error = null;

	/**
	 * Once true, isCanceled stops rescanning the watchers and keeps returning true.
	 */
	private boolean isCanceled = false;

	private DownloadObject doObject;

	private List<IDownloadProgressMonitor> downloadProgressMonitor = new ArrayList<IDownloadProgressMonitor>();

	private Logger logger;

	private String packageName = "";

	public DownloadManagerMonitor(DownloadObject doObject) {
		this.doObject = doObject;
		this.packageName = doObject.getPackageName();
		this.logger = Log.getLogger(DownloadManagerMonitor.class);
	}

	/**
	 * Starts every watcher that is not yet done and detaches those already done, iterating a copy
	 * because removeMonitor changes the live list.
	 */
	@Override
	public void beginTask() {
		synchronized (doObject) {
			
			List<IDownloadPackageProgressMonitor> monitorList = doObject.getMonitorList();

			// 이미 작업이 끝난 모니터들은 제외한다.
			ArrayList<IDownloadPackageProgressMonitor> cloneList = new ArrayList<IDownloadPackageProgressMonitor>();
			cloneList.addAll(monitorList);
			
			for (IDownloadPackageProgressMonitor idmProgressMonitor : cloneList) {
				if (idmProgressMonitor.getDone() == false) {
					idmProgressMonitor.beginTask("");
				} else {
					doObject.removeMonitor(idmProgressMonitor);
				}
			}
		}
	}

	/**
	 * The task counts as canceled only when every watcher has canceled. Canceled watchers are
	 * detached, given a CANCELED_DOWNLOADING_PACKAGE_FILE error and finished, while any active
	 * watcher keeps the download going. An empty list leaves allCanceled true.
	 */
	@Override
	public boolean isCanceled() {
		synchronized (this.doObject) {
			
			if (!isCanceled) {
				List<IDownloadPackageProgressMonitor> monitorList = doObject.getMonitorList();
				
				// 취소된 모니터들은 제거하고, 모두 취소되었는지 확인한다.
				ArrayList<IDownloadPackageProgressMonitor> cloneList = new ArrayList<IDownloadPackageProgressMonitor>();
				cloneList.addAll(monitorList);
				
				boolean allCanceled = true;
				for (IDownloadPackageProgressMonitor idmProgressMonitor : cloneList) {
					if (!idmProgressMonitor.isCanceled()) {
						allCanceled = false;
					} else {
						doObject.removeMonitor(idmProgressMonitor);
						
						idmProgressMonitor.setError(new UMException(ErrorController.ErrorCode.CANCELED_DOWNLOADING_PACKAGE_FILE));
						idmProgressMonitor.done();
					}
				}
				
				isCanceled = allCanceled;
			}
		}

		return isCanceled;
	}

	@Override
	public void setCanceled(boolean val) {
		this.isCanceled = val;
	}

	/**
	 * Completion is flagged first, so a later request sees isCompleted instead of restarting.
	 * Every watcher is then detached and finished with the same error.
	 */
	@Override
	public void done() {
		synchronized (doObject) {
			doObject.setCompleted(true);
	
			ArrayList<IDownloadPackageProgressMonitor> monitorListClone = new ArrayList<IDownloadPackageProgressMonitor>();
			monitorListClone.addAll(doObject.getMonitorList());
	
			for (IDownloadPackageProgressMonitor idmProgressMonitor : monitorListClone) {
				doObject.removeMonitor(idmProgressMonitor);
	
				idmProgressMonitor.setError(getError());
				idmProgressMonitor.done();
			}
		}
	}

	@Override
	public boolean getDone() {
		boolean completed;
		synchronized (doObject) {
			completed = doObject.isCompleted();
		}
		return completed;
	}

	/**
	 * Forwards the percent to all attached watchers and keeps it for getDownloadWorked.
	 */
	@Override
	public void downloadWorked(int percent) {
		synchronized (doObject) {
			List<IDownloadPackageProgressMonitor> monitorList = doObject.getMonitorList();
			for (IDownloadPackageProgressMonitor idmProgressMonitor : monitorList) {
				idmProgressMonitor.downloadWorked(percent);
			}
		}
		this.downloadWorked = percent;
	}

	@Override
	public void extractWorked(int percent) {
		synchronized (doObject) {
			List<IDownloadPackageProgressMonitor> monitorList = doObject.getMonitorList();
			for (IDownloadPackageProgressMonitor idmProgressMonitor : monitorList) {
				idmProgressMonitor.extractWorked(percent);
			}
		}
		this.extractedWorked = percent;
	}

	@Override
	public int getDownloadWorked() {
		return downloadWorked;
	}

	@Override
	public int getExtractWorked() {
		return extractedWorked;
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
	public void addDownloadProgressMonitor(DownloadProgressMonitor dpm) {
		this.downloadProgressMonitor.add(dpm);
	}

	/**
	 * Each per-file monitor adds currentWork × rate / 100. For example, rates 70 and 30 at works
	 * 50 and 100 give 35 + 30 = 65, truncated to int before forwarding.
	 */
	@Override
	public void updateDownloadWorked() {
		double percentDouble = 0;
		for (IDownloadProgressMonitor iDownloadProgressMonitor : this.downloadProgressMonitor) {
			percentDouble += ((iDownloadProgressMonitor.getCurrentWork() * iDownloadProgressMonitor.getRate())/100.0);
		}
		
		downloadWorked((int)percentDouble);
	}

	/**
	 * Only logs at trace level, tagged with the package name.
	 */
	@Override
	public void setProgress(String message){
		this.logger.trace("[" + packageName + "] " + message);
	}
}
