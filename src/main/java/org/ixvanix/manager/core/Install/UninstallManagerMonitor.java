/*
 * Forwards each progress report for one package to the uninstall manager, which relays it to every
 * monitor registered under that package's name. This monitor keeps only its own error, cancel flag
 * and done flag. done() marks itself done and then passes the stored error to the manager, so
 * setError must be called before done for callers to receive the error.
 */
package org.ixvanix.manager.core.Install;

import org.ixvanix.manager.pkg.Package;

public class UninstallManagerMonitor implements IInstallUninstallPackageProgressMonitor{
	private UninstallPackageManager uninstallMgr = null;
	private Package targetPackage = null;
	private Exception error = null;
	private boolean isCanceled = false;
	/**
	 * Volatile because the script progress thread polls getDone from another thread to know when
	 * to stop advancing.
	 */
	private volatile boolean isDone = false;

	public UninstallManagerMonitor(UninstallPackageManager uninstPkgMgr, Package pkg) {
		targetPackage = pkg;
		uninstallMgr = uninstPkgMgr;
	}

	@Override
	public void beginTask(String taskName) {
	}
	@Override
	public boolean isCanceled() {
		return isCanceled;
	}

	@Override
	public void setCanceled(boolean val) {
		isCanceled = val;
	}

	@Override
	public void done() {
		isDone = true;
		uninstallMgr.setDone(targetPackage, getError());
	}

	@Override
	public void removeOldWorked(int work) {
		uninstallMgr.setRemoveOldWorked(targetPackage, work);
	}

	@Override
	public void moveFilesWorked(int work) {
		uninstallMgr.setMoveFilesWorked(targetPackage, work);
	}

	@Override
	public void runScriptWorked(int work) {
		uninstallMgr.setRunScriptWorked(targetPackage, work);
	}

	@Override
	public void setError(Exception err){
		error = err;
	}

	@Override
	public Exception getError(){
		return error;
	}

	@Override
	public void setProgress(String message) {
		uninstallMgr.setProgress(targetPackage, message);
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
		return 0;
	}

	@Override
	public boolean getDone() {
		return isDone;
	}
}
