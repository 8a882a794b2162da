/*
 * Holds the shared state of one package download: its name, the monitors watching it, a completion
 * flag and the related package set. It does no locking itself; DownloadManager and
 * DownloadManagerMonitor synchronize on the instance before using it.
 */
package org.ixvanix.manager.core.download;

import java.util.ArrayList;
import java.util.List;

import org.ixvanix.manager.pkg.PackageSet;

/**
 * 패키지 다운로드에 대한 정보를 가지는 객체
 */
public class DownloadObject {

	private String packageName;
	private List<IDownloadPackageProgressMonitor> monitorList;
	private boolean isCompleted;
	private PackageSet relatedPackages;

	public DownloadObject(String packageName) {
		this.monitorList = new ArrayList<IDownloadPackageProgressMonitor>();
		this.isCompleted = false;

		this.packageName = packageName;
	}

	public String getPackageName() {
		return packageName;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<IDownloadPackageProgressMonitor> getMonitorList() {
		return monitorList;
	}

	/**
	 * Duplicates, judged by equals, are ignored so one monitor never receives an event twice.
	 */
	public void addMonitor(IDownloadPackageProgressMonitor monitor) {
		if (monitorList != null) {
			if (!monitorList.contains(monitor)) {
				monitorList.add(monitor);
			}
		}
	}

	public void removeMonitor(IDownloadPackageProgressMonitor monitor) {
		monitorList.remove(monitor);
	}

	public boolean isCompleted() {
		return isCompleted;
	}

	public void setCompleted(boolean isCompleted) {
		this.isCompleted = isCompleted;
	}

	public PackageSet getRelatedPackages() {
		return relatedPackages;
	}

	public void setRelatedPackages(PackageSet relatedPackages) {
		this.relatedPackages = relatedPackages;
	}
}
