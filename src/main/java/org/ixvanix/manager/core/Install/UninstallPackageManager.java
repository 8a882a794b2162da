/*
 * Keeps one uninstall per package name: a request either joins the uninstall already registered
 * for that name or creates an entry and queues a new uninstall job. Jobs run on a single worker
 * thread, so they execute one at a time in submission order. Each job is given an
 * UninstallManagerMonitor, whose calls land in the package-private set methods here; these fan
 * each report out to every monitor attached to the entry. All methods are synchronized on the
 * manager, so requests and reports from the worker never interleave.
 */
package org.ixvanix.manager.core.Install;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.ixvanix.manager.core.ContentProvider;
import org.ixvanix.manager.pkg.Package;

public class UninstallPackageManager {
	/**
	 * Keyed by package name, so two Package objects with the same name share one entry.
	 */
	private HashMap<String, InstallUninstallObject> uninstallObjectMap = new HashMap<String, InstallUninstallObject>();
	private ExecutorService uninstallerThreadExecutor = Executors.newFixedThreadPool(1);
	private ContentProvider contentProvider;

	public UninstallPackageManager(ContentProvider contentProvider) {
		this.contentProvider = contentProvider;
	}

	public synchronized void requestUninstallPackage(Package pkg, IInstallUninstallPackageProgressMonitor monitor) {
		if(uninstallObjectMap.containsKey(pkg.getPackageName())) {
			monitor.setProgress("There already exists same uninstall-process.");
			InstallUninstallObject uninstallObject = uninstallObjectMap.get(pkg.getPackageName());

			// Add Monitor
			uninstallObject.addMonitor(monitor);

			// A caller that joins a finished entry is told done here, because the completion
			// fan-out has already happened.
			if(uninstallObject.isCompleted()){
				monitor.setProgress("The existing uninstall-process is already done.");
				monitor.done();
			}
		} else{
			monitor.setProgress("Creating new uninstall-progress... ");
			InstallUninstallObject uninstallObject = new InstallUninstallObject(pkg.getPackageName());
			uninstallObject.addMonitor(monitor);

			IInstallUninstallPackageProgressMonitor uninstallMonitor = new UninstallManagerMonitor(this, pkg);

			// Registered before the job is submitted, so the worker's first report finds the
			// entry.
			uninstallObjectMap.put(pkg.getPackageName(), uninstallObject);
			uninstallerThreadExecutor.submit(
					new ManagerableUninstallerCallable(contentProvider, pkg, uninstallMonitor));
		}
	}

	public synchronized void removePackage(Package pkg) {
		// An uninstall still running keeps its entry, so its monitors still get progress and done.
		InstallUninstallObject uninstallObject = uninstallObjectMap.get(pkg.getPackageName());
		if (uninstallObject != null && uninstallObject.isCompleted())
			uninstallObjectMap.remove(pkg.getPackageName());
	}

	/**
	 * Marks the entry completed, then detaches each monitor and gives it the error before calling
	 * its done. The loop walks a copy because removeMonitor changes the list being iterated. The
	 * entry is dropped once no monitors remain.
	 */
	synchronized void setDone(Package pkg, Exception error) {
		InstallUninstallObject uninstallObject = uninstallObjectMap.get(pkg.getPackageName());
		uninstallObject.setCompleted(true);
		ArrayList<IInstallUninstallPackageProgressMonitor> monitorListClone = new ArrayList<IInstallUninstallPackageProgressMonitor>();
		monitorListClone.addAll(uninstallObject.getMonitorList());

		for(IInstallUninstallPackageProgressMonitor callerMonitor : monitorListClone) {
			uninstallObject.removeMonitor(callerMonitor);
			callerMonitor.setError(error);
			callerMonitor.done();
		}

		if(uninstallObject.getMonitorList().isEmpty())
			uninstallObjectMap.remove(pkg.getPackageName());
	}

	/**
	 * Relays file-removal progress to every attached monitor; an entry for the package name must
	 * exist.
	 */
	synchronized void setRemoveOldWorked(Package pkg, int work) {
		InstallUninstallObject uninstallObject =
				uninstallObjectMap.get(pkg.getPackageName());
		List<IInstallUninstallPackageProgressMonitor> monitorList = uninstallObject.getMonitorList();
		for(IInstallUninstallPackageProgressMonitor callerMonitor : monitorList) {
			callerMonitor.removeOldWorked(work);
		}
	}

	synchronized void setMoveFilesWorked(Package pkg, int work) {
		InstallUninstallObject uninstallObject =
				uninstallObjectMap.get(pkg.getPackageName());
		List<IInstallUninstallPackageProgressMonitor> monitorList = uninstallObject.getMonitorList();
		for(IInstallUninstallPackageProgressMonitor callerMonitor : monitorList) {
			callerMonitor.moveFilesWorked(work);
		}
	}

	synchronized void setRunScriptWorked(Package pkg, int work) {
		InstallUninstallObject uninstallObject =
				uninstallObjectMap.get(pkg.getPackageName());
		List<IInstallUninstallPackageProgressMonitor> monitorList = uninstallObject.getMonitorList();
		for(IInstallUninstallPackageProgressMonitor callerMonitor : monitorList) {
			callerMonitor.runScriptWorked(work);
		}
	}

	synchronized void setProgress(Package pkg, String message) {
		InstallUninstallObject uninstallObject =
				uninstallObjectMap.get(pkg.getPackageName());
		List<IInstallUninstallPackageProgressMonitor> monitorList = uninstallObject.getMonitorList();
		for(IInstallUninstallPackageProgressMonitor callerMonitor : monitorList) {
			callerMonitor.setProgress(message);
		}
	}
}
