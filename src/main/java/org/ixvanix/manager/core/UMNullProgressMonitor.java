/*
 * Monitor that accepts every call and ignores it. It keeps no state, never reports cancel, done,
 * pause or failure, and returns null for the error, the component and the monitor group. With no
 * group and no cancel, InstallProcessQueue lets a waiter holding it proceed only once its item
 * reaches the head.
 */
package org.ixvanix.manager.core;

import java.util.ArrayList;

import org.ixvanix.manager.exception.ProgressLog;
import org.ixvanix.manager.pkg.Component;

public class UMNullProgressMonitor implements ICommonProgressMonitor {

	public void beginTask(String taskName, int totalWork) {

	}

	public void done() {

	}

	public boolean isCanceled() {
		return false;
	}

	public void setCanceled(boolean val) {

	}

	public void worked(int work) {

	}

	public void init() {
		// Nothing

	}

	public void setError(Exception err) {

	}

	public Exception getError() {
		return null;
	}

	public void setCancelable(boolean b) {
		// nothing

	}

	public int getWorked() {
		return 0;
	}

	public void setProgress(String message) {
		// Routes the one-argument form through the typed form with INFO, so an override of the
		// typed form handles both.
		setProgress(message, ProgressLog.LogType.INFO);
	}

	public void setProgress(String message, ProgressLog.LogType logtype) {

	}

	public void setMonitorGroup(ArrayList<ICommonProgressMonitor> group) {

	}

	public ArrayList<ICommonProgressMonitor> getMonitorGroup() {
		return null;
	}

	/**
	 * @see org.ixvanix.manager.core.ICommonProgressMonitor#getWorkingSize()
	 */
	public Long getWorkingSize() {
		return 0L;
	}

	/**
	 * @see org.ixvanix.manager.core.ICommonProgressMonitor#setWorkingSize(java.lang.Long)
	 */
	public void setWorkingSize(Long fileSize) {

	}

	public boolean isDone() {
		return false;
	}

	public boolean isCancelable() {
		return false;
	}

	public boolean isFailed() {
		return false;
	}

	public Component getComponent() {
		return null;
	}

	/**
	 * Reports type NONE rather than a null reference.
	 */
	public ProgressMonitorType getProgressMonitorType() {
		return ProgressMonitorType.NONE;
	}

	public boolean isPause() {
		return false;
	}

	public void setPause(boolean b) {}

}
