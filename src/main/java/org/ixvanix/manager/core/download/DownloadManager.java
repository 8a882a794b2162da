/*
 * Deduplicates package download requests by trimmed package name. A map from name to
 * DownloadObject lets several requesters' monitors watch one download. A new download is started
 * on the manager pool only when no live download exists and the package is not already in the
 * install list. requestDownloadPackage takes the map lock before the object lock, and each started
 * task gets a DownloadManagerMonitor wrapping the same DownloadObject, so its events reach every
 * attached monitor. File-level downloads run on a second pool reached through
 * donwloadThreadExecutorSubmit.
 */
package org.ixvanix.manager.core.download;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.ixvanix.manager.core.ContentProvider;
import org.ixvanix.manager.core.config.Config;
import org.ixvanix.manager.pkg.PackageSet;

public class DownloadManager {

	/**
	 * Used to reach the install package manager and handed to every started task.
	 */
	private ContentProvider contentProvider;

	/**
	 * An entry stays after its download completes until packageIsInstalled or clearMap removes it,
	 * which is what lets a later request see isCompleted and finish at once.
	 */
	private HashMap<String, DownloadObject> downloadObjectMap;
	
	/**
	 * Three threads run the per-package ManagerableDownloaderCallable tasks.
	 */
	private ExecutorService downloaderManagerThreadExecutor;
	
	/**
	 * Six threads run the DownloaderCallable file downloads, kept apart from the manager pool.
	 */
	private ExecutorService downloaderThreadExecutor;

	public DownloadManager(ContentProvider contentProvider) {
		this.contentProvider = contentProvider;
		this.downloadObjectMap = new HashMap<String, DownloadObject>();
		this.downloaderManagerThreadExecutor = Executors.newFixedThreadPool(3);
		this.downloaderThreadExecutor = Executors.newFixedThreadPool(6);
	}
	
