/*
 * Contract between a package install worker and those watching it: progress counts for the
 * remove-old, move-files and run-script stages, a cancel flag, a final error and a done signal.
 */
package org.ixvanix.manager.core.Install;

public interface IInstallUninstallPackageProgressMonitor
{
    public void beginTask(String taskName);
    public void removeOldWorked(int work);
    public void moveFilesWorked(int work);
    public void runScriptWorked(int work);

    public int getRemoveOlddWorked();
    public int getmoveFilesWorked();
    public int getRunScriptWorked();

    public boolean isCanceled();
    public void setCanceled(boolean val);
    public void done();
    public boolean getDone();
    public void setError(Exception err);
    public Exception getError();
    public void setProgress(String message);
}
