/*
 * Each query returns a fixed value: zero for the remove, move and script work counts, false for
 * canceled and done, and null for the error. Nothing reported earlier through the other methods
 * changes these values.
 */
package org.ixvanix.manager.core.nullmonitor;

import org.ixvanix.manager.core.Install.IInstallUninstallPackageProgressMonitor;

/**
 * Install/uninstall progress monitor that ignores all progress reports.
 */
public class NullInstallUninstallPackageProgressMonitor implements IInstallUninstallPackageProgressMonitor {

	@Override
	public void beginTask(String name) {
	}

	@Override
	public void removeOldWorked(int work) {
	}

	@Override
	public void moveFilesWorked(int work) {
	}

	@Override
	public void runScriptWorked(int work) {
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
	public boolean isCanceled() {
		return false;
	}

	/**
	 * The flag is discarded, so isCanceled stays false even after a cancel request.
	 */
	@Override
	public void setCanceled(boolean b) {
	}

	@Override
	public void done() {
	}
	
	@Override
	public boolean getDone() {
		return false;
	}
	
	/**
	 * The error is dropped, so a failure reported here cannot be read back through getError.
	 */
	@Override
	public void setError(Exception e) {
	}

	@Override
	public Exception getError() {
		return null;
	}

	@Override
	public void setProgress(String message) {
	}


}
