/*
 * Runs package installs one at a time on a single worker thread while letting any number of
 * callers watch the same install. Map entries keyed by package name hold the caller monitors. The
 * worker reports through an InstallManagerMonitor, whose calls land in the package-private set
 * methods, and those relay each report to every registered monitor. setDone marks the entry
 * completed, finishes each monitor with the error, and drops the entry once no monitor remains;
 * every method that touches the map is synchronized on this manager.
 */
package org.ixvanix.manager.core.Install;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.ixvanix.manager.core.ContentProvider;
import org.ixvanix.manager.core.config.Config;
import org.ixvanix.manager.pkg.Package;

public class InstallPackageManager {

    /**
     * Package name to shared install state; a second request for a name already present joins the
     * existing entry instead of starting another install.
     */
    private HashMap<String, InstallUninstallObject> installObjectMap = new HashMap<String, InstallUninstallObject>();

    /**
     * A pool of one thread, so submitted installs run strictly one after another in submission
     * order.
     */
    private ExecutorService installerThreadExecutor = Executors.newFixedThreadPool(1);
    private ContentProvider contentProvier;

    public InstallPackageManager(ContentProvider contentProvier) {
        this.contentProvier = contentProvier;
    }

    public synchronized void requestInstallPackage(
            Package pkg, String repoPath, IInstallUninstallPackageProgressMonitor monitor, Config mConfig) {
        // A request for a package already present attaches its monitor to that entry; if the entry
        // is already completed the monitor is finished at once, because setDone will not run again
        // for that entry.
        if (this.installObjectMap.containsKey(pkg.getPackageName()))
        {
            monitor.setProgress("There already exists same install-process.");

            InstallUninstallObject installObject = this.installObjectMap.get(pkg.getPackageName());
            installObject.addMonitor(monitor);

            if(installObject.isCompleted())
            {
                monitor.setProgress("The existing install-process is already done.");
                monitor.done();
            }
        }
        else
        {
            monitor.setProgress("Creating new install-progress... ");
            InstallUninstallObject installObject = new InstallUninstallObject(pkg.getPackageName());
            installObject.addMonitor(monitor);

            // The worker gets a monitor that reports back into this manager rather than the
            // caller's own monitor, so progress also reaches callers who attach later.
            IInstallUninstallPackageProgressMonitor installMonitor = new InstallManagerMonitor(this, pkg);

            // Every worker callback looks the entry up by package name and dereferences it, so the
            // entry must exist before the worker reports; holding this object's lock keeps the
            // worker's synchronized callbacks waiting until this method returns.
            this.installObjectMap.put(pkg.getPackageName(), installObject);
            this.installerThreadExecutor.submit(new ManagerableInstallerCallable(this.contentProvier, pkg, repoPath, installMonitor));
        }
    }

    public synchronized void removePackage(Package pkg)
    {
        // An install still running keeps its entry, so its monitors still get progress and done.
        InstallUninstallObject installObject = this.installObjectMap.get(pkg.getPackageName());
        if (installObject != null && installObject.isCompleted()) {
            this.installObjectMap.remove(pkg.getPackageName());
        }
    }

    public void shutdown()
    {
        // Keeps requesting an interrupting shutdown until the executor reports itself terminated,
        // so this returns only after a running install has ended; the loop spins without sleeping
        // meanwhile.
        while(!this.installerThreadExecutor.isTerminated() || !this.installerThreadExecutor.isShutdown())
        {
            this.installerThreadExecutor.shutdownNow();
            this.installerThreadExecutor.shutdown();
        }
    }

    /**
     * Called from the worker thread; removePackage leaves the entry in place until this has run.
     */
    synchronized void setDone(Package pkg, Exception error)
    {
        InstallUninstallObject installObject = this.installObjectMap.get(pkg.getPackageName());
        installObject.setCompleted(true);

        // Iterates over a copy because the loop removes monitors from the live list, which would
        // break iteration over the list itself.
        ArrayList<IInstallUninstallPackageProgressMonitor> monitorListClone = new ArrayList<IInstallUninstallPackageProgressMonitor>();
        monitorListClone.addAll(installObject.getMonitorList());

        for(IInstallUninstallPackageProgressMonitor callerMonitor : monitorListClone)
        {
            installObject.removeMonitor(callerMonitor);

            callerMonitor.setError(error);
            callerMonitor.done();
        }

        // The entry is dropped only when no monitor is left on it; an entry kept here stays marked
        // completed, so a later request for the name gets done at once, and removePackage can
        // clear it.
        if (installObject.getMonitorList().isEmpty()) {
            this.installObjectMap.remove(pkg.getPackageName());
        }
    }

    synchronized void setRemoveOldWorked(Package pkg, int work)
    {
        // Requires the package's entry to be present, so the worker must send its stage reports
        // before done; the same holds for the other relay methods below.
        InstallUninstallObject installObject = this.installObjectMap.get(pkg.getPackageName());

        List<IInstallUninstallPackageProgressMonitor> monitorList = installObject.getMonitorList();

        for(IInstallUninstallPackageProgressMonitor callerMonitor : monitorList)
        {
            callerMonitor.removeOldWorked(work);
        }
    }

    synchronized void setMoveFilesWorked(Package pkg, int work)
    {
        InstallUninstallObject installObject = this.installObjectMap.get(pkg.getPackageName());

        List<IInstallUninstallPackageProgressMonitor> monitorList = installObject.getMonitorList();

        for(IInstallUninstallPackageProgressMonitor callerMonitor : monitorList)
        {
            callerMonitor.moveFilesWorked(work);
        }
    }

    synchronized void setRunScriptWorked(Package pkg, int work)
    {
        InstallUninstallObject installObject = this.installObjectMap.get(pkg.getPackageName());

        List<IInstallUninstallPackageProgressMonitor> monitorList = installObject.getMonitorList();

        for(IInstallUninstallPackageProgressMonitor callerMonitor : monitorList)
        {
            callerMonitor.runScriptWorked(work);
        }
    }

    synchronized void setProgress(Package pkg, String message)
    {
        InstallUninstallObject installObject = this.installObjectMap.get(pkg.getPackageName());

        List<IInstallUninstallPackageProgressMonitor> monitorList = installObject.getMonitorList();

        for(IInstallUninstallPackageProgressMonitor callerMonitor : monitorList)
        {
            callerMonitor.setProgress(message);
        }
    }

	/**
	 * True also for an entry whose install has completed but which still holds monitors, until
	 * removePackage drops it.
	 */
	public synchronized boolean existsPackageInInstallList(Package pkg)  {
		synchronized (installObjectMap) {
			return this.installObjectMap.containsKey(pkg.getPackageName());
		}
	}
}
