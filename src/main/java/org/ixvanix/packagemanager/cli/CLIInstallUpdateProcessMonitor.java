/*
 * Shows install or update progress for one component on the console. worked treats its argument as
 * an absolute percentage and prints one '+' per 2.5 percent into a 40-column bar that starts on
 * the first call. done marks completion, fills the bar and closes the bracket. Cancel, pause and
 * progress-message calls are accepted but change no output, and cancelable, failed and paused are
 * always reported as false.
 */
package org.ixvanix.packagemanager.cli;

import java.util.ArrayList;

import org.ixvanix.manager.core.ICommonProgressMonitor;
import org.ixvanix.manager.exception.ProgressLog;
import org.ixvanix.manager.pkg.Component;

class CLIInstallUpdateProcessMonitor implements ICommonProgressMonitor {

	private boolean isCanceled = false;
	private boolean isDone = false;
	private int currentWorked = 0;
	private Long workingSize = 0l;
	private Component component = null;
	private boolean isFirst = true;
	private int printCount = 0;
	private Exception err = null;

	private ProgressMonitorType progressMonitorType = ProgressMonitorType.NONE;
	private ArrayList<ICommonProgressMonitor> group = null;

	/**
	 * The group starts as a list holding only this monitor; setMonitorGroup replaces it.
	 */
	public CLIInstallUpdateProcessMonitor(Component component, ProgressMonitorType progressMonitorType) {
		group = new ArrayList<ICommonProgressMonitor>();
		group.add(this);

		this.component = component;
		this.progressMonitorType = progressMonitorType;
	}

	@Override
	public void init() {
	}

	@Override
	public void beginTask(String name, int totalWork) {
	}

	@Override
	public void done() {
		isDone = true;
		// Passing 100 fills the bar to 40 marks even if progress was never reported. If worked was
		// never called, the header is printed here first.
		worked(100);
		System.out.println("]");
	}

	@Override
	public boolean isCanceled() {
		return isCanceled;
	}

	@Override
	public void setCanceled(boolean value) {
		isCanceled = value;
	}

	@Override
	public void worked(int work) {
		// Stored as reported, not accumulated.
		currentWorked = work;
		if (isFirst) {
			isFirst = false;
			// The header and the opening bracket are printed only on the first call.
			System.out.println("[" + component.getPackageName() + "] \n0% [----------------------------------------] 100 %");
			System.out.print("   [");
		}

		// Percent times 2 / 5 gives the target count of marks, e.g. 50 gives 20 and 37 gives 14.
		// Only the marks beyond those already printed are added, so a lower value prints nothing.
		int currentCount = (currentWorked * 2) / 5;
		if (currentCount > printCount) {
			for (int i = 0; i < (currentCount - printCount); i++) {
				System.out.print("+");
			}
			printCount = currentCount;
		}
	}

	@Override
	public void setError(Exception err) {
		// Stored only for getError; it does not change isFailed or the bar.
		this.err = err;
	}

	@Override
	public Exception getError() {
		return err;
	}

	@Override
	public void setCancelable(boolean cancelable) {
	}

	@Override
	public int getWorked() {
		return currentWorked;
	}

	@Override
	public void setProgress(String msg) {
	}

	@Override
	public void setProgress(String msg, ProgressLog.LogType type) {
	}

	@Override
	public void setMonitorGroup(ArrayList<ICommonProgressMonitor> monitorGroup) {
		group = monitorGroup;
	}

	@Override
	public ArrayList<ICommonProgressMonitor> getMonitorGroup() {
		return group;
	}

	@Override
	public void setWorkingSize(Long size) {
		workingSize = size;
	}

	@Override
	public Long getWorkingSize() {
		return workingSize;
	}

	@Override
	public boolean isDone() {
		return isDone;
	}

	@Override
	public boolean isCancelable() {
		return false;
	}

	@Override
	public boolean isFailed() {
		return false;
	}

	@Override
	public Component getComponent() {
		return component;
	}

	@Override
	public ProgressMonitorType getProgressMonitorType() {
		return progressMonitorType;
	}

	@Override
	public boolean isPause() {
		return false;
	}

	@Override
	public void setPause(boolean pause) {
	}
}
