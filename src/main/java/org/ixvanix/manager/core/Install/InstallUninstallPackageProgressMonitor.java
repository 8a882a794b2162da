/*
 * Caller-side monitor for one package install. The worker's reports arrive through
 * InstallPackageManager and are stored as the latest value per stage, while text messages go on,
 * tagged with the package name, to a parent ICommonProgressMonitor. The done flag is volatile, so
 * a thread polling getDone sees it once the worker's thread has set it.
 */
package org.ixvanix.manager.core.Install;

import org.ixvanix.manager.core.ICommonProgressMonitor;
import org.ixvanix.manager.pkg.Package;

public class InstallUninstallPackageProgressMonitor implements IInstallUninstallPackageProgressMonitor
{
    private volatile boolean isDone = false;
    private int removeOlddWorked = 0;
    private int moveFilesWorked = 0;
    private int runScriptWorked = 0;
    private Exception error = null;
    private boolean isCanceled = false;
    private ICommonProgressMonitor parentMonitor = null;
    private Package targetPackage = null;

    public InstallUninstallPackageProgressMonitor(Package pkg, ICommonProgressMonitor monitor)
    {
        this.parentMonitor = monitor;
        this.targetPackage = pkg;
    }

    public void beginTask(String taskName)
    {
    }

    public boolean isCanceled()
    {
        return this.isCanceled;
    }

    public void setCanceled(boolean val)
    {
        this.isCanceled = val;
    }

    public void done()
    {
        this.isDone = true;

        // A successful finish forces all three stage values to 100 even if the worker never
        // reported them; after an error the last reported values stay. setDone sets the error
        // before calling done, so this check sees it.
        if(this.getError() == null)
        {
            removeOlddWorked = 100;
            moveFilesWorked = 100;
            runScriptWorked = 100;
        }
    }

    public boolean getDone()
    {
        return this.isDone;
    }

    public void removeOldWorked(int work)
    {
        this.removeOlddWorked = work;
    }

    public void moveFilesWorked(int work)
    {
        this.moveFilesWorked = work;
    }

    public void runScriptWorked(int work)
    {
        this.runScriptWorked = work;
    }

    public int getRemoveOlddWorked()
    {
        return this.removeOlddWorked;
    }

    public int getmoveFilesWorked()
    {
        return this.moveFilesWorked;
    }

    public int getRunScriptWorked()
    {
        return this.runScriptWorked;
    }

    public void setError(Exception err)
    {
        this.error = err;
    }

    public Exception getError()
    {
        return this.error;
    }

    public void setProgress(String message)
    {
        // Example: package name foo and message "ok" reach the parent as "  [foo] ok".
        this.parentMonitor.setProgress("  [" + this.targetPackage.getPackageName() + "] " + message);
    }
}
