/*
 * Forwards the worker-side progress of one package install to InstallPackageManager, keyed by the
 * target package, so the manager can relay it to every caller monitor registered for that package.
 * The cancel flag, the error and the done state are kept here. done() passes the stored error on,
 * so setError has to come before done for callers to see a failure.
 */
package org.ixvanix.manager.core.Install;

import org.ixvanix.manager.pkg.Package;

public class InstallManagerMonitor implements IInstallUninstallPackageProgressMonitor {
	private InstallPackageManager installMgr = null;
	private Package targetPackage = null;
	private Exception error = null;
	private boolean isCanceled = false;
	private int runScriptWorked = 0;
	private volatile boolean isDone = false;

	public InstallManagerMonitor(InstallPackageManager instPkgMgr, Package pkg) {
		targetPackage = pkg;
		installMgr = instPkgMgr;
	}
	@Override
	public void beginTask(String taskName)
	{
	}

	@Override
	public boolean isCanceled()
	{
		return this.isCanceled;
	}

	@Override
	public void setCanceled(boolean val)
	{
		this.isCanceled = val;
	}

	@Override
	public void done()
	{
		this.isDone = true;
		// Passes the error recorded so far; the manager then marks the entry completed and calls
		// setError and done on each caller monitor.
		installMgr.setDone(targetPackage, this.getError());
	}

	@Override
	public void removeOldWorked(int work)
	{
		installMgr.setRemoveOldWorked(targetPackage, work);
	}

	@Override
	public void moveFilesWorked(int work)
	{
		installMgr.setMoveFilesWorked(targetPackage, work);
	}
	@Override
	public void runScriptWorked(int work)
	{
		// Kept here as well, so getRunScriptWorked reports the last value sent.
		this.runScriptWorked = work;
		installMgr.setRunScriptWorked(targetPackage, work);
	}

	@Override
	public void setError(Exception err)
	{
		this.error = err;
	}

	@Override
	public Exception getError()
	{
		return this.error;
	}

	@Override
	public void setProgress(String message)
	{
		installMgr.setProgress(targetPackage, message);
	}
	@Override
	public int getRemoveOlddWorked() {
		return 0;
	}
	@Override
	public int getmoveFilesWorked() {
		return 0;
	}
	@Override
	public int getRunScriptWorked() {
		return this.runScriptWorked;
	}
	@Override
	public boolean getDone() {
		return this.isDone;
	}

}
