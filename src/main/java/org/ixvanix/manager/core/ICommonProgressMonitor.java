package org.ixvanix.manager.core;

import java.util.ArrayList;

import org.ixvanix.manager.exception.ProgressLog;
import org.ixvanix.manager.pkg.Component;

/**
 * Progress of one install, update or uninstall of a component, as seen by the caller.
 */
public interface ICommonProgressMonitor {

	public enum ProgressMonitorType {
		NONE, INSTALL, UPDATE, UNINSTALL
	}

	public void init();

	public void beginTask(String name, int totalWork);

	public void done();

	public boolean isCanceled();

	public void setCanceled(boolean value);

	/**
	 * @param work absolute percentage (0-100), not an increment
	 */
	public void worked(int work);

	public void setError(Exception err);

	public Exception getError();

	public void setCancelable(boolean cancelable);

	/**
	 * Uses the same scale as worked(), which takes an absolute percentage.
	 */
	public int getWorked();

	public void setProgress(String message);

	public void setProgress(String message, ProgressLog.LogType logType);

	public void setMonitorGroup(ArrayList<ICommonProgressMonitor> group);

	/**
	 * Monitors processed together with this one; may be null.
	 */
	public ArrayList<ICommonProgressMonitor> getMonitorGroup();

	public void setWorkingSize(Long size);

	public Long getWorkingSize();

	public boolean isDone();

	public boolean isCancelable();

	public boolean isFailed();

	public Component getComponent();

	public ProgressMonitorType getProgressMonitorType();

	public boolean isPause();

	public void setPause(boolean pause);
}