	/**
	 * Either attaches the monitor to a running download, finishes it at once, or starts a new
	 * download. For example, requests for " foo " and "foo" share the key "foo", so while the
	 * first is still running and watched, the second only adds its monitor.
	 */
	public void requestDownloadPackage(org.ixvanix.manager.pkg.Package pkg, PackageSet targetPkgs,
			String targetDir, IDownloadPackageProgressMonitor monitor, Config mConfig) {

		// Holding the map lock across check and put keeps two concurrent requests for one package
		// from both starting a download.
		synchronized (downloadObjectMap) {

			monitor.setProgress("Waiting for starting to download...");

			// 기존 Monitor가 Cancel한 것을 있으면, 제거한다.
			String packageName = pkg.getPackageName().trim();
			if (downloadObjectMap.containsKey(packageName)) {

				monitor.setProgress("There already exists same downloading-progress.");

				DownloadObject downloadObject = downloadObjectMap.get(packageName);
				// DownloadManagerMonitor locks this same object while it walks the monitor list,
				// so pruning and attaching cannot interleave with its fan-out.
				synchronized (downloadObject) {
					List<IDownloadPackageProgressMonitor> monitorList = downloadObject.getMonitorList();
					if(monitorList != null && !monitorList.isEmpty()){
						// Canceled monitors are collected first and removed afterwards, because
						// removing inside the for-each over the live list would throw
						// ConcurrentModificationException.
						List<IDownloadPackageProgressMonitor> removeList = new ArrayList<IDownloadPackageProgressMonitor>();
						for (IDownloadPackageProgressMonitor iDownloadPackageProgressMonitor : monitorList) {
							if (iDownloadPackageProgressMonitor.isCanceled()) {
								removeList.add(iDownloadPackageProgressMonitor);
							}
						}
						for (IDownloadPackageProgressMonitor iDownloadPackageProgressMonitor : removeList) {
							downloadObject.removeMonitor(iDownloadPackageProgressMonitor);
						}
					}
					
					// 전부 취소가 된 경우에는 다시 요청이 들어오더라도 마무리가 안되었을 수 있기에
					// DownloadObject을 지우고 다시 만든다.
					monitorList = downloadObject.getMonitorList();
					if(monitorList != null && monitorList.isEmpty()){
						monitor.setProgress("But, the downloading progress is empty.");
						
						if (contentProvider.getInstController().getInstPkgMgr()
								.existsPackageInInstallList(pkg)) {

							// 이미 설치리스트에 존재하는 패키지는 다운로드를 건너뛴다.
							monitor.setProgress("There already exists the install-progress of same package..");
							monitor.setProgress("Skip downloading...");
							monitor.done();
						} else if (downloadObject.isCompleted()) {
							monitor.setProgress("But, the downloading progress is already done.");
							monitor.done();
						} else {
							monitor.setProgress("Creating new downloading progress.");
							// The old task still holds the old object through its own
							// DownloadManagerMonitor, so replacing it keeps that task's events
							// away from the new monitor list.
							downloadObjectMap.remove(packageName);

							DownloadObject doObject = new DownloadObject(packageName);
							doObject.addMonitor(monitor);
							doObject.setRelatedPackages(targetPkgs);
							downloadObjectMap.put(packageName, doObject);

							IDownloadManagerMonitor downloadMonitor = new DownloadManagerMonitor(
									doObject);
							// The returned Future is dropped; results reach monitors only through
							// downloadMonitor.
							downloaderManagerThreadExecutor.submit(new ManagerableDownloaderCallable(contentProvider, pkg, targetDir, downloadMonitor));
						}
					} else if (downloadObject.isCompleted()) {
						monitor.setProgress("But, the downloading progress is already done.");
						monitor.done();
					} else {
						monitor.setProgress("Monitoring existing downloading progress...");
						// addMonitor ignores a monitor that is already in the list, so repeating a
						// request does not double its events.
						downloadObject.addMonitor(monitor);
					}
				}
			}
			// 특정 패키지에 대해서 아직 다운로드가 새로 요청된 적이 없다면,
			else {
				if (contentProvider.getInstController().getInstPkgMgr()
						.existsPackageInInstallList(pkg)) {

					// 이미 설치리스트에 존재하는 패키지는 다운로드를 건너뛴다.
					monitor.setProgress("There already exists the install-progress of same package..");
					monitor.setProgress("Skip downloading...");
					monitor.done();
				} else {
					monitor.setProgress("Creating new downloading progress.");

					DownloadObject doObject = new DownloadObject(packageName);
					doObject.addMonitor(monitor);
					doObject.setRelatedPackages(targetPkgs);
					downloadObjectMap.put(packageName, doObject);

					IDownloadManagerMonitor downloadMonitor = new DownloadManagerMonitor(
							doObject);
					
					downloaderManagerThreadExecutor.submit(new ManagerableDownloaderCallable(contentProvider, pkg, targetDir, downloadMonitor));
				}
			}
		}
	}

	/**
	 * After removal, the next request for this package starts from scratch instead of seeing the
	 * completed object.
	 */
	public void packageIsInstalled(org.ixvanix.manager.pkg.Package pkg) {
		synchronized (downloadObjectMap) {
			downloadObjectMap.remove(pkg.getPackageName().trim());
		}
	}

	public boolean isEmpty() {
		synchronized (downloadObjectMap) {
			return downloadObjectMap.isEmpty();
		}
	}

	public void clearMap() {
		synchronized (downloadObjectMap) {
			downloadObjectMap.clear();
		}
	}
	
	/**
	 * Each loop repeats shutdownNow and shutdown until the pool is both shut down and terminated,
	 * so the method returns only after the manager pool's tasks, and then the download pool's,
	 * have ended.
	 */
	public void shutdown() {
		// 매니저 Executor
		while (true) {
			if (!this.downloaderManagerThreadExecutor.isTerminated() || !this.downloaderManagerThreadExecutor.isShutdown()) {
				this.downloaderManagerThreadExecutor.shutdownNow();
				this.downloaderManagerThreadExecutor.shutdown();
			} else {
				break;
			}
		}
		
		// 다운로더 Executor
		while (true) {
			if (!this.downloaderThreadExecutor.isTerminated() || !this.downloaderThreadExecutor.isShutdown()) {
				this.downloaderThreadExecutor.shutdownNow();
				this.downloaderThreadExecutor.shutdown();
			} else {
				break;
			}
		}
	}
	
	/**
	 * The caller waits on the returned Future for the DownloadResult.
	 */
	public Future<DownloadResult> donwloadThreadExecutorSubmit(DownloaderCallable dc){
		return this.downloaderThreadExecutor.submit(dc);
	}
}
